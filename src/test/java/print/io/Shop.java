package print.io;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.cart.CartItem;
import print.io.beans.productvariants.Address;
import print.io.beans.productvariants.ProductVariant;
import unnamed.PendingCartCheck;

/** Shared by the cart, address and rule tests: a shopper with a country, a cart and addresses. */
final class Shop {

	/**
	 * Only holds static helpers.
	 */
	private Shop() {
	}

	/** The host's setup with the United States and US dollars chosen, and no coupon or cart check left. */
	static void setUp() {
		TestSupport.setUpHost();
		PIO.setPromoCode(null);
		PIO.setCouponApplied(false);
		// Cart price and cart-check state is static. It is cleared so nothing from an earlier test
		// carries over.
		ActivityShoppingCart.priceTask = null;
		TestSupport.setStatic(PendingCartCheck.class, "running", false);
		TestSupport.setStatic(PendingCartCheck.class, "hasResult", false);
		TestSupport.setStatic(PendingCartCheck.class, "callback", null);
		TestSupport.chooseCountry("{\"CountryCode\":\"US\",\"CountryName\":\"United States\"}",
				"{\"CurrencyName\":\"US Dollar\",\"CurrencyCode\":\"USD\",\"CurrencyFormat\":\"${1}\"}");
	}

	static void cart(CartItem... items) {
		for (CartItem item : items) {
			PIO.getShoppingCart(TestSupport.context()).addItem(item);
		}
		PIO.saveShoppingCart(TestSupport.context());
	}

	static CartItem item(int productId, String name, String sku, int quantity, double price) throws JSONException {
		ProductVariant variant = new ProductVariant(new JSONObject().put("Sku", sku));
		// A bare item: no pages, no product, and a variant holding only its SKU.
		return new CartItem(productId, name, "", quantity, price, new ArrayList<>(), null, variant, 0, 0, 0);
	}

	/** Saves Ann (US), Carl (Canada) and Bob (US), in this order. */
	static void saveAddresses() {
		Address.saveAddresses(TestSupport.context(), Arrays.asList(address("Ann", "1 A St", "Austin", "TX", "73301", "US"),
				address("Carl", "301 Front St W", "Toronto", "ON", "M5V 2T6", "CA"),
				address("Bob", "350 5th Ave", "New York", "NY", "10118", "US")));
	}

	private static Address address(String first, String line1, String city, String state, String zip, String country) {
		return new Address(first, "Smith", line1, "", city, state, country, zip, false, "2125551234", "a@example.com");
	}

	/** Presses the shown view that carries the label, as the user would. */
	static void press(Activity activity, int label) {
		String text = activity.getString(label);
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// FIND_VIEWS_WITH_TEXT matches on substrings, ignoring case, so only views with exactly
		// the label are kept.
		found.removeIf(view -> !((TextView) view).getText().toString().equals(text));
		// Fails with the label as message if the view has no click listener. It throws if no view
		// carries the label.
		assertTrue(text, found.get(0).performClick());
		idle();
	}

	/** A finger down at the first x, moved through the others and lifted at the last. */
	static void drag(View view, float... xs) {
		for (int i = 0; i < xs.length; i++) {
			// First point down, last up, any between moves. Two points make a tap, and y stays at
			// 10.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xs[i], 10, 0));
		}
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	static void idle() {
		// Runs the tasks queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
