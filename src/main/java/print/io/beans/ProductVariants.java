/*
 * Parses a product's variant list and option list from one server JSON object and carries both
 * through a Parcel. After JSON parsing neither list is null, because a missing array leaves it
 * empty.
 */
package print.io.beans;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import print.io.beans.productvariants.ProductOption;
import print.io.beans.productvariants.ProductVariant;

/**
 * The variants of one product with the options they are chosen by.
 */
public class ProductVariants implements Parcelable {

	private ArrayList<ProductVariant> productVariants = new ArrayList<ProductVariant>();
	private ArrayList<ProductOption> productOptions = new ArrayList<ProductOption>();

	public ProductVariants(JSONObject json) throws JSONException {
		// Each array is optional, but an element that is not a JSON object makes getJSONObject
		// throw and aborts the whole parse.
		JSONArray variants = json.optJSONArray("ProductVariants");
		if (variants != null) {
			for (int i = 0; i < variants.length(); i++) {
				productVariants.add(new ProductVariant(variants.getJSONObject(i)));
			}
		}
		JSONArray options = json.optJSONArray("ProductOptions");
		if (options != null) {
			for (int i = 0; i < options.length(); i++) {
				productOptions.add(new ProductOption(options.getJSONObject(i)));
			}
		}
	}

	/**
	 * The getters hand out the live lists, not copies.
	 */
	public ArrayList<ProductVariant> getProductVariants() {
		return productVariants;
	}

	public ArrayList<ProductOption> getProductOptions() {
		return productOptions;
	}

	/**
	 * The parcel constructor replaces the initialised lists, reading variants before options in
	 * the same order writeToParcel writes them with writeTypedList.
	 */
	private ProductVariants(Parcel in) {
		productVariants = in.createTypedArrayList(ProductVariant.CREATOR);
		productOptions = in.createTypedArrayList(ProductOption.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(productVariants);
		dest.writeTypedList(productOptions);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<ProductVariants> CREATOR = new Parcelable.Creator<ProductVariants>() {
		public ProductVariants createFromParcel(Parcel in) {
			return new ProductVariants(in);
		}

		public ProductVariants[] newArray(int size) {
			return new ProductVariants[size];
		}
	};
}
