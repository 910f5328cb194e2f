/*
 * Represents one cart line and moves it through two storage forms. toJson and the JSON constructor
 * use named keys for carts kept as text, while writeToParcel and the private Parcel constructor
 * use a fixed field order for carts kept as parcels. Nested objects (customize products, product,
 * variant) are handled by their own JSON and Parcel code. The first constructor stores the lists
 * and objects it is given as references, so later changes to them by the caller show in the item.
 */
package print.io.beans.cart;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import print.io.beans.CustomizeProduct;
import print.io.beans.Product;
import print.io.beans.productvariants.ProductVariant;

/**
 * One line of the shopping cart: the product as the user made it (variant, customize products,
 * preview image file), its unit price and quantity, and the photos it was made from (names and
 * GenericPhoto JSON, in the same order) so that it can be opened again in its editor. The product
 * type 1 sends coasters to the customize editor; the orientation is the editor's.
 */
public class CartItem implements Parcelable {

	private int productId;
	private String productName;
	private String productImage;
	private int quantity;
	private double price;
	private ArrayList<CustomizeProduct> customizeProducts;
	private Product product;
	private ProductVariant productVariant;
	private int selectedIndex;
	private int productType;
	private int orientation;
	private List<String> selectedPhotosNames = new ArrayList<String>();
	private List<String> selectedPhotosJson = new ArrayList<String>();

	public CartItem(int productId, String productName, String productImage, int quantity, double price,
			ArrayList<CustomizeProduct> customizeProducts, Product product, ProductVariant productVariant,
			int selectedIndex, int productType, int orientation) {
		this.productId = productId;
		this.productName = productName;
		this.productImage = productImage;
		this.quantity = quantity;
		this.price = price;
		this.customizeProducts = customizeProducts;
		this.product = product;
		this.productVariant = productVariant;
		this.selectedIndex = selectedIndex;
		this.productType = productType;
		this.orientation = orientation;
	}

