/*
 * Holds the bitmap ImageLoader.loadBitmap decoded, which is null when the file could not be
 * decoded.
 */
package unnamed;

import android.graphics.Bitmap;

/**
 * Result of ImageLoader.loadBitmap.
 */
public class LoadedBitmap {

    private final Bitmap bitmap;

    public LoadedBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
