/*
 * Reads a price from the server's JSON, writes it back under the same keys, and carries it between
 * Android components as a Parcelable. The parcel constructor must read the fields in the order
 * writeToParcel writes them, the price before the formatted price.
 */
package print.io.beans.productvariants;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A price as the server sends it: the amount in the asked currency and the same amount formatted
 * for display.
 */
public class PriceInfo implements Parcelable {

	private double price;
	private String formattedPrice;

	public PriceInfo(JSONObject json) throws JSONException {
		// Price is required: a missing or non-numeric value throws JSONException and the whole
		// object fails, while a missing FormattedPrice becomes an empty string.
		price = json.getDouble("Price");
		formattedPrice = json.optString("FormattedPrice", "");
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("Price", price);
		json.put("FormattedPrice", formattedPrice);
		return json;
	}

	public double getPrice() {
		return price;
	}

	public String getFormattedPrice() {
		return formattedPrice;
	}

	private PriceInfo(Parcel in) {
		price = in.readDouble();
		formattedPrice = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(price);
		dest.writeString(formattedPrice);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<PriceInfo> CREATOR = new Parcelable.Creator<PriceInfo>() {
		public PriceInfo createFromParcel(Parcel in) {
			return new PriceInfo(in);
		}

		public PriceInfo[] newArray(int size) {
			return new PriceInfo[size];
		}
	};
}
