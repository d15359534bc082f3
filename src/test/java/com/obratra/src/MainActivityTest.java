/*
 * Checks MainActivity's three tabs, with their fixed titles and icons, stay in step with the pager
 * in both directions. It also checks that back starts ExitActivity in a cleared new task and that
 * ExitActivity finishes at once.
 */
package com.obratra.src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    @Test
    public void threeTabsFollowThePager() {
        MainActivity activity = mainAs("1");
        TabLayout tabs = activity.findViewById(R.id.tabs);
        ViewPager pager = activity.findViewById(R.id.pager);

        assertEquals(3, tabs.getTabCount());
        String[] titles = {" ANKET", " HESAP", " AYARLAR"};
        int[] icons = {R.drawable.anket, R.drawable.hesap, R.drawable.ayarlar};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
            assertEquals(icons[i], shadowOf(tabs.getTabAt(i).getIcon()).getCreatedFromResId());
        }

        tabs.getTabAt(2).select();
        // Idles so the tab selection reaches the pager before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());

        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, tabs.getSelectedTabPosition());
    }

    @Test
    public void backLeavesTheAppThroughExitActivity() {
        mainAs("1").onBackPressed();

        Intent exit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ExitActivity.class.getName(), exit.getComponent().getClassName());
        // The mask compares only these two flags and ignores any others on the intent.
        int cleared = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(cleared, exit.getFlags() & cleared);
        // Creating ExitActivity from the same intent shows that it finishes within onCreate.
        assertTrue(Robolectric.buildActivity(ExitActivity.class, exit).create().get().isFinishing());
    }
}
