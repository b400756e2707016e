package com.cyrevik.kholafa2;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * The base of the audio screens: an AppCompatActivity with a toolbar, which asks the screen for
 * its layout and how its toolbar and navigation behave, and tells it the toolbar's colours.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Answers questions about an activity's theme.
     */
    public static class ActivityHelper {
        /** Whether the name of the activity's theme contains the given word, in any case. */
        public boolean hasTheme(Activity activity, String name) {
            try {
                int theme = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
                return theme != 0 && activity.getResources().getResourceEntryName(theme)
                        .toLowerCase(Locale.US).contains(name.toLowerCase(Locale.US));
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    private int toolbarTextColor;

    /** Sets the screen's layout, which holds a Toolbar with the id toolbar. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /** Whether the status bar takes the toolbar's colour. */
    protected abstract boolean getHandleCustomWindowColor();

    /** A detail screen can always go up to its parent. */
    protected abstract boolean isDetailActivity();

    /** The class names of the screens that up navigation may go to, the first one that exists. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract void onToolbarSwatchReady(int swatchColor, int toolbarTextColor);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    /**
     * Once the screen has made its views, tells it the toolbar's colours.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            int swatchColor = ThemeUtils.getColor(this, R.attr.colorPrimary);
            toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getSwatch(this,
                    ThemeUtils.getThemeResId(this, R.attr.toolbar_theme)));
            if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(swatchColor);
            }
            onToolbarSwatchReady(swatchColor, toolbarTextColor);
        }
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Finishes a screen's options menu: unless it keeps the icons' colours, they take the toolbar's
     * text colour.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean keepIconColors) {
        for (int i = 0; i < menu.size() && !keepIconColors && getSupportActionBar() != null; i++) {
            Drawable icon = menu.getItem(i).getIcon();
            if (icon != null) {
                icon.mutate().setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            for (String name : getParentClassNamesArray()) {
                try {
                    startActivity(new Intent(this, Class.forName(name)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    finish();
                    return true;
                } catch (ClassNotFoundException e) {
                    // Not in this app; try the next.
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
