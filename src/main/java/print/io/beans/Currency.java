package print.io.beans;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A currency the prices can be shown in. The format holds "{1}" where the amount goes, e.g.
 * "${1}" or "{1} €". The chosen currency is kept in the preferences as the JSON of
 * {@link #toString()}.
 */
public class Currency {

	private String name;
	private String code;
	private String format;

	public Currency(String name, String code, String format) {
		this.name = name;
		this.code = code;
		this.format = format;
	}

	public Currency(JSONObject json) throws JSONException {
		// Only CurrencyCode is required. A missing format falls back to "{1}", which shows the
		// bare amount.
		this(json.optString("CurrencyName", ""), json.getString("CurrencyCode"), json.optString("CurrencyFormat", "{1}"));
	}

	/**
	 * Package-private so that Country can nest the same keys under "Currency".
	 */
	JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("CurrencyName", name);
		json.put("CurrencyCode", code);
		json.put("CurrencyFormat", format);
		return json;
	}

	/**
	 * Reads back the JSON of {@link #toString()}; null for "", null or text that is not a currency.
	 */
	public static Currency fromJsonString(String json) {
		if (json == null || json.length() == 0) {
			return null;
		}
		try {
			return new Currency(new JSONObject(json));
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
			return toJson().toString();
		} catch (JSONException e) {
			// put only fails on non-finite numbers; a currency has none
			throw new IllegalStateException(e);
		}
	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}

	public String getFormat() {
		return format;
	}
}
