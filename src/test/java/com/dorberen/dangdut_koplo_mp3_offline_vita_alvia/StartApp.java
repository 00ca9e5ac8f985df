/*
 * Starts Audioplayer_Main through MainScreenTest and prints its title and the text of each grid
 * cell. It then pauses, stops and destroys the activity and settles the host so pending work ends
 * within the run.
 */
package com.dorberen.dangdut_koplo_mp3_offline_vita_alvia;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app here (README.md): the launcher Audioplayer_Main under Robolectric, taken through
 * its life cycle, printing what its screen shows. Not a test; run it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainScreenTest screens = new MainScreenTest();
        ActivityController<Audioplayer_Main> main = screens.start();
        System.out.println(main.get().getTitle());
        RecyclerView grid = MainScreenTest.grid(main.get());
        // Only the rows that RecyclerView has laid out are printed, which can be fewer than all
        // items, and each cell is cast to a TextView.
        for (int i = 0; i < grid.getChildCount(); i++)
            System.out.println("  " + ((TextView) grid.getChildAt(i)).getText());
        main.pause().stop().destroy();
        screens.host.settle();
    }
}
