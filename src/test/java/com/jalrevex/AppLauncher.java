/*
 * Drives the app under Robolectric from the guide pages to the main screen, saving a PNG of each
 * screen on the way. main runs the Screens class through JUnitCore with BackendListener attached,
 * and maps the run's result to the exit code. Screens lays out at 360x640 dp with native graphics,
 * so draw calls produce real pixels. Each step waits on the main looper before drawing, and AppRun
 * pumps it while network answers come in.
 */
package com.jalrevex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.jalrevex.ui.GuideActivity;
import com.jalrevex.ui.MainActivity;
import com.jude.rollviewpager.RollPagerView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import backend.BackendListener;

/**
 * The app's start (README): starts the backend stand-in, opens the launcher activity under Robolectric, the app's
 * host here, follows it through the guide to the main screen and writes a PNG of each screen to target/screens/.
 * Not a test: run it with the README's command.
 */
public class AppLauncher {

    public static void main(String[] args) {
        JUnitCore core = new JUnitCore();
        core.addListener(new BackendListener());
        // Failures are collected, not thrown, so each trace is printed to standard error before
        // exiting.
        Result result = core.run(Screens.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit code 0 means every step passed, 1 that at least one failed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp")
    public static class Screens {
        /**
         * Relative to the working directory; mkdirs creates it on first use.
         */
        private final File dir = new File("target/screens");

        @Test
        public void start() throws Exception {
            dir.mkdirs();
            GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
            // The cast relies on the RollPagerView's first child being its ViewPager.
            ViewPager pages = (ViewPager) ((RollPagerView) guide.findViewById(R.id.guide_viewpager)).getChildAt(0);
            View enter = null;
            for (int i = 0; i < pages.getAdapter().getCount(); i++) {
                // false switches pages without animation, so one settle is enough before drawing.
                pages.setCurrentItem(i, false);
                settle();
                save(guide.getWindow().getDecorView(), "1-guide-" + (i + 1));
                // ViewPager keeps only pages near the current one as children, so they are scanned
                // after every page change. The last visible enter button found is the one clicked.
                // If none is ever visible, enter stays null and performClick throws
                // NullPointerException.
                for (int c = 0; c < pages.getChildCount(); c++) {
                    View next = pages.getChildAt(c).findViewById(R.id.guide_item_img_next);
                    if (next.getVisibility() == View.VISIBLE) {
                        enter = next;
                    }
                }
            }
            enter.performClick();
            // Builds MainActivity from the intent GuideActivity started, and fails if a different
            // activity was started.
            Activity main = AppRun.next(guide, MainActivity.class);
            RecyclerView shops = (RecyclerView) main.findViewById(R.id.main_listview);
            // The shop list fills only after the network answer is handled on the looper, within
            // AppRun's 20 s limit.
            AppRun.waitFor(() -> shops.getAdapter().getItemCount() > 0);
            // A further two seconds of real time pass with the looper running before the home
            // screen is captured.
            long imagesDue = System.currentTimeMillis() + 2000;
            AppRun.waitFor(() -> System.currentTimeMillis() > imagesDue);
            save(main.getWindow().getDecorView(), "2-home");
            // The latest dialog Robolectric recorded is saved only if still showing, so its
            // absence does not fail the run.
            Dialog update = ShadowDialog.getLatestDialog();
            if (update != null && update.isShowing()) {
                save(update.getWindow().getDecorView(), "3-update-dialog");
            }
            // The tab switch is drawn only after settle lets layout run.
            main.findViewById(R.id.main_radbtn_mine).performClick();
            settle();
            save(main.getWindow().getDecorView(), "4-mine");
        }

        /** Lets the main looper run its layout and drawing, as a frame on a device would. */
        private static void settle() {
            // Advances the main looper's clock by 500 ms, running everything due in that span.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }

        private void save(View view, String name) throws Exception {
            // The view must already be laid out; a zero width or height makes createBitmap throw
            // IllegalArgumentException.
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
                // PNG is lossless, so the quality argument 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("[start] " + new File(dir, name + ".png"));
        }
    }
}
