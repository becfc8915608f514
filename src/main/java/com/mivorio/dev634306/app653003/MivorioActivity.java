package com.mivorio.dev634306.app653003;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.Window;

/**
 * Base of every screen: the toolbar (the theme's action bar) with its title and Up to the parent
 * screen, the hooks the screens override, and the ad networks' lifecycle through FallbackManager.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether the parent screen can be reached with Up in the given look: the "material"
     * look shows Up in its toolbar from API 21 on.
     */
    public static class ParentChecker {
        public boolean isReachable(Context context, String look) {
            return !"material".equals(look) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        }
    }

    /** Sets the screen's layout; called from onCreate, so the views exist once super.onCreate returns. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (!isToolbarEnabled()) {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        FallbackManager.dispatchCreate(this);
    }

    /** Runs after the subclass's onCreate; no swatch colours are picked here, so both are -1. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        FallbackManager.dispatchResume(this);
        TrackingManager.Holder.INSTANCE.trackScreen(getActivityTypeForAnalytics());
    }

    @Override
    protected void onPause() {
        super.onPause();
        FallbackManager.dispatchPause(this);
    }

    /** Up goes to the first of getParentClassNamesArray(). */
    @Override
    public Intent getSupportParentActivityIntent() {
        String[] parents = getParentClassNamesArray();
        return parents.length > 0 ? new Intent().setClassName(this, parents[0]) : super.getSupportParentActivityIntent();
    }

    /** The screens add their own items first; the base adds none (extraItems is always false). */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean extraItems) {
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return getParentClassNamesArray().length > 0;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** -1 means no colour. */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }
}
