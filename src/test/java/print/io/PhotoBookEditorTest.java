/*
 * Robolectric tests for ActivityStickerBook, used for stickerbooks and prints. pageShown waits for
 * a page whose rows all show their photo, press taps a row's minus or plus, doubleTap opens the
 * crop editor, and orderedItem reads the one cart item an order makes. The tests cover the
 * 24-sticker cap, removal on minus at quantity 1, cropping, 15-row paging for prints with an
 * uncapped total, removed photos staying out of the order, and re-downloading a broken photo when
 * the item is edited.
 */
package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import print.io.PIO.PhotoSource;
import print.io.PublicConstants.ProductIds;
import print.io.beans.CustomizeProductSubimage;
import print.io.beans.cart.CartItem;
import print.io.view.TouchImageView;

@RunWith(RobolectricTestRunner.class)
public class PhotoBookEditorTest {

	@Before
	public void setUp() {
		PhotoPickTest.host();
	}

	private static ListView list(ActivityStickerBook book) {
		return book.findViewById(R.id.listview_stickerbook);
	}

	/** The page's rows as the list draws them; true when each shows its photo. */
	private static boolean pageShown(ActivityStickerBook book, int rows) {
		ListView list = list(book);
		// The adapter count includes header and footer views, so rows are the items from position
		// 1 through rows.
		if (list.getAdapter() == null || list.getAdapter().getCount() != rows + list.getHeaderViewsCount() + list.getFooterViewsCount()) {
			return false;
		}
		for (int i = 1; i <= rows; i++) {
			// A fresh row is built without a convertView; a row counts as shown only if its
			// spinner is hidden and its image has a drawable.
			View row = list.getAdapter().getView(i, null, list);
			if (row.findViewById(R.id.image_progress).getVisibility() == View.VISIBLE
				|| ((ImageView) row.findViewById(R.id.imageview_stickerbook)).getDrawable() == null) {
				return false;
			}
		}
		return true;
	}

	/** Presses - (0) or + (2) of the first row on screen. */
	private static void press(ActivityStickerBook book, int button) {
		// Child 0 is the header, so child 1 is the first row, and its last child holds the
		// buttons.
		ViewGroup row = (ViewGroup) list(book).getChildAt(1);
		((ViewGroup) row.getChildAt(row.getChildCount() - 1)).getChildAt(button).performClick();
		// Waiting for layout lets the next press find the re-laid row.
		TestSupport.waitFor("the list", () -> !list(book).isLayoutRequested());
	}

