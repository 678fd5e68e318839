package com.brivario.nissasabyan;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test (surefire's default patterns skip it): starts the player screen named by
 * -Dactivity under Robolectric, runs the services it starts, and prints the screen's title and
 * the titles it lists. See README.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // With -Dactivity unset, the name ends in "null" and ClassNotFoundException is thrown.
        Class<? extends Activity> type = Class.forName("com.brivario.nissasabyan." + System.getProperty("activity"))
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        Host.runStartedServices();
        System.out.println(activity.getTitle());
        RecyclerView grid = activity.findViewById(R.id.grid);
        // Only cells attached to the grid after layout are printed.
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println("  " + ((TextView) grid.getChildAt(i)).getText());
        }
    }
}
