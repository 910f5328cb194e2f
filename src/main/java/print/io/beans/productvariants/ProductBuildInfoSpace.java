package print.io.beans.productvariants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One space of a build option (for throw pillows one image area of the grid layout) with its
 * design and image build infos.
 */
public class ProductBuildInfoSpace {

	private ArrayList<ProductBuildInfo> productBuildInfos = new ArrayList<ProductBuildInfo>();

	/**
	 * A missing BuildInfos array gives an empty list. A non-object entry throws JSONException for
	 * the whole space.
	 */
	public ProductBuildInfoSpace(JSONObject json) throws JSONException {
		JSONArray array = json.optJSONArray("BuildInfos");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				productBuildInfos.add(new ProductBuildInfo(array.getJSONObject(i)));
			}
		}
	}

	/**
	 * Returns the live list, so callers' changes show here.
	 */
	public ArrayList<ProductBuildInfo> getProductBuildInfos() {
		return productBuildInfos;
	}
}
