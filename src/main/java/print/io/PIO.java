/*
 * Holds the SDK's configuration as static state that a host app fills through the setters before
 * calling start, which checks the setup, saves it with storePIOSetup and launches PIOActivity.
 * writeToParcel and loadPIOFromParcel move the settings and Constants.SUPPORTED_PRODUCTS through a
 * Parcel in one fixed order, and restorePIOSetup reads them back from "PIOState.bin" and sets
 * dataValid. The shopping cart is a lazily loaded shared instance kept in "PIOCart.bin", with a
 * preferences string as fallback. start, setIdAndSku and setProductIdFromApp reject a zero
 * ProductIds.ACRYLIC_BLOCKS, and their message asks for setLiveApplication, which reloads product
 * ids.
 */
package print.io;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Parcel;

import com.parse.Parse;
import com.parse.ParseInstallation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import print.io.PublicConstants.ProductIds;
import print.io.beans.cart.ShoppingCart;

import unnamed.DisplayHelper;

/**
 * Everything here is static, so one configuration is shared by the whole process. The context,
 * callback, font cache, cart and dataValid stay in memory. The other settings survive a process
 * restart only through storePIOSetup and restorePIOSetup.
 */
public class PIO {

	/**
	 * Entries that the side menu's top section can hold, in the order given by the list in
	 * sideMenuButtonsTop.
	 */
	public enum SideMenuButton {

		/**
		 * Each int code equals the constant's position in this declaration, so getValue() and
		 * ordinal() agree for now; that stops being true if constants are reordered.
		 */
		SEARCH_BAR(0), EXIT_BUTTON(1), PRODUCTS(2), FEATURED_PRODUCTS(3), SHARE_WITH_IMAGE(4), EMAIL_SUPPORT(5), HELP(6), VIEW_CART(7);

		/**
		 * Set once by the constructor. Lists of these constants are written with Parcel.writeList,
		 * not through this value.
		 */
		private int value;

		SideMenuButton(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	}

	/**
	 * Entries for the side menu's info section, held in sideMenuInfoButtons.
	 */
	public enum SideMenuInfoButton {

		/**
		 * As with SideMenuButton, each code matches the declaration position from 0 to 6.
		 */
		PRICING_CHART(0), SHARE_APP(1), LIKE_US_FB(2), RATE_APP(3), ABOUT(4), HOW_IT_WORKS(5), PAST_ORDERS(6);

		private int value;

		SideMenuInfoButton(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	}

	/**
	 * Places the user can pick photos from. photoSources sets which ones are offered and
	 * defaultPhotoSource which one is preselected.
	 */
	public enum PhotoSource {

		/**
		 * Codes run 0 to 6 in declaration order, matching ordinal().
		 */
		PHONE(0), INSTAGRAM(1), FACEBOOK(2), DROPBOX(3), PICASA(4), FLICKR(5), PHOTOBUCKET(6);

		private int value;

		PhotoSource(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	}

	/**
	 * Assigned only by start and restorePIOSetup. getFont needs it to reach the assets, so fonts
	 * can't be loaded before one of those has run.
	 */
	private static Context applicationContext;
	/**
	 * True only after a successful storePIOSetup or restorePIOSetup. A failed write in
	 * storePIOSetup sets it back to false.
	 */
	private static boolean dataValid = false;
	private static boolean splashScreenEnabled = false;
	/**
	 * Passed through unscaled to getSplashScreenTimeout, unlike doubleTapBalloonVisibilityTime.
	 */
	private static int splashScreenTimeout = 2500;
	private static String bugSenseKey;
	/**
	 * -1 until setIdAndSku or setProductIdFromApp stores an id.
	 */
	private static int productIdFromApp = -1;
	private static String productSkuFromApp;
	/**
	 * -1 with flags 0 until setJumpToScreen sets both together.
	 */
	private static int jumpToScreen = -1;
	private static int jumpToScreenFlags = 0;
	private static boolean sideMenuEnabled = false;
	private static List<SideMenuButton> sideMenuButtonsTop;
	private static List<PhotoSource> photoSources;
	private static PhotoSource defaultPhotoSource;
	private static List<SideMenuInfoButton> sideMenuInfoButtons;
	private static boolean photosourcesDisabled = false;
	private static String countryCode;
	private static boolean changeableCountry = true;
	private static String currencyCode;
	private static boolean changeableCurrency = true;
	private static String languageCode;
	private static boolean changeableLanguage = true;
	/**
	 * Starts empty, and start throws PIOException while it is still null or empty, so every host
	 * must set it.
	 */
	private static String recipeId = "";
	private static String fontPathInAssetsLight = "";
	private static String fontPathInAssetsNormal = "";
	private static String fontPathInAssetsBold = "";
	private static int applicationIconId = 0;
	private static String partnerName;
	private static String helpUrl;
	private static String googlePlayAppUrl;
	private static String googlePlayRateUrl;
	private static String facebookPageUrl;
	private static boolean countryOnFeaturedProducts = true;
	/**
	 * These three flags have no initializer and start as Java's default false.
	 */
	private static boolean passedImageThumb;
	private static boolean hideCategorySearchBar;
	private static boolean hideComingSoonProducts;
	private static boolean sdkDemo;
	/**
	 * -1 until setIdAndSku is called for the coasters product, which parses the SKU into this
	 * field.
	 */
	private static int coastersType = -1;
	private static boolean stepByStep = false;
	private static String hostAppActivity;
	private static boolean skipProductDetails = false;
	private static boolean threeButtonsBarStyle = false;
	private static boolean rightSideMenu = false;
	private static boolean menuIconGear = false;
	private static boolean sdkAppearsFromRight = false;
	private static String apiUrl;
	private static String facebookAppId;
	private static String instagramClientId;
	private static String instagramCallbackUri;
	private static String flickrConsumerKey;
	private static String flickrConsumerSecret;
	private static String dropboxConsumerKey;
	private static String dropboxConsumerSecret;
	private static String photobucketClientId;
	private static String photobucketClientSecret;
	private static String photobucketBaseApiUrl;
	private static String photobucketUsername;
	private static String photobucketAccessToken;
	private static String photobucketRefreshToken;
	private static String braintreeEncryptionKey;
	private static String payPalClientId;
	private static String payPalReceiverEmail;
	private static String parseApplicationId;
	private static String parseClientKey;
	private static String supportEmail;
	private static int headerColor = 0;
	/**
	 * Stays null unless setImageUrls is called. When photo sources are disabled, start requires at
	 * least one URL here.
	 */
	private static String[] imageUrls = null;
	private static boolean passedImageFirstInPhotoSources = false;
	private static boolean photoSourcesHiddenInSideMenu = false;
	private static boolean liveApplication = false;
	private static boolean liveTestingApplication = false;
	private static boolean hideStatusBar = false;
	private static boolean autoArrange = false;
	private static boolean showHelp = true;
	/**
	 * Stored as the setter received it; getDoubleTapBalloonVisibilityTime multiplies it by 1000
	 * when read.
	 */
	private static int doubleTapBalloonVisibilityTime = 10;
	private static boolean showPhotosInCustomize = true;
	private static boolean showOptionsInCustomize = true;
	private static boolean rotateAllowedInCropScreen = true;
	private static boolean textAllowedInCropScreen = true;
	private static boolean effectsAllowedInCropScreen = true;
	private static boolean removePlusFromAddMoreProductsButton = false;
	private static boolean logoRemovedFromPaymentScreen = false;
	/**
	 * Both promotion fields are saved with the rest of the setup, so a restored process keeps any
	 * code and applied flag.
	 */
	private static String promoCode = null;
	private static boolean couponApplied = false;
	/**
	 * Set by start only after every check passes, so a start that throws keeps the previous
	 * callback. It is not saved to the parcel.
	 */
	private static PIOCallback pioCallback;
	/**
	 * Maps an asset path to its Typeface, so each font file is loaded once per process. Filled
	 * only by getFont.
	 */
	private static HashMap<String, Typeface> fontCache = new HashMap<String, Typeface>();
	/**
	 * Created on first use by getShoppingCart under the PIO.class lock. Later calls return the
	 * same instance whatever context they pass.
	 */
	private static ShoppingCart shoppingCart;

