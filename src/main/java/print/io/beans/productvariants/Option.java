/*
 * Holds one selectable option value with its image URL and centimetre label, converts it to and
 * from JSON under the keys Name, Value, ImageUrl and CmValue, and carries it through a Parcel.
 * Every JSON key is optional and defaults to an empty string, so parsing never fails because a key
 * is missing.
 */
package print.io.beans.productvariants;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One value of a product option, e.g. name "Pillow Size", value "16x16". The centimetre label is
 * "" when the server has none.
 */
public class Option implements Parcelable {

	private String name;
	private String value;
	private String imageUrl;
	private String cmValue;

	public Option(JSONObject json) throws JSONException {
		name = json.optString("Name", "");
		value = json.optString("Value", "");
		imageUrl = json.optString("ImageUrl", "");
		cmValue = json.optString("CmValue", "");
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("Name", name);
		json.put("Value", value);
		json.put("ImageUrl", imageUrl);
		json.put("CmValue", cmValue);
		return json;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getCmValue() {
		return cmValue;
	}

	/**
	 * Reads the four strings in the order writeToParcel writes them: name, value, image URL, then
	 * centimetre label; reordering either side swaps field contents without any error.
	 */
	private Option(Parcel in) {
		name = in.readString();
		value = in.readString();
		imageUrl = in.readString();
		cmValue = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(value);
		dest.writeString(imageUrl);
		dest.writeString(cmValue);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<Option> CREATOR = new Parcelable.Creator<Option>() {
		public Option createFromParcel(Parcel in) {
			return new Option(in);
		}

		public Option[] newArray(int size) {
			return new Option[size];
		}
	};
}
