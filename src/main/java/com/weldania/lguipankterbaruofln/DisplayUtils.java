package com.weldania.lguipankterbaruofln;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * What the track grid fits its columns to.
 */
final class DisplayUtils
{
    private DisplayUtils()
    {
    }

    /**
     * Whether the grid may raise its column count for a wider view (the adjust_columns setting).
     */
    static boolean shouldAdjustColumns(Context context)
    {
        return context.getResources().getBoolean(R.bool.adjust_columns);
    }

    /**
     * The width in pixels that the requested column count is meant for: the screen's width when
     * upright, its shorter side.
     */
    static int getReferenceWidth(Context context)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
