/*
 * Lists the saved shipping addresses whose country code matches the current country. The user can
 * pick one for shipment review, or swipe a row open to reveal edit and delete buttons. onResume
 * reloads the full list into addresses and rebuilds the rows through showAddresses and
 * bindAddressView. Each row's tag holds its index among the shown rows, while its edit and delete
 * buttons hold the address's index in the full list, which the edit, delete and confirmation
 * handlers use. isSwipeOpen and swipedPosition track the single open row and are reset whenever
 * the rows are rebuilt.
 */
package print.io;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import print.io.beans.productvariants.Address;

import unnamed.AddressFormatter;
import unnamed.ViewAnimations;
import unnamed.StringUtils;
import unnamed.SwipeTouchListener;

@SuppressLint("NewApi")
public class ActivityChooseShippingAddress extends ActivitySideMenu implements OnClickListener {
	/**
	 * Holds one inflated row per shown address, in list order; its child indexes are the row
	 * positions used by the swipe methods and by onClick.
	 */
	private LinearLayout addressContainer;
	/**
	 * Full loaded list, including addresses for other countries; deletion indexes into this list,
	 * not into the shown rows.
	 */
	private List<Address> addresses;
	/**
	 * True while one row sits in its open position; settleSwipeLayout uses it to close that row
	 * when another one opens.
	 */
	private boolean isSwipeOpen;
	/**
	 * Child index of the open row, or -1 when none has been opened since the rows were last
	 * rebuilt.
	 */
	private int swipedPosition;

	public ActivityChooseShippingAddress() {
		this.isSwipeOpen = false;
	}

	/**
	 * position is the address's index in the full list and pos its index among the shown rows:
	 * with three addresses where only the first and third match, the third gets position 2 and pos
	 * 1.
	 */
	private void bindAddressView(View view, Address address, int position, int pos) {
		view.setTag(Integer.valueOf(pos));
		view.setOnClickListener(this);
		view.setOnTouchListener(new SwipeTouchListener(this));
		String countryName = "";
		TextView nameView = (TextView) view.findViewById(R.id.textview_name);
		TextView addressView = (TextView) view.findViewById(R.id.textview_address);
		TextView cityView = (TextView) view.findViewById(R.id.textview_city_zip);
		TextView countryView = (TextView) view.findViewById(R.id.textview_country);
		TextView phoneView = (TextView) view.findViewById(R.id.textview_shipping_number);

		String name = AddressFormatter.formatName(address.getFirstName(),
				address.getLastName());
		nameView.setText(name);
		addressView.setText(address.getLine1());
		cityView.setText(AddressFormatter.formatCityStateZip(address.getCity(), address.getState(), address.getPostalCode()));
		// The name comes from the current country, not from the address; every shown row matches
		// that country's code, so it names each row's country. It stays empty when no country is
		// set or its name is null.
		if (country != null) {
			countryName = StringUtils.nullToEmpty(country.getName());
		}
		countryView.setText(countryName);
		phoneView.setText(address.getPhone());

		// Edit and delete carry the full-list index so that onClickEditAddress and
		// onClickYesDeleteConfirmation act on the right entry of addresses.
		view.findViewById(R.id.layout_edit).setTag(Integer.valueOf(position));
		view.findViewById(R.id.layout_delete).setTag(Integer.valueOf(position));

	}

	private void showAddresses(List<Address> addressList) {
		// Rows are rebuilt from scratch, so any recorded open row no longer matches a view;
		// callers reset isSwipeOpen and swipedPosition around this call.
		addressContainer.removeAllViews();

		if (addressList != null) {
			// pos counts only the rows added so far, so it always equals the next child index of
			// addressContainer.
			int pos = 0;
			for (int k = 0; k < addressList.size(); ++k) {
				Address address = addressList.get(k);
				// Case is ignored, so "gb" matches "GB"; addresses for other countries are skipped
				// here but stay in the list.
				if (address.getCountryCode().equalsIgnoreCase(country.getCode())) {
					View customView = inflater.inflate(R.layout.list_item_shipping_address,
							addressContainer, false);
					bindAddressView(customView, address, k, pos);
					addressContainer.addView(customView);
					pos += 1;
				}
			}
		}
	}

