/*
 * Resolves every activity this package declares for the MAIN/LAUNCHER intent and starts each one
 * in Robolectric with that intent. After each start it lets the host's queued work finish, then
 * prints the screen's action bar title, its list rows with activated rows marked ">", and the
 * player control line. The server from Host.startServer is stopped at the end, but only when one
 * was returned.
 */
package turtle.rnb.onlinemusic.in;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import server.StreamServer;

/**
 * Starts the app in its host: opens each launcher activity of the manifest in Robolectric, as the
 * launcher would, and prints what the screen shows. Run: mvn -B test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        StreamServer server = Host.startServer();
        Host host = new Host();
        // setPackage restricts the query to this app's own launcher activities.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(main, 0)) {
            // Copying main keeps its action and category and pins the exact component; NEW_TASK
            // matches a start that comes from outside any activity.
            Intent intent = new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // setup() takes the activity through create, start and resume and makes it visible
            // before it is read.
            Activity screen = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent)
                    .setup().get();
            // Runs the host after setup so the printed views reflect whatever the started screen
            // queued while starting.
            host.run();
            print(screen);
        }
        if (server != null) {
            server.stop();
        }
    }

    private static void print(Activity screen) {
        // The cast assumes every launcher activity is an AppCompatActivity with a support action
        // bar.
        System.out.println("== " + screen.getClass().getSimpleName() + ": "
                + ((AppCompatActivity)screen).getSupportActionBar().getTitle());
        for (View row : Host.rows(screen)) {
            System.out.println("   " + (row.isActivated() ? "> " : "  ")
                    + ((TextView)row.findViewById(R.id.title)).getText());
        }
        // Pause takes precedence over play when both are visible, and "-" is printed when neither
        // is.
        System.out.println("   controls: " + text(screen, R.id.track_title) + " [" + text(screen, R.id.time_current)
                + " / " + text(screen, R.id.time_total) + "] "
                + (shown(screen, R.id.pause) ? "pause" : shown(screen, R.id.play) ? "play" : "-"));
    }

    private static String text(Activity screen, int id) {
        TextView view = screen.findViewById(id);
        // An absent view yields an empty string, so a screen without these controls still prints a
        // line.
        return view == null ? "" : view.getText().toString();
    }

    private static boolean shown(Activity screen, int id) {
        View view = screen.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }
}
