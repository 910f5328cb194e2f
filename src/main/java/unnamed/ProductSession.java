package unnamed;

import print.io.beans.CustomizeProduct;

/**
 * The product being edited in the customize editor.
 */
public class ProductSession {

    /**
     * Static, so every screen sees the same product.
     */
    public static CustomizeProduct currentProduct;
}
