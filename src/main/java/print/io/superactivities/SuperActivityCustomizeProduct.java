/*
 * Takes the photos passed in the launching Intent, or rebuilds them from a cart item's stored
 * JSON, and copies or downloads each one into a cache folder under the app's external pictures
 * directory, showing one thumbnail per photo in a horizontal strip. loadPhotos walks the photos on
 * a loader thread and starts one worker thread per photo, choosing the worker by the photo's
 * service. Workers never touch views themselves; they post messages to three main-looper handlers
 * built in onCreate, which add thumbnails, move progress bars and handle results. On success the
 * result handler reloads the thumbnail from the cached file, makes it draggable onto
 * customizeView, records it in loadedImages and refreshes the product view. onCreate has to run
 * before loadPhotos, because it creates the handlers, cacheDir and the sizes that the workers use.
 */
package print.io.superactivities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.ActivityImageUpload;
import print.io.ActivitySideMenu;
import print.io.Constants;
import print.io.R;
import print.io.beans.CustomizeProductSubimage;
import print.io.beans.GenericPhoto;
import print.io.beans.cart.CartItem;
import print.io.imageloader.MyImageView;
import print.io.network.RestClient;
import print.io.social.Dropbox;
import print.io.view.CustomizeProductView;

import unnamed.ConnectionErrorHandler;
import unnamed.DisplayHelper;
import unnamed.ImageLoader;
import unnamed.OAuthToken;
import unnamed.ProductSession;

/**
 * Base activity for customizing a product with the selected photos: loads the
 * photos into a thumbnail strip and lets the user drag them onto the product.
 */
@SuppressLint("ClickableViewAccessibility") public class SuperActivityCustomizeProduct extends ActivitySideMenu {
  
    /**
     * Gets one call per message the result handler processes; the value is true only when the
     * cached file was loaded back into the thumbnail.
     */
    public static interface ResultCallback {
        public void onResult(boolean success);
    }
    /**
     * Holds one thumbnail's inflated views together with its photo; createItemView builds it,
     * handler messages carry it as msg.obj, and loadedImages keeps it once it has loaded.
     */
    public class ProductItem {
        public View itemView;
        public GenericPhoto photo;
        public MyImageView image;
        public ProgressBar progressBar;
        public View overlay;
        public ImageView checkIcon;
    }
    /**
     * Created on the main thread in onCreate, so refreshView can post refreshRunnable from the
     * loader thread and have it run on the main thread.
     */
    private Handler mainHandler = null;
      /**
       * The loader thread holds this lock while it dispatches, so two loadPhotos calls run their
       * dispatch loops one after the other; the worker threads they start are not covered by it.
       */
      private Object loadLock = new Object();
        /**
         * Stays null until Dropbox.requestToken delivers a token inside downloadWithOAuth; after
         * that, later downloads and the thumbnail loads in createItemView reuse it.
         */
        private OAuthToken oAuthToken;
        /**
         * Overwritten by the loader loop for each photo just before it is dispatched; the load
         * methods receive the photo as an argument.
         */
        private GenericPhoto currentPhoto;
        private Handler resultHandler;
        private Handler addViewHandler;
        private OnClickListener backClickListener;
        private Handler progressHandler;
        private Runnable refreshRunnable = new Runnable() {
            @Override
            public void run() {
                customizeView.refresh();
            }
        };   
   private ResultCallback resultCallback;
        

	    /**
	     * Filled in onCreate from the "photos" bundle or the cart item, keyed by photo name;
	     * LinkedHashMap keeps the order the keys were put in.
	     */
	    protected LinkedHashMap<String, GenericPhoto> selectedPhotos;
	    protected LinkedHashMap<String, GenericPhoto> preselectedPhotos;
	    /**
	     * Gets only items whose cached file reloaded successfully, in the order those reloads
	     * finish, which can differ from the selection order.
	     */
	    protected ArrayList<ProductItem> loadedImages;
	    protected boolean busy;
	    private boolean failed;

