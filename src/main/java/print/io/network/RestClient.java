package print.io.network;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import print.io.PIO;
import print.io.beans.Country;
import print.io.beans.Currency;
import print.io.beans.FacebookPhoto;
import print.io.beans.PicasaAlbum;
import print.io.beans.Product;
import print.io.beans.ProductVariants;
import print.io.beans.cart.OrderPriceResult;
import print.io.beans.productvariants.Address;
import print.io.beans.productvariants.Order;
import print.io.beans.productvariants.ProductBuildInfoResponse;
import print.io.beans.productvariants.Result;
import unnamed.OAuthToken;
import unnamed.ResponseCallback;

/**
 * Client of the print API (at PIO.getApiUrl(), JSON over HTTP), of Google Places and of the photo
 * services' sign-in and photo lists. Each request method returns a Thread, not yet started, whose
 * run() makes the request and reports through the callback on that thread: success false when the
 * server could not be reached, valid false when it answered an error or a body that does not parse
 * (errorType is then the HTTP status).
 */
public class RestClient {

	/**
	 * Base URL of Google Places; the tests and the start point it at the server replacement.
	 */
	public static String PLACES_URL = "https://maps.googleapis.com/maps/api/place";

	/**
	 * The raw products feed ({"Products":[...]}) of the last successful getAllProducts, for the
	 * caller to cache; the caller clears it.
	 */
	public static String allProductsFeedString;

	// The product on screen and its variants (set by the screens), kept across process recreation
	// by ActivitySideMenu
	private static Product productCached;
	/**
	 * Static, so they outlive any one screen. Set and cleared only through the setters below.
	 */
	private static ProductVariants productVariantsCached;

	/**
	 * Milliseconds: 15 s to connect, 30 s to read. Running out throws an IOException, which is
	 * reported as success false.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	/**
	 * Turns an answer body into the callback's data.
	 */
	private interface Parser<T> {
		/**
		 * Throwing here turns an answer below 400 into valid false. A null result counts as
		 * invalid as well, since valid is data != null.
		 */
		T parse(String body) throws JSONException;
	}

	/**
	 * An HTTP answer: its status and body.
	 */
	private static class Answer {
		int status;
		String body;
	}

	/**
	 * All countries, each with its default currency.
	 */
	public static Thread getAllCountries(Context context, String language, ResponseCallback<ArrayList<Country>> callback) {
		return get(api("countries", "languageCode", language), new Parser<ArrayList<Country>>() {
			@Override
			public ArrayList<Country> parse(String body) throws JSONException {
				JSONObject json = new JSONObject(body);
				// An answer without a Countries array throws here and is reported as invalid.
				JSONArray array = json.getJSONArray("Countries");
				ArrayList<Country> countries = new ArrayList<Country>();
				for (int i = 0; i < array.length(); i++) {
					countries.add(new Country(array.getJSONObject(i)));
				}
				return countries;
			}
		}, callback);
	}

	/**
	 * All currencies.
	 */
	public static Thread getAllCurrencies(Context context, String language, ResponseCallback<ArrayList<Currency>> callback) {
		return get(api("currencies", "languageCode", language), new Parser<ArrayList<Currency>>() {
			@Override
			public ArrayList<Currency> parse(String body) throws JSONException {
				JSONObject json = new JSONObject(body);
				JSONArray array = json.getJSONArray("Currencies");
				ArrayList<Currency> currencies = new ArrayList<Currency>();
				for (int i = 0; i < array.length(); i++) {
					currencies.add(new Currency(array.getJSONObject(i)));
				}
				return currencies;
			}
		}, callback);
	}

	/**
	 * The country and currency detected for the user (from the device locale):
	 * {"CountryCode","CurrencyName","CurrencyCode","CurrencyFormat"}.
	 */
	public static Thread getUserInfo(Context context, String language, ResponseCallback<JSONObject> callback) {
		return get(api("userinfo", "languageCode", language), new Parser<JSONObject>() {
			@Override
			public JSONObject parse(String body) throws JSONException {
				return new JSONObject(body);
			}
		}, callback);
	}