	/**
	 * Reads the JSON of {@link #toJson()} (a cart kept in the preferences).
	 */
	public CartItem(JSONObject json) throws JSONException {
		// ProductId is required, and the parse fails when it is missing; absent Quantity and
		// SelectedIndex read as 0, Price as 0.0, and ProductType and Orientation as -1.
		productId = json.getInt("ProductId");
		productName = json.optString("ProductName", "");
		productImage = json.optString("ProductImage", "");
		quantity = json.optInt("Quantity");
		price = json.optDouble("Price", 0);
		// This is always a fresh list, so a cart read from JSON never has null customize products.
		customizeProducts = new ArrayList<CustomizeProduct>();
		JSONArray array = json.optJSONArray("CustomizeProducts");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				customizeProducts.add(new CustomizeProduct(array.getJSONObject(i)));
			}
		}
		JSONObject productJson = json.optJSONObject("Product");
		// toJson leaves out Product and ProductVariant when they are null, so a missing key reads
		// back as null here.
		product = productJson != null ? new Product(productJson) : null;
		JSONObject variantJson = json.optJSONObject("ProductVariant");
		productVariant = variantJson != null ? new ProductVariant(variantJson) : null;
		selectedIndex = json.optInt("SelectedIndex");
		productType = json.optInt("ProductType", -1);
		orientation = json.optInt("Orientation", -1);
		// A missing array gives an empty list, so these fields are not null after a JSON read.
		selectedPhotosNames = readStrings(json.optJSONArray("SelectedPhotosNames"));
		selectedPhotosJson = readStrings(json.optJSONArray("SelectedPhotosJson"));
	}

	/**
	 * Copies a JSON array into a list of strings and returns an empty list for a null array; e.g.
	 * ["a.jpg","b.jpg"] gives a two-element list.
	 */
	private static List<String> readStrings(JSONArray array) throws JSONException {
		List<String> list = new ArrayList<String>();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				list.add(array.getString(i));
			}
		}
		return list;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ProductId", productId);
		json.put("ProductName", productName);
		json.put("ProductImage", productImage);
		json.put("Quantity", quantity);
		json.put("Price", price);
		JSONArray array = new JSONArray();
		// A null customize-product list is written as an empty array, so after a JSON round trip
		// it becomes an empty list rather than null.
		if (customizeProducts != null) {
			for (CustomizeProduct customizeProduct : customizeProducts) {
				array.put(customizeProduct.toJson());
			}
		}
		json.put("CustomizeProducts", array);
		if (product != null) {
			json.put("Product", product.toJson());
		}
		if (productVariant != null) {
			json.put("ProductVariant", productVariant.toJson());
		}
		json.put("SelectedIndex", selectedIndex);
		json.put("ProductType", productType);
		json.put("Orientation", orientation);
		json.put("SelectedPhotosNames", new JSONArray(selectedPhotosNames));
		json.put("SelectedPhotosJson", new JSONArray(selectedPhotosJson));
		return json;
	}

	public int getProductId() {
		return productId;
	}

	public String getProductName() {
		return productName;
	}

	/**
	 * Path of the preview image file; "" when no preview was made.
	 */
	public String getProductImage() {
		return productImage;
	}

	public int getQuantity() {
		return quantity;
	}

	/**
	 * Stores the quantity without any check; ShoppingCart.getTotalWithDiscount multiplies it by
	 * getPrice, so a quantity of 2 at a unit price of 4.5 adds 9.0 to the total.
	 */
	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	/**
	 * The unit price.
	 */
	public double getPrice() {
		return price;
	}

	public List<CustomizeProduct> getCustomizeProducts() {
		return customizeProducts;
	}

	public Product getProduct() {
		return product;
	}

	public ProductVariant getProductVariant() {
		return productVariant;
	}

	public int getProductType() {
		return productType;
	}

	public List<String> getSelectedPhotosNames() {
		return selectedPhotosNames;
	}

	public void setSelectedPhotosNames(List<String> selectedPhotosNames) {
		this.selectedPhotosNames = selectedPhotosNames;
	}

	public List<String> getSelectedPhotosJson() {
		return selectedPhotosJson;
	}

	public void setSelectedPhotosJson(List<String> selectedPhotosJson) {
		this.selectedPhotosJson = selectedPhotosJson;
	}

	/**
	 * Reads the thirteen fields in exactly the order writeToParcel writes them; adding or moving a
	 * field in one method without the other shifts every later read.
	 */
	private CartItem(Parcel in) {
		productId = in.readInt();
		productName = in.readString();
		productImage = in.readString();
		quantity = in.readInt();
		price = in.readDouble();
		// Unlike the JSON path, a customize-product list written as null comes back as null here.
		customizeProducts = in.createTypedArrayList(CustomizeProduct.CREATOR);
		// Each nested parcelable is read with its own class loader; writeParcelable stores a null
		// object as null, so either field may be null afterwards.
		product = in.readParcelable(Product.class.getClassLoader());
		productVariant = in.readParcelable(ProductVariant.class.getClassLoader());
		selectedIndex = in.readInt();
		productType = in.readInt();
		orientation = in.readInt();
		selectedPhotosNames = in.createStringArrayList();
		selectedPhotosJson = in.createStringArrayList();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(productId);
		dest.writeString(productName);
		dest.writeString(productImage);
		dest.writeInt(quantity);
		dest.writeDouble(price);
		dest.writeTypedList(customizeProducts);
		dest.writeParcelable(product, flags);
		dest.writeParcelable(productVariant, flags);
		dest.writeInt(selectedIndex);
		dest.writeInt(productType);
		dest.writeInt(orientation);
		dest.writeStringList(selectedPhotosNames);
		dest.writeStringList(selectedPhotosJson);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<CartItem> CREATOR = new Parcelable.Creator<CartItem>() {
		public CartItem createFromParcel(Parcel in) {
			return new CartItem(in);
		}

		public CartItem[] newArray(int size) {
			return new CartItem[size];
		}
	};
}
