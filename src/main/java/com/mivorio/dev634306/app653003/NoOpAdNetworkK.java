package com.mivorio.dev634306.app653003;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Placeholder network that always reports unavailable, never shows, and has priority 0, so any
 * caller checking these results skips it.
 */
public final class NoOpAdNetworkK extends AdNetwork {
    @Override
    protected final boolean isAvailable() {
        return false;
    }

    @Override
    protected final boolean canShowIn(Activity container, View view) {
        return false;
    }

    @Override
    public final boolean showIn(Activity container, ViewGroup view, int priority) {
        return false;
    }

    @Override
    protected final int getPriority() {
        return 0;
    }
}
