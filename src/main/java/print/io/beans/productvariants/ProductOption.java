/*
 * Builds an option's name and value list from JSON, where a missing Values array gives an empty
 * list. It parcels both so the option can pass between Android components, with the values going
 * through writeTypedList and coming back through Option.CREATOR.
 */
package print.io.beans.productvariants;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An option of a product with every value it can take, e.g. "Pillow Type" with its types.
 */
public class ProductOption implements Parcelable {

	private String name;
	private ArrayList<Option> values = new ArrayList<Option>();

	public ProductOption(JSONObject json) throws JSONException {
		name = json.optString("Name", "");
		JSONArray array = json.optJSONArray("Values");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				values.add(new Option(array.getJSONObject(i)));
			}
		}
	}

	public String getName() {
		return name;
	}

	public List<Option> getValues() {
		return values;
	}

	private ProductOption(Parcel in) {
		name = in.readString();
		// createTypedArrayList replaces the field's initial empty list with a new list built by
		// Option.CREATOR, so the values must stay written with writeTypedList right after the
		// name.
		values = in.createTypedArrayList(Option.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeTypedList(values);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<ProductOption> CREATOR = new Parcelable.Creator<ProductOption>() {
		public ProductOption createFromParcel(Parcel in) {
			return new ProductOption(in);
		}

		public ProductOption[] newArray(int size) {
			return new ProductOption[size];
		}
	};
}