	/**
	 * Shifts the row's sliding layer left by positionShiftBy pixels (a negative value moves it
	 * right), but only if the result stays between fully open, minus the edit and delete widths,
	 * and 1. With edit 100 and delete 120 wide and the layer at -50, a shift of 30 moves it to
	 * -80; a shift of -60 would give 10 and is ignored.
	 */
	public void moveSwipeLayout(final float positionShiftBy, final int position) {
		final RelativeLayout swipe_layout = (RelativeLayout) addressContainer.getChildAt(position)
				.findViewById(R.id.swipe_layout_address);
		final TextView layout_delete = (TextView) addressContainer.getChildAt(position)
				.findViewById(R.id.layout_delete);
		final TextView layout_edit = (TextView) addressContainer.getChildAt(position)
				.findViewById(R.id.layout_edit);
		float shiftPos = swipe_layout.getX() - positionShiftBy;
		if (shiftPos >= -(layout_edit.getWidth() + layout_delete.getWidth()) && shiftPos <= 1.0f)
			swipe_layout.setX(shiftPos);
	}

	/**
	 * Snaps the row fully closed or fully open, with the delete button's width as the threshold.
	 * With delete 120 and edit 100 wide, a layer at -100 closes to 0, while one at -130 opens to
	 * -220.
	 */
	public void settleSwipeLayout(final int position) {
		final RelativeLayout swipe_layout = (RelativeLayout) addressContainer.getChildAt(position)
				.findViewById(R.id.swipe_layout_address);
		final TextView layout_delete = (TextView) addressContainer.getChildAt(position)
				.findViewById(R.id.layout_delete);
		final TextView layout_edit = (TextView) addressContainer.getChildAt(position)
				.findViewById(R.id.layout_edit);
		// Closing detaches and disables both buttons so taps on a hidden button do nothing; the
		// open flag is cleared only if this row was the one recorded as open.
		if (swipe_layout.getX() > -layout_delete.getWidth()) {
			swipe_layout.setX(0.0f);
			if (this.swipedPosition == position) {
				this.isSwipeOpen = false;
			}

			layout_edit.setOnClickListener(null);
			layout_delete.setOnClickListener(null);
			layout_edit.setClickable(false);
			layout_delete.setClickable(false);

		} else if (swipe_layout.getX() <= -layout_delete.getWidth()) {
			// Only one row may stay open: the previously open row slides back and loses its button
			// listeners before this one is recorded.
			if (this.isSwipeOpen && position != this.swipedPosition) {
				final RelativeLayout swipedLayout = (RelativeLayout) addressContainer
						.getChildAt(this.swipedPosition).findViewById(R.id.swipe_layout_address);
				final TextView swipedDelete = (TextView) addressContainer
						.getChildAt(this.swipedPosition).findViewById(R.id.layout_delete);
				final TextView swipedEdit = (TextView) addressContainer
						.getChildAt(this.swipedPosition).findViewById(R.id.layout_edit);

				ViewAnimations.resetX(swipedLayout);
				swipedEdit.setOnClickListener(null);
				swipedDelete.setOnClickListener(null);
				swipedEdit.setClickable(false);
				swipedDelete.setClickable(false);
			}

			swipe_layout.setX(-(layout_edit.getWidth() + layout_delete.getWidth()));
			this.swipedPosition = position;
			this.isSwipeOpen = true;
			// Listeners are attached only while the row is open; each button's tag, set in
			// bindAddressView, tells the handler which address to use.
			layout_edit.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickEditAddress(v);
				}
			});
			layout_delete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickDeleteAddress(v);
				}
			});
		}
	}

	/**
	 * While true, the scroll view does not take over the touch stream, so a horizontal drag on a
	 * row is not turned into a vertical scroll.
	 */
	public void setScrollInterceptDisallowed(final boolean ifDisallowed) {
		final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollview_addresses);
		scrollView.requestDisallowInterceptTouchEvent(ifDisallowed);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The add-address screen that onResume starts for an empty list came back cancelled, so
		// there is nothing to choose from and this screen closes too.
		if (requestCode == Constants.REQUEST_CODE_ADDRESS && resultCode == Activity.RESULT_CANCELED){
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back first dismisses the coming-soon overlay, then the delete confirmation, and leaves
		// the screen only when neither is visible.
		if (findViewById(R.id.item_coming_soon).getVisibility() == View.VISIBLE)
			findViewById(R.id.item_coming_soon).setVisibility(View.GONE);
		else if (findViewById(R.id.dialog_delete_confirmation).getVisibility() == View.VISIBLE) {
			findViewById(R.id.dialog_delete_confirmation).setVisibility(View.GONE);
		} 
		else {
			super.onBackPressed();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}

	@Override
	public void onClick(View v) {
		// The row tag is the shown-row index, which is also its child index here and the value
		// sent as chosen_address.
		final int pos = (Integer) v.getTag();
		addressContainer.getChildAt(pos).findViewById(R.id.swipe_layout_address)
				.setPressed(true);

		Intent intent = new Intent(this, ActivityShipmentReview.class);
		intent.putExtra("chosen_address", pos);
		startActivity(intent);
		// This screen is finished, so it is removed from the back stack rather than kept behind
		// shipment review.
		finish();
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	public void onClickAddAddress(View v) {
		Intent intent = new Intent(this, ActivityAddAddress.class);
		// Sends -1, the same value onResume uses when no address matches, rather than an index
		// into the list.
		intent.putExtra("address_to_edit", -1);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	public void onClickBack(View v) {
		onBackPressed();
	}

	/**
	 * To delete the address
	 */
	public void onClickDeleteAddress(View v) {
		// The tag is the full-list index; it is passed on to the Yes button so the confirmation
		// deletes the same entry.
		final int pos = (Integer) v.getTag();// the address selected to be
												// deleted
		View dialogDeleteConfirmation = findViewById(R.id.dialog_delete_confirmation);
		dialogDeleteConfirmation.findViewById(R.id.button_yes).setTag(Integer.valueOf(pos));// setting
																								// the
																								// tag
																								// for
																								// deletion
		dialogDeleteConfirmation.setVisibility(View.VISIBLE);
	}

	public void onClickEdit(View v) {
	}

	/**
	 * To edit the ALready available address
	 */
	public void onClickEditAddress(View v) {
		// Sends the full-list index, unlike onClick, which sends the shown-row index.
		final int pos = (Integer) v.getTag(); // The address which is to be
												// edited
		Intent intent = new Intent(this, ActivityAddAddress.class);
		intent.putExtra("address_to_edit", pos);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	public void onClickHelp(View v) {
		// The help text is set and the overlay shown only when the help layout contains that text
		// view.
		if (findViewById(R.id.item_help).findViewById(R.id.textview_help) != null) {
			((TextView) findViewById(R.id.item_help).findViewById(R.id.textview_help))
					.setText(getString(R.string.pop_up_select_address_page));
			findViewById(R.id.item_help).setVisibility(View.VISIBLE);
		}
	}
	
	public void onClickNoDeleteConfirmation(View v) {
		findViewById(R.id.dialog_delete_confirmation).setVisibility(View.GONE);
	}

	public void onClickSave(View v) {
	}

	/**
	 * To delete the selected address
	 */
	public void onClickYesDeleteConfirmation(View v) {
		// pos is an int, so remove drops the entry at that index of the full list rather than
		// searching for an equal object.
		final int pos = (Integer) v.getTag();// The position of the address
												// which is to be deleted
		addresses.remove(pos);
		// The shortened list is saved before the rows are rebuilt; the swipe state is reset
		// because the open row's view is discarded.
		Address.saveAddresses(this, addresses);
		findViewById(R.id.dialog_delete_confirmation).setVisibility(View.GONE);
		swipedPosition = -1;
		isSwipeOpen = false;
		showAddresses(addresses);

		// Zero rows means no address for the current country remains, even if addresses for other
		// countries are still stored.
		if (addressContainer.getChildCount() == 0) {
			onClickAddAddress(v);// if only address is deleted the he is given a
									// view to add the address
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_shipping_address);
		addressContainer = (LinearLayout) findViewById(R.id.layout_shipping_address);
		// No row is open at start, and -1 is never a valid child index.
		swipedPosition = -1;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on every resume so that changes saved while another screen was on top show up;
		// a null result becomes an empty list, so display and deletion need no null checks.
		addresses = Address.loadAddresses(this);
		if (addresses == null) {
			addresses = new ArrayList<Address>();
		}
		swipedPosition = -1;
		isSwipeOpen = false;
		showAddresses(addresses);

		// Unlike onClickAddAddress, this waits for a result, so a cancel can close this screen in
		// onActivityResult.
		if (addressContainer.getChildCount() == 0) {
			Intent intent = new Intent(this, ActivityAddAddress.class);
			intent.putExtra("address_to_edit", -1);
			startActivityForResult(intent, Constants.REQUEST_CODE_ADDRESS);
		}
	}
}
