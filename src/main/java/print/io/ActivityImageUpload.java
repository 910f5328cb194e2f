package print.io;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.PIO.PhotoSource;
import print.io.PublicConstants.ProductIds;
import print.io.beans.FacebookPhoto;
import print.io.beans.GenericPhoto;
import print.io.beans.PicasaAlbum;
import print.io.beans.Product;
import print.io.beans.cart.CartItem;
import print.io.network.RestClient;
import print.io.social.Dropbox;
import print.io.social.Flickr;
import print.io.social.Instagram;

import unnamed.AlbumAdapter;
import unnamed.PhotoGridAdapter;
import unnamed.PhotobucketHelper;
import unnamed.PicasaHelper;
import unnamed.ResponseCallback;

/**
 * Lets the user pick photos from the photo sources of the setup (phone photos and the signed-in
 * remote sources) and the images passed by the host app, then opens the product's editor with
 * them.
 * <p>
 * The editor gets all of this screen's extras plus "photos" (the picked photos) and
 * "preselectedPhotos" (the passed images still chosen): Bundles of {@link GenericPhoto} keyed by
 * image URL, whose index is the order of selection. An editor going back here sends both again,
 * so the selection is kept.
 */
public class ActivityImageUpload extends ActivitySideMenu {

	/** Host of the Facebook photo lists (sign-in is the Facebook session); tests point it at the server replacement. */
	public static String FACEBOOK_BASE_URL = "https://graph.facebook.com";

	private static final int MODE_SOURCES = 0;
	private static final int MODE_ALBUMS = 1;
	private static final int MODE_PHOTOS = 2;

	private ListView sourceList;
	private GridView grid;
	private View emptyView;
	private View progressBar;
	private TextView selectedCountView;

	private ArrayAdapter<PhotoSource> sourceAdapter;
	private AlbumAdapter albumAdapter;
	private PhotoGridAdapter photoAdapter;

	private int mode = MODE_SOURCES;
	/** The source shown in the grid; null for the passed images */
	private PhotoSource currentSource;
	/** The map the shown photo grid selects into */
	private LinkedHashMap<String, GenericPhoto> currentSelection;
	/** Counts requests so that a list arriving after the user moved on is dropped */
	private int requestCount;

	/** Photos picked by the user, keyed by image URL, in the order of selection */
	private LinkedHashMap<String, GenericPhoto> selectedPhotos = new LinkedHashMap<String, GenericPhoto>();
	/** Images passed by the host app that are still chosen, keyed by image URL */
	private LinkedHashMap<String, GenericPhoto> preselectedPhotos = new LinkedHashMap<String, GenericPhoto>();

	/**
	 * Photo id for an image URL: the editors name their cache files after it and tell photos
	 * apart by it, so one URL always gives the same id.
	 */
	private static int photoId(String imageUrl) {
		// Clears the sign bit so the id is never negative; a hashCode of -5 gives 2147483643.
		// Different URLs can share an id.
		return imageUrl.hashCode() & 0x7fffffff;
	}

	private static int serviceOf(PhotoSource source) {
		if (source == null) {
			// The passed images are made with SERVICE_PICASA in readSelection, so photos picked
			// from them get the same service.
			return GenericPhoto.SERVICE_PICASA;
		}
		switch (source) {
			case PHONE:
				return GenericPhoto.SERVICE_LOCAL;
			case INSTAGRAM:
				return GenericPhoto.SERVICE_INSTAGRAM;
			case FACEBOOK:
				return GenericPhoto.SERVICE_FACEBOOK;
			case FLICKR:
				return GenericPhoto.SERVICE_FLICKR;
			case DROPBOX:
				return GenericPhoto.SERVICE_DROPBOX;
			case PHOTOBUCKET:
				return GenericPhoto.SERVICE_PHOTOBUCKET;
			default:
				return GenericPhoto.SERVICE_PICASA;
		}
	}

