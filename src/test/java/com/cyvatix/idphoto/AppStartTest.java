/*
 * Starts MainActivity through create, start and resume under Robolectric. It then checks that
 * application start-up set the static context and a DAO, and that the home buttons are visible.
 */
package com.cyvatix.idphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsOnHomeScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNotNull(MyApplication.mContext);
        assertNotNull(MyApplication.getInstances().getDaoSession().getOrderLocalItemDao());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_pick).getVisibility());
        // isShown, unlike the visibility flag, also requires every ancestor to be visible.
        assertTrue(activity.findViewById(R.id.main_mine).isShown());
    }
}
