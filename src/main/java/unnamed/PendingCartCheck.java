package unnamed;

import android.content.Context;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import print.io.PIO;
import print.io.beans.Country;
import print.io.beans.Currency;
import print.io.beans.ProductVariants;
import print.io.beans.cart.CartItem;
import print.io.beans.cart.ShoppingCart;
import print.io.beans.productvariants.ProductVariant;
import print.io.network.RestClient;

/**
 * Checks the cart's items against the server for the saved country and currency, in the
 * background, and drops the items no longer sold (their variant's SKU is no longer among the
 * product's variants). The result goes to the callback: success false when the server could not
 * be reached, valid false when it answered an error; else data true with errorType -1 when items
 * were removed, data false when nothing changed. A result that arrives before a callback is set
 * waits for it.
 */
public class PendingCartCheck {

    /**
     * All the fields below are read and written only under the class lock.
     */
    private static boolean running;
    private static ResponseCallback<Boolean> callback;

    // The result waiting for a callback
    private static boolean hasResult;
    private static boolean resultSuccess;
    private static boolean resultValid;
    private static int resultErrorType;
    private static Boolean resultData;

    /**
     * Starts the check unless one is running or waiting to be delivered.
     */
    public static synchronized void start(Context context) {
        // A result not yet delivered also blocks a new check, so it is not replaced.
        if (running || hasResult) {
            return;
        }
        running = true;
        // The application context, so the thread holds on to no activity.
        final Context appContext = context.getApplicationContext();
        new Thread() {
            @Override
            public void run() {
                check(appContext);
            }
        }.start();
    }

    /**
     * @return true while the check runs or its result has not been delivered
     */
    public static synchronized boolean isPending() {
        return running || hasResult;
    }

    /**
     * Sets the callback (null clears it); a result that already arrived is delivered to it at once.
     */
    public static void setCallback(ResponseCallback<Boolean> newCallback) {
        boolean success, valid;
        int errorType;
        Boolean data;
        synchronized (PendingCartCheck.class) {
            callback = newCallback;
            if (newCallback == null || !hasResult) {
                return;
            }
            // Cleared before delivery, so each result is delivered once.
            hasResult = false;
            success = resultSuccess;
            valid = resultValid;
            errorType = resultErrorType;
            data = resultData;
        }
        // Outside the lock: the callback may call setCallback itself
        newCallback.onResponse(success, valid, errorType, data);
    }

    private static void check(Context context) {
        Country country = Country.fromJsonString(DisplayHelper.getPreferences(context).getString("country", ""));
        Currency currency = Currency.fromJsonString(DisplayHelper.getPreferences(context).getString("currency", ""));
        String language = DisplayHelper.getPreferences(context).getString("language", Locale.getDefault().getLanguage());
        ShoppingCart cart = PIO.getShoppingCart(context);
        // A copy, so removing items from the cart does not change the list being walked.
        List<CartItem> items = new ArrayList<CartItem>(cart.getItems());
        if (country == null || currency == null) {
            // Nothing to check against before a country is chosen
            finish(true, true, 0, false);
            return;
        }

        // The SKUs each product of the cart is sold with now
        final Map<Integer, Set<String>> skusByProduct = new HashMap<Integer, Set<String>>();
        // An array so the callback below can write to it.
        final int[] failure = new int[2]; // [0]: 1 unreachable, 2 error answer; [1]: HTTP status
        for (CartItem item : items) {
            final int productId = item.getProductId();
            // One request per product, however many items share it.
            if (skusByProduct.containsKey(productId)) {
                continue;
            }
            // Run on this thread: the callback has filled the map when run() returns
            RestClient.getProductVariants(context, productId, country.getCode(), currency.getCode(), language,
                    new ResponseCallback<ProductVariants>() {
                        @Override
                        public void onResponse(boolean success, boolean valid, int errorType, ProductVariants data) {
                            Set<String> skus = new HashSet<String>();
                            if (!success) {
                                failure[0] = 1;
                            } else if (valid) {
                                for (ProductVariant variant : data.getProductVariants()) {
                                    skus.add(variant.getSku());
                                }
                            } else if (errorType != HttpURLConnection.HTTP_NOT_FOUND) {
                                // 404: the product is not sold any more, so none of its SKUs is
                                failure[0] = 2;
                                failure[1] = errorType;
                            }
                            // After a 404 the set stays empty, so every item of that product is
                            // removed below.
                            skusByProduct.put(productId, skus);
                        }
                    }).run();
            if (failure[0] != 0) {
                // success is false only when unreachable; an error answer is success true, valid
                // false.
                finish(failure[0] == 2, false, failure[1], null);
                return;
            }
        }

        boolean removed = false;
        for (CartItem item : items) {
            ProductVariant variant = item.getProductVariant();
            // Items without a variant are kept; every product has an entry, as each was queried
            // above.
            if (variant != null && !skusByProduct.get(item.getProductId()).contains(variant.getSku())) {
                cart.removeItem(item);
                removed = true;
            }
        }
        if (removed) {
            // Saved only when something changed.
            PIO.saveShoppingCart(context);
        }
        // -1 marks that items were removed.
        finish(true, true, removed ? -1 : 0, removed);
    }

    private static void finish(boolean success, boolean valid, int errorType, Boolean data) {
        ResponseCallback<Boolean> target;
        synchronized (PendingCartCheck.class) {
            running = false;
            target = callback;
            if (target == null) {
                hasResult = true;
                resultSuccess = success;
                resultValid = valid;
                resultErrorType = errorType;
                resultData = data;
                return;
            }
        }
        // Called on the check's own thread, outside the lock.
        target.onResponse(success, valid, errorType, data);
    }
}
