/*
 * Checks one plain start of WelcomeActivity: the map image view is visible and shown, and the
 * action bar title ends with the current map's title. It also checks that the menu has one row per
 * map title, in order.
 */
package com.cyvirel.chinamrt.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.cyvirel.chinamrt.R;
import com.cyvirel.chinamrt.bmp.BitmapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void startShowsTheMapScreen() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        String[] titles = activity.getResources().getStringArray(R.array.maptype_mrt);
        BitmapFragment fragment = (BitmapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        assertEquals(View.VISIBLE, fragment.imageView.getVisibility());
        assertTrue(fragment.imageView.isShown());
        assertTrue(activity.getSupportActionBar().getTitle().toString().endsWith(titles[BitmapFragment.mapType]));
        ListView menu = activity.findViewById(R.id.lv_menu);
        assertEquals(titles.length, menu.getAdapter().getCount());
        // The check uses endsWith rather than equals, because a row's text may carry a mark in
        // front of its title.
        for (int i = 0; i < titles.length; i++)
            assertTrue(((String) menu.getAdapter().getItem(i)).endsWith(titles[i]));
    }
}
