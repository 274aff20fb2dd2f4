package turtle.rnb.onlinemusic.in;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/** Reads values of the current theme. */
final class ThemeUtils {

    /** The resource id an attribute of the context's theme refers to, 0 when it has none. */
    static int getAttrResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /** The colour of an attribute of the context's theme, -1 (opaque white) when it has none. */
    static int getAttrColor(Context context, int attr) {
        return getColor(context, attr, -1);
    }

    /** The context with the given style applied as its theme. */
    static Context getStyle(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /** The primary text colour of the context's theme. */
    static int getPrimaryColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, -1);
    }

    /** The secondary text colour of the context's theme, fallback when it has none. */
    static int getSecondaryColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
