/*
 * Robolectric tests of both launch paths to the home tab. With no saved version the guide pager is
 * paged to its last page and entered, which saves the current version; with a saved version the
 * guide finishes straight into StartActivity, which opens MainActivity. Both paths end in
 * assertHome, which waits until the city, banner, category grid and shop list are all filled.
 */
package com.jalrevex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.jalrevex.AppRun;
import com.jalrevex.R;
import com.jalrevex.utils.GetUserMsg;
import com.jalrevex.utils.GetVersion;
import com.jalrevex.utils.SaveUserMsg;
import com.jude.rollviewpager.RollPagerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstRunGoesThroughTheGuideToTheHomeTab() throws Exception {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ViewPager pages = (ViewPager) ((RollPagerView) guide.findViewById(R.id.guide_viewpager)).getChildAt(0);
        assertEquals(3, pages.getAdapter().getCount());
        // Jumps to the last page without animation so its page view is attached at once.
        pages.setCurrentItem(2, false);
        View enter = null;
        // Among the attached pages, the enter button is picked where it is visible.
        for (int i = 0; i < pages.getChildCount(); i++) {
            View next = pages.getChildAt(i).findViewById(R.id.guide_item_img_next);
            if (next.getVisibility() == View.VISIBLE) {
                enter = next;
            }
        }
        assertTrue(enter.performClick());
        assertTrue(guide.isFinishing());
        assertHome(AppRun.next(guide, MainActivity.class));
        // Entering saves the running version, which is what the returning-user test sets up
        // beforehand.
        assertEquals(GetVersion.getVersion(guide), GetUserMsg.getVersionSaved(guide));
    }

    @Test
    public void returningUserGoesThroughStartToTheHomeTab() throws Exception {
        // With the version already saved, the guide skips its pages.
        SaveUserMsg.saveVersionName(RuntimeEnvironment.getApplication());
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        assertTrue(guide.isFinishing());
        StartActivity start = AppRun.next(guide, StartActivity.class);
        assertTrue(start.isFinishing());
        assertHome(AppRun.next(start, MainActivity.class));
    }

    /** The home tab shows the stand-in's default city with its banners, categories and shops. */
    private static void assertHome(final MainActivity main) throws Exception {
        final TextView city = (TextView) main.findViewById(R.id.main_tv_city);
        final ViewPager banner = (ViewPager) ((RollPagerView) main.findViewById(R.id.main_banner)).getChildAt(0);
        final GridView grid = (GridView) main.findViewById(R.id.main_gridview);
        final RecyclerView shops = (RecyclerView) main.findViewById(R.id.main_listview);
        // All four parts load asynchronously, so each is polled until it has content.
        AppRun.waitFor(() -> city.getText().length() > 0 && banner.getAdapter().getCount() > 0
                && grid.getAdapter().getCount() > 0 && shops.getAdapter().getItemCount() > 0);
        assertEquals("重庆", city.getText().toString());
    }
}
