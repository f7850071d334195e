/*
 * Robolectric tests drive the shop list of a category, the search screen and the search results
 * through their real views and adapters, and poll with AppRun.waitFor until asynchronous answers
 * show. Category screens are opened with a category id, then read by fixed adapter positions: 1
 * for the banner and sub-category header, 2 for the filter bar, and shop rows from
 * getHeaderViewsCount onward. Each filter button shows a popup, and its list is read from the
 * application's latest popup, so it must be fetched right after the click that opened it. Failure
 * cases queue a failing request with AppRun.stub before a pull and then wait for the matching
 * toast.
 */
package com.jalrevex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalrevex.AppRun;
import com.jalrevex.R;
import com.jalrevex.utils.GetUserMsg;
import com.jalrevex.utils.SaveUserMsg;
import com.jude.rollviewpager.RollPagerView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Shop lists of a category, search and search results. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    /**
     * Shop names shared by the tests; the unfiltered list is checked with waitForShops because its
     * order is not asserted.
     */
    private static final String HOTPOT = "老街火锅(解放碑店)", NOODLES = "小面研究所", COFFEE = "山城咖啡";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void categoryListShowsItsShopsAndEachFilterReloadsIt() throws Exception {
        // Category 1 has all three shops plus three sub-category cells in its header grid.
        ShopActivity shop = openCategory(1);
        final ListView list = list(shop);
        waitForShops(list, HOTPOT, NOODLES, COFFEE);
        final GridView grid = (GridView) header(list).findViewById(R.id.main_gridview);
        // The grid is filled asynchronously, so its count is polled before cell 0 is read.
        AppRun.waitFor(() -> grid.getAdapter().getCount() == 3);
        assertEquals("火锅", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.main_grid_item_tv_name)).getText().toString());

        // pulled up at the end (no page 2), then a filter: it shows the filter's first page
        list.setSelection(list.getAdapter().getCount() - 1);
        // The scroll must settle on the last row before pulling, or the pull would not start from
        // the end of the list.
        AppRun.waitFor(() -> list.getLastVisiblePosition() == list.getAdapter().getCount() - 1);
        // The observer is registered before the pull; a load-more with no further page leaves the
        // rows unchanged, so only the count of data changes shows that the answer arrived.
        int[] answers = answers(list);
        AppRun.pull(shop.findViewById(R.id.main_listview), -1);
        AppRun.waitFor(() -> answers[0] == 1);

        // 分类
        TextView category = (TextView) stay(list).findViewById(R.id.shop_radbtn_left);
        category.performClick();
        // Row 0 clears the category filter; each other row carries its count in a second column.
        ListView menu = popupList(R.id.menu_listview);
        assertEquals("全部", text(menu, 0, R.id.menu_with_count_white_tv_categroy));
        assertEquals("火锅", text(menu, 1, R.id.menu_with_count_white_tv_categroy));
        assertEquals("2", text(menu, 1, R.id.menu_with_count_white_tv_count));
        clickItem(menu, 1);
        waitForRows(list, HOTPOT);
        // The choice is written both to the filter bar in the list header and to the copy of that
        // bar at the top of the screen.
        assertEquals("火锅", category.getText().toString());
        assertEquals("火锅", ((TextView) shop.findViewById(R.id.shop_radbtn_left_top)).getText().toString());

        // sub-category cell
        clickItem(grid, 1);
        waitForRows(list, NOODLES);
        assertEquals("小吃快餐", category.getText().toString());
        category.performClick();
        // Row 0 resets the filter, bringing back all three shops.
        clickItem(popupList(R.id.menu_listview), 0);
        waitForShops(list, HOTPOT, NOODLES, COFFEE);

        // 区域: district on the left, its areas on the right
        TextView area = (TextView) stay(list).findViewById(R.id.shop_radbtn_midlle);
        area.performClick();
        // Both lists belong to the same popup, so they are read before any click dismisses it.
        ListView districts = popupList(R.id.menu_double_listview_left);
        ListView areas = popupList(R.id.menu_double_listview_right);
        assertEquals(Arrays.asList("附近", "渝中区", "江北区", "南岸区"), texts(districts, R.id.menu_with_count_white_tv_categroy));
        // Clicking a district only refills the right list: its first entry covers the whole
        // district, followed by that district's areas.
        clickItem(districts, 1);
        assertEquals(Arrays.asList("全部渝中区", "解放碑", "大坪"), texts(areas, R.id.menu_with_count_white_tv_area));
        // Picking an area closes the popup and reloads the list filtered by that area.
        clickItem(areas, 2);
        waitForRows(list, COFFEE);
        assertEquals("大坪", area.getText().toString());
        area.performClick();
        // Row 0 of the left list has no areas, so a single click on it chooses it and closes the
        // popup.
        clickItem(popupList(R.id.menu_double_listview_left), 0);
        waitForShops(list, HOTPOT, NOODLES, COFFEE);
        assertEquals("附近", area.getText().toString());

        // 排序: 好评优先 as the stand-in orders by score
        TextView sort = (TextView) stay(list).findViewById(R.id.shop_radbtn_right);
        sort.performClick();
        clickItem(popupList(R.id.menu_listview), 2);
        // The expected order is taken from a direct request with the same city, category and
        // sortBy 3, so menu row 2 must map to sortBy 3 for the rows to match.
        JSONArray byScore = AppRun.call(app, "search-shops", "cityId", "500100", "categoryId1", "1", "sortBy", "3")
                .getJSONArray("data");
        String[] expected = new String[byScore.length()];
        for (int i = 0; i < expected.length; i++) {
            expected[i] = byScore.getJSONObject(i).getString("shopName");
        }
        waitForRows(list, expected);
        assertEquals("好评优先", sort.getText().toString());
        // Choosing a sort item must dismiss its popup.
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
    }

    @Test
    public void categoryBannerOpensItsLink() throws Exception {
        ShopActivity shop = openCategory(1);
        // The ViewPager is the first child of the RollPagerView in the header.
        final ViewPager pager = (ViewPager) ((RollPagerView) header(list(shop)).findViewById(R.id.main_banner)).getChildAt(0);
        // Both counts are needed: the adapter has the banner and the pager has attached its page
        // view, which is the one clicked.
        AppRun.waitFor(() -> pager.getAdapter().getCount() == 1 && pager.getChildCount() == 1);
        pager.getChildAt(0).performClick();
        // The click starts the web page screen, which receives the banner's link in the bannerUrl
        // extra.
        Intent web = shadowOf(shop).getNextStartedActivity();
        assertEquals(BannerUrlShowActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://api.rebate-app.example/page/food", web.getStringExtra("bannerUrl"));
    }

    /** Located in 成都, the category shows 成都's banners once the city is known. */
    @Test
    public void categoryBannersAreThoseOfTheLocatedCity() throws Exception {
        // The location is saved before the screen opens, so the category loads its banners for
        // that place.
        SaveUserMsg.saveLocation(app, "104.07,30.66");
        ShopActivity shop = openCategory(1);
        final ViewPager pager = (ViewPager) ((RollPagerView) header(list(shop)).findViewById(R.id.main_banner)).getChildAt(0);
        // Two banners here against one in categoryBannerOpensItsLink, where no location is saved.
        AppRun.waitFor(() -> pager.getAdapter().getCount() == 2);
    }

    /** A failed load-more or pull is told, keeps the page and ends, so the list can be pulled again. */
    @Test
    public void failedShopListRequestIsToldAndTheListCanBePulledAgain() throws Exception {
        ShopActivity shop = openCategory(1);
        PullToRefreshListView view = (PullToRefreshListView) shop.findViewById(R.id.main_listview);
        final ListView list = view.getRefreshableView();
        waitForShops(list, HOTPOT, NOODLES, COFFEE);
        // Toasts from the initial load may already be counted, so later waits are offset from this
        // baseline.
        int toasts = ShadowToast.shownToastCount();
        list.setSelection(list.getAdapter().getCount() - 1);
        AppRun.waitFor(() -> list.getLastVisiblePosition() == list.getAdapter().getCount() - 1);
        // Only the next search-shops request fails; later ones succeed.
        AppRun.stub("fail-next?path=search-shops");
        AppRun.pull(view, -1);
        waitForToast(toasts + 1, "请检查网络");
        // The failed load-more leaves pageNumber at 1, so the page is asked for again on the next
        // try.
        assertEquals(1, (int) ReflectionHelpers.getField(shop, "pageNumber"));

        // The list must be back at the top so that the following pulls refresh it instead of
        // loading more.
        list.scrollListBy(-10000);
        AppRun.waitFor(() -> !list.canScrollVertically(-1));
        AppRun.stub("fail-next?path=search-shops");
        AppRun.pull(view, 1);
        waitForToast(toasts + 2, "请检查网络");
        // This unstubbed pull succeeds, which shows that the failed pull ended instead of leaving
        // the list stuck refreshing.
        AppRun.pull(view, 1);
        waitForShops(list, HOTPOT, NOODLES, COFFEE);
    }

    @Test
    public void shopRowOpensTheShopDetail() throws Exception {
        ShopActivity shop = openCategory(2);
        ListView list = list(shop);
        waitForShops(list, "音乐盒KTV", "光影影城");
        // Adding the header count turns the row's index into an adapter position.
        int at = rows(list).indexOf("光影影城") + list.getHeaderViewsCount();
        clickItem(list, at);
        final ShopDetailActivity detail = AppRun.next(shop, ShopDetailActivity.class);
        // The row passes its shop's id in the shopId extra; 5 is the id of that shop.
        assertEquals(5, detail.getIntent().getIntExtra("shopId", 0));
        final TextView name = (TextView) detail.findViewById(R.id.shop_detail_tv_shop_name);
        // The detail screen loads the name asynchronously, so it is polled before the text is
        // checked.
        AppRun.waitFor(() -> name.getText().length() > 0);
        assertEquals("光影影城", name.getText().toString());
    }

    @Test
    public void searchShowsHotAndRecentKeywordsAndSearchesATappedOrTypedWord() throws Exception {
        // A keyword saved before opening must appear in the recent list and make its heading
        // visible.
        SaveUserMsg.saveKeyWords(app, "小面");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent(app, SearchActivity.class)).setup().get();
        final RecyclerView hot = (RecyclerView) search.findViewById(R.id.search_reclview_hot);
        final RecyclerView recent = (RecyclerView) search.findViewById(R.id.search_recycleview_recently);
        final List<String> hotWords = new ArrayList<>();
        // The expected hot words come from a direct request, not from fixed strings.
        JSONArray answer = AppRun.call(app, "get-hot-keywords").getJSONArray("data");
        for (int i = 0; i < answer.length(); i++) {
            hotWords.add(answer.getString(i));
        }
        AppRun.waitFor(() -> words(hot).equals(hotWords));
        assertEquals(Arrays.asList("小面"), words(recent));
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_rellayout_recently_head).getVisibility());

        // 换一批 asks again and shows the new answer in place of the old one
        search.findViewById(R.id.search_img_change).performClick();
        // After the change button asks again, the grid must still hold exactly the answer's words.
        AppRun.waitFor(() -> words(hot).equals(hotWords));

        search.findViewById(R.id.search_tv_search).performClick();
        // An empty field only shows a toast and starts no screen.
        assertEquals("请输入搜索关键词", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(search).getNextStartedActivity());
        ((EditText) search.findViewById(R.id.search_edt_content)).setText(" 咖啡 ");
        search.findViewById(R.id.search_tv_search).performClick();
        assertEquals("咖啡", AppRun.next(search, SearchResultActivity.class).getIntent().getStringExtra("keywords"));
        assertEquals(Arrays.asList("小面", "咖啡"), GetUserMsg.getKeyWords(app));

        keyword(hot, 0).performClick();
        assertEquals(hotWords.get(0), shadowOf(search).getNextStartedActivity().getStringExtra("keywords"));

        // Deleting clears the stored history, hides the recent heading and then empties the recent
        // grid once it lays out again.
        search.findViewById(R.id.search_img_delete).performClick();
        assertEquals(View.GONE, search.findViewById(R.id.search_rellayout_recently_head).getVisibility());
        assertTrue(GetUserMsg.getKeyWords(app).isEmpty());
        AppRun.waitFor(() -> recent.getChildCount() == 0);
    }

    @Test
    public void searchResultsListMatchingShopsOrShowTheNoResultView() throws Exception {
        SearchResultActivity result = searchResult("火锅");
        assertEquals("搜索", ((TextView) result.findViewById(R.id.bar_title)).getText().toString());
        ListView list = ((PullToRefreshListView) result.findViewById(R.id.search_listview)).getRefreshableView();
        waitForRows(list, HOTPOT);
        assertEquals(View.GONE, list.getEmptyView().getVisibility());
        // The first shop row sits right after the header views.
        clickItem(list, list.getHeaderViewsCount());
        assertEquals(1, AppRun.next(result, ShopDetailActivity.class).getIntent().getIntExtra("shopId", 0));

        // watched from its creation: the empty answer can come while the screen is still being set up
        ActivityController<SearchResultActivity> none = Robolectric.buildActivity(SearchResultActivity.class,
                new Intent(app, SearchResultActivity.class).putExtra("keywords", "没有这家店")).create();
        ListView empty = ((PullToRefreshListView) none.get().findViewById(R.id.search_listview)).getRefreshableView();
        int[] answers = answers(empty);
        // The remaining lifecycle steps that setup would have run.
        none.start().postCreate(null).resume().visible();
        AppRun.waitFor(() -> answers[0] == 1);
        assertTrue(rows(empty).isEmpty());
        // With no rows the list shows its empty view.
        assertEquals(View.VISIBLE, empty.getEmptyView().getVisibility());
    }

    /** Each failure of the search is told and ends the pull, so the list can be pulled again. */
    @Test
    public void searchFailuresAreToldAndTheListCanBePulledAgain() throws Exception {
        // the city lookup fails on opening
        AppRun.stub("fail-next?path=get-current-citys");
        // This first screen is used only for the toast from its failed city lookup.
        searchResult("火锅");
        waitForToast(1, "请检查网络");

        SearchResultActivity result = searchResult("火锅");
        PullToRefreshListView view = (PullToRefreshListView) result.findViewById(R.id.search_listview);
        final ListView list = view.getRefreshableView();
        waitForRows(list, HOTPOT);
        // a row tapped while the pull is on its way
        AppRun.pull(view, 1);
        // A tap on the last visible row during a refresh must leave the rows as they were.
        tap(list, list.getChildAt(list.getChildCount() - 1));
        waitForRows(list, HOTPOT);

        // a failed load-more keeps its page; an error answer and no network end the pull too
        AppRun.stub("fail-next?path=search-shops");
        AppRun.pull(view, -1);
        waitForToast(2, "请检查网络");
        // As on the category screen, the failed load-more keeps pageNumber at 1.
        assertEquals(1, (int) ReflectionHelpers.getField(result, "pageNumber"));
        // An answer with status 500 is reported with its own message text instead of the network
        // toast.
        AppRun.stub("fail-next?path=search-shops&statusCode=500");
        AppRun.pull(view, 1);
        waitForToast(3, "failed for the test");
        ConnectivityManager net = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = net.getActiveNetworkInfo();
        // With no active network the pull is ended with the network toast.
        shadowOf(net).setActiveNetworkInfo(null);
        AppRun.pull(view, 1);
        waitForToast(4, "请检查网络");
        // The network is restored so the final pull can succeed and show the rows again.
        shadowOf(net).setActiveNetworkInfo(online);
        AppRun.pull(view, 1);
        waitForRows(list, HOTPOT);
    }

    // ---------------------------------------------------------------- helpers

    /** As MainFragment's category grid opens it. */
    private ShopActivity openCategory(int categoryId) {
        // The category id goes in the extra key spelled exactly as ShopActivity reads it.
        return Robolectric.buildActivity(ShopActivity.class,
                new Intent(app, ShopActivity.class).putExtra("categorieyIdKey", categoryId)).setup().get();
    }

    private SearchResultActivity searchResult(String keywords) {
        return Robolectric.buildActivity(SearchResultActivity.class,
                new Intent(app, SearchResultActivity.class).putExtra("keywords", keywords)).setup().get();
    }

    private static ListView list(ShopActivity shop) {
        return ((PullToRefreshListView) shop.findViewById(R.id.main_listview)).getRefreshableView();
    }

    /** The banner and sub-category header (after the pull-to-refresh hint). */
    private static View header(ListView list) {
        // For a header position, HeaderViewListAdapter returns the header view itself, so reads
        // and clicks act on the screen's own views.
        return list.getAdapter().getView(1, null, list);
    }

    /** The filter bar header. */
    private static View stay(ListView list) {
        return list.getAdapter().getView(2, null, list);
    }

    /** The shop names the list shows, top to bottom. */
    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        // Each row is built by getView with no recycled view, so shops scrolled off screen are
        // read too.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            names.add(text(list, i, R.id.main_list_item_tv_shop_name));
        }
        return names;
    }

    /** Waits until the list shows these shops in this order. */
    private static void waitForRows(final ListView list, String... names) throws Exception {
        final List<String> expected = Arrays.asList(names);
        AppRun.waitFor(() -> rows(list).equals(expected));
    }

    /** Waits until the list shows these shops in any order. */
    private static void waitForShops(final ListView list, String... names) throws Exception {
        final List<String> expected = Arrays.asList(names);
        // Equal size plus containsAll matches the names in any order.
        AppRun.waitFor(() -> rows(list).size() == expected.size() && rows(list).containsAll(expected));
    }

    /** Counts the list's data changes from now on (each answer of the stand-in ends in one). */
    private static int[] answers(ListView list) {
        // A one-element array lets the observer increment the count while the caller keeps reading
        // it.
        final int[] n = {0};
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                n[0]++;
            }
        });
        return n;
    }

    private static String text(android.widget.AdapterView<?> list, int position, int id) {
        // With a null convertView the adapter builds the row from its current data.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static List<String> texts(ListView list, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(text(list, i, id));
        }
        return out;
    }

    private static void clickItem(android.widget.AdapterView<?> list, int position) {
        // The position is an adapter position, headers included, and is passed to the list's item
        // click listener along with that row's id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    private ListView popupList(int id) {
        // The popup must still be showing, or the click did not open it.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return (ListView) popup.getContentView().findViewById(id);
    }

    /** A finger tap on the middle of the view, inside the list. */
    private static void tap(ListView list, View child) {
        // x is the child's horizontal middle; y is the middle of its top and bottom, which are in
        // the list's coordinates.
        float x = child.getWidth() / 2f, y = (child.getTop() + child.getBottom()) / 2f;
        long t = SystemClock.uptimeMillis();
        // Both events share one down time, with the up 50 ms later, so the list takes them as a
        // short tap.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Waits for the next toast (the count-th of the test) and checks its text. */
    private static void waitForToast(final int count, String text) throws Exception {
        // Waiting for at least count toasts, then checking only the latest, matches the text of
        // the count-th toast when no other toast follows it.
        AppRun.waitFor(() -> ShadowToast.shownToastCount() >= count);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    private static List<String> words(RecyclerView grid) {
        List<String> out = new ArrayList<>();
        // Only laid-out children are read, so the words are those the grid displays.
        for (int i = 0; i < grid.getChildCount(); i++) {
            out.add(keyword(grid, i).getText().toString());
        }
        return out;
    }

    private static TextView keyword(RecyclerView grid, int i) {
        return (TextView) grid.getChildAt(i).findViewById(R.id.simple_recycle_item_tv);
    }
}
