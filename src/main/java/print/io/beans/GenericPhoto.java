package print.io.beans;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A photo the user picked, from any source. The service code tells the editors how to fetch it:
 * a local file path, a plain URL, a URL that needs the Dropbox token or one that needs a Referer.
 * The index is the photo's place in the order of selection.
 */
public class GenericPhoto implements Parcelable {

	/** imageUrl is a file path on the device */
	public static final int SERVICE_LOCAL = 16;
	public static final int SERVICE_INSTAGRAM = 17;
	public static final int SERVICE_FACEBOOK = 18;
	public static final int SERVICE_FLICKR = 19;
	/** Picasa, and the image URLs the host app passes in */
	public static final int SERVICE_PICASA = 20;
	/** the download needs the Dropbox OAuth token */
	public static final int SERVICE_DROPBOX = 21;
	/** the download needs a Referer header */
	public static final int SERVICE_PHOTOBUCKET = 22;

	private int id;
	/**
	 * One of the SERVICE_ numbers. It is saved in JSON and parcels, including carts kept in the
	 * preferences, so renumbering a constant changes how saved photos are fetched.
	 */
	private int service;
	private String imageUrl;
	private String thumbnailUrl;
	private int width;
	private int height;
	private int indexOfPhoto;

	/**
	 * Width, height and index start at 0 until they are set.
	 */
	public GenericPhoto(int id, int service, String imageUrl, String thumbnailUrl) {
		this.id = id;
		this.service = service;
		this.imageUrl = imageUrl;
		this.thumbnailUrl = thumbnailUrl;
	}

	/**
	 * Reads the JSON of {@link #toJson()}.
	 */
	public GenericPhoto(JSONObject json) throws JSONException {
		id = json.getInt("Id");
		service = json.getInt("Service");
		imageUrl = json.getString("ImageUrl");
		// Id, Service and ImageUrl are required. A missing thumbnail falls back to the image URL,
		// and a missing width, height or index reads as 0.
		thumbnailUrl = json.optString("ThumbnailUrl", imageUrl);
		width = json.optInt("Width");
		height = json.optInt("Height");
		indexOfPhoto = json.optInt("IndexOfPhoto");
	}

	/**
	 * Declares no JSONException: the editors call it outside any try, and ints and strings always
	 * go into a JSONObject.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("Id", id);
			json.put("Service", service);
			json.put("ImageUrl", imageUrl);
			json.put("ThumbnailUrl", thumbnailUrl);
			json.put("Width", width);
			json.put("Height", height);
			json.put("IndexOfPhoto", indexOfPhoto);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return json;
	}

	public int getId() {
		return id;
	}

	public int getService() {
		return service;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	/**
	 * Width and height have no getters here; they are kept only through JSON and parcels.
	 */
	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getIndexOfPhoto() {
		return indexOfPhoto;
	}

	public void setIndexOfPhoto(int indexOfPhoto) {
		this.indexOfPhoto = indexOfPhoto;
	}

	/**
	 * Reads in the order writeToParcel writes, so a change to one side must be made to the other.
	 */
	private GenericPhoto(Parcel in) {
		id = in.readInt();
		service = in.readInt();
		imageUrl = in.readString();
		thumbnailUrl = in.readString();
		width = in.readInt();
		height = in.readInt();
		indexOfPhoto = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(service);
		dest.writeString(imageUrl);
		dest.writeString(thumbnailUrl);
		dest.writeInt(width);
		dest.writeInt(height);
		dest.writeInt(indexOfPhoto);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<GenericPhoto> CREATOR = new Parcelable.Creator<GenericPhoto>() {
		public GenericPhoto createFromParcel(Parcel in) {
			return new GenericPhoto(in);
		}

		public GenericPhoto[] newArray(int size) {
			return new GenericPhoto[size];
		}
	};
}
