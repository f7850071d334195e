/*
 * Robolectric tests that drive MainActivity and its home tab. They check the tab switching, back
 * handling, update download, shop list, category grid, banners, city picking, paging, QR scanning
 * and search. Each test builds fresh activities through the helpers at the bottom and polls with
 * AppRun.waitFor, because locating, loading and downloading finish later on their own. Results are
 * read from Robolectric shadows (started intents, toasts, dialogs) and from the user state kept by
 * GetUserMsg. Expected rows are computed by asking the backend directly with AppRun.call and the
 * same query the tab sends. The location fix is set per test and cleared after each one, so a test
 * that never calls setTestFix runs with no fix.
 */
package com.jalrevex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocationClient;
import com.jalrevex.AppRun;
import com.jalrevex.R;
import com.jalrevex.utils.GetUserMsg;
import com.jalrevex.zxing.activity.CaptureActivity;
import com.jalrevex.zxing.encoding.EncodingUtils;
import com.jude.rollviewpager.RollPagerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Start, main screen and home tab (the guide is StartTest's). */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * City ids as GetUserMsg.getCurrentCityId stores them and guess-like-shops takes them. The
     * tests expect CHONGQING when there is no fix, and CHENGDU for the fix 104.07,30.66.
     */
    private static final String CHONGQING = "500100", CHENGDU = "510100";
    /**
     * All stored user state (city, location, recent cities, token) is read and written through
     * this application, so checks on it see what the activities saved.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void noFix() {
        // Without this a fix set by one test would carry into the next test, and that test's
        // no-fix expectations (Chongqing, empty location) would no longer hold.
        AMapLocationClient.clearTestFix();
    }

    @Test
    public void launchLocatesTheCurrentCityWithOrWithoutAFix() throws Exception {
        // no fix: the stand-in's default city, no location kept
        Robolectric.buildActivity(GuideActivity.class).setup();
        // The city is located after setup returns, so the test polls for the stored id instead of
        // reading it at once.
        AppRun.waitFor(() -> CHONGQING.equals(GetUserMsg.getCurrentCityId(app)));
        assertEquals("重庆", GetUserMsg.getCurrentCity(app));
        // With no fix the city is still set, but no location string is kept.
        assertEquals("", GetUserMsg.getLocation(app));
        // The recent-city list begins with the first located city.
        assertEquals(Arrays.asList("重庆"), GetUserMsg.getrecentlyCity(app));

        // next launch with a fix in 成都: the home tab, lacking a location, locates again
        AMapLocationClient.setTestFix(104.07, 30.66);
        // The fix set just above reaches this new activity. Because the first launch saved no
        // location, the home tab locates again, this time in Chengdu, and loads Chengdu's shops.
        MainActivity main = home();
        waitForRows(main, "春熙火锅");
        assertEquals("成都", city(main).getText().toString());
        // The location is stored as "longitude,latitude", in the same order the fix was given to
        // setTestFix.
        assertEquals("104.07,30.66", GetUserMsg.getLocation(app));
        assertEquals(CHENGDU, GetUserMsg.getCurrentCityId(app));
        // The newly located city is appended after the earlier one, not put in front of it.
        assertEquals(Arrays.asList("重庆", "成都"), GetUserMsg.getrecentlyCity(app));
    }

    @Test
    public void eachTabShowsItsPage() throws Exception {
        // newUser leaves a logged-in account and returns its phone number. With no nickname set,
        // the Mine tab shows that phone as the name.
        String phone = AppRun.newUser(app);
        MainActivity main = home();
        assertTrue(page(main) instanceof MainFragment);

        // The rank radio button leads to the messages page, whatever its id says. click() runs
        // pending fragment transactions, so page() sees the new fragment at once.
        click(main, R.id.main_radbtn_rank);
        assertTrue(page(main) instanceof MessageFragment);
        assertEquals("我的消息", ((TextView) page(main).getView().findViewById(R.id.bar_title)).getText().toString());

        click(main, R.id.main_radbtn_order);
        assertTrue(page(main) instanceof OrderFragment);

        click(main, R.id.main_radbtn_mine);
        assertTrue(page(main) instanceof MineFragment);
        final TextView name = (TextView) page(main).getView().findViewById(R.id.mine_tv_name);
        // The user's name arrives from the backend after the tab is shown, so the test polls for
        // it.
        AppRun.waitFor(() -> phone.equals(name.getText().toString()));

        click(main, R.id.main_radbtn_main);
        assertTrue(page(main) instanceof MainFragment);
        // Returning to the home tab shows the no-fix Chongqing list again.
        waitForRows(main, chongqingShops());

        // other screens open the main screen on the orders or mine tab
        MainActivity toOrder = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("toOrder", true)).setup().get();
        // The toOrder and toMine extras choose the starting tab, and they also check its radio
        // button.
        assertTrue(page(toOrder) instanceof OrderFragment);
        assertTrue(((android.widget.RadioButton) toOrder.findViewById(R.id.main_radbtn_order)).isChecked());
        MainActivity toMine = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("toMine", true)).setup().get();
        assertTrue(page(toMine) instanceof MineFragment);
        assertTrue(((android.widget.RadioButton) toMine.findViewById(R.id.main_radbtn_mine)).isChecked());
    }

    @Test
    public void firstBackAsksForASecondOne() throws Exception {
        MainActivity main = home();
        // A true return means the activity consumed the key. The first back press only shows a
        // toast and leaves the activity running.
        assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }

    @Test
    public void updateDialogOffersTheNewVersion() throws Exception {
        // 以后再说: the optional update just closes
        home();
        // The update dialog appears on its own after the home screen opens. updateDialog() waits
        // until it is showing and checks its content text.
        Dialog dialog = updateDialog();
        assertEquals("提醒", ((TextView) dialog.findViewById(R.id.dialog_tv_title)).getText().toString());
        assertEquals("更新", ((TextView) dialog.findViewById(R.id.dialog_btn_sure)).getText().toString());
        dialog.findViewById(R.id.dialog_btn_cancle).performClick();
        assertFalse(dialog.isShowing());

        // 更新: downloads the package with a progress bar, then hands it to the installer
        final MainActivity main = home();
        dialog = updateDialog();
        dialog.findViewById(R.id.dialog_btn_sure).performClick();
        assertFalse(dialog.isShowing());
        // Right after the click the latest dialog is the progress dialog, so the download starts
        // with the click itself.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The installer intent is started only once the download has finished, so the test polls
        // for it.
        AppRun.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The saved file holds exactly the bytes the backend serves for the package, read back as
        // UTF-8.
        assertEquals("backend stand-in: app package 1.0.1",
                new String(Files.readAllBytes(new File(install.getData().getPath()).toPath()), StandardCharsets.UTF_8));
        // The package is written to the app's external files directory, with no subfolder.
        assertEquals(main.getExternalFilesDir(null), new File(install.getData().getPath()).getParentFile());
        // The progress dialog is gone by the time the installer is started.
        assertFalse(progress.isShowing());
    }

    @Test
    public void shopRowsShowTheGuessedShopsAndOpenThem() throws Exception {
        // This fix lies in Chongqing. The same "106.551,29.563" is passed to the direct call
        // below, so the expected distances match the ones the tab receives.
        AMapLocationClient.setTestFix(106.551, 29.563);
        MainActivity main = home();
        // The query repeats the home tab's first page (page 1, 10 rows), so the answer gives the
        // rows in the order the list should show them.
        JSONArray shops = AppRun.call(app, "guess-like-shops", "location", "106.551,29.563", "cityId", CHONGQING,
                "pageNo", "1", "pageSize", "10").getJSONArray("data");
        String[] names = new String[shops.length()];
        for (int i = 0; i < names.length; i++) {
            names[i] = shops.getJSONObject(i).getString("shopName");
        }
        RecyclerView list = waitForRows(main, names);
        for (int i = 0; i < names.length; i++) {
            JSONObject shop = shops.getJSONObject(i);
            View row = row(list, i);
            int distance = shop.getInt("distance");
            assertEquals(shop.getString("districtName"), text(row, R.id.main_list_item_tv_area));
            // Whole kilometres come from integer division, with metres below 1000. For example
            // 1500 gives "1km", 1000 gives "1km" and 999 gives "999m".
            assertEquals(distance >= 1000 ? distance / 1000 + "km" : distance + "m", text(row, R.id.main_list_item_tv_distance));
            // a shop without keywords shows its address
            String words = shop.getString("words");
            assertEquals(words.isEmpty() ? shop.getString("address") : words, text(row, R.id.main_list_item_tv_keywords));
            // The rating bar is compared as a float, with a tolerance of 0.01.
            assertEquals((float) shop.getDouble("score"), ((android.widget.RatingBar) row.findViewById(R.id.main_list_item_ratingbar)).getRating(), 0.01f);
        }

        // Row views from row() are fresh holders that are not laid out in the list. The test
        // scrolls so that position 1 gets a real holder whose click reaches the list's handler.
        list.scrollToPosition(1);
        AppRun.waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        assertTrue(list.findViewHolderForAdapterPosition(1).itemView.performClick());
        ShopDetailActivity detail = AppRun.next(main, ShopDetailActivity.class);
        // The default of -1 makes a missing shopId extra fail this check.
        assertEquals(shops.getJSONObject(1).getInt("shopId"), detail.getIntent().getIntExtra("shopId", -1));
        final TextView name = (TextView) detail.findViewById(R.id.shop_detail_tv_shop_name);
        // The detail screen loads the shop by that id; its name arriving shows the id was correct.
        AppRun.waitFor(() -> names[1].equals(name.getText().toString()));
    }

    @Test
    public void categoryCellOpensItsShops() throws Exception {
        MainActivity main = home();
        final GridView grid = (GridView) main.findViewById(R.id.main_gridview);
        // The grid's four categories arrive from the backend after the tab opens.
        AppRun.waitFor(() -> grid.getAdapter().getCount() == 4);
        assertEquals("丽人", text(grid.getAdapter().getView(2, null, grid), R.id.main_grid_item_tv_name));
        // The cell at position 2 is 丽人, and it opens ShopActivity with category id 3 under the key
        // categorieyIdKey, spelled as the app reads it.
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        ShopActivity shop = AppRun.next(main, ShopActivity.class);
        // A default of -1 makes a missing extra fail.
        assertEquals(3, shop.getIntent().getIntExtra("categorieyIdKey", -1));
    }

    @Test
    public void bannerWithALinkOpensItsPage() throws Exception {
        MainActivity main = home();
        final ViewPager banner = (ViewPager) ((RollPagerView) main.findViewById(R.id.main_banner)).getChildAt(0);
        // The test waits until both banner pages exist as ViewPager children; before that
        // getChildAt could return null.
        AppRun.waitFor(() -> banner.getAdapter().getCount() == 2 && banner.getChildCount() == 2);

        // the 重庆 banner has no link: nothing opens
        banner.setCurrentItem(1, false);
        banner.getChildAt(1).performClick();
        // A null next intent means the click started nothing.
        assertNull(shadowOf(main).getNextStartedActivity());

        banner.setCurrentItem(0, false);
        banner.getChildAt(0).performClick();
        BannerUrlShowActivity page = AppRun.next(main, BannerUrlShowActivity.class);
        WebView web = (WebView) page.findViewById(R.id.banner_show_webview);
        // The banner's link is loaded into the WebView of BannerUrlShowActivity.
        assertEquals("http://api.rebate-app.example/page/welcome", shadowOf(web).getLastLoadedUrl());
        // links inside the page stay in it
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://api.rebate-app.example/page/food"));
        assertEquals("http://api.rebate-app.example/page/food", shadowOf(web).getLastLoadedUrl());
        assertFalse(page.isFinishing());

        // no address: the page closes
        assertTrue(Robolectric.buildActivity(BannerUrlShowActivity.class).setup().get().isFinishing());
    }

    @Test
    public void pickedCityReloadsListAndBannersAndAPullKeepsIt() throws Exception {
        // no fix: located in 重庆 without a location
        MainActivity main = home();
        waitForRows(main, chongqingShops());
        final ViewPager banner = (ViewPager) ((RollPagerView) main.findViewById(R.id.main_banner)).getChildAt(0);
        AppRun.waitFor(() -> banner.getAdapter().getCount() == 2);

        city(main).performClick();
        // The city label starts ChooseCityActivity for a result. Robolectric only records that
        // start, so the test builds the picker from the recorded intent and later delivers its
        // result by hand.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        ChooseCityActivity choose = Robolectric.buildActivity(ChooseCityActivity.class, pick.intent).setup().get();
        final ListView cities = (ListView) choose.findViewById(R.id.choose_city_listview);
        // The picker's list fills asynchronously, here with three cities.
        AppRun.waitFor(() -> cities.getAdapter().getCount() == 3);
        assertEquals("成都", cities.getAdapter().getItem(1));
        cities.performItemClick(cities.getAdapter().getView(1, null, cities), 1, 1);
        assertTrue(choose.isFinishing());
        // receiveResult passes the picker's result code and intent to MainActivity as the answer
        // to the original request.
        shadowOf(main).receiveResult(pick.intent, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());

        // pulled down before the list has come: the pull empties the list at once, each answer is the picked city's one shop
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.main_listview);
        // Records the item count at every full change of the adapter. [0, 1, 1] means: the pull
        // empties the list at once (0), then two answers arrive, one for the picked city and one
        // for the pull, each holding the single Chengdu shop.
        final List<Integer> answers = new ArrayList<>();
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                answers.add(list.getAdapter().getItemCount());
            }
        });
        // The pull comes right after the city result, before that city's list has arrived.
        pullDown(list);
        AppRun.waitFor(() -> answers.size() == 3);
        assertEquals(Arrays.asList(0, 1, 1), answers);
        waitForRows(main, "春熙火锅");
        // Chengdu has one banner where Chongqing had two, so the banners were reloaded for the
        // picked city.
        AppRun.waitFor(() -> banner.getAdapter().getCount() == 1);
        assertEquals("成都", city(main).getText().toString());
        // Picking a city adds it to the recent cities after Chongqing.
        assertEquals(Arrays.asList("重庆", "成都"), GetUserMsg.getrecentlyCity(app));
    }

    @Test
    public void scrollingToTheEndAsksForTheNextPage() throws Exception {
        MainActivity main = home();
        String[] chongqing = chongqingShops();
        final RecyclerView list = waitForRows(main, chongqing);
        // The count is kept in a one-element array so the observer's anonymous class can change
        // it.
        final int[] answers = {0};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                answers[0]++;
            }
        });
        // Scrolling far past the end triggers the load-more request for page 2.
        list.scrollBy(0, 10000);
        // One change notification is expected, for the answer to page 2.
        AppRun.waitFor(() -> answers[0] == 1);
        // page 2 of 重庆 is empty: the list stays as it was
        waitForRows(main, chongqing);
    }

    /** A failed load-more or pull is told, keeps the page and ends, so the list can be pulled again. */
    @Test
    public void failedListRequestIsToldAndTheListCanBePulledAgain() throws Exception {
        MainActivity main = home();
        String[] chongqing = chongqingShops();
        final RecyclerView list = waitForRows(main, chongqing);
        // The current toast count is the baseline, since earlier toasts may already have been
        // shown.
        final int toasts = ShadowToast.shownToastCount();
        // Makes the next request to guess-like-shops fail.
        AppRun.stub("fail-next?path=guess-like-shops");
        list.scrollBy(0, 10000);
        AppRun.waitFor(() -> ShadowToast.shownToastCount() == toasts + 1);
        assertEquals("请检查网络", ShadowToast.getTextOfLatestToast());
        // The failed load-more leaves the fragment's private pageNumber at 1, so the failed page
        // is not counted as loaded.
        assertEquals(1, (int) ReflectionHelpers.getField(page(main), "pageNumber"));

        // Scrolling back to the top makes the next gesture a pull-to-refresh rather than a
        // load-more.
        list.scrollBy(0, -10000);
        AppRun.stub("fail-next?path=guess-like-shops");
        pullDown(list);
        AppRun.waitFor(() -> ShadowToast.shownToastCount() == toasts + 2);
        // This second pull is answered normally. That works only because the failed pull ended the
        // refresh, and it brings back page 1.
        pullDown(list);
        waitForRows(main, chongqing);
    }

    /** The home tab is left as soon as it has asked for the city: the answer must not reach the gone tab. */
    @Test
    public void leavingTheHomeTabBeforeTheCityAnswersDropsTheAnswer() throws Exception {
        // Only create() runs at first, so the fragment callback below is registered before any
        // fragment view exists.
        ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class)).create();
        final MainActivity main = start.get();
        // false limits the callback to fragments of this manager, not of nested ones.
        main.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle saved) {
                // queued behind the location report (no fix), which asks for the city
                if (f instanceof MainFragment) {
                    // The click is posted, not run directly, so it runs after the location report
                    // already queued on the main looper, which is the step that asks for the city.
                    new Handler(Looper.getMainLooper()).post(() -> click(main, R.id.main_radbtn_rank));
                }
            }
        }, false);
        // Runs the rest of the lifecycle. The posted click switches away from the home tab during
        // this.
        start.start().postCreate(null).resume().visible();
        assertTrue(page(main) instanceof MessageFragment);
        // Gives the city request two seconds of wall time to answer while the messages tab is
        // shown; the test only passes if that late answer goes through without error.
        final long answered = System.currentTimeMillis() + 2000;
        AppRun.waitFor(() -> System.currentTimeMillis() > answered);
    }

    @Test
    public void searchIconOpensSearch() throws Exception {
        MainActivity main = home();
        main.findViewById(R.id.main_img_search).performClick();
        // The search icon must start SearchActivity.
        AppRun.next(main, SearchActivity.class);
    }

    @Test
    public void scanOpensTheShopOfAShopCodeAndShowsAnyOtherText() throws Exception {
        // The camera permission is granted before the home screen is built, so the scanner may
        // open the camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = home();

        // A shop code opens that shop's detail screen, here shop 1.
        Intent result = scan(main, "http://qr.scan-codes.example/shop/1");
        ShopDetailActivity detail = AppRun.next(main, ShopDetailActivity.class);
        // The started intent carries the raw scanned text under scanresult.
        assertEquals("http://qr.scan-codes.example/shop/1", result.getStringExtra("scanresult"));
        final TextView name = (TextView) detail.findViewById(R.id.shop_detail_tv_shop_name);
        AppRun.waitFor(() -> "老街火锅(解放碑店)".equals(name.getText().toString()));

        // Text that is not a shop code opens ScanResultActivity instead.
        scan(main, "返利 hello 2017");
        ScanResultActivity text = AppRun.next(main, ScanResultActivity.class);
        assertEquals("返利 hello 2017", ((TextView) text.findViewById(R.id.scan_result_tv_content)).getText().toString());
    }

    // ---------------------------------------------------------------- helpers

    /** The main screen as StartActivity opens it (no extras): the home tab. */
    private MainActivity home() {
        // setup() runs create, start, postCreate, resume and visible, so the home tab and its
        // first requests are under way when this returns.
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
    }

    private static TextView city(MainActivity main) {
        return (TextView) main.findViewById(R.id.main_tv_city);
    }

    private static Fragment page(MainActivity main) throws Exception {
        // The tab's fragment may be added after a click or after setup, so the helper waits for
        // the container to hold one.
        AppRun.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_framelayout_replace) != null);
        return main.getSupportFragmentManager().findFragmentById(R.id.main_framelayout_replace);
    }

    private static void click(MainActivity main, int tab) {
        main.findViewById(tab).performClick();
        // Runs the fragment transaction the click queued, so the new tab is in place when click()
        // returns.
        main.getSupportFragmentManager().executePendingTransactions();
    }

    private String[] chongqingShops() throws Exception {
        // Uses whatever location is saved; with no fix that is an empty location. Page 1 of 10
        // rows, as the home tab asks for it.
        JSONArray shops = AppRun.call(app, "guess-like-shops", "location", GetUserMsg.getLocation(app), "cityId", CHONGQING,
                "pageNo", "1", "pageSize", "10").getJSONArray("data");
        String[] names = new String[shops.length()];
        for (int i = 0; i < names.length; i++) {
            names[i] = shops.getJSONObject(i).getString("shopName");
        }
        return names;
    }

    /** Waits until the home list shows exactly these shops, in this order. */
    private static RecyclerView waitForRows(MainActivity main, String... names) throws Exception {
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.main_listview);
        final List<String> expected = Arrays.asList(names);
        try {
            // waitFor throws AssertionError on timeout; the catch rethrows it with the rows
            // actually shown, to make the failure readable.
            AppRun.waitFor(() -> expected.equals(rows(list)));
        } catch (AssertionError e) {
            throw new AssertionError("rows " + rows(list) + ", expected " + expected);
        }
        return list;
    }

    private static List<String> rows(RecyclerView list) {
        List<String> out = new ArrayList<>();
        // Every adapter position is counted, not only the laid-out children, so rows scrolled off
        // screen are compared too.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            out.add(text(row(list, i), R.id.main_list_item_tv_shop_name));
        }
        return out;
    }

    /** Row i as the list binds it. */
    @SuppressWarnings("unchecked")
    private static View row(RecyclerView list, int i) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // A new holder is created and bound for position i, apart from the list's own views. Its
        // text is the bound data for any position, even one off screen.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
        adapter.bindViewHolder(holder, i);
        return holder.itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static Dialog updateDialog() throws Exception {
        // Other dialogs can be latest before this one, so the helper waits until the latest dialog
        // is showing and has the content view of the update dialog.
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tv_content) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("有新版本可更新!", ((TextView) dialog.findViewById(R.id.dialog_tv_content)).getText().toString());
        return dialog;
    }

    private static void pullDown(RecyclerView list) {
        // The finger moves 4 touch slops, so the list treats it as a drag and not a tap. For
        // example, with a slop of 8 it goes down at y 10, moves to 42 and lifts there.
        float slop = ViewConfiguration.get(list.getContext()).getScaledTouchSlop();
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // Moves straight down from the top, the direction that starts pull-to-refresh.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 10 + 4 * slop, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 10 + 4 * slop, 0));
    }

    /**
     * Taps the scan icon, shows the camera a QR code of the text, hands the scanner's answer back to the home tab
     * and returns the Intent the home tab then started (not yet taken).
     */
    private static Intent scan(MainActivity main, String text) throws Exception {
        main.findViewById(R.id.main_img_scan).performClick();
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        // The scanner is built from the intent the scan icon recorded, since Robolectric does not
        // start it by itself.
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, open.intent).setup().get();
        // The scanner's private camera field is read so that a preview frame can be fed to its
        // callback.
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        Bitmap qr = EncodingUtils.createQRCode(text, 300, 300, null);
        // A YUV 4:2:0 frame has a full luminance plane of width × height bytes followed by half as
        // many chroma bytes. For example a 640×480 preview needs 460800 bytes. Filling all bytes
        // with 0xff makes the whole picture white.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 0xff);
        // Centres the 300×300 code in the preview. For a 640×480 preview, left is 170 and top is
        // 90.
        int left = (size.width - 300) / 2, top = (size.height - 300) / 2;
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                // The QR bitmap is black and white, so its low (blue) byte is the brightness. Only
                // the luminance plane is written, one row of the code per preview row.
                frame[(top + y) * size.width + left + x] = (byte) (qr.getPixel(x, y) & 0xff);
            }
        }
        // Delivers one frame. The scanner decodes it and finishes with the text as its result,
        // which the next asserts check.
        shadowOf(camera).invokePreviewCallback(frame);
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        assertEquals(text, shadowOf(capture).getResultIntent().getStringExtra("result"));
        // The scanner's result is handed back by hand, as a finished activity would return it, so
        // the home tab reacts to the scanned text.
        shadowOf(main).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        // The intent is peeked and not taken, so the caller's AppRun.next can still take it.
        return shadowOf(main).peekNextStartedActivity();
    }
}
