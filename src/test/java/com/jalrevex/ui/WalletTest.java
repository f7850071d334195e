/*
 * Drives the wallet screens under Robolectric: most tests first build the situation they need (a
 * logged-in user, money, a real-name certificate, bank cards) by calling backend paths directly
 * through AppRun.call, then build an activity, click its views and check texts, toasts, dialogs,
 * the next started activity and the backend's state afterwards. Screens fill in from network calls
 * after setup, so checks on loaded data poll a condition with AppRun.waitFor instead of reading
 * once. The helpers at the end unwrap the pull-to-refresh list, find a row's view while allowing
 * for header views and scrolling, and tap through touch events. The login token saved in the
 * application's storage is what ties the direct calls to the screens.
 */
package com.jalrevex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalrevex.AppRun;
import com.jalrevex.R;
import com.jalrevex.utils.GetUserMsg;
import com.jalrevex.utils.SaveUserMsg;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Wallet: balance, its details, real-name check, withdrawal, bank cards. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {
    /**
     * A valid 18-character ID number, sent whole to submit-cert and the real-name form; the form
     * test cuts one character off it to reach the length check.
     */
    static final String ID_NO = "11010519491231002X"; // 18 characters, check character right
    /**
     * The Robolectric application; GetUserMsg and SaveUserMsg read and write the login token
     * through it, and every direct backend call passes it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void balanceScreenShowsTheBalance() throws Exception {
        newUserWithMoney();
        // 15.00 is the first rebate newUserWithMoney leaves in the balance; this screen shows two
        // decimals, while the deposit screen shows 15.0.
        final TextView money = (TextView) Robolectric.buildActivity(MyRestMoneyActivity.class).setup().get()
                .findViewById(R.id.mine_rest_money_count);
        // The balance arrives from a call made after setup, so the text is polled until it matches
        // rather than read once.
        AppRun.waitFor(() -> "15.00".equals(money.getText().toString()));
    }

    @Test
    public void detailsListBalanceChangesAndWithdrawals() throws Exception {
        newUserWithMoney();
        certify();
        // Withdraws 10 directly so the details list holds three changes: the rebate, the
        // withdrawal and its fee; addCard's id is turned into a string because every call
        // parameter is a string.
        AppRun.call(context, "balance2cash", "token", token(), "amount", "10", "bankcardId", addCard("工商银行", "6222021234567890123") + "");
        MyRestMoneyActivity money = Robolectric.buildActivity(MyRestMoneyActivity.class).setup().get();

        // The title bar's right button opens the balance details.
        money.findViewById(R.id.bar_right).performClick();
        ListView changes = list(AppRun.next(money, MoneyDetailActivity.class), R.id.record_listview);
        // With the 1.0% fee the deposit screen shows, withdrawing 10 costs 0.1, so the three rows
        // are the fee -0.1, the withdrawal -9.9 (10 minus the fee) and the rebate 15.0; the test
        // expects newest first, with the fee row above the withdrawal row.
        waitForRows(changes, 3);
        assertRow(row(changes, 0), R.id.detail_list_item_tv_type, "手续费", R.id.detail_list_item_tv_count, "-0.1");
        assertRow(row(changes, 1), R.id.detail_list_item_tv_type, "提现", R.id.detail_list_item_tv_count, "-9.9");
        assertRow(row(changes, 2), R.id.detail_list_item_tv_type, "奖励", R.id.detail_list_item_tv_count, "15.0");

        // The withdrawals list has one row for the whole 10, with the fee shown beside it, rather
        // than the two balance rows.
        money.findViewById(R.id.mine_restmoney_look_withdrawals).performClick();
        ListView withdrawals = list(AppRun.next(money, DepositDetailActivity.class), R.id.record_listview);
        waitForRows(withdrawals, 1);
        assertRow(row(withdrawals, 0), R.id.detail2_list_tv_count, "-10.0", R.id.detail2_list_tv_status, "已完成");
        assertEquals("手续费:0.1", text(row(withdrawals, 0), R.id.detail2_list_tv_shouxufei));
    }

    /** Not certified: the dialog leads to the real-name form; once it is sent, 提现 opens the withdrawal. */
    @Test
    public void withdrawalAsksForTheRealNameCheckFirst() throws Exception {
        // A new user with no money and no certificate, so 提现 must stop at the dialog.
        AppRun.newUser(context);
        MyRestMoneyActivity money = Robolectric.buildActivity(MyRestMoneyActivity.class).setup().get();
        money.findViewById(R.id.mine_restmoney_withdrawals).performClick();
        // The dialog shows only after the certificate status has been fetched, hence the wait.
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("为了您的资金安全,请先实名认证", ((TextView) dialog.findViewById(R.id.dialog_tv_content)).getText().toString());
        dialog.findViewById(R.id.dialog_btn_sure).performClick();
        // Confirming closes the dialog and starts the real-name form.
        assertFalse(dialog.isShowing());

        NameCheckActivity form = AppRun.next(money, NameCheckActivity.class);
        ((TextView) form.findViewById(R.id.name_check_edt_name)).setText("张三");
        ((TextView) form.findViewById(R.id.name_check_edt_idno)).setText(ID_NO);
        form.findViewById(R.id.name_check_btn_sure).performClick();
        // The form finishes itself once the backend accepts it; the toast is read only after that.
        AppRun.waitFor(() -> form.isFinishing());
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());

        money.findViewById(R.id.mine_restmoney_withdrawals).performClick();
        // The money screen learns the new status through another call before it starts
        // DepositActivity, so the test waits for a started activity instead of the dialog.
        AppRun.waitFor(() -> shadowOf(money).peekNextStartedActivity() != null);
        AppRun.next(money, DepositActivity.class);
    }

    @Test
    public void realNameFormChecksNameAndIdNumber() throws Exception {
        AppRun.newUser(context);
        // Toasts are read straight after each click without a wait, so both checks must run in the
        // form before anything is sent.
        NameCheckActivity form = Robolectric.buildActivity(NameCheckActivity.class).setup().get();
        TextView name = (TextView) form.findViewById(R.id.name_check_edt_name);
        TextView idNo = (TextView) form.findViewById(R.id.name_check_edt_idno);
        View sure = form.findViewById(R.id.name_check_btn_sure);
        // The ID number is valid and the name empty, so only the name check can fail first.
        idNo.setText(ID_NO);
        sure.performClick();
        assertEquals("真实姓名不能为空", ShadowToast.getTextOfLatestToast());
        name.setText("张三");
        // 17 characters with a name filled in fails the length check.
        idNo.setText(ID_NO.substring(1));
        sure.performClick();
        assertEquals("请输入18位身份证号", ShadowToast.getTextOfLatestToast());
    }

    /** Withdraws to the first card, shows the result, and the result screen leads on to the Mine tab and the details. */
    @Test
    public void withdrawToTheBankCard() throws Exception {
        // The withdrawal needs money, a certificate and a card, all set up directly before the
        // screen opens.
        newUserWithMoney();
        certify();
        addCard("工商银行", "6222021234567890123");
        MyRestMoneyActivity money = Robolectric.buildActivity(MyRestMoneyActivity.class).setup().get();
        money.findViewById(R.id.mine_restmoney_withdrawals).performClick();
        // The certificate check answers asynchronously before DepositActivity starts.
        AppRun.waitFor(() -> shadowOf(money).peekNextStartedActivity() != null);
        final DepositActivity deposit = AppRun.next(money, DepositActivity.class);
        // Bank name and usable balance arrive from calls; the fee rate and minimum are read
        // without a wait once these two have shown.
        AppRun.waitFor(() -> "工商银行".equals(text(deposit, R.id.deposit_tv_bankname))
                && "15.0".equals(text(deposit, R.id.deposit_tv_canuser)));
        assertEquals("1.0%", text(deposit, R.id.deposit_tv_shouxufei));
        assertEquals("10.0", text(deposit, R.id.deposit_tv_min_money));

        ((TextView) deposit.findViewById(R.id.deposit_edt_count)).setText("10");
        // Submitting 10 finishes the deposit screen and starts the result screen.
        deposit.findViewById(R.id.deposit_btn_sure).performClick();
        AppRun.waitFor(() -> deposit.isFinishing());
        DepositResultActivity result = AppRun.next(deposit, DepositResultActivity.class);
        assertEquals("10元", text(result, R.id.deposit_result_tv_count));
        assertEquals("工商银行", text(result, R.id.deposit_result_tv_bankname));
        // The card 6222021234567890123 ends in 0123.
        assertEquals("(尾号0123)", text(result, R.id.deposit_result_tv_cardno));
        // 15 minus 10 leaves 5.0: the whole amount leaves the balance and the fee is taken out of
        // it, not added on top.
        assertEquals(5.0, AppRun.call(context, "get-balance", "token", token()).getJSONObject("data").getDouble("balance"), 0);

        // The right button returns to MainActivity, which must then show the Mine tab; the
        // fragment arrives after the activity starts, hence the wait.
        result.findViewById(R.id.bar_right).performClick();
        MainActivity main = AppRun.next(result, MainActivity.class);
        AppRun.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_framelayout_replace) instanceof MineFragment);
        // The result screen's details link opens the balance details.
        result.findViewById(R.id.deposit_result_see_details).performClick();
        AppRun.next(result, MoneyDetailActivity.class);
    }

    @Test
    public void withdrawalNeedsACardAndAnAmountWithinLimits() throws Exception {
        newUserWithMoney();
        certify();
        // The controller is kept so the screen can be paused and resumed after a card is added.
        ActivityController<DepositActivity> screen = Robolectric.buildActivity(DepositActivity.class).setup();
        final DepositActivity deposit = screen.get();
        // With no card bound, the unbound-card layout shows in place of the card.
        AppRun.waitFor(() -> deposit.findViewById(R.id.deposit_layout_unbindedcard).getVisibility() == View.VISIBLE
                && "15.0".equals(text(deposit, R.id.deposit_tv_canuser)));
        ((TextView) deposit.findViewById(R.id.deposit_edt_count)).setText("10");
        // 10 is a valid amount, yet without a card the button does nothing: no toast and no
        // started screen.
        deposit.findViewById(R.id.deposit_btn_sure).performClick();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(deposit).getNextStartedActivity());
        // The unbound-card layout leads to the bind screen.
        deposit.findViewById(R.id.deposit_layout_unbindedcard).performClick();
        AppRun.next(deposit, BindBankCardActivity.class);

        // the card added meanwhile shows when the screen comes back
        addCard("建设银行", "6217001234567890");
        // Pausing and resuming stands for coming back from the bind screen; the test expects the
        // card list to be fetched again on resume.
        screen.pause().resume();
        AppRun.waitFor(() -> "建设银行".equals(text(deposit, R.id.deposit_tv_bankname)));
        TextView count = (TextView) deposit.findViewById(R.id.deposit_edt_count);
        count.setText("");
        // The checks come in this order: empty amount, then more than the usable balance, then
        // below the minimum.
        deposit.findViewById(R.id.deposit_btn_sure).performClick();
        assertEquals("提现金额不能为空", ShadowToast.getTextOfLatestToast());
        // 15.01 is above the usable 15.0.
        count.setText("15.01");
        deposit.findViewById(R.id.deposit_btn_sure).performClick();
        assertEquals("可提现余额不足", ShadowToast.getTextOfLatestToast());
        // 9.99 is below the minimum of 10.0.
        count.setText("9.99");
        deposit.findViewById(R.id.deposit_btn_sure).performClick();
        assertEquals("最低提现金额为10.0元", ShadowToast.getTextOfLatestToast());
        // The field keeps at most two decimals as it is typed: 1.234 becomes 1.23.
        count.setText("1.234");
        assertEquals("1.23", count.getText().toString());
        // 全部提现 fills in the whole usable balance, 15.0.
        deposit.findViewById(R.id.deposit_tv_deposit_all).performClick();
        assertEquals("15.0", count.getText().toString());
        // None of the refused amounts started a screen.
        assertNull(shadowOf(deposit).getNextStartedActivity());
    }

    /** A withdrawal that fails says so and can be sent again; a second tap while it is on its way sends nothing. */
    @Test
    public void aWithdrawalIsSentOnce() throws Exception {
        newUserWithMoney();
        // With 45.00 one 10 withdrawal leaves enough for a second, so a double send would show in
        // the balance.
        pay("400"); // the second rebate too: 45.00
        certify();
        addCard("工商银行", "6222021234567890123");
        final DepositActivity deposit = Robolectric.buildActivity(DepositActivity.class).setup().get();
        // Waits for both the card and the 45.0 balance before typing the amount.
        AppRun.waitFor(() -> "工商银行".equals(text(deposit, R.id.deposit_tv_bankname))
                && "45.0".equals(text(deposit, R.id.deposit_tv_canuser)));
        ((TextView) deposit.findViewById(R.id.deposit_edt_count)).setText("10");
        View sure = deposit.findViewById(R.id.deposit_btn_sure);
        // Makes the next balance2cash call fail, so the first tap must end in the network toast
        // with the screen still open.
        AppRun.stub("fail-next?path=balance2cash");
        // A touch tap rather than performClick: performClick calls the listener even on a disabled
        // view, while a touch on a disabled button is taken without a click.
        tap(sure);
        AppRun.waitFor(() -> "请检查网络".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(deposit.isFinishing());
        // Two quick taps: the second lands while the first's call is on its way and must send
        // nothing.
        tap(sure);
        tap(sure);
        AppRun.waitFor(() -> deposit.isFinishing());
        // One withdrawal of 10 from 45 leaves 35.0; a second one would have left 25.0.
        assertEquals(35.0, AppRun.call(context, "get-balance", "token", token()).getJSONObject("data").getDouble("balance"), 0);
    }

    @Test
    public void bankCardsAreListedAndDeleted() throws Exception {
        AppRun.newUser(context);
        addCard("工商银行", "6222021234567890123");
        // The id of the second card, which must be the one left after the first is deleted.
        final int kept = addCard("招商银行", "6225881234564321");
        MyBankCardActivity cards = Robolectric.buildActivity(MyBankCardActivity.class).setup().get();
        ListView list = list(cards, R.id.my_bankcard_listview);
        waitForRows(list, 2);
        // Card numbers show masked with their last four digits; the 19-digit card is listed as 储蓄卡
        // and the 16-digit one as 信用卡.
        assertRow(row(list, 0), R.id.bankcard_list_tv_name, "工商银行", R.id.bankcard_list_tv_number, "**** **** ****0123");
        assertEquals("储蓄卡", text(row(list, 0), R.id.bankcard_list_tv_type));
        assertRow(row(list, 1), R.id.bankcard_list_tv_name, "招商银行", R.id.bankcard_list_tv_type, "信用卡");

        // Delete asks for confirmation in a dialog before anything is sent.
        row(list, 0).findViewById(R.id.bankcard_list_item_tv_delete).performClick();
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("确认要删除该银行卡吗？", ((TextView) dialog.findViewById(R.id.dialog_tv_content)).getText().toString());
        dialog.findViewById(R.id.dialog_btn_sure).performClick();
        // After confirming, the list reloads down to one row.
        waitForRows(list, 1);
        assertEquals("招商银行", text(row(list, 0), R.id.bankcard_list_tv_name));
        // The backend too keeps only the second card, matched by its id.
        JSONArray left = AppRun.call(context, "get-bankcards", "token", token()).getJSONArray("data");
        assertEquals(1, left.length());
        assertEquals(kept, left.getJSONObject(0).getInt("bankcardId"));

        // a failed pull says so and ends, so the next pull lists the card again
        AppRun.stub("fail-next?path=get-bankcards");
        // Makes the next get-bankcards call fail; the first pull must end with the network toast
        // and stop refreshing, or the second pull could not start.
        AppRun.pull(cards.findViewById(R.id.my_bankcard_listview), 1);
        AppRun.waitFor(() -> "请检查网络".equals(ShadowToast.getTextOfLatestToast()));
        AppRun.pull(cards.findViewById(R.id.my_bankcard_listview), 1);
        waitForRows(list, 1);

        // The right button opens the bind screen.
        cards.findViewById(R.id.bar_right).performClick();
        AppRun.next(cards, BindBankCardActivity.class);
    }

    /** The bank picker shows the 12 banks with their icons; the card is added with the bank picked. */
    @Test
    public void addABankCardWithTheBankPicker() throws Exception {
        AppRun.newUser(context);
        BindBankCardActivity bind = Robolectric.buildActivity(BindBankCardActivity.class).setup().get();
        bind.findViewById(R.id.bind_card_spinner).performClick();
        // The bank field starts the picker for a result; Robolectric starts nothing by itself, so
        // the picker is built from that same intent and its result is handed back by hand.
        ShadowActivity.IntentForResult pick = shadowOf(bind).getNextStartedActivityForResult();
        ChooseBankCardActivity picker = Robolectric.buildActivity(ChooseBankCardActivity.class, pick.intent).setup().get();
        ListView banks = (ListView) picker.findViewById(R.id.choose_bank_listview);
        // Expected icons in the picker's order; index 3 is bank_jiaotong.
        int[] icons = {R.mipmap.bank_chongqing_nongshang, R.mipmap.bank_gongshang, R.mipmap.bank_guangda,
                R.mipmap.bank_jiaotong, R.mipmap.bank_jianshe, R.mipmap.bank_nongye, R.mipmap.bank_pingan,
                R.mipmap.bank_xingye, R.mipmap.bank_youzheng, R.mipmap.bank_zhongguo_bank, R.mipmap.bank_zhaoshang,
                R.mipmap.bank_zhongxin};
        assertEquals(12, banks.getAdapter().getCount());
        for (int i = 0; i < icons.length; i++) {
            // getView with no view to reuse builds each row afresh, so rows that are not on screen
            // can be checked too.
            View row = banks.getAdapter().getView(i, null, banks);
            ImageView icon = (ImageView) row.findViewById(R.id.choose_bank_img_header);
            // getCreatedFromResId gives the resource the drawable was loaded from.
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        View jiaotong = banks.getAdapter().getView(3, null, banks);
        assertEquals("交通银行", text(jiaotong, R.id.choose_bank_tv_bank_name));
        // Picking row 3 closes the picker with the chosen bank as its result.
        banks.performItemClick(jiaotong, 3, 3);
        assertTrue(picker.isFinishing());
        // Feeds the picker's result code and intent to the bind screen's onActivityResult.
        shadowOf(bind).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("交通银行", text(bind, R.id.bind_card_spinner));

        ((TextView) bind.findViewById(R.id.bind_card_edt_username)).setText("张三");
        ((TextView) bind.findViewById(R.id.bind_card_edt_card_number)).setText("6222600012345678901");
        ((TextView) bind.findViewById(R.id.bind_card_edt_bankname)).setText("解放碑支行");
        // The form must send the picked bank's name with the typed fields, checked below in what
        // the backend stored.
        bind.findViewById(R.id.bind_card_btn_sure).performClick();
        AppRun.waitFor(() -> bind.isFinishing());
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
        JSONArray cards = AppRun.call(context, "get-bankcards", "token", token()).getJSONArray("data");
        assertEquals(1, cards.length());
        assertEquals("交通银行", cards.getJSONObject(0).getString("bankName"));
        assertEquals("6222600012345678901", cards.getJSONObject(0).getString("cardNo"));
    }

    @Test
    public void addBankCardChecksItsFields() throws Exception {
        AppRun.newUser(context);
        final BindBankCardActivity bind = Robolectric.buildActivity(BindBankCardActivity.class).setup().get();
        TextView name = (TextView) bind.findViewById(R.id.bind_card_edt_username);
        TextView number = (TextView) bind.findViewById(R.id.bind_card_edt_card_number);
        View sure = bind.findViewById(R.id.bind_card_btn_sure);
        // Checks run in the order holder name, card number, branch; each toast is read straight
        // after its click.
        sure.performClick();
        assertEquals("请输入持卡人姓名", ShadowToast.getTextOfLatestToast());
        name.setText("张三");
        // 15 digits are too few for a card number; the 16 digits below pass this check.
        number.setText("622260001234567");
        sure.performClick();
        assertEquals("请输入正确的银行卡号", ShadowToast.getTextOfLatestToast());
        number.setText("6222600012345678");
        sure.performClick();
        assertEquals("请输入开户行", ShadowToast.getTextOfLatestToast());

        // The notice icon opens a dialog that its own button closes.
        bind.findViewById(R.id.bind_card_img_notify).performClick();
        Dialog notify = ShadowDialog.getLatestDialog();
        assertTrue(notify.isShowing());
        notify.findViewById(R.id.dialog_notify_btn_sure).performClick();
        assertFalse(notify.isShowing());
    }

    /** A token the stand-in no longer knows: toast, logged out, on to the login screen. */
    @Test
    public void anExpiredLoginGoesToLogin() throws Exception {
        // A token the backend does not know, saved as if logged in.
        SaveUserMsg.saveToken(context, "expired-token");
        MyRestMoneyActivity money = Robolectric.buildActivity(MyRestMoneyActivity.class).setup().get();
        // The first call fails on the token: the screen closes, the login is cleared and
        // LoginActivity starts.
        AppRun.waitFor(() -> money.isFinishing());
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        assertFalse(GetUserMsg.isLogin(context));
        AppRun.next(money, LoginActivity.class);
    }

    // ---------------------------------------------------------------- helpers

    private String token() {
        // Read fresh each time, because AppRun.newUser logs in and saves a new token.
        return GetUserMsg.getToken(context);
    }

    /** A fresh logged-in user whose first rebate, 15.00 at 小面研究所, is in the balance. */
    private void newUserWithMoney() throws Exception {
        AppRun.newUser(context);
        pay("100");
        pay("200"); // a later order at the same shop speeds the first rebate up to its full amount
    }

    private void pay(String amount) throws Exception {
        // Orders at shop 2 and pays all of it by Alipay (userBalance 0); the submit leaves the
        // order unpaid.
        String orderId = AppRun.call(context, "create-order", "token", token(), "shopId", "2", "amount", amount)
                .getJSONObject("data").getInt("orderId") + "";
        AppRun.call(context, "submit-pay", "token", token(), "orderId", orderId, "payChannel", "alipay", "userBalance", "0");
        // The mark-paid call stands for the payment provider's notice, which marks the order paid.
        AppRun.stub("mark-paid?orderId=" + orderId);
    }

    private void certify() throws Exception {
        // Certifies directly, without the real-name form.
        AppRun.call(context, "submit-cert", "token", token(), "realName", "张三", "idNo", ID_NO);
    }

    /** Adds a card through the stand-in; answers its bankcardId. */
    private int addCard(String bank, String cardNo) throws Exception {
        // The bank, holder and branch must all be filled, or the backend refuses the card.
        AppRun.call(context, "add-bankcard", "token", token(), "bankName", bank, "cardNo", cardNo,
                "personName", "张三", "depositBank", "解放碑支行");
        JSONArray cards = AppRun.call(context, "get-bankcards", "token", token()).getJSONArray("data");
        // Takes the last card listed as the new one, relying on cards being listed in the order
        // they were added.
        return cards.getJSONObject(cards.length() - 1).getInt("bankcardId");
    }

    /** A finger's tap: a disabled button takes it without a click. */
    private static void tap(View view) {
        // Down and up share the down time t and the up comes 50 ms later, short of a long press,
        // so an enabled view treats them as a click.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // An enabled view posts its click on the up event, so the main looper is idled to run it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ListView list(Activity activity, int id) {
        // Unwraps the pull-to-refresh view to the ListView inside it.
        return ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
    }

    /** Waits until the list shows n rows (besides its header). */
    static void waitForRows(final ListView list, final int n) throws Exception {
        // Counts both adapter items and laid-out children, headers included: with one header and n
        // = 3, the adapter must hold 4 items and at least 4 children must exist before row() can
        // reach item 2.
        AppRun.waitFor(() -> list.getAdapter().getCount() == list.getHeaderViewsCount() + n
                && list.getChildCount() >= list.getHeaderViewsCount() + n);
    }

    /** The row view of item i as the list shows it. */
    static View row(ListView list, int i) {
        // Children are only the rows on screen, so the index skips the headers and subtracts the
        // first visible position: one header, first visible 0 and i = 2 give child 3; an item off
        // screen gives null.
        return list.getChildAt(list.getHeaderViewsCount() + i - list.getFirstVisiblePosition());
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * A second form because an Activity is not a View.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void assertRow(View row, int id1, String text1, int id2, String text2) {
        // A null row means the item is not laid out on screen.
        assertNotNull(row);
        assertEquals(text1, text(row, id1));
        assertEquals(text2, text(row, id2));
    }
}
