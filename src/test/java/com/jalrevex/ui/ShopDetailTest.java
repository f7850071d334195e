/*
 * Robolectric tests for ShopDetailActivity, opened by shop id or by a scanned table-card code, and
 * the screens and dialogs it leads to. Backend state is set and read back with AppRun.call, and
 * openShop waits for the shop name to appear before any assertion. Favourite state is checked
 * twice: on screen by comparing the ImageView's bitmap with mipmap icons, and on the backend by
 * polling get-favorite-status. Failures are injected with AppRun.stub("fail-next?path=..."), and
 * actions started from the page are read from Robolectric's started-activity queue.
 */
package com.jalrevex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jalrevex.AppRun;
import com.jalrevex.R;
import com.jalrevex.utils.GetUserMsg;
import com.jalrevex.utils.SaveUserMsg;
import com.jalrevex.wxapi.WXEntryActivity;
import com.jude.rollviewpager.RollPagerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The shop detail page and what it leads to. */
@RunWith(RobolectricTestRunner.class)
public class ShopDetailTest {
    /**
     * The same location is saved for the app and passed in the direct get-shop-detail call, so the
     * expected distance matches what the page gets.
     */
    private static final String HERE = "106.551,29.563";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void detailShowsNamePhotosScoreAddressHoursNoticeAndPage() throws Exception {
        SaveUserMsg.saveLocation(app, HERE);
        // Expected values come straight from get-shop-detail, not from the page.
        JSONObject shop = AppRun.call(app, "get-shop-detail", "shopId", "1", "location", HERE).getJSONObject("data");
        ShopDetailActivity detail = openShop(1);
        assertEquals("老街火锅(解放碑店)", text(detail, R.id.shop_detail_tv_shop_name));
        int metres = Integer.parseInt(shop.getString("distance"));
        assertTrue(metres >= 1000);
        // Distance comes in metres and shows as whole kilometres: for example 2345 / 1000 = 2,
        // giving "2km"; the check above ensures the km form applies.
        assertEquals(metres / 1000 + "km", text(detail, R.id.shop_detail_tv_one_consume));
        assertEquals(shop.getDouble("score") + "分", text(detail, R.id.shop_detail_tv_score));
        // The rating bar must match the score to within 0.01.
        assertEquals((float) shop.getDouble("score"), ((RatingBar) detail.findViewById(R.id.shop_detail_ratingbar)).getRating(), 0.01);
        assertEquals("渝中区民族路88号", text(detail, R.id.shop_detail_tv_shop_address));
        assertEquals("11:00-23:00", text(detail, R.id.shop_detail_tv_serve_time));
        assertEquals("本周每单返利10%", text(detail, R.id.shop_detail_tv_notice));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.shop_detail_board_layout).getVisibility());
        // The RollPagerView's first child is its ViewPager; shop 1 has two photos.
        ViewPager photos = (ViewPager) ((RollPagerView) detail.findViewById(R.id.shop_detail_banner)).getChildAt(0);
        assertEquals(2, photos.getAdapter().getCount());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.shop_detail_introduce).getVisibility());
        assertEquals(shop.getString("detailUrl"),
                shadowOf((WebView) detail.findViewById(R.id.shop_detail_webview)).getLastLoadedUrl());
        // Opening a shop stores its id in the user data.
        assertEquals("1", GetUserMsg.getShopId(app));

        // a shop without notice and without ratings
        ShopDetailActivity plain = openShop(5);
        assertEquals("光影影城", text(plain, R.id.shop_detail_tv_shop_name));
        assertEquals(View.GONE, plain.findViewById(R.id.shop_detail_board_layout).getVisibility());
        // Shop 5 has no ratings, so the score text stays empty instead of ending in 分.
        assertEquals("", text(plain, R.id.shop_detail_tv_score));
    }

    @Test
    public void scannedCodeShowsItsShopAndAnUnknownCodeShowsCardNotActivated() throws Exception {
        AppRun.newUser(app);
        String token = GetUserMsg.getToken(app);
        // A fresh user has no favourites, so one switch makes shop 3 a favourite.
        AppRun.call(app, "switch-favorite-shop", "token", token, "shopId", "3");
        // The shop id comes from the code's path; the name loads asynchronously, hence the wait.
        ShopDetailActivity detail = scan("http://qr.scan-codes.example/shop/3");
        final TextView name = (TextView) detail.findViewById(R.id.shop_detail_tv_shop_name);
        AppRun.waitFor(() -> name.getText().length() > 0);
        assertEquals("山城咖啡", name.getText().toString());
        // the scanned shop shows its favourite state and can be changed like one opened from a list
        final ImageView collect = (ImageView) detail.findViewById(R.id.shop_detail_img_collection);
        // collection04 is the first title bar's icon for a favourite.
        AppRun.waitFor(() -> shows(collect, R.mipmap.collection04));
        collect.performClick();
        assertEquals("取消收藏", ShadowToast.getTextOfLatestToast());
        waitForFavourite(token, 3, 0);
        // Only the 取消收藏 toast has shown, so loading by scan raised none.
        assertEquals(1, ShadowToast.shownToastCount());

        // Code 999 matches no shop: the page finishes and opens FindShopNullActivity.
        final ShopDetailActivity unknown = scan("http://qr.scan-codes.example/shop/999");
        AppRun.waitFor(() -> unknown.isFinishing());
        FindShopNullActivity none = AppRun.next(unknown, FindShopNullActivity.class);
        assertEquals("台卡未激活", text(none, R.id.bar_title));
    }

    @Test
    public void favouriteTogglesTheIconAndTheStoredStatus() throws Exception {
        AppRun.newUser(app);
        String token = GetUserMsg.getToken(app);
        AppRun.call(app, "switch-favorite-shop", "token", token, "shopId", "2");
        ShopDetailActivity detail = openShop(2);
        final ImageView collect = (ImageView) detail.findViewById(R.id.shop_detail_img_collection);
        // Both title bars carry a favourite icon and must agree: favourite shows collection04 and
        // collection03, not favourite shows collection01 and collection02.
        final ImageView collect2 = (ImageView) detail.findViewById(R.id.shop_detail_img_collection2);
        AppRun.waitFor(() -> shows(collect, R.mipmap.collection04));
        assertTrue(shows(collect2, R.mipmap.collection03));

        // Toast and icons change at click time; the backend status is awaited afterwards.
        collect.performClick();
        assertEquals("取消收藏", ShadowToast.getTextOfLatestToast());
        assertTrue(shows(collect, R.mipmap.collection01) && shows(collect2, R.mipmap.collection02));
        waitForFavourite(token, 2, 0);

        collect2.performClick();
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        assertTrue(shows(collect, R.mipmap.collection04) && shows(collect2, R.mipmap.collection03));
        waitForFavourite(token, 2, 1);
    }

    @Test
    public void shareSendsTheShopToWeChatFriendsAndMoments() throws Exception {
        AppRun.newUser(app);
        ShopDetailActivity detail = openShop(4);
        // The share flow runs once per option, WeChat friends then moments; each pass takes its
        // started intent off the queue so the next pass sees only its own.
        for (int option : new int[]{R.id.dialog_share_wechat, R.id.dialog_share_friend_cicle}) {
            detail.findViewById(R.id.shop_detail_img_share).performClick();
            final Dialog share = waitForDialog();
            share.findViewById(option).performClick();
            // a garbage collection while the image loads must not lose the share (Picasso holds its target weakly)
            AppRun.waitFor(() -> { System.gc(); return shadowOf(app).peekNextStartedActivity() != null; });
            assertFalse(share.isShowing());
            Intent answer = shadowOf(app).getNextStartedActivity();
            assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
            WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
            assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
            assertTrue(wx.isFinishing());
        }
    }

    @Test
    public void reportSendsTheChosenIssue() throws Exception {
        AppRun.newUser(app);
        ShopDetailActivity detail = openShop(1);
        detail.findViewById(R.id.shop_detail_img_report).performClick();
        // The report dialog shows at once, with no wait; picking the second issue closes it and
        // sends the report.
        Dialog report = ShadowDialog.getLatestDialog();
        assertTrue(report.isShowing());
        report.findViewById(R.id.dialog_report_tv_2).performClick();
        assertFalse(report.isShowing());
        AppRun.waitFor(() -> "提交成功，感谢您的反馈。".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void callShopAsksThenDialsItsNumber() throws Exception {
        // No login is needed to call the shop.
        ShopDetailActivity detail = openShop(1);
        detail.findViewById(R.id.shop_detail_img_callphone).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("联系商家", ((TextView) ask.findViewById(R.id.dialog_tv_title)).getText().toString());
        assertEquals("023-63800001", ((TextView) ask.findViewById(R.id.dialog_tv_content)).getText().toString());
        TextView call = (TextView) ask.findViewById(R.id.dialog_btn_sure);
        assertEquals("呼叫", call.getText().toString());
        call.performClick();
        assertFalse(ask.isShowing());
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:023-63800001", dial.getDataString());
    }

    @Test
    public void leaveMessageGoesBackToOrderSure() throws Exception {
        AppRun.newUser(app);
        OrderSureActivity sure = payAt(2);
        sure.findViewById(R.id.order_sure_relative_leave_msg).performClick();
        // The leave-message screen is started for a result; the test builds it from that intent
        // and later hands its result back to OrderSureActivity by hand.
        ShadowActivity.IntentForResult asked = shadowOf(sure).getNextStartedActivityForResult();
        LeaveMsgActivity leave = Robolectric.buildActivity(LeaveMsgActivity.class, asked.intent).setup().get();
        assertEquals("商家留言", text(leave, R.id.bar_title));
        leave.findViewById(R.id.leave_msg_btn_sure).performClick();
        assertEquals("请输入留言内容", ShadowToast.getTextOfLatestToast());
        assertFalse(leave.isFinishing());
        ((EditText) leave.findViewById(R.id.leave_msg_edt_msg)).setText("少放辣");
        leave.findViewById(R.id.leave_msg_btn_sure).performClick();
        assertTrue(leave.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(leave).getResultCode());
        shadowOf(sure).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(leave).getResultIntent());
        assertEquals("少放辣", text(sure, R.id.order_sure_message_content));
    }

    @Test
    public void evaluateFromTheOrderListSubmitsScoreAndComment() throws Exception {
        AppRun.newUser(app);
        String token = GetUserMsg.getToken(app);
        // Unlike OrderTest's helper, this create-order call sends no comment.
        String orderId = AppRun.call(app, "create-order", "token", token, "shopId", "6", "amount", "88")
                .getJSONObject("data").get("orderId") + "";
        AppRun.call(app, "submit-pay", "token", token, "orderId", orderId, "payChannel", "alipay", "userBalance", "0");
        // This mark-paid answer is not checked here.
        AppRun.stub("mark-paid?orderId=" + orderId);
        // as MyOrderListAdapter's 评价 button
        SaveUserMsg.saveOrderId(app, orderId);
        SaveUserMsg.saveShopId(app, "6");
        final EvaluateActivity evaluate = Robolectric.buildActivity(EvaluateActivity.class,
                new Intent(app, EvaluateActivity.class).putExtra("count", "88.0")).setup().get();
        final TextView name = (TextView) evaluate.findViewById(R.id.evaluate_tv_shopname);
        AppRun.waitFor(() -> name.getText().length() > 0);
        assertEquals("剪艺美发", name.getText().toString());
        assertEquals("¥88.0", text(evaluate, R.id.evaluate_tv_count));
        assertEquals("5.0分", text(evaluate, R.id.evaluate_tv_score));

        evaluate.findViewById(R.id.evaluate_btn_sure).performClick();
        assertEquals("请输入评价内容", ShadowToast.getTextOfLatestToast());
        ((EditText) evaluate.findViewById(R.id.evaluate_edt_suggestion)).setText("剪得很好");
        // a failed submit says so and keeps the screen for another try
        AppRun.stub("fail-next?path=submit-score");
        evaluate.findViewById(R.id.evaluate_btn_sure).performClick();
        AppRun.waitFor(() -> "请检查网络".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(evaluate.isFinishing());
        evaluate.findViewById(R.id.evaluate_btn_sure).performClick();
        AppRun.waitFor(() -> evaluate.isFinishing());
        assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
        // A successful rating starts MainActivity with "toOrder" set, back on the Orders tab.
        Intent main = shadowOf(evaluate).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("toOrder", false));
        JSONArray orders = AppRun.call(app, "get-orders", "token", token, "status", "0").getJSONArray("data");
        for (int i = 0; i < orders.length(); i++) {
            // The matching order must now have scoreStatus 1.
            if (orderId.equals(orders.getJSONObject(i).get("orderId") + "")) {
                assertEquals(1, orders.getJSONObject(i).getInt("scoreStatus"));
            }
        }
    }

    @Test
    public void loggedOutUserIsSentToLoginFromEveryAction() throws Exception {
        // No user is logged in, so every action here must start LoginActivity; assertLogin takes
        // each intent off the queue.
        ShopDetailActivity detail = openShop(1);
        int[] firstBar = {R.id.shop_detail_img_share, R.id.shop_detail_img_collection, R.id.shop_detail_img_report,
                R.id.shop_detail_radbtn_pay};
        for (int id : firstBar) {
            detail.findViewById(id).performClick();
            assertLogin(detail);
        }
        // the second title bar, shown once the page is scrolled down
        detail.onScrollChanged(0, 300, 0, 0);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.shop_detail_header2).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.shop_detail_header1).getVisibility());
        for (int id : new int[]{R.id.shop_detail_img_share2, R.id.shop_detail_img_collection2}) {
            detail.findViewById(id).performClick();
            assertLogin(detail);
        }
        // None of the actions opened a dialog before the login redirect.
        assertEquals(0, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void expiredLoginEndsTheSessionAndOpensLogin() throws Exception {
        // A rejected token: loading shop 1 must log out, toast, finish and start LoginActivity.
        SaveUserMsg.saveToken(app, "expired-token");
        final ShopDetailActivity detail = Robolectric.buildActivity(ShopDetailActivity.class,
                new Intent(app, ShopDetailActivity.class).putExtra("shopId", 1)).setup().get();
        AppRun.waitFor(() -> detail.isFinishing());
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        assertFalse(GetUserMsg.isLogin(app));
        AppRun.next(detail, LoginActivity.class);
    }

    // ---------------------------------------------------------------- helpers

    /** As a shop list opens it; waits for the shop's answer. */
    private ShopDetailActivity openShop(int shopId) throws Exception {
        ShopDetailActivity detail = Robolectric.buildActivity(ShopDetailActivity.class,
                new Intent(app, ShopDetailActivity.class).putExtra("shopId", shopId)).setup().get();
        final TextView name = (TextView) detail.findViewById(R.id.shop_detail_tv_shop_name);
        // A non-empty name shows the shop's answer has been applied.
        AppRun.waitFor(() -> name.getText().length() > 0);
        return detail;
    }

    /** As MainFragment opens it for a scanned table-card code. */
    private ShopDetailActivity scan(String code) {
        // Does not wait for a name, since an unknown code finishes the page instead.
        return Robolectric.buildActivity(ShopDetailActivity.class,
                new Intent(app, ShopDetailActivity.class).putExtra("scanresult", code)).setup().get();
    }

    private OrderSureActivity payAt(int shopId) throws Exception {
        ShopDetailActivity detail = openShop(shopId);
        detail.findViewById(R.id.shop_detail_radbtn_pay).performClick();
        // Pay requires login, so callers log in a user first.
        return AppRun.next(detail, OrderSureActivity.class);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertLogin(Activity from) {
        // Takes the intent off the queue, so repeated calls each see the next activity started.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    private static Dialog waitForDialog() throws Exception {
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private boolean shows(ImageView view, int mipmap) {
        // Decodes the mipmap and compares pixels with sameAs; a drawable that is not a
        // BitmapDrawable never matches.
        Bitmap icon = BitmapFactory.decodeResource(app.getResources(), mipmap);
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap().sameAs(icon);
    }

    private void waitForFavourite(final String token, final int shopId, final int status) throws Exception {
        // Polls until the backend's favourite status equals the expected value, 1 for favourite
        // and 0 for not.
        AppRun.waitFor(() -> AppRun.call(app, "get-favorite-status", "token", token, "shopId", shopId + "").getInt("data") == status);
    }
}
