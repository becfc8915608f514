package com.mivorio.dev634306.app653003;

/** States of an interstitial ad, as InterstitialHelperBase.getState() reports them. */
final class State {
    static final int NONE = 0;
    static final int LOADING = 1;
    static final int LOADED = 2;
    static final int SHOWING = 3;
}
