package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView.ScaleType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import print.io.imageloader.MyImageView;

/**
 * Loads images from http(s) URLs or local file paths into MyImageViews. Each load sets the view's
 * tag to its source; a result is shown only if the tag still names that source, so a view reused
 * for another image, or cancelled with cancelDisplay, never gets the old one. Decoding runs on a
 * small thread pool; views are set and callbacks run on the UI thread.
 */
public class ImageLoader {

    /**
     * Referer header sent by loadWithReferer; the photo host serves its files only with one.
     */
    public static final String REFERER = "https://photobucket.com";

    private static final String TAG = "ImageLoader";

    public interface LoadCallback {
        /**
         * @param success true when the image was set on the view
         */
        void onLoaded(boolean success);
    }

    /**
     * At most three loads run at once; the rest wait in the queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, TAG);
            // Pending loads must not keep the process alive.
            thread.setDaemon(true);
            return thread;
        }
    });

    // Decoded images by source and size, up to an eighth of the heap.
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // A 100x100 bitmap at 4 bytes per pixel counts as 40,000.
            return value.getByteCount();
        }
    };

    /**
     * Shows the placeholder with placeholderScaleType until the image, sized for about size pixels
     * on its longer side, is shown with scaleType.
     */
    public static void loadImage(Context context, String url, MyImageView view, ScaleType scaleType, int placeholderRes,
            ScaleType placeholderScaleType, int size, LoadCallback callback) {
        load(url, view, scaleType, placeholderRes, placeholderScaleType, size, null, null, callback);
    }

    /**
     * Like the other loadImage, keeping the view's scale type. A placeholder of 0 shows nothing.
     */
    public static void loadImage(Context context, String url, MyImageView view, int placeholderRes, int size, LoadCallback callback) {
        load(url, view, null, placeholderRes, null, size, null, null, callback);
    }

    public static void loadFromFile(Context context, String path, MyImageView view, int placeholderRes, int size, LoadCallback callback) {
        load(path, view, null, placeholderRes, null, size, null, null, callback);
    }

    public static void loadFromUrl(Context context, String url, MyImageView view, int placeholderRes, int size, LoadCallback callback) {
        load(url, view, null, placeholderRes, null, size, null, null, callback);
    }

    /**
     * Downloads with the header Authorization: Bearer and the token.
     */
    public static void loadWithToken(Context context, String url, MyImageView view, int placeholderRes, int size, OAuthToken token,
            LoadCallback callback) {
        // With no token, headerValue is null and no header is sent.
        String bearer = token != null ? "Bearer " + token.getToken() : null;
        load(url, view, null, placeholderRes, null, size, "Authorization", bearer, callback);
    }

    /**
     * Downloads with the header Referer: REFERER.
     */
    public static void loadWithReferer(Context context, String url, MyImageView view, int placeholderRes, int size,
            LoadCallback callback) {
        load(url, view, null, placeholderRes, null, size, "Referer", REFERER, callback);
    }

    /**
     * Forgets the view's pending load: its result will not be shown (its callback gets false).
     */
    public static void cancelDisplay(MyImageView view) {
        view.setTag(null);
    }

