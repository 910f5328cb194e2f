package print.io;

/**
 * Lets the host app hear about the SDK's cart.
 */
public interface PIOCallback {

	/**
	 * Called when the number of items in the shopping cart changes.
	 */
	void onCartChange(int numberOfItems);
}
