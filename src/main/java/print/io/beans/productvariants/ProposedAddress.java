package print.io.beans.productvariants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The address the server proposes for a validated one. A field the server leaves out is null.
 */
public class ProposedAddress {

	private String[] streetLines;
	private String city;
	private String stateOrProvinceCode;
	private String postalCode;
	private String countryCode;

	public ProposedAddress(JSONObject json) throws JSONException {
		JSONArray lines = json.optJSONArray("StreetLines");
		// With no StreetLines the array has length 0, so the loop never touches the null lines.
		streetLines = new String[lines != null ? lines.length() : 0];
		for (int i = 0; i < streetLines.length; i++) {
			streetLines[i] = lines.getString(i);
		}
		city = stringOrNull(json, "City");
		stateOrProvinceCode = stringOrNull(json, "StateOrProvinceCode");
		postalCode = stringOrNull(json, "PostalCode");
		countryCode = stringOrNull(json, "CountryCode");
	}

	// ActivityAddAddress treats a null city, postal code or country code as "nothing proposed"
	private static String stringOrNull(JSONObject json, String name) throws JSONException {
		// isNull is true both for a missing key and for JSON null, so neither turns into the text
		// "null".
		return json.isNull(name) ? null : json.getString(name);
	}

	public String[] getStreetLines() {
		return streetLines;
	}

	public String getCity() {
		return city;
	}

	public String getStateOrProvinceCode() {
		return stateOrProvinceCode;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public String getCountryCode() {
		return countryCode;
	}
}
