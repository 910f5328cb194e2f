package print.io.beans.productvariants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One layout a variant can be built with (for throw pillows one grid layout), with a picture of
 * it and its spaces.
 */
public class ProductBuildOption {

	private String name;
	private String imageUrl;
	private ArrayList<ProductBuildInfoSpace> productBuildInfoSpaces = new ArrayList<ProductBuildInfoSpace>();

	public ProductBuildOption(JSONObject json) throws JSONException {
		name = json.optString("Name", "");
		imageUrl = json.optString("ImageUrl", "");
		// Spaces keep the server's order. A missing array leaves none, and a non-object entry
		// throws for the whole option.
		JSONArray array = json.optJSONArray("Spaces");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				productBuildInfoSpaces.add(new ProductBuildInfoSpace(array.getJSONObject(i)));
			}
		}
	}

	public String getName() {
		return name;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public List<ProductBuildInfoSpace> getProductBuildInfoSpaces() {
		return productBuildInfoSpaces;
	}
}
