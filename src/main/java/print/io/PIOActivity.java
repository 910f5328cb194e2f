package print.io;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import print.io.PublicConstants.ProductIds;

import unnamed.PendingCartCheck;

/**
 * Entry screen started by PIO.start. It shows nothing: it prepares the session and opens the first
 * real screen, then finishes.
 */
public class PIOActivity extends ActivitySideMenu {

	/**
	 * Open the product the host app picked with PIO.setProductIdFromApp. The opened screen finds
	 * the product and loads its variants itself (openProductDetails), so this needs no products.
	 *
	 * @param activity activity that starts the product screen
	 */
	public static void startAppropriateActivity(Activity activity) {
		Intent intent;
		// Throw pillows open their own grid screen; every other product id opens the details
		// screen.
		if (PIO.getProductIdFromApp() == ProductIds.THROW_PILLOWS) {
			intent = new Intent(activity, ActivityThrowPillowGrid.class);
		} else {
			intent = new Intent(activity, ActivityProductDetails.class);
		}
		activity.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Restored before super.onCreate so that the theme follows the restored setup too.
		if (!PIO.isDataValid()) {
			PIO.restorePIOSetup(this);
		}

		super.onCreate(savedInstanceState);

		if (!isDatabaseInitialized()) {
			initDatabase();
		}

		// The application context, as this activity finishes at once.
		if (getShoppingCart().getItems().size() > 0) {
			PendingCartCheck.start(getApplicationContext());
		}

		// The order matters: a jump to the cart wins, then a missing country, then a product
		// picked by the host app (-1 means none), else the featured products.
		if (PIO.getJumpToScreen() == 1) {
			startActivity(new Intent(this, ActivityShoppingCart.class));
		} else if (getAppPreferences().getString("country", "").equals("")) {
			startActivity(new Intent(this, ActivityCountry.class));
		} else if (PIO.getProductIdFromApp() != -1) {
			startAppropriateActivity(this);
		} else {
			startActivity(new Intent(this, ActivityFeaturedProducts.class));
		}
		// Finished after starting the next screen so that back does not return to this empty
		// screen.
		finish();
	}
}
