package print.io.beans.productvariants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * One line of an order: a SKU with its quantity, page count and image URLs (none for a price
 * estimate).
 */
public class OrderItem {

	/**
	 * Kept as given, not copied, so later changes to the caller's images list show up in the JSON.
	 */
	private int quantity;
	private String sku;
	private int pageCount;
	private List<String> images;

	public OrderItem(int quantity, String sku, int pageCount, List<String> images) {
		this.quantity = quantity;
		this.sku = sku;
		this.pageCount = pageCount;
		this.images = images;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("Quantity", quantity);
		json.put("Sku", sku);
		json.put("PageCount", pageCount);
		// When there are no images the key is left out entirely, not sent as null, as for a price
		// estimate.
		if (images != null) {
			json.put("Images", new JSONArray(images));
		}
		return json;
	}
}
