/*
 * Robolectric tests for ActivityCustomizeProduct, reached from image upload, from the throw-pillow
 * layout chooser or by editing a cart item. drag replays a touch gesture that carries a thumbnail
 * to a point across the product's square, which is how photos get placed. photo serves a PNG from
 * a private server that can cut its answers off halfway. The tests check the fill-every-area
 * toast, what the cart item stores, reopening from the cart, the chain of OK results, and
 * downloading a photo again after an earlier download broke off.
 */
package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import print.io.PIO.PhotoSource;
import print.io.PublicConstants.ProductIds;
import print.io.beans.CustomizeProductSubimage;
import print.io.beans.cart.CartItem;
import print.io.beans.productvariants.ProductVariant;
import print.io.view.CustomizeProductView;

/**
 * A fixed screen size keeps the view's size, and so drag's drop points, the same on every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class CustomizeEditorTest {

	@Before
	public void setUp() {
		PhotoPickTest.host();
		// With photo sources off, only the passed image URLs are offered; the Dropbox test turns
		// sources back on.
		PIO.setPhotosourcesDisabled(true);
	}

	private static ActivityCustomizeProduct editor(Activity from, int photos) {
		// Uses the intent the previous screen just started.
		return editor(TestSupport.nextStarted(from, ActivityCustomizeProduct.class), photos);
	}

	private static ActivityCustomizeProduct editor(Intent intent, int photos) {
		ActivityCustomizeProduct editor = TestSupport.launch(ActivityCustomizeProduct.class, intent);
		// Images load in the background, so the editor is handed back only once the expected
		// number has loaded.
		TestSupport.waitFor("the photos", () -> editor.getLoadedImages().size() == photos);
		return editor;
	}

	/**
	 * Drags thumbnail i onto the product's square at fx of its side (0 left, 1 right), halfway
	 * down: square designs fill the view's shorter side.
	 */
	private static void drag(ActivityCustomizeProduct editor, int i, float fx) {
		CustomizeProductView view = editor.findViewById(R.id.customize_product_view);
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		// The square's side is the shorter dimension less padding on both sides, e.g. a 360 by 500
		// view with 20 padding gives 320, and fx 0.25 lands at 180 - 0.25 * 320 = 100 from the
		// view's left.
		float side = Math.min(view.getWidth(), view.getHeight()) - 2 * view.getPaddingLeft();
		float x = at[0] + view.getWidth() / 2f + (fx - 0.5f) * side;
		float y = at[1] + view.getHeight() / 2f;
		View thumb = ((ViewGroup) editor.findViewById(R.id.linearlayout_customize_thumbnails)).getChildAt(i).findViewById(R.id.image);
		long now = SystemClock.uptimeMillis();
		// The gesture starts on the thumbnail 300 px below the target, moves onto it and lifts;
		// all three events go to the thumbnail with the same timestamps.
		thumb.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y + 300, 0));
		thumb.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
		thumb.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** A photo on a server of its own, whose answers break off halfway while broken holds. */
	static String photo(AtomicBoolean broken) throws IOException {
		// The PNG is fetched once from the test host and then served from memory.
		byte[] png = new URL(PhotoPickTest.image("flaky")).openStream().readAllBytes();
		// Port 0 lets the system pick a free loopback port, which the returned URL reads back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The flag is read once per request, so a request is either whole or cut even if the
			// flag flips mid-answer.
			boolean cut = broken.get();
			// Length 0 sends the body chunked, so the client has no length to check; a cut answer
			// writes half the bytes and throws instead of closing the exchange.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(png, 0, cut ? png.length / 2 : png.length);
			exchange.getResponseBody().flush();
			if (cut) {
				throw new IOException("broken off");
			}
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/flaky.png";
	}

	private static void addToCart(ActivityCustomizeProduct editor) {
		editor.findViewById(R.id.textview_customize_add_to_cart).performClick();
	}

	private static View firstTagged(View view, Class<?> type) {
		// The view's own tag is checked before its children, depth-first; null when nothing
		// carries a tag of that type.
		if (type.isInstance(view.getTag())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = firstTagged(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void dragsAPhotoOntoAPhoneCaseAndEditsTheItemFromTheCart() {
		// This is the URL the test host gives the Dropbox photo that is picked below.
		String url = TestSupport.server().getBaseUrl() + "/dropbox/files/kitten.png";
		PIO.setPhotosourcesDisabled(false);
		PIO.setPhotoSources(List.of(PhotoSource.DROPBOX));
		ActivityImageUpload up = PhotoPickTest.upload(ProductIds.PHONE_CASES);
		PhotoPickTest.signIn(up);
		PhotoPickTest.pick(up, PhotoSource.DROPBOX, 1);
		up.findViewById(R.id.textview_image_upload_next).performClick();
		ActivityCustomizeProduct editor = editor(up, 1);
		// Back from the editor restarts image upload with the picked photo still in its "photos"
		// bundle.
		editor.onBackPressed();
		Intent back = TestSupport.nextStarted(editor, ActivityImageUpload.class);
		assertTrue(editor.isFinishing());
		assertTrue(back.getBundleExtra("photos").containsKey(url));

		up.findViewById(R.id.textview_image_upload_next).performClick();
		editor = editor(up, 1);
		// Adding to the cart before any photo is placed only shows the fill-all toast.
		addToCart(editor);
		assertEquals(editor.getString(R.string.editor_customize_fill_all), ShadowToast.getTextOfLatestToast());
		// A drop at the centre fills the phone case's area.
		drag(editor, 0, 0.5f);
		addToCart(editor);
		ActivityShoppingCart cart = TestSupport.follow(editor, ActivityShoppingCart.class);
		CartItem item = PIO.loadShoppingCart(editor).getItems().get(0);
		assertEquals(ProductIds.PHONE_CASES, item.getProductId());
		assertEquals(url, item.getCustomizeProducts().get(0).getSubimages().get(0).photoData.getImageUrl());
		assertEquals(List.of(url), item.getSelectedPhotosNames());

		// Editing the item reopens the editor with its photo checked and counted.
		cart.editItem(0, false);
		ActivityCustomizeProduct again = editor(cart, 1);
		View thumb = ((ViewGroup) again.findViewById(R.id.linearlayout_customize_thumbnails)).getChildAt(0);
		assertEquals(View.VISIBLE, thumb.findViewById(R.id.imageview_check).getVisibility());
		assertEquals("1 photo", PhotoPickTest.text(again, R.id.textview_customize_label4));
	}

	@Test
	public void aThrowPillowLayoutGetsThatManyAreasAndAFinishedOrderReturnsOk() {
		String[] urls = {PhotoPickTest.image("left"), PhotoPickTest.image("right")};
		PIO.setImageUrls(urls);
		PIO.setProductIdFromApp(ProductIds.THROW_PILLOWS);
		ActivityThrowPillowGrid grid = TestSupport.launch(ActivityThrowPillowGrid.class, new Intent());
		// A view tagged with a ProductVariant appears only once the grid has its pillows.
		TestSupport.waitFor("the pillows", () -> firstTagged(grid.getWindow().getDecorView(), ProductVariant.class) != null);
		firstTagged(grid.getWindow().getDecorView(), ProductVariant.class).performClick();
		ActivityChooseGridLayoutTwoScollViews layouts = TestSupport.follow(grid, ActivityChooseGridLayoutTwoScollViews.class);
		ViewGroup rows = layouts.findViewById(R.id.linearlayout_choose_layout_rows);
		TestSupport.waitFor("the layouts", () -> rows.getChildCount() == 2);
		// The second option of the first row is the two-photo layout, and its index 1 travels as
		// product_build_option_index.
		View twoPhotos = ((ViewGroup) rows.getChildAt(0)).getChildAt(1);
		assertEquals("2 photos", ((TextView) twoPhotos.findViewById(R.id.textview_layout_option_photos)).getText().toString());
		twoPhotos.performClick();
		Intent upload = TestSupport.nextStarted(layouts, ActivityImageUpload.class);
		assertEquals(1, upload.getIntExtra("product_build_option_index", -1));
		ActivityImageUpload up = TestSupport.launch(ActivityImageUpload.class, upload);
		up.findViewById(R.id.textview_image_upload_next).performClick();
		Intent customize = TestSupport.nextStarted(up, ActivityCustomizeProduct.class);
		ActivityCustomizeProduct editor = editor(customize, 2);

		// Photo 1 goes to the right area at 0.75, while photo 0 at -0.2 lands left of the square
		// and fills nothing, so adding still complains until it is dropped at 0.25.
		drag(editor, 1, 0.75f);
		drag(editor, 0, -0.2f);
		addToCart(editor);
		assertEquals(editor.getString(R.string.editor_customize_fill_all), ShadowToast.getTextOfLatestToast());
		drag(editor, 0, 0.25f);
		addToCart(editor);
		List<CustomizeProductSubimage> areas = PIO.loadShoppingCart(editor).getItems().get(0).getCustomizeProducts().get(0).getSubimages();
		assertEquals(2, areas.size());
		// The areas are stored left to right, matching the order of the passed URLs.
		assertEquals(urls[0], areas.get(0).photoData.getImageUrl());
		assertEquals(urls[1], areas.get(1).photoData.getImageUrl());

		// Each finished screen's OK result is fed to the one below it, so upload finishes and the
		// layout chooser finishes with OK.
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		shadowOf(up).receiveResult(customize, Activity.RESULT_OK, null);
		assertTrue(up.isFinishing());
		shadowOf(layouts).receiveResult(upload, shadowOf(up).getResultCode(), null);
		assertTrue(layouts.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(layouts).getResultCode());
	}

	@Test
	public void aPhotoWhoseDownloadBrokeOffIsDownloadedAgainWhenTheItemIsEdited() throws Exception {
		AtomicBoolean broken = new AtomicBoolean(true);
		// The second URL is the breaking server, so only one image loads and the editor shows the
		// error toast.
		PIO.setImageUrls(new String[]{PhotoPickTest.image("case"), photo(broken)});
		ActivityImageUpload up = PhotoPickTest.upload(ProductIds.PHONE_CASES);
		up.findViewById(R.id.textview_image_upload_next).performClick();
		ActivityCustomizeProduct editor = editor(up, 1);
		TestSupport.waitFor("the broken photo", () -> editor.getString(R.string.error_happened).equals(ShadowToast.getTextOfLatestToast()));
		// From here on that server sends the whole file, so editing the cart item loads both
		// photos.
		broken.set(false);
		drag(editor, 0, 0.5f);
		addToCart(editor);
		ActivityShoppingCart cart = TestSupport.follow(editor, ActivityShoppingCart.class);
		cart.editItem(0, false);
		editor(cart, 2);
	}

	@Test
	public void twoEditorsOpenedAtOnceEachGetTheirOwnPhotos() {
		PIO.setImageUrls(new String[]{PhotoPickTest.image("twice")});
		ActivityImageUpload up = PhotoPickTest.upload(ProductIds.PHONE_CASES);
		up.findViewById(R.id.textview_image_upload_next).performClick();
		// Two clicks start two editors.
		up.findViewById(R.id.textview_image_upload_next).performClick();
		// The first editor is only created, while the second is launched fully; their thumbnails
		// total two, and the first still has exactly one, so the second's loading did not add to
		// it.
		ActivityCustomizeProduct first = Robolectric.buildActivity(ActivityCustomizeProduct.class,
			TestSupport.nextStarted(up, ActivityCustomizeProduct.class)).create().get();
		ActivityCustomizeProduct second = TestSupport.launch(ActivityCustomizeProduct.class, TestSupport.nextStarted(up, ActivityCustomizeProduct.class));
		ViewGroup firstStrip = first.findViewById(R.id.linearlayout_customize_thumbnails);
		ViewGroup secondStrip = second.findViewById(R.id.linearlayout_customize_thumbnails);
		TestSupport.waitFor("the thumbnails", () -> firstStrip.getChildCount() + secondStrip.getChildCount() == 2);
		assertEquals(1, firstStrip.getChildCount());
	}
}
