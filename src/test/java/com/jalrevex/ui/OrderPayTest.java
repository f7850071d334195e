/*
 * Robolectric tests drive paying at a shop through the real screens: the shop detail page, order
 * confirmation, the pay screen, the trade result screen, then rating, the orders list or feedback.
 * Each test starts from a new account made by AppRun and checks both what the screens show and
 * what the server reports through AppRun.call, such as an order's amount, its pay status and the
 * balance. Screens open and fill in asynchronously, so helpers wait for the next started activity
 * or for expected text before asserting. Payment outcomes are steered or observed through
 * PayTask.succeedNextPaymentForTest and WXAPIFactory.lastPayReqForTest.
 */
package com.jalrevex.ui;

import static com.jalrevex.ui.OrderTest.list;
import static com.jalrevex.ui.OrderTest.ordersTab;
import static com.jalrevex.ui.OrderTest.paidOrder;
import static com.jalrevex.ui.OrderTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.jalrevex.AppRun;
import com.jalrevex.R;
import com.jalrevex.utils.GetSign;
import com.jalrevex.utils.GetUserMsg;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** Paying at a shop: order confirmation, payment, its result, and feedback. */
@RunWith(RobolectricTestRunner.class)
public class OrderPayTest {
    /**
     * COFFEE is shared with OrderTest so both test classes open the same shop; KTV is the shop
     * used where the balance must cover all or part of the order.
     */
    private static final int COFFEE = OrderTest.COFFEE, KTV = 4;
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void confirmingAnAmountCreatesTheOrderAndOpensPayment() throws Exception {
        AppRun.newUser(app);
        // The shop is fetched before the screen opens so the expected score comes from the server
        // rather than being written into the test.
        JSONObject shop = AppRun.call(app, "get-shop-detail", "shopId", COFFEE + "").getJSONObject("data");
        OrderSureActivity sure = orderSure(COFFEE);
        assertEquals("山城咖啡", text(sure, R.id.order_sure_tv_shop_name));
        // The score is shown as the server's double followed by "分", so a score of 4.5 shows as
        // "4.5分".
        assertEquals(shop.getDouble("score") + "分", text(sure, R.id.order_sure_tv_score));
        sure.findViewById(R.id.order_sure_tv_xieyi).performClick();
        assertEquals("服务协议", text(AppRun.next(sure, ServiceAgreementActivity.class), R.id.bar_title));

        // the amount keeps two decimals and no leading zero
        EditText amount = (EditText) sure.findViewById(R.id.order_sure_edt_count);
        // Each setText is reformatted by the field at once: a lone "." becomes "0.", and "05" is
        // cut back to "0", which the confirm button then rejects with a toast.
        amount.setText(".");
        assertEquals("0.", amount.getText().toString());
        amount.setText("05");
        assertEquals("0", amount.getText().toString());
        sure.findViewById(R.id.order_sure_btn_sure).performClick();
        assertEquals("请输入正确的付款金额", ShadowToast.getTextOfLatestToast());
        // Digits past the second decimal are dropped rather than rounded: 12.345 becomes 12.34,
        // not 12.35.
        amount.setText("12.345");
        assertEquals("12.34", amount.getText().toString());

        sure.findViewById(R.id.order_sure_btn_sure).performClick();
        PaySureActivity pay = waitForNext(sure, PaySureActivity.class);
        // The account is new, so the first unpaid order ("status" "1") is the one just created.
        JSONObject order = AppRun.call(app, "get-orders", "token", GetUserMsg.getToken(app), "status", "1")
                .getJSONArray("data").getJSONObject(0);
        assertEquals(12.34, order.getDouble("amount"), 0.001);
        assertEquals("山城咖啡", text(pay, R.id.pay_sure_tv_shop_name));
        assertEquals(order.getString("orderNo"), text(pay, R.id.pay_sure_tv_order_number));
        assertEquals("¥12.34", text(pay, R.id.pay_sure_tv_order_money));
        assertEquals("12.34", text(pay, R.id.pay_sure_tv_real_count));
        // The balance label fills in after its own request, so the test waits for it; a new
        // account shows ¥0.00.
        waitForText(pay, R.id.pay_sure_tv_restmoney, "¥0.00");
    }

