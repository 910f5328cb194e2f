package unnamed;

/**
 * Receives a bitmap decoded from a file, together with its sample size.
 */
public interface BitmapLoadListener {

    /**
     * @param bitmap holds the decoded bitmap, or null when the file could not be decoded
     * @param scale  the sample size the file was decoded with (2 = half width and height)
     */
    void onLoaded(LoadedBitmap bitmap, int scale);
}
