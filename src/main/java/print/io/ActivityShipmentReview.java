/*
 * Shows the order review. onCreate finds the chosen shipping address, lists the cart items with
 * quantity and line price, then waits for a price estimate to fill in the totals. The address
 * index comes from the "chosen_address" extra and counts only the saved addresses of the current
 * country. The estimate comes from the PriceTask left in ActivityShoppingCart.priceTask when there
 * is one, and otherwise from a new task over the cart items. A background thread blocks on that
 * task and hands its result to showTotals on the UI thread.
 */
package print.io;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import print.io.beans.cart.CartItem;
import print.io.beans.cart.OrderPriceResult;
import print.io.beans.productvariants.Address;
import print.io.beans.productvariants.PriceInfo;

import unnamed.AddressFormatter;
import unnamed.PriceFormatter;
import unnamed.PriceTask;
import unnamed.StringUtils;

/**
 * Order review after a shipping address was chosen: the address, the cart items and the totals of
 * the price estimate that checkout started.
 */
public class ActivityShipmentReview extends ActivitySideMenu {

	/**
	 * @param chosen index among the addresses of the current country
	 * @return the address, or null when there is none at that index
	 */
	private Address findChosenAddress(int chosen) {
		List<Address> addresses = Address.loadAddresses(this);
		// With no saved addresses or no country set, nothing is shown and the address fields keep
		// what the layout gives them.
		if (addresses == null || country == null) {
			return null;
		}
		// Counted as ActivityChooseShippingAddress.showAddresses counts its rows
		int pos = 0;
		for (Address address : addresses) {
			if (address.getCountryCode().equalsIgnoreCase(country.getCode())) {
				// Only addresses of the current country advance pos. With saved addresses in US,
				// CA, US and country US, index 1 skips the CA one and returns the third address.
				if (pos == chosen) {
					return address;
				}
				pos++;
			}
		}
		// Reached for index -1, which is the default when the extra is missing, or for an index
		// past the last matching address.
		return null;
	}

	private void showAddress(Address address) {
		// A missing first line becomes empty text, and the second line is added on its own line
		// only when it has text.
		String street = StringUtils.nullToEmpty(address.getLine1());
		if (StringUtils.isNotEmpty(address.getLine2())) {
			street += "\n" + address.getLine2();
		}
		((TextView) findViewById(R.id.textview_review_name)).setText(AddressFormatter.formatName(address.getFirstName(), address.getLastName()));
		((TextView) findViewById(R.id.textview_review_address)).setText(street);
		((TextView) findViewById(R.id.textview_review_city_zip)).setText(AddressFormatter.formatCityStateZip(address.getCity(), address
			.getState(), address.getPostalCode()));
		((TextView) findViewById(R.id.textview_review_country)).setText(country.getName());
		((TextView) findViewById(R.id.textview_review_phone)).setText(address.getPhone());
	}

	private void showItems() {
		LinearLayout container = (LinearLayout) findViewById(R.id.layout_review_items);
		// Rows are appended without clearing the container, and only onCreate calls this. Each
		// line price is unit price times quantity, so a price of 12.5 with quantity 2 shows 25 in
		// the current currency.
		for (CartItem item : getShoppingCart().getItems()) {
			View row = inflater.inflate(R.layout.list_item_review_item, container, false);
			((TextView) row.findViewById(R.id.textview_review_item_name)).setText(item.getProductName());
			((TextView) row.findViewById(R.id.textview_review_item_quantity)).setText(getString(R.string.screen_review_quantity, item
				.getQuantity()));
			((TextView) row.findViewById(R.id.textview_review_item_price)).setText(PriceFormatter.format(currency, item.getPrice() * item
				.getQuantity()));
			container.addView(row);
		}
	}

	/**
	 * Wait for the checkout's price estimate off the UI thread, then show its totals.
	 */
	private void loadTotals() {
		final PriceTask task;
		// Reusing checkout's task avoids a second estimate request, and get() returns at once if
		// that task has already finished.
		if (ActivityShoppingCart.priceTask != null) {
			task = ActivityShoppingCart.priceTask;
		} else {
			// None left from checkout, e.g. after the process was recreated
			task = new PriceTask(getShoppingCart().getItems(), getApplicationContext());
			task.execute();
		}

		showCancelableLoadingDialog();
		new Thread() {
			@Override
			public void run() {
				OrderPriceResult result = null;
				try {
					// get() blocks until the task finishes, which is why it runs on its own thread
					// and not the UI thread.
					result = task.get();
				} catch (Exception e) {
					// Cancelled or failed: the cart's own total is shown instead
					e.printStackTrace();
				}
				// A final copy, so the Runnable can read the result.
				final OrderPriceResult finalResult = result;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissLoadingDialog();
						showTotals(finalResult);
					}
				});
			}
		}.start();
	}

	private void showTotals(OrderPriceResult result) {
		TextView totalView = (TextView) findViewById(R.id.textview_review_total);

		// A result without a total counts as a failure too. The subtotal and shipping rows are
		// hidden, and the total falls back to the cart's own total with discount.
		if (result == null || result.getTotal() == null) {
			Toast.makeText(this, R.string.error_getting_shopping_cart_items_prices, Toast.LENGTH_LONG).show();
			findViewById(R.id.layout_review_subtotal).setVisibility(View.GONE);
			findViewById(R.id.layout_review_shipping).setVisibility(View.GONE);
			totalView.setText(PriceFormatter.format(currency, getShoppingCart().getTotalWithDiscount()));
			return;
		}

		// Each price row hides itself when its amount is null.
		showPrice(R.id.layout_review_subtotal, R.id.textview_review_subtotal, result.getSubTotal());
		showPrice(R.id.layout_review_shipping, R.id.textview_review_shipping, result.getShipping());

		PriceInfo savings = result.getCouponSavings();
		// The savings row stays hidden unless a coupon applied and saved more than zero. It then
		// shows the amount with a minus sign.
		if (result.isHadCouponApply() && savings != null && savings.getPrice() > 0) {
			((TextView) findViewById(R.id.textview_review_savings)).setText("-" + savings.getFormattedPrice());
			findViewById(R.id.layout_review_savings).setVisibility(View.VISIBLE);
		}

		totalView.setText(result.getTotal().getFormattedPrice());
	}

	private void showPrice(int rowId, int textId, PriceInfo price) {
		if (price != null) {
			((TextView) findViewById(textId)).setText(price.getFormattedPrice());
		} else {
			findViewById(rowId).setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shipment_review);

		findViewById(R.id.layout_back_button).setOnClickListener(this);
		// No side menu on this screen: hide the title bar's menu button (the icon's parent)
		((View) findViewById(R.id.imageview_menu).getParent()).setVisibility(View.GONE);
		((TextView) findViewById(R.id.textview_title)).setText(R.string.screen_review_title);

		Address address = findChosenAddress(getIntent().getIntExtra("chosen_address", -1));
		if (address != null) {
			showAddress(address);
		}
		showItems();
		loadTotals();
	}
}