	    /**
	     * Together with reportLoads, decides in onBackPressed whether Back behaves normally or
	     * clears the photos and returns to the upload screen.
	     */
	    protected boolean finishedEditing;
	    private int statusBarHeight;
	    /**
	     * Almost constant so we use it across the entire class. Only read.
	     */
	   private int thumbnailSize;
	    /**
	     * When true, every worker calls customizeView.markPhotoLoaded with the photo id once it
	     * finishes, whether or not it succeeded, and Back behaves normally.
	     */
	    protected boolean reportLoads;
	    /**
	     * Scales the 55-unit drag copy; for example, a density of 2.0 gives a 110 by 110 pixel
	     * square.
	     */
	    private float density;
	    /**
	     * Holds one file per photo, named from its id plus ".jpg"; a worker skips the copy or
	     * download when that file already exists, and clearPhotoFiles empties the folder.
	     */
	    private File cacheDir;
	    /** Thread that assigns and downloads photos */
	    private Thread loaderThread;
	
	protected HorizontalScrollView photoScroller;
	/**
	 * createItemView posts new thumbnails here only when this is non-null; the result handler
	 * removes failed thumbnails from it.
	 */
	protected LinearLayout thumbnailContainer;
	protected LinearLayout secondaryContainer;
	/**
	 * Hosts the translucent copy during a drag; the copy is placed with margins taken from raw
	 * screen coordinates.
	 */
	protected RelativeLayout dragLayer;

	protected RelativeLayout overlayLayer;

	protected TextView titleView;
	protected TextView subtitleView;
	protected TextView priceView;

	/**
	 * Receives the drag calls (startDrag, dragOver, endDrag, dropImage) and markPhotoLoaded, and
	 * is redrawn through refreshRunnable.
	 */
	protected CustomizeProductView customizeView;

	protected TextView label1;
	protected TextView label2;
	protected TextView label3;
	protected TextView label4;
	protected TextView label5;

	/**
	 * Builds the thumbnail on the calling thread, then a worker copies the file at the photo's
	 * image path into cacheDir. The result is false if the source file is missing, the folder is
	 * not writable or the copy throws, and on an exception the partial file is deleted. If the
	 * cached file already exists, nothing is copied and the result stays true. The local thumbnail
	 * that createItemView loads may find no file yet; the result handler loads it again after the
	 * copy.
	 */
	private void loadLocalImage(GenericPhoto photo) {
		final ProductItem item = createItemView(photo);
		new Thread() {
			@Override
			public void run() {
				boolean result = true;
				// Until the photo is ready, a touch only shows the "not ready" toast and returns
				// false; attachDragListener replaces this listener on success.
				item.image.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						Toast.makeText(getApplicationContext(), R.string.image_not_ready_popup, Toast.LENGTH_SHORT).show();
						return false;
					}
				});

				File file = new File(cacheDir.getAbsolutePath(), photo.getId() + ".jpg");
				if (!file.exists()) {
					if (cacheDir.canWrite()) {
						try {
							File localFile = new File(photo.getImageUrl());
							if (localFile.exists()) {
								FileInputStream fis = new FileInputStream(localFile);
								FileOutputStream fos = new FileOutputStream(file);
								DisplayHelper.copyStream(fis, fos);
								fos.flush();
								fos.close();
								fis.close();
							} else {
								result = false;
							}
						} catch (IOException e) {
							result = false;
							e.printStackTrace();
							file.delete();
						}
					} else {
						result = false;
						ConnectionErrorHandler.logWarning("PictureApp", "Cannot write to SD Card!");
					}
				}

