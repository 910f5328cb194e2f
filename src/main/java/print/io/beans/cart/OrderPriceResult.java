/*
 * Parses the server's answer to a price estimate into two flags, a list of error messages and four
 * optional prices; nothing is sent back, so the only constructor reads JSON. Missing flags read as
 * false, and a missing Errors array leaves the list empty.
 */
package print.io.beans.cart;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import print.io.beans.productvariants.PriceInfo;

/**
 * The server's price estimate of an order: subtotal, shipping, total and the coupon's savings
 * (prices the server leaves out are null), whether the coupon applied and the errors, e.g. an
 * unknown coupon.
 */
public class OrderPriceResult {

	private boolean hadError;
	private boolean hadCouponApply;
	private ArrayList<String> errors = new ArrayList<String>();
	private PriceInfo couponSavings;
	private PriceInfo subTotal;
	private PriceInfo shipping;
	private PriceInfo total;

	public OrderPriceResult(JSONObject json) throws JSONException {
		hadError = json.optBoolean("HadError");
		hadCouponApply = json.optBoolean("HadCouponApply");
		// The messages keep the server's order; e.g. a two-entry Errors array gives a two-element
		// list.
		JSONArray array = json.optJSONArray("Errors");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				errors.add(array.getString(i));
			}
		}
		couponSavings = priceOrNull(json, "CouponSavings");
		subTotal = priceOrNull(json, "SubTotal");
		shipping = priceOrNull(json, "Shipping");
		total = priceOrNull(json, "Total");
	}

	/**
	 * optJSONObject returns null both for an absent key and for a value that is not an object, so
	 * either case leaves that price null instead of failing.
	 */
	private static PriceInfo priceOrNull(JSONObject json, String name) throws JSONException {
		JSONObject price = json.optJSONObject(name);
		return price != null ? new PriceInfo(price) : null;
	}

	public boolean isHadError() {
		return hadError;
	}

	public boolean isHadCouponApply() {
		return hadCouponApply;
	}

	public List<String> getErrors() {
		return errors;
	}

	public PriceInfo getCouponSavings() {
		return couponSavings;
	}

	public PriceInfo getSubTotal() {
		return subTotal;
	}

	public PriceInfo getShipping() {
		return shipping;
	}

	public PriceInfo getTotal() {
		return total;
	}
}
