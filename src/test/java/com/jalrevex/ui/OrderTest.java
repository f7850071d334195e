/*
 * Robolectric tests that drive MainActivity's Orders tab and the screens an order row opens:
 * rating, speed-up detail, explanation, WeChat share and complaint. Each test first builds backend
 * state with AppRun.call, usually a fresh user from AppRun.newUser plus created and paid orders.
 * It then builds the activity, waits with AppRun.waitFor for asynchronous loads, and inspects rows
 * by asking the list's adapter for views. Failure paths arm AppRun.stub("fail-next?path=...")
 * before an action and then repeat the same action to show it recovers. The package-visible static
 * helpers need a logged-in token, since order and paidOrder send GetUserMsg.getToken with every
 * call.
 */
package com.jalrevex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalrevex.AppRun;
import com.jalrevex.R;
import com.jalrevex.adapter.MyOrderListAdapter;
import com.jalrevex.bean.OrderListBean;
import com.jalrevex.utils.GetUserMsg;
import com.jalrevex.utils.SaveUserMsg;
import com.jalrevex.wxapi.WXEntryActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** My orders (the Orders tab) and what a row leads to. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {
    /**
     * Shop ids passed to create-order; the tests expect shop 3 to be named 山城咖啡 and shop 5 光影影城.
     */
    static final int COFFEE = 3, CINEMA = 5;
    /**
     * Robolectric's application, used as the Context for the stored user data (GetUserMsg,
     * SaveUserMsg) and for every AppRun call.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void loggedOutOrdersTabAsksToLogIn() {
        // No token is saved here, so switching to the Orders tab shows the logged-out layout and
        // the order list id is not in the view tree.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_radbtn_order).performClick();
        // Runs the work the tab click posted to the main looper before the view lookup below.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.findViewById(R.id.myorder_list));
        main.findViewById(R.id.order_unlogined_btn_go_login).performClick();
        // The login button must start LoginActivity as the next activity.
        AppRun.next(main, LoginActivity.class);
    }

    @Test
    @Config(qualifiers = "h1280dp")
    public void ordersTabListsPaidOrdersByFilterAndPage() throws Exception {
        // A fresh user starts with no orders, so the row counts below are exact.
        AppRun.newUser(app);
        order(app, COFFEE, "5");    // never paid: the list leaves it out
        // Setup: one unpaid order of 5, the first paid one of 20, nine paid of 10, then one of 30
        // that gets rated. That makes 11 paid orders, so a page of ten holds the ten newest and
        // the 20 order falls to page 2.
        int first = paidOrder(app, COFFEE, "20");
        for (int i = 0; i < 9; i++) {
            paidOrder(app, COFFEE, "10");
        }
        int rated = paidOrder(app, COFFEE, "30");
        // Rating this order makes its row button read 已完成 instead of 评价.
        AppRun.call(app, "submit-score", "token", GetUserMsg.getToken(app), "orderId", rated + "", "score", "5");

        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_radbtn_order).performClick();
        AppRun.waitFor(() -> main.findViewById(R.id.myorder_list) != null);
        final ListView list = list(main);
        // Ten rows is one full page of the 11 paid orders; the unpaid order never counts.
        AppRun.waitFor(() -> rows(list) == 10);
        View top = row(list, 0);
        // The newest order, the rated one of 30, is on top; its number is read back from
        // get-orders because the row shows orderNo, not orderId.
        assertEquals("订单号：" + orderNo(rated), text(top, R.id.myorder_item_tv_order_number));
        assertEquals("山城咖啡", text(top, R.id.myorder_item_tv_business_name));
        assertEquals("¥30.0", text(top, R.id.myorder_item_tv_total_money));
        assertEquals("已完成", text(top, R.id.myorder_item_btn_evaluate));
        // Row 1 is an unrated order of 10, so its button still offers a rating.
        assertEquals("评价", text(row(list, 1), R.id.myorder_item_btn_evaluate));

        // pulled up at the end: page 2 holds the first paid order (the unpaid one is left out);
        // a failed pull says so and ends, and the next pull asks for page 2 again
        list.setSelection(list.getAdapter().getCount() - 1);
        // The pull-up below is made with the last row on screen.
        AppRun.waitFor(() -> list.getLastVisiblePosition() == list.getAdapter().getCount() - 1);
        // Only the next get-orders request fails, so the first pull shows the network toast and
        // adds nothing, and the second pull succeeds.
        AppRun.stub("fail-next?path=get-orders");
        AppRun.pull(main.findViewById(R.id.myorder_list), -1);
        AppRun.waitFor(() -> "请检查网络".equals(ShadowToast.getTextOfLatestToast()));
        AppRun.pull(main.findViewById(R.id.myorder_list), -1);
        // The retry brings page 2: 10 + 1 = 11 rows, the extra row at index 10 being the first
        // paid order of 20.
        AppRun.waitFor(() -> rows(list) == 11);
        assertEquals("订单号：" + orderNo(first), text(row(list, 10), R.id.myorder_item_tv_order_number));
        assertEquals("¥20.0", text(row(list, 10), R.id.myorder_item_tv_total_money));

        // 待评价: the rated order goes; 已关闭: none, the empty view shows
        main.findViewById(R.id.order_radbtn_order_wait_evalete).performClick();
        // The 待评价 filter drops the rated order, leaving ten rows (the 20 order and nine of 10);
        // the top row's button can no longer read 已完成.
        AppRun.waitFor(() -> rows(list) == 10 && !text(row(list, 0), R.id.myorder_item_btn_evaluate).equals("已完成"));
        main.findViewById(R.id.order_radbtn_close).performClick();
        // No order is closed, so the adapter is empty and the list is hidden with GONE while the
        // empty view shows.
        AppRun.waitFor(() -> rows(list) == 0 && list.getVisibility() == View.GONE);
        main.findViewById(R.id.order_radbtn_check).performClick();
        // Back on the all-orders filter the first page of ten loads again.
        AppRun.waitFor(() -> rows(list) == 10);

        // the filter bar folds away and back
        main.findViewById(R.id.myorder_img_switch).performClick();
        // Each click on the switch image flips the filter group's visibility, so two clicks bring
        // it back.
        assertEquals(View.GONE, main.findViewById(R.id.myorder_radgroup).getVisibility());
        main.findViewById(R.id.myorder_img_switch).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.myorder_radgroup).getVisibility());
    }

    @Test
    public void evaluateOpensTheRatingOfThatOrder() throws Exception {
        AppRun.newUser(app);
        int id = paidOrder(app, CINEMA, "66");
        MainActivity main = ordersTab(app);
        // The evaluate button stores the order id and shop id in the user data before starting
        // EvaluateActivity, which the next two assertions check.
        row(list(main), 0).findViewById(R.id.myorder_item_btn_evaluate).performClick();
        EvaluateActivity evaluate = AppRun.next(main, EvaluateActivity.class);
        assertEquals(id + "", GetUserMsg.getOrderId(app));
        assertEquals(CINEMA + "", GetUserMsg.getShopId(app));
        // The amount string "66" is shown as ¥66.0.
        assertEquals("¥66.0", text(evaluate, R.id.evaluate_tv_count));
        final TextView name = (TextView) evaluate.findViewById(R.id.evaluate_tv_shopname);
        // The shop name arrives by its own asynchronous request, so the test waits for non-empty
        // text.
        AppRun.waitFor(() -> name.getText().length() > 0);
        assertEquals("光影影城", name.getText().toString());
    }

    /** A refunded order that was never rated, as get-orders sends it, shows as refunded, not as one to rate. */
    @Test
    public void refundedOrderShowsAsRefunded() throws Exception {
        AppRun.newUser(app);
        paidOrder(app, CINEMA, "10");
        // Fetches the order as get-orders answers it and overwrites payStatus with -1, so the
        // adapter's refunded branch is checked without a real refund.
        JSONObject order = AppRun.call(app, "get-orders", "token", GetUserMsg.getToken(app), "status", "0")
                .getJSONArray("data").getJSONObject(0).put("payStatus", -1);
        List<OrderListBean.DataBean> data = new ArrayList<>();
        data.add(new Gson().fromJson(order.toString(), OrderListBean.DataBean.class));
        // getView with a null convertView inflates a fresh row; the bare ListView only serves as
        // the parent.
        View row = new MyOrderListAdapter(app, data).getView(0, null, new ListView(app));
        assertEquals("已退款", text(row, R.id.myorder_item_tv_close_or_back));
    }

    @Test
    public void progressBarOpensTheSpeedUpDetail() throws Exception {
        AppRun.newUser(app);
        // Worked number: the first order of 100 earns a rebate of 12 and the later order of 50
        // adds 3, so progress is 3 / 12 = 25%.
        int id = paidOrder(app, COFFEE, "100");   // rebate 12
        paidOrder(app, COFFEE, "50");             // speeds it up by 3: 25%
        MainActivity main = ordersTab(app);
        // Rows are newest first, so the 100 order, the one being sped up, is row 1.
        View row = row(list(main), 1);
        assertEquals("奖励进度：25.00%", text(row, R.id.myorder_item_tv_progress));
        // The bar takes the whole-number percent, 25.
        assertEquals(25, ((ProgressBar) row.findViewById(R.id.myorder_item_progressbar)).getProgress());
        row.findViewById(R.id.myorder_item_progressbar).performClick();
        SpeedDetailActivity speed = AppRun.next(main, SpeedDetailActivity.class);
        // Clicking the bar passes the order id as the "orderId" extra.
        assertEquals(id, speed.getIntent().getIntExtra("orderId", 0));
        assertEquals("加速明细", text(speed, R.id.bar_title));
        assertEquals("25.00%", text(speed, R.id.speed_detail_tv_progress));
        assertEquals(25, ((ProgressBar) speed.findViewById(R.id.speed_detail_progressbar)).getProgress());
        // The detail list holds one entry, the consumption of 50 that added 3.0.
        final ListView list = list(speed, R.id.speed_detail_listview);
        AppRun.waitFor(() -> rows(list) == 1);
        View speedRow = row(list, 0);
        assertEquals("消费", text(speedRow, R.id.speed_detail_tv_way));
        assertEquals("消费金额:", text(speedRow, R.id.speed_detail_tv_type));
        assertEquals("50.0", text(speedRow, R.id.speed_detail_tv_count_or_number));
        assertEquals("3.0", text(speedRow, R.id.speed_detail_tv_add));

        // a failed pull-down says so and ends, and the next pull loads the rows again
        AppRun.stub("fail-next?path=get-speedup-detail");
        AppRun.pull(speed.findViewById(R.id.speed_detail_listview), 1);
        AppRun.waitFor(() -> "请检查网络".equals(ShadowToast.getTextOfLatestToast()));
        AppRun.pull(speed.findViewById(R.id.speed_detail_listview), 1);
        AppRun.waitFor(() -> rows(list) == 1);
    }

    @Test
    public void speedUpOpensItsExplanation() throws Exception {
        AppRun.newUser(app);
        paidOrder(app, CINEMA, "10");
        MainActivity main = ordersTab(app);
        // The speed radio button opens the explanation page for speeding up rebates.
        row(list(main), 0).findViewById(R.id.myorder_item_radbtn_speed).performClick();
        QuickExplainActivity explain = AppRun.next(main, QuickExplainActivity.class);
        assertEquals("加速说明", text(explain, R.id.bar_title));
        assertTrue(text(explain, R.id.text_page_tv_content).contains("加速返利进度"));
    }

    @Test
    public void shareSendsTheOrderToWeChat() throws Exception {
        AppRun.newUser(app);
        paidOrder(app, CINEMA, "10");
        MainActivity main = ordersTab(app);
        // The first share click's get-share-content request fails with a toast; the second click
        // loads it and shows the share dialog.
        AppRun.stub("fail-next?path=get-share-content");
        row(list(main), 0).findViewById(R.id.myorder_item_radbtn_share).performClick();
        AppRun.waitFor(() -> "请检查网络".equals(ShadowToast.getTextOfLatestToast()));
        row(list(main), 0).findViewById(R.id.myorder_item_radbtn_share).performClick();
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        final Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_share_wechat).performClick();
        // One-element array so the lambda below can hand the started intent out, since captured
        // locals must be effectively final.
        final Intent[] wechat = new Intent[1];
        // a garbage collection while the image loads must not lose the share (Picasso holds its target weakly)
        AppRun.waitFor(() -> { System.gc(); return (wechat[0] = shadowOf(app).getNextStartedActivity()) != null; });
        assertFalse(dialog.isShowing());
        // Feeding that intent to WXEntryActivity stands for WeChat's reply: it must show the
        // success toast and finish itself.
        WXEntryActivity answer = Robolectric.buildActivity(WXEntryActivity.class, wechat[0]).setup().get();
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        assertTrue(answer.isFinishing());
    }

    @Test
    public void complaintIsSentOnceThenTheRowSaysSo() throws Exception {
        AppRun.newUser(app);
        int id = paidOrder(app, CINEMA, "10");
        MainActivity main = ordersTab(app);
        row(list(main), 0).findViewById(R.id.myorder_item_radbtn_tousu).performClick();
        final ComplainActivity complain = AppRun.next(main, ComplainActivity.class);
        assertEquals("投诉详情", text(complain, R.id.bar_title));
        // With an empty suggestion only a toast appears and nothing is sent.
        complain.findViewById(R.id.complain_btn_sure).performClick();
        assertEquals("请输入您的意见或建议", ShadowToast.getTextOfLatestToast());
        ((EditText) complain.findViewById(R.id.complain_edt_suggestion)).setText("服务态度差");
        // A failed submit leaves ComplainActivity open; the retry finishes it with 投诉成功.
        AppRun.stub("fail-next?path=submit-complaint");
        complain.findViewById(R.id.complain_btn_sure).performClick();
        AppRun.waitFor(() -> "请检查网络".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(complain.isFinishing());
        complain.findViewById(R.id.complain_btn_sure).performClick();
        AppRun.waitFor(complain::isFinishing);
        assertEquals("投诉成功", ShadowToast.getTextOfLatestToast());
        // This user has one order, so index 0 is the one complained about; complaintStatus 1 marks
        // it.
        JSONObject order = AppRun.call(app, "get-orders", "token", GetUserMsg.getToken(app), "status", "0")
                .getJSONArray("data").getJSONObject(0);
        assertEquals(id, order.getInt("orderId"));
        assertEquals(1, order.getInt("complaintStatus"));

        // A new MainActivity reloads the rows with complaintStatus set, so the complaint button
        // only shows a toast and starts nothing.
        MainActivity again = ordersTab(app);
        row(list(again), 0).findViewById(R.id.myorder_item_radbtn_tousu).performClick();
        assertEquals("已进行过投诉", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void expiredLoginOnTheOrdersTabLogsOutAndOpensLogin() throws Exception {
        // A token the backend does not accept; the "toOrder" extra opens the Orders tab at once,
        // so its request gets rejected.
        SaveUserMsg.saveToken(app, "expired-token");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("toOrder", true)).setup().get();
        // The rejection must log the user out, show the toast, finish MainActivity and start
        // LoginActivity.
        AppRun.waitFor(main::isFinishing);
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        assertFalse(GetUserMsg.isLogin(app));
        AppRun.next(main, LoginActivity.class);
    }

    // ---------------------------------------------------------------- helpers (OrderPayTest uses them too)

    /** A new unpaid order of the logged-in user through the stand-in; answers its id. */
    static int order(Application app, int shopId, String amount) throws Exception {
        // Sends an empty comment and reads data.orderId from the answer.
        return AppRun.call(app, "create-order", "token", GetUserMsg.getToken(app), "shopId", shopId + "",
                "amount", amount, "comment", "").getJSONObject("data").getInt("orderId");
    }

    /** A paid order of the logged-in user: sent to Alipay and noticed paid by the provider. */
    static int paidOrder(Application app, int shopId, String amount) throws Exception {
        int id = order(app, shopId, amount);
        AppRun.call(app, "submit-pay", "token", GetUserMsg.getToken(app), "orderId", id + "", "userBalance", "0",
                "payChannel", "alipay");
        // The order counts as paid only after the mark-paid stub call, whose answer must be
        // "paid"; otherwise the test stops here.
        assertEquals("paid", AppRun.stub("mark-paid?orderId=" + id));
        return id;
    }

    /** MainActivity opened on the Orders tab (as TradeDetailActivity and EvaluateActivity open it), rows loaded. */
    static MainActivity ordersTab(Application app) throws Exception {
        // Callers need at least one paid order first, or the wait for rows never succeeds.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("toOrder", true)).setup().get();
        final ListView list = list(main);
        AppRun.waitFor(() -> rows(list) > 0);
        return main;
    }

    private String orderNo(int id) throws Exception {
        // A page size of 100 brings all of this user's orders in one answer; an id that is not
        // found raises an AssertionError.
        JSONArray all = AppRun.call(app, "get-orders", "token", GetUserMsg.getToken(app), "status", "0",
                "pageSize", "100").getJSONArray("data");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("orderId") == id) {
                return all.getJSONObject(i).getString("orderNo");
            }
        }
        throw new AssertionError("no order " + id);
    }

    static ListView list(Activity activity) {
        return list(activity, R.id.myorder_list);
    }

    static ListView list(Activity activity, int id) {
        // PullToRefreshListView wraps the real ListView; getRefreshableView returns that inner
        // list.
        return ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
    }

    static int rows(ListView list) {
        // Header views count as adapter items, so they are subtracted: one header plus ten orders
        // gives a count of 11 and 10 rows.
        return list.getAdapter().getCount() - list.getHeaderViewsCount();
    }

    /** Row i as the list draws it. */
    static View row(ListView list, int i) {
        // Shifts the index past the headers and builds a fresh view through getView, so clicks on
        // it run the adapter's listeners.
        return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
    }

    static String text(View view, int id) {
        // Assumes the id names a TextView inside the view.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

}
