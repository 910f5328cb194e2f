/*
 * Tests the cart screen: quantity changes, swipe-to-delete, coupons, a cart check that drops items
 * no longer sold, and the review screen's total. Shop.setUp chooses the US and clears any coupon
 * and pending cart check, so each test starts from a fresh cart state. Totals are checked as
 * worked sums of quantity times price.
 */
package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static print.io.Shop.idle;
import static print.io.Shop.item;
import static print.io.Shop.text;

import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import unnamed.DeleteConfirmDialog;
import unnamed.PendingCartCheck;

@RunWith(RobolectricTestRunner.class)
public class ShoppingCartTest {

	@Before
	public void setUp() {
		Shop.setUp();
	}

	@Test
	public void cartChangesQuantityDeletesAppliesCouponAndChecksOut() throws Exception {
		// 2 × 9.99 + 14.99 = 34.97.
		Shop.cart(item(49, "Stickerbooks", "STICKERBOOK-24", 2, 9.99), item(62, "Mousepads", "MOUSEPAD", 1, 14.99));
		Shop.saveAddresses();
		ActivityShoppingCart cart = TestSupport.launch(ActivityShoppingCart.class, null);
		ListView list = cart.findViewById(R.id.listview_shopping_cart);
		assertEquals("Stickerbooks", text(list.getChildAt(0), R.id.textview_item_name));
		assertEquals("$34.97", text(cart, R.id.textview_price));

		View mousepads = list.getChildAt(1);
		mousepads.findViewById(R.id.textview_shopping_cart_quantity).performClick();
		idle();
		((Spinner) mousepads.findViewById(R.id.spinner_shopping_cart_quantity)).setSelection(3, false);
		idle();
		assertEquals("3", text(mousepads, R.id.textview_shopping_cart_quantity));
		// With Mousepads at 3, the total is 19.98 + 44.97 = 64.95, and the new quantity is saved.
		assertEquals("$64.95", text(cart, R.id.textview_price));
		assertEquals(3, PIO.loadShoppingCart(cart).getItems().get(1).getQuantity());

		// The drag from 300 to 100 swipes the Stickerbooks row open; tapping delete then shows a
		// confirmation dialog.
		Shop.drag(list.getChildAt(0).findViewById(R.id.swipe_layout_product), 300, 200, 100, 100);
		Shop.drag(list.getChildAt(0).findViewById(R.id.layout_delete), 10, 10);
		idle();
		DialogFragment dialog = (DialogFragment) cart.getSupportFragmentManager().findFragmentByTag(DeleteConfirmDialog.class.getName());
		dialog.getView().findViewById(R.id.button_dialog_confirm_yes).performClick();
		idle();
		assertEquals(1, PIO.loadShoppingCart(cart).getItems().size());
		// Only Mousepads remains: 3 × 14.99 = 44.97.
		assertEquals("$44.97", text(cart, R.id.textview_price));

		cart.findViewById(R.id.layout_promo_code).performClick();
		((EditText) cart.findViewById(R.id.edittext_coupon)).setText("SAVE10");
		Shop.press(cart, R.string.label_apply);
		TestSupport.waitFor("the coupon answer", () -> cart.findViewById(R.id.dialog_coupon).getVisibility() == View.VISIBLE);
		// SAVE10 takes 10% of 44.97, about 4.497, shown as $4.50, which leaves 40.47.
		assertEquals(cart.getString(R.string.coupon_applied, "$4.50"), text(cart, R.id.textview_message));
		assertEquals("$40.47", text(cart, R.id.textview_price));

		cart.findViewById(R.id.button_checkout).performClick();
		ActivityChooseShippingAddress choose = TestSupport.follow(cart, ActivityChooseShippingAddress.class);
		((ViewGroup) choose.findViewById(R.id.layout_shipping_address)).getChildAt(1).performClick();
		ActivityShipmentReview review = TestSupport.follow(choose, ActivityShipmentReview.class);
		assertEquals("350 5th Ave", text(review, R.id.textview_review_address));
		// The estimated total comes from the server and differs from the cart price; the coupon's
		// savings are shown separately.
		TestSupport.waitFor("the estimate", () -> text(review, R.id.textview_review_total).equals("$45.46"));
		assertEquals("-$4.50", text(review, R.id.textview_review_savings));
	}

	@Test
	public void aNewQuantityPricesTheAppliedCouponAgain() throws Exception {
		Shop.cart(item(62, "Mousepads", "MOUSEPAD", 1, 14.99));
		ActivityShoppingCart cart = TestSupport.launch(ActivityShoppingCart.class, null);
		cart.findViewById(R.id.layout_promo_code).performClick();
		((EditText) cart.findViewById(R.id.edittext_coupon)).setText("SAVE10");
		Shop.press(cart, R.string.label_apply);
		// 14.99 less 10% gives 13.491, shown as $13.49.
		TestSupport.waitFor("the coupon", () -> text(cart, R.id.textview_price).equals("$13.49"));
		// At quantity 2 the coupon is priced again: 29.98 less 2.998 gives $26.98, and the coupon
		// stays applied.
		cart.onQuantityChanged(PIO.getShoppingCart(cart).getItems().get(0), 2);
		TestSupport.waitFor("the new savings", () -> text(cart, R.id.textview_price).equals("$26.98"));
		assertTrue(PIO.isCouponApplied());
	}

