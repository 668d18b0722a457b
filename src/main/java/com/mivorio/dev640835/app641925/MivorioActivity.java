package com.mivorio.dev640835.app641925;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens. A screen gives its content view, toolbar settings and parent classes
 * through the hooks below; the base sets the content view in onCreate, reports the toolbar colors
 * once the screen is created, shows the up button when a parent screen can be reached, and asks for
 * the delayed ad load once the screen shows.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /** Time between the screen showing and onDelayedAdLoad. */
    private static final long AD_LOAD_DELAY_MS = 1000L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            MivorioActivity.this.onDelayedAdLoad();
        }
    };
    private boolean adLoadRequested;
    /** Text color of the toolbar, 0 until onPostCreate resolves it. */
    private int toolbarTextColor;

    /**
     * Tells whether a screen's parent activities are declared in this app. A checker is shared by
     * the instances of a screen, so the answer is kept under the name the screen asks with.
     */
    public static class ParentChecker {
        private final Map<String, Boolean> answers = new HashMap<>();

        /**
         * True when one of the activity's parent class names, other than its own class, is an
         * activity of this package.
         */
        public boolean isReachable(final MivorioActivity activity, final String name) {
            Boolean reachable = this.answers.get(name);
            if (reachable == null) {
                reachable = firstParent(activity) != null;
                this.answers.put(name, reachable);
            }
            return reachable;
        }

        /** The first of the activity's parent class names that is another activity of this package, or null. */
        static String firstParent(final MivorioActivity activity) {
            final String[] parents = activity.getParentClassNamesArray();
            if (parents != null) {
                for (final String parent : parents) {
                    if (!parent.equals(activity.getClass().getName())) {
                        try {
                            activity.getPackageManager().getActivityInfo(new ComponentName(activity, parent), 0);
                            return parent;
                        } catch (final PackageManager.NameNotFoundException e) {
                            // not an activity of this app; try the next name
                        }
                    }
                }
            }
            return null;
        }
    }

    /** Sets the screen's layout; called from onCreate before the screen looks up its views. */
    protected abstract void setContentView();

    /**
     * Called once the toolbar colors are known: the theme's colorPrimary (or -1) and the toolbar's
     * text color (or -1).
     */
    protected abstract void onToolbarSwatchReady(int colorPrimary, int textColor);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True when the base colors the status bar with the toolbar color. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the activities this screen goes up to. */
    public abstract String[] getParentClassNamesArray();

    /** A detail screen goes up by finishing, back to the screen that opened it. */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Called once, a moment after the screen first shows, to load ads that wait for the screen. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView();
        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            if (!this.isToolbarEnabled()) {
                actionBar.hide();
            } else if (this.isDetailActivity() || this.isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int colorPrimary = ThemeAttrs.resolveColor(this, R.attr.colorPrimary);
        if (colorPrimary == 0) {
            colorPrimary = -1;
        }
        final int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.toolbarTextColor = ThemeAttrs.primaryOf(ThemeAttrs.themeOf(this, toolbarTheme));
        }
        if (colorPrimary != -1 && this.getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.getWindow().setStatusBarColor(colorPrimary);
        }
        this.onToolbarSwatchReady(colorPrimary, this.toolbarTextColor != 0 ? this.toolbarTextColor : -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!this.adLoadRequested) {
            this.adLoadRequested = true;
            this.handler.postDelayed(this.delayedAdLoad, AD_LOAD_DELAY_MS);
        }
    }

    @Override
    protected void onDestroy() {
        this.handler.removeCallbacks(this.delayedAdLoad);
        super.onDestroy();
    }

    public void setToolbarTitle(final int titleRes) {
        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        } else {
            this.setTitle(titleRes);
        }
    }

    /**
     * Finishes the options menu the screen has inflated; with tintIcons the item icons take the
     * toolbar's text color.
     */
    public boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean tintIcons) {
        if (tintIcons && this.toolbarTextColor != 0) {
            for (int i = 0; i < menu.size(); i++) {
                final Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    icon.mutate().setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up goes back to the opener on a detail screen, else to the first reachable parent.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        final String parent = this.isDetailActivity() ? null : ParentChecker.firstParent(this);
        if (parent != null) {
            this.startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        this.finish();
        return true;
    }
}
