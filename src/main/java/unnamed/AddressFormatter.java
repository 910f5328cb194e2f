package unnamed;

/**
 * One-line forms of a shipping address for the address list. Missing parts are left out.
 */
public class AddressFormatter {

    /**
     * "First Last".
     */
    public static String formatName(String first, String last) {
        return join(" ", first, last);
    }

    /**
     * "City, ST 12345", like the address validation panel shows it.
     */
    public static String formatCityStateZip(String city, String state, String zip) {
        // A missing part drops only its separator. For example, city "Springfield", no state and
        // zip "12345" gives "Springfield, 12345".
        return join(", ", city, join(" ", state, zip));
    }

    private static String join(String separator, String first, String second) {
        if (StringUtils.isEmpty(first)) {
            // An empty first part adds no separator.
            return StringUtils.nullToEmpty(second);
        }
        if (StringUtils.isEmpty(second)) {
            return first;
        }
        return first + separator + second;
    }
}
