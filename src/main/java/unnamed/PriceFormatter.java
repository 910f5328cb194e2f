package unnamed;

import java.util.Locale;

import print.io.beans.Currency;

/**
 * Formats amounts the way the server formats its prices: the currency's format with the amount,
 * two decimals, in place of {1}.
 */
public class PriceFormatter {

    /**
     * @return e.g. "$1,234.50" for format "${1}", or the bare amount when there is no currency yet
     */
    public static String format(Currency currency, double amount) {
        // Locale.US fixes comma grouping and a dot decimal whatever the device locale, e.g. 1234.5
        // gives "1,234.50".
        String number = String.format(Locale.US, "%,.2f", amount);
        return currency != null ? currency.getFormat().replace("{1}", number) : number;
    }
}
