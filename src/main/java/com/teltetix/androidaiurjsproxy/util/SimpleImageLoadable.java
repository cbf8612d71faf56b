/*
 * No-op ImageLoadable whose empty callbacks suit callers that ignore the loaded bitmap.
 */
package com.teltetix.androidaiurjsproxy.util;

import android.graphics.Bitmap;

public class SimpleImageLoadable implements ImageLoader.ImageLoadable {
    @Override
    public void onImageLoaded(Bitmap bitmap) {
    }

    @Override
    public void onImageLoaded(Bitmap bitmap, int pos) {

    }
}
