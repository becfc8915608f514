package com.mivorio.dev634306.app653003;

/**
 * Stand-in for the outside analytics SDK: one shared instance that sends nothing anywhere.
 */
final class TrackingManager {
    static final class Holder {
        static final TrackingManager INSTANCE = new TrackingManager();
    }

    /** Would report a screen view of this type; the stand-in drops it. */
    void trackScreen(String screenType) {
    }
}
