package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import print.io.PIO.PhotoSource;
import print.io.PublicConstants.ProductIds;
import print.io.beans.GenericPhoto;
import print.io.beans.Product;
import print.io.social.Dropbox;
import print.io.social.Instagram;
import unnamed.AlbumAdapter;
import unnamed.DisplayHelper;
import unnamed.PhotoGridAdapter;
import unnamed.PhotobucketHelper;

@RunWith(RobolectricTestRunner.class)
public class PhotoPickTest {

	/** Phone photos: MediaStore answers with the paths of the files the test wrote. */
	public static class Media extends ContentProvider {
		/**
		 * Static so that files written by phoneFile show up in the provider's answers; host clears
		 * it before each test.
		 */
		static final List<String> paths = new ArrayList<String>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
			for (String path : paths) {
				cursor.addRow(new Object[]{path});
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// The other operations do nothing.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	static final String USD = "{\"CurrencyName\":\"US Dollar\",\"CurrencyCode\":\"USD\",\"CurrencyFormat\":\"${1}\"}";

	static void host() {
		TestSupport.setUpHost();
		// Saving the United States with US dollars up front gives each test a chosen country.
		TestSupport.chooseCountry("{\"CountryCode\":\"US\",\"CountryName\":\"United States\",\"Currency\":" + USD + "}", USD);
		// Resets PIO settings that tests change: no passed images, photo sources on, phone only.
		PIO.setImageUrls(null);
		PIO.setPhotosourcesDisabled(false);
		PIO.setPhotoSources(Arrays.asList(PhotoSource.PHONE));
		Media.paths.clear();
		// Registers the provider under the "media" authority, where MediaStore queries resolve.
		Robolectric.buildContentProvider(Media.class).create("media");
	}

	static String image(String name) {
		return TestSupport.server().getBaseUrl() + "/images/" + name + ".png";
	}

	/** A photo on the phone: a PNG the server drew, written to a file MediaStore lists. */
	static String phoneFile(String name) throws Exception {
		File file = new File(TestSupport.context().getFilesDir(), name + ".png");
		try (InputStream in = new URL(image(name)).openStream()) {
			// Files.copy throws if a file of that name already exists.
			Files.copy(in, file.toPath());
		}
		Media.paths.add(file.getPath());
		return file.getPath();
	}

	static void signIn(Activity activity) {
		PIO.setDropboxConsumerKey("key");
		PIO.setPhotobucketClientId("key");
		PIO.setInstagramClientId("key");
		// The callbacks are ignored; instead the helper waits until all three services hold a
		// token.
		Dropbox.login(activity, (ok, error) -> {});
		PhotobucketHelper.login(activity, (ok, error) -> {});
		Instagram.login(activity, (ok, error) -> {});
		TestSupport.waitFor("the sign-ins", () -> Dropbox.getAccessToken(activity) != null
			&& PhotobucketHelper.getAccessToken(activity) != null && Instagram.getAccessToken(activity) != null);
	}

	/** Product details of the product (its first variant) -> image upload. */
	static ActivityImageUpload upload(int productId) {
		PIO.setProductIdFromApp(productId);
		ActivityProductDetails details = TestSupport.launch(ActivityProductDetails.class, new Intent());
		ViewGroup variants = details.findViewById(R.id.layout_product_details_variants);
		View next = details.findViewById(R.id.textview_product_details_next);
		// A product either lists variants or shows only its next button; the first variant or the
		// button is tapped.
		TestSupport.waitFor("the variants", () -> variants.getChildCount() > 0 || next.getVisibility() == View.VISIBLE);
		(variants.getChildCount() > 0 ? variants.getChildAt(0) : next).performClick();
		return TestSupport.follow(details, ActivityImageUpload.class);
	}

	/** Opens the source (its first album) from the source list and taps the photo cells. */
	@SuppressWarnings("unchecked")
	static void pick(ActivityImageUpload up, PhotoSource source, int... cells) {
		ListView sources = up.findViewById(R.id.listview_photo_sources);
		GridView grid = up.findViewById(R.id.gridview_image_upload);
		// Backing out of an open album or photo grid returns to the source list.
		while (grid.getVisibility() == View.VISIBLE) {
			up.onBackPressed();
		}
		// The position comes from the adapter, not from the order of PIO's source list.
		sources.performItemClick(null, ((ArrayAdapter<PhotoSource>) sources.getAdapter()).getPosition(source), 0);
		// Remote sources show albums first and the first album is opened; the phone goes straight
		// to its photos.
		if (source != PhotoSource.PHONE) {
			TestSupport.waitFor("albums", () -> grid.getAdapter() instanceof AlbumAdapter && grid.getVisibility() == View.VISIBLE);
			grid.performItemClick(null, 0, 0);
		}
		TestSupport.waitFor("photos", () -> grid.getAdapter() instanceof PhotoGridAdapter && grid.getVisibility() == View.VISIBLE);
		for (int cell : cells) {
			grid.performItemClick(null, cell, 0);
		}
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String badge(GridView grid, int cell) {
		TextView index = grid.getAdapter().getView(cell, null, grid).findViewById(R.id.textview_image_index);
		// An unselected cell hides its badge, which this reports as an empty string.
		return index.getVisibility() == View.VISIBLE ? index.getText().toString() : "";
	}

	@Before
	public void setUp() {
		host();
	}

	@Test
	public void picksPhonePhotosAndSignedInDropboxPhotosForThePhoneCase() throws Exception {
		phoneFile("first");
		String second = phoneFile("second");
		PIO.setPhotoSources(Arrays.asList(PhotoSource.PHONE, PhotoSource.DROPBOX));
		ActivityImageUpload up = upload(ProductIds.PHONE_CASES);
		signIn(up);
		GridView grid = up.findViewById(R.id.gridview_image_upload);

		// Cell 1 is tapped twice and ends unselected, so cell 2 is the only selection and carries
		// badge "1".
		pick(up, PhotoSource.PHONE, 1, 2, 1);
		assertEquals("", badge(grid, 1));
		assertEquals("1", badge(grid, 2));
		// The Dropbox pick gets badge "2", so numbering runs on across sources.
		pick(up, PhotoSource.DROPBOX, 2);
		assertEquals("2", badge(grid, 2));
		// Cell 0 leads back to the album list.
		grid.performItemClick(null, 0, 0);
		assertTrue(grid.getAdapter() instanceof AlbumAdapter);
		assertEquals("2 selected", text(up, R.id.textview_image_upload_selected));

		up.findViewById(R.id.textview_image_upload_next).performClick();
		Intent editor = TestSupport.nextStarted(up, ActivityCustomizeProduct.class);
		Bundle photos = editor.getBundleExtra("photos");
		// Only the two selected photos are passed: the second phone file at index 0 and the
		// Dropbox photo at index 1.
		assertEquals(2, photos.size());
		GenericPhoto phone = photos.getParcelable(second);
		GenericPhoto dropbox = photos.getParcelable(TestSupport.server().getBaseUrl() + "/dropbox/files/puppy.png");
		assertEquals(GenericPhoto.SERVICE_LOCAL, phone.getService());
		assertEquals(0, phone.getIndexOfPhoto());
		assertEquals(GenericPhoto.SERVICE_DROPBOX, dropbox.getService());
		assertEquals(1, dropbox.getIndexOfPhoto());
		assertEquals(ProductIds.PHONE_CASES, ((Product) editor.getParcelableExtra("product")).getId());
		assertTrue(editor.hasExtra("product_variant"));
	}

	@Test
	public void passedImagesArePreselectedAndAloneWhenPhotoSourcesAreDisabled() {
		String[] urls = {image("passed1"), image("passed2")};
		PIO.setImageUrls(urls);
		PIO.setPhotosourcesDisabled(true);
		ActivityImageUpload up = upload(ProductIds.STICKERBOOKS);
		GridView grid = up.findViewById(R.id.gridview_image_upload);
		assertEquals(View.VISIBLE, grid.getVisibility());
		// Three cells are cell 0 plus the two passed images, which come preselected, the second
		// with badge "2".
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals("2", badge(grid, 2));
		grid.performItemClick(null, 0, 0);
		// With sources disabled, the source list has one entry.
		assertEquals(1, ((ListView) up.findViewById(R.id.listview_photo_sources)).getAdapter().getCount());

		up.findViewById(R.id.textview_image_upload_next).performClick();
		Intent editor = TestSupport.nextStarted(up, ActivityStickerBook.class);
		// Passed images travel as "preselectedPhotos", leaving "photos" empty.
		assertEquals(0, editor.getBundleExtra("photos").size());
		assertEquals(1, ((GenericPhoto) editor.getBundleExtra("preselectedPhotos").getParcelable(urls[1])).getIndexOfPhoto());
		assertTrue(editor.hasExtra("customize_products_parcelable_array"));
	}

	@Test
	public void aRemoteSourceWithoutAUsableTokenAsksToSignIn() {
		PIO.setPhotoSources(Arrays.asList(PhotoSource.DROPBOX));
		ActivityImageUpload up = upload(ProductIds.PHONE_CASES);
		ListView sources = up.findViewById(R.id.listview_photo_sources);
		String signIn = up.getString(R.string.editor_upload_sign_in, "Dropbox");
		// Without a stored token, tapping the source only shows the sign-in prompt.
		sources.performItemClick(null, 0, 0);
		assertEquals(signIn, ShadowToast.getTextOfLatestToast());

		DisplayHelper.getPreferences(up).edit().putString("dropbox_access_token", "expired").commit();
		// With an "expired" token, the current base URL is expected to give the sign-in prompt and
		// an unused loopback port the connection error; either way the source list stays visible.
		String[][] cases = {{Dropbox.BASE_URL, signIn}, {"http://127.0.0.1:1", up.getString(R.string.internet_connection_error)}};
		for (String[] c : cases) {
			Dropbox.BASE_URL = c[0];
			// Clearing toasts lets the wait see only the one from this tap.
			ShadowToast.reset();
			sources.performItemClick(null, 0, 0);
			TestSupport.waitFor("the refusal", () -> ShadowToast.shownToastCount() > 0);
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
			assertEquals(View.VISIBLE, sources.getVisibility());
		}
	}
}
