package turtle.rnb.onlinemusic.in;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the audio screens. Its onCreate has the screen set its layout through the no-argument
 * {@link #setContentView()} hook, so the screen can look up its views right after super.onCreate,
 * and it sets up the action bar of the theme. Once the screen's own onCreate has built its
 * controls, {@link #onToolbarSwatchReady(int, int)} hands it the toolbar's colours.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Sets the screen's layout; called by onCreate. */
    protected abstract void setContentView();

    /** The screen's title; the screens also call it where a view of the screen was logged. */
    protected abstract String getActivityTitleForAnalytics();

    /** The kind of screen ("Audio"); kept for the screens, no analytics service reads it. */
    protected abstract String getActivityTypeForAnalytics();

    /** Whether the screen colours the window itself; no screen does. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /** Whether the screen shows the action bar; the bar is hidden otherwise. */
    protected abstract boolean isToolbarEnabled();

    /** Class names of the screens that Up leads to, the first one declared in the manifest wins. */
    public abstract String[] getParentClassNamesArray();

    /** Whether the action bar shows the Up arrow. */
    protected abstract boolean isParentReachable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkUtils.init(getApplicationContext());
        setContentView();
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            if (isToolbarEnabled()) {
                bar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                bar.hide();
            }
        }
    }

    /**
     * Runs after the screen's onCreate (and onStart), so the screen's controls exist when they
     * take the toolbar's colours: its background (colorPrimary) and its title colour.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ActionBar bar = getSupportActionBar();
        int titleColor = (bar != null) ? ThemeUtils.getPrimaryColor(bar.getThemedContext()) : -1;
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), titleColor);
    }

    /**
     * Receives the toolbar's background colour and its title colour; -1 (opaque white) stands for
     * "no colour" in both. The screens colour their controls with them.
     */
    protected abstract void onToolbarSwatchReady(int color, int contrasting);

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Called by the screens' onCreateOptionsMenu(Menu) once they have inflated their own menu,
     * and returned from it. The flag asks for the base's own items; the screens all pass false
     * and the base has none, so the menu is simply shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The hook for an ad that loads late; the screens reload their banner in it. No ad service is
     * part of this app (see AdHelper), so nothing triggers a late load and the base adds nothing.
     */
    public void onDelayedAdLoad() {
    }

    /** The Up arrow leads to the first parent screen declared in the manifest. */
    @Override
    public Intent getSupportParentActivityIntent() {
        String parent = ParentChecker.findParent(this);
        return (parent != null) ? new Intent().setClassName(this, parent) : null;
    }

    /** Tells whether a screen has a parent screen that Up can go to. */
    public static class ParentChecker {

        /**
         * True when one of the screen's parent classes (getParentClassNamesArray) is another
         * activity declared in this app's manifest. style is the navigation style the screen asks
         * about; every screen passes the same one ("material", a toolbar with an Up arrow), so
         * the answer does not depend on it.
         */
        public boolean isReachable(Activity activity, String style) {
            return activity instanceof AndromoActivity && findParent((AndromoActivity)activity) != null;
        }

        static String findParent(AndromoActivity activity) {
            PackageManager pm = activity.getPackageManager();
            for (String name : activity.getParentClassNamesArray()) {
                if (name.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    pm.getActivityInfo(new ComponentName(activity, name), 0);
                    return name;
                } catch (PackageManager.NameNotFoundException e) {
                    // not one of this app's activities
                }
            }
            return null;
        }
    }
}
