/*
 * An Android screen where the user reviews a product's photos as a paged list of 15, changes how
 * many of each to order, deletes or re-crops them, and sends the result to the shopping cart.
 * onCreate reads the product from a cart item or from intent extras on a worker thread and merges
 * in any photos passed with the intent, then lays out the first page on the main thread. For each
 * page, loadVisiblePage starts one fetch thread per photo, which copies or downloads the file into
 * a cache folder keyed by photo id. sendLoadResult and messageHandler then decode that file, and
 * onBitmapLoaded and applyBitmap build a thumbnail and display matrix on a single-thread executor.
 * The count in loadLatch falls once per finished load, and waitForLoads blocks on it before the
 * page changes or the cart item is built.
 */
package print.io;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import print.io.beans.CustomizeProduct;
import print.io.beans.CustomizeProductOverlay;
import print.io.beans.CustomizeProductSubimage;
import print.io.beans.GenericPhoto;
import print.io.beans.Product;
import print.io.beans.cart.CartItem;
import print.io.beans.productvariants.ProductVariant;
import print.io.network.RestClient;
import print.io.social.Dropbox;
import print.io.view.TouchImageView;

import unnamed.BitmapLoadListener;
import unnamed.ConnectionErrorHandler;
import unnamed.DisplayHelper;
import unnamed.DropboxClient;
import unnamed.ImageLoader;
import unnamed.LoadedBitmap;
import unnamed.StickerBookAdapter;

/**
 * Members used here but not declared in this class, such as inflater, resumed, getShoppingCart,
 * saveCart and the loading dialog methods, are inherited.
 */
public class ActivityStickerBook extends ActivitySideMenu {
	private ListView listView;
	private View headerView;

	private View footerView;


	/**
	 * The app-specific external Pictures folder, where each fetched photo is stored as its photo
	 * id plus ".jpg"; a file already present there is reused and counted as a successful fetch.
	 */
	private File cacheDir;

	/**
	 * Set to true when any fetch reports failure through messageHandler.
	 */
	private boolean loadFailed;
	private StickerBookAdapter adapter;

	/**
	 * Requested the first time a SERVICE_DROPBOX photo is fetched and kept for later fetches; it
	 * is read and written from fetch threads.
	 */
	private DropboxClient dropboxClient;

	/**
	 * The longest screen side in pixels, passed to ImageLoader as the size bound when decoding
	 * cached photos.
	 */
	private int maxBitmapSize;

	private Thread loaderThread;
	private Product product;
	private ProductVariant productVariant;
	/**
	 * Its subimage list is the master list for every page: pageStart and pageEnd index into it,
	 * and the adapter gets a copy of the current page's slice.
	 */
	private CustomizeProduct customizeProduct;


	private TextView photoCountText;

	private View deleteDialog;
	private CartItem cartItem;

	/**
	 * Both handlers are created while the activity is constructed on the main thread, so the
	 * runnables posted to them run on the UI thread.
	 */
	private Handler editHandler = new Handler();
	private Handler refreshHandler = new Handler();

	private View confirmDialog;

	private RelativeLayout editLayout;
	private TouchImageView editImageView;
	private TextView infoButton;

	private GestureDetector gestureDetector;
	private Intent intent;

	/**
	 * Counts the loads of the current page that have not finished yet; recreated for each page by
	 * loadVisiblePage.
	 */
	private CountDownLatch loadLatch;

	/**
	 * Recreated for each page and handed to the adapter; onBitmapLoaded waits on it before
	 * applyBitmap runs for a subimage whose matrix is not initialized.
	 */
	private CountDownLatch matrixReadyLatch;
	
	/**
	 * A single worker thread, so onBitmapLoaded tasks run one at a time in the order they are
	 * submitted.
	 */
	private ExecutorService executor;
	
	private Handler setupHandler = new Handler();
	/**
	 * The footer is added only once and then refreshed. For example, with 32 subimages the page
	 * count is 32 / 15 = 2, plus 1 for the remainder, giving 3. With pageStart 15 the footer reads
	 * page 15 / 15 + 1 = 2 of 3. Previous is hidden on the first page, and Next is hidden when
	 * pageEnd is the last index.
	 */
	private void updatePagination() {
		if (listView.getFooterViewsCount() == 0)
			listView.addFooterView(footerView);
		if (pageStart == 0) {
			footerView.findViewById(R.id.textview_previous_set).setVisibility(
					View.GONE);
		} else {
			footerView.findViewById(R.id.textview_previous_set).setVisibility(
					View.VISIBLE);
		}
		if (pageEnd == customizeProduct.getSubimages().size() - 1) {
			footerView.findViewById(R.id.textview_next_set).setVisibility(
					View.GONE);
		} else {
			footerView.findViewById(R.id.textview_next_set).setVisibility(
					View.VISIBLE);
		}

		int pages = customizeProduct.getSubimages().size() / pageSize;
		if ((customizeProduct.getSubimages().size() % pageSize) > 0) {
			pages = pages + 1;
		}
		int pageIndex = pageStart / pageSize + 1;
		((TextView) footerView.findViewById(R.id.textview_pages)).setText(
				getString(R.string.page_n_of_m, pageIndex, pages));
	}

	/**
	 * Load visible page
	 */
	private void loadVisiblePage() {
		
		// The count covers every subimage, not only this page, so it is refreshed first.
		updatePhotoCount();

		// A new adapter is built for each page around this fresh latch, so a latch left over from
		// an earlier page is never reused.
		matrixReadyLatch = new CountDownLatch(1);
		// The slice is inclusive at both ends: pageStart 15 and pageEnd 29 give 15 items.
		ArrayList<CustomizeProductSubimage> listSubimages = new ArrayList<CustomizeProductSubimage>();
		for (int i = pageStart; i <= pageEnd; i++) {
			listSubimages.add(customizeProduct.getSubimages().get(i));
		}
		adapter = new StickerBookAdapter(ActivityStickerBook.this,
				customizeProduct, listSubimages, product.getId(),matrixReadyLatch);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		// Every subimage bitmap except index 0 is freed so that the new page decodes its own
		// photos. Index 0 is kept because savePreview composites it.
		recycleBitmapsExceptFirst();

		// One count per subimage of the page, released once its
		// bitmap load has finished
		loadLatch = new CountDownLatch(pageEnd - pageStart + 1);

		// The loop only dispatches work: each case starts its own thread, so the page's photos are
		// fetched at the same time and this thread ends quickly.
		loaderThread = new Thread() {
			@Override
			public void run() {
				for (int i = pageStart; i <= pageEnd; i++) {

					GenericPhoto p = customizeProduct.getSubimages().get(i).photoData;
					// A subimage without photo data never produces a result message, so its count
					// is released here to keep waitForLoads from blocking.
					if (p == null) {
						loadLatch.countDown();
						continue;
					}
					// the photo's service decides how its file is fetched
					switch (p.getService()) {
					// Local photos are copied from the file path held in the image URL.
					case GenericPhoto.SERVICE_LOCAL:
						copyLocalPhoto(p);

						break;

					// These four services are fetched with a plain URL download.
					case GenericPhoto.SERVICE_INSTAGRAM:
						downloadPhoto(p);
						break;

					case GenericPhoto.SERVICE_FACEBOOK:
						downloadPhoto(p);
						break;

					case GenericPhoto.SERVICE_FLICKR:
						downloadPhoto(p);
						break;

					case GenericPhoto.SERVICE_PICASA:
						downloadPhoto(p);
						break;
					// This service needs an OAuth-signed connection from dropboxClient.
					case GenericPhoto.SERVICE_DROPBOX:
						downloadOAuthPhoto(p);
						break;
					// This service is downloaded with a fixed Referer request header.
					case GenericPhoto.SERVICE_PHOTOBUCKET:
						downloadPhotoWithReferer(p);
						break;
					}
				}
			}
		};
		loaderThread.start();

	}

