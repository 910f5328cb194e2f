package apiserver;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Part of the API server replacement (see ApiServer): the answers of the print API and of Google
 * Places, computed from the request and the data file (data.json). Image paths in the data are
 * relative; every answer makes them absolute with the server's base URL.
 */
final class Catalog {

	/** An error answer: the HTTP status and its message. */
	static final class ApiError extends RuntimeException {
		final int status;

		ApiError(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private static final String[][] ABBREVIATIONS = { { "street", "st" }, { "avenue", "ave" }, { "parkway", "pkwy" },
			{ "road", "rd" }, { "drive", "dr" }, { "boulevard", "blvd" }, { "west", "w" }, { "east", "e" },
			{ "north", "n" }, { "south", "s" } };

	private static final String[] ADDRESS_FIELDS = { "Line1", "City", "State", "PostalCode" };

	private final Map<String, Object> data;
	private final String base;

	Catalog(Map<String, Object> data, String base) {
		this.data = data;
		this.base = base;
	}

	// ---- countries and currencies

	Map<String, Object> countries() {
		List<Object> list = new ArrayList<Object>();
		for (Map<String, Object> c : list("Countries")) {
			list.add(countryJson(c));
		}
		return obj("Countries", list);
	}

	Map<String, Object> currencies() {
		List<Object> list = new ArrayList<Object>();
		for (Map<String, Object> c : list("Currencies")) {
			list.add(currencyJson(c));
		}
		return obj("Currencies", list);
	}

	/** The country of the Accept-Language region (e.g. "en-US"), else the first country, with its currency. */
	Map<String, Object> userInfo(String acceptLanguage) {
		Map<String, Object> country = list("Countries").get(0);
		if (acceptLanguage != null) {
			String[] tag = acceptLanguage.split(",")[0].split(";")[0].trim().split("[-_]");
			for (int i = 1; i < tag.length; i++) {
				Map<String, Object> found = find("Countries", "Code", tag[i]);
				if (found != null) {
					country = found;
					break;
				}
			}
		}
		Map<String, Object> currency = find("Currencies", "Code", str(country, "Currency"));
		Map<String, Object> info = obj("CountryCode", str(country, "Code"));
		info.put("CurrencyName", str(currency, "Name"));
		info.put("CurrencyCode", str(currency, "Code"));
		info.put("CurrencyFormat", str(currency, "Format"));
		return info;
	}

	// ---- products

	/** The products sold in the country, each with its lowest price in the currency. */
	Map<String, Object> products(String countryCode, String currencyCode) {
		Map<String, Object> country = country(countryCode);
		Map<String, Object> currency = currency(currencyCode);
		List<Object> list = new ArrayList<Object>();
		for (Map<String, Object> p : list("Products")) {
			if (!soldIn(p, country)) {
				continue;
			}
			double lowest = Double.MAX_VALUE;
			for (Map<String, Object> v : list(p, "Variants")) {
				lowest = Math.min(lowest, num(v, "Price"));
			}
			Map<String, Object> json = obj("Id", p.get("Id"));
			json.put("Name", str(p, "Name"));
			json.put("Description", str(p, "Description"));
			json.put("FeaturedImage", url(str(p, "Image")));
			json.put("IsComingSoon", Boolean.TRUE.equals(p.get("ComingSoon")));
			json.put("IsFeatured", Boolean.TRUE.equals(p.get("Featured")));
			List<Object> categories = new ArrayList<Object>();
			categories.add(p.get("Category"));
			json.put("Categories", categories);
			json.put("PriceInfo", price(lowest, currency));
			list.add(json);
		}
		return obj("Products", list);
	}

	/** The variants of a product sold in the country, priced in the currency, and the options they use. */
	Map<String, Object> productVariants(String productId, String countryCode, String currencyCode) {
		Map<String, Object> country = country(countryCode);
		Map<String, Object> currency = currency(currencyCode);
		Map<String, Object> product = null;
		try {
			product = find("Products", "Id", Double.valueOf(productId));
		} catch (NumberFormatException | NullPointerException e) {
			throw new ApiError(400, "productId must be a number");
		}
		if (product == null || !soldIn(product, country)) {
			throw new ApiError(404, "Product " + productId + " is not sold in " + str(country, "Name"));
		}
		List<Object> variants = new ArrayList<Object>();
		// Options by name, each with its distinct values, in the order the variants use them.
		Map<String, Map<String, Object>> optionValues = new LinkedHashMap<String, Map<String, Object>>();
		for (Map<String, Object> v : list(product, "Variants")) {
			List<Object> options = new ArrayList<Object>();
			for (Map<String, Object> o : list(v, "Options")) {
				Map<String, Object> option = obj("Name", str(o, "Name"));
				option.put("Value", str(o, "Value"));
				option.put("ImageUrl", url(str(o, "ImageUrl")));
				option.put("CmValue", str(o, "CmValue"));
				options.add(option);
				Map<String, Object> values = optionValues.get(str(o, "Name"));
				if (values == null) {
					values = new LinkedHashMap<String, Object>();
					optionValues.put(str(o, "Name"), values);
				}
				if (!values.containsKey(str(o, "Value"))) {
					values.put(str(o, "Value"), option);
				}
			}
			Map<String, Object> json = obj("Sku", str(v, "Sku"));
			json.put("Name", str(v, "Name"));
			json.put("PriceInfo", price(num(v, "Price"), currency));
			json.put("Options", options);
			json.put("PagesCount", v.containsKey("PagesCount") ? v.get("PagesCount") : 1);
			json.put("MaxImages", v.containsKey("MaxImages") ? v.get("MaxImages") : 1);
			variants.add(json);
		}
		List<Object> productOptions = new ArrayList<Object>();
		for (Map.Entry<String, Map<String, Object>> e : optionValues.entrySet()) {
			Map<String, Object> option = obj("Name", e.getKey());
			option.put("Values", new ArrayList<Object>(e.getValue().values()));
			productOptions.add(option);
		}
		Map<String, Object> answer = obj("ProductVariants", variants);
		answer.put("ProductOptions", productOptions);
		return answer;
	}

	/**
	 * The build info of a SKU: one option per layout of its product, each layout a grid of image
	 * spaces inside the product's margin; every space carries the whole design and its image area.
	 */
	Map<String, Object> productBuildInfo(String sku) {
		Map<String, Object> product = productOfSku(sku);
		if (product == null || !product.containsKey("Build")) {
			throw new ApiError(404, "No build info for SKU " + sku);
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> build = (Map<String, Object>) product.get("Build");
		int width = (int) num(build, "Width");
		int height = (int) num(build, "Height");
		int margin = (int) num(build, "Margin");
		Map<String, Object> design = buildInfo("Design", 0, 0, width, height, url(str(build, "Overlay")));
		List<Object> options = new ArrayList<Object>();
		for (Map<String, Object> layout : list(build, "Layouts")) {
			int columns = (int) num(layout, "Columns");
			int rows = (int) num(layout, "Rows");
			int cellWidth = (width - 2 * margin) / columns;
			int cellHeight = (height - 2 * margin) / rows;
			List<Object> spaces = new ArrayList<Object>();
			for (int r = 0; r < rows; r++) {
				for (int c = 0; c < columns; c++) {
					int x1 = margin + c * cellWidth;
					int y1 = margin + r * cellHeight;
					List<Object> infos = new ArrayList<Object>();
					infos.add(design);
					infos.add(buildInfo("Image", x1, y1, x1 + cellWidth, y1 + cellHeight, ""));
					spaces.add(obj("BuildInfos", infos));
				}
			}
			Map<String, Object> option = obj("Name", str(layout, "Name"));
			option.put("ImageUrl", url("/images/layout_" + columns + "x" + rows + ".png"));
			option.put("Spaces", spaces);
			options.add(option);
		}
		return obj("Options", options);
	}

	// ---- price estimate

	/**
	 * Prices an order (Order JSON): the items' prices by SKU times quantity, the shipping of the
	 * shipping country, and a coupon. An unknown coupon or SKU is reported in Errors.
	 */
	Map<String, Object> priceEstimate(Map<String, Object> order) {
		Map<String, Object> country = country(str(map(order, "ShippingAddress"), "CountryCode"));
		Map<String, Object> currency = currency(str(map(order, "Payment"), "CurrencyCode"));
		List<Object> errors = new ArrayList<Object>();
		double subTotal = 0;
		List<Map<String, Object>> items = list(order, "Items");
		if (items.isEmpty()) {
			errors.add("The order has no items");
		}
		for (Map<String, Object> item : items) {
			String sku = str(item, "Sku");
			Map<String, Object> product = productOfSku(sku);
			int quantity = item.get("Quantity") instanceof Number ? (int) num(item, "Quantity") : 0;
			if (product == null) {
				errors.add("Unknown SKU " + sku);
			} else if (!soldIn(product, country)) {
				errors.add(str(product, "Name") + " is not sold in " + str(country, "Name"));
			} else if (quantity < 1) {
				errors.add("Quantity of " + sku + " must be at least 1");
			} else {
				subTotal += convert(num(variantOfSku(product, sku), "Price"), currency) * quantity;
			}
		}
		subTotal = round(subTotal);
		double shipping = items.isEmpty() ? 0 : convert(num(country, "Shipping"), currency);

		double savings = 0;
		boolean couponApplied = false;
		String promoCode = str(order, "PromoCode").trim();
		if (!promoCode.isEmpty()) {
			Map<String, Object> coupon = null;
			for (Map<String, Object> c : list("Coupons")) {
				if (str(c, "Code").equalsIgnoreCase(promoCode)) {
					coupon = c;
				}
			}
			if (coupon == null) {
				errors.add("Coupon code " + promoCode + " is not valid");
			} else if (subTotal >= convert(num(coupon, "MinSubtotal"), currency)) {
				// A coupon below its minimum subtotal is valid but does not apply.
				savings = coupon.containsKey("Percent") ? round(subTotal * num(coupon, "Percent") / 100)
						: Math.min(convert(num(coupon, "Amount"), currency), subTotal);
				couponApplied = true;
			}
		}

		Map<String, Object> result = obj("HadError", !errors.isEmpty());
		result.put("HadCouponApply", couponApplied);
		result.put("Errors", errors);
		result.put("CouponSavings", money(savings, currency));
		result.put("SubTotal", money(subTotal, currency));
		result.put("Shipping", money(shipping, currency));
		result.put("Total", money(round(subTotal + shipping - savings), currency));
		return result;
	}

	// ---- address validation and places

	/**
	 * Scores an address (Address JSON) against the known addresses of its country: the share of
	 * matching normalized fields (street, city, state, postal code), 0..100, proposing the best one.
	 */
	Map<String, Object> validateAddress(Map<String, Object> address) {
		Map<String, Object> best = null;
		int bestScore = 0;
		for (Map<String, Object> known : list("Addresses")) {
			if (!str(known, "CountryCode").equalsIgnoreCase(str(address, "CountryCode"))) {
				continue;
			}
			int matches = 0;
			for (String field : ADDRESS_FIELDS) {
				// Spaces do not count, e.g. in "M5V 2T6".
				if (normalize(str(known, field)).replace(" ", "").equals(normalize(str(address, field)).replace(" ", ""))) {
					matches++;
				}
			}
			int score = Math.round(100f * matches / ADDRESS_FIELDS.length);
			if (score > bestScore) {
				best = known;
				bestScore = score;
			}
		}
		Map<String, Object> result = obj("Score", bestScore);
		if (best != null) {
			List<Object> streetLines = new ArrayList<Object>();
			streetLines.add(str(best, "Line1"));
			// The user's second line (apartment, suite) is kept.
			if (!str(address, "Line2").isEmpty()) {
				streetLines.add(str(address, "Line2"));
			}
			Map<String, Object> proposed = obj("StreetLines", streetLines);
			proposed.put("City", str(best, "City"));
			proposed.put("StateOrProvinceCode", str(best, "State"));
			proposed.put("PostalCode", str(best, "PostalCode"));
			proposed.put("CountryCode", str(best, "CountryCode"));
			result.put("ProposedAddress", proposed);
		}
		return result;
	}

	/** Google Places autocomplete: known addresses whose description contains the input, in the country of "country:xx". */
	Map<String, Object> autocomplete(String input, String components) {
		String countryCode = components != null && components.startsWith("country:") ? components.substring(8) : null;
		String typed = normalize(input);
		List<Object> predictions = new ArrayList<Object>();
		List<Map<String, Object>> addresses = list("Addresses");
		for (int i = 0; i < addresses.size() && !typed.isEmpty(); i++) {
			Map<String, Object> a = addresses.get(i);
			if (countryCode != null && !countryCode.equalsIgnoreCase(str(a, "CountryCode"))) {
				continue;
			}
			List<Object> terms = new ArrayList<Object>();
			StringBuilder description = new StringBuilder();
			for (String part : new String[] { str(a, "Line1"), str(a, "City"), str(a, "State"),
					str(find("Countries", "Code", str(a, "CountryCode")), "Name") }) {
				if (!part.isEmpty()) {
					terms.add(obj("value", part));
					description.append(description.length() > 0 ? ", " : "").append(part);
				}
			}
			if (normalize(description.toString()).contains(typed)) {
				Map<String, Object> prediction = obj("reference", "place-" + i);
				prediction.put("description", description.toString());
				prediction.put("terms", terms);
				predictions.add(prediction);
			}
		}
		Map<String, Object> answer = obj("predictions", predictions);
		answer.put("status", predictions.isEmpty() ? "ZERO_RESULTS" : "OK");
		return answer;
	}

	/** Google Places details: the address components of a known address by its reference. */
	Map<String, Object> placeDetails(String reference) {
		List<Map<String, Object>> addresses = list("Addresses");
		int index = -1;
		if (reference != null && reference.matches("place-\\d+")) {
			index = Integer.parseInt(reference.substring(6));
		}
		if (index < 0 || index >= addresses.size()) {
			return obj("status", "NOT_FOUND");
		}
		Map<String, Object> a = addresses.get(index);
		List<Object> components = new ArrayList<Object>();
		String line1 = str(a, "Line1");
		if (line1.matches("\\d+ .*")) {
			components.add(component(line1.substring(0, line1.indexOf(' ')), null, "street_number"));
			components.add(component(line1.substring(line1.indexOf(' ') + 1), null, "route"));
		} else {
			components.add(component(line1, null, "route"));
		}
		components.add(component(str(a, "City"), null, "locality"));
		if (!str(a, "State").isEmpty()) {
			components.add(component(str(a, "State"), null, "administrative_area_level_1"));
		}
		Map<String, Object> country = find("Countries", "Code", str(a, "CountryCode"));
		components.add(component(str(country, "Name"), str(a, "CountryCode"), "country"));
		components.add(component(str(a, "PostalCode"), null, "postal_code"));
		Map<String, Object> answer = obj("result", obj("address_components", components));
		answer.put("status", "OK");
		return answer;
	}

	// ---- photo services

	/** The albums of a photo service, ids and photo ids numbered in data order across all services. */
	List<Map<String, Object>> albums(String service) {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		int albumId = 0;
		int photoId = 0;
		for (Map.Entry<String, Object> e : map(data, "PhotoServices").entrySet()) {
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> albums = (List<Map<String, Object>>) e.getValue();
			for (Map<String, Object> album : albums) {
				albumId++;
				List<Object> photos = new ArrayList<Object>();
				for (Object name : (List<?>) album.get("Photos")) {
					photoId++;
					Map<String, Object> photo = obj("Id", photoId);
					photo.put("ImageUrl", url("/" + e.getKey() + "/files/" + name + ".png"));
					photo.put("ThumbnailUrl", url("/" + e.getKey() + "/thumbs/" + name + ".png"));
					photos.add(photo);
				}
				if (e.getKey().equals(service)) {
					Map<String, Object> json = obj("Id", albumId);
					json.put("Title", str(album, "Title"));
					json.put("ThumbnailUrl", ((Map<?, ?>) photos.get(0)).get("ThumbnailUrl"));
					json.put("PhotosCount", photos.size());
					json.put("Photos", photos);
					result.add(json);
				}
			}
		}
		return result;
	}

	boolean isPhotoService(String service) {
		return map(data, "PhotoServices").containsKey(service);
	}

	// ---- helpers

	private Map<String, Object> countryJson(Map<String, Object> c) {
		Map<String, Object> json = obj("CountryCode", str(c, "Code"));
		json.put("CountryName", str(c, "Name"));
		json.put("FlagUrl", url(str(c, "Flag")));
		json.put("Currency", currencyJson(find("Currencies", "Code", str(c, "Currency"))));
		return json;
	}

	private static Map<String, Object> currencyJson(Map<String, Object> c) {
		Map<String, Object> json = obj("CurrencyName", str(c, "Name"));
		json.put("CurrencyCode", str(c, "Code"));
		json.put("CurrencyFormat", str(c, "Format"));
		return json;
	}

	private Map<String, Object> country(String code) {
		Map<String, Object> country = code == null ? null : find("Countries", "Code", code);
		if (country == null) {
			throw new ApiError(400, "Unknown country code " + code);
		}
		return country;
	}

	private Map<String, Object> currency(String code) {
		Map<String, Object> currency = code == null ? null : find("Currencies", "Code", code);
		if (currency == null) {
			throw new ApiError(400, "Unknown currency code " + code);
		}
		return currency;
	}

	private static boolean soldIn(Map<String, Object> product, Map<String, Object> country) {
		return !product.containsKey("Countries") || ((List<?>) product.get("Countries")).contains(str(country, "Code"));
	}

	private Map<String, Object> productOfSku(String sku) {
		for (Map<String, Object> p : list("Products")) {
			if (variantOfSku(p, sku) != null) {
				return p;
			}
		}
		return null;
	}

	private static Map<String, Object> variantOfSku(Map<String, Object> product, String sku) {
		for (Map<String, Object> v : list(product, "Variants")) {
			if (str(v, "Sku").equalsIgnoreCase(sku)) {
				return v;
			}
		}
		return null;
	}

	private static Map<String, Object> buildInfo(String type, int x1, int y1, int x2, int y2, String overlay) {
		Map<String, Object> info = obj("Type", type);
		info.put("Width", x2 - x1);
		info.put("Height", y2 - y1);
		info.put("X1", x1);
		info.put("Y1", y1);
		info.put("X2", x2);
		info.put("Y2", y2);
		info.put("OverlayImageUrl", overlay);
		return info;
	}

	private static Map<String, Object> component(String longName, String shortName, String type) {
		Map<String, Object> json = obj("long_name", longName);
		json.put("short_name", shortName != null ? shortName : longName);
		List<Object> types = new ArrayList<Object>();
		types.add(type);
		json.put("types", types);
		return json;
	}

	/** A USD base price in the currency: times its rate, to the cent. */
	private static double convert(double usd, Map<String, Object> currency) {
		return round(usd * num(currency, "Rate"));
	}

	private static Map<String, Object> price(double usd, Map<String, Object> currency) {
		return money(convert(usd, currency), currency);
	}

	/** PriceInfo JSON of an amount already in the currency: the number and the currency's format with it. */
	private static Map<String, Object> money(double amount, Map<String, Object> currency) {
		Map<String, Object> json = obj("Price", amount);
		json.put("FormattedPrice", str(currency, "Format").replace("{1}", String.format(Locale.US, "%,.2f", amount)));
		return json;
	}

	private static double round(double amount) {
		return Math.round(amount * 100) / 100.0;
	}

	/** Lower case, accents and punctuation dropped, common street words abbreviated. */
	static String normalize(String s) {
		String plain = Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
		plain = plain.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", " ").trim();
		for (String[] a : ABBREVIATIONS) {
			plain = plain.replaceAll("\\b" + a[0] + "\\b", a[1]);
		}
		return plain;
	}

	private String url(String path) {
		return path.isEmpty() ? "" : base + path;
	}

	private Map<String, Object> find(String listName, String key, Object value) {
		for (Map<String, Object> m : list(listName)) {
			Object v = m.get(key);
			if (v != null && (v instanceof String ? ((String) v).equalsIgnoreCase(String.valueOf(value)) : v.equals(value))) {
				return m;
			}
		}
		return null;
	}

	private List<Map<String, Object>> list(String name) {
		return list(data, name);
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> list(Map<String, Object> m, String name) {
		Object v = m == null ? null : m.get(name);
		return v instanceof List ? (List<Map<String, Object>>) v : new ArrayList<Map<String, Object>>();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Map<String, Object> m, String name) {
		Object v = m == null ? null : m.get(name);
		return v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<String, Object>();
	}

	private static String str(Map<String, Object> m, String name) {
		Object v = m == null ? null : m.get(name);
		return v == null ? "" : v.toString();
	}

	private static double num(Map<String, Object> m, String name) {
		Object v = m == null ? null : m.get(name);
		return v instanceof Number ? ((Number) v).doubleValue() : 0;
	}

	private static Map<String, Object> obj(String key, Object value) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put(key, value);
		return m;
	}
}
