package com.solvodor.duview;

/**
 * The attribute arrays of the app's own custom views, under the names their views read them by.
 * Each array is the one aapt makes from values/screens.xml, where the attributes are declared in
 * the index order the views read them in.
 */
public final class Styleables {

    private Styleables() {
    }

    public static final class Styleable {
        /** mainImageSrc, rotateOnTouch, pressedImgSrc, pressedTextColor, buttonText, buttonTextColor, textVisibility. */
        public static final int[] MvpCustomImgButton = R.styleable.MvpCustomImgButton;

        private Styleable() {
        }
    }

    public static final class StyleableAttrs {
        /** progressMax, progressMin, progressValue, progressStrokeWidth, progressColor. */
        public static final int[] CircleProgressBar = R.styleable.CircleProgressBar;

        private StyleableAttrs() {
        }
    }
}
