/*
 * Stores the overlay's URL in two forms, JSON for the stored cart and a parcel between screens,
 * each with the URL as its only field. CustomizeProduct calls the package-private JSON pair for
 * each of its overlays.
 */
package print.io.beans;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The design drawn over a product's photos. The bitmap is loaded at run time and is not kept in a
 * parcel or in JSON.
 */
public class CustomizeProductOverlay implements Parcelable {

	private String overlayImageUrl;
	/**
	 * Public and mutable; an instance read from JSON or a parcel starts with null here.
	 */
	public Bitmap bitmap;

	public CustomizeProductOverlay(String overlayImageUrl) {
		this.overlayImageUrl = overlayImageUrl;
	}

	CustomizeProductOverlay(JSONObject json) throws JSONException {
		// An absent key gives an empty URL, not null.
		overlayImageUrl = json.optString("OverlayImageUrl", "");
	}

	JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("OverlayImageUrl", overlayImageUrl);
		return json;
	}

	private CustomizeProductOverlay(Parcel in) {
		overlayImageUrl = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(overlayImageUrl);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<CustomizeProductOverlay> CREATOR = new Parcelable.Creator<CustomizeProductOverlay>() {
		public CustomizeProductOverlay createFromParcel(Parcel in) {
			return new CustomizeProductOverlay(in);
		}

		public CustomizeProductOverlay[] newArray(int size) {
			return new CustomizeProductOverlay[size];
		}
	};
}