	private void hideEditLayout() {
		editLayout.setVisibility(View.GONE);
	}

	/**
	 * The index in the shopping cart of the item being edited, or -1 for a new item. The old entry
	 * is removed and the new one is inserted at the same index.
	 */
	private int cartItemPosition = -1;
	/**
	 * Set on the first order tap so repeated taps start no second cart thread; it is cleared again
	 * only when the product data is missing.
	 */
	private boolean orderInProgress;

	/**
	 * Send the product to cart
	 */
	private void addItemToCart() {
		if (!orderInProgress) {
			orderInProgress = true;
		} else {
			return;
		}

		// Runs on a worker thread because waitForLoads blocks until every photo of the page has
		// finished, and the preview needs the first subimage's bitmap.
		new Thread(new Runnable() {

			@Override
			public void run() {
				waitForLoads();
				int quantity = 1;

				// The edited entry is removed before the replacement is built so the cart never
				// holds both.
				if (cartItemPosition != -1) {
					getShoppingCart().removeItem(cartItemPosition);
				}

				if (product != null && productVariant != null
						&& customizeProduct != null) {

					// These two products are priced per copy, so the quantity is the sum over all
					// subimages. For example, quantities 2, 1 and 3 give 6. Other products are
					// ordered as a single unit.
					if (product.getId() == PublicConstants.ProductIds.METAL_MAGNETS
							|| product.getId() == PublicConstants.ProductIds.PRINTS) {
						quantity = 0;
						for (int i = 0; i < customizeProduct.getSubimages()
								.size(); i++) {
							quantity = quantity
									+ customizeProduct.getSubimages().get(i).quantity;
						}
					}

					ArrayList<CustomizeProduct> list = new ArrayList<CustomizeProduct>();
					list.add(customizeProduct);

					int orientation = -1;
					
					// Coasters are passed orientation 4; every other product keeps -1.
					if(product.getId() == PublicConstants.ProductIds.COASTERS)
						orientation = 4;

					// savePreview renders and saves the preview image and returns its
					// path, or "" when the first subimage or overlay has no bitmap yet or the file
					// cannot be written.
					CartItem cartItem = new CartItem(product.getId(),
							product.getName(), savePreview(),
							quantity, productVariant.getPriceInfo().getPrice(),
							list, product, productVariant, selectedIndex, -1, orientation);
					// Both bundles map a key to a GenericPhoto; their keys and JSON forms are
					// stored on the cart item in matching order, the quick-edit photos before the
					// preselected ones.
					Bundle serializedQuickEdits = intent.getBundleExtra("photos");
					Bundle preselectedEdits = intent.getBundleExtra("preselectedPhotos");
					List<String> photoNames = new ArrayList<String>();
					List<String> photoJSON = new ArrayList<String>();

					if (serializedQuickEdits != null) {
						for (String key : serializedQuickEdits.keySet()) {
							photoNames.add(key);
							photoJSON.add(((GenericPhoto)serializedQuickEdits.getParcelable(key)).toJson().toString());
						}
					}

					if (preselectedEdits != null) {
						for (String key : preselectedEdits.keySet()) {
							photoNames.add(key);
							photoJSON.add(((GenericPhoto)preselectedEdits.getParcelable(key)).toJson().toString());
						}
					}

					// The photo name and JSON lists are set on the cart item only when at least
					// one photo was passed in.
					if (photoNames.size() != 0) {
						cartItem.setSelectedPhotosNames(photoNames);
						cartItem.setSelectedPhotosJson(photoJSON);
					}
					// A replaced item goes back to its old slot, and the position is reset so a
					// later order adds a new item.
					if (cartItemPosition != -1) {
						getShoppingCart().addItem(cartItem, cartItemPosition);
						cartItemPosition = -1;
					} else {
						getShoppingCart().addItem(cartItem);
					}
					// The cart is persisted before this screen finishes and the cart screen opens.
					saveCart();
					setResult(RESULT_OK);
					finish();
					onClickShoppingCart(null);
				} else {
					// The guard is cleared on this failure path only, so the user can tap order
					// again.
					orderInProgress = false;
					Log.i(ActivityStickerBook.class.getName()
							+ ",onClickOrder",
							"Error in selectedProduct != null && selectedProductVariant != null && productToCustomize != null");
				} 
			}
		}).start();

		
		

	}

	/**
	 * Send a message to the handler
	 * 
	 * @param photoId
	 * @param success
	 */
	private void sendLoadResult(int photoId, boolean success) {
		// The photo id is boxed into obj; messageHandler unboxes it to find the cached file.
		Message m = new Message();
		m.obj = photoId;
		// 1 = loaded, 2 = failed
		m.what = success ? 1
				: 2;
		// messageHandler runs on the main thread, so a result sent from any fetch thread is
		// handled there.
		messageHandler.sendMessage(m);
	}

	/**
	 * add the photos to the Product
	 * 
	 * @param photos
	 */
	private void addPhotosToProduct(Bundle photos) {
		// Each photo in the bundle is compared by id with the existing subimages, so one passed in
		// twice, or already in the product, is not added again. A new photo becomes a subimage
		// covering the product's image rectangle, with quantity 1, appended in bundle key order.
		if (photos != null) {
			for (String key : photos.keySet()) {
				GenericPhoto p = photos.getParcelable(key);
				boolean found = false;
				for (CustomizeProductSubimage subimage : customizeProduct
						.getSubimages()) {
					if (subimage.photoData.getId() == p.getId()) {
						found = true;
						break;
					}
				}
				if (!found) {
					CustomizeProductSubimage subimage = new CustomizeProductSubimage(
							customizeProduct.getProductInfoImage().getX1(),
							customizeProduct.getProductInfoImage().getY1(),
							customizeProduct.getProductInfoImage().getX2(),
							customizeProduct.getProductInfoImage().getY2());
					// An uninitialized matrix sends this subimage through applyBitmap once its
					// bitmap arrives, which computes a fitting matrix.
					subimage.isMatrixInitialized = false;
					subimage.photoData = p;
					subimage.quantity = 1;
					customizeProduct.getSubimages().add(subimage);
				}
			}
		} else
			Log.w(ActivityStickerBook.class.getSimpleName()
					+ ", addPhotosToProduct", "photos == null");

	}

	/**
	 * Copy Local photos to the cache folder
	 * 
	 * @param photoData
	 */
	private void copyLocalPhoto(final GenericPhoto photoData) {
		// The copy runs on its own thread. A file already in the cache counts as success without
		// copying. A missing source file, an unwritable folder or a failed copy all report
		// failure.
		new Thread() {
			public void run() {
				boolean success = true;
				File file = new File(cacheDir.getAbsolutePath(),
						photoData.getId() + ".jpg");
				if (file.exists() == false) {
					if (cacheDir.canWrite()) {
						File origin = new File(photoData.getImageUrl());
						if (origin.exists()) {
							try {
								FileInputStream fis = new FileInputStream(
										origin);
								FileOutputStream fos = new FileOutputStream(
										file);
								DisplayHelper.copyStream(fis, fos);
								fos.flush();
								fos.close();
								fis.close();
							} catch (IOException e) {
								e.printStackTrace();
								// The partly written file is deleted so a later attempt does not
								// treat it as cached.
								file.delete();
								success = false;
							}
						} else
							success = false;
					} else {
						ConnectionErrorHandler.logWarning(
								"PictureApp",
								"Cannot write to SD Card!");
						success = false;
					}
				}
				// A result is sent on every path, so the page's latch is released either by the
				// failure branch of messageHandler or by onBitmapLoaded.
				sendLoadResult(photoData.getId(), success);
			}
		}.start();
	}