	/**
	 * The products sold in the country, priced in the currency. On success the raw feed is left in
	 * {@link #allProductsFeedString}.
	 */
	public static Thread getAllProducts(Context context, String countryCode, String currencyCode, String language,
			ResponseCallback<ArrayList<Product>> callback) {
		return get(api("products", "countryCode", countryCode, "currencyCode", currencyCode, "languageCode", language),
				new Parser<ArrayList<Product>>() {
					@Override
					public ArrayList<Product> parse(String body) throws JSONException {
						JSONObject json = new JSONObject(body);
						JSONArray array = json.getJSONArray("Products");
						ArrayList<Product> products = new ArrayList<Product>();
						for (int i = 0; i < array.length(); i++) {
							products.add(new Product(array.getJSONObject(i)));
						}
						// Set only after every product has parsed, so a feed that fails partway
						// never replaces the previous string. It is written from the request
						// thread.
						allProductsFeedString = body;
						return products;
					}
				}, callback);
	}

	/**
	 * The variants of a product sold in the country, priced in the currency, and their options
	 * (HTTP 404 when the product is not sold there).
	 */
	public static Thread getProductVariants(Context context, int productId, String countryCode, String currencyCode,
			String language, ResponseCallback<ProductVariants> callback) {
		return get(api("productvariants", "productId", String.valueOf(productId), "countryCode", countryCode,
				"currencyCode", currencyCode, "languageCode", language), new Parser<ProductVariants>() {
			@Override
			public ProductVariants parse(String body) throws JSONException {
				return new ProductVariants(new JSONObject(body));
			}
		}, callback);
	}

	/**
	 * The build info (layouts and their image spaces) of a SKU.
	 */
	public static Thread getProductBuildInfo(Context context, String sku, String language,
			ResponseCallback<ProductBuildInfoResponse> callback) {
		return get(api("productbuildinfo", "sku", sku, "languageCode", language), new Parser<ProductBuildInfoResponse>() {
			@Override
			public ProductBuildInfoResponse parse(String body) throws JSONException {
				return new ProductBuildInfoResponse(new JSONObject(body));
			}
		}, callback);
	}

