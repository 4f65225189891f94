/*
 * Base activity for the stations. onCreate installs the subclass's layout and turns its toolbar
 * into the action bar or hides it. onPostCreate reads the theme's primary colour, tints the status
 * bar if asked and passes the colour on. The first onResume queues a one-off delayed-ad hook, and
 * Up starts the first parent class that resolves, then finishes.
 */
package com.mivorio.dev516441.app520548;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * The stations' base: sets the station's content view and its toolbar, hands the toolbar's colour to the
 * station, and leads Up to the station's parent (the first reachable activity it names)
 */
public abstract class MivorioActivity extends Activity {

    /**
     * Set on the first resume, so the delayed-ad hook is queued once per activity instance and not
     * on every return to the foreground.
     */
    private boolean delayedAdLoaded;

    /**
     * Tells whether an activity's parent, named by its class, is an activity of this app
     */
    public static class ParentChecker {
        /**
         * The theme argument is ignored; the answer is true as soon as any of the activity's
         * parent class names resolves to an activity.
         */
        public boolean isReachable(MivorioActivity activity, String theme) {
            return getParentIntent(activity) != null;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    protected abstract void setContentView();

    public void onDelayedAdLoad() {
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Final, so subclasses hand over retained state through
        // onRetainCustomNonConfigurationInstance, which returns null unless overridden.
        return onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the toolbar lookup, which searches the layout the subclass installs
        // here; a layout without R.id.toolbar skips all toolbar setup.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setActionBar(toolbar);
                getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                toolbar.setVisibility(Toolbar.GONE);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedArray a = obtainStyledAttributes(new int[]{android.R.attr.colorPrimary});
        // -1 is the fallback when the theme defines no colorPrimary and leaves the status bar
        // untouched; the subclass still receives the value, with -1 as the text colour.
        int toolbarColor = a.getColor(0, -1);
        a.recycle();
        if (getHandleCustomWindowColor() && toolbarColor != -1) {
            getWindow().setStatusBarColor(toolbarColor);
        }
        onToolbarSwatchReady(toolbarColor, -1);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!delayedAdLoaded) {
            delayedAdLoaded = true;
            // Posting to the decor view runs the hook on a later pass of the main thread's queue,
            // after onResume has returned.
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    onDelayedAdLoad();
                }
            });
        }
    }

    public void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAll) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent parent = getParentIntent(this);
            if (parent != null) {
                // CLEAR_TOP drops the activities above an existing parent instance; this activity
                // finishes even when no parent resolves, so Up then just closes it.
                startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private static Intent getParentIntent(MivorioActivity activity) {
        // Names are tried in array order and the first one the package manager resolves wins; an
        // empty array or no match gives null.
        for (String className : activity.getParentClassNamesArray()) {
            Intent intent = new Intent().setClassName(activity, className);
            if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                return intent;
            }
        }
        return null;
    }
}
