package com.mivorio.dev634306.app653003;

import android.app.Activity;
import android.view.View;

/** Told by an ad network when it fails, so the next network can be tried. */
public interface FallbackListener {
    void resetFallbackIndex();

    void loadNextFallbackNetwork(Activity container, View view);
}
