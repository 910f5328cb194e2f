package print.io.beans;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An album of a remote photo source (every source's album list uses it).
 */
public class PicasaAlbum {

	private String id;
	private String title;
	private String thumbnailUrl;
	private int photosCount;

	/**
	 * Only Id is required; a missing one throws JSONException. A missing title or thumbnail reads
	 * as "", and a missing count reads as 0.
	 */
	public PicasaAlbum(JSONObject json) throws JSONException {
		id = json.getString("Id");
		title = json.optString("Title", "");
		thumbnailUrl = json.optString("ThumbnailUrl", "");
		photosCount = json.optInt("PhotosCount");
	}

	/**
	 * The album id the photo list of the album is asked with.
	 */
	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public int getPhotosCount() {
		return photosCount;
	}
}
