package print.io.beans.productvariants;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import print.io.Constants;
import unnamed.DisplayHelper;

/**
 * A shipping address as the server reads it. The user's addresses are kept as a JSON array in the
 * app preferences under {@link Constants#SHIPPING_ADDRESSES}.
 */
public class Address {

	private String firstName;
	private String lastName;
	private String line1;
	private String line2;
	private String city;
	private String state;
	private String countryCode;
	private String postalCode;
	private boolean business;
	private String phone;
	private String email;

	public Address(String firstName, String lastName, String line1, String line2, String city, String state,
			String countryCode, String postalCode, boolean business, String phone, String email) {
		this.firstName = firstName;
		this.lastName = lastName;
		this.line1 = line1;
		this.line2 = line2;
		this.city = city;
		this.state = state;
		this.countryCode = countryCode;
		this.postalCode = postalCode;
		this.business = business;
		this.phone = phone;
		this.email = email;
	}

	/**
	 * Missing fields read as "" (a price estimate sends only the country code).
	 */
	public Address(JSONObject json) throws JSONException {
		firstName = json.optString("FirstName", "");
		lastName = json.optString("LastName", "");
		line1 = json.optString("Line1", "");
		line2 = json.optString("Line2", "");
		city = json.optString("City", "");
		state = json.optString("State", "");
		countryCode = json.optString("CountryCode", "");
		postalCode = json.optString("PostalCode", "");
		// A missing IsBusiness reads as false.
		business = json.optBoolean("IsBusiness");
		phone = json.optString("Phone", "");
		email = json.optString("Email", "");
	}

	/**
	 * Writes the keys the JSON constructor reads, so saved addresses round-trip. put leaves out a
	 * null field, and the field reads back as "".
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("FirstName", firstName);
		json.put("LastName", lastName);
		json.put("Line1", line1);
		json.put("Line2", line2);
		json.put("City", city);
		json.put("State", state);
		json.put("CountryCode", countryCode);
		json.put("PostalCode", postalCode);
		json.put("IsBusiness", business);
		json.put("Phone", phone);
		json.put("Email", email);
		return json;
	}

	/**
	 * The saved shipping addresses, in the order they were saved; empty when none are saved or the
	 * saved list cannot be read.
	 */
	public static List<Address> loadAddresses(Context context) {
		ArrayList<Address> addresses = new ArrayList<Address>();
		// When nothing is saved, the result is an empty list and no parsing is done.
		String saved = DisplayHelper.getPreferences(context).getString(Constants.SHIPPING_ADDRESSES, null);
		if (saved != null) {
			try {
				JSONArray array = new JSONArray(saved);
				for (int i = 0; i < array.length(); i++) {
					addresses.add(new Address(array.getJSONObject(i)));
				}
			} catch (JSONException e) {
				Log.w(Address.class.getSimpleName(), "Saved addresses cannot be read", e);
				// Drops any addresses read before the bad entry, so a damaged list reads as empty,
				// never partial.
				addresses.clear();
			}
		}
		return addresses;
	}

	/**
	 * Replaces the saved shipping addresses with the given list.
	 */
	public static void saveAddresses(Context context, List<Address> addresses) {
		// The whole array is built before anything is written, so a failure leaves the saved list
		// as it was.
		JSONArray array = new JSONArray();
		try {
			for (Address address : addresses) {
				array.put(address.toJson());
			}
		} catch (JSONException e) {
			// put only fails on non-finite numbers, which an address has none of
			throw new IllegalStateException(e);
		}
		// commit writes before returning, so a loadAddresses right after sees the new list.
		DisplayHelper.getPreferences(context).edit().putString(Constants.SHIPPING_ADDRESSES, array.toString()).commit();
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getLine1() {
		return line1;
	}

	public void setLine1(String line1) {
		this.line1 = line1;
	}

	public String getLine2() {
		return line2;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getPhone() {
		return phone;
	}

	public String getEmail() {
		return email;
	}
}
