package com.mivorio.dev634306.app653003;

import android.view.View;

/** Finds the ad container for a network's priority inside an ad layout. */
final class ViewFinder {
    /** The view tagged with the priority, or the root itself for priority 0; null if none. */
    static View findView(View root, int priority) {
        View view = root.findViewWithTag(String.valueOf(priority));
        return view == null && priority == 0 ? root : view;
    }
}