    /**
     * Decodes a local file reduced by the largest power of two that keeps its longer side at least
     * maxSize pixels; callers pass DisplayHelper.getLongestScreenSide. The listener is called on a loader thread. The
     * bitmap is not cached, so the caller may recycle it.
     */
    public static void loadBitmap(Context context, final String path, final int maxSize, final BitmapLoadListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap bitmap = decodeFile(path, maxSize, options);
                // Sample size is reported as 1 when decoding failed.
                listener.onLoaded(new LoadedBitmap(bitmap), bitmap != null ? options.inSampleSize : 1);
            }
        });
    }

    private static void load(final String source, final MyImageView view, final ScaleType scaleType, final int placeholderRes,
            final ScaleType placeholderScaleType, final int size, final String headerName, final String headerValue,
            final LoadCallback callback) {
        // Set first and synchronously, so an earlier load for this view no longer matches the tag.
        view.setTag(source);
        // A null or empty source shows the placeholder and reports false without decoding.
        if (StringUtils.isEmpty(source)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    show(source, view, null, scaleType, placeholderRes, placeholderScaleType, callback);
                }
            });
            return;
        }

        // The size is part of the key, so one image at two sizes is cached twice, as "a.jpg#200"
        // and "a.jpg#400".
        final String key = source + "#" + size;
        final Bitmap cached = cache.get(key);
        // A caller may have recycled a bitmap it got from a view (the sticker book does).
        if (cached != null && !cached.isRecycled()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    show(source, view, cached, scaleType, placeholderRes, placeholderScaleType, callback);
                }
            });
            return;
        }

        // This may run later, by which time the view can be waiting for another source.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (source.equals(view.getTag())) {
                    if (placeholderScaleType != null) {
                        view.setScaleType(placeholderScaleType);
                    }
                    // Set by resource id, so MyImageView keeps its loading view showing.
                    view.setImageResource(placeholderRes);
                }
            }
        });
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // On a loader thread: the download and decode stay off the UI thread.
                final Bitmap bitmap = decode(source, size, headerName, headerValue);
                if (bitmap != null) {
                    // Failed loads are not cached, so the next request tries again.
                    cache.put(key, bitmap);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        show(source, view, bitmap, scaleType, placeholderRes, placeholderScaleType, callback);
                    }
                });
            }
        });
    }

    /**
     * Shows the bitmap, or the placeholder when it is null, if the view still waits for source.
     */
    @SuppressWarnings("deprecation")
    private static void show(String source, MyImageView view, Bitmap bitmap, ScaleType scaleType, int placeholderRes,
            ScaleType placeholderScaleType, LoadCallback callback) {
        Object tag = view.getTag();
        // A null source matches only an empty tag.
        boolean current = source == null ? tag == null : source.equals(tag);
        if (current) {
            if (bitmap != null) {
                if (scaleType != null) {
                    view.setScaleType(scaleType);
                }
                view.setImageBitmap(bitmap);
            } else {
                if (placeholderScaleType != null) {
                    view.setScaleType(placeholderScaleType);
                }
                // A placeholder of 0 clears the image.
                view.setImageDrawable(placeholderRes != 0 ? view.getResources().getDrawable(placeholderRes) : null);
            }
        }
        if (callback != null) {
            // Called even when the view moved on, then with false.
            callback.onLoaded(current && bitmap != null);
        }
    }

    private static Bitmap decode(String source, int size, String headerName, String headerValue) {
        if (!source.startsWith("http://") && !source.startsWith("https://")) {
            String path = source.startsWith("file://") ? source.substring("file://".length()) : source;
            return decodeFile(path, size, new BitmapFactory.Options());
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
            // A slow server fails the load after 15 s to connect or 30 s without data.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (headerValue != null) {
                connection.setRequestProperty(headerName, headerValue);
            }
            try {
                // Any status but 200 counts as a failure and shows the placeholder.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    ConnectionErrorHandler.logWarning(TAG, "HTTP " + connection.getResponseCode() + " for " + source);
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    DisplayHelper.copyStream(in, bytes);
                } finally {
                    in.close();
                }
                // The body is kept in memory because the stream can be read once but is decoded
                // twice.
                byte[] data = bytes.toByteArray();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // First pass reads only the size, allocating no pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                options.inSampleSize = sampleSize(options, size);
                options.inJustDecodeBounds = false;
                return BitmapFactory.decodeByteArray(data, 0, data.length, options);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            ConnectionErrorHandler.logWarning(TAG, "Cannot load " + source + ": " + e);
            return null;
        }
    }

    /**
     * Decodes the file with the sample size for size left in options.inSampleSize; null if it
     * cannot be decoded.
     */
    private static Bitmap decodeFile(String path, int size, BitmapFactory.Options options) {
        // A missing path or a directory gives null without decoding.
        if (!new File(path).isFile()) {
            return null;
        }
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleSize(options, size);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The largest power of two that keeps the longer side at least size pixels (1 if size is 0).
     */
    private static int sampleSize(BitmapFactory.Options bounds, int size) {
        int longer = Math.max(bounds.outWidth, bounds.outHeight);
        int sample = 1;
        if (size > 0) {
            // Longer side 4000, size 1000: 2000 and 1000 still reach size, 500 does not, so the
            // sample is 4 and the side 1000.
            while (longer / (sample * 2) >= size) {
                sample *= 2;
            }
        }
        return sample;
    }

    private static void runOnUiThread(Runnable runnable) {
        // On the UI thread it runs at once, so the placeholder is set before load returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
