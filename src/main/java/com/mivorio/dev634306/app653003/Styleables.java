package com.mivorio.dev634306.app653003;

/** Attribute sets of the app's custom views (res/values/attrs_shell.xml). */
public final class Styleables {
    public static final class AppStyleables {
        /** 0: duration. */
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
        /** 0: tint. */
        public static final int[] TintableImageView = R.styleable.TintableImageView;
        /** 0: adjust flags, 1: ancestor, 2: width ratio, 3: height ratio. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
