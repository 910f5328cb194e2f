package print.io.beans;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A country the products can be shipped to, with its flag and its default currency. The chosen
 * country is kept in the preferences as the JSON of {@link #toString()}.
 */
public class Country {

	private String code;
	private String name;
	private String flagUrl;
	private Currency currency;

	public Country(JSONObject json) throws JSONException {
		// Only CountryCode is required. The other strings fall back to "", and the currency falls
		// back to null, so getCurrency may return null.
		code = json.getString("CountryCode");
		name = json.optString("CountryName", "");
		flagUrl = json.optString("FlagUrl", "");
		JSONObject currencyJson = json.optJSONObject("Currency");
		currency = currencyJson != null ? new Currency(currencyJson) : null;
	}

	/**
	 * Reads back the JSON of {@link #toString()}; null for "", null or text that is not a country.
	 */
	public static Country fromJsonString(String json) {
		if (json == null || json.length() == 0) {
			return null;
		}
		try {
			return new Country(new JSONObject(json));
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * The JSON that {@link #fromJsonString(String)} reads back.
	 */
	@Override
	public String toString() {
		try {
			JSONObject json = new JSONObject();
			json.put("CountryCode", code);
			json.put("CountryName", name);
			json.put("FlagUrl", flagUrl);
			// A null currency writes no key, so reading it back gives null again instead of
			// failing.
			if (currency != null) {
				json.put("Currency", currency.toJson());
			}
			return json.toString();
		} catch (JSONException e) {
			// put only fails on non-finite numbers; a country has none
			throw new IllegalStateException(e);
		}
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public String getFlagUrl() {
		return flagUrl;
	}

	public Currency getCurrency() {
		return currency;
	}
}
