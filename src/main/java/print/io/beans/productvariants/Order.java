/*
 * Collects an order's addresses, items, payment, gift details and promo code and serialises them
 * for the server; the class only builds JSON and has no parsing side.
 */
package print.io.beans.productvariants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * An order as the server reads it; the price estimate is asked with one.
 */
public class Order {

	private Address shippingAddress;
	private Address billingAddress;
	private List<OrderItem> items;
	private Payment payment;
	private String source;
	private boolean isGift;
	private String giftMessage;
	private String promoCode;

	public Order(Address shippingAddress, Address billingAddress, List<OrderItem> items, Payment payment,
			String source, boolean isGift, String giftMessage, String promoCode) {
		this.shippingAddress = shippingAddress;
		this.billingAddress = billingAddress;
		this.items = items;
		this.payment = payment;
		this.source = source;
		this.isGift = isGift;
		this.giftMessage = giftMessage;
		this.promoCode = promoCode;
	}

	/**
	 * Parts that are null are left out.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		if (shippingAddress != null) {
			json.put("ShippingAddress", shippingAddress.toJson());
		}
		if (billingAddress != null) {
			json.put("BillingAddress", billingAddress.toJson());
		}
		// Items is always sent, as an empty array when the list is null or empty.
		JSONArray array = new JSONArray();
		if (items != null) {
			for (OrderItem item : items) {
				array.put(item.toJson());
			}
		}
		json.put("Items", array);
		if (payment != null) {
			json.put("Payment", payment.toJson());
		}
		// JSONObject.put removes the key when the value is null, so a null source, gift message or
		// promo code leaves that key out; e.g. an estimate without a coupon sends no PromoCode.
		json.put("Source", source);
		json.put("IsGift", isGift);
		json.put("GiftMessage", giftMessage);
		json.put("PromoCode", promoCode);
		return json;
	}
}