	/**
	 * Booleans go into the parcel as a single byte, 1 for true and 0 for false. readBoolean reads
	 * them back.
	 */
	private static byte booleanToByte(boolean b) {
		return (byte) (b ? 1 : 0);
	}

	/**
	 * Replaces Constants.SUPPORTED_PRODUCTS with a new list of 22 product ids in a fixed order.
	 * Anything it held before is dropped. start calls this before storePIOSetup, so the saved
	 * parcel ends with this list.
	 */
	private static void initSupportedProducts() {
		Constants.SUPPORTED_PRODUCTS = new ArrayList<Integer>();

		Constants.SUPPORTED_PRODUCTS.add(ProductIds.STICKERBOOKS);
		Constants.SUPPORTED_PRODUCTS.add(ProductIds.MINIBOOKS);
		Constants.SUPPORTED_PRODUCTS.add(ProductIds.TINYBOOKS);
		Constants.SUPPORTED_PRODUCTS.add(ProductIds.METAL_MAGNETS);
		Constants.SUPPORTED_PRODUCTS.add(ProductIds.COASTERS);
		Constants.SUPPORTED_PRODUCTS.add(ProductIds.PHONE_CASES);
		Constants.SUPPORTED_PRODUCTS.add(ProductIds.TABLET_CASES);
		Constants.SUPPORTED_PRODUCTS.add(ProductIds.FLEECE_BLANKETS);
		Constants.SUPPORTED_PRODUCTS.add(ProductIds.WOVEN_BLANKETS);
		Constants.SUPPORTED_PRODUCTS.add(ProductIds.THICK_PRINTS);
		Constants.SUPPORTED_PRODUCTS.add(ProductIds.MAGNETGRAM);
		Constants.SUPPORTED_PRODUCTS.add(ProductIds.ACRYLIC_PRINTS);
		Constants.SUPPORTED_PRODUCTS.add(ProductIds.METAL_PRINTS);
		Constants.SUPPORTED_PRODUCTS.add(ProductIds.CANVAS_WRAPS);
		Constants.SUPPORTED_PRODUCTS.add(ProductIds.FRAMED_PRINTS);
		Constants.SUPPORTED_PRODUCTS.add(ProductIds.WOOD_PRINTS);
		Constants.SUPPORTED_PRODUCTS.add(ProductIds.SHOWER_CURTAINS);
		Constants.SUPPORTED_PRODUCTS.add(ProductIds.MOUSEPADS);
		Constants.SUPPORTED_PRODUCTS.add(ProductIds.BEACH_BAGS);
		Constants.SUPPORTED_PRODUCTS.add(ProductIds.THROW_PILLOWS);
		Constants.SUPPORTED_PRODUCTS.add(ProductIds.ACRYLIC_BLOCKS);
		Constants.SUPPORTED_PRODUCTS.add(ProductIds.PRINTS);
	}

