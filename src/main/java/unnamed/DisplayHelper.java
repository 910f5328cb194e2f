package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import print.io.Constants;
import print.io.PIO;
import print.io.beans.CustomizeProduct;
import print.io.beans.cart.CartItem;

/**
 * Screen, keyboard, preference, file and view helpers used across the screens.
 */
public class DisplayHelper {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Height of the status bar in pixels, or 0 when the system does not say.
     */
    public static int getStatusBarHeight(Activity activity) {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the resource is absent, hence the 0 result.
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * The longest side of the screen in pixels. ImageLoader.loadBitmap decodes photos down to about
     * this size.
     */
    public static int getLongestScreenSide(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Hides the soft keyboard shown for any of the views. Null views are skipped.
     */
    public static void hideKeyboard(Activity activity, View... views) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService may return null; nothing is hidden then.
        if (imm == null || views == null) {
            return;
        }
        for (View view : views) {
            if (view != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Shows the message in an InformationDialog. A null title shows no title; the callback (may be
     * null) runs when the dialog closes.
     */
    public static void showMessage(FragmentActivity activity, String message, String title, InformationDialog.Callback callback) {
        InformationDialog dialog = new InformationDialog();
        dialog.setMessage(message);
        dialog.setTitle(title);
        dialog.setCallback(callback);
        dialog.show(activity.getSupportFragmentManager(), InformationDialog.class.getName());
    }

    /**
     * The SDK's preferences (Constants.SHARED_PREFERENCES).
     */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(Constants.SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Reads a parcel written by writeParcel from the app's files, positioned at its start.
     *
     * @return the parcel, or null when the file is absent or cannot be read
     */
    public static Parcel readParcel(Context context, String fileName) {
        // Same folder openFileOutput writes to, so this finds files from writeParcel.
        File file = context.getFileStreamPath(fileName);
        if (!file.exists()) {
            return null;
        }
        try {
            InputStream in = new FileInputStream(file);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                copyStream(in, bytes);
            } finally {
                // Closed in finally, so a failed copy does not leave the file open.
                in.close();
            }
            byte[] data = bytes.toByteArray();
            // From Parcel.obtain; the caller recycles it when done.
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the position at the end; without this, reads would start past the
            // data.
            parcel.setDataPosition(0);
            return parcel;
        } catch (IOException e) {
            ConnectionErrorHandler.logError("DisplayHelper", "Cannot read " + fileName + ": " + e);
            return null;
        }
    }

    /**
     * Writes the parcel's bytes to a file in the app's files.
     *
     * @return true when the file was written
     */
    public static boolean writeParcel(Context context, String fileName, Parcel parcel) {
        try {
            // MODE_PRIVATE replaces any earlier contents of the file.
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                // marshall takes the whole parcel whatever its current position.
                out.write(parcel.marshall());
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            ConnectionErrorHandler.logError("DisplayHelper", "Cannot write " + fileName + ": " + e);
            return false;
        }
    }

    /**
     * Sets the font at the given assets path, when the host app has set one (empty means keep the
     * system font).
     */
    public static void applyFont(TextView view, String fontPathInAssets) {
        if (StringUtils.isNotEmpty(fontPathInAssets)) {
            view.setTypeface(PIO.getFont(fontPathInAssets));
        }
    }

    /**
     * getDrawable(int) is deprecated; the warning is suppressed for both branches.
     */
    @SuppressWarnings("deprecation")
    public static void setViewBackground(View view, int drawableRes) {
        // View.setBackground exists from API 16; the SDK runs from API 14.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(view.getContext().getResources().getDrawable(drawableRes));
        } else {
            view.setBackgroundDrawable(view.getContext().getResources().getDrawable(drawableRes));
        }
    }

    public static void setBackgroundResource(View view, int drawableRes) {
        view.setBackgroundResource(drawableRes);
    }

    /**
     * Unlike hideKeyboard, a null view here throws.
     */
    public static void setBackgroundColor(int color, View... views) {
        for (View view : views) {
            view.setBackgroundColor(color);
        }
    }

    public static int dpToPx(Context context, int dp) {
        // Rounded to nearest: 3dp at density 1.5 is 4.5, giving 5 pixels.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static boolean isValidEmail(String email) {
        // A null address is invalid rather than an error.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Copies until the end of the input. Neither stream is closed.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    public static void logMatrix(Matrix matrix, String label) {
        // A Matrix holds nine values, a 3x3 grid row by row.
        float[] values = new float[9];
        matrix.getValues(values);
        ConnectionErrorHandler.log(label + " " + Arrays.toString(values));
    }

    /**
     * Prepares an editor's intent before its extras go on to image upload, which then passes them
     * back to the editor with the new "photos" bundle.
     * <ul>
     * <li>An editor opened from the cart has its product only inside "cart_item"; image upload picks
     * the editor by "product", so product and variant are copied out. The cart item stays, so the
     * edited item is still replaced in the cart.</li>
     * <li>The photo-book editor adds one subimage per photo to the customize product it was given.
     * The extra gets copies without subimages, so the editor rebuilds them from "photos" and photos
     * deselected in image upload do not come back. Copies, because the editor's threads may still
     * use the originals.</li>
     * </ul>
     */
    public static void processIntentExtras(Intent intent) {
        CartItem cartItem = intent.getParcelableExtra("cart_item");
        if (cartItem != null) {
            // An extra already set wins; only missing ones are filled from the cart item.
            if (!intent.hasExtra("product")) {
                intent.putExtra("product", cartItem.getProduct());
            }
            if (!intent.hasExtra("product_variant")) {
                intent.putExtra("product_variant", cartItem.getProductVariant());
            }
        }
        ArrayList<CustomizeProduct> customizeProducts = intent.getParcelableArrayListExtra("customize_products_parcelable_array");
        if (customizeProducts != null) {
            ArrayList<CustomizeProduct> copies = new ArrayList<CustomizeProduct>();
            for (CustomizeProduct customizeProduct : customizeProducts) {
                Parcel parcel = Parcel.obtain();
                customizeProduct.writeToParcel(parcel, 0);
                // Writing left the position at the end; reading must start at 0.
                parcel.setDataPosition(0);
                CustomizeProduct copy = CustomizeProduct.CREATOR.createFromParcel(parcel);
                // Recycled once the copy is read, since the copy no longer needs the parcel.
                parcel.recycle();
                // Only the copy loses its subimages; the originals keep theirs.
                copy.getSubimages().clear();
                copies.add(copy);
            }
            // Replaces the extra under the same key, so the editor gets the copies back.
            intent.putParcelableArrayListExtra("customize_products_parcelable_array", copies);
        }
    }
}
