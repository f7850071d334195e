/*
 * Robolectric tests of the Mine and Messages tabs and the screens reached from them: the login
 * gate, real-name view, message lists, rebate ranking, referral and sharing, favourites, personal
 * details, settings and password screens. Robolectric only records started activities. So each
 * screen is reached by clicking from mine() and then building the recorded start with AppRun.next,
 * or with a hand-built activity whose result is handed back through receiveResult. Accounts and
 * data are prepared through AppRun.call against the backend, and the same calls give the expected
 * rows. The list helpers and paidOrder come from OrderTest, and the SharedToWeChat shadow records
 * shares in place of ShareUtil.
 */
package com.jalrevex.ui;

import static com.jalrevex.ui.OrderTest.list;
import static com.jalrevex.ui.OrderTest.paidOrder;
import static com.jalrevex.ui.OrderTest.row;
import static com.jalrevex.ui.OrderTest.rows;
import static com.jalrevex.ui.OrderTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.jalrevex.AppRun;
import com.jalrevex.R;
import com.jalrevex.adapter.RankListAdapter;
import com.jalrevex.bean.RankListBean;
import com.jalrevex.myview.wheel.widget.WheelView;
import com.jalrevex.utils.GetUserMsg;
import com.jalrevex.utils.SaveUserMsg;
import com.jalrevex.utils.ShareUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Mine tab and the Messages tab and what they lead to: real-name view, messages, ranking, referral, favourites,
 * nickname and settings, and the password screens reached from the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class MineTest {
    /**
     * Logs in through login() with the password 123456.
     */
    private static final String SEED_PHONE = "13800138000"; // seed.json: nickname 返利达人, invited 13900139000
    /**
     * Longitude,latitude in the order the app stores it. Passing it to both the app and the direct
     * calls makes the distances agree.
     */
    private static final String HERE = "106.551,29.563";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void mineTabAsksToLogInOrShowsTheUser() throws Exception {
        MainActivity out = mine();
        assertEquals("登录/注册", text(out, R.id.mine_tv_name));
        // Logged out, each of these entries starts LoginActivity instead of its own screen.
        for (int entry : new int[]{R.id.mine_tv_name, R.id.mine_rest_money, R.id.mine_name_check, R.id.mine_message,
                R.id.mine_commend, R.id.mine_collection, R.id.mine_suggestion}) {
            click(out, entry);
            started(out, LoginActivity.class);
        }
        // Settings opens even when logged out.
        click(out, R.id.mine_setting);
        started(out, SettingActivity.class);

        // From here the account is logged in, so the same entries open their own screens.
        String phone = AppRun.newUser(app); // no nickname yet: the phone stands for the name
        MainActivity in = mine();
        AppRun.waitFor(() -> phone.equals(text(in, R.id.mine_tv_name)));
        click(in, R.id.mine_rest_money);
        started(in, MyRestMoneyActivity.class);
        click(in, R.id.mine_suggestion);
        started(in, SuggestionActivity.class);

        // A token the backend rejects. Loading the tab with it logs out, shows the toast, finishes
        // the activity and starts the login screen.
        SaveUserMsg.saveToken(app, "expired-token");
        MainActivity expired = mine();
        AppRun.waitFor(expired::isFinishing);
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        assertFalse(GetUserMsg.isLogin(app));
        started(expired, LoginActivity.class);
    }

    @Test
    public void nameCheckShowsTheCertifiedNameAndIdNumber() throws Exception {
        AppRun.newUser(app);
        MainActivity main = mine();
        click(main, R.id.mine_name_check);
        AppRun.next(main, NameCheckMsgActivity.class);
        // An uncertified account gets the screen with only a toast.
        waitToast("尚未实名认证");

        // Certifies through the backend directly; the screen reopened below then shows the
        // certified name and id number.
        certify();
        click(main, R.id.mine_name_check);
        NameCheckMsgActivity shown = AppRun.next(main, NameCheckMsgActivity.class);
        AppRun.waitFor(() -> "张三".equals(text(shown, R.id.name_check_edt_realname)));
        assertEquals(WalletTest.ID_NO, text(shown, R.id.name_check_edt_idcard));
    }

    /** Logged out the tab asks to log in; logged in it lists 10 messages a page, newest first. */
    @Test
    @Config(qualifiers = "h1280dp")
    public void messagesTabPagesThroughMyMessages() throws Exception {
        MainActivity out = mine();
        out.findViewById(R.id.main_radbtn_rank).performClick();
        idle();
        click(out, R.id.message_unlogined_btn_go_login);
        started(out, LoginActivity.class);

        AppRun.newUser(app);
        // Each paid order adds messages. Eleven orders give more than one page of 10, and the
        // check below confirms the total fits in two pages.
        for (int i = 0; i < 11; i++) {
            paidOrder(app, 2, "10");
        }
        JSONArray all = AppRun.call(app, "get-messages", "token", token(), "pageSize", "100").getJSONArray("data");
        assertTrue(all.length() > 10 && all.length() <= 20);
        MainActivity main = mine();
        main.findViewById(R.id.main_radbtn_rank).performClick();
        idle();
        final ListView list = list(main, R.id.message_listview);
        // The first page shows 10 rows, with the newest message first, matching the backend order.
        AppRun.waitFor(() -> rows(list) == 10);
        assertMessage(all.getJSONObject(0), row(list, 0));

        // Selecting the last row puts the list at its end, so the upward pull below loads more
        // rather than refreshing.
        list.setSelection(list.getAdapter().getCount() - 1);
        AppRun.waitFor(() -> list.getLastVisiblePosition() == list.getAdapter().getCount() - 1);
        // A pull of -1 at the end asks for page 2, and the list then shows every message.
        AppRun.pull(main.findViewById(R.id.message_listview), -1);
        AppRun.waitFor(() -> rows(list) == all.length());
        assertMessage(all.getJSONObject(10), row(list, 10));

        list.setSelection(0);
        AppRun.waitFor(() -> list.getFirstVisiblePosition() == 0);
        // A pull of 1 at the top refreshes, which brings the list back to the first page only.
        AppRun.pull(main.findViewById(R.id.message_listview), 1);
        AppRun.waitFor(() -> rows(list) == 10);
        assertMessage(all.getJSONObject(0), row(list, 0));
    }

    @Test
    public void messageCenterListsMyMessagesNewestFirst() throws Exception {
        AppRun.newUser(app);
        certify();
        // Certifying and paying each add one message. The payment is newer, so it is listed first.
        paidOrder(app, 2, "10");
        MainActivity main = mine();
        click(main, R.id.mine_message);
        MyMessageActivity center = AppRun.next(main, MyMessageActivity.class);
        assertEquals("消息中心", text(center, R.id.bar_title));
        final ListView list = list(center, R.id.message_listview);
        AppRun.waitFor(() -> rows(list) == 2);
        assertEquals("支付成功", text(row(list, 0), R.id.message_list_item_tv_title));
        assertTrue(text(row(list, 0), R.id.message_list_item_tv_content).startsWith("您在小面研究所支付10.00元"));
        assertEquals("实名认证成功", text(row(list, 1), R.id.message_list_item_tv_title));
        assertEquals("您已通过实名认证：张三。", text(row(list, 1), R.id.message_list_item_tv_content));
        // The time has the 19-character form yyyy-MM-dd HH:mm:ss, as in "2017-03-05 12:00:00".
        assertEquals(19, text(row(list, 1), R.id.message_list_item_tv_time).length());
    }

    /** 打榜抽奖 from the Mine tab: 排队打榜 shows the latest paid rebates first, 幸运抽奖 the largest. */
    @Test
    public void rankListsLatestOrLargestRebatesFirst() throws Exception {
        String phone = AppRun.newUser(app);
        // A large rebate at shop 1, then a small one at shop 2 (小面研究所). The two policies must show
        // different first rows.
        paidOrder(app, 1, "50000");
        // Order times have one-second resolution; the pause keeps the small order strictly later,
        // so "latest" has one answer.
        Thread.sleep(1100); // a later second than the large one
        paidOrder(app, 2, "10");
        MainActivity main = mine();
        click(main, R.id.mine_rank);
        idle();
        final ListView list = list(main, R.id.rank_listview);
        // Keeps the first three and last four digits. For example 13800138000 becomes 138****8000.
        String masked = phone.substring(0, 3) + "****" + phone.substring(7);

        // Policy 1 lists the latest rebates first. The newest is the small order just paid by this
        // user.
        JSONObject latest = bonus("1");
        assertEquals(phone, latest.getString("userPhone"));
        // The list fills asynchronously, so the test polls until the newest rebate's shop is on
        // top.
        AppRun.waitFor(() -> rows(list) > 0 && "小面研究所".equals(text(row(list, 0), R.id.rank_item_shop_name)));
        assertRank(latest, masked, row(list, 0));

        main.findViewById(R.id.rank_radbtn_lucky).performClick();
        // Policy 2 lists the largest rebates first; the user's 50000 order is expected on top.
        JSONObject largest = bonus("2");
        assertEquals(phone, largest.getString("userPhone"));
        // Switching to 幸运抽奖 reloads the list. The test waits for the first row to change from the
        // latest tab's shop.
        AppRun.waitFor(() -> rows(list) > 0 && !"小面研究所".equals(text(row(list, 0), R.id.rank_item_shop_name)));
        assertEquals(largest.getString("shopName"), text(row(list, 0), R.id.rank_item_shop_name));
        assertRank(largest, masked, row(list, 0));

        click(main, R.id.rank_img_explain);
        started(main, RewardRulesActivity.class);

        // a rebate whose phone number is missing or short still draws its row, without a number
        RankListBean.DataBean[] odd = new Gson().fromJson("[{},{\"userPhone\":\"\"},{\"userPhone\":\"1380013\"}]",
                RankListBean.DataBean[].class);
        RankListAdapter adapter = new RankListAdapter(main, Arrays.asList(odd));
        for (int i = 0; i < odd.length; i++) {
            assertEquals("", text(adapter.getView(i, null, list), R.id.rank_item_user));
        }
    }

    /** A failed load says so and ends the pull; the next pull loads the page that failed (messages, rank). */
    @Test
    @Config(qualifiers = "h1280dp")
    public void aFailedPullSaysSoAndTheNextLoadsTheSamePage() throws Exception {
        AppRun.newUser(app);
        for (int i = 0; i < 11; i++) {
            paidOrder(app, 2, "10");
        }
        // Paying until there are more than 20 rebates gives the rank list, which pages 20 rows at
        // a time, a second page.
        while (bonuses() <= 20) {
            paidOrder(app, 2, "10");
        }
        // Capped at 20 because the message lists load two pages of 10 here.
        int messages = Math.min(20, AppRun.call(app, "get-messages", "token", token(), "pageSize", "100").getJSONArray("data").length());
        MainActivity main = mine();
        main.findViewById(R.id.main_radbtn_rank).performClick();
        idle();
        // The same failure and retry are checked on the messages tab, on MyMessageActivity built
        // directly, and on the rank list, where 20 rows make a page and two pages make at most 40.
        failedPullUp(main, R.id.message_listview, "get-messages", 10, messages);
        failedPullUp(Robolectric.buildActivity(MyMessageActivity.class).setup().get(), R.id.message_listview,
                "get-messages", 10, messages);
        MainActivity rank = mine();
        click(rank, R.id.mine_rank);
        idle();
        failedPullUp(rank, R.id.rank_listview, "get-publish-bonus", 20, Math.min(40, bonuses()));
    }

    /** Leaving the Messages tab before its answer (a 403: the login has expired) comes keeps the app running. */
    @Test
    public void messagesTabLeftBeforeItsAnswer() throws Exception {
        String phone = AppRun.newUser(app);
        MainActivity main = mine();
        AppRun.waitFor(() -> phone.equals(text(main, R.id.mine_tv_name)));
        // The rejected token is saved only after the Mine tab has shown the user, so only the
        // requests made next get the 403.
        SaveUserMsg.saveToken(app, "expired-token");
        main.findViewById(R.id.main_radbtn_rank).performClick();
        // Switching back at once leaves the messages tab before its request answers.
        main.findViewById(R.id.main_radbtn_mine).performClick(); // its own 403 leads to the login
        idle();
        final long until = System.currentTimeMillis() + 1000;
        // Waits at least a second of wall time as well as for the finish, so the messages answer
        // arrives after that tab is gone.
        AppRun.waitFor(() -> main.isFinishing() && System.currentTimeMillis() > until);
        started(main, LoginActivity.class);
    }

    /** 推荐有奖: my name and a QR code of my invite link; 我的推荐记录 lists who registered through it. */
    @Test
    public void commendShowsMyInviteQrCodeAndMyReferrals() throws Exception {
        // The seed account has a nickname and one referral.
        login(SEED_PHONE);
        MainActivity main = mine();
        click(main, R.id.mine_commend);
        CommendActivity commend = AppRun.next(main, CommendActivity.class);
        final ImageView qr = (ImageView) commend.findViewById(R.id.commend_img_qr_code);
        // The name and the QR image load separately, so the test waits for both.
        AppRun.waitFor(() -> "返利达人".equals(text(commend, R.id.commend_tv_name)) && qr.getDrawable() != null);
        String link = AppRun.call(app, "get-qrcode", "token", token()).getString("data");
        assertTrue(link.endsWith("/page/invite?userId=1"));
        // The QR shown on screen decodes to exactly the invite link the backend returns.
        assertEquals(link, decodeQr(((BitmapDrawable) qr.getDrawable()).getBitmap()));

        click(commend, R.id.commend_btn_recode);
        CommendRecodeActivity records = AppRun.next(commend, CommendRecodeActivity.class);
        final ListView list = list(records, R.id.record_listview);
        AppRun.waitFor(() -> rows(list) == 1);
        assertEquals("小面爱好者", text(row(list, 0), R.id.commend_recode_list_tv_name));
        // The referral's phone is masked as elsewhere: 13900139000 becomes 139****9000.
        assertEquals("139****9000", text(row(list, 0), R.id.commend_recode_list_tv_phone));
        assertEquals("2017-03-05 12:00:00", text(row(list, 0), R.id.commend_recode_list_tv_time));
    }

    /** The share sheet sends the invite's WeChat-chat entry to a friend and its Moments entry to Moments. */
    @Test
    @Config(shadows = SharedToWeChat.class)
    public void commendSharesTheInviteToFriendsAndMoments() throws Exception {
        // The shadow's list is static and outlives a test, so it is emptied first.
        SharedToWeChat.sent.clear();
        AppRun.newUser(app);
        MainActivity main = mine();
        click(main, R.id.mine_commend);
        CommendActivity commend = AppRun.next(main, CommendActivity.class);
        // The share entries the app receives; title() picks the title of each entry by its
        // channel.
        JSONArray entries = AppRun.call(app, "get-share-content", "token", token(), "shareType", "1").getJSONArray("data");
        for (int option : new int[]{R.id.dialog_share_wechat, R.id.dialog_share_friend_cicle}) {
            final int before = SharedToWeChat.sent.size();
            // The bar's right button opens the share sheet; it is opened again for each option.
            click(commend, R.id.bar_right);
            AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            Dialog sheet = ShadowDialog.getLatestDialog();
            sheet.findViewById(option).performClick();
            assertFalse(sheet.isShowing());
            // a garbage collection while the image loads must not lose the share (Picasso holds its target weakly)
            AppRun.waitFor(() -> { System.gc(); return SharedToWeChat.sent.size() > before; });
        }
        // The friend option sends the channel 1 entry and the Moments option the channel 2 entry,
        // each recorded with its title.
        assertEquals(Arrays.asList("friend " + title(entries, 1), "moments " + title(entries, 2)), SharedToWeChat.sent);
    }

    @Test
    public void favouritesOpenTheShopAndAreRemoved() throws Exception {
        AppRun.newUser(app);
        SaveUserMsg.saveLocation(app, HERE);
        // Each call toggles one shop into the favourites, so shops 1 and 2 are both saved.
        AppRun.call(app, "switch-favorite-shop", "token", token(), "shopId", "1");
        AppRun.call(app, "switch-favorite-shop", "token", token(), "shopId", "2");
        // Computed from the saved location, the same one the screen sends, so distances match.
        JSONArray shops = AppRun.call(app, "get-favorite-shops", "token", token(), "location", HERE).getJSONArray("data");
        MainActivity main = mine();
        click(main, R.id.mine_collection);
        MyCollectionActivity favourites = AppRun.next(main, MyCollectionActivity.class);
        final ListView list = list(favourites, R.id.my_collection_listview);
        AppRun.waitFor(() -> rows(list) == 2);
        for (int i = 0; i < 2; i++) {
            JSONObject shop = shops.getJSONObject(i);
            View row = row(list, i);
            int metres = shop.getInt("distance");
            assertEquals(shop.getString("shopName"), text(row, R.id.mycollection_list_item_tv_shop_name));
            assertEquals(shop.getString("districtName"), text(row, R.id.mycollection_list_item_tv_area));
            // Integer division, as on the home list. For example 2345 metres gives "距您2公里" and 999
            // gives "距您999米".
            assertEquals(metres >= 1000 ? "距您" + metres / 1000 + "公里" : "距您" + metres + "米",
                    text(row, R.id.mycollection_list_item_tv_distance));
            assertEquals(shop.getString("words").isEmpty() ? shop.getString("address") : shop.getString("words"),
                    text(row, R.id.mycollection_list_item_tv_keywords));
            // The score is Java's double text plus 分. For example 4.5 gives "4.5分" and 4 gives
            // "4.0分".
            assertEquals(shop.getDouble("score") + "分", text(row, R.id.mycollection_list_item_tv_score));
        }
        assertEquals("小面研究所", text(row(list, 0), R.id.mycollection_list_item_tv_shop_name));

        // The row's surface view is its clickable area. The first row opens shop 2.
        row(list, 0).findViewById(R.id.mycollection_list_surface).performClick();
        idle();
        assertEquals(2, started(favourites, ShopDetailActivity.class).getIntExtra("shopId", -1));

        // Deleting the first row removes shop 2 on the backend and in the list, leaving shop 1.
        row(list, 0).findViewById(R.id.my_collection_item_tv_delete).performClick();
        AppRun.waitFor(() -> rows(list) == 1);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals(shops.getJSONObject(1).getString("shopName"), text(row(list, 0), R.id.mycollection_list_item_tv_shop_name));
        JSONArray left = AppRun.call(app, "get-favorite-shops", "token", token(), "location", HERE).getJSONArray("data");
        assertEquals(1, left.length());
        assertEquals(1, left.getJSONObject(0).getInt("shopId"));
    }

    /** A failed, refused or offline pull of the favourites is told and ends, so the list can be pulled again. */
    @Test
    public void favouritesPullFailuresAreToldAndTheListCanBePulledAgain() throws Exception {
        AppRun.newUser(app);
        AppRun.call(app, "switch-favorite-shop", "token", token(), "shopId", "1");
        MyCollectionActivity favourites = Robolectric.buildActivity(MyCollectionActivity.class).setup().get();
        View view = favourites.findViewById(R.id.my_collection_listview);
        final ListView list = list(favourites, R.id.my_collection_listview);
        AppRun.waitFor(() -> rows(list) == 1);
        // A failure with no status code shows 请检查网络.
        AppRun.stub("fail-next?path=get-favorite-shops");
        AppRun.pull(view, 1);
        waitToast("请检查网络");
        // A 500 answer shows the message sent with that error.
        AppRun.stub("fail-next?path=get-favorite-shops&statusCode=500");
        AppRun.pull(view, 1);
        waitToast("failed for the test");
        ConnectivityManager net = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = net.getActiveNetworkInfo();
        // With no active network the toast is shown before any request is made, so it is checked
        // at once, without polling.
        shadowOf(net).setActiveNetworkInfo(null);
        AppRun.pull(view, 1);
        assertEquals("请检查网络", ShadowToast.getTextOfLatestToast());
        shadowOf(net).setActiveNetworkInfo(online);
        // Back online, the next pull succeeds, so none of the failures left the pull stuck.
        AppRun.pull(view, 1);
        AppRun.waitFor(() -> rows(list) == 1);
    }

    /** Settings → 个人资料 → 昵称: the form starts with the nickname, takes 2-12 characters, and the new one is saved. */
    @Test
    public void nicknameIsEditedFromPersonalDetails() throws Exception {
        String phone = AppRun.newUser(app);
        // The nickname is set on the backend, so the form must start with it.
        AppRun.call(app, "update-userinfo", "token", token(), "nickname", "火锅达人");
        PersonalMsgActivity personal = personal();
        AppRun.waitFor(() -> "火锅达人".equals(text(personal, R.id.personal_msg_tv_nickname)));
        assertEquals(phone, text(personal, R.id.personal_msg_tv_phone));

        click(personal, R.id.personal_msg_nickname);
        ShadowActivity.IntentForResult ask = shadowOf(personal).getNextStartedActivityForResult();
        ChangeNickNameActivity edit = Robolectric.buildActivity(ChangeNickNameActivity.class, ask.intent).setup().get();
        TextView name = (TextView) edit.findViewById(R.id.change_nickname_edt_nickname);
        assertEquals("火锅达人", name.getText().toString());
        click(edit, R.id.change_nickname_img_delete);
        assertEquals("", name.getText().toString());
        // The text is trimmed before the length check, so " 阿 " counts as one character and is
        // refused.
        name.setText(" 阿 ");
        click(edit, R.id.bar_right);
        assertEquals("用户名长度应为2-12个字", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        // After trimming, "小面同学" has four characters and is accepted; the trimmed name is what
        // comes back.
        name.setText("  小面同学  ");
        click(edit, R.id.bar_right);
        assertTrue(edit.isFinishing());
        // Handing the result to the details screen shows the name and saves it through the
        // backend.
        shadowOf(personal).receiveResult(ask.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals("小面同学", text(personal, R.id.personal_msg_tv_nickname));
        waitToast("修改成功");
        PersonalMsgActivity again = personal();
        AppRun.waitFor(() -> "小面同学".equals(text(again, R.id.personal_msg_tv_nickname)));
    }

    /**
     * The address row picks province, city and area on the wheels, which show their names and start again at the
     * first item each time; personal details save the address and show it when opened again.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void addressIsPickedOnTheWheelsFromPersonalDetails() throws Exception {
        AppRun.newUser(app);
        PersonalMsgActivity personal = personal();
        click(personal, R.id.personal_msg_address);
        ShadowActivity.IntentForResult ask = shadowOf(personal).getNextStartedActivityForResult();
        ChangeAddressActivity change = Robolectric.buildActivity(ChangeAddressActivity.class, ask.intent).setup().get();
        // A street address alone is refused until an area is picked.
        type(change, R.id.change_address_edt_address, "涪城路1号");
        click(change, R.id.bar_right);
        assertEquals("请选择所在地区", ShadowToast.getTextOfLatestToast());

        click(change, R.id.change_address_rellayout_area);
        Dialog wheels = ShadowDialog.getLatestDialog();
        idle();
        WheelView province = (WheelView) wheels.findViewById(R.id.wheelview_province);
        // The NATIVE graphics mode makes the drawing real, so dark pixels show that the wheel
        // draws its names.
        assertTrue("the province wheel draws no names", darkPixels(province) > 0);
        // Province 2, city 1 and area 1 give 四川省绵阳市游仙区.
        province.setCurrentItem(2);
        ((WheelView) wheels.findViewById(R.id.wheelview_city)).setCurrentItem(1);
        ((WheelView) wheels.findViewById(R.id.wheelview_area)).setCurrentItem(1);
        wheels.findViewById(R.id.address_tv_sure).performClick();
        assertEquals("四川省绵阳市游仙区", text(change, R.id.change_address_tv_area));

        click(change, R.id.change_address_rellayout_area);
        wheels = ShadowDialog.getLatestDialog();
        ((WheelView) wheels.findViewById(R.id.wheelview_province)).setCurrentItem(1);
        wheels.findViewById(R.id.address_tv_sure).performClick();
        assertEquals("浙江省杭州市上城区", text(change, R.id.change_address_tv_area));
        click(change, R.id.bar_right);
        assertTrue(change.isFinishing());
        Intent picked = shadowOf(change).getResultIntent();
        // The result carries codes for the picked province, city and area, not their names.
        assertEquals(Arrays.asList("330000", "330100", "330102"), Arrays.asList(picked.getStringExtra("province"),
                picked.getStringExtra("city"), picked.getStringExtra("area")));
        shadowOf(personal).receiveResult(ask.intent, shadowOf(change).getResultCode(), picked);
        // The details row shows the street address, not the area.
        assertEquals("涪城路1号", text(personal, R.id.personal_msg_tv_address));
        waitToast("修改成功");
        PersonalMsgActivity again = personal();
        AppRun.waitFor(() -> "涪城路1号".equals(text(again, R.id.personal_msg_tv_address)));
    }

    /** Settings shows the account, clears the cache, downloads the newer version and logs out. */
    @Test
    public void settingsShowTheAccountClearTheCacheUpdateAndLogOut() throws Exception {
        String phone = AppRun.newUser(app);
        certify();
        File junk = new File(app.getCacheDir(), "junk");
        // 2048 bytes of junk in the cache directory. With nothing else cached, 2048/1024 shows as
        // "2.0KB".
        try (FileOutputStream outStream = new FileOutputStream(junk)) {
            outStream.write(new byte[2048]);
        }
        SettingActivity setting = settings();
        AppRun.waitFor(() -> phone.equals(text(setting, R.id.setting_tv_phone)));
        assertEquals("张三", text(setting, R.id.setting_tv_isname_check));
        assertEquals("V1.0.0", text(setting, R.id.setting_tv_version));
        assertEquals("2.0KB", text(setting, R.id.setting_tv_cache));

        click(setting, R.id.setting_clear);
        assertEquals("缓存清理成功", ShadowToast.getTextOfLatestToast());
        assertFalse(junk.exists());
        // After clearing, the cache shows "0B" and the junk file is gone.
        assertEquals("0B", text(setting, R.id.setting_tv_cache));

        click(setting, R.id.setting_check_to_update);
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog update = ShadowDialog.getLatestDialog();
        assertEquals("有新版本可更新!", ((TextView) update.findViewById(R.id.dialog_tv_content)).getText().toString());
        update.findViewById(R.id.dialog_btn_sure).performClick(); // downloads the package, then hands it to the installer
        assertFalse(update.isShowing());
        AppRun.waitFor(() -> shadowOf(setting).peekNextStartedActivity() != null);
        Intent install = shadowOf(setting).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(new File(install.getData().getPath()).length() > 0);
        // The package is saved to the app's external files directory, as on the home screen.
        assertEquals(app.getExternalFilesDir(null), new File(install.getData().getPath()).getParentFile());

        click(setting, R.id.setting_btn_exit);
        assertFalse(GetUserMsg.isLogin(app));
        started(setting, LoginActivity.class);

        // logged out the screen asks for no account, so it stays open
        SettingActivity out = settings();
        // Logged out, the logout button is hidden. The update check still runs, and nothing sends
        // the user to the login screen.
        assertEquals(View.GONE, out.findViewById(R.id.setting_btn_exit).getVisibility());
        click(out, R.id.setting_check_to_update);
        // The check passes only on a new update dialog, not on the one dismissed above.
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != update && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(out.isFinishing());
        assertNull(shadowOf(out).getNextStartedActivity());
    }

    @Test
    public void passwordRowChangesThePasswordThenAsksToLogInAgain() throws Exception {
        String phone = AppRun.newUser(app);
        SettingActivity setting = settings();
        AppRun.waitFor(() -> phone.equals(text(setting, R.id.setting_tv_phone)));
        click(setting, R.id.setting_change_loginpass);
        ChangeLoginPassActivity change = AppRun.next(setting, ChangeLoginPassActivity.class);
        // The checks run in this order: new password under 6 characters, empty repeat, mismatched
        // repeat, then the backend's check of the old password.
        type(change, R.id.change_login_pass_edt_oldpass, "123456");
        type(change, R.id.change_login_pass_edt_newpass, "12345");
        click(change, R.id.change_login_pass_btn_sure);
        assertEquals("请输入6位以上新密码", ShadowToast.getTextOfLatestToast());
        type(change, R.id.change_login_pass_edt_newpass, "new2468");
        click(change, R.id.change_login_pass_btn_sure);
        assertEquals("重复密码不能为空", ShadowToast.getTextOfLatestToast());
        type(change, R.id.change_login_pass_edt_newpass_again, "new2469");
        click(change, R.id.change_login_pass_btn_sure);
        assertEquals("两次新密码不一致", ShadowToast.getTextOfLatestToast());
        type(change, R.id.change_login_pass_edt_newpass_again, "new2468");
        type(change, R.id.change_login_pass_edt_oldpass, "654321");
        click(change, R.id.change_login_pass_btn_sure);
        // A wrong old password is refused by the backend and keeps the user logged in.
        waitToast("原密码错误");
        assertTrue(GetUserMsg.isLogin(app));
        type(change, R.id.change_login_pass_edt_oldpass, "123456");
        click(change, R.id.change_login_pass_btn_sure);
        AppRun.waitFor(change::isFinishing);
        assertEquals("修改密码成功,请您重新登录", ShadowToast.getTextOfLatestToast());
        assertFalse(GetUserMsg.isLogin(app));
        started(change, LoginActivity.class);
        // Logging in with the new password confirms the backend stored it.
        AppRun.call(app, "login-by-password", "username", phone, "password", "new2468");
    }

    /** An account made by SMS-code login has no password: the same row sets a first one. */
    @Test
    public void passwordRowSetsAFirstPasswordForAnAccountWithoutOne() throws Exception {
        // An account made by SMS code has no password, and the same settings row then opens
        // SetThreePassActivity.
        String phone = AccountTest.newPhone();
        AppRun.call(app, "send-verify-code", "phone", phone, "type", "2");
        SaveUserMsg.saveToken(app, AppRun.call(app, "login-by-code", "phone", phone,
                "verifyCode", AppRun.stub("sms-code?phone=" + phone + "&type=2")).getString("data"));
        SettingActivity setting = settings();
        AppRun.waitFor(() -> phone.equals(text(setting, R.id.setting_tv_phone)));
        click(setting, R.id.setting_change_loginpass);
        SetThreePassActivity set = AppRun.next(setting, SetThreePassActivity.class);
        type(set, R.id.change_login_pass_edt_newpass, "abc123");
        type(set, R.id.change_login_pass_edt_newpass_again, "abc124");
        click(set, R.id.change_login_pass_btn_sure);
        assertEquals("两次新密码不一致", ShadowToast.getTextOfLatestToast());
        type(set, R.id.change_login_pass_edt_newpass_again, "abc123");
        click(set, R.id.change_login_pass_btn_sure);
        waitToast("修改成功");
        // Logging in with the first password confirms it was set.
        AppRun.call(app, "login-by-password", "username", phone, "password", "abc123");
    }

    // ---------------------------------------------------------------- helpers

    /** Records what the app hands to WeChat for sharing. */
    @Implements(ShareUtil.class)
    public static class SharedToWeChat {
        /**
         * Static, because the shadowed methods are static and cannot reach the test instance.
         */
        static final List<String> sent = new ArrayList<>();

        @Implementation
        protected static void shareToWeChatFriends(String title, String content, String linkUrl, Bitmap thumb, Context context) {
            sent.add("friend " + title);
        }

        @Implementation
        protected static void shareToWeChatFriendsCirle(String title, String content, String linkUrl, Bitmap thumb, Context context) {
            sent.add("moments " + title);
        }
    }

    /** MainActivity opened on the Mine tab, as DepositResultActivity opens it. */
    private MainActivity mine() {
        // Opened on the Mine tab through the toMine extra. idle() runs the work the tab posted
        // before the test clicks on it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("toMine", true)).setup().get();
        idle();
        return main;
    }

    /**
     * Reaches settings the way a user does, through the Mine tab's settings row.
     */
    private SettingActivity settings() {
        MainActivity main = mine();
        click(main, R.id.mine_setting);
        return AppRun.next(main, SettingActivity.class);
    }

    private PersonalMsgActivity personal() {
        SettingActivity setting = settings();
        click(setting, R.id.setting_personal_msg);
        return AppRun.next(setting, PersonalMsgActivity.class);
    }

    /** Draws the view as the screen would and counts its pixels darker than mid grey. */
    private static int darkPixels(View view) {
        // The view must already be laid out: a zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int dark = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // A pixel counts when its low (blue) byte is below 0x80 and it is mostly opaque.
                // Transparent background pixels have alpha 0, so they are never counted.
                if ((bitmap.getPixel(x, y) & 0xff) < 0x80 && Color.alpha(bitmap.getPixel(x, y)) > 0x80) {
                    dark++;
                }
            }
        }
        return dark;
    }

    private String token() {
        return GetUserMsg.getToken(app);
    }

    private void login(String phone) throws Exception {
        // Every seed account uses the password 123456 here.
        SaveUserMsg.saveToken(app, AppRun.call(app, "login-by-password", "username", phone, "password", "123456")
                .getString("data"));
    }

    private void certify() throws Exception {
        AppRun.call(app, "submit-cert", "token", token(), "realName", "张三", "idNo", WalletTest.ID_NO);
    }

    private JSONObject bonus(String policy) throws Exception {
        // The first row of page 1 under the given policy, 20 rows a page as the rank list asks.
        return AppRun.call(app, "get-publish-bonus", "policy", policy, "pageNo", "1", "pageSize", "20")
                .getJSONArray("data").getJSONObject(0);
    }

    private int bonuses() throws Exception {
        // Counts rebates in one page of up to 100 rows, which is enough for the totals these tests
        // build.
        return AppRun.call(app, "get-publish-bonus", "policy", "1", "pageNo", "1", "pageSize", "100")
                .getJSONArray("data").length();
    }

    /** The list shows its first rows; a pull at its end fails, and the next pull shows all rows. */
    private static void failedPullUp(Activity screen, int id, String path, int first, int all) throws Exception {
        // The list must first show exactly `first` rows. One failed pull at its end must then not
        // change them, and the retry must bring all `all` rows.
        final ListView list = list(screen, id);
        AppRun.waitFor(() -> rows(list) == first);
        AppRun.stub("fail-next?path=" + path);
        // Clears earlier toasts, so the wait below sees the failure's toast and not an older one
        // with the same text.
        ShadowToast.reset();
        for (int i = 0; i < 2; i++) {
            list.setSelection(list.getAdapter().getCount() - 1);
            AppRun.waitFor(() -> list.getLastVisiblePosition() == list.getAdapter().getCount() - 1);
            // Both passes pull up at the end. The first hits the stubbed failure, and the second
            // loads the page that failed.
            AppRun.pull(screen.findViewById(id), -1);
            if (i == 0) {
                waitToast("请检查网络");
            }
        }
        AppRun.waitFor(() -> rows(list) == all);
    }

    private static void assertRank(JSONObject expected, String masked, View row) throws Exception {
        // The amount is Java's double text after ¥. For example 10 gives "¥10.0".
        assertEquals("¥" + expected.getDouble("amount"), text(row, R.id.rank_item_money));
        assertEquals(masked, text(row, R.id.rank_item_user));
        // Only the date part is shown: the first 10 characters, such as "2017-03-05".
        assertEquals(expected.getString("orderTime").substring(0, 10), text(row, R.id.rank_item_time));
    }

    private static void assertMessage(JSONObject expected, View row) throws Exception {
        assertEquals(expected.getString("title"), text(row, R.id.message_list_item_tv_title));
        assertEquals(expected.getString("content"), text(row, R.id.message_list_item_tv_content));
        assertEquals(expected.getString("createTime"), text(row, R.id.message_list_item_tv_time));
    }

    private static String title(JSONArray entries, int channel) throws Exception {
        for (int i = 0; i < entries.length(); i++) {
            if (entries.getJSONObject(i).getInt("shareChannel") == channel) {
                return entries.getJSONObject(i).getString("title");
            }
        }
        // Fails the test when the backend sends no entry for that channel.
        throw new AssertionError("no share entry for channel " + channel);
    }

    private static String decodeQr(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // The ARGB pixels are turned into luminance and binarised before decoding. A picture with
        // no readable code makes decode throw.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))))
                .getText();
    }

    /** Checks that the activity was asked to start that screen (without starting it) and answers the Intent. */
    private static Intent started(Activity from, Class<? extends Activity> type) {
        // Takes the intent, so a later call sees only newer starts.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("expected " + type.getSimpleName() + " to be started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void waitToast(final String text) throws Exception {
        AppRun.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void click(Activity screen, int id) {
        // performClick returns true only when the view has a click listener, so a dead control
        // fails here.
        assertTrue(screen.findViewById(id).performClick());
    }

    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    private static void idle() {
        // Runs every task now due on the main looper, such as posted fragment changes.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
