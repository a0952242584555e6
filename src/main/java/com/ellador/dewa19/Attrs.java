package com.ellador.dewa19;

/**
 * The app's styleable attribute arrays (res/values/attrs.xml), by view.
 */
public final class Attrs {
    private Attrs() {
    }

    public static final class Styleable {
        /**
         * Indices: 0 aspectMode, 1 aspectRatioHeight, 2 aspectRatioRelativeTo, 3 aspectRatioWidth.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
