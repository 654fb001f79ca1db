package cloud.eltalio.kanikaracakuranmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads values from the activity's theme. */
final class ThemeHelper {
    private ThemeHelper() {
    }

    /** The resource the theme attribute points at (e.g. a style), 0 when it is not set. */
    static int getAttributeResourceId(Context context, int attr) {
        TypedValue tv = new TypedValue();
        // With resolveRefs true, a reference in the theme is followed to the value it ends at.
        if (context.getTheme().resolveAttribute(attr, tv, true)) {
            return tv.resourceId;
        }
        return 0;
    }

    /** The style's primary text colour, to be read with getColor. */
    static TypedArray obtainStyle(Context context, int styleResId) {
        // One attribute only, so index 0 of the returned array is textColorPrimary. The caller
        // must recycle it, e.g. through getColor.
        return context.obtainStyledAttributes(styleResId, new int[] { android.R.attr.textColorPrimary });
    }

    /** The colour at index 0 (COLOR_NOT_SET when absent); recycles the array. */
    static int getColor(TypedArray array) {
        if (array == null) {
            return AndromoActivity.COLOR_NOT_SET;
        }
        try {
            return array.getColor(0, AndromoActivity.COLOR_NOT_SET);
        } finally {
            // Recycled even when getColor throws; the array can't be read again after this.
            array.recycle();
        }
    }
}
