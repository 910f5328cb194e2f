/*
 * Parses a variant from the product-variants JSON, where only Sku is required, and writes it back
 * through toJson in a form the constructor can read again. It is also parceled for passing between
 * Android components. The price and each option are parsed and written by their own classes, so
 * changes to their keys carry over to this class.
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
 * One orderable version of a product (a SKU) with its price, its option values and, for the
 * photo-book family, how many pages and photos it takes.
 */
public class ProductVariant implements Parcelable {

	private String sku;
	private String name;
	private PriceInfo priceInfo;
	private ArrayList<Option> options = new ArrayList<Option>();
	private int pagesCount;
	private int maxImages;

	public ProductVariant(JSONObject json) throws JSONException {
		// getString throws when Sku is missing, which fails the whole variant. Any other missing
		// key falls back to an empty name, no price, no options or a count of 0.
		sku = json.getString("Sku");
		name = json.optString("Name", "");
		JSONObject price = json.optJSONObject("PriceInfo");
		priceInfo = price != null ? new PriceInfo(price) : null;
		JSONArray array = json.optJSONArray("Options");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				options.add(new Option(array.getJSONObject(i)));
			}
		}
		pagesCount = json.optInt("PagesCount");
		maxImages = json.optInt("MaxImages");
	}

	/**
	 * Same fields as the constructor reads, so a saved cart can rebuild the variant.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("Sku", sku);
		json.put("Name", name);
		// A missing price is left out rather than written, so reading this JSON back gives a null
		// priceInfo again.
		if (priceInfo != null) {
			json.put("PriceInfo", priceInfo.toJson());
		}
		JSONArray array = new JSONArray();
		for (Option option : options) {
			array.put(option.toJson());
		}
		json.put("Options", array);
		json.put("PagesCount", pagesCount);
		json.put("MaxImages", maxImages);
		return json;
	}

	public String getSku() {
		return sku;
	}

	public String getName() {
		return name;
	}

	public PriceInfo getPriceInfo() {
		return priceInfo;
	}

	public List<Option> getOptions() {
		return options;
	}

	public int getPagesCount() {
		return pagesCount;
	}

	public int getMaxImages() {
		return maxImages;
	}

	private ProductVariant(Parcel in) {
		sku = in.readString();
		name = in.readString();
		priceInfo = in.readParcelable(PriceInfo.class.getClassLoader());
		options = in.createTypedArrayList(Option.CREATOR);
		pagesCount = in.readInt();
		maxImages = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(sku);
		dest.writeString(name);
		// writeParcelable accepts a null price and writes the class name before the fields, which
		// is why the reader passes PriceInfo's class loader.
		dest.writeParcelable(priceInfo, flags);
		dest.writeTypedList(options);
		dest.writeInt(pagesCount);
		dest.writeInt(maxImages);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<ProductVariant> CREATOR = new Parcelable.Creator<ProductVariant>() {
		public ProductVariant createFromParcel(Parcel in) {
			return new ProductVariant(in);
		}

		public ProductVariant[] newArray(int size) {
			return new ProductVariant[size];
		}
	};
}