    @Test
    public void balanceCoveringTheOrderPaysItAtOnce() throws Exception {
        // Gives a balance of 15.00.
        newUserWithMoney();
        PaySureActivity pay = payScreen(KTV, "10");
        // 10 is within the 15.00 balance, so switching the balance on hides the channel choice and
        // the third-party pay button.
        pay.findViewById(R.id.pay_sure_layout_switch_restmoney).performClick();
        assertEquals(View.GONE, pay.findViewById(R.id.pay_sure_layout_pay_way).getVisibility());
        assertEquals(View.GONE, pay.findViewById(R.id.pay_sure_layout_pay).getVisibility());
        pay.findViewById(R.id.pay_sure_btn_sure).performClick();
        waitForNext(pay, TradeDetailActivity.class);
        assertTrue(pay.isFinishing());
        // 15.00 − 10 = 5.00 left.
        assertEquals(5.0, balance(), 0.001);
        assertEquals(1, payStatus());
    }

    /** No channel: asked to choose; Alipay (the stand-in) cancelled: still here, order unpaid. */
    @Test
    public void cancelledAlipayLeavesTheOrderUnpaid() throws Exception {
        AppRun.newUser(app);
        PaySureActivity pay = payScreen(COFFEE, "8");
        // After one tap on the Alipay switch no channel is chosen, so confirming only shows a
        // toast; the second tap selects it again.
        pay.findViewById(R.id.pay_sure_layout_switch_alipay).performClick();
        pay.findViewById(R.id.pay_sure_tv_sure).performClick();
        assertEquals("请选择支付方式", ShadowToast.getTextOfLatestToast());

        pay.findViewById(R.id.pay_sure_layout_switch_alipay).performClick();
        pay.findViewById(R.id.pay_sure_tv_sure).performClick();
        // switched to WeChat while the server prepares the Alipay payment: Alipay still gets it
        pay.findViewById(R.id.pay_sure_layout_switch_wechat).performClick();
        // No success was armed on PayTask, so the payment fails: the pay screen stays open, starts
        // nothing, and the order remains unpaid (0).
        AppRun.waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(pay.isFinishing());
        assertNull(shadowOf(pay).getNextStartedActivity());
        assertEquals(0, payStatus());
    }

    /** WeChat: the payment request that reaches WeChat carries the server's answer as it was signed. */
    @Test
    public void weChatPaymentHandsTheServersRequestToWeChat() throws Exception {
        AppRun.newUser(app);
        PaySureActivity pay = payScreen(COFFEE, "7");
        // The previous request is kept so the wait can spot a new one by identity.
        PayReq before = WXAPIFactory.lastPayReqForTest();
        pay.findViewById(R.id.pay_sure_layout_switch_wechat).performClick();
        pay.findViewById(R.id.pay_sure_tv_sure).performClick();
        AppRun.waitFor(() -> WXAPIFactory.lastPayReqForTest() != before);
        PayReq req = WXAPIFactory.lastPayReqForTest();
        assertEquals("YOUR_WECHAT_APP_ID", req.appId);
        assertEquals("backend-stand-in", req.partnerId);
        assertEquals("Sign=WXPay", req.packageValue);
        assertTrue(req.prepayId.startsWith("wx"));
        // The six fields WeChat signs are rebuilt under their lowercase keys; recomputing with
        // GetSign and matching req.sign shows the signature covers exactly these values.
        Map<String, String> signed = new HashMap<>();
        signed.put("appid", req.appId);
        signed.put("partnerid", req.partnerId);
        signed.put("prepayid", req.prepayId);
        signed.put("package", req.packageValue);
        signed.put("noncestr", req.nonceStr);
        signed.put("timestamp", req.timeStamp);
        assertEquals(GetSign.getSign(signed), req.sign);
        // A request was handed to WeChat but no result came back, so the order stays unpaid.
        assertEquals(0, payStatus());
    }

