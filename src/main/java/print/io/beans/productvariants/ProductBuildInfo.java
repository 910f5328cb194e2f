/*
 * Parses one layout area from JSON and tolerates missing keys: numbers default to 0, the URL to an
 * empty string and an unknown type to null. It writes the area back under the same keys and
 * parcels it with the type stored as its ordinal. Both the JSON form and the parcel form can hold
 * a null type, so toJson and writeToParcel each handle that case.
 */
package print.io.beans.productvariants;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One area of a product's layout: the design (the overlay drawn over the product, with its size)
 * or the image area, given by its corners x1,y1 - x2,y2 in the design's pixels.
 */
public class ProductBuildInfo implements Parcelable {

	public enum ProductBuildInfoType {
		DESIGN, IMAGE
	}

	private ProductBuildInfoType type;
	private int width;
	private int height;
	private int x1;
	private int y1;
	private int x2;
	private int y2;
	private String overlayImageUrl;

	public ProductBuildInfo(JSONObject json) throws JSONException {
		type = parseType(json.optString("Type"));
		width = json.optInt("Width");
		height = json.optInt("Height");
		x1 = json.optInt("X1");
		y1 = json.optInt("Y1");
		x2 = json.optInt("X2");
		y2 = json.optInt("Y2");
		overlayImageUrl = json.optString("OverlayImageUrl", "");
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		// For a null type, org.json's put with a null value removes the key, so Type is left out,
		// and parsing this JSON again reads the missing key as a null type.
		json.put("Type", type == ProductBuildInfoType.DESIGN ? "Design" : type == ProductBuildInfoType.IMAGE ? "Image" : null);
		json.put("Width", width);
		json.put("Height", height);
		json.put("X1", x1);
		json.put("Y1", y1);
		json.put("X2", x2);
		json.put("Y2", y2);
		json.put("OverlayImageUrl", overlayImageUrl);
		return json;
	}

	// "Design" or "Image" in any case; anything else is neither (null)
	private static ProductBuildInfoType parseType(String type) {
		if ("Design".equalsIgnoreCase(type)) {
			return ProductBuildInfoType.DESIGN;
		} else if ("Image".equalsIgnoreCase(type)) {
			return ProductBuildInfoType.IMAGE;
		}
		return null;
	}

	public ProductBuildInfoType getType() {
		return type;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getX1() {
		return x1;
	}

	public int getY1() {
		return y1;
	}

	public int getX2() {
		return x2;
	}

	public int getY2() {
		return y2;
	}

	public String getOverlayImageUrl() {
		return overlayImageUrl;
	}

	private ProductBuildInfo(Parcel in) {
		int t = in.readInt();
		// -1 marks a null type, and any other number indexes values(). The enum's constant order
		// must therefore stay the same between writing and reading a parcel; for example, IMAGE is
		// written and read as 1.
		type = t < 0 ? null : ProductBuildInfoType.values()[t];
		width = in.readInt();
		height = in.readInt();
		x1 = in.readInt();
		y1 = in.readInt();
		x2 = in.readInt();
		y2 = in.readInt();
		overlayImageUrl = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The fields are written in exactly the order the parcel constructor reads them, so adding
		// a field means changing both places at the same position.
		dest.writeInt(type == null ? -1 : type.ordinal());
		dest.writeInt(width);
		dest.writeInt(height);
		dest.writeInt(x1);
		dest.writeInt(y1);
		dest.writeInt(x2);
		dest.writeInt(y2);
		dest.writeString(overlayImageUrl);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<ProductBuildInfo> CREATOR = new Parcelable.Creator<ProductBuildInfo>() {
		public ProductBuildInfo createFromParcel(Parcel in) {
			return new ProductBuildInfo(in);
		}

		public ProductBuildInfo[] newArray(int size) {
			return new ProductBuildInfo[size];
		}
	};
}
