package print.io.beans;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A photo of a remote source's list (every source's photo grid uses it), with whether the user
 * has selected it and its place in the order of selection.
 */
public class FacebookPhoto {

	private String id;
	private String imageUrl;
	private String thumbnailUrl;
	/**
	 * Not read from JSON, so these start as false and 0. Only the setters change them.
	 */
	private boolean selected;
	private int indexOfPhoto;

	public FacebookPhoto(JSONObject json) throws JSONException {
		// Id and ImageUrl are required. A missing thumbnail falls back to the full image URL.
		id = json.getString("Id");
		imageUrl = json.getString("ImageUrl");
		thumbnailUrl = json.optString("ThumbnailUrl", imageUrl);
	}

	public String getId() {
		return id;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public int getIndexOfPhoto() {
		return indexOfPhoto;
	}

	public void setIndexOfPhoto(int indexOfPhoto) {
		this.indexOfPhoto = indexOfPhoto;
	}
}
