package unnamed;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Null-safe string checks and the normal form used by the list filters.
 */
public class StringUtils {

    public static boolean isEmpty(String s) {
        // Only null and zero length are empty; whitespace is not.
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * Lower case without accents, so a typed prefix matches regardless of case and accents (the
     * list filters normalize both sides). Null gives "".
     */
    public static String normalize(String s) {
        if (s == null) {
            return "";
        }
        // NFD splits an accented letter into the letter and a combining mark; the marks are dropped.
        String decomposed = Normalizer.normalize(s, Normalizer.Form.NFD);
        // Locale.ROOT keeps the case rules the same on every device, e.g. "É" always gives "e".
        return decomposed.replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }
}
