/*
 * Holds the product ids as plain static ints that are set at run time, so every screen reads the
 * backend's current values. No id can serve as a switch case label, so code compares with ==
 * instead, as PIOActivity does.
 */
package print.io;

public class PublicConstants {

	/**
	 * Product ids of the backend in use. They stay 0 until Constants.ProductIdsLoader fills them.
	 */
	public static class ProductIds {
		public static int ACRYLIC_BLOCKS;
		public static int ACRYLIC_PRINTS;
		public static int BEACH_BAGS;
		public static int CALENDARS;
		public static int CANVAS_WRAPS;
		public static int COASTERS;
		public static int CUBE_DECOR;
		public static int DUVET_COVER;
		public static int FLAT_CARDS;
		public static int FLEECE_BLANKETS;
		public static int FOLDED_CARDS;
		public static int FRAMED_PRINTS;
		public static int LAPTOP_SKINS;
		public static int MAGNETGRAM;
		public static int METAL_MAGNETS;
		public static int METAL_PRINTS;
		public static int MINIBOOKS;
		public static int MINIBOOK_DELUXE;
		public static int MOUSEPADS;
		public static int MUGS;
		public static int PHONE_CASES;
		public static int PLAYING_CARDS;
		public static int POSTCARDS;
		public static int POSTERS;
		public static int PRINTS;
		public static int SHOWER_CURTAINS;
		public static int STICKERBOOKS;
		public static int TABLET_CASES;
		public static int THICK_PRINTS;
		/**
		 * PIOActivity opens the pillow grid instead of the product details screen when the host
		 * app's product id equals this value.
		 */
		public static int THROW_PILLOWS;
		public static int TINYBOOKS;
		public static int T_SHIRTS;
		public static int WALL_SKIN;
		public static int WOOD_PRINTS;
		public static int WOVEN_BLANKETS;
	}
}
