package print.io.beans.productvariants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payment part of an order: the currency its prices are asked in.
 */
public class Payment {

	private String currencyCode;

	public Payment(JSONObject json) throws JSONException {
		// getString throws when CurrencyCode is missing, so a payment always carries a currency.
		currencyCode = json.getString("CurrencyCode");
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("CurrencyCode", currencyCode);
		return json;
	}
}
