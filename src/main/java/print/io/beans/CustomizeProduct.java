/*
 * Carries one product being made in two forms: JSON, which the stored cart writes and reads back,
 * and a parcel for passing between screens. Both forms nest the build infos, subimages and
 * overlays through those types' own JSON methods and parcel creators. In each form the reader must
 * take fields in the order the writer puts them.
 */
package print.io.beans;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import print.io.beans.productvariants.ProductBuildInfo;

/**
 * A product being made: its design size and overlay, its image and design areas from the build
 * info, the photos placed on it and its overlays. The global scale is the factor from design
 * pixels to the editor's list row, set when the row is measured.
 */
public class CustomizeProduct implements Parcelable {

	private String id;
	private int width;
	private int height;
	private String overlayUrl;
	/**
	 * Build info of the area the photos go in; it is null when the stored JSON had no
	 * ProductInfoImage.
	 */
	private ProductBuildInfo productInfoImage;
	private ProductBuildInfo productInfoDesign;
	/**
	 * Created here so the JSON constructor can append to it; the parcel constructor replaces it
	 * with the list that createTypedArrayList builds.
	 */
	private ArrayList<CustomizeProductSubimage> subimages = new ArrayList<CustomizeProductSubimage>();
	private ArrayList<CustomizeProductOverlay> overlays = new ArrayList<CustomizeProductOverlay>();
	/**
	 * At 1, design pixels map one to one until setGlobalScale is called.
	 */
	private float globalScale = 1;

	public CustomizeProduct(String id, int width, int height, String overlayUrl, ProductBuildInfo productInfoImage,
			ProductBuildInfo productInfoDesign) {
		this.id = id;
		this.width = width;
		this.height = height;
		this.overlayUrl = overlayUrl;
		this.productInfoImage = productInfoImage;
		this.productInfoDesign = productInfoDesign;
	}

	/**
	 * Reads the JSON of {@link #toJson()} (a cart kept in the preferences).
	 */
	public CustomizeProduct(JSONObject json) throws JSONException {
		id = json.optString("Id", "");
		// optInt gives 0 when Width is absent or not a number, so a bad entry yields a zero-size
		// design rather than an exception.
		width = json.optInt("Width");
		height = json.optInt("Height");
		overlayUrl = json.optString("OverlayUrl", "");
		JSONObject image = json.optJSONObject("ProductInfoImage");
		productInfoImage = image != null ? new ProductBuildInfo(image) : null;
		JSONObject design = json.optJSONObject("ProductInfoDesign");
		productInfoDesign = design != null ? new ProductBuildInfo(design) : null;
		JSONArray array = json.optJSONArray("Subimages");
		if (array != null) {
			// getJSONObject throws if an element is not an object, which fails the whole product
			// rather than skipping that entry.
			for (int i = 0; i < array.length(); i++) {
				subimages.add(new CustomizeProductSubimage(array.getJSONObject(i)));
			}
		}
		array = json.optJSONArray("Overlays");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				overlays.add(new CustomizeProductOverlay(array.getJSONObject(i)));
			}
		}
		// A stored scale survives the round trip; JSON without GlobalScale falls back to 1.
		globalScale = (float) json.optDouble("GlobalScale", 1);
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("Id", id);
		json.put("Width", width);
		json.put("Height", height);
		json.put("OverlayUrl", overlayUrl);
		// Keys are written only for non-null build infos, matching the JSON constructor, which
		// leaves them null when a key is absent.
		if (productInfoImage != null) {
			json.put("ProductInfoImage", productInfoImage.toJson());
		}
		if (productInfoDesign != null) {
			json.put("ProductInfoDesign", productInfoDesign.toJson());
		}
		JSONArray array = new JSONArray();
		for (CustomizeProductSubimage subimage : subimages) {
			array.put(subimage.toJson());
		}
		json.put("Subimages", array);
		array = new JSONArray();
		for (CustomizeProductOverlay overlay : overlays) {
			array.put(overlay.toJson());
		}
		json.put("Overlays", array);
		// This put throws JSONException if globalScale is NaN or infinite; it is the only put here
		// whose value can make it fail.
		json.put("GlobalScale", globalScale);
		return json;
	}

	/**
	 * Returns the live list, so a caller's changes alter this product and what toJson writes.
	 */
	public ArrayList<CustomizeProductSubimage> getSubimages() {
		return subimages;
	}

	public List<CustomizeProductOverlay> getOverlays() {
		return overlays;
	}

	public ProductBuildInfo getProductInfoImage() {
		return productInfoImage;
	}

	public ProductBuildInfo getProductInfoDesign() {
		return productInfoDesign;
	}

	public float getGlobalScale() {
		return globalScale;
	}

	public void setGlobalScale(float globalScale) {
		this.globalScale = globalScale;
	}

	/**
	 * Reads in exactly the order writeToParcel writes; changing one without the other shifts every
	 * later field.
	 */
	private CustomizeProduct(Parcel in) {
		id = in.readString();
		width = in.readInt();
		height = in.readInt();
		overlayUrl = in.readString();
		// readParcelable gives null where writeParcelable wrote null, so an absent build info
		// stays null.
		productInfoImage = in.readParcelable(ProductBuildInfo.class.getClassLoader());
		productInfoDesign = in.readParcelable(ProductBuildInfo.class.getClassLoader());
		subimages = in.createTypedArrayList(CustomizeProductSubimage.CREATOR);
		overlays = in.createTypedArrayList(CustomizeProductOverlay.CREATOR);
		globalScale = in.readFloat();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeInt(width);
		dest.writeInt(height);
		dest.writeString(overlayUrl);
		dest.writeParcelable(productInfoImage, flags);
		dest.writeParcelable(productInfoDesign, flags);
		dest.writeTypedList(subimages);
		dest.writeTypedList(overlays);
		dest.writeFloat(globalScale);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<CustomizeProduct> CREATOR = new Parcelable.Creator<CustomizeProduct>() {
		public CustomizeProduct createFromParcel(Parcel in) {
			return new CustomizeProduct(in);
		}

		public CustomizeProduct[] newArray(int size) {
			return new CustomizeProduct[size];
		}
	};
}
