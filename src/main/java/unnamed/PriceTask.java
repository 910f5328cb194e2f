package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import print.io.PIO;
import print.io.beans.Country;
import print.io.beans.Currency;
import print.io.beans.cart.CartItem;
import print.io.beans.cart.OrderPriceResult;
import print.io.beans.productvariants.Address;
import print.io.beans.productvariants.Order;
import print.io.beans.productvariants.OrderItem;
import print.io.beans.productvariants.Payment;
import print.io.network.RestClient;

/**
 * Prices the cart's items with the server for the saved country and currency and the promo code,
 * for the review screen (ActivityShipmentReview reads the result with get()).
 */
public class PriceTask extends AsyncTask<Void, Void, OrderPriceResult> {

    private final List<CartItem> items;
    private final Context context;

    public PriceTask(List<CartItem> items, Context context) {
        // A copy, so the cart may change while the estimate runs
        this.items = new ArrayList<CartItem>(items);
        // Application context, so the task holds no activity while it runs.
        this.context = context.getApplicationContext();
    }

    /**
     * @return the estimate, or null when it could not be had
     */
    @Override
    protected OrderPriceResult doInBackground(Void... params) {
        // With no saved country or currency there is nothing to price against, and the task
        // returns null.
        Country country = Country.fromJsonString(DisplayHelper.getPreferences(context).getString("country", ""));
        Currency currency = Currency.fromJsonString(DisplayHelper.getPreferences(context).getString("currency", ""));
        if (country == null || currency == null) {
            return null;
        }
        try {
            List<OrderItem> orderItems = new ArrayList<OrderItem>();
            for (CartItem item : items) {
                // Each cart line becomes one order item with its quantity and SKU.
                orderItems.add(new OrderItem(item.getQuantity(), item.getProductVariant().getSku(), 1, null));
            }
            // Pricing needs only the country, so the address carries just its code.
            Address address = new Address(new JSONObject().put("CountryCode", country.getCode()));
            Payment payment = new Payment(new JSONObject().put("CurrencyCode", currency.getCode()));
            Order order = new Order(address, null, orderItems, payment, "android", false, "", PIO.getPromoCode());

            // A one-element array, so the anonymous callback can store the answer.
            final OrderPriceResult[] result = new OrderPriceResult[1];
            // Run on this background thread: the callback has filled result when run() returns
            RestClient.priceEstimate(context, order, new ResponseCallback<OrderPriceResult>() {
                @Override
                public void onResponse(boolean success, boolean valid, int errorType, OrderPriceResult data) {
                    // An unreachable server or an error answer leaves the result null.
                    result[0] = success && valid ? data : null;
                }
            }).run();
            return result[0];
        } catch (JSONException e) {
            // Building the request JSON failed, so there is no estimate.
            e.printStackTrace();
            return null;
        }
    }
}
