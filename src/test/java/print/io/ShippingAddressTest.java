/*
 * Tests the shipping address chooser. Only addresses in the chosen US are listed, deleting the
 * last listed row opens the add-address form, and swipes stay within their bounds with at most one
 * row open. setUp saves Ann (US), Carl (Canada) and Bob (US), so two rows show.
 */
package print.io;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import print.io.beans.productvariants.Address;

@RunWith(RobolectricTestRunner.class)
public class ShippingAddressTest {

	private ActivityChooseShippingAddress choose;
	private ViewGroup rows;

	@Before
	public void setUp() {
		Shop.setUp();
		Shop.saveAddresses();
		choose = TestSupport.launch(ActivityChooseShippingAddress.class, null);
		rows = choose.findViewById(R.id.layout_shipping_address);
	}

	@Test
	public void onlyTheCountrysAddressesShowAndDeletingTheLastOpensTheForm() {
		// Carl is filtered out, which leaves Ann and Bob.
		assertEquals(2, rows.getChildCount());
		assertEquals("Bob Smith", Shop.text(rows.getChildAt(1), R.id.textview_name));

		delete(rows.getChildAt(1));
		List<Address> left = Address.loadAddresses(choose);
		// Bob is deleted from storage, while Carl, who is not listed, is still stored second.
		assertEquals(2, left.size());
		assertEquals("Carl", left.get(1).getFirstName());
		assertEquals(1, rows.getChildCount());

		// Removing Ann leaves no US row, so the form to add an address opens even though Carl is
		// still stored.
		delete(rows.getChildAt(0));
		TestSupport.nextStarted(choose, ActivityAddAddress.class);
	}

	private void delete(View row) {
		// A drag from 150 to 30 swipes the row left to show its delete area; a tap there and a
		// confirmation finish the deletion.
		Shop.drag(row, 150, 100, 30, 30);
		Shop.drag(row.findViewById(R.id.layout_delete), 10, 10);
		Shop.idle();
		choose.findViewById(R.id.button_yes).performClick();
	}

	@Test
	public void swipeStaysWithinItsBoundsAndOneRowStaysOpen() {
		View first = rows.getChildAt(0).findViewById(R.id.swipe_layout_address);
		View second = rows.getChildAt(1).findViewById(R.id.swipe_layout_address);
		// delete is the width of the delete area; open is the offset at which both the delete and
		// edit areas are shown.
		int delete = rows.getChildAt(0).findViewById(R.id.layout_delete).getWidth();
		int open = delete + rows.getChildAt(0).findViewById(R.id.layout_edit).getWidth();

		assertEquals(80, delete);
		// After moves of 40, open and -80, the row is expected at -40, half the delete width, and
		// settling returns it to 0.
		choose.moveSwipeLayout(delete / 2, 0);
		choose.moveSwipeLayout(open, 0);
		choose.moveSwipeLayout(-delete, 0);
		assertEquals(-delete / 2, first.getX(), 0);
		choose.settleSwipeLayout(0);
		assertEquals(0, first.getX(), 0);

		// A move of the full delete width settles fully open.
		choose.moveSwipeLayout(delete, 0);
		choose.settleSwipeLayout(0);
		assertEquals(-open, first.getX(), 0);
		// Opening the second row closes the first one, and idling for a second lets that close
		// finish.
		choose.moveSwipeLayout(delete, 1);
		choose.settleSwipeLayout(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, first.getX(), 0);
		assertEquals(-open, second.getX(), 0);
	}
}