	/**
	 * Download the photos to the cache folder
	 * 
	 * @param photoData
	 */
	private void downloadPhoto(final GenericPhoto photoData) {
		// Streams the image URL into the cache file in 2048-byte chunks, skipping the download
		// when the file already exists.
		new Thread() {
			public void run() {
				boolean success = true;
				File file = new File(cacheDir.getAbsolutePath(),
						photoData.getId() + ".jpg");
				if (file.exists() == false) {
					try {
						URL url = new URL(photoData.getImageUrl());
						URLConnection conn = url.openConnection();
						InputStream is = new BufferedInputStream(
								conn.getInputStream());
						OutputStream os = new FileOutputStream(file);
						byte bytes[] = new byte[2048];
						int c;
						while ((c = is.read(bytes)) != -1) {
							os.write(bytes, 0, c);
						}
						os.flush();
						os.close();
						is.close();
					} catch (MalformedURLException e) {
						// The URL is parsed before the output file is opened, so this path has no
						// file to delete.
						success = false;
						ConnectionErrorHandler
								.logError("SuperActivityCustomizeProduct",
										"Error while downloading image SuperActivityCustomizeProduct 3");
						e.printStackTrace();
					} catch (IOException e) {
						ConnectionErrorHandler
								.logError("SuperActivityCustomizeProduct",
										"Error while downloading image SuperActivityCustomizeProduct 3");
						e.printStackTrace();
						// The partly downloaded file is deleted so a later attempt does not treat
						// it as cached.
						file.delete();
						success = false;
					}
				}
				sendLoadResult(photoData.getId(), success);
			}
		}.start();
	}

	/**
	 * Download Dropbox Photo
	 * 
	 * @param photoData
	 */
	private void downloadOAuthPhoto(final GenericPhoto photoData) {
		// When no client exists yet, one is requested and this attempt returns without reporting.
		// The callback stores the client and calls this method again, and that second run does the
		// download and sends the result.
		new Thread() {
			public void run() {
				boolean success = true;
				if (dropboxClient == null) {
					Dropbox.requestClient(ActivityStickerBook.this, new DropboxClient.ClientCallback() {
						
						@Override
						public void onClientReady(DropboxClient client) {
							dropboxClient = client;
							downloadOAuthPhoto(photoData);
							
						}
					});
					
					return;
				}
				File file = new File(cacheDir.getAbsolutePath(),
						photoData.getId() + ".jpg");
				if (file.exists() == false) {
					try {
						// The connection comes from RestClient and is built with the stored
						// dropboxClient; the body is copied to the cache in 2048-byte chunks.
						InputStream is = new BufferedInputStream(
								RestClient.getOAuthHttpURLConnection(
										photoData.getImageUrl(), null, dropboxClient).getInputStream());
						OutputStream os = new FileOutputStream(file);
						byte bytes[] = new byte[2048];
						int c;
						while ((c = is.read(bytes)) != -1) {
							os.write(bytes, 0, c);
						}
						os.flush();
						os.close();
						is.close();
					} catch (MalformedURLException e) {
						success = false;
						ConnectionErrorHandler
								.logError("SuperActivityCustomizeProduct",
										"Error while downloading image SuperActivityCustomizeProduct 4");
						e.printStackTrace();
					} catch (IOException e) {
						ConnectionErrorHandler
								.logError("SuperActivityCustomizeProduct",
										"Error while downloading image SuperActivityCustomizeProduct 4");
						e.printStackTrace();
						file.delete();
						success = false;
					}
				}
				sendLoadResult(photoData.getId(), success);
			}
		}.start();
	}

	/**
	 * Download photos sending a Referer header
	 * 
	 * @param photoData
	 */
	private void downloadPhotoWithReferer(final GenericPhoto photoData) {
		// The same download as downloadPhoto, except that a fixed Referer header is set before the
		// connection is opened.
		new Thread() {
			public void run() {
				boolean success = true;
				File file = new File(cacheDir.getAbsolutePath(),
						photoData.getId() + ".jpg");
				if (file.exists() == false) {
					try {
						URL url = new URL(photoData.getImageUrl());
						URLConnection conn = url.openConnection();
						conn.setRequestProperty("Referer", "*.photos.example");
						InputStream is = new BufferedInputStream(
								conn.getInputStream());
						OutputStream os = new FileOutputStream(file);
						byte bytes[] = new byte[2048];
						int c;
						while ((c = is.read(bytes)) != -1) {
							os.write(bytes, 0, c);
						}
						os.flush();
						os.close();
						is.close();
					} catch (MalformedURLException e) {
						success = false;
						ConnectionErrorHandler
								.logError("SuperActivityCustomizeProduct",
										"Error while downloading image SuperActivityCustomizeProduct 2");
						e.printStackTrace();
					} catch (IOException e) {
						ConnectionErrorHandler
								.logError("SuperActivityCustomizeProduct",
										"Error while downloading image SuperActivityCustomizeProduct 2");
						e.printStackTrace();
						file.delete();
						success = false;
					}
				}
				sendLoadResult(photoData.getId(), success);
			}
		}.start();
	}


	/**
	 * Created in onCreate: "what" 1 decodes the cached file and 2 records a failure.
	 */
	private Handler messageHandler;
	/**
	 * A linear search of the master list by photo id that returns the first match, or null when
	 * none matches, for example when the photo was deleted while it was loading.
	 */
	public CustomizeProductSubimage findSubimage(int photoId) {
		CustomizeProductSubimage p = null;
		int size = customizeProduct.getSubimages().size();
		for (int i = 0; i < size; i++) {
			if (customizeProduct.getSubimages().get(i).photoData.getId() == photoId) {
				p = customizeProduct.getSubimages().get(i);
				break;
			}
		}
		return p;
	}

