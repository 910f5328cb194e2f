/*
 * Holds app-wide constants: intent extra keys, shared preference keys and their defaults, request
 * codes for startActivityForResult, and fixed numbers. The nested loader writes product ids into
 * the static fields of PublicConstants.ProductIds. For several products it picks a different id
 * depending on whether PIO reports a live or live-testing application, so it must run before those
 * ids are read.
 */
package print.io;

import android.os.Environment;

import java.util.ArrayList;

public class Constants {

	public static final int ADDRESS_VERIFICATION_SCORE_CONSTANT = 88;

	public static final int CANCELLED = -1;
	public static final int CASE_STYLE_GLOSSY = 1;

	public static final int	CASE_STYLE_MATTE = 0;

	/**
	 * Keys for Intent extras; the sender and the receiver must use the same string for a value to
	 * arrive.
	 */
	public static final String INTENT_CHOSEN_ADDRESS = "chosen_address";
	public static final String INTENT_EXTRA_ADDRESS_TO_EDIT = "address_to_edit";
	public static final String INTENT_EXTRA_PRODUCT_TEMPLATE = "product_template";
	public static final String INTENT_ONLY_SHIPMENT = "only shipment";
	public static final String INTENT_RETURNING_ACTIVITY_NAME = "returning_activity_name";
	public static final String INTENT_SHIPPING_PRICES_RESPONSE = "shipping_response";
	protected static final int NUMBER_OF_DAYS_TILL_ARRIVAL = 10;
	/**
	 * The 1000L literal makes the whole product a long. The result, 2,592,000,000 ms, is larger
	 * than the int maximum of 2,147,483,647, so int arithmetic would overflow.
	 */
	public static final long NUMBER_OF_MILIS_IN_30_DAYS = 1000L * 60 * 60 * 24 * 30;
	public static final int PIO_SDK_VERSION = 116;

	/**
	 * Keys into the app's shared preferences. The throw pillow screen reads PREF_CURRENCY and
	 * PREF_COUNTRY as JSON strings.
	 */
	public static final String PREF_COUNTRY = "country";
	public static final String PREF_CURRENCY = "currency";
	public static final String PREF_FIRST_TIME = "first_time";
	public static final String PREF_LANGUAGE = "language";
	public static final String PREF_PLAY_HELP_VIDEO = "play__help_video";
	public static final boolean PREF_PLAY_HELP_VIDEO_DEFAULT_VALUE = false;
	public static final String PREF_PLAY_VIDEO = "play_video";

	public static final boolean PREF_PLAY_VIDEO_DEFAULT_VALUE = false;
	public static final String PREF_PRODUCTS = "products_all";
	/**
	 * Built once when the class is initialised, giving the external storage root followed by
	 * /PrintIO/ProductLayoutImages. PRINT_IO and PRODUCT_LAYOUT_IMAGES are compile-time constants,
	 * so being declared further down does not leave them null here.
	 */
	public static final String PREF_SAVED_IMAGES_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/" + Constants.PRINT_IO + "/" + Constants.PRODUCT_LAYOUT_IMAGES;
	public static final String PREF_SELECTED_COLOR = "selected_color";
	public static final String PREF_SELECTED_MATERIAL_TYPE = "selected_material_type";
	public static final String PREF_SHOPPING_CART = "shopping_cart";

	public static final String PREF_SHOPPING_CART_CHANGE_DATE = "cart_change_date";
	public static final String PREF_VIDEO_TO_PLAY = "video_to_play";
	public static final String PRINT_IO = "PrintIO";
	public static final String PRODUCT_LAYOUT_IMAGES = "ProductLayoutImages";
	public static final int REQUEST_CHANGE_COLOR_FROM_CUSTOMIZE = 1;

	
	/**
	 * Each request code has its own value so that onActivityResult can tell which started flow is
	 * returning.
	 */
	public static final int REQUEST_CODE_ADDRESS = 0xAAAA;

	/** Request code for changing the selected country. */
	public static final int REQUEST_CODE_CHANGE_COUNTRY = 0xFFFF;

	/** Request code for changing the selected currency. */
	public static final int REQUEST_CODE_CHANGE_CURRENCY = 0xEEEE;

	/** Request code for the checkout flow. */
	public static final int REQUEST_CODE_CHECKOUT = 0xCCCC;

	/** Request code for the order flow started from a product screen. */
	public static final int REQUEST_CODE_ORDER = 0xBBBB;

	/** Request code for picking an address from the contacts. */
	public static final int REQUEST_CODE_PICK_ADDRESS_FROM_CONTACTS = 0xAAAC;

	/** Request code for video playback. */
	public static final int REQUEST_VIDEO_PLAYBACK = 0xDDDD;

