/*
 * Models a catalogue product that is parsed from server JSON, written back under the same JSON
 * keys by toJson so a saved cart can rebuild it, and passed between Android components as a
 * Parcelable. Categories and the optional price info are nested objects. Categories go through
 * ProductCategory's JSON form, and since ProductCategory is not Parcelable, the parcel flattens
 * each one into an id and a name. The parcel constructor must read the fields in exactly the order
 * writeToParcel writes them.
 */
package print.io.beans;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import print.io.beans.productvariants.PriceInfo;

/**
 * A product of the catalogue. Its price info is the lowest ("from") price of its variants.
 */
public class Product implements Parcelable {

	private int id;
	private String name;
	private String description;
	private String featuredImage;
	private boolean comingSoon;
	private boolean featured;
	private ArrayList<ProductCategory> categories = new ArrayList<ProductCategory>();
	private PriceInfo priceInfo;

	public Product(JSONObject json) throws JSONException {
		// Id is required: getInt throws JSONException when it is missing, so the whole product
		// fails to parse, while the other keys fall back to "" or false.
		id = json.getInt("Id");
		name = json.optString("Name", "");
		description = json.optString("Description", "");
		featuredImage = json.optString("FeaturedImage", "");
		comingSoon = json.optBoolean("IsComingSoon");
		featured = json.optBoolean("IsFeatured");
		JSONArray array = json.optJSONArray("Categories");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				categories.add(new ProductCategory(array.getJSONObject(i)));
			}
		}
		JSONObject price = json.optJSONObject("PriceInfo");
		// A product without a PriceInfo object keeps a null price info, and toJson then omits that
		// key.
		priceInfo = price != null ? new PriceInfo(price) : null;
	}

	/**
	 * Same fields as the constructor reads, so a saved cart can rebuild the product.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("Id", id);
		json.put("Name", name);
		json.put("Description", description);
		json.put("FeaturedImage", featuredImage);
		json.put("IsComingSoon", comingSoon);
		json.put("IsFeatured", featured);
		JSONArray array = new JSONArray();
		for (ProductCategory category : categories) {
			array.put(category.toJson());
		}
		// Categories is always written, as an empty array when there are none, which the
		// constructor reads back as an empty list.
		json.put("Categories", array);
		if (priceInfo != null) {
			json.put("PriceInfo", priceInfo.toJson());
		}
		return json;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getFeaturedImage() {
		return featuredImage;
	}

	public boolean isComingSoon() {
		return comingSoon;
	}

	public boolean isFeatured() {
		return featured;
	}

	/**
	 * Returns the live list, so changes made through it change this product.
	 */
	public List<ProductCategory> getCategoryArray() {
		return categories;
	}

	public PriceInfo getPriceInfo() {
		return priceInfo;
	}

	private Product(Parcel in) {
		id = in.readInt();
		name = in.readString();
		description = in.readString();
		featuredImage = in.readString();
		comingSoon = in.readInt() != 0;
		featured = in.readInt() != 0;
		// Categories are stored as a count followed by one id and name pair each, matching the
		// loop in writeToParcel.
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			categories.add(new ProductCategory(in.readInt(), in.readString()));
		}
		priceInfo = in.readParcelable(PriceInfo.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeString(featuredImage);
		dest.writeInt(comingSoon ? 1 : 0);
		dest.writeInt(featured ? 1 : 0);
		dest.writeInt(categories.size());
		for (ProductCategory category : categories) {
			dest.writeInt(category.getId());
			dest.writeString(category.getName());
		}
		dest.writeParcelable(priceInfo, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {
		public Product createFromParcel(Parcel in) {
			return new Product(in);
		}

		public Product[] newArray(int size) {
			return new Product[size];
		}
	};
}
