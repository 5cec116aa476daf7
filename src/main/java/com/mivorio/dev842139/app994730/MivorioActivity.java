package com.mivorio.dev842139.app994730;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of every page but the splash screen. onCreate sets the page's layout through the
 * setContentView() hook and sets up the action bar; when the page is reachable, the action bar's
 * home button opens the list of pages named by getParentClassNamesArray() and starts the chosen
 * one. Once the page's own onCreate has run, onToolbarSwatchReady gets the action bar's colours.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * The page check of the "material" navigation: a page takes part when its own class is
     * among the pages it names.
     */
    public static class ActivityHelper {
        public boolean isReachable(Activity activity, String navigation) {
            return Arrays.asList(((MivorioActivity) activity).getParentClassNamesArray())
                    .contains(activity.getClass().getName());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the page's own onCreate, so the views it inflates there are in place.
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), ThemeUtils.resolveColor(
                    getSupportActionBar().getThemedContext(), android.R.attr.textColorPrimary));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            showPages();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Lists the pages under their manifest labels and starts the one chosen. */
    private void showPages() {
        final String[] classNames = getParentClassNamesArray();
        String[] labels = new String[classNames.length];
        PackageManager packageManager = getPackageManager();
        for (int i = 0; i < classNames.length; i++) {
            try {
                labels[i] = packageManager.getActivityInfo(new ComponentName(this, classNames[i]), 0)
                        .loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                labels[i] = classNames[i];
            }
        }
        new AlertDialog.Builder(this)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent().setClassName(MivorioActivity.this, classNames[which]));
                    }
                })
                .show();
    }

    /** Sets the page's layout; called by onCreate before it returns. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** The base adds no items of its own. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The action bar's background and title colours; -1 stands for no colour.
     */
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
    }

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    // No analytics service exists: nothing sends these names anywhere.
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Hook for a page's ads loaded after the page shows; the ad stand-in shows none. */
    public void onDelayedAdLoad() {
    }
}