	private static String baseUrlOf(PhotoSource source) {
		// Called only for remote sources. A switch on a null source throws NullPointerException;
		// PHONE gives null.
		switch (source) {
			case INSTAGRAM:
				return Instagram.BASE_URL;
			case FACEBOOK:
				return FACEBOOK_BASE_URL;
			case DROPBOX:
				return Dropbox.BASE_URL;
			case PICASA:
				return PicasaHelper.BASE_URL;
			case FLICKR:
				return Flickr.BASE_URL;
			case PHOTOBUCKET:
				return PhotobucketHelper.BASE_URL;
			default:
				return null;
		}
	}

	/**
	 * @return the source's access token, or null when the user is not signed in to it
	 */
	private String accessTokenOf(PhotoSource source) {
		// Never reached with null: openSource and the source rows handle the passed images before
		// calling this.
		switch (source) {
			case INSTAGRAM:
				return Instagram.getAccessToken(this);
			case FACEBOOK:
				Session session = Session.getActiveSession();
				return session != null && session.isOpened() ? session.getAccessToken() : null;
			case DROPBOX:
				return Dropbox.getAccessToken(this);
			case PICASA:
				return PicasaHelper.getAccessToken(this);
			case FLICKR:
				return Flickr.getAccessToken(this);
			case PHOTOBUCKET:
				return PhotobucketHelper.getAccessToken(this);
			default:
				return null;
		}
	}

	private String nameOf(PhotoSource source) {
		if (source == null) {
			return getString(R.string.editor_source_passed);
		}
		switch (source) {
			case PHONE:
				return getString(R.string.editor_source_phone);
			case INSTAGRAM:
				return getString(R.string.editor_source_instagram);
			case FACEBOOK:
				return getString(R.string.editor_source_facebook);
			case DROPBOX:
				return getString(R.string.editor_source_dropbox);
			case PICASA:
				return getString(R.string.editor_source_picasa);
			case FLICKR:
				return getString(R.string.editor_source_flickr);
			// Photobucket and any other source fall through to here.
			default:
				return getString(R.string.editor_source_photobucket);
		}
	}

	private static boolean hasPassedImages() {
		return PIO.getImageUrls() != null && PIO.getImageUrls().length > 0;
	}

	/**
	 * The rows of the source list: the passed images (null) and, unless photo sources are
	 * disabled, the sources of the setup.
	 */
	private ArrayList<PhotoSource> listSources() {
		ArrayList<PhotoSource> sources = new ArrayList<PhotoSource>();
		// With photo sources disabled, the passed images are the only row.
		if (!PIO.isPhotosourcesDisabled() && PIO.getPhotoSources() != null) {
			sources.addAll(PIO.getPhotoSources());
		}
		// The passed-images row is also kept when an editor sent back preselected photos but the
		// host passed no images now.
		if (hasPassedImages() || !preselectedPhotos.isEmpty()) {
			if (PIO.isPassedImageFirstInPhotoSources()) {
				sources.add(0, null);
			} else {
				sources.add(null);
			}
		}
		return sources;
	}

