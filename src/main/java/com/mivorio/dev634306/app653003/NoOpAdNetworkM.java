/*
 * An AdNetwork that never serves anything. Its availability, placement and show checks all return
 * false, and its priority is always 0.
 */
package com.mivorio.dev634306.app653003;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpAdNetworkM extends AdNetwork {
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