    /** Balance short by 5.5, the rest by Alipay; the result screen polls until the provider's notice. */
    @Test
    public void paidOrderShowsItsResultThenRatingOrTheOrdersTab() throws Exception {
        newUserWithMoney();
        PaySureActivity pay = payScreen(KTV, "20.5");
        pay.findViewById(R.id.pay_sure_layout_switch_restmoney).performClick();
        // 20.5 − 15.00 balance = 5.5 left for the chosen channel, so the channel choice stays
        // visible.
        assertEquals("5.5", text(pay, R.id.pay_sure_tv_real_count));
        assertEquals(View.VISIBLE, pay.findViewById(R.id.pay_sure_layout_pay_way).getVisibility());
        // Makes the next Alipay payment report success.
        PayTask.succeedNextPaymentForTest();
        pay.findViewById(R.id.pay_sure_tv_sure).performClick();
        TradeDetailActivity result = waitForNext(pay, TradeDetailActivity.class);
        assertTrue(pay.isFinishing());

        // Three seconds of looper time pass while the server still says unpaid, so the result
        // block stays hidden.
        pass(Duration.ofSeconds(3));    // answered "not paid yet" at least once
        assertEquals(View.GONE, result.findViewById(R.id.trade_detail_show).getVisibility());
        // The server is told the order is paid; the next poll of the result screen picks it up.
        assertEquals("paid", AppRun.stub("mark-paid?orderId=" + GetUserMsg.getOrderId(app)));
        AppRun.waitFor(() -> result.findViewById(R.id.trade_detail_show).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, result.findViewById(R.id.trade_detail_load).getVisibility());
        assertEquals("20.5", text(result, R.id.pay_result_tv_count));
        assertEquals("支付宝支付", text(result, R.id.pay_result_tv_payway));
        // Balance and third-party parts add up to the order: 15.0 + 5.5 = 20.5.
        assertEquals("15.0", text(result, R.id.pay_result_tv_restpay));
        assertEquals("5.5", text(result, R.id.pay_result_tv_threepay));
        assertEquals(0.0, balance(), 0.001);

        ((RatingBar) result.findViewById(R.id.pay_result_ratingbar)).setRating(4);
        Intent rate = shadowOf(result).getNextStartedActivity();
        assertEquals(EvaluateActivity.class.getName(), rate.getComponent().getClassName());
        assertEquals("20.5", rate.getStringExtra("count"));
        assertEquals(4f, rate.getFloatExtra("score", 0), 0.001);

        // The top bar's right button goes back to MainActivity with "toOrder" set, so the orders
        // tab is shown, and closes the result screen.
        result.findViewById(R.id.bar_right).performClick();
        MainActivity main = AppRun.next(result, MainActivity.class);
        assertTrue(main.getIntent().getBooleanExtra("toOrder", false));
        assertTrue(result.isFinishing());
    }

    /** A payment the provider never confirms: polling gives up after 20 s and says where to look. */
    @Test
    public void unconfirmedPaymentStopsPollingAndOpensTheMainScreen() throws Exception {
        AppRun.newUser(app);
        PaySureActivity pay = payScreen(COFFEE, "9");
        PayTask.succeedNextPaymentForTest();
        pay.findViewById(R.id.pay_sure_tv_sure).performClick();
        TradeDetailActivity result = waitForNext(pay, TradeDetailActivity.class);
        // Each pass(1 s) moves the looper 1 s while sleeping about 80 ms, so looper time reaches
        // the result screen's limit well before this wall-clock cap; the cap only stops the loop
        // from running forever.
        long end = System.currentTimeMillis() + 20000;
        while (shadowOf(result).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            pass(Duration.ofSeconds(1));
        }
        assertEquals("支付结果请求超时，详情请查看您的订单。", ShadowToast.getTextOfLatestToast());
        AppRun.next(result, MainActivity.class);
        // The result block never appeared, since payment was never confirmed.
        assertEquals(View.GONE, result.findViewById(R.id.trade_detail_show).getVisibility());
    }