	/**
	 * If bitmap has been downloaded,load bitmap into memory,create thumbnail
	 * and a matrix that will be used to zoom, crop, rotate the image
	 */
	public void onBitmapLoaded(final int subimageId, final Bitmap bitmap,
			final int scale) {
		Runnable task = new Runnable() {

			@Override
			public void run() {
				// A null bitmap skips straight to releasing this load's count.
				if(bitmap != null)
				{
					CustomizeProductSubimage subimage = findSubimage(subimageId);
					if (subimage != null) {
						
							// A new subimage waits until the adapter's matrix latch is released
							// and then gets a thumbnail and matrix. One that already has a matrix,
							// for example from a cart item, keeps it and only receives the full
							// bitmap, its size and its decode scale.
							if (!subimage.isMatrixInitialized) {
								try {
									ActivityStickerBook.this.matrixReadyLatch.await();
								} catch (InterruptedException e) {
									e.printStackTrace();
								} // wait for matrix init to complete
								applyBitmap(subimage, bitmap, scale);
							} else {
								subimage.photoData.setWidth(bitmap.getWidth());
								subimage.photoData.setHeight(bitmap.getHeight());
								subimage.fullBitmap = bitmap;
								subimage.bitmapManagerScale = scale;
								subimage.isPopulated = true;
							}
						
					} else {
						// The subimage is gone, so nothing else will own this bitmap and it is
						// freed here.
						bitmap.recycle();
					}
				}

				// Released exactly once per load, whether or not a bitmap was applied.
				loadLatch.countDown();

				if (adapter != null) {
					// Clearing pending refreshes and waiting 300 ms merges a burst of finished
					// loads into a single list refresh on the main thread.
					refreshHandler.removeCallbacksAndMessages(null);
					refreshHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}, 300);

				}
			}
		};
		try {
			executor.submit(task);
		} catch (RejectedExecutionException e) {

			// The executor rejects new work after onDestroy shuts it down; the count is still
			// released so a thread in waitForLoads does not block forever.
			loadLatch.countDown();
			e.printStackTrace();
		}

	}

	/**
	 * Stores the full bitmap, then builds a thumbnail the size of the adapter's image view and a
	 * matrix that centres the photo and scales it to cover the view.
	 */
	public void applyBitmap(CustomizeProductSubimage subimage, Bitmap bmp,
			int scale) {
		Bitmap bitmap = null;
		int viewWidth = adapter.getViewWidth();
		int viewHeight = adapter.getViewHeight();

		int bitmapWidth = bmp.getWidth();
		int bitmapHeight = bmp.getHeight();

		subimage.photoData.setWidth(bitmapWidth);
		subimage.photoData.setHeight(bitmapHeight);

		subimage.fullBitmap = bmp;
		subimage.bitmapManagerScale = scale;

		// Check if the picture must be rotated
		boolean isRotationNeeded = viewWidth > viewHeight
				&& bitmapWidth < bitmapHeight;

		Matrix m;
		if (isRotationNeeded) {
			m = new Matrix();
			m.postRotate(90);
			// The full bitmap is rotated first, and extractThumbnail then scales and centre-crops
			// the result to exactly the view size.
			Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bitmapWidth,
					bitmapHeight, m, false);
			// Thumbnail image from image loaded
			bitmap = ThumbnailUtils.extractThumbnail(rotated, viewWidth,
					viewHeight);
		} else {
			bitmap = ThumbnailUtils.extractThumbnail(bmp, viewWidth, viewHeight);
		}
		subimage.bitmap = bitmap;

		// For example, a 600x400 view and a 1000x2000 photo need rotation. dx = 300 - 500 = -200
		// and dy = 200 - 1000 = -800. scaleX = 600/2000 = 0.3 and scaleY = 400/1000 = 0.4, so the
		// cover scale is 0.4. Rotated and scaled, the photo spans 800x400 and fills the 600x400
		// view.
		int dx = viewWidth / 2 - bitmapWidth / 2;
		int dy = viewHeight / 2 - bitmapHeight / 2;
		float scaleX = isRotationNeeded ? viewWidth / (float) bitmapHeight
				: viewWidth / (float) bitmapWidth;
		float scaleY = isRotationNeeded ? viewHeight / (float) bitmapWidth
				: viewHeight / (float) bitmapHeight;
		float coverScale = Math.max(scaleX, scaleY);
		m = new Matrix();
		m.postTranslate(dx, dy);
		// Scaling and rotating about the view centre keep the photo centred, because the
		// translation has already moved its centre there.
		m.postScale(coverScale, coverScale, viewWidth / 2f, viewHeight / 2f);

		if (isRotationNeeded) {
			m.postRotate(90, viewWidth / 2f, viewHeight / 2f);
		}
		subimage.matrix = m;
		subimage.isPopulated = true;
	}

	/**
	 * Returns the absolute path of the new preview, or "" when it cannot be made.
	 */
	public String savePreview() {
		
		String filename = null;
		// Only the first subimage and overlay are composited; index 0 bitmaps are kept by
		// recycleBitmapsExceptFirst for this reason.
		if (customizeProduct.getSubimages().get(0).bitmap != null && customizeProduct.getOverlays().get(0).bitmap != null) {
		
			// The canvas has the overlay's size, and the thumbnail is centred in it. For example,
			// a 700x500 overlay and a 600x400 view place the thumbnail at (50, 50) before the
			// overlay is drawn on top.
			Bitmap bitmap = Bitmap.createBitmap(adapter.getOverlayWidth(), adapter.getOverlayHeight(), Bitmap.Config.ARGB_8888);
			Canvas bmpCanvas = new Canvas(bitmap);
			bmpCanvas.drawBitmap(customizeProduct.getSubimages().get(0).bitmap, (adapter.getOverlayWidth() - adapter.getViewWidth()) / 2.0f, (adapter.getOverlayHeight() - adapter.getViewHeight()) / 2.0f, null);
			bmpCanvas.drawBitmap(customizeProduct.getOverlays().get(0).bitmap, 0, 0, null);
			
			// Names are made from the product id followed by a random long and redrawn until no
			// file exists at that path.
			Random rand = new Random();
			while (filename == null) {
				String codename = String.valueOf(product.getId()) + rand.nextLong();
				File file = new File(Constants.PREF_SAVED_IMAGES_PATH + "/" + codename);
				if (file.exists() == false)
					filename = codename;
			}
			File dir = new File(Constants.PREF_SAVED_IMAGES_PATH);
			if (!dir.exists())
				dir.mkdirs();
			File file = new File(dir, filename + ".png");
			try {
				FileOutputStream fos = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
				fos.close();
				// Only the composite is freed; the subimage and overlay bitmaps it was drawn from
				// are kept.
				bitmap.recycle();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return "";
			} catch (IOException e) {
				e.printStackTrace();
				return "";
			}
			

			return Constants.PREF_SAVED_IMAGES_PATH + "/" + filename + ".png";
		}
		return "";
	}

	/**
	 * The two loops together add up the quantities of every subimage. The label then depends on
	 * the product and on whether the total is one or more. For example, sticker quantities 1 and 2
	 * show 3 followed by the plural sticker string.
	 */
	public void updatePhotoCount() {
		int quantity = 0;

		for (int i = 0; i <= pageEnd; i++) {
			quantity = quantity + customizeProduct.getSubimages().get(i).quantity;
		}
		for (int i = pageEnd + 1; i < customizeProduct.getSubimages().size(); i++) {
			
			quantity = quantity + customizeProduct.getSubimages().get(i).quantity;
		}
			
		// Coasters and magnetgrams take their own label words for any total, including zero.
		if (product.getId() == PublicConstants.ProductIds.COASTERS) {
			photoCountText
					.setText(quantity
							+ " "
							+ (quantity == 1 ? getString(R.string.coaster)
									: getString(R.string.coasters)));
		}
		else if (product.getId() == PublicConstants.ProductIds.MAGNETGRAM) {
			photoCountText
					.setText(quantity
							+ " "
							+ (quantity == 1 ? getString(R.string.magnet)
									: getString(R.string.magnets)));
		}
		else {
			// For the other products a total of zero changes nothing here; onClickYes writes the
			// zero text itself.
			if (quantity == 1) {

				if (product.getId() == PublicConstants.ProductIds.METAL_MAGNETS) {

					photoCountText.setText(quantity + " "
							+ getString(R.string.magnet));
				} else if (product.getId() == PublicConstants.ProductIds.THICK_PRINTS) {
					photoCountText
							.setText(quantity + " " + getString(R.string.print));
				} else if (product.getId() == PublicConstants.ProductIds.STICKERBOOKS) {
					photoCountText.setText(quantity + " "
							+ getString(R.string.sticker));
				} else {
					photoCountText.setText(quantity + " "
							+ getString(R.string.photo));
				}

			} else if (quantity > 1) {

				if (product.getId() == PublicConstants.ProductIds.METAL_MAGNETS) {

					photoCountText.setText(quantity + " "
							+ getString(R.string.magnets));
				} else if (product.getId() == PublicConstants.ProductIds.THICK_PRINTS) {
					photoCountText.setText(quantity + " "
							+ getString(R.string.prints));
				} else if (product.getId() == PublicConstants.ProductIds.STICKERBOOKS) {
					photoCountText.setText(quantity + " "
							+ getString(R.string.stickers));
				} else {
					photoCountText.setText(quantity + " "
							+ getString(R.string.photos));
				}
			}
		}		
	}

	/**
	 * Recycles the bitmaps of every subimage and overlay except the first one
	 */
	public void recycleBitmapsExceptFirst() {

		// The loops start at index 1, which keeps the first subimage and overlay for savePreview.
		int size = customizeProduct.getSubimages().size();
		for (int i = 1; i < size; i++) {
			CustomizeProductSubimage subimage = customizeProduct.getSubimages()
					.get(i);
			if (subimage.bitmap != null) {
				subimage.bitmap.recycle();
				subimage.bitmap = null;
			}

			if (subimage.fullBitmap != null) {
				subimage.fullBitmap.recycle();
				subimage.fullBitmap = null;
			}
		}
		size = customizeProduct.getOverlays().size();

		for (int i = 1; i < size; i++) {
			CustomizeProductOverlay overlay = customizeProduct.getOverlays()
					.get(i);

			if (overlay.bitmap != null) {
				overlay.bitmap.recycle();
				overlay.bitmap = null;
			}
		}
	}

	/**
	 * Callers run this on a worker thread. Failed fetches are released by messageHandler on the
	 * main thread, so waiting there would block those releases.
	 */
	public void waitForLoads()

	{
		// When nothing is pending, the method returns at once and no dialog is shown.
		if (loadLatch.getCount() != 0) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					showCancelableLoadingDialog();
				}
			});
			
			try {
				loadLatch.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					dismissLoadingDialog();
				}
			});

		}
	}
	
	/**
	 * pageStart and pageEnd are inclusive indexes into the master list, and pageIndex counts pages
	 * from 1. pageCount is set once in onCreate from the subimage count and pageSize.
	 */
	private int pageStart = 0;
	private int pageEnd = 0;
	private int pageIndex = 0;
	private final int pageSize = 15;

	private int pageCount = 0;

	/**
	 * The current extras go through DisplayHelper.processIntentExtras and are then copied to the
	 * upload screen, so it opens with the same product and photos before this screen finishes.
	 */
	public void openImageUpload() {
		Intent intent = new Intent(this, ActivityImageUpload.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		DisplayHelper.processIntentExtras(getIntent());
		intent.putExtras(getIntent());
		startActivityForResult(intent, Constants.REQUEST_CODE_ORDER);
		finish();

		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}


	/**
	 * Back closes the innermost open layer first: the edit layout, then the coming-soon item. Only
	 * after those does it leave: cancelling in edit mode, or otherwise going back to the upload
	 * screen.
	 */
	@Override
	public void onBackPressed() {
		
			if (editLayout.isShown())
				hideEditLayout();
			else if (findViewById(R.id.item_coming_soon).getVisibility() == View.VISIBLE) {
				findViewById(R.id.item_coming_soon).setVisibility(View.GONE);
			} else {
				if(editMode)
				{
					setResult(RESULT_CANCELED);
					finish();
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				}
				else
					openImageUpload();
			}
		
	}

	/**
	 * The cast works because onCreate sets the tag to false before attaching this listener; each
	 * tap flips the tag.
	 */
	public void onClickAbc(View v) {
		Toast.makeText(getApplicationContext(), R.string.add_text_coming_soon,
				Toast.LENGTH_SHORT).show();
		if (!(Boolean) v.getTag()) {
			v.setTag(true);
		} else {
			v.setTag(false);
		}
	}

	public void onClickAddMoreImages(View v) {
		if (confirmDialog != null)
			confirmDialog.setVisibility(View.GONE);
		openImageUpload();
	}

	public void onClickBack(View view) {
		onBackPressed();
	}

	/**
	 * Restores the info button's default look, as the closing branch of onClickInfo does.
	 */
	public void onClickClose(View v) {
		editLayout.findViewById(R.id.layout_info).setVisibility(View.GONE);
		infoButton.setCompoundDrawablesWithIntrinsicBounds(0,
				R.drawable.icon_edit_image_info_default, 0, 0);
		infoButton.setBackgroundColor(Color.TRANSPARENT);
		infoButton.setTextColor(getResources().getColor(R.color.blue_light));
	}

	/**
	 * The edit view puts back the subimage state it was given, and the editor is then closed.
	 */
	public void onClickDiscardChanges(View v) {
		editImageView.restoreSubimage();

		hideEditLayout();

	}

	/**
	 * The confirm dialog's action: the item goes to the cart even with fewer photos than the
	 * variant's maximum.
	 */
	public void onClickDuplicate(View view) {
		if (confirmDialog != null)
			confirmDialog.setVisibility(View.GONE);
		addItemToCart();
	}

	public void onClickEffects(View v) {
		Toast.makeText(getApplicationContext(), R.string.effects_coming_soon,
				Toast.LENGTH_SHORT).show();
		if (!(Boolean) v.getTag()) {
			v.setTag(true);
		} else {
			v.setTag(false);
		}
	}


	/**
	 * Only METAL_MAGNETS replaces the help text and title; other products show the layout's
	 * existing text.
	 */
	@Override
	public void onClickHelp(View v) {
		TextView helpContainer = (TextView) findViewById(R.id.item_help)
				.findViewById(R.id.textview_help);
		TextView helpTitleContainer = (TextView) findViewById(R.id.item_help)
				.findViewById(R.id.textview_help_bold);
		if (product.getId() == PublicConstants.ProductIds.METAL_MAGNETS) {
			helpContainer.setText(R.string.help_metal_magnets);
			helpTitleContainer
					.setText(getString(R.string.metal_magnet_title));

		}
		
		findViewById(R.id.item_help).setVisibility(View.VISIBLE);
	}

	/**
	 * Toggles the info panel and sets the button's icon, background and text colour to match its
	 * state.
	 */
	public void onClickInfo(View v) {
		if (editLayout.findViewById(R.id.layout_info).isShown()) {
			editLayout.findViewById(R.id.layout_info).setVisibility(View.GONE);
			infoButton
					.setCompoundDrawablesWithIntrinsicBounds(
							0,
							R.drawable.icon_edit_image_info_default,
							0,
							0);
			infoButton.setBackgroundColor(Color.TRANSPARENT);
			infoButton.setTextColor(getResources().getColor(R.color.blue_light));
		} else {
			editLayout.findViewById(R.id.layout_info).setVisibility(
					View.VISIBLE);
			infoButton
					.setCompoundDrawablesWithIntrinsicBounds(
							0,
							R.drawable.icon_edit_image_info_pressed,
							0,
							0);
			infoButton.setBackgroundColor(Color.rgb(239, 239, 242));
			infoButton.setTextColor(getResources().getColor(R.color.gray));
		}
	}

	public void onClickMinus(View v) {
		// The row's list position is converted to a master-list index. For example, with one
		// header, pageStart 15 and row position 3, the index is 3 + 15 - 1 = 17.
		int postion = listView.getPositionForView((View) v.getParent()) + pageStart
				- listView.getHeaderViewsCount();
		Log.i(ActivityStickerBook.class.getName(), "onClickMinu- position= "
				+ postion);

		// A quantity above 1 is simply decreased; at 1 the user is asked whether to remove the
		// photo instead.
		if (customizeProduct.getSubimages().get(postion).quantity > 1) {
			customizeProduct.getSubimages().get(postion).quantity--;
			updatePhotoCount();
			adapter.notifyDataSetChanged();
		} else {
			if ((deleteDialog != null)
					&& (deleteDialog.getVisibility() == View.GONE)) {
				pendingDeletePosition = postion;
				if (product.getId() == PublicConstants.ProductIds.TINYBOOKS
						|| product.getId() == PublicConstants.ProductIds.MINIBOOKS
						|| product.getId() == PublicConstants.ProductIds.MAGNETGRAM
						|| product.getId() == PublicConstants.ProductIds.STICKERBOOKS
						|| product.getId() == PublicConstants.ProductIds.THICK_PRINTS 
						|| product.getId() == PublicConstants.ProductIds.COASTERS) {
					((TextView) deleteDialog
							.findViewById(R.id.textview_delete_item))
							.setText(R.string.remove_item_question);
				} else if (product.getId() == PublicConstants.ProductIds.PRINTS)
					((TextView) deleteDialog
							.findViewById(R.id.textview_delete_item))
							.setText(R.string.remove_print_from_order);
				deleteDialog.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * pageIndex moves at once, so repeated taps cannot go past pageCount. The worker thread waits
	 * for the current page's loads and then moves the range on the UI thread. For example, with 32
	 * subimages pageEnd 14 leads to 15..29, then 30..31.
	 */
	public void onClickNextPage(final View view) {
		if (pageIndex < pageCount) {
			pageIndex = pageIndex + 1;
			Thread thread = new Thread(new Runnable() {
				public void run() {
					waitForLoads();

					runOnUiThread(new Runnable() {
						public void run() {
							pageStart = pageEnd + 1;
							if (customizeProduct.getSubimages().size() > pageStart
									+ pageSize) {
								pageEnd = pageStart + pageSize - 1;
							} else {
								pageEnd = customizeProduct.getSubimages().size() - 1;
							}

							updatePagination();
							loadVisiblePage();
						}
					});
				}
			});

			thread.start();
		}
	}

	public void onClickNo(View v) {
		deleteDialog.setVisibility(View.GONE);
	}

	public void onClickOrder(View v) {
		// METAL_MAGNETS goes straight to the cart. Other products are added directly only when the
		// total quantity reaches the variant's maximum; below it, a confirm dialog shows something
		// like "10/15" with a product-specific icon.
		if (product.getId() != PublicConstants.ProductIds.METAL_MAGNETS) {
			int quantity = 0;
			for (int i = 0; i < customizeProduct.getSubimages().size(); i++) {
				quantity = quantity + customizeProduct.getSubimages().get(i).quantity;
			}
			if (quantity >= productVariant.getMaxImages()) {
				addItemToCart();
			} else if (confirmDialog != null) {
				((TextView) confirmDialog
						.findViewById(R.id.textview_are_you_sure))
						.setText(getString(R.string.selected_images, quantity
								+ "/" + productVariant.getMaxImages()));

				if (product.getId() == PublicConstants.ProductIds.THICK_PRINTS)
					((TextView) confirmDialog
							.findViewById(R.id.textview_duplicate))
							.setCompoundDrawablesWithIntrinsicBounds(0,
									R.drawable.icon_magnetgram, 0, 0);
				else if (product.getId() == PublicConstants.ProductIds.COASTERS)
					((TextView) confirmDialog
							.findViewById(R.id.textview_duplicate))
							.setCompoundDrawablesWithIntrinsicBounds(0,
									R.drawable.icon_magnetgram_4, 0, 0);
				else if (product.getId() == PublicConstants.ProductIds.MINIBOOKS) {
					((TextView) confirmDialog
							.findViewById(R.id.textview_duplicate))
							.setCompoundDrawablesWithIntrinsicBounds(0,
									R.drawable.icon_duplicate_minibook, 0, 0);
				} else if (product.getId() == PublicConstants.ProductIds.MAGNETGRAM) {
					// Magnetgram icons depend on the maximum image count; for any count other than
					// 4, 6 or 9 the icon is left as it was.
					if (productVariant.getMaxImages() == 4) {
						((TextView) confirmDialog
								.findViewById(R.id.textview_duplicate))
								.setCompoundDrawablesWithIntrinsicBounds(0,
										R.drawable.icon_magnetgram_4, 0, 0);
					} else if (productVariant.getMaxImages() == 6) {
						((TextView) confirmDialog
								.findViewById(R.id.textview_duplicate))
								.setCompoundDrawablesWithIntrinsicBounds(0,
										R.drawable.icon_magnetgram_6, 0, 0);
					} else if (productVariant.getMaxImages() == 9) {
						((TextView) confirmDialog
								.findViewById(R.id.textview_duplicate))
								.setCompoundDrawablesWithIntrinsicBounds(0,
										R.drawable.icon_magnetgram_9, 0, 0);
					}
				} else if (product.getId() == PublicConstants.ProductIds.STICKERBOOKS)
					((TextView) confirmDialog
							.findViewById(R.id.textview_duplicate))
							.setCompoundDrawablesWithIntrinsicBounds(0,
									R.drawable.icon_duplicate, 0, 0);
				else {
					((TextView) confirmDialog
							.findViewById(R.id.textview_duplicate))
							.setCompoundDrawablesWithIntrinsicBounds(0,
									R.drawable.icon_duplicate_tiny_book, 0, 0);
				}
				confirmDialog.setVisibility(View.VISIBLE);
			}
		} else {
			addItemToCart();
		}
	}

	/**
	 * The index is mapped from list position to the master list as in onClickMinus. METAL_MAGNETS
	 * and PRINTS have no upper limit. Other products allow an increase only while the total is
	 * below the maximum, so with a maximum of 20 and a total of 20 a toast is shown instead.
	 */
	public void onClickPlus(View v) {
		int position = listView.getPositionForView((View) v.getParent()) + pageStart
				- listView.getHeaderViewsCount();
		Log.i(ActivityStickerBook.class.getName(), "onClickPlus -  position= "
				+ position);
		int quantity = 0;
		for (int i = 0; i < customizeProduct.getSubimages().size(); i++) {
			quantity = quantity + customizeProduct.getSubimages().get(i).quantity;
		}
		if ((product.getId() == PublicConstants.ProductIds.METAL_MAGNETS)
				|| (product.getId() == PublicConstants.ProductIds.PRINTS)) {
			customizeProduct.getSubimages().get(position).quantity++;
			updatePhotoCount();
			adapter.notifyDataSetChanged();
		} else if (quantity < this.productVariant.getMaxImages()) {
			customizeProduct.getSubimages().get(position).quantity++;
			updatePhotoCount();
			adapter.notifyDataSetChanged();

		} else {
			String toastValue = "";
			if ((product.getId() == PublicConstants.ProductIds.THICK_PRINTS)
					|| (product.getId() == PublicConstants.ProductIds.MAGNETGRAM)) 
				toastValue = product.getName() + " "
						+ getString(R.string.max_image_count_exceed_thickprints,
								this.productVariant.getMaxImages());
			
			else
				toastValue = product.getName() + " "
						+ getString(R.string.max_image_count_exceed, this.productVariant.getMaxImages());
			
			Toast toast = Toast.makeText(this, toastValue, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	/**
	 * Moves the range back by one page size, clamping pageStart at 0 and pageEnd at the last
	 * index. For example, pageStart 30 with 32 subimages gives the range 15..29.
	 */
	public void onClickPreviousPage(View v) {
		if (pageStart != 0) {
			pageIndex = pageIndex - 1;
			pageStart = pageStart - pageSize;
			if (pageStart < 0)
				pageStart = 0;
			pageEnd = pageStart + pageSize - 1;
			if (pageEnd > customizeProduct.getSubimages().size() - 1)
				pageEnd = customizeProduct.getSubimages().size() - 1;
			updatePagination();
			loadVisiblePage();

		}
	}

	public void onClickRotate(View v) {
		editImageView.animateRotation();
	}

	/**
	 * After the edit view's cropped-bitmap step, a list refresh is posted to the main-thread
	 * handler and the editor is closed.
	 */
	public void onClickSave(View v) {
		editImageView.getCroppedBitmap();

		if (adapter != null) {
			refreshHandler.post(new Runnable() {

				@Override
				public void run() {
					adapter.notifyDataSetChanged();
					
				}
			});
		}
		hideEditLayout();
	}

	/**
	 * The master-list index chosen in onClickMinus and removed by onClickYes.
	 */
	private int pendingDeletePosition = 0;

	/**
	 * Removes the photo at pendingDeletePosition from the intent bundles, frees its bitmaps, and
	 * removes it from both the master list and the adapter's page slice.
	 */
	public void onClickYes(View view) {
		CustomizeProductSubimage subimage = customizeProduct.getSubimages().get(
				pendingDeletePosition);
		
		
		Bundle serializedQuickEdits = intent.getBundleExtra("photos");
		Bundle preselectedEdits = intent.getBundleExtra("preselectedPhotos");
		// Photos are keyed in the bundles by image URL, so removing that key drops the deleted
		// photo from the intent.
		serializedQuickEdits.remove(subimage.photoData.getImageUrl());
		// The changed bundle is written back to the intent, so addItemToCart later records only
		// the remaining photos.
		intent.putExtra("photos",serializedQuickEdits);
		if (preselectedEdits != null)
			preselectedEdits.remove(subimage.photoData.getImageUrl());
		if (subimage.bitmap != null) {
			subimage.bitmap.recycle();
			subimage.bitmap = null;
		}
		if (subimage.fullBitmap != null) {
			subimage.fullBitmap.recycle();
			subimage.fullBitmap = null;
		}

		customizeProduct.getSubimages().remove(pendingDeletePosition);
		// Later indexes shift down by one, so decreasing pageEnd keeps it on the same last
		// subimage; the adapter index is taken relative to pageStart.
		pageEnd = pageEnd - 1;
		adapter.getSubimages().remove(pendingDeletePosition - pageStart);
		adapter.notifyDataSetChanged();
		int quantity = 0;
		for (int i = 0; i < customizeProduct.getSubimages().size(); i++) {
			quantity = quantity + customizeProduct.getSubimages().get(i).quantity;
		}
		// When nothing is left, a zero label is shown, any cart entry being edited is removed and
		// saved, and the screen finishes.
		if (quantity == 0) {
			if ((product.getId() == PublicConstants.ProductIds.METAL_MAGNETS)
					|| (product.getId() == PublicConstants.ProductIds.MAGNETGRAM)) {
				photoCountText.setText(quantity + " "
						+ getString(R.string.magnets));
			} else if (product.getId() == PublicConstants.ProductIds.THICK_PRINTS)
				photoCountText.setText(quantity + " "
						+ getString(R.string.prints));
			else if (product.getId() == PublicConstants.ProductIds.STICKERBOOKS) {
				photoCountText.setText(quantity + " "
						+ getString(R.string.stickers));
			} else if (product.getId() == PublicConstants.ProductIds.COASTERS) {
				photoCountText.setText(quantity + " "
						+ getString(R.string.coasters));
			}
			else {
				photoCountText.setText(quantity + " "
						+ getString(R.string.photos));
			}
			if (cartItemPosition != -1) {
				getShoppingCart().removeItem(cartItemPosition);
				saveCart();
				cartItemPosition = -1;
			}
			setResult(RESULT_OK);
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			finish();
		} else {
			// Otherwise the count is refreshed and the prompt closed.
			updatePhotoCount();
			deleteDialog.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stickerbook);
		// Views and handlers are set up on the main thread, and the product is read on a worker
		// thread. The loading dialog stays up until that thread's posted task dismisses it.
		maxBitmapSize = DisplayHelper.getLongestScreenSide(ActivityStickerBook.this);
		showCancelableLoadingDialog();

		orderInProgress = false;
		editLayout = (RelativeLayout) findViewById(R.id.edit_image);

		confirmDialog = findViewById(R.id.dialog_stickerbook);

		cacheDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

		listView = (ListView) findViewById(R.id.listview_stickerbook);

		headerView = inflater.inflate(
				R.layout.activity_stickerbook_list_headerview, listView, false);
		footerView = inflater.inflate(
				R.layout.activity_stickerbook_list_footerview, listView, false);

		// Passing false makes the header row not selectable.
		listView.addHeaderView(headerView, null, false);
		photoCountText = (TextView) findViewById(R.id.textview_photos);
		deleteDialog = findViewById(R.id.layout_dialog);

		intent = getIntent();

		// When a cart item is passed, the screen edits that entry instead of building a new one
		// from the intent's product extras.
		cartItem = intent.getParcelableExtra("cart_item");
		cartItemPosition = intent.getIntExtra("cart_item_position", -1);

		// Either flag makes Back cancel and finish instead of returning to the upload screen.
		editMode = intent.getBooleanExtra("com.picture.app.edit",false) || intent.getBooleanExtra("com.picture.app.preview",false);
		executor = Executors.newSingleThreadExecutor();
		// For "what" 1, the cached file <cacheDir>/<id>.jpg is decoded within maxBitmapSize and
		// passed to onBitmapLoaded. For "what" 2, the count is released here because no bitmap
		// callback will follow.
		messageHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					if (msg.obj != null) {
						final int photoId = (Integer) msg.obj;
						String path = cacheDir.getAbsolutePath() + File.separatorChar
								+ photoId + ".jpg";

						ImageLoader.loadBitmap(ActivityStickerBook.this, path,
								maxBitmapSize,
								new BitmapLoadListener() {

									@Override
									public void onLoaded(
											LoadedBitmap response,
											int scale) {
										onBitmapLoaded(photoId,
												response.getBitmap(), scale);
									}
								});
					}

					break;
				case 2:
					loadFailed = true;
					loadLatch.countDown();
					break;
				}
			}
		};

		// Only the first CustomizeProduct of the cart item or of the intent's list is used.
		new Thread(new Runnable() {
			public void run() {

				if (cartItem != null) {
					product = cartItem.getProduct();
					productVariant = cartItem.getProductVariant();
					customizeProduct = cartItem.getCustomizeProducts().get(0);
				} else {
					product = intent.getParcelableExtra("product");
					productVariant = intent.getParcelableExtra("product_variant");
					final ArrayList<CustomizeProduct> customizeProductParcelables = intent
							.getParcelableArrayListExtra("customize_products_parcelable_array");
					customizeProduct = customizeProductParcelables.get(0);
				}
				Bundle serializedQuickEdits = intent.getBundleExtra("photos");
				Bundle preselectedEdits = intent.getBundleExtra("preselectedPhotos");
				// The merge order decides which photos come first in the list: the PIO flag puts
				// the preselected photos ahead of the quick-edit ones.
				if(PIO.isPassedImageFirstInPhotoSources()) {
					addPhotosToProduct(preselectedEdits);
					addPhotosToProduct(serializedQuickEdits);
				}else {
					addPhotosToProduct(serializedQuickEdits);
					addPhotosToProduct(preselectedEdits);
				}

				// A product without overlays gets one made from its design's overlay image URL,
				// since savePreview reads overlay 0.
				if (customizeProduct.getOverlays().isEmpty()) {
					customizeProduct.getOverlays().add(
							new CustomizeProductOverlay(customizeProduct
									.getProductInfoDesign().getOverlayImageUrl()));
				}
				setupHandler.post(new Runnable() {
					
					@Override
					public void run() {
						dismissLoadingDialog();
						// The first page is laid out only when the resumed flag is set at the time
						// this runs.
						if (resumed) {
							
							pageStart = 0;

							// For example, 32 subimages give ceil(32 / 15.0) = 3 pages and a first
							// range of 0..14. With 10 subimages there is 1 page, pageEnd is 9, and
							// no footer is added here.
							pageCount = (int) Math.ceil(customizeProduct
									.getSubimages().size() / (double) pageSize);
							pageIndex = 1;
							boolean hasNext = pageCount > pageIndex;
							if (hasNext) {
								pageEnd = pageSize - 1;
								updatePagination();
							} else {
								pageEnd = customizeProduct.getSubimages().size() - 1;
							}
							loadVisiblePage();
							
							TextView headerTextview = (TextView) headerView
									.findViewById(R.id.textview_random);
							// The header line is hidden for metal magnets and coasters, and gets
							// its own text and icon for thick prints.
							if (product.getId() == PublicConstants.ProductIds.METAL_MAGNETS) {
								headerTextview.setVisibility(View.GONE);
								headerView.findViewById(R.id.textview_question_mark).setVisibility(View.VISIBLE);
							}
							else if(product.getId() == PublicConstants.ProductIds.COASTERS)
								headerTextview.setVisibility(View.GONE);
							else if (product.getId() == PublicConstants.ProductIds.THICK_PRINTS) {
								headerTextview
								.setText(R.string.random_thick_prints);
								headerTextview
								.setCompoundDrawablesWithIntrinsicBounds(
										R.drawable.icon_double_tap, 0, 0, 0);
							}
						}
					}
				});
			}
		}).start();
		// All these callbacks return false; the only gesture this screen acts on is handled by the
		// double-tap listener below.
		gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {

			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {

			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				
				return false;
			}

		});

		gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				ConnectionErrorHandler.log("\nSingle tap");

				return false;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {

				// Returning true consumes the events within the double tap.
				return true;
			}

			// The tap is mapped to a list row, ignoring the header and footer, and to the row's
			// child view, ignoring rows off screen. The editor opens only if the tap falls inside
			// that row's sticker image, and only once both the thumbnail and the full bitmap have
			// loaded.
			@Override
			public boolean onDoubleTap(final MotionEvent e) {
				int x = (int) e.getX();
				int y = (int) e.getY();
				int position = listView.pointToPosition((int) e.getX(),
						(int) e.getY());
				if ((position >= listView.getHeaderViewsCount())
						&& (position < listView.getCount() - listView.getFooterViewsCount())) {
					int firstPosition = listView.getFirstVisiblePosition();
					int wantedChild = position - firstPosition;

					if (wantedChild < 0
							|| wantedChild >= listView.getChildCount()) {
						Log.i(ActivityStickerBook.class.getName(),
								"Unable to get view for desired position, because it's not being displayed on screen.");
						return true;
					}

					View wantedView = listView.getChildAt(wantedChild);

					Log.i(ActivityStickerBook.class.getName(),
							"wantedView.getLeft()=" + wantedView.getLeft()
									+ "wantedView.getTop()="
									+ wantedView.getTop()
									+ "wantedView.getWidth()"
									+ wantedView.getWidth()
									+ "wantedView.getHeight()"
									+ wantedView.getHeight());
					final StickerBookAdapter.ViewHolder holder = (StickerBookAdapter.ViewHolder) wantedView
							.getTag();
					Log.i(ActivityStickerBook.class.getName(),
							"holder.image.getLeft()="
									+ holder.stickerImage.getLeft()
									+ "holder.image.getTop()="
									+ holder.stickerImage.getTop()
									+ "holder.image.getWidth()"
									+ holder.stickerImage.getWidth()
									+ "holder.image.getHeight()"
									+ holder.stickerImage.getHeight());
					// Only react when the tap falls inside the sticker image
					final int imageViewIndex = position + pageStart
							- listView.getHeaderViewsCount();
					// The tap is converted to row-local coordinates. For example, a row at left 0
					// and top 200 with its image at (20, 10) and size 300x300 turns a tap at (100,
					// 250) into (100, 50), which is inside.
					if (((x - wantedView.getLeft()) >= holder.stickerImage
							.getLeft())
							&& ((x - wantedView.getLeft()) <= (holder.stickerImage
									.getLeft() + holder.stickerImage.getWidth()))
							&& ((y - wantedView.getTop()) >= holder.stickerImage
									.getTop())
							&& ((y - wantedView.getTop()) <= (holder.stickerImage
									.getTop() + holder.stickerImage.getHeight()))) {
						if ((imageViewIndex >= 0)
								&& (imageViewIndex < customizeProduct
										.getSubimages().size())) {
							Log.i(ActivityStickerBook.class.getName(),
									"Double tap on "
											+ customizeProduct.getSubimages()
													.get(imageViewIndex).photoData
													.getImageUrl());
							if ((customizeProduct.getSubimages()
									.get(imageViewIndex).bitmap != null)
									&& (customizeProduct.getSubimages()
											.get(imageViewIndex).fullBitmap != null)) {
								// The editor is shown through editHandler so the view changes run
								// on the main thread.
								editHandler.post(new Runnable() {

									@Override
									public void run() {
										editLayout
												.setVisibility(View.VISIBLE);
										editImageView = (TouchImageView) editLayout
												.findViewById(R.id.touchimageview_edit_image);
										// The edit view receives the subimage itself together with
										// the product's global scale and selectedIndex.
										editImageView
												.setSubimage(customizeProduct
														.getSubimages()
														.get(imageViewIndex),
														customizeProduct
																.getGlobalScale(),
														false,selectedIndex);
									}
								});

							}

						}

					}

				}
				return true;
			}
		});

		// Every list touch goes to the detector, and its result decides whether the list treats
		// the event as consumed.
		listView.setOnTouchListener(new View.OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});

		infoButton = (TextView) editLayout.findViewById(R.id.textview_info);
		infoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickInfo(v);
			}
		});

		TextView rotateButton =((TextView) editLayout
				.findViewById(R.id.textview_rotate));
		View rotateSeparator = editLayout
				.findViewById(R.id.separator_2);
		// Each PIO flag either attaches the button's handler or hides the button and its
		// separator.
		if(PIO.isRotateAllowedInCropScreen())
		{
			rotateButton
			.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onClickRotate(v);
				}
			});
		}else
		{
			
			rotateButton	
			.setVisibility(View.GONE);
			rotateSeparator.setVisibility(View.GONE);
		}
		TextView abcButton =((TextView) editLayout
				.findViewById(R.id.textview_abc));
		View abcSeparator = editLayout
				.findViewById(R.id.separator_3);
		if(PIO.isTextAllowedInCropScreen())
		{
			// The tag is set to false before the click handler can read it as a Boolean.
			abcButton.setTag(false);
			abcButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onClickAbc(v);

				}
			});
		}else
		{
			abcButton.setVisibility(View.GONE);
			abcSeparator.setVisibility(View.GONE);
		}
		TextView effectButton =((TextView) editLayout
				.findViewById(R.id.textview_effects));
		if(PIO.isEffectsAllowedInCropScreen())
		{
			effectButton.setTag(false);
			effectButton
			.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onClickEffects(v);

				}
			});
		}else
		{
			effectButton.setVisibility(View.GONE);
		}

		// Save is wired in code, unlike the buttons handled by the inherited onClick methods.
		editLayout.findViewById(R.id.textview_save)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						onClickSave(v);
					}
				});
	}

	/**
	 * Queued messages are dropped and the executor is shut down, so later bitmap callbacks are
	 * rejected and release their count in the catch. Bitmaps other than the first are then freed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		messageHandler.removeCallbacksAndMessages(null);
		executor.shutdown();
		recycleBitmapsExceptFirst();
	}
	/**
	 * Set in onCreate from either the edit or the preview extra.
	 */
	private boolean editMode;
	/**
	 * Stays -1 within this class; it is passed to the cart item and to the edit view.
	 */
	private int selectedIndex = -1;


}
