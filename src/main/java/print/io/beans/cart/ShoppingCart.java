package print.io.beans.cart;

import android.os.Parcel;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's cart: its items and the coupon discount of the last price estimate. PIO keeps it in
 * a file as a parcel; a cart kept in the preferences ("shopping_cart") is the JSON of
 * {@link #toJson()}: {"Items":[CartItem JSON...],"DiscountAmount":number}.
 */
public class ShoppingCart {

	private ArrayList<CartItem> items = new ArrayList<CartItem>();
	private double discountAmount;

	public ShoppingCart() {
	}

	/**
	 * Reads what {@link #writeToParcel(Parcel, int)} wrote.
	 */
	public ShoppingCart(Parcel in) {
		items = in.createTypedArrayList(CartItem.CREATOR);
		// A file cut short reads as null items; PIO.loadShoppingCart turns this into an empty cart.
		if (items == null || items.contains(null)) {
			throw new IllegalArgumentException("The saved cart is incomplete");
		}
		// Read after the items, matching writeToParcel. It is not reached when the items are
		// incomplete.
		discountAmount = in.readDouble();
	}

	/**
	 * Reads the JSON of {@link #toJson()}; "" or text that is not a cart gives an empty cart.
	 */
	public ShoppingCart(String json) {
		// null is treated like "": parsing is skipped, leaving no items and no discount.
		if (json == null || json.length() == 0) {
			return;
		}
		try {
			JSONObject cart = new JSONObject(json);
			JSONArray array = cart.optJSONArray("Items");
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					items.add(new CartItem(array.getJSONObject(i)));
				}
			}
			discountAmount = cart.optDouble("DiscountAmount", 0);
		} catch (JSONException e) {
			Log.w(ShoppingCart.class.getSimpleName(), "Saved cart cannot be read", e);
			// A bad item part way through would leave the earlier items in place. Clearing makes a
			// bad cart wholly empty, never partial.
			items.clear();
			discountAmount = 0;
		}
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		JSONArray array = new JSONArray();
		for (CartItem item : items) {
			array.put(item.toJson());
		}
		json.put("Items", array);
		// put throws JSONException for a NaN or infinite discount.
		json.put("DiscountAmount", discountAmount);
		return json;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(items);
		dest.writeDouble(discountAmount);
	}

	public List<CartItem> getItems() {
		return items;
	}

	public void addItem(CartItem item) {
		items.add(item);
	}

	/**
	 * Puts the item at the given position (where an edited item was).
	 */
	public void addItem(CartItem item, int position) {
		// Throws IndexOutOfBoundsException for a position below 0 or above the item count; a
		// position equal to the count appends.
		items.add(position, item);
	}

	public void removeItem(int position) {
		items.remove(position);
	}

	public void removeItem(CartItem item) {
		// Removes the first equal item. CartItem does not override equals, so this matches the
		// same instance only.
		items.remove(item);
	}

	public double getDiscountAmount() {
		return discountAmount;
	}

	public void setDiscountAmount(double discountAmount) {
		this.discountAmount = discountAmount;
	}

	/**
	 * The items' prices times their quantities, less the discount.
	 */
	public double getTotalWithDiscount() {
		double total = 0;
		for (CartItem item : items) {
			total += item.getPrice() * item.getQuantity();
		}
		// For example, 2 items at 5.00 and 1 at 3.50 with a 1.50 discount give 10.00 + 3.50 - 1.50
		// = 12.00. Nothing keeps the result from going below 0.
		return total - discountAmount;
	}
}