				// Runs after both success and failure, so customizeView hears about every photo,
				// including ones that failed.
				if (reportLoads) {
					customizeView.markPhotoLoaded(photo.getId());
				}
				reportResult(item, result);
			}
		}.start();
	}

	/**
	 * Each thumbnail gets its own listener instance, so the drag state below belongs to one item.
	 * A down event starts the drag in customizeView and records the touch point. The first move
	 * decides between scrolling the strip and dragging, and a drag creates a translucent copy in
	 * dragLayer. Later moves place the copy, and up or cancel drops it if it is over a target.
	 */
	private void attachDragListener(final ProductItem item) {
		item.image.setOnTouchListener(new OnTouchListener() {

			MyImageView dragImage = null;
			PointF downPoint = new PointF();
			PointF currentPoint = new PointF();
			PointF rawPoint = new PointF();
			boolean dragging = false;
			LayoutParams dragParams;

			@SuppressLint("NewApi")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				currentPoint.x = event.getX();
				currentPoint.y = event.getY();
				rawPoint.x = event.getRawX();
				rawPoint.y = event.getRawY();

				// Display density used to standardize the drag image
				// size across different dpi screens
				dragParams = new LayoutParams((int) (55 * density), (int) (55 * density));

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					customizeView.startDrag();
					downPoint.set(currentPoint);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					customizeView.endDrag();
					if (dragging) {
						if (dragImage != null) {
							if (customizeView.dragOver(rawPoint)) {
								customizeView.dropImage(dragImage, item);
							}
							dragLayer.removeView(dragImage);
							dragImage.setAlpha(1.0f);
						}
						dragging = false;
					}

					break;
				case MotionEvent.ACTION_MOVE:
					if (!dragging) {

						// Scroll the drawers instead if dragging
						// direction is horizontal
						if (Math.abs(currentPoint.x - downPoint.x) > 2 * Math.abs(currentPoint.y - downPoint.y)) {
							// Letting the parent intercept hands the horizontal gesture to the
							// scroll view, and returning false leaves the event unconsumed.
							v.getParent().requestDisallowInterceptTouchEvent(false);
							return false;
						}
						dragging = true;
						v.getParent().requestDisallowInterceptTouchEvent(true);
						// The copy is made only when the thumbnail carries a String tag; without
						// one, dragging still turns true, but no copy exists and nothing is
						// dropped.
						String tag = (String) v.getTag();
						if (tag != null) {
							dragImage = new MyImageView(v.getContext());
							dragImage.setAlpha(0.4f);
							dragImage.setImageDrawable(((MyImageView) v).getDrawable());
							dragImage.setTag(tag);
							dragImage.setAdjustViewBounds(true);
							dragImage.setScaleType(ScaleType.CENTER_CROP);
							// Places the copy's corner at the raw touch point; the mirrored
							// negative right and bottom margins keep the fixed size when the copy
							// nears the layer's right or bottom edge.
							dragParams.leftMargin = (int) rawPoint.x;
							dragParams.rightMargin = -(int) rawPoint.x;
							dragParams.topMargin = (int) rawPoint.y;
							dragParams.bottomMargin = -(int) rawPoint.y;
							dragLayer.addView(dragImage, dragParams);
						}
					}
					if (dragImage != null) {
						// Subtracting downPoint keeps the finger at the same spot on the copy as
						// on the thumbnail, and subtracting statusBarHeight turns screen y into
						// layer y. For example, raw (300, 500), down (40, 40) and a status bar of
						// 50 give left 260 and top 410.
						dragParams.leftMargin = (int) (rawPoint.x - downPoint.x);
						dragParams.rightMargin = -(int) (rawPoint.x - downPoint.x);
						dragParams.topMargin = (int) (rawPoint.y - downPoint.y - statusBarHeight);
						dragParams.bottomMargin = -(int) (rawPoint.y - downPoint.y - statusBarHeight);
						dragImage.setLayoutParams(dragParams);
					}
					// Called on every move, even when there is no copy; on up, its return value
					// decides whether the drop happens.
					customizeView.dragOver(rawPoint);
					break;
				}

				// Consuming every handled event, including the down, keeps the rest of the gesture
				// coming to this listener.
				return true;
			}

		});
	}



	/**
	 * Send progress of an item so we can display the correct indicator.
	 */
	private void reportProgress(ProductItem pi, int progress) {
		// Thumbnails without a progress bar are skipped; the handler sets the value on the main
		// thread.
		if (pi.progressBar != null) {
			Message msg = new Message();
			msg.obj = pi.progressBar;
			msg.arg1 = progress;
			progressHandler.sendMessage(msg);
		}
	}

	private void reportResult(ProductItem item, boolean result) {
		Message msg = new Message();
		msg.obj = item;
		// The result handler reads 1 as success and 2 as failure.
		msg.what = result ? 1 : 2;
		resultHandler.sendMessage(msg);
	}

	/**
	 * Deletes every cached file and clears each subimage of the current product, so nothing placed
	 * earlier remains when the user goes back to the upload screen.
	 */
	private void clearPhotos() {
		clearPhotoFiles();
		if (ProductSession.currentProduct != null) {
			ArrayList<CustomizeProductSubimage> subimages = ProductSession.currentProduct.getSubimages();
			Iterator<CustomizeProductSubimage> iterator = subimages.iterator();
			while (iterator.hasNext()) {
				CustomizeProductSubimage subimage = iterator.next();
				subimage.clear();
			}
		}
	}

	// ======================================================
	// Downloads
	// ======================================================

	private void downloadImage(GenericPhoto photo) {
		// Builds the thumbnail on the calling thread, then a worker streams the URL into the cache
		// file in 2048-byte chunks and reports a percentage after each chunk. For example, with a
		// content length of 10,000 bytes, after three chunks the total is 6144 and the reported
		// progress is 61. An existing cached file skips the download and counts as success.
		final ProductItem item = createItemView(photo);
		new Thread() {
			@Override
			public void run() {
				boolean result = true;
				item.image.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						Toast.makeText(getApplicationContext(), R.string.image_not_ready_popup, Toast.LENGTH_SHORT).show();
						return false;
					}
				});

				File file = new File(cacheDir.getAbsolutePath(), photo.getId() + ".jpg");
				if (!file.exists()) {
					try {
						URL url = new URL(photo.getImageUrl());
						URLConnection conection = url.openConnection();

						int lenghtOfFile = conection.getContentLength();

						// download the file
						InputStream input = new BufferedInputStream(conection.getInputStream());
						OutputStream output = new FileOutputStream(file);

						byte data[] = new byte[2048];
						long total = 0;
						int count;
						while ((count = input.read(data)) != -1) {
							total += count;
							reportProgress(item, (int) (total * 100 / lenghtOfFile));
							output.write(data, 0, count);
						}

						// If an exception occurs, the catch deletes the partial file, so a later
						// load downloads it again.
						output.flush();
						output.close();
						input.close();

					} catch (MalformedURLException e) {
						// The URL is parsed before the output file is opened, so there is no
						// partial file to delete here.
						ConnectionErrorHandler.logError("SuperActivityCustomizeProduct", "Error while downloading image SuperActivityCustomizeProduct 3");
						e.printStackTrace();
						result = false;
					} catch (IOException e) {
						ConnectionErrorHandler.logError("SuperActivityCustomizeProduct", "Error while downloading image SuperActivityCustomizeProduct 3");
						e.printStackTrace();
						file.delete();
						result = false;
					}
				}

				if (reportLoads) {
					customizeView.markPhotoLoaded(photo.getId());
				}
				reportResult(item, result);

			}
		}.start();
	}

	/**
	 * Everything, including createItemView, runs on the new thread. If there is no token yet, the
	 * method asks for one and calls itself again when it arrives, so the thumbnail is created only
	 * once a token exists. Each call that finds no token makes its own request.
	 */
	private void downloadWithOAuth(final GenericPhoto photo) {
		new Thread() {
			@Override
			public void run() {
				boolean result = true;
				if (oAuthToken == null) {
					Dropbox.requestToken(SuperActivityCustomizeProduct.this, new OAuthToken.Callback() {

						@Override
						public void onTokenReady(OAuthToken oAuthToken) {
						    SuperActivityCustomizeProduct.this.oAuthToken = oAuthToken;
							downloadWithOAuth(photo);
						}
					});
					return;
				}
				final ProductItem item = createItemView(photo);
				item.image.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						Toast.makeText(getApplicationContext(), R.string.image_not_ready_popup, Toast.LENGTH_SHORT).show();
						return false;
					}
				});

				File file = new File(cacheDir.getAbsolutePath(), photo.getId() + ".jpg");
				if (!file.exists()) {
					try {
						URLConnection conn = RestClient.getOAuthHttpURLConnection(photo.getImageUrl(), null, oAuthToken);
						int lenghtOfFile = conn.getContentLength();

						// download the file
						InputStream input = new BufferedInputStream(conn.getInputStream());
						OutputStream output = new FileOutputStream(file);

						byte data[] = new byte[2048];
						long total = 0;
						int count;
						while ((count = input.read(data)) != -1) {
							total += count;
							reportProgress(item, (int) (total * 100 / lenghtOfFile));
							output.write(data, 0, count);
						}

						output.flush();
						output.close();
						input.close();

					} catch (MalformedURLException e) {
						ConnectionErrorHandler.logError("SuperActivityCustomizeProduct", "Error while downloading image SuperActivityCustomizeProduct 4");
						e.printStackTrace();
						result = false;
					} catch (IOException e) {
						ConnectionErrorHandler.logError("SuperActivityCustomizeProduct", "Error while downloading image SuperActivityCustomizeProduct 4");
						e.printStackTrace();
						file.delete();
						result = false;
					}
				}

				if (reportLoads) {
					customizeView.markPhotoLoaded(photo.getId());
				}
				reportResult(item, result);
			}
		}.start();
	}

	/**
	 * Works like downloadImage, except that it adds a Referer header to the request.
	 */
	private void downloadWithReferer(final GenericPhoto photo) {
		final ProductItem item = createItemView(photo);
		new Thread() {
			@Override
			public void run() {
				boolean result = true;
				item.image.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						Toast.makeText(getApplicationContext(), R.string.image_not_ready_popup, Toast.LENGTH_SHORT).show();
						return false;
					}
				});

				File file = new File(cacheDir.getAbsolutePath(), photo.getId() + ".jpg");
				if (!file.exists()) {
					try {
						URL url = new URL(photo.getImageUrl());
						URLConnection conn = url.openConnection();
						// Set the referer header
						conn.setRequestProperty("Referer", "*.app.example");
						int lenghtOfFile = conn.getContentLength();

						// download the file
						InputStream input = new BufferedInputStream(conn.getInputStream());
						OutputStream output = new FileOutputStream(file);
						byte data[] = new byte[2048];
						long total = 0;
						int count;
						while ((count = input.read(data)) != -1) {
							total += count;
							reportProgress(item, (int) (total * 100 / lenghtOfFile));
							output.write(data, 0, count);
						}

						output.flush();
						output.close();
						input.close();

					} catch (MalformedURLException e) {
						ConnectionErrorHandler.logError("SuperActivityCustomizeProduct", "Error while downloading image SuperActivityCustomizeProduct 2");
						e.printStackTrace();
						result = false;
					} catch (IOException e) {
						ConnectionErrorHandler.logError("SuperActivityCustomizeProduct", "Error while downloading image SuperActivityCustomizeProduct 2");
						e.printStackTrace();
						file.delete();
						result = false;
					}
				}

				if (reportLoads) {
					customizeView.markPhotoLoaded(photo.getId());
				}

				reportResult(item, result);
			}
		}.start();
	}

	/**
	 * Inflates without attaching to the strip, since callers run off the main thread, and posts
	 * the view to addViewHandler so it is added on the main thread. The thumbnail loader is chosen
	 * by service: SERVICE_LOCAL reads the cache path with no placeholder, SERVICE_DROPBOX sends
	 * the token, SERVICE_PHOTOBUCKET sends the referer, and every other service loads the plain
	 * thumbnail URL.
	 */
	private ProductItem createItemView(GenericPhoto photo) {
		ProductItem item = new ProductItem();
		View v = inflater.inflate(R.layout.item_image_loading, thumbnailContainer, false);
		item.itemView = v;
		item.photo = photo;
		item.image = (MyImageView) v.findViewById(R.id.image);

		item.progressBar = (ProgressBar) v.findViewById(R.id.progress);
		item.progressBar.setProgress(0);
		item.overlay = v.findViewById(R.id.overlay_translucent);
		item.checkIcon = (ImageView) v.findViewById(R.id.imageview_check);
		switch (photo.getService()) {
		case GenericPhoto.SERVICE_LOCAL: {
			// Local copies report no progress, so their bar is hidden from the start.
			item.progressBar.setVisibility(View.GONE);
			ImageLoader.loadFromFile(this, cacheDir.getAbsolutePath() + File.separatorChar + item.photo.getId() + ".jpg", item.image, 0, thumbnailSize, null);
			break;
		}
		case GenericPhoto.SERVICE_DROPBOX: {
			ImageLoader.loadWithToken(this, photo.getThumbnailUrl(), item.image, R.drawable.placeholder_image_upload, thumbnailSize, oAuthToken, null);
			break;
		}
		case GenericPhoto.SERVICE_PHOTOBUCKET: {
			ImageLoader.loadWithReferer(this, photo.getThumbnailUrl(), item.image, R.drawable.placeholder_image_upload, thumbnailSize, null);
			break;
		}
		default:
			ImageLoader.loadFromUrl(this, photo.getThumbnailUrl(), item.image, R.drawable.placeholder_image_upload, thumbnailSize, null);

		}

		if (thumbnailContainer != null) {
			Message msg = new Message();
			msg.obj = v;
			addViewHandler.sendMessage(msg);
		}
		return item;
	}

	// ======================================================
	// General
	// ======================================================

	public void launchImageUpload() {
		Intent intent = new Intent(this, ActivityImageUpload.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		DisplayHelper.processIntentExtras(getIntent());
		intent.putExtras(getIntent());
		// The request code is passed along, but this activity finishes right away, so any result
		// delivered to it is not handled here.
		startActivityForResult(intent, Constants.REQUEST_CODE_ORDER);
		finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	/**
	 * Deletes only the entries listed directly in cacheDir; when listFiles returns null, nothing
	 * happens.
	 */
	public void clearPhotoFiles() {
		File[] files = cacheDir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	/**
	 * @return Returns a {@link ArrayList} object of {@link ProductItem}.
	 */
	public ArrayList<ProductItem> getLoadedImages() {
		return loadedImages;
	}

	public void setBackClickListener(OnClickListener listener) {
		backClickListener = listener;
	}

	/**
	 * Loads the given photos into the thumbnail strip, each according to its
	 * service.
	 */
	protected void loadPhotos(final LinkedHashMap<String, GenericPhoto> photos) {
		loaderThread = new Thread() {
			@Override
			public void run() {
				synchronized (loadLock) {
					for (String id : photos.keySet()) {
						currentPhoto = photos.get(id);
						switch (currentPhoto.getService()) {
                        case GenericPhoto.SERVICE_LOCAL:
                            loadLocalImage(currentPhoto);
                            break;
                        case GenericPhoto.SERVICE_INSTAGRAM:
                            downloadImage(currentPhoto);
                            break;
                        case GenericPhoto.SERVICE_FACEBOOK:
                            downloadImage(currentPhoto);
                            break;
                        case GenericPhoto.SERVICE_FLICKR:
                            downloadImage(currentPhoto);
                            break;
                        case GenericPhoto.SERVICE_PICASA:
                            downloadImage(currentPhoto);
                            break;
                        case GenericPhoto.SERVICE_DROPBOX:
                            downloadWithOAuth(currentPhoto);
                            break;
                        case GenericPhoto.SERVICE_PHOTOBUCKET:
                            downloadWithReferer(currentPhoto);
                            break;
                    }
					}
					refreshView();
                }
			}
		};
		loaderThread.start();
	}

	public void setResultCallback(ResultCallback listener) {
		resultCallback = listener;
	}

	/**
	 * Only posts to mainHandler, so it can be called from any thread.
	 */
	public void refreshView() {
		mainHandler.post(refreshRunnable);
	}

	@Override
	public void onBackPressed() {
		if (backClickListener != null) {
			backClickListener.onClick(null);
			return;
		}
		if (finishedEditing || reportLoads) {
			super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			return;
		}
		clearPhotos();
		launchImageUpload();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Sets the decode size for thumbnails to one third of the screen width in pixels.
		thumbnailSize = DisplayHelper.getScreenWidth(this) / 3;
		density = getResources().getDisplayMetrics().density;

		// Used to set the correct offset in the drag image's top and bottom
		// parameters.
		statusBarHeight = DisplayHelper.getStatusBarHeight(this);

		cacheDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

		selectedPhotos = new LinkedHashMap<String, GenericPhoto>();
		preselectedPhotos = new LinkedHashMap<String, GenericPhoto>();
		loadedImages = new ArrayList<ProductItem>();

		mainHandler = new Handler();

		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getBundleExtra("photos");
			Bundle preselectedBundle = intent.getBundleExtra("preselectedPhotos");
			// Without a "photos" bundle, the cart item's name and JSON lists are read in parallel
			// by index; a photo whose JSON fails to parse is left out and the rest still load.
			if (bundle == null) {
				// Restoring the photos of a cart item
				CartItem cartItem = intent.getParcelableExtra("cart_item");
				bundle = new Bundle();
				for (int i = 0; i < cartItem.getSelectedPhotosNames().size(); i++) {
					try {
						bundle.putParcelable(cartItem.getSelectedPhotosNames().get(i), new GenericPhoto(new JSONObject(cartItem.getSelectedPhotosJson().get(i))));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			if (bundle != null) {
				for (String key : bundle.keySet()) {
				    selectedPhotos.put(key, (GenericPhoto) bundle.getParcelable(key));
				}
			}
			if (preselectedBundle != null) {
				for (String key : preselectedBundle.keySet()) {
				    preselectedPhotos.put(key, (GenericPhoto) preselectedBundle.getParcelable(key));
				}
			}

			// The handlers are bound to the main looper; background threads post through them to
			// the activity that started them.
			addViewHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.obj instanceof View) {
						thumbnailContainer.addView((View) msg.obj);
					}
				}
			};

			progressHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.obj instanceof ProgressBar) {
						((ProgressBar) msg.obj).setProgress(msg.arg1);
					}
				}
			};

			resultHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// A message with no object counts as a failure.
					if (msg.obj != null) {
						switch (msg.what) {
						case 1: {
							if (msg.obj instanceof ProductItem) {
								final ProductItem item = (ProductItem) msg.obj;
								if (item.photo != null && item.image != null) {
									// Reloads the thumbnail from the cached file so it shows the
									// copied or downloaded image. runOnUiThread makes the list,
									// listener and view changes run on the main thread, whatever
									// thread the loader calls back on.
									String filePath = cacheDir.getAbsolutePath() + File.separatorChar + item.photo.getId() + ".jpg";
									ImageLoader.loadFromFile(SuperActivityCustomizeProduct.this, filePath, item.image, 0, thumbnailSize,
                                            new ImageLoader.LoadCallback() {

                                                @Override
                                                public void onLoaded(final boolean success) {
                                                    runOnUiThread(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            if (success) {
                                                                attachDragListener(item);
                                                                loadedImages.add(item);
                                                                refreshView();
                                                            }
                                                            // resultCallback is called on every branch without a
                                                            // null check, so setResultCallback must be called
                                                            // before any photos load.
                                                            resultCallback.onResult(success);
                                                        }
                                                    });
                                                }
                                            });
								} else {
									resultCallback.onResult(false);
								}
								// Hidden as soon as the result arrives, before the reload from the
								// cached file finishes.
								if (item.progressBar != null) {
									item.progressBar.setVisibility(View.GONE);
								}
							} else {
								resultCallback.onResult(false);
							}
							break;
						}
						case 2: {
							// A failed photo loses its thumbnail from the strip, so it can never
							// be dragged.
							failed = true;
							if (msg.obj instanceof ProductItem) {
								ProductItem item = (ProductItem) msg.obj;
								thumbnailContainer.removeView(item.itemView);
							}

							resultCallback.onResult(false);
							break;
						}
						default:
							break;
						}
					} else {
						failed = true;
						resultCallback.onResult(false);
					}
				}
			};
		}
	}

}