	@Test
	public void aSwipeTheListTakesOverEndsSoAnotherRowCanSwipe() throws Exception {
		Shop.cart(item(62, "Mousepads", "MOUSEPAD", 1, 14.99), item(61, "Mugs", "MUG-11OZ", 1, 9.99));
		ListView list = TestSupport.launch(ActivityShoppingCart.class, null).findViewById(R.id.listview_shopping_cart);
		View first = list.getChildAt(0).findViewById(R.id.swipe_layout_product);
		// A down at 300, a move to 250 and then a cancel, as when the list takes over the gesture,
		// leave the row closed.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_CANCEL }) {
			first.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, action == MotionEvent.ACTION_DOWN ? 300 : 250, 10, 0));
		}
		assertEquals(0, first.getX(), 0);
		View second = list.getChildAt(1).findViewById(R.id.swipe_layout_product);
		// After the cancel the next row can still be swiped open.
		Shop.drag(second, 300, 200, 100, 100);
		assertTrue(second.getX() < 0);
	}

	@Test
	public void couponsThatDoNotApplyLeaveTheTotal() throws Exception {
		Shop.cart(item(62, "Mousepads", "MOUSEPAD", 1, 14.99));
		ActivityShoppingCart cart = TestSupport.launch(ActivityShoppingCart.class, null);
		cart.findViewById(R.id.layout_promo_code).performClick();
		// An unknown code and a code that does not apply each show their message and leave $14.99
		// untouched.
		for (String[] coupon : new String[][] { { "NOPE", cart.getString(R.string.invalid_coupon) },
				{ "FIVEOFF", cart.getString(R.string.coupon_not_applied) } }) {
			((EditText) cart.findViewById(R.id.edittext_coupon)).setText(coupon[0]);
			Shop.press(cart, R.string.label_apply);
			TestSupport.waitFor(coupon[0], () -> text(cart, R.id.textview_message).equals(coupon[1]));
			assertEquals("$14.99", text(cart, R.id.textview_price));
			assertFalse(PIO.isCouponApplied());
		}
	}

	@Test
	public void reviewShowsTheCartTotalWhenNoEstimateCanBeHad() throws Exception {
		Shop.cart(item(62, "Mousepads", "MOUSEPAD", 2, 14.99));
		// The API cannot be reached, so review falls back to the cart total, 2 × 14.99 = 29.98,
		// and shows the error toast.
		PIO.setApiUrl("http://127.0.0.1:9/api");
		ActivityShipmentReview review = TestSupport.launch(ActivityShipmentReview.class, null);
		TestSupport.waitFor("the cart total", () -> text(review, R.id.textview_review_total).equals("$29.98"));
		assertEquals(review.getString(R.string.error_getting_shopping_cart_items_prices), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cartCheckDropsWhatIsNoLongerSoldAndSaysSo() throws Exception {
		TestSupport.chooseCountry("{\"CountryCode\":\"DE\",\"CountryName\":\"Germany\"}",
				"{\"CurrencyName\":\"Euro\",\"CurrencyCode\":\"EUR\",\"CurrencyFormat\":\"{1} €\"}");
		// The magnets and the Stickerbooks variant are expected to be dropped by the check,
		// leaving Minibooks × 90.
		Shop.cart(item(63, "Metal Magnets", "MAGNET-2X2", 1, 4.59), item(49, "Stickerbooks", "STICKERBOOK-99", 1, 9.19),
				item(50, "Minibooks", "MINIBOOK-20", 90, 13.79));
		PendingCartCheck.start(TestSupport.context());
		ActivityShoppingCart cart = TestSupport.launch(ActivityShoppingCart.class, null);
		String removed = cart.getString(R.string.error_some_items_were_removed_from_shopping_cart);
		TestSupport.waitFor("the removal toast", () -> removed.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Minibooks", PIO.loadShoppingCart(cart).getItems().get(0).getProductName());
		assertEquals(1, PIO.loadShoppingCart(cart).getItems().size());
		// 90 × 13.79 = 1241.10, formatted with a grouping comma before the euro sign.
		assertEquals("1,241.10 €", text(cart, R.id.textview_price));

		AtomicReference<Boolean> result = new AtomicReference<>();
		// A second check with a callback reports a false last argument once the first check has
		// already removed the items.
		PendingCartCheck.setCallback((success, valid, errorType, data) -> result.set(data));
		PendingCartCheck.start(cart);
		TestSupport.waitFor("the second check", () -> result.get() != null);
		assertFalse(result.get());
	}
}