	/**
	 * Prices an order: subtotal, shipping, total and the savings of its promo code.
	 */
	public static Thread priceEstimate(Context context, Order order, ResponseCallback<OrderPriceResult> callback) {
		String orderJson;
		try {
			// Serialised on the calling thread, so a bean that cannot be written throws
			// IllegalArgumentException here and not through the callback.
			orderJson = order.toJson().toString();
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return request("POST", api("priceestimate"), "application/json", orderJson, new Parser<OrderPriceResult>() {
			@Override
			public OrderPriceResult parse(String body) throws JSONException {
				return new OrderPriceResult(new JSONObject(body));
			}
		}, callback);
	}

	/**
	 * Scores how well a shipping address matches a known one and proposes the best match.
	 */
	public static Thread validateAddress(Context context, Address address, ResponseCallback<Result> callback) {
		String addressJson;
		try {
			addressJson = address.toJson().toString();
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return request("POST", api("validateaddress"), "application/json", addressJson, new Parser<Result>() {
			@Override
			public Result parse(String body) throws JSONException {
				return new Result(new JSONObject(body));
			}
		}, callback);
	}

	/**
	 * Asks Google Places for the address of an autocomplete prediction, on a thread of its own.
	 */
	public static void getGooglePlacesDetails(String reference, ResponseCallback<print.io.beans.Address> callback) {
		get(PLACES_URL + "/details/json?reference=" + encode(reference), new Parser<print.io.beans.Address>() {
			@Override
			public print.io.beans.Address parse(String body) throws JSONException {
				JSONObject json = new JSONObject(body);
				// Google answers 200 with a status other than OK when it has no place
				if (!"OK".equals(json.optString("status"))) {
					throw new JSONException("Places status " + json.optString("status"));
				}
				print.io.beans.Address address = new print.io.beans.Address();
				String number = null;
				String route = null;
				JSONArray components = json.getJSONObject("result").getJSONArray("address_components");
				for (int i = 0; i < components.length(); i++) {
					JSONObject component = components.getJSONObject(i);
					// The types array as JSON text. Matching the quoted name keeps "locality" from
					// also matching "sublocality".
					String types = component.optJSONArray("types") != null ? component.getJSONArray("types").toString() : "";
					if (types.contains("\"street_number\"")) {
						number = component.optString("long_name");
					} else if (types.contains("\"route\"")) {
						route = component.optString("long_name");
					} else if (types.contains("\"locality\"")) {
						address.city = component.optString("long_name");
					} else if (types.contains("\"administrative_area_level_1\"")) {
						address.state = component.optString("short_name");
					} else if (types.contains("\"postal_code\"")) {
						address.postalCode = component.optString("long_name");
					} else if (types.contains("\"country\"")) {
						address.country = component.optString("short_name");
					}
				}
				// For example, "221" and "Baker Street" give "221 Baker Street". A number without
				// a route is dropped and street stays null.
				address.street = number != null && route != null ? number + " " + route : route;
				return address;
			}
		}, callback).start();
	}

	/**
	 * The albums of a photo service, for its access token.
	 */
	public static Thread getAlbums(Context context, String baseUrl, String accessToken,
			ResponseCallback<ArrayList<PicasaAlbum>> callback) {
		return get(baseUrl + "/albums?access_token=" + encode(accessToken), new Parser<ArrayList<PicasaAlbum>>() {
			@Override
			public ArrayList<PicasaAlbum> parse(String body) throws JSONException {
				JSONObject json = new JSONObject(body);
				JSONArray array = json.getJSONArray("Albums");
				ArrayList<PicasaAlbum> albums = new ArrayList<PicasaAlbum>();
				for (int i = 0; i < array.length(); i++) {
					albums.add(new PicasaAlbum(array.getJSONObject(i)));
				}
				return albums;
			}
		}, callback);
	}

	/**
	 * The photos of an album of a photo service, for its access token.
	 */
	public static Thread getPhotos(Context context, String baseUrl, String accessToken, String albumId,
			ResponseCallback<ArrayList<FacebookPhoto>> callback) {
		return get(baseUrl + "/photos?access_token=" + encode(accessToken) + "&album_id=" + encode(albumId),
				new Parser<ArrayList<FacebookPhoto>>() {
					@Override
					public ArrayList<FacebookPhoto> parse(String body) throws JSONException {
						JSONObject json = new JSONObject(body);
						JSONArray array = json.getJSONArray("Photos");
						ArrayList<FacebookPhoto> photos = new ArrayList<FacebookPhoto>();
						for (int i = 0; i < array.length(); i++) {
							photos.add(new FacebookPhoto(array.getJSONObject(i)));
						}
						return photos;
					}
				}, callback);
	}

	/**
	 * Signs in at a photo service's token endpoint with the client id. The data is the token; when
	 * the service refuses (success true, valid false) it is the service's message.
	 */
	public static Thread getAccessToken(final String baseUrl, final String clientId, final ResponseCallback<String> callback) {
		// Unlike request(), the body is parsed whatever the status, so a refusal sent as 4xx still
		// passes the service's error text. No Accept-Language is sent.
		return new Thread() {
			@Override
			public void run() {
				Answer answer;
				try {
					answer = send("POST", baseUrl + "/oauth/token", "application/x-www-form-urlencoded",
							"client_id=" + encode(clientId), null);
				} catch (IOException e) {
					// errorType 0 means nothing was received.
					callback.onResponse(false, false, 0, null);
					return;
				}
				String token = null;
				String error = null;
				try {
					JSONObject json = new JSONObject(answer.body);
					// A missing key gives null, so a body without access_token is never valid.
					token = json.optString("access_token", null);
					error = json.optString("error", null);
				} catch (JSONException e) {
					// no usable body: reported as invalid below
				}
				// An answer of 200 without a non-empty token still counts as a refusal. The data
				// is then the error text, or null.
				boolean valid = answer.status < 400 && token != null && token.length() > 0;
				callback.onResponse(true, valid, answer.status, valid ? token : error);
			}
		};
	}

	/**
	 * A connection to a photo file that needs the user's OAuth token (e.g. a Dropbox file).
	 *
	 * @param unused not used
	 */
	public static HttpURLConnection getOAuthHttpURLConnection(String url, String unused, OAuthToken token) throws IOException {
		// Returned not yet connected, so the caller may add headers and owns connecting and
		// disconnecting.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);
		// With no token value the request goes out without an Authorization header.
		if (token != null && token.getToken() != null) {
			connection.setRequestProperty("Authorization", "Bearer " + token.getToken());
		}
		return connection;
	}

	public static boolean isProductCached() {
		return productCached != null;
	}

	public static Product getProductCached() {
		return productCached;
	}

	public static void setProductCached(Product product) {
		productCached = product;
	}

	public static boolean isProductVariantsCached() {
		return productVariantsCached != null;
	}

	public static ProductVariants getProductVariantsCached() {
		return productVariantsCached;
	}

	public static void setProductVariantsCached(ProductVariants productVariants) {
		productVariantsCached = productVariants;
	}

	/**
	 * URL of an API call with the recipe id and the given name/value pairs (null values left out).
	 */
	private static String api(String call, String... params) {
		// recipeId always comes first.
		StringBuilder url = new StringBuilder(PIO.getApiUrl()).append('/').append(call)
				.append("?recipeId=").append(encode(PIO.getRecipeID()));
		// Names and values alternate, and a trailing name without a value is ignored. For example,
		// ("sku", "A1", "languageCode", null) gives "...?recipeId=...&sku=A1".
		for (int i = 0; i + 1 < params.length; i += 2) {
			if (params[i + 1] != null) {
				url.append('&').append(params[i]).append('=').append(encode(params[i + 1]));
			}
		}
		return url.toString();
	}

	/**
	 * The device locale as an Accept-Language tag, e.g. "en-US"; the server detects the user's
	 * country from it.
	 */
	private static String languageTag() {
		Locale locale = Locale.getDefault();
		// With an empty country only the language is sent, e.g. "en".
		return locale.getCountry().length() > 0 ? locale.getLanguage() + "-" + locale.getCountry() : locale.getLanguage();
	}

	private static <T> Thread get(String url, Parser<T> parser, ResponseCallback<T> callback) {
		return request("GET", url, null, null, parser, callback);
	}

	private static <T> Thread request(final String method, final String url, final String contentType, final String body,
			final Parser<T> parser, final ResponseCallback<T> callback) {
		// Each call builds a new, unstarted Thread. A Thread can be started only once, so a retry
		// needs a new call.
		return new Thread() {
			@Override
			public void run() {
				Answer answer;
				try {
					answer = send(method, url, contentType, body, languageTag());
				} catch (IOException e) {
					callback.onResponse(false, false, 0, null);
					return;
				}
				T data = null;
				// Bodies of 400 and above are never parsed. data stays null, so valid is false and
				// errorType carries the status.
				if (answer.status < 400) {
					try {
						data = parser.parse(answer.body);
					} catch (JSONException e) {
						data = null;
					} catch (RuntimeException e) {
						// a bean that cannot take the answer
						data = null;
					}
				}
				// The callback runs outside the try blocks, so its own exceptions are not taken for
				// a failed request.
				callback.onResponse(true, data != null, answer.status, data);
			}
		};
	}

	private static Answer send(String method, String url, String contentType, String body, String acceptLanguage)
			throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setRequestMethod(method);
			connection.setRequestProperty("Accept", "application/json");
			if (acceptLanguage != null) {
				connection.setRequestProperty("Accept-Language", acceptLanguage);
			}
			if (body != null) {
				connection.setDoOutput(true);
				// The charset is appended because the body is written as UTF-8 below.
				connection.setRequestProperty("Content-Type", contentType + "; charset=utf-8");
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			Answer answer = new Answer();
			// getResponseCode sends the request and throws IOException when no answer arrives.
			answer.status = connection.getResponseCode();
			// getInputStream throws for statuses of 400 and above, so the error stream is used
			// there. It may be null when there is no body, which gives "".
			InputStream in = answer.status < 400 ? connection.getInputStream() : connection.getErrorStream();
			answer.body = in != null ? read(in) : "";
			return answer;
		} finally {
			// Runs only after the body has been read in full, since read() is called inside the
			// try.
			connection.disconnect();
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		try {
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		// The body is always decoded as UTF-8, whatever charset the answer declares.
		return out.toString("UTF-8");
	}

	private static String encode(String value) {
		try {
			// Null becomes empty, e.g. a null token gives "access_token=". Spaces become "+" in
			// this form encoding.
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this is not reached.
			throw new IllegalStateException(e);
		}
	}
}
