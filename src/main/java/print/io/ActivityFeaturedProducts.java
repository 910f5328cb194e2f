package print.io;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import print.io.beans.Product;
import print.io.beans.ProductCategory;

import unnamed.ProductAdapter;

/**
 * Home screen. It lists either the featured products or all products by category; the toggle on
 * the screen and the side menu's Featured and Products buttons switch between the two.
 */
public class ActivityFeaturedProducts extends ActivitySideMenu {

	// Id of the "All" category that loadCountryAndProducts appends to productCategories
	private static final int CATEGORY_ALL = 9;

	private ListView productsListView;
	private ListView categoriesListView;
	private TextView titleView;
	private TextView toggleView;
	private TextView countryView;

	/**
	 * Overwritten in onCreate and onNewIntent from "show_all_products".
	 */
	private boolean showingFeaturedProducts = true;
	/**
	 * Category whose products are listed while all products are shown; null lists the categories.
	 */
	private ProductCategory selectedCategory;
	private boolean loading;

	public boolean isShowingFeaturedProducts() {
		return showingFeaturedProducts;
	}

	/**
	 * Switch between the featured products and the category list.
	 *
	 * @param v clicked view, may be null
	 */
	public void onClickToggleFeaturedAllProducts(View v) {
		showingFeaturedProducts = !showingFeaturedProducts;
		selectedCategory = null;
		showProducts();
	}

	/**
	 * Load the products off the UI thread and show them when done.
	 */
	private void loadProducts() {
		// One load at a time; both onResume and the products listener can ask for one.
		if (loading) {
			return;
		}
		loading = true;
		showCancelableLoadingDialog();
		new Thread() {
			@Override
			public void run() {
				// Runs on this thread; views are touched only in the posted Runnable.
				loadCountryAndProducts(PIO.getCountryCode());
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loading = false;
						dismissLoadingDialog();
						showProducts();
					}
				});
			}
		}.start();
	}

	private void showProducts() {
		showCountry();

		// Products are listed in featured mode or once a category is picked; otherwise the
		// category names are.
		if (showingFeaturedProducts || selectedCategory != null) {
			ArrayList<Product> products = new ArrayList<Product>();
			// No products yet gives an empty list rather than an error.
			if (allProducts != null) {
				for (Product p : allProducts) {
					if (showingFeaturedProducts ? p.isFeatured() : isInCategory(p, selectedCategory.getId())) {
						products.add(p);
					}
				}
			}
			// A dark text colour gives the rows their light style for this white screen
			productsListView.setAdapter(new ProductAdapter(this, products, getResources().getColor(R.color.text_dark)));
			productsListView.setVisibility(View.VISIBLE);
			categoriesListView.setVisibility(View.GONE);
		} else {
			ArrayList<String> names = new ArrayList<String>();
			// No categories yet gives an empty list.
			if (productCategories != null) {
				for (ProductCategory category : productCategories) {
					names.add(category.getName());
				}
			}
			categoriesListView.setAdapter(new ArrayAdapter<String>(this, R.layout.list_item_product_category, names));
			categoriesListView.setVisibility(View.VISIBLE);
			productsListView.setVisibility(View.GONE);
		}

		// The toggle always names the mode it switches to.
		if (showingFeaturedProducts) {
			titleView.setText(R.string.screen_featured_products);
			toggleView.setText(R.string.screen_all_products);
		} else {
			titleView.setText(selectedCategory != null ? selectedCategory.getName() : getString(R.string.screen_all_products));
			toggleView.setText(R.string.screen_featured_products);
		}
	}

	private boolean isInCategory(Product product, int categoryId) {
		// The All category matches every product without looking at its categories.
		if (categoryId == CATEGORY_ALL) {
			return true;
		}
		// A product in no category appears only under All.
		for (ProductCategory category : product.getCategoryArray()) {
			if (category.getId() == categoryId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Show the chosen country and currency; tapping the line opens the country screen.
	 */
	private void showCountry() {
		// Shown only when the setup asks for it and both the country and the currency are known.
		if (PIO.isCountryOnFeaturedProducts() && country != null && currency != null) {
			countryView.setText(getString(R.string.screen_featured_country, country.getName(), currency.getCode()));
			countryView.setVisibility(View.VISIBLE);
		} else {
			countryView.setVisibility(View.GONE);
		}
	}

	private void openProduct(Product product) {
		// As the side menu does: a product picked here replaces the one the host app picked.
		PIO.setProductIdFromApp(-1);

		Intent intent = new Intent(this, ActivityProductDetails.class);
		intent.putExtra("product", product);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	public void onBackPressed() {
		// Back from a category's products returns to the category list.
		if (!showingFeaturedProducts && selectedCategory != null) {
			selectedCategory = null;
			showProducts();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		sideMenuAllowed = true;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_featured_products);

		findViewById(R.id.layout_back_button).setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.textview_title);
		toggleView = (TextView) findViewById(R.id.textview_toggle_products);
		countryView = (TextView) findViewById(R.id.textview_featured_country);
		productsListView = (ListView) findViewById(R.id.listview_featured_products);
		categoriesListView = (ListView) findViewById(R.id.listview_product_categories);

		showingFeaturedProducts = !getIntent().getBooleanExtra("show_all_products", false);

		productsListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openProduct((Product) productsListView.getAdapter().getItem(position));
			}
		});
		categoriesListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions match productCategories, since names was built in the same order.
				selectedCategory = productCategories.get(position);
				showProducts();
			}
		});

		// The background sync stored a changed feed: drop the list so it is read again from the
		// cache, now or on the next resume.
		setProductsListener(new ProductsCallback() {
			@Override
			public void onProductsLoaded(ArrayList<Product> products) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// When paused, the null list makes the next onResume load again.
						allProducts = null;
						if (resumed) {
							loadProducts();
						}
					}
				});
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Started again with CLEAR_TOP|SINGLE_TOP by the side menu, the cart or the country screen
		setIntent(intent);
		// Same rule as onCreate. The onResume that follows shows the new mode.
		showingFeaturedProducts = !intent.getBooleanExtra("show_all_products", false);
		selectedCategory = null;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A new country or currency clears allProducts
		if (allProducts == null) {
			// No list yet, or one dropped by the listener, is loaded again.
			loadProducts();
		} else {
			showProducts();
		}
	}
}
