/*
 * Tests how the shopping cart is persisted. A saved cart must load back unchanged, the preferences
 * copy is used when there is no cart file, a cut-off file gives an empty cart, and the host is
 * called back only when the cart changes. item() builds the single photo-book item these tests
 * use.
 */
package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import print.io.beans.CustomizeProduct;
import print.io.beans.Product;
import print.io.beans.cart.CartItem;
import print.io.beans.cart.ShoppingCart;
import print.io.beans.productvariants.ProductVariant;
import unnamed.DisplayHelper;

@RunWith(RobolectricTestRunner.class)
public class SavedCartTest {

	private final Context context = TestSupport.context();
	/**
	 * The cart's preferences entries are read from the preferences DisplayHelper returns.
	 */
	private final SharedPreferences prefs = DisplayHelper.getPreferences(context);

	@Before
	public void setUp() {
		TestSupport.setUpHost();
	}

	@After
	public void tearDown() {
		// The callback set in one test is cleared so it does not collect counts in later tests.
		PIO.setPioCallback(null);
	}

	/** A photo-book item built as ActivityStickerBook.addItemToCart builds it. */
	static CartItem item() throws Exception {
		// The JSON uses unquoted keys and values, which org.json's lenient parser accepts.
		Product product = new Product(new JSONObject("{Id:49,Name:Stickerbooks,Categories:[{Id:1,Name:Books}],PriceInfo:{Price:9.99}}"));
		ProductVariant variant = new ProductVariant(new JSONObject("{Sku:SB-24,PriceInfo:{Price:9.99},Options:[{Name:Size,Value:24}],MaxImages:24}"));
		ArrayList<CustomizeProduct> list = new ArrayList<CustomizeProduct>();
		// One 600 by 600 page with one subimage: a photo with quantity 2, its crop box and a 3 by
		// 3 matrix.
		list.add(new CustomizeProduct(new JSONObject("{Id:p1,Width:600,Height:600,ProductInfoImage:{Type:Image,X2:570},"
				+ "Subimages:[{PhotoData:{Id:1,Service:17,ImageUrl:'http://h/a.png'},Quantity:2,Left:30,Top:30,Right:570,Bottom:570,Matrix:[2,0,5,0,2,0,0,0,1]}]}")));
		// The unit price is taken from the variant, 9.99, with a quantity of 1.
		CartItem item = new CartItem(product.getId(), product.getName(), "", 1, variant.getPriceInfo().getPrice(), list, product, variant, 0, -1, -1);
		item.setSelectedPhotosNames(Arrays.asList("http://h/a.png"));
		item.setSelectedPhotosJson(Arrays.asList("{\"Id\":1,\"Service\":17,\"ImageUrl\":\"http://h/a.png\"}"));
		return item;
	}

	@Test
	public void aSavedCartComesBackWhole() throws Exception {
		ShoppingCart cart = PIO.getShoppingCart(context);
		cart.addItem(item());
		// A stale "shopping_cart" entry is planted to show that saving removes it.
		prefs.edit().putString("shopping_cart", "{}").commit();
		PIO.saveShoppingCart(context);
		assertFalse(prefs.contains("shopping_cart"));
		// A non-empty cart leaves a change date behind.
		assertTrue(prefs.contains("cart_change_date"));
		assertEquals(cart.toJson().toString(), PIO.loadShoppingCart(context).toJson().toString());

		cart.removeItem(0);
		PIO.saveShoppingCart(context);
		// Saving an empty cart removes the change date.
		assertFalse(prefs.contains("cart_change_date"));
		assertEquals(0, PIO.loadShoppingCart(context).getItems().size());
	}

	@Test
	public void withoutAFileTheCartComesFromThePreferencesAndABrokenFileGivesAnEmptyCart() throws Exception {
		ShoppingCart cart = new ShoppingCart();
		cart.addItem(item());
		String json = cart.toJson().toString();
		prefs.edit().putString("shopping_cart", json).commit();
		assertEquals(json, PIO.loadShoppingCart(context).toJson().toString());

		// A parcel that holds one int stands in for a cut-off cart file; loading it gives an empty
		// cart instead of an exception.
		Parcel cut = Parcel.obtain();
		cut.writeInt(1);
		DisplayHelper.writeParcel(context, "PIOCart.bin", cut);
		assertEquals(0, PIO.loadShoppingCart(context).getItems().size());
	}

	@Test
	public void theHostHearsOfCartChangesOnly() throws Exception {
		List<Integer> counts = new ArrayList<Integer>();
		// The callback receives a count each time the host is notified.
		PIO.setPioCallback(counts::add);
		TestSupport.chooseCountry(StartTest.US, StartTest.USD);
		ActivityAbout screen = TestSupport.launch(ActivityAbout.class, null);
		screen.getShoppingCart().addItem(item());
		// The second save follows no change, so only one notification with 1 item is expected,
		// then 0 after the removal.
		screen.saveCart();
		screen.saveCart();
		screen.getShoppingCart().removeItem(0);
		screen.saveCart();
		assertEquals(Arrays.asList(1, 0), counts);
	}
}
