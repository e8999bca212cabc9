package com.renremex.music.wahyudev;

/**
 * The resource ids that the app's own controls read, under the names those controls use.
 */
public final class LibraryR {
    private LibraryR() {
    }

    public static final class styleable {
        /**
         * AspectRatioImageView's attributes, in the order of the indexes it reads (see
         * res/values/attrs_aspect_ratio.xml).
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private styleable() {
        }
    }
}