	/**
	 * Only a byte of exactly 1 counts as true, so any other value read out of place becomes false
	 * instead of an error.
	 */
	private static boolean readBoolean(Parcel in) {
		byte b = in.readByte();
		if (b == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Moves today's date by the given number of days and prints it as month/day with no leading
	 * zeros. Calendar.add rolls over months and years, so 3 days from March 30 gives "4/2" and -1
	 * from January 1 gives "12/31". Locale.US keeps the digits ASCII on any device locale.
	 */
	public static String formatDate(int daysFromToday) {
		Calendar instance = Calendar.getInstance();
		instance.add(Calendar.DATE, daysFromToday);

		SimpleDateFormat sdf = new SimpleDateFormat("M/d", Locale.US);
		return sdf.format(instance.getTime());
	}

	public static String getApiUrl() {
		return apiUrl;
	}

	public static int getApplicationIconId() {
		return applicationIconId;
	}

	public static String getBraintreeEncryptionKey() {
		return braintreeEncryptionKey;
	}

	public static String getBugSenseKey() {
		return bugSenseKey;
	}

	public static int getCoastersType() {
		return coastersType;
	}

	public static String getCountryCode() {
		return countryCode;
	}

	public static String getCurrencyCode() {
		return currencyCode;
	}

	public static PhotoSource getDefaultPhotoSource() {
		return defaultPhotoSource;
	}

	/**
	 * With the default of 10 this returns 10000. Callers get the scaled value, while the parcel
	 * keeps the raw one.
	 */
	public static int getDoubleTapBalloonVisibilityTime() {
		return doubleTapBalloonVisibilityTime * 1000;
	}

	public static String getDropboxConsumerKey() {
		return dropboxConsumerKey;
	}

	public static String getDropboxConsumerSecret() {
		return dropboxConsumerSecret;
	}

	public static String getFacebookAppId() {
		return facebookAppId;
	}

	public static String getFacebookPageUrl() {
		return facebookPageUrl;
	}

	public static String getFlickrConsumerKey() {
		return flickrConsumerKey;
	}

	public static String getFlickrConsumerSecret() {
		return flickrConsumerSecret;
	}

	/**
	 * Checks the cache first and builds the Typeface from assets only on a miss, storing it under
	 * the same path. It requires applicationContext from start or restorePIOSetup.
	 */
	public static Typeface getFont(String fontPath) {
		Typeface typeface = fontCache.get(fontPath);
		if (typeface == null) {
			typeface = Typeface.createFromAsset(applicationContext.getAssets(), fontPath);
			fontCache.put(fontPath, typeface);
		}
		return typeface;
	}

	public static String getFontPathInAssetsBold() {
		return fontPathInAssetsBold;
	}

	public static String getFontPathInAssetsLight() {
		return fontPathInAssetsLight;
	}

	public static String getFontPathInAssetsNormal() {
		return fontPathInAssetsNormal;
	}

	public static String getGooglePlayAppUrl() {
		return googlePlayAppUrl;
	}

	public static String getGooglePlayRateUrl() {
		return googlePlayRateUrl;
	}

	public static int getHeaderColor() {
		return headerColor;
	}

	public static String getHelpUrl() {
		return helpUrl;
	}

	public static String getHostAppActivity() {
		return hostAppActivity;
	}

	public static String[] getImageUrls() {
		return imageUrls;
	}

	public static String getInstagramCallbackUri() {
		return instagramCallbackUri;
	}

	public static String getInstagramClientId() {
		return instagramClientId;
	}

	public static int getJumpToScreen() {
		return jumpToScreen;
	}

	public static int getJumpToScreenFlags() {
		return jumpToScreenFlags;
	}

	public static String getLanguageCode() {
		return languageCode;
	}

	/**
	 * Goes through getShoppingCart, so the first call may read the cart from storage.
	 */
	public static int getNumberOfItemsInShoppingCart(Context context) {
		return getShoppingCart(context).getItems().size();
	}

	public static String getParseApplicationId() {
		return parseApplicationId;
	}

	public static String getParseClientKey() {
		return parseClientKey;
	}

	public static String getPartnerName() {
		return partnerName;
	}

	public static String getPayPalClientId() {
		return payPalClientId;
	}

	public static String getPayPalReceiverEmail() {
		return payPalReceiverEmail;
	}

	public static List<PhotoSource> getPhotoSources() {
		return photoSources;
	}

	public static String getPhotobucketAccessToken() {
		return photobucketAccessToken;
	}

	public static String getPhotobucketBaseApiUrl() {
		return photobucketBaseApiUrl;
	}

	public static String getPhotobucketClientId() {
		return photobucketClientId;
	}

	public static String getPhotobucketClientSecret() {
		return photobucketClientSecret;
	}

	public static String getPhotobucketRefreshToken() {
		return photobucketRefreshToken;
	}

	public static String getPhotobucketUsername() {
		return photobucketUsername;
	}

	public static PIOCallback getPioCallback() {
		return pioCallback;
	}

	public static int getProductIdFromApp() {
		return productIdFromApp;
	}

	public static String getProductSkuFromApp() {
		return productSkuFromApp;
	}

	public static String getPromoCode() {
		return promoCode;
	}

	public static String getRecipeID() {
		return recipeId;
	}

	/**
	 * The lock makes sure two threads asking at the same time load the cart only once. Only the
	 * first caller's context is used for loading.
	 */
	public static ShoppingCart getShoppingCart(Context context) {
		synchronized (PIO.class) {
			if (shoppingCart == null) {
				shoppingCart = loadShoppingCart(context);
			}
			return shoppingCart;
		}
	}

	public static List<SideMenuButton> getSideMenuButtonsTop() {
		return sideMenuButtonsTop;
	}

	public static List<SideMenuInfoButton> getSideMenuInfoButtons() {
		return sideMenuInfoButtons;
	}

	public static int getSplashScreenTimeout() {
		return splashScreenTimeout;
	}

	public static String getSupportEmail() {
		return supportEmail;
	}

	/**
	 * This setter and the other non-standard names below (removeLogo..., removePlus...,
	 * setUpCropScreen, useThreeButtonsBarStyle) only assign static flags. They are still saved in
	 * the parcel like the plain setters.
	 */
	public static void hidePhotoSourcesInSideMenu(boolean hidePhotoSourcesInSideMenu) {
		PIO.photoSourcesHiddenInSideMenu = hidePhotoSourcesInSideMenu;
	}

	/**
	 * Reads the ID and client key from the static fields, so setParseApplicationId and
	 * setParseClientKey, or restorePIOSetup, must come first. The app's versionCode is stored
	 * under "version".
	 */
	public static void initializeParse(Application application) {
		Parse.initialize(application, getParseApplicationId(), getParseClientKey());
		ParseInstallation currentInstallation = ParseInstallation.getCurrentInstallation();
		try {
			currentInstallation.put("version", application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionCode);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		currentInstallation.saveInBackground();
	}

	public static boolean isAutoArrange() {
		return autoArrange;
	}

	public static boolean isChangeableCountry() {
		return changeableCountry;
	}

	public static boolean isChangeableCurrency() {
		return changeableCurrency;
	}

	public static boolean isChangeableLanguage() {
		return changeableLanguage;
	}

	public static boolean isCountryOnFeaturedProducts() {
		return countryOnFeaturedProducts;
	}

	public static boolean isCouponApplied() {
		return couponApplied;
	}

	public static boolean isDataValid() {
		return dataValid;
	}

	public static boolean isEffectsAllowedInCropScreen() {
		return effectsAllowedInCropScreen;
	}

	public static boolean isHideCategorySearchBar() {
		return hideCategorySearchBar;
	}

	public static boolean isHideComingSoonProducts() {
		return hideComingSoonProducts;
	}

	public static boolean isHideStatusBar() {
		return hideStatusBar;
	}

	public static boolean isLiveApplication() {
		return liveApplication;
	}

	public static boolean isLiveTestingApplication() {
		return liveTestingApplication;
	}

	public static boolean isLogoRemovedFromPaymentScreen() {
		return logoRemovedFromPaymentScreen;
	}

	public static boolean isMenuIconGear() {
		return menuIconGear;
	}

	public static boolean isPassedImageFirstInPhotoSources() {
		return passedImageFirstInPhotoSources;
	}

	public static boolean isPassedImageThumb() {
		return passedImageThumb;
	}

	public static boolean isPhotoSourcesHiddenInSideMenu() {
		return photoSourcesHiddenInSideMenu;
	}

	public static boolean isPhotosourcesDisabled() {
		return photosourcesDisabled;
	}

	public static boolean isRemovePlusFromAddMoreProductsButton() {
		return removePlusFromAddMoreProductsButton;
	}

	public static boolean isRightSideMenu() {
		return rightSideMenu;
	}

	public static boolean isRotateAllowedInCropScreen() {
		return rotateAllowedInCropScreen;
	}

	public static boolean isSdkAppearsFromRight() {
		return sdkAppearsFromRight;
	}

	public static boolean isSdkDemo() {
		return sdkDemo;
	}

	public static boolean isShowHelp() {
		return showHelp;
	}

	public static boolean isShowOptionsInCustomize() {
		return showOptionsInCustomize;
	}

	public static boolean isShowPhotosInCustomize() {
		return showPhotosInCustomize;
	}

	public static boolean isSideMenuEnabled() {
		return sideMenuEnabled;
	}

	public static boolean isSkipProductDetails() {
		return skipProductDetails;
	}

	public static boolean isSplashScreenEnabled() {
		return splashScreenEnabled;
	}

	public static boolean isStepByStep() {
		return stepByStep;
	}

	public static boolean isTextAllowedInCropScreen() {
		return textAllowedInCropScreen;
	}

	public static boolean isThreeButtonsBarStyle() {
		return threeButtonsBarStyle;
	}

	/**
	 * Reads the settings back in exactly the order writeToParcel wrote them. Any field added,
	 * removed or reordered in one method must change at the same position in the other, or every
	 * later value is read from the wrong offset.
	 */
	public static void loadPIOFromParcel(Parcel in) {
		splashScreenEnabled = readBoolean(in);
		splashScreenTimeout = in.readInt();
		bugSenseKey = in.readString();
		productIdFromApp = in.readInt();
		productSkuFromApp = in.readString();
		jumpToScreen = in.readInt();
		jumpToScreenFlags = in.readInt();
		sideMenuEnabled = readBoolean(in);
		// Each list gets a new ArrayList before reading, so lists that callers passed to setters
		// earlier are replaced, not changed in place.
		sideMenuButtonsTop = new ArrayList<SideMenuButton>();
		in.readList(sideMenuButtonsTop, null);
		photoSources = new ArrayList<PIO.PhotoSource>();
		in.readList(photoSources, null);
		// Matches writeValue in writeToParcel and may come back null if no default source was set.
		defaultPhotoSource = (PhotoSource) in.readValue(null);
		sideMenuInfoButtons = new ArrayList<PIO.SideMenuInfoButton>();
		in.readList(sideMenuInfoButtons, null);
		photosourcesDisabled = readBoolean(in);
		countryCode = in.readString();
		changeableCountry = readBoolean(in);
		currencyCode = in.readString();
		changeableCurrency = readBoolean(in);
		languageCode = in.readString();
		changeableLanguage = readBoolean(in);
		recipeId = in.readString();
		fontPathInAssetsLight = in.readString();
		fontPathInAssetsNormal = in.readString();
		fontPathInAssetsBold = in.readString();
		applicationIconId = in.readInt();
		partnerName = in.readString();
		helpUrl = in.readString();
		googlePlayAppUrl = in.readString();
		googlePlayRateUrl = in.readString();
		facebookPageUrl = in.readString();
		countryOnFeaturedProducts = readBoolean(in);
		passedImageThumb = readBoolean(in);
		hideCategorySearchBar = readBoolean(in);
		hideComingSoonProducts = readBoolean(in);
		sdkDemo = readBoolean(in);
		coastersType = in.readInt();
		stepByStep = readBoolean(in);
		hostAppActivity = in.readString();
		skipProductDetails = readBoolean(in);
		threeButtonsBarStyle = readBoolean(in);
		rightSideMenu = readBoolean(in);
		menuIconGear = readBoolean(in);
		sdkAppearsFromRight = readBoolean(in);
		apiUrl = in.readString();
		facebookAppId = in.readString();
		instagramClientId = in.readString();
		instagramCallbackUri = in.readString();
		flickrConsumerKey = in.readString();
		flickrConsumerSecret = in.readString();
		dropboxConsumerKey = in.readString();
		dropboxConsumerSecret = in.readString();
		photobucketClientId = in.readString();
		photobucketClientSecret = in.readString();
		photobucketBaseApiUrl = in.readString();
		photobucketUsername = in.readString();
		photobucketAccessToken = in.readString();
		photobucketRefreshToken = in.readString();
		braintreeEncryptionKey = in.readString();
		payPalClientId = in.readString();
		payPalReceiverEmail = in.readString();
		parseApplicationId = in.readString();
		parseClientKey = in.readString();
		supportEmail = in.readString();
		headerColor = in.readInt();
		// Reads the array from writeStringArray, so a null imageUrls written earlier comes back as
		// null, not an empty array.
		imageUrls = in.createStringArray();
		passedImageFirstInPhotoSources = readBoolean(in);
		photoSourcesHiddenInSideMenu = readBoolean(in);
		liveApplication = readBoolean(in);
		liveTestingApplication = readBoolean(in);
		hideStatusBar = readBoolean(in);
		autoArrange = readBoolean(in);
		showHelp = readBoolean(in);
		doubleTapBalloonVisibilityTime = in.readInt();
		showPhotosInCustomize = readBoolean(in);
		showOptionsInCustomize = readBoolean(in);
		rotateAllowedInCropScreen = readBoolean(in);
		textAllowedInCropScreen = readBoolean(in);
		effectsAllowedInCropScreen = readBoolean(in);
		removePlusFromAddMoreProductsButton = readBoolean(in);
		logoRemovedFromPaymentScreen = readBoolean(in);
		promoCode = in.readString();
		couponApplied = readBoolean(in);
		// The supported-product list is the last item in the parcel. It is read with Integer's
		// class loader into a new list, which replaces whatever start or initSupportedProducts
		// built.
		Constants.SUPPORTED_PRODUCTS = new ArrayList<Integer>();
		in.readList(Constants.SUPPORTED_PRODUCTS, Integer.class.getClassLoader());
	}

	/**
	 * Returns a new cart without setting the shoppingCart field; getShoppingCart does that. When
	 * the cart file gives a parcel, the parcel is turned into a cart.
	 */
	public static ShoppingCart loadShoppingCart(Context context) {
		Parcel parcel = DisplayHelper.readParcel(context, "PIOCart.bin");
		if (parcel != null) {
			try {
				return new ShoppingCart(parcel);
			} catch (Exception e) {
				e.printStackTrace();
				return new ShoppingCart();
			} finally {
				parcel.recycle();
			}
		} else {
			// fall back to the cart stored in the preferences
			return new ShoppingCart(DisplayHelper.getPreferences(context).getString("shopping_cart", ""));
		}
	}

	public static void removeLogoFromPaymentScreen(boolean removeLogo) {
		logoRemovedFromPaymentScreen = removeLogo;
	}

	public static void removePlusFromAddMoreProductsButton(boolean removePlus) {
		removePlusFromAddMoreProductsButton = removePlus;
	}

	/**
	 * Stores the context even when no saved state exists. Only when "PIOState.bin" gives a parcel
	 * are the fields overwritten and dataValid set to true; otherwise dataValid keeps its value.
	 */
	public static void restorePIOSetup(Context context) {
		applicationContext = context;
		Parcel parcel = DisplayHelper.readParcel(context, "PIOState.bin");
		if (parcel != null) {
			loadPIOFromParcel(parcel);
			// The live and live-testing flags were just restored from the parcel, so the product
			// ids are reloaded to match them before the state counts as valid.
			Constants.ProductIdsLoader.setProductIds();
			dataValid = true;
			parcel.recycle();
		}
	}

	/**
	 * Writes the current cart to "PIOCart.bin", loading it first if needed. The old
	 * "shopping_cart" preference is removed only after a successful write, so the fallback in
	 * loadShoppingCart is still there if the write fails.
	 */
	public static void saveShoppingCart(Context context) {
		Parcel parcel = Parcel.obtain();
		getShoppingCart(context).writeToParcel(parcel, 0);
		boolean wasStored = DisplayHelper.writeParcel(context, "PIOCart.bin", parcel);
		parcel.recycle();
		if (wasStored) {
			DisplayHelper.getPreferences(context).edit().remove("shopping_cart").commit();
		}
		// A non-empty cart stamps "cart_change_date" with the current time in milliseconds. An
		// empty cart removes the key, so its absence means no items.
		if (getShoppingCart(context).getItems().size() > 0) {
			DisplayHelper.getPreferences(context).edit().putLong("cart_change_date", Calendar.getInstance().getTimeInMillis()).commit();
		} else {
			DisplayHelper.getPreferences(context).edit().remove("cart_change_date").commit();
		}
	}

	public static void setApiUrl(String apiUrl) {
		PIO.apiUrl = apiUrl;
	}

	public static void setApplicationIconId(int applicationIconId) {
		PIO.applicationIconId = applicationIconId;
	}

	public static void setAutoArrange(boolean autoArrange) {
		PIO.autoArrange = autoArrange;
	}

	public static void setBraintreeEncryptionKey(String braintreeEncryptionKey) {
		PIO.braintreeEncryptionKey = braintreeEncryptionKey;
	}

	public static void setBugSenseKey(String bugSenseKey) {
		PIO.bugSenseKey = bugSenseKey;
	}

	public static void setChangeableCountry(boolean changeableCountry) {
		PIO.changeableCountry = changeableCountry;
	}

	public static void setChangeableCurrency(boolean changeableCurrency) {
		PIO.changeableCurrency = changeableCurrency;
	}

	public static void setChangeableLanguage(boolean changeableLanguage) {
		PIO.changeableLanguage = changeableLanguage;
	}

	public static void setCoastersType(int coastersType) {
		PIO.coastersType = coastersType;
	}

	public static void setCountryCode(String countryCode) {
		PIO.countryCode = countryCode;
	}

	public static void setCountryOnFeaturedProducts(boolean countryOnFeaturedProducts) {
		PIO.countryOnFeaturedProducts = countryOnFeaturedProducts;
	}

	public static void setCouponApplied(boolean couponApplied) {
		PIO.couponApplied = couponApplied;
	}

	public static void setCurrencyCode(String currencyCode) {
		PIO.currencyCode = currencyCode;
	}

	public static void setDefaultPhotoSource(PhotoSource defaultPhotoSource) {
		PIO.defaultPhotoSource = defaultPhotoSource;
	}

	/**
	 * Five of the eight buttons, with FEATURED_PRODUCTS before PRODUCTS. EXIT_BUTTON,
	 * SHARE_WITH_IMAGE and EMAIL_SUPPORT are left out. The list is new, so a list passed to
	 * setSideMenuButtonsTop before is no longer referenced.
	 */
	public static void setDefaultSideMenuButtonsTop() {
		sideMenuButtonsTop = new ArrayList<PIO.SideMenuButton>();
		sideMenuButtonsTop.add(SideMenuButton.SEARCH_BAR);
		sideMenuButtonsTop.add(SideMenuButton.FEATURED_PRODUCTS);
		sideMenuButtonsTop.add(SideMenuButton.PRODUCTS);
		sideMenuButtonsTop.add(SideMenuButton.HELP);
		sideMenuButtonsTop.add(SideMenuButton.VIEW_CART);
	}

	/**
	 * Puts all seven info buttons in a new list in declaration order.
	 */
	public static void setDefaultSideMenuInfoButtons() {
		sideMenuInfoButtons = new ArrayList<PIO.SideMenuInfoButton>();
		sideMenuInfoButtons.add(SideMenuInfoButton.PRICING_CHART);
		sideMenuInfoButtons.add(SideMenuInfoButton.SHARE_APP);
		sideMenuInfoButtons.add(SideMenuInfoButton.LIKE_US_FB);
		sideMenuInfoButtons.add(SideMenuInfoButton.RATE_APP);
		sideMenuInfoButtons.add(SideMenuInfoButton.ABOUT);
		sideMenuInfoButtons.add(SideMenuInfoButton.HOW_IT_WORKS);
		sideMenuInfoButtons.add(SideMenuInfoButton.PAST_ORDERS);
	}

	public static void setDoubleTapBalloonVisibilityTime(int doubleTapBalloonVisibilityTime) {
		PIO.doubleTapBalloonVisibilityTime = doubleTapBalloonVisibilityTime;
	}

	public static void setDropboxConsumerKey(String dropboxConsumerKey) {
		PIO.dropboxConsumerKey = dropboxConsumerKey;
	}

	public static void setDropboxConsumerSecret(String dropboxConsumerSecret) {
		PIO.dropboxConsumerSecret = dropboxConsumerSecret;
	}

	public static void setFacebookAppId(String facebookAppId) {
		PIO.facebookAppId = facebookAppId;
	}

	public static void setFacebookPageUrl(String facebookPageUrl) {
		PIO.facebookPageUrl = facebookPageUrl;
	}

	public static void setFlickrConsumerKey(String flickrConsumerKey) {
		PIO.flickrConsumerKey = flickrConsumerKey;
	}

	public static void setFlickrConsumerSecret(String flickrConsumerSecret) {
		PIO.flickrConsumerSecret = flickrConsumerSecret;
	}

	public static void setFontPathInAssetsBold(String fontPathInAssetsBold) {
		PIO.fontPathInAssetsBold = fontPathInAssetsBold;
	}

	public static void setFontPathInAssetsLight(String fontPathInAssetsLight) {
		PIO.fontPathInAssetsLight = fontPathInAssetsLight;
	}

	public static void setFontPathInAssetsNormal(String fontPathInAssetsNormal) {
		PIO.fontPathInAssetsNormal = fontPathInAssetsNormal;
	}

	public static void setGooglePlayAppUrl(String googlePlayAppUrl) {
		PIO.googlePlayAppUrl = googlePlayAppUrl;
	}

	public static void setGooglePlayRateUrl(String googlePlayRateUrl) {
		PIO.googlePlayRateUrl = googlePlayRateUrl;
	}

	public static void setHeaderColor(int headerColor) {
		PIO.headerColor = headerColor;
	}

	public static void setHelpUrl(String helpUrl) {
		PIO.helpUrl = helpUrl;
	}

	public static void setHideCategorySearchBar(boolean hideCategorySearchBar) {
		PIO.hideCategorySearchBar = hideCategorySearchBar;
	}

	public static void setHideComingSoonProducts(boolean hideComingSoonProducts) {
		PIO.hideComingSoonProducts = hideComingSoonProducts;
	}

	public static void setHideStatusBar(boolean hideStatusBar) {
		PIO.hideStatusBar = hideStatusBar;
	}

	public static void setHostAppActivity(String hostAppActivity) {
		PIO.hostAppActivity = hostAppActivity;
	}

	/**
	 * Guarded like start: a zero ACRYLIC_BLOCKS id throws, so setLiveApplication or
	 * setLiveTestingApplication must load product ids first.
	 */
	public static void setIdAndSku(int productIdFromApp, String productSku) {
		if (PublicConstants.ProductIds.ACRYLIC_BLOCKS == 0) {
			throw new RuntimeException("You need to invoke PIO.setLiveApplication(...) " + "before calling setIdAndSku(...) method");
		}
		PIO.productIdFromApp = productIdFromApp;
		// For the coasters product the SKU holds a numeric type, so it goes into coastersType and
		// productSkuFromApp is left as it was. "2" gives coastersType 2. A SKU that doesn't parse,
		// such as "abc", or a null one falls back to 4.
		if (productIdFromApp == PublicConstants.ProductIds.COASTERS) {
			try {
				coastersType = Integer.parseInt(productSku);
			} catch (NumberFormatException e) {
				coastersType = 4;
			}
		} else {
			PIO.productSkuFromApp = productSku;
		}
	}

	public static void setImageUrls(String[] imageUrls) {
		PIO.imageUrls = imageUrls;
	}

	public static void setInstagramCallbackUri(String instagramCallbackUri) {
		PIO.instagramCallbackUri = instagramCallbackUri;
	}

	public static void setInstagramClientId(String instagramClientId) {
		PIO.instagramClientId = instagramClientId;
	}

	/**
	 * The screen and its flags are always set together, so a caller can't change one without
	 * restating the other.
	 */
	public static void setJumpToScreen(int jumpToScreen, int jumpToScreenFlags) {
		PIO.jumpToScreen = jumpToScreen;
		PIO.jumpToScreenFlags = jumpToScreenFlags;
	}

	public static void setLanguageCode(String languageCode) {
		PIO.languageCode = languageCode;
	}

	/**
	 * Changing the flag reloads product ids right away, so ids read after this call match it. Call
	 * it before start or any product-id setter.
	 */
	public static void setLiveApplication(boolean liveApplication) {
		PIO.liveApplication = liveApplication;
		Constants.ProductIdsLoader.setProductIds();
	}

	public static void setLiveTestingApplication(boolean liveTestingApplication) {
		PIO.liveTestingApplication = liveTestingApplication;
		Constants.ProductIdsLoader.setProductIds();
	}

	public static void setMenuIconGear(boolean menuIconGear) {
		PIO.menuIconGear = menuIconGear;
	}

	public static void setParseApplicationId(String parseApplicationId) {
		PIO.parseApplicationId = parseApplicationId;
	}

	public static void setParseClientKey(String parseClientKey) {
		PIO.parseClientKey = parseClientKey;
	}

	public static void setPartnerName(String partnerName) {
		PIO.partnerName = partnerName;
	}

	public static void setPassedImageFirstInPhotoSources(boolean passedImageFirstInPhotoSources) {
		PIO.passedImageFirstInPhotoSources = passedImageFirstInPhotoSources;
	}

	public static void setPassedImageThumb(boolean passedImageThumb) {
		PIO.passedImageThumb = passedImageThumb;
	}

	public static void setPayPalClientId(String payPalClientId) {
		PIO.payPalClientId = payPalClientId;
	}

	public static void setPayPalReceiverEmail(String payPalReceiverEmail) {
		PIO.payPalReceiverEmail = payPalReceiverEmail;
	}

	public static void setPhotoSources(List<PhotoSource> photoSources) {
		PIO.photoSources = photoSources;
	}

	public static void setPhotobucketAccessToken(String photobucketAccessToken) {
		PIO.photobucketAccessToken = photobucketAccessToken;
	}

	public static void setPhotobucketBaseApiUrl(String photobucketBaseApiUrl) {
		PIO.photobucketBaseApiUrl = photobucketBaseApiUrl;
	}

	public static void setPhotobucketClientId(String photobucketClientId) {
		PIO.photobucketClientId = photobucketClientId;
	}

	public static void setPhotobucketClientSecret(String photobucketClientSecret) {
		PIO.photobucketClientSecret = photobucketClientSecret;
	}

	public static void setPhotobucketRefreshToken(String photobucketRefreshToken) {
		PIO.photobucketRefreshToken = photobucketRefreshToken;
	}

	public static void setPhotobucketUsername(String photobucketUsername) {
		PIO.photobucketUsername = photobucketUsername;
	}

	public static void setPhotosourcesDisabled(boolean photosourcesDisabled) {
		PIO.photosourcesDisabled = photosourcesDisabled;
	}

	public static void setPioCallback(PIOCallback pioCallback) {
		PIO.pioCallback = pioCallback;
	}

	/**
	 * Has the same zero-ACRYLIC_BLOCKS guard. Once any SKU has been stored, the id is not changed,
	 * so calling setIdAndSku or setProductSkuFromApp first leaves the earlier id in place.
	 */
	public static void setProductIdFromApp(int productIdFromApp) {
		if (PublicConstants.ProductIds.ACRYLIC_BLOCKS == 0) {
			throw new RuntimeException("You need to invoke PIO.setLiveApplication(...) " + "before calling setProductIdFromApp(...) method");
		}
		if (productSkuFromApp == null) {
			PIO.productIdFromApp = productIdFromApp;
		}
	}

	public static void setProductSkuFromApp(String productSkuFromApp) {
		PIO.productSkuFromApp = productSkuFromApp;
	}

	public static void setPromoCode(String promoCode) {
		PIO.promoCode = promoCode;
	}

	public static void setRecipeID(String recipeId) {
		PIO.recipeId = recipeId;
	}

	public static void setRightSideMenu(boolean rightSideMenu) {
		PIO.rightSideMenu = rightSideMenu;
	}

	public static void setSdkAppearsFromRight(boolean sdkAppearsFromRight) {
		PIO.sdkAppearsFromRight = sdkAppearsFromRight;
	}

	public static void setSdkDemo(boolean sdkDemo) {
		PIO.sdkDemo = sdkDemo;
	}

	public static void setShowHelp(boolean showHelp) {
		PIO.showHelp = showHelp;
	}

	public static void setShowOptionsInCustomize(boolean showOptionsInCustomize) {
		PIO.showOptionsInCustomize = showOptionsInCustomize;
	}

	public static void setShowPhotosInCustomize(boolean showPhotosInCustomize) {
		PIO.showPhotosInCustomize = showPhotosInCustomize;
	}

	public static void setSideMenuButtonsTop(List<SideMenuButton> sideMenuButtonsTop) {
		PIO.sideMenuButtonsTop = sideMenuButtonsTop;
	}

	public static void setSideMenuEnabled(boolean sideMenuEnabled) {
		PIO.sideMenuEnabled = sideMenuEnabled;
	}

	public static void setSideMenuInfoButtons(List<SideMenuInfoButton> sideMenuInfoButtons) {
		PIO.sideMenuInfoButtons = sideMenuInfoButtons;
	}

	public static void setSkipProductDetails(boolean skipProductDetails) {
		PIO.skipProductDetails = skipProductDetails;
	}

	public static void setSplashScreenEnabled(boolean splashScreenEnabled) {
		PIO.splashScreenEnabled = splashScreenEnabled;
	}

	public static void setSplashScreenTimeout(int timeout) {
		splashScreenTimeout = timeout;
	}

	public static void setStepByStep(boolean stepByStep) {
		PIO.stepByStep = stepByStep;
	}

	public static void setSupportEmail(String supportEmail) {
		PIO.supportEmail = supportEmail;
	}

	/**
	 * Sets three crop-screen permissions in one call. All are true by default.
	 */
	public static void setUpCropScreen(boolean rotateEnabled, boolean text, boolean effect) {
		PIO.rotateAllowedInCropScreen = rotateEnabled;
		PIO.textAllowedInCropScreen = text;
		PIO.effectsAllowedInCropScreen = effect;
	}

	/**
	 * Runs the product-id guard, records the context, checks the platform version, validates the
	 * settings, resets the supported-product list and side-menu caches, saves the setup and then
	 * starts PIOActivity. The save comes before the launch so restorePIOSetup can find it. The
	 * launch still happens when the save fails and dataValid is false.
	 */
	public static void start(Context context, PIOCallback pioCallback) throws PIOException {
		if (PublicConstants.ProductIds.ACRYLIC_BLOCKS == 0) {
			throw new RuntimeException("You need to invoke PIO.setLiveApplication(...) " + "before calling start(...) method");
		}

		applicationContext = context;

		// Below API level 14 it only shows a one-button dialog and returns. Nothing is checked or
		// saved, no callback is stored and no exception is thrown.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage("We are but your phone does not support Print.IO SDK, " + "please update to Android 4.0 or above");
			builder.setNeutralButton("OK", new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();
			return;
		}

		// With photo sources disabled the user can't pick images, so a null or empty imageUrls
		// array stops the start.
		if (photosourcesDisabled && (imageUrls == null || imageUrls.length == 0)) {
			throw new PIOException("No images, disabled image selection!");
		}

		if (recipeId == null || recipeId.equals("")) {
			throw new PIOException("Application must set recipe id!");
		}

		// A null country code is allowed. A non-null one must be exactly two characters, so "US"
		// passes and "USA" or "" throws.
		if (countryCode != null && countryCode.length() != 2) {
			throw new PIOException("Country code must be 2 letters!");
		}

		initSupportedProducts();

		// Drops the product lists that ActivitySideMenu keeps in statics from an earlier session.
		ActivitySideMenu.allProducts = null;
		ActivitySideMenu.searchResultProducts = null;

		PIO.pioCallback = pioCallback;

		storePIOSetup(context);

		context.startActivity(new Intent(context, PIOActivity.class));
	}

	/**
	 * Writes all settings into a temporary Parcel, saves it as "PIOState.bin" and recycles it.
	 * dataValid takes the write result, so a failed write marks the in-memory setup as not saved.
	 */
	public static void storePIOSetup(Context context) {
		Parcel parcel = Parcel.obtain();
		writeToParcel(parcel);
		boolean saved = DisplayHelper.writeParcel(context, "PIOState.bin", parcel);
		parcel.recycle();
		dataValid = saved;
	}

	public static void useThreeButtonsBarStyle(boolean threeButtons) {
		PIO.threeButtonsBarStyle = threeButtons;
	}

	/**
	 * Sets the byte layout that loadPIOFromParcel reads back field for field, so both methods must
	 * keep the same order. Booleans take one byte each and lists go through writeList. The
	 * supported-product list comes last.
	 */
	public static void writeToParcel(Parcel out) {
		out.writeByte(booleanToByte(splashScreenEnabled));
		out.writeInt(splashScreenTimeout);
		out.writeString(bugSenseKey);
		out.writeInt(productIdFromApp);
		out.writeString(productSkuFromApp);
		out.writeInt(jumpToScreen);
		out.writeInt(jumpToScreenFlags);
		out.writeByte(booleanToByte(sideMenuEnabled));
		out.writeList(sideMenuButtonsTop);
		out.writeList(photoSources);
		out.writeValue(defaultPhotoSource);
		out.writeList(sideMenuInfoButtons);
		out.writeByte(booleanToByte(photosourcesDisabled));
		out.writeString(countryCode);
		out.writeByte(booleanToByte(changeableCountry));
		out.writeString(currencyCode);
		out.writeByte(booleanToByte(changeableCurrency));
		out.writeString(languageCode);
		out.writeByte(booleanToByte(changeableLanguage));
		out.writeString(recipeId);
		out.writeString(fontPathInAssetsLight);
		out.writeString(fontPathInAssetsNormal);
		out.writeString(fontPathInAssetsBold);
		out.writeInt(applicationIconId);
		out.writeString(partnerName);
		out.writeString(helpUrl);
		out.writeString(googlePlayAppUrl);
		out.writeString(googlePlayRateUrl);
		out.writeString(facebookPageUrl);
		out.writeByte(booleanToByte(countryOnFeaturedProducts));
		out.writeByte(booleanToByte(passedImageThumb));
		out.writeByte(booleanToByte(hideCategorySearchBar));
		out.writeByte(booleanToByte(hideComingSoonProducts));
		out.writeByte(booleanToByte(sdkDemo));
		out.writeInt(coastersType);
		out.writeByte(booleanToByte(stepByStep));
		out.writeString(hostAppActivity);
		out.writeByte(booleanToByte(skipProductDetails));
		out.writeByte(booleanToByte(threeButtonsBarStyle));
		out.writeByte(booleanToByte(rightSideMenu));
		out.writeByte(booleanToByte(menuIconGear));
		out.writeByte(booleanToByte(sdkAppearsFromRight));
		out.writeString(apiUrl);
		out.writeString(facebookAppId);
		out.writeString(instagramClientId);
		out.writeString(instagramCallbackUri);
		out.writeString(flickrConsumerKey);
		out.writeString(flickrConsumerSecret);
		out.writeString(dropboxConsumerKey);
		out.writeString(dropboxConsumerSecret);
		out.writeString(photobucketClientId);
		out.writeString(photobucketClientSecret);
		out.writeString(photobucketBaseApiUrl);
		out.writeString(photobucketUsername);
		out.writeString(photobucketAccessToken);
		out.writeString(photobucketRefreshToken);
		out.writeString(braintreeEncryptionKey);
		out.writeString(payPalClientId);
		out.writeString(payPalReceiverEmail);
		out.writeString(parseApplicationId);
		out.writeString(parseClientKey);
		out.writeString(supportEmail);
		out.writeInt(headerColor);
		// writeStringArray accepts null, and createStringArray on the read side gives null back,
		// so an unset imageUrls is kept as it is.
		out.writeStringArray(imageUrls);
		out.writeByte(booleanToByte(passedImageFirstInPhotoSources));
		out.writeByte(booleanToByte(photoSourcesHiddenInSideMenu));
		out.writeByte(booleanToByte(liveApplication));
		out.writeByte(booleanToByte(liveTestingApplication));
		out.writeByte(booleanToByte(hideStatusBar));
		out.writeByte(booleanToByte(autoArrange));
		out.writeByte(booleanToByte(showHelp));
		out.writeInt(doubleTapBalloonVisibilityTime);
		out.writeByte(booleanToByte(showPhotosInCustomize));
		out.writeByte(booleanToByte(showOptionsInCustomize));
		out.writeByte(booleanToByte(rotateAllowedInCropScreen));
		out.writeByte(booleanToByte(textAllowedInCropScreen));
		out.writeByte(booleanToByte(effectsAllowedInCropScreen));
		out.writeByte(booleanToByte(removePlusFromAddMoreProductsButton));
		out.writeByte(booleanToByte(logoRemovedFromPaymentScreen));
		out.writeString(promoCode);
		out.writeByte(booleanToByte(couponApplied));
		out.writeList(Constants.SUPPORTED_PRODUCTS);
	}

}
