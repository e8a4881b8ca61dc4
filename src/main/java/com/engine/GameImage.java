package com.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * A picture decoded from PNG bytes. GameGraphics draws its bitmap. A picture that cannot be
 * decoded, or has been recycled, has no bitmap and a size of 0 by 0.
 */
public final class GameImage {
    public Bitmap bitmap;

    public GameImage(byte[] data, int offset, int length) {
        bitmap = BitmapFactory.decodeByteArray(data, offset, length);
    }

    public final int getWidth() {
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    public final int getHeight() {
        return bitmap == null ? 0 : bitmap.getHeight();
    }

    public final void recycle() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
