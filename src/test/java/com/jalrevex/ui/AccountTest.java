/*
 * Walks the account screens as a user would, against the server the AppRun calls reach. Logins
 * (password, SMS code, WeChat), registration and password reset are each checked by the screen
 * that opens, the toast shown and the saved token. Tokens live in the app's preferences through
 * GetUserMsg and ClearUserMsg, and Robolectric gives each test a fresh application. The helper
 * started() takes each started intent off the application's list, so every expected activity must
 * be consumed in the order the app starts them.
 */
package com.jalrevex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrevex.AppRun;
import com.jalrevex.R;
import com.jalrevex.utils.ClearUserMsg;
import com.jalrevex.utils.GetUserMsg;
import com.jalrevex.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Random;

/** Login (password, SMS code, WeChat), registration, password reset, WeChat share result. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The same application context the activities use, so tokens saved by a screen are visible
     * here.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void passwordLoginSavesTheTokenAndOpensMain() throws Exception {
        // newUser leaves the app logged in with password 123456; clearing the token lets the login
        // screen start logged out.
        String phone = AppRun.newUser(context);
        ClearUserMsg.clearToken(context);
        LoginActivity login = open(LoginActivity.class, null);
        // A wrong password for an existing phone; the error toast arrives only after the network
        // answer, hence waitToast.
        login(login, phone, "654321");
        waitToast("账号或密码错误");
        assertFalse(GetUserMsg.isLogin(context));

        login(login, phone, "123456");
        started(MainActivity.class);
        assertTrue(login.isFinishing());
        // get-userinfo with the saved token returns the phone, so the token belongs to the account
        // just used.
        assertEquals(phone, AppRun.call(context, "get-userinfo", "token", GetUserMsg.getToken(context))
                .getJSONObject("data").getString("phone"));
    }

    @Test
    public void smsCodeLoginMakesAnAccountForANewPhone() throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        click(login, R.id.login_check_phone_to_login);
        LoginByPhoneActivity byPhone = open(LoginByPhoneActivity.class, started(LoginByPhoneActivity.class));
        type(byPhone, R.id.login_by_phone_edt_username, "1350000");
        click(byPhone, R.id.login_by_phone_btn_getcheckid);
        // A 7-digit number is rejected by the screen itself before any request, so the toast can
        // be checked at once.
        assertEquals("请输入11位手机号", ShadowToast.getTextOfLatestToast());

        String phone = newPhone();
        type(byPhone, R.id.login_by_phone_edt_username, phone);
        type(byPhone, R.id.login_by_phone_edt_checkid, sendCode(byPhone, R.id.login_by_phone_btn_getcheckid, phone, "2"));
        click(byPhone, R.id.login_by_phone_btn_login);
        started(MainActivity.class);
        assertEquals("登陆成功", ShadowToast.getTextOfLatestToast());
        assertTrue(byPhone.isFinishing());
        // An account created by SMS login reports hasPassword 0.
        assertEquals(0, AppRun.call(context, "get-userinfo", "token", GetUserMsg.getToken(context))
                .getJSONObject("data").getInt("hasPassword"));
        // No log line may contain the token the login saved.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse("the session token is logged", item.msg.contains(GetUserMsg.getToken(context)));
        }
    }

    @Test
    public void registrationThenLoginWithTheNewPassword() throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        click(login, R.id.bar_right);
        RegisterActivity register = open(RegisterActivity.class, started(RegisterActivity.class));
        String phone = newPhone();
        type(register, R.id.register_one_edt_phone, phone);
        click(register, R.id.register_one_btn_next);
        // RegisterActivity opened SetPassActivity for a result; the same intent is used to open it
        // and later to send the result back.
        ShadowActivity.IntentForResult next = shadowOf(register).getNextStartedActivityForResult();
        SetPassActivity setPass = open(SetPassActivity.class, next.intent);

        type(setPass, R.id.register_two_edt_checkid, sendCode(setPass, R.id.register_two_btn_getcheckid, phone, "1"));
        type(setPass, R.id.register_two_edt_pass, "12345");
        click(setPass, R.id.register_two_btn_sure);
        // "12345" has five characters and is refused with the toast. "reg2468" has seven and is
        // accepted.
        assertEquals("请输入6位以上密码", ShadowToast.getTextOfLatestToast());
        type(setPass, R.id.register_two_edt_pass, "reg2468");
        click(setPass, R.id.register_two_btn_sure);
        AppRun.waitFor(() -> setPass.isFinishing());
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(setPass).getResultCode());
        // Robolectric does not route results between activities on its own; receiving RESULT_OK is
        // what makes RegisterActivity finish.
        shadowOf(register).receiveResult(next.intent, Activity.RESULT_OK, null);
        assertTrue(register.isFinishing());

        login(login, phone, "reg2468");
        started(MainActivity.class);
        assertTrue(GetUserMsg.isLogin(context));
    }

    @Test
    public void forgottenPasswordIsResetThenLoginWorks() throws Exception {
        String phone = AppRun.newUser(context);
        ClearUserMsg.clearToken(context);
        LoginActivity login = open(LoginActivity.class, null);
        click(login, R.id.login_tv_forget_pass);
        FindPassActivity find = open(FindPassActivity.class, started(FindPassActivity.class));
        type(find, R.id.findpass_edt_phone, phone);
        type(find, R.id.findpass_edt_checkid, sendCode(find, R.id.findpass_btn_getcheckid, phone, "5"));
        type(find, R.id.findpass_edt_pass, "new9753");
        click(find, R.id.findpass_btn_submit);
        // After a reset FindPassActivity starts a new login screen, which is the one used from
        // here on.
        LoginActivity again = open(LoginActivity.class, started(LoginActivity.class));
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
        assertTrue(find.isFinishing());

        login(again, phone, "new9753");
        started(MainActivity.class);
        assertTrue(GetUserMsg.isLogin(context));
    }

    @Test
    public void weChatLoginBindsAPhoneOnFirstUseThenGoesStraightIn() throws Exception {
        BindPhoneActivity bind = weChatLogin();
        String phone = newPhone();
        type(bind, R.id.bind_phone_edt_phone, phone);
        type(bind, R.id.bind_phone_edt_checkid, sendCode(bind, R.id.bind_phone_btn_getcheckid, phone, "4"));
        click(bind, R.id.bind_phone_btn_sure);
        started(MainActivity.class);
        assertTrue(bind.isFinishing());
        assertEquals(phone, AppRun.call(context, "get-userinfo", "token", GetUserMsg.getToken(context))
                .getJSONObject("data").getString("phone"));

        ClearUserMsg.clearToken(context);
        // The second WeChat login reaches the account bound above. BindPhoneActivity is still
        // started but moves straight on to MainActivity.
        BindPhoneActivity second = weChatLogin();
        started(MainActivity.class);
        assertTrue(second.isFinishing());
        assertEquals(phone, AppRun.call(context, "get-userinfo", "token", GetUserMsg.getToken(context))
                .getJSONObject("data").getString("phone"));
    }

    /** Each eye icon flips its password between shown and hidden, and back on the next tap. */
    @Test
    public void eyeIconsShowThenHideThePassword() throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        assertEyeToggles(login, R.id.login_img_ispass_show, R.id.login_edt_password);
        // SetPassActivity reads a "phone" extra, so it is opened with one.
        SetPassActivity setPass = open(SetPassActivity.class,
                new Intent(context, SetPassActivity.class).putExtra("phone", newPhone()));
        assertEyeToggles(setPass, R.id.setpass_ispass_show, R.id.register_two_edt_pass);
        FindPassActivity find = open(FindPassActivity.class, null);
        assertEyeToggles(find, R.id.find_ispass_show, R.id.findpass_edt_pass);
        ChangeLoginPassActivity change = open(ChangeLoginPassActivity.class, null);
        assertEyeToggles(change, R.id.change_login_pass_img_oldpass, R.id.change_login_pass_edt_oldpass);
        assertEyeToggles(change, R.id.change_login_pass_img_newpass, R.id.change_login_pass_edt_newpass);
        assertEyeToggles(change, R.id.change_login_pass_img_newpass_again, R.id.change_login_pass_edt_newpass_again);
        // SetThreePassActivity reuses ChangeLoginPassActivity's new-password ids.
        SetThreePassActivity setThree = open(SetThreePassActivity.class, null);
        assertEyeToggles(setThree, R.id.change_login_pass_img_newpass, R.id.change_login_pass_edt_newpass);
        assertEyeToggles(setThree, R.id.change_login_pass_img_newpass_again, R.id.change_login_pass_edt_newpass_again);
    }

    /** LoginActivity's WeChat icon -> the WeChat stand-in answers WXEntryActivity with a code -> BindPhoneActivity. */
    private BindPhoneActivity weChatLogin() throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        click(login, R.id.login_by_wechat);
        // LoginActivity finishes as it hands off to WeChat. idle() then runs the posted work that
        // starts WXEntryActivity.
        assertTrue(login.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        WXEntryActivity entry = open(WXEntryActivity.class, started(WXEntryActivity.class));
        assertTrue(entry.isFinishing());
        return open(BindPhoneActivity.class, started(BindPhoneActivity.class));
    }

    /**
     * The starting state is read, not assumed, so the check holds whether a field starts hidden or
     * shown. Two taps must return it to that state.
     */
    private static void assertEyeToggles(Activity screen, int eye, int field) {
        TextView edit = (TextView) screen.findViewById(field);
        edit.setText("secret1");
        boolean shown = shows(edit);
        click(screen, eye);
        assertEquals(!shown, shows(edit));
        click(screen, eye);
        assertEquals(shown, shows(edit));
    }

    /**
     * A null transformation shows the text as typed. A masking transformation turns "secret1" into
     * other characters, so only a shown field yields it back unchanged.
     */
    private static boolean shows(TextView edit) {
        return edit.getTransformationMethod() == null
                || "secret1".equals(edit.getTransformationMethod().getTransformation(edit.getText(), edit).toString());
    }

    private static void login(LoginActivity login, String phone, String password) {
        type(login, R.id.login_edt_username, phone);
        type(login, R.id.login_edt_password, password);
        click(login, R.id.login_btn_sure);
    }

    /** Taps the get-code button, waits for its countdown (the stand-in kept a code) and reads the code. */
    static String sendCode(Activity screen, int button, String phone, String type) throws Exception {
        final TextView view = (TextView) screen.findViewById(button);
        click(screen, button);
        AppRun.waitFor(() -> !view.isEnabled());
        return AppRun.stub("sms-code?phone=" + phone + "&type=" + type);
    }

    static String newPhone() {
        // Always 11 digits: nextInt(90000000) plus 10000000 spans 10000000..99999999, so 0 gives
        // "13510000000". The 135 prefix never collides with AppRun.newUser's 137 numbers.
        return "135" + (10000000 + new Random().nextInt(90000000));
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs create, start and resume. A null intent lets Robolectric build a default
        // one.
        return (intent == null ? Robolectric.buildActivity(type) : Robolectric.buildActivity(type, intent)).setup().get();
    }

    /** Waits until the app has started an activity of that type and takes its Intent off the list. */
    static Intent started(final Class<? extends Activity> type) throws Exception {
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        AppRun.waitFor(() -> {
            // Only the head of the list is peeked, so a non-matching intent is not consumed while
            // waiting. An unexpected earlier start at the head makes the wait time out.
            Intent next = app.peekNextStartedActivity();
            return next != null && next.getComponent() != null && type.getName().equals(next.getComponent().getClassName());
        });
        // Removes the matched intent so the next call sees the following start.
        return app.getNextStartedActivity();
    }

    static void waitToast(final String text) throws Exception {
        // Only the latest toast is compared, so a later toast hides an earlier match.
        AppRun.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static void click(Activity screen, int id) {
        // performClick returns true only when a click listener ran, so a view without a handler
        // fails here.
        assertTrue(screen.findViewById(id).performClick());
    }

    /**
     * Replaces the whole text, so calling it twice on one field leaves only the second value.
     */
    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }
}
