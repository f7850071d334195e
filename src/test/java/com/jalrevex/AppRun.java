package com.jalrevex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.jalrevex.utils.GetSign;
import com.jalrevex.utils.GetSignBaseMap;
import com.jalrevex.utils.SaveUserMsg;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** Runs the app under Robolectric against the backend stand-in, which answers on its own threads. */
public final class AppRun {
    private AppRun() {
    }

    /** Runs the main looper, letting real time pass for the network, until done holds (at most 20 s). */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        // The deadline is 20 s of real time. Each round sleeps 20 ms so the backend threads can
        // answer, then runs 50 ms of looper time so posted callbacks run.
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Drags a list down (1, at its top) or up (-1, at its end) as a finger would. */
    public static void pull(View view, int direction) {
        // Four times the touch slop, so the move clearly counts as a drag. A 24 px slop gives 96
        // px.
        float by = direction * 4 * ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        long t = SystemClock.uptimeMillis();
        // The finger goes down at (100, 300); the move and the lift share the end point.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 300 + by, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 300 + by, 0));
    }

    /** Starts the activity the given one started last, as the system would. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // getNextStartedActivity takes the intent off the list. A missing or different activity
        // fails at once.
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to be started, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Registers a new account (a fresh phone, password 123456) through the stand-in's own calls and leaves the
     * app logged in with it, as LoginActivity does. Returns the phone.
     */
    public static String newUser(Context context) throws Exception {
        // "137" plus 8 digits (10000000..99999999) makes an 11-digit phone. It is random, so a
        // clash with an existing account is possible.
        String phone = "137" + (10000000 + new Random().nextInt(90000000));
        call(context, "send-verify-code", "phone", phone, "type", "1");
        String code = stub("sms-code?phone=" + phone + "&type=1");
        call(context, "register", "phone", phone, "password", "123456", "verifyCode", code);
        // The login answer's "data" is the token. It is saved the same way LoginActivity saves it.
        SaveUserMsg.saveToken(context, call(context, "login-by-password", "username", phone, "password", "123456")
                .getString("data"));
        return phone;
    }

    /** A signed GET /v2/<path> with the given key/value pairs, as the app sends it; answers the envelope. */
    public static JSONObject call(Context context, String path, String... keyValues) throws Exception {
        // The base map is copied before timestamp and pairs are added. keyValues must have an even
        // length, or the loop reads past the end.
        Map<String, String> params = new HashMap<>(GetSignBaseMap.getSignBaseMap(context));
        params.put("timestamp", System.currentTimeMillis() + "");
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        Uri.Builder url = Uri.parse("https://api.rebate-app.example/v2/" + path).buildUpon();
        for (Map.Entry<String, String> e : params.entrySet()) {
            url.appendQueryParameter(e.getKey(), e.getValue());
        }
        // The sign covers every parameter added above and never the sign itself.
        url.appendQueryParameter("sign", GetSign.getSign(params));
        JSONObject answer = new JSONObject(get(url.build().toString()));
        // Any statusCode other than 200 fails with the whole answer in the message.
        if (answer.getInt("statusCode") != 200) {
            throw new AssertionError(path + ": " + answer);
        }
        return answer;
    }

    /** A test-only path of the backend stand-in (/stub/...), as a payment provider or an SMS inbox would see it. */
    public static String stub(String pathAndQuery) throws Exception {
        return get("http://api.rebate-app.example/stub/" + pathAndQuery).trim();
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // The "\A" delimiter reads the whole body as one token. An empty body throws
            // NoSuchElementException.
            return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        }
    }
}