    /** A "已完成" row drawn on a recycled "评价" row must not open the evaluation of the other order. */
    @Test
    public void finishedRowOnARecycledEvaluateRowOpensNothing() throws Exception {
        AppRun.newUser(app);
        // Two paid orders; only the second is rated. The assertions show the rated one in the
        // first data row and the unrated one below it.
        paidOrder(app, COFFEE, "10");
        int rated = paidOrder(app, COFFEE, "20");
        AppRun.call(app, "submit-score", "token", GetUserMsg.getToken(app), "orderId", rated + "", "score", "5");
        MainActivity main = ordersTab(app);
        ListView list = list(main);
        ListAdapter adapter = list.getAdapter();
        // Header views come before data rows, so positions are offset by their count.
        int top = list.getHeaderViewsCount();
        // The unrated row is built fresh, then passed as convertView for the rated row, so the
        // adapter must redraw a recycled "评价" row as "已完成".
        View recycled = adapter.getView(top + 1, null, list);
        assertEquals("评价", text(recycled, R.id.myorder_item_btn_evaluate));
        View done = adapter.getView(top, recycled, list);
        assertEquals("已完成", text(done, R.id.myorder_item_btn_evaluate));
        done.findViewById(R.id.myorder_item_btn_evaluate).performClick();
        // Clicking the redrawn button must start nothing, not the evaluation left over from the
        // recycled row.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void feedbackFromTheMineTabIsSent() throws Exception {
        AppRun.newUser(app);
        // "toMine" opens the mine tab; idling the main looper lets the tab finish setting up
        // before its views are clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("toMine", true)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.mine_suggestion).performClick();
        SuggestionActivity suggestion = AppRun.next(main, SuggestionActivity.class);
        assertEquals("意见反馈", text(suggestion, R.id.bar_title));
        EditText content = (EditText) suggestion.findViewById(R.id.suggestion_edt_content);
        // Text of only spaces is rejected like empty text.
        content.setText("   ");
        suggestion.findViewById(R.id.suggestion_btn_sure).performClick();
        assertEquals("请输入您的意见或建议", ShadowToast.getTextOfLatestToast());
        content.setText("希望多些咖啡店");
        suggestion.findViewById(R.id.suggestion_btn_sure).performClick();
        // The screen closes only after the server accepts the feedback, then the success toast
        // shows.
        AppRun.waitFor(suggestion::isFinishing);
        assertEquals("反馈成功", ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------- helpers

    /** A new account with 15.00 in its balance: rebates of two paid orders at shop 2. */
    private void newUserWithMoney() throws Exception {
        AppRun.newUser(app);
        // Two paid orders at shop 2 earn the rebates that make up the 15.00 balance.
        paidOrder(app, 2, "100");
        paidOrder(app, 2, "200");
    }

    /** As a user pays at a shop: its detail page, then its pay button. */
    private OrderSureActivity orderSure(int shopId) throws Exception {
        ShopDetailActivity detail = Robolectric.buildActivity(ShopDetailActivity.class,
                new Intent(app, ShopDetailActivity.class).putExtra("shopId", shopId)).setup().get();
        final TextView name = (TextView) detail.findViewById(R.id.shop_detail_tv_shop_name);
        // The detail page loads asynchronously; waiting for the shop name makes sure it has loaded
        // before the pay button is pressed.
        AppRun.waitFor(() -> name.getText().length() > 0);
        detail.findViewById(R.id.shop_detail_radbtn_pay).performClick();
        return AppRun.next(detail, OrderSureActivity.class);
    }

    /** The payment screen of a new order of the given amount, its balance shown. */
    private PaySureActivity payScreen(int shopId, String amount) throws Exception {
        OrderSureActivity sure = orderSure(shopId);
        ((EditText) sure.findViewById(R.id.order_sure_edt_count)).setText(amount);
        sure.findViewById(R.id.order_sure_btn_sure).performClick();
        PaySureActivity pay = waitForNext(sure, PaySureActivity.class);
        TextView money = (TextView) pay.findViewById(R.id.pay_sure_tv_restmoney);
        // The "¥" prefix appears only once the balance has loaded, so callers can read or toggle
        // it straight away.
        AppRun.waitFor(() -> money.getText().toString().startsWith("¥"));
        return pay;
    }

    private static <T extends Activity> T waitForNext(Activity from, Class<T> type) throws Exception {
        // Peeking leaves the started intent in place for AppRun.next to act on.
        AppRun.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return AppRun.next(from, type);
    }

    private static void waitForText(Activity activity, int id, String expected) throws Exception {
        AppRun.waitFor(() -> expected.equals(text(activity, id)));
    }

    /** Lets the clock run on by the given time, giving the stand-in real time to answer on the way. */
    private static void pass(Duration time) throws Exception {
        // Each 250 ms looper step costs 20 ms of real sleep, so 3 s runs 12 steps in about 240 ms;
        // a duration that is not a multiple of 250 ms rounds up, e.g. 1.1 s runs 5 steps, 1.25 s.
        for (long ms = 0; ms < time.toMillis(); ms += 250) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }

    private double balance() throws Exception {
        // Reads the balance as the server reports it, not as any screen shows it.
        return AppRun.call(app, "get-balance", "token", GetUserMsg.getToken(app)).getJSONObject("data")
                .getDouble("balance");
    }

    /** payStatus of the order the pay screen saved. */
    private int payStatus() throws Exception {
        // Uses the order id saved in GetUserMsg, so it reports on the last order the pay screen
        // handled; 0 is unpaid and 1 is paid in these tests.
        return AppRun.call(app, "get-order-pay", "token", GetUserMsg.getToken(app), "orderId",
                GetUserMsg.getOrderId(app)).getJSONObject("data").getInt("status");
    }
}
