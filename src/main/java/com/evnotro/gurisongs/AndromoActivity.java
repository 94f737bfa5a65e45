/*
 * Gives the app's audio screens one start-up sequence: onCreate has the subclass put up its
 * content, then sets up the support action bar. The bar is hidden when isToolbarEnabled is false;
 * otherwise Up is shown only when getParentComponent resolves a parent. onPostCreate reads the
 * theme's colorPrimary for onToolbarSwatchReady and queues onDelayedAdLoad behind the current
 * main-thread work. Up's target comes from the same parent lookup, which tries the names from
 * getParentClassNamesArray in order against this app's package.
 */
package com.evnotro.gurisongs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the audio screens. onCreate puts up the screen's content through the setContentView()
 * hook before the subclass looks up its views, shows Up when a parent screen can be reached, and
 * hands the toolbar colour to onToolbarSwatchReady once the content is up.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Decides whether Up can reach a parent: true when a class named by the activity's
     * getParentClassNamesArray() is an activity of this app.
     */
    public static class ParentNavigation {
        public boolean isReachable(Activity activity, String flavor) {
            // Any screen that is not an AndromoActivity counts as unreachable.
            return activity instanceof AndromoActivity
                    && ((AndromoActivity) activity).getParentComponent() != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hook runs before getSupportActionBar, so a toolbar it installs with
        // setSupportActionBar is the bar set up below.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        // A theme without an action bar gives null, and then neither Up nor hiding applies.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedArray colors = obtainStyledAttributes(new int[] {R.attr.colorPrimary});
        // getColor yields -1 when the theme has no colorPrimary; the text colour passed on is
        // always -1.
        int toolbarColor = colors.getColor(0, -1);
        colors.recycle();
        onToolbarSwatchReady(toolbarColor, -1);
        // Posting to the decor view defers the call until the main thread has finished the current
        // start-up work.
        getWindow().getDecorView().post(this::onDelayedAdLoad);
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /** Called once the screen is up, when a late ad may be loaded. */
    public void onDelayedAdLoad() {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Puts up the screen's content view. */
    protected abstract void setContentView();

    protected boolean isParentReachable() {
        return getParentComponent() != null;
    }

    /**
     * Empty by default, so a screen that does not override this has no parent and no Up arrow.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** The toolbar colour is known; -1 stands for none. */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasOwnItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        ComponentName parent = getParentComponent();
        // CLEAR_TOP returns to a parent already in the task by finishing the screens above it;
        // null means there is no Up target.
        return parent == null ? null
                : new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    private ComponentName getParentComponent() {
        for (String className : getParentClassNamesArray()) {
            ComponentName component = new ComponentName(this, className);
            try {
                getPackageManager().getActivityInfo(component, 0);
                return component;
            } catch (PackageManager.NameNotFoundException e) {
                // not an activity of this app; try the next name
            }
        }
        return null;
    }
}
