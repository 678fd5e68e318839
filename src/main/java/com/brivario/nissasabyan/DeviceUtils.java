package com.brivario.nissasabyan;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts that ColumnGridLayoutManager sizes its columns by.
 */
final class DeviceUtils {

    private DeviceUtils() {
    }

    /** True when the screen layout size is large or more. */
    static boolean isTablet(Context context) {
        // The mask keeps only the size bits; screenLayout also packs other flags, such as long and
        // layout direction.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Size constants rise from small to xlarge, so xlarge screens count as tablets too.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The display width in pixels. */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