	/**
	 * Puts the bundle's photos into the map in their order of selection.
	 */
	private static void putInOrder(LinkedHashMap<String, GenericPhoto> map, final Bundle bundle) {
		if (bundle == null) {
			return;
		}
		ArrayList<String> keys = new ArrayList<String>(bundle.keySet());
		Collections.sort(keys, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				// Indices are small and non-negative, so subtracting them cannot overflow.
				return ((GenericPhoto) bundle.getParcelable(lhs)).getIndexOfPhoto() - ((GenericPhoto) bundle.getParcelable(rhs)).getIndexOfPhoto();
			}
		});
		for (String key : keys) {
			map.put(key, (GenericPhoto) bundle.getParcelable(key));
		}
		// Makes the indices contiguous again; bundle indices 2, 5, 9 become 0, 1, 2.
		renumber(map);
	}

	private static void renumber(LinkedHashMap<String, GenericPhoto> map) {
		int index = 0;
		for (GenericPhoto photo : map.values()) {
			photo.setIndexOfPhoto(index++);
		}
	}

	private static Bundle toBundle(LinkedHashMap<String, GenericPhoto> map) {
		// A Bundle keeps no order. Each photo's indexOfPhoto carries it, and putInOrder restores
		// it on the way back.
		Bundle bundle = new Bundle();
		for (String key : map.keySet()) {
			bundle.putParcelable(key, map.get(key));
		}
		return bundle;
	}

	/**
	 * Takes the selection from the intent: the photos an editor sends back, and the passed images
	 * (all of them the first time, when no "preselectedPhotos" came with it).
	 */
	private void readSelection(Intent intent) {
		// Cleared first, so a later intent replaces the selection instead of merging into it.
		selectedPhotos.clear();
		preselectedPhotos.clear();
		putInOrder(selectedPhotos, intent.getBundleExtra("photos"));
		// The key counts even when its Bundle is empty: the user deselected every passed image,
		// and they must not come back selected.
		if (intent.hasExtra("preselectedPhotos")) {
			putInOrder(preselectedPhotos, intent.getBundleExtra("preselectedPhotos"));
		} else if (hasPassedImages()) {
			for (String url : PIO.getImageUrls()) {
				// An item opened from the cart already holds them among its photos
				if (!selectedPhotos.containsKey(url) && !preselectedPhotos.containsKey(url)) {
					GenericPhoto photo = new GenericPhoto(photoId(url), GenericPhoto.SERVICE_PICASA, url, url);
					// The next index, so the passed images keep the host app's order.
					photo.setIndexOfPhoto(preselectedPhotos.size());
					preselectedPhotos.put(url, photo);
				}
			}
		}
	}

	private void updateSelectedCount() {
		selectedCountView.setText(getString(R.string.editor_upload_selected, selectedPhotos.size() + preselectedPhotos.size()));
	}

	private void showLoading() {
		progressBar.setVisibility(View.VISIBLE);
		emptyView.setVisibility(View.GONE);
	}

	private void showSources() {
		mode = MODE_SOURCES;
		// Going back to the sources makes any load still running stale; its result is dropped.
		requestCount++;
		progressBar.setVisibility(View.GONE);
		emptyView.setVisibility(View.GONE);
		grid.setVisibility(View.GONE);
		// Rebuilt each time, because the passed-images row depends on preselectedPhotos.
		sourceAdapter.clear();
		for (PhotoSource source : listSources()) {
			sourceAdapter.add(source);
		}
		sourceList.setVisibility(View.VISIBLE);
	}

	private void showAlbums() {
		mode = MODE_ALBUMS;
		progressBar.setVisibility(View.GONE);
		sourceList.setVisibility(View.GONE);
		grid.setAdapter(albumAdapter);
		grid.setVisibility(View.VISIBLE);
		emptyView.setVisibility(albumAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Shows the photos in the grid, selecting into the given map. Position 0 is the back cell.
	 */
	private void showPhotos(ArrayList<FacebookPhoto> photos, LinkedHashMap<String, GenericPhoto> selection) {
		mode = MODE_PHOTOS;
		currentSelection = selection;
		progressBar.setVisibility(View.GONE);
		sourceList.setVisibility(View.GONE);
		// A new adapter each time, bound to the map this grid selects into.
		photoAdapter = new PhotoGridAdapter(this, photos, selection);
		grid.setAdapter(photoAdapter);
		grid.setVisibility(View.VISIBLE);
		emptyView.setVisibility(photos.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/**
	 * A grid cell for a phone photo or a passed image, whose URL is also its id and thumbnail.
	 */
	private static FacebookPhoto toGridPhoto(String imageUrl) {
		try {
			return new FacebookPhoto(new JSONObject().put("Id", imageUrl).put("ImageUrl", imageUrl).put("ThumbnailUrl", imageUrl));
		} catch (JSONException e) {
			// Only strings are put, so this does not happen
			throw new IllegalStateException(e);
		}
	}

	private void openSource(PhotoSource source) {
		currentSource = source;
		if (source == null) {
			openPassedImages();
		} else if (source == PhotoSource.PHONE) {
			loadPhonePhotos();
		} else {
			String token = accessTokenOf(source);
			if (token == null) {
				// Refreshes the rows, so a source whose token is gone shows as not signed in.
				sourceAdapter.notifyDataSetChanged();
				Toast.makeText(this, getString(R.string.editor_upload_sign_in, nameOf(source)), Toast.LENGTH_LONG).show();
			} else {
				loadAlbums(source, token);
			}
		}
	}

	/**
	 * The passed images, and any photo passed back from an editor as preselected.
	 */
	private void openPassedImages() {
		ArrayList<FacebookPhoto> photos = new ArrayList<FacebookPhoto>();
		// Preselected photos first, in selection order, then the passed URLs not among them, each
		// only once.
		ArrayList<String> urls = new ArrayList<String>(preselectedPhotos.keySet());
		if (hasPassedImages()) {
			for (String url : PIO.getImageUrls()) {
				if (!urls.contains(url)) {
					urls.add(url);
				}
			}
		}
		for (String url : urls) {
			photos.add(toGridPhoto(url));
		}
		showPhotos(photos, preselectedPhotos);
	}

	private void loadPhonePhotos() {
		showLoading();
		// Captured so the result can be compared with requestCount when it arrives.
		final int request = ++requestCount;
		new Thread() {
			@Override
			public void run() {
				final ArrayList<FacebookPhoto> photos = new ArrayList<FacebookPhoto>();
				// Runs off the UI thread; newest images first. A null cursor leaves the list
				// empty, and the grid shows the empty view.
				Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
				if (cursor != null) {
					try {
						int column = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						while (cursor.moveToNext()) {
							String path = cursor.getString(column);
							if (path != null) {
								// The file path is the image URL of a phone photo (service 16)
								photos.add(toGridPhoto(path));
							}
						}
					} finally {
						// Closed in finally, so a missing column does not leak the cursor.
						cursor.close();
					}
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Dropped when the user opened another source or went back meanwhile.
						if (request == requestCount) {
							showPhotos(photos, selectedPhotos);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Tells the user why a list did not come: no connection, or a token the source no longer takes.
	 */
	private void showLoadError(PhotoSource source, boolean success, int errorType) {
		// Back to the source list first, which also drops any other pending result.
		showSources();
		if (!success) {
			Toast.makeText(this, R.string.internet_connection_error, Toast.LENGTH_LONG).show();
		} else if (errorType == HttpURLConnection.HTTP_UNAUTHORIZED) {
			Toast.makeText(this, getString(R.string.editor_upload_sign_in, nameOf(source)), Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, R.string.error_happened, Toast.LENGTH_LONG).show();
		}
	}

	private void loadAlbums(final PhotoSource source, String token) {
		showLoading();
		final int request = ++requestCount;
		RestClient.getAlbums(this, baseUrlOf(source), token, new ResponseCallback<ArrayList<PicasaAlbum>>() {

			@Override
			public void onResponse(final boolean success, final boolean valid, final int errorType, final ArrayList<PicasaAlbum> data) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (request != requestCount) {
							return;
						}
						// A failed call, an invalid answer or no data all count as an error.
						if (success && valid && data != null) {
							albumAdapter = new AlbumAdapter(ActivityImageUpload.this, data);
							showAlbums();
						} else {
							showLoadError(source, success, errorType);
						}
					}
				});
			}
		}).start();
	}

	private void loadAlbumPhotos(final PicasaAlbum album) {
		// Kept so the error message names this source even if currentSource changes before the
		// answer.
		final PhotoSource source = currentSource;
		String token = accessTokenOf(source);
		// The token can be gone since the albums were loaded, for example after a sign-out from
		// the side menu.
		if (token == null) {
			showSources();
			Toast.makeText(this, getString(R.string.editor_upload_sign_in, nameOf(source)), Toast.LENGTH_LONG).show();
			return;
		}
		showLoading();
		final int request = ++requestCount;
		RestClient.getPhotos(this, baseUrlOf(source), token, album.getId(), new ResponseCallback<ArrayList<FacebookPhoto>>() {

			@Override
			public void onResponse(final boolean success, final boolean valid, final int errorType, final ArrayList<FacebookPhoto> data) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (request != requestCount) {
							return;
						}
						if (success && valid && data != null) {
							showPhotos(data, selectedPhotos);
						} else {
							showLoadError(source, success, errorType);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Selects or deselects a photo of the grid; deselecting renumbers the rest.
	 */
	private void togglePhoto(FacebookPhoto photo) {
		String url = photo.getImageUrl();
		// Keyed by image URL, so the same photo reached through another album toggles the same
		// entry.
		if (currentSelection.containsKey(url)) {
			currentSelection.remove(url);
			photo.setSelected(false);
			// Closes the gap; removing index 1 of 0, 1, 2 leaves 0, 1.
			renumber(currentSelection);
		} else {
			GenericPhoto picked = new GenericPhoto(photoId(url), serviceOf(currentSource), url, photo.getThumbnailUrl());
			// Appended last, so the index is the order of selection.
			picked.setIndexOfPhoto(currentSelection.size());
			currentSelection.put(url, picked);
		}
		photoAdapter.notifyDataSetChanged();
		updateSelectedCount();
	}

	/**
	 * The editor of the product, chosen as ActivityShoppingCart.editItem chooses; null when the
	 * product has none.
	 */
	private static Class<?> editorOf(int productId, int coastersType) {
		if (productId == ProductIds.PHONE_CASES ||
			productId == ProductIds.TABLET_CASES ||
			productId == ProductIds.CANVAS_WRAPS ||
			productId == ProductIds.FRAMED_PRINTS ||
			productId == ProductIds.ACRYLIC_PRINTS ||
			productId == ProductIds.ACRYLIC_BLOCKS ||
			productId == ProductIds.METAL_PRINTS ||
			productId == ProductIds.FLEECE_BLANKETS ||
			productId == ProductIds.WOVEN_BLANKETS ||
			productId == ProductIds.SHOWER_CURTAINS ||
			productId == ProductIds.THROW_PILLOWS ||
			productId == ProductIds.WOOD_PRINTS ||
			productId == ProductIds.BEACH_BAGS ||
			productId == ProductIds.MOUSEPADS) {
			return ActivityCustomizeProduct.class;
		} else if (productId == ProductIds.STICKERBOOKS ||
			productId == ProductIds.THICK_PRINTS ||
			productId == ProductIds.MINIBOOKS ||
			productId == ProductIds.TINYBOOKS ||
			productId == ProductIds.METAL_MAGNETS ||
			productId == ProductIds.MAGNETGRAM ||
			productId == ProductIds.PRINTS) {
			return ActivityStickerBook.class;
		} else if (productId == ProductIds.COASTERS) {
			// Coasters of type 1 use the customize editor; any other type uses the sticker-book
			// editor.
			return coastersType == 1 ? ActivityCustomizeProduct.class : ActivityStickerBook.class;
		}
		return null;
	}

	/**
	 * Opens the product's editor with this screen's extras and the chosen photos.
	 */
	public void onClickNext(View v) {
		// Either map counts, so passed images alone are enough.
		if (selectedPhotos.isEmpty() && preselectedPhotos.isEmpty()) {
			Toast.makeText(this, R.string.editor_upload_select_one, Toast.LENGTH_SHORT).show();
			return;
		}
		Product product = getIntent().getParcelableExtra("product");
		CartItem cartItem = getIntent().getParcelableExtra("cart_item");
		// An item from the cart keeps the editor it was made in
		int coastersType = cartItem != null ? cartItem.getProductType() : PIO.getCoastersType();
		// An item opened from the cart may come without a "product" extra.
		if (product == null && cartItem != null) {
			product = cartItem.getProduct();
		}
		Class<?> editor = product != null ? editorOf(product.getId(), coastersType) : null;
		if (editor == null) {
			Toast.makeText(this, R.string.product_not_supported, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(this, editor);
		// Copies every extra of this screen; the two photo bundles below replace any older ones
		// among them.
		intent.putExtras(getIntent());
		intent.putExtra("photos", toBundle(selectedPhotos));
		intent.putExtra("preselectedPhotos", toBundle(preselectedPhotos));
		// REQUEST_CODE_ORDER, so a finished order comes back to onActivityResult and unwinds.
		startActivityForResult(intent, Constants.REQUEST_CODE_ORDER);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A finished order unwinds the flow to the screen that opened this one
		if (requestCode == Constants.REQUEST_CODE_ORDER && resultCode == RESULT_OK) {
			// The result goes up before finishing, so the screen that opened this one unwinds too.
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Remote sources have an album level to return to. The album adapter still holds the last
		// list. The phone and passed images go straight to the sources.
		if (mode == MODE_PHOTOS && currentSource != null && currentSource != PhotoSource.PHONE) {
			showAlbums();
		} else if (mode != MODE_SOURCES) {
			showSources();
		} else {
			super.onBackPressed();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		sideMenuAllowed = true;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_upload);

		findViewById(R.id.layout_back_button).setOnClickListener(this);
		((TextView) findViewById(R.id.textview_title)).setText(R.string.editor_upload_title);

		sourceList = (ListView) findViewById(R.id.listview_photo_sources);
		grid = (GridView) findViewById(R.id.gridview_image_upload);
		emptyView = findViewById(R.id.textview_image_upload_empty);
		progressBar = findViewById(R.id.progressbar_image_upload);
		selectedCountView = (TextView) findViewById(R.id.textview_image_upload_selected);

		// Resource 0, because getView always inflates its own row.
		sourceAdapter = new ArrayAdapter<PhotoSource>(this, 0, new ArrayList<PhotoSource>()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.list_item_photo_source, parent, false);
				}
				PhotoSource source = getItem(position);
				((TextView) convertView.findViewById(R.id.textview_photo_source_name)).setText(nameOf(source));
				String state;
				// Null is the passed-images row; it shows how many of them are chosen.
				if (source == null) {
					state = getResources().getQuantityString(R.plurals.editor_photo_count, preselectedPhotos.size(), preselectedPhotos.size());
				} else if (source == PhotoSource.PHONE) {
					// The phone needs no sign-in, so it shows no state.
					state = "";
				} else if (accessTokenOf(source) != null) {
					state = getString(R.string.editor_upload_signed_in);
				} else {
					state = getString(R.string.editor_upload_not_signed_in);
				}
				((TextView) convertView.findViewById(R.id.textview_photo_source_state)).setText(state);
				return convertView;
			}
		};
		sourceList.setAdapter(sourceAdapter);
		sourceList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openSource(sourceAdapter.getItem(position));
			}
		});

		grid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mode == MODE_ALBUMS) {
					loadAlbumPhotos((PicasaAlbum) albumAdapter.getItem(position));
				} else if (mode == MODE_PHOTOS) {
					// Position 0 is the back cell, so real photos start at 1.
					if (position == 0) {
						// The back cell
						onBackPressed();
					} else {
						togglePhoto((FacebookPhoto) photoAdapter.getItem(position));
					}
				}
			}
		});

		// Read before showSources, because listSources depends on preselectedPhotos.
		readSelection(getIntent());
		updateSelectedCount();
		showSources();
		// Without photo sources the passed images are all there is to pick from
		if (PIO.isPhotosourcesDisabled() && sourceAdapter.getCount() == 1) {
			openSource(null);
		}
	}

	/**
	 * An editor going back here with CLEAR_TOP | SINGLE_TOP brings its extras.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// onClickNext reads getIntent, so it must see the editor's new extras.
		setIntent(intent);
		readSelection(intent);
		updateSelectedCount();
		// Resets the mode and drops any load still running.
		showSources();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A sign-in from the side menu changes the sources' state
		if (mode == MODE_SOURCES) {
			sourceAdapter.notifyDataSetChanged();
		}
	}
}
