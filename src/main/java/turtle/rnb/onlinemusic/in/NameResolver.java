package turtle.rnb.onlinemusic.in;

import android.content.Context;

/** The app's name, which the share text falls back to when there is no track to describe. */
final class NameResolver {

    /** The string resource of the app's label (android:label of the manifest's application). */
    static int resolveIndex(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The name for an index from resolveIndex. */
    static String resolve(Context context, int index) {
        return context.getString(index);
    }
}
