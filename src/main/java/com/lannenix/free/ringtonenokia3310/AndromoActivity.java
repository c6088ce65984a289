package com.lannenix.free.ringtonenokia3310;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the app's screens: sets the content view through the setContentView() hook, sets up
 * the toolbar and offers the app's menu entry that opens the store page.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity has a parent screen it can navigate up to.
     */
    public static class ParentChecker {

        public boolean isReachable(Activity activity, String theme) {
            if (activity instanceof AndromoActivity) {
                for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    try {
                        if (Activity.class.isAssignableFrom(Class.forName(className))) {
                            return true;
                        }
                    } catch (ClassNotFoundException e) {
                        // Not part of this app, so not reachable.
                    }
                }
            }
            return false;
        }
    }

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Sets the content view of the screen; called from onCreate.
     */
    protected abstract void setContentView();

    protected abstract boolean isParentReachable();

    /**
     * Called once the toolbar's colours are known. -1 means no colour.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), toolbarTheme != 0
                ? ThemeUtils.getTextColor(ThemeUtils.getStyledContext(this, toolbarTheme)) : -1);
    }

    void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Adds the app's own entries to a screen's options menu.
     *
     * @param hideStoreLink true to leave out the store link entry
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideStoreLink) {
        if (!hideStoreLink) {
            menu.add(Menu.NONE, R.id.store_link, Menu.CATEGORY_SECONDARY, R.string.store_link);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.store_link) {
            new Market115695().runIntent(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