	/** Double-taps the list at x, y of its own. */
	private static void doubleTap(ListView list, float x, float y) {
		long now = SystemClock.uptimeMillis();
		for (int i = 0; i < 3; i++) {
			// Events are down at 0 ms, up at 100 ms and down at 200 ms, all at one point; the
			// second down is what completes the double tap.
			list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100 * i, i == 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_DOWN, x, y, 0));
		}
	}

	private static String firstQuantity(ActivityStickerBook book) {
		return ((TextView) list(book).getChildAt(1).findViewById(R.id.textview_quantity)).getText().toString();
	}

	private static CartItem orderedItem(ActivityStickerBook book) {
		// The order is saved before the cart screen opens, so the cart is polled first.
		TestSupport.waitFor("the cart", () -> PIO.loadShoppingCart(book).getItems().size() == 1);
		TestSupport.nextStarted(book, ActivityShoppingCart.class);
		return PIO.loadShoppingCart(book).getItems().get(0);
	}

	@Test
	public void editsAndOrdersAStickerbookOfDownloadedPhotos() throws Exception {
		PhotoPickTest.phoneFile("phone");
		PIO.setPhotoSources(Arrays.asList(PhotoSource.PHONE, PhotoSource.INSTAGRAM, PhotoSource.DROPBOX, PhotoSource.PHOTOBUCKET));
		ActivityImageUpload up = PhotoPickTest.upload(ProductIds.STICKERBOOKS);
		PhotoPickTest.signIn(up);
		for (PhotoSource source : PIO.getPhotoSources()) {
			PhotoPickTest.pick(up, source, 1);
		}
		up.findViewById(R.id.textview_image_upload_next).performClick();
		ActivityStickerBook book = TestSupport.follow(up, ActivityStickerBook.class);
		// One photo from each of the four sources gives four rows.
		TestSupport.waitFor("the downloaded photos", () -> pageShown(book, 4));
		assertEquals("4 stickers", PhotoPickTest.text(book, R.id.textview_photos));

		press(book, 2);
		assertEquals("Qty 2", firstQuantity(book));
		// The first press makes the first row Qty 2; 19 more make it 21, and 21 plus the other
		// three rows is 24.
		for (int i = 0; i < 19; i++) {
			press(book, 2);
		}
		assertEquals("24 stickers", PhotoPickTest.text(book, R.id.textview_photos));
		assertNull(ShadowToast.getLatestToast());
		press(book, 2);
		assertEquals("Stickerbooks can hold at most 24 photos.", ShadowToast.getTextOfLatestToast());
		// Going from 21 to 1 takes 20 presses; the 21st, at Qty 1, asks to remove the photo
		// instead.
		for (int i = 0; i < 21; i++) {
			press(book, 0);
		}
		assertEquals("Qty 1", firstQuantity(book));
		assertEquals(View.VISIBLE, book.findViewById(R.id.layout_dialog).getVisibility());
		assertEquals("Remove this photo?", PhotoPickTest.text(book, R.id.textview_delete_item));
		String deleted = ((CustomizeProductSubimage) list(book).getAdapter().getItem(1)).photoData.getImageUrl();
		book.onClickYes(null);
		TestSupport.waitFor("three photos", () -> pageShown(book, 3));
		assertEquals("3 stickers", PhotoPickTest.text(book, R.id.textview_photos));

		View row = list(book).getChildAt(1);
		ImageView image = row.findViewById(R.id.imageview_stickerbook);
		// The bitmap's identity tells a cropped replacement apart from the original.
		Object shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
		doubleTap(list(book), row.getLeft() + image.getWidth() / 2f, row.getTop() + image.getHeight() / 2f);
		TouchImageView crop = book.findViewById(R.id.touchimageview_edit_image);
		TestSupport.waitFor("the crop editor", () -> crop.getWidth() > 0);
		// The matrix is copied so that opening the info must leave the crop position untouched.
		Matrix placed = new Matrix(crop.getImageMatrix());
		book.findViewById(R.id.textview_info).performClick();
		TestSupport.waitFor("the info", () -> !crop.isLayoutRequested());
		assertEquals(placed, crop.getImageMatrix());
		book.findViewById(R.id.textview_save).performClick();
		assertEquals(View.GONE, book.findViewById(R.id.edit_image).getVisibility());
		TestSupport.waitFor("the cropped photo", () -> ((BitmapDrawable) ((ImageView) list(book).getChildAt(1)
			.findViewById(R.id.imageview_stickerbook)).getDrawable()).getBitmap() != shown);

		book.onClickOrder(null);
		// Three of the 24 allowed photos are selected.
		assertEquals(book.getString(R.string.selected_images, "3/24"), PhotoPickTest.text(book, R.id.textview_are_you_sure));
		book.findViewById(R.id.textview_duplicate).performClick();
		CartItem item = orderedItem(book);
		assertEquals(ProductIds.STICKERBOOKS, item.getProductId());
		assertEquals(1, item.getQuantity());
		// Names and JSON entries both drop the removed photo.
		assertEquals(3, item.getSelectedPhotosNames().size());
		assertEquals(3, item.getSelectedPhotosJson().size());
		assertFalse(item.getSelectedPhotosNames().contains(deleted));
	}

	@Test
	public void printsPageBy15AndOrderTheirTotalQuantityPastTheVariantsMax() {
		// Sixteen photos at 15 rows a page give two pages, the second with one row.
		String[] urls = new String[16];
		for (int i = 0; i < urls.length; i++) {
			urls[i] = PhotoPickTest.image("print" + i);
		}
		PIO.setImageUrls(urls);
		PIO.setPhotosourcesDisabled(true);
		ActivityImageUpload up = PhotoPickTest.upload(ProductIds.PRINTS);
		up.findViewById(R.id.textview_image_upload_next).performClick();
		ActivityStickerBook book = TestSupport.follow(up, ActivityStickerBook.class);
		TestSupport.waitFor("the first page", () -> pageShown(book, 15));
		assertEquals("Page 1 of 2", PhotoPickTest.text(book, R.id.textview_pages));
		// 90 presses on the first row give 16 + 90 = 106 photos, and prints show no cap toast.
		for (int i = 0; i < 90; i++) {
			press(book, 2);
		}
		assertNull(ShadowToast.getLatestToast());
		assertEquals("106 photos", PhotoPickTest.text(book, R.id.textview_photos));

		book.findViewById(R.id.textview_next_set).performClick();
		TestSupport.waitFor("the second page", () -> pageShown(book, 1));
		assertEquals("Page 2 of 2", PhotoPickTest.text(book, R.id.textview_pages));
		assertEquals(View.GONE, book.findViewById(R.id.textview_next_set).getVisibility());
		book.findViewById(R.id.textview_previous_set).performClick();
		TestSupport.waitFor("the first page again", () -> pageShown(book, 15));
		assertEquals("Page 1 of 2", PhotoPickTest.text(book, R.id.textview_pages));
		ListView list = list(book);
		// Scrolling to the last item lays out the footer, which is then double-tapped before
		// ordering.
		list.setSelection(list.getCount() - 1);
		TestSupport.waitFor("the footer", () -> !list.isLayoutRequested());
		View footer = list.getChildAt(list.getChildCount() - 1);
		doubleTap(list, footer.getWidth() / 2f, footer.getTop() + footer.getHeight() / 2f);

		book.onClickOrder(null);
		CartItem item = orderedItem(book);
		// The quantity is the sum of the row quantities, 106, not capped at the variant's maximum.
		assertEquals(106, item.getQuantity());
		assertEquals(16, item.getSelectedPhotosNames().size());
		assertTrue(item.getSelectedPhotosNames().contains(urls[15]));
	}

	@Test
	public void aPassedPhotoRemovedFromTheBookIsNotOrdered() {
		PIO.setImageUrls(new String[]{PhotoPickTest.image("kept"), PhotoPickTest.image("removed")});
		PIO.setPhotosourcesDisabled(true);
		ActivityImageUpload up = PhotoPickTest.upload(ProductIds.STICKERBOOKS);
		up.findViewById(R.id.textview_image_upload_next).performClick();
		ActivityStickerBook book = TestSupport.follow(up, ActivityStickerBook.class);
		TestSupport.waitFor("the photos", () -> pageShown(book, 2));
		String deleted = ((CustomizeProductSubimage) list(book).getAdapter().getItem(1)).photoData.getImageUrl();
		// Minus at Qty 1 asks to remove the first row, whose URL was saved above; yes removes it.
		press(book, 0);
		book.onClickYes(null);
		book.onClickOrder(null);
		book.findViewById(R.id.textview_duplicate).performClick();
		assertFalse(orderedItem(book).getSelectedPhotosNames().contains(deleted));
	}

	@Test
	public void aPhotoWhoseDownloadBrokeOffIsDownloadedAgainWhenTheItemIsEdited() throws Exception {
		AtomicBoolean broken = new AtomicBoolean(true);
		// Here the only photo is the breaking one, so the page never shows it before ordering.
		PIO.setImageUrls(new String[]{CustomizeEditorTest.photo(broken)});
		PIO.setPhotosourcesDisabled(true);
		ActivityImageUpload up = PhotoPickTest.upload(ProductIds.STICKERBOOKS);
		up.findViewById(R.id.textview_image_upload_next).performClick();
		ActivityStickerBook book = TestSupport.follow(up, ActivityStickerBook.class);
		TestSupport.waitFor("the page", () -> list(book).getAdapter() != null);
		book.onClickOrder(null);
		book.findViewById(R.id.textview_duplicate).performClick();
		TestSupport.waitFor("the cart", () -> PIO.loadShoppingCart(book).getItems().size() == 1);
		broken.set(false);
		ActivityShoppingCart cart = TestSupport.follow(book, ActivityShoppingCart.class);
		cart.editItem(0, false);
		ActivityStickerBook again = TestSupport.follow(cart, ActivityStickerBook.class);
		// Once the server sends whole files, editing the cart item downloads the photo again and
		// shows it.
		TestSupport.waitFor("the photo", () -> pageShown(again, 1));
	}
}
