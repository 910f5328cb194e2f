package print.io.beans;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Google Places autocomplete prediction (Google's own lower-case field names). The reference
 * asks for the place's details; the first term is the street part of the description.
 */
public class AutocompletePlace {

	/**
	 * One part of the description, e.g. the street, then the city.
	 */
	public static class Term {
		public String value;
	}

	public String reference;
	public String description;
	public Term[] terms;

	public AutocompletePlace(JSONObject json) throws JSONException {
		// The reference is required and a prediction without it throws; the description falls back
		// to "".
		reference = json.getString("reference");
		description = json.optString("description", "");
		JSONArray array = json.optJSONArray("terms");
		// A missing terms array gives an empty array, never null, and a term without a value gets
		// "".
		terms = new Term[array != null ? array.length() : 0];
		for (int i = 0; i < terms.length; i++) {
			terms[i] = new Term();
			terms[i].value = array.getJSONObject(i).optString("value", "");
		}
	}

	/**
	 * The description, which an autocomplete field shows for the place.
	 */
	@Override
	public String toString() {
		return description;
	}
}
