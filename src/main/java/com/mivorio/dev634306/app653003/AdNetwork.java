package com.mivorio.dev634306.app653003;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * An ad network FallbackManager can pick. By default it is unavailable, shows nothing and has
 * priority 0; on failure a network tells its listener, which tries the next one.
 */
public abstract class AdNetwork {
    FallbackListener listener;
    boolean fallbackEnabled;

    protected boolean isAvailable() {
        return false;
    }

    protected boolean canShowIn(Activity activity, View view) {
        return false;
    }

    public boolean showIn(Activity activity, ViewGroup container, int priority) {
        return false;
    }

    protected int getPriority() {
        return 0;
    }

    void onCreate(Activity activity) {
    }

    void onResume(Activity activity) {
    }

    void onPause(Activity activity) {
    }
}
