package print.io.beans.productvariants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's build info of a SKU: the layouts it can be built with.
 */
public class ProductBuildInfoResponse {

	private ArrayList<ProductBuildOption> options = new ArrayList<ProductBuildOption>();

	public ProductBuildInfoResponse(JSONObject json) throws JSONException {
		// A missing Options array leaves the list empty, never null. A non-object entry throws and
		// fails the whole response.
		JSONArray array = json.optJSONArray("Options");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				options.add(new ProductBuildOption(array.getJSONObject(i)));
			}
		}
	}

	public List<ProductBuildOption> getOptions() {
		return options;
	}
}
