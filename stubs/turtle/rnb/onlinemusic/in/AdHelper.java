package turtle.rnb.onlinemusic.in;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the banner-ad service, which is not part of this app. It shows no ads: load hides
 * the screen's ad container, so the screen looks the same as with no ad loaded.
 */
final class AdHelper {

    /** The container may be null when the layout has none. */
    static void load(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /** The ad service would resume its banner here on restart; without it there is nothing to resume. */
    static void resume() {
    }
}