	public static final String SHARED_PREFERENCES = "com.picture.app.prefs";
	public static final String SHIPPING_ADDRESSES = "shipping_addresses";
	/**
	 * Mutable and with no initializer in this class, so it stays null until code assigns it.
	 */
	public static ArrayList<Integer>	SUPPORTED_PRODUCTS;

	public static final String TAG_COUNTRY = "tag_country";

	public static final String TAG_DB_INIT = "tag_db_init";
	public static final String TAG_SIDEBAR_HOR_OFFSET = "tag_sidebar_hor_offset";

	public static class ProductIdsLoader {
		/**
		 * Writes into public static fields instead of returning values. Each conditional id takes
		 * the first number when PIO.isLiveApplication() or PIO.isLiveTestingApplication() is true
		 * and the second otherwise; for example, THROW_PILLOWS becomes 93 in the first case and 94
		 * in the second.
		 */
		public static void setProductIds() {

			PublicConstants.ProductIds.POSTERS = 39;
			PublicConstants.ProductIds.PHONE_CASES = 57;
			PublicConstants.ProductIds.POSTCARDS = 44;
			PublicConstants.ProductIds.CANVAS_WRAPS = 43;
			PublicConstants.ProductIds.T_SHIRTS = 40;
			PublicConstants.ProductIds.FRAMED_PRINTS = 41;
			PublicConstants.ProductIds.CALENDARS = 59;
			PublicConstants.ProductIds.COASTERS = PIO.isLiveApplication() || PIO.isLiveTestingApplication() ? 79 : 67;
			PublicConstants.ProductIds.CUBE_DECOR = PIO.isLiveApplication() || PIO.isLiveTestingApplication() ? 87 : 88;
			PublicConstants.ProductIds.DUVET_COVER = PIO.isLiveApplication() || PIO.isLiveTestingApplication() ? 81 : 76;
			PublicConstants.ProductIds.FLAT_CARDS = PIO.isLiveApplication() || PIO.isLiveTestingApplication() ? 82 : 77;
			PublicConstants.ProductIds.FLEECE_BLANKETS = PIO.isLiveApplication() || PIO.isLiveTestingApplication() ? 78 : 118;
			PublicConstants.ProductIds.WOVEN_BLANKETS = PIO.isLiveApplication() || PIO.isLiveTestingApplication() ? 99 : 101;
			PublicConstants.ProductIds.FOLDED_CARDS = PIO.isLiveApplication() || PIO.isLiveTestingApplication() ? 76 : 45;
			PublicConstants.ProductIds.LAPTOP_SKINS = 74;
			PublicConstants.ProductIds.METAL_MAGNETS = PIO.isLiveApplication() || PIO.isLiveTestingApplication() ? 116 : 63;
			PublicConstants.ProductIds.METAL_PRINTS = 42;
			PublicConstants.ProductIds.MINIBOOK_DELUXE = PIO.isLiveApplication() || PIO.isLiveTestingApplication() ? 119
					: 87;
			PublicConstants.ProductIds.MINIBOOKS = 50;
			PublicConstants.ProductIds.MOUSEPADS = 62;
			PublicConstants.ProductIds.MUGS = 61;
			PublicConstants.ProductIds.PRINTS = PIO.isLiveApplication() || PIO.isLiveTestingApplication() ? 122 : 121;
			PublicConstants.ProductIds.THROW_PILLOWS = PIO.isLiveApplication() || PIO.isLiveTestingApplication() ? 93
					: 94;
			PublicConstants.ProductIds.SHOWER_CURTAINS = PIO.isLiveApplication() || PIO.isLiveTestingApplication() ? 89
					: 90;
			PublicConstants.ProductIds.STICKERBOOKS = 49;
			PublicConstants.ProductIds.ACRYLIC_BLOCKS = 47;
			PublicConstants.ProductIds.TABLET_CASES = 58;
			PublicConstants.ProductIds.WALL_SKIN = PIO.isLiveApplication() || PIO.isLiveTestingApplication() ? 80 : 71;
			PublicConstants.ProductIds.TINYBOOKS = 48;
			PublicConstants.ProductIds.PLAYING_CARDS = 56;
			PublicConstants.ProductIds.THICK_PRINTS = PIO.isLiveApplication() || PIO.isLiveTestingApplication() ? 117
					: 96;
			PublicConstants.ProductIds.ACRYLIC_PRINTS = PIO.isLiveApplication() || PIO.isLiveTestingApplication() ? 105
					: 107;
			PublicConstants.ProductIds.WOOD_PRINTS = PIO.isLiveApplication() || PIO.isLiveTestingApplication() ? 98
					: 100;
			PublicConstants.ProductIds.BEACH_BAGS = PIO.isLiveApplication() || PIO.isLiveTestingApplication() ? 118
					: 108;
			PublicConstants.ProductIds.MAGNETGRAM = PIO.isLiveApplication() || PIO.isLiveTestingApplication() ? 102
					: 104;

		}
	}
}
