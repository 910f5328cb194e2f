/*
 * Holds a product category's id and name and maps them to and from the "Id" and "Name" JSON keys;
 * parsing fails without Id, while a missing Name becomes an empty string.
 */
package print.io.beans;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A category products are listed under.
 */
public class ProductCategory {

	private int id;
	private String name;

	public ProductCategory(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public ProductCategory(JSONObject json) throws JSONException {
		this(json.getInt("Id"), json.optString("Name", ""));
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("Id", id);
		json.put("Name", name);
		return json;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
