/*
 * On a wide configuration (1024dp by 768dp) it checks three things: that the main screen's
 * settings menu item opens SettingsActivity, that clicking its first preference flips
 * ScreenUtils.shouldAdjustSpanCount, and that after a restart the main grid has more than
 * Audioplayer_Main.COLUMNS columns only while that setting is on. MainScreenTest supplies the
 * activity start, the Host and the column count.
 */
package com.dorberen.dangdut_koplo_mp3_offline_vita_alvia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp")
public class SettingsTest {
    private final MainScreenTest screens = new MainScreenTest();

    @Test
    public void theMenuOpensTheSettingsWhoseCheckboxDecidesWhetherTheGridWidens() {
        ActivityController<Audioplayer_Main> main = screens.start();
        // By default the wide screen already gets more columns than the base count, so the first
        // click below turns the setting off.
        assertTrue(MainScreenTest.columns(main.get()) > Audioplayer_Main.COLUMNS);
        shadowOf(main.get()).clickMenuItem(R.id.menu_settings);
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        // Settles before reading the preference list's first row, the span-count checkbox.
        screens.host.settle();
        RecyclerView list = ((PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).getListView();
        TextView title = list.getChildAt(0).findViewById(android.R.id.title);
        assertEquals(settings.getString(R.string.pref_adjust_span_count_title), title.getText().toString());
        // The long preference title must be allowed to wrap onto more than one line.
        assertFalse(title.isSingleLine());

        // Clicks off, then on again; the main activity is restarted each time so the new setting
        // decides its column count.
        for (boolean adjust : new boolean[] {false, true}) {
            list.getChildAt(0).performClick();
            assertEquals(adjust, ScreenUtils.shouldAdjustSpanCount(settings));
            main.pause().stop().restart().resume();
            screens.host.settle();
            assertEquals(adjust, MainScreenTest.columns(main.get()) > Audioplayer_Main.COLUMNS);
        }
    }
}
