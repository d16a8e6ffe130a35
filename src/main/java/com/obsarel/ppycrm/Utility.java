package com.obsarel.ppycrm;

import android.graphics.Bitmap;

public class Utility {
    /**
     * Scales the bitmap to exactly width x height (the label size), ignoring its aspect ratio.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
