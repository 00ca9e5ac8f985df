/*
 * Two static reads for the grid, both taken from the context on every call.
 */
package com.dorberen.dangdut_koplo_mp3_offline_vita_alvia;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * What ColumnGridLayoutManager reads: whether the grid fits its column count to the screen width
 * (the settings screen's checkbox, on by default), and the width that the requested columns fill.
 */
public final class ScreenUtils {

    static boolean shouldAdjustSpanCount(Context context) {
        // True when the preference was never set.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_adjust_span_count_key), true);
    }

    static int getTargetWidth(Context context) {
        // The dimension converted to whole pixels for the current display density.
        return context.getResources().getDimensionPixelSize(R.dimen.grid_target_width);
    }
}
