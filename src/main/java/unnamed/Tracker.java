package unnamed;

import android.content.Context;

import print.io.beans.Country;
import print.io.beans.Currency;

/**
 * Keeps the country, currency and language of the session. Nothing is sent anywhere.
 */
public class Tracker {

    private static Country country;
    private static Currency currency;
    private static String language;

    public static void initialize(Context context, Country country, Currency currency, String language) {
        Tracker.country = country;
        Tracker.currency = currency;
        Tracker.language = language;
    }

    public static Country getCountry() {
        return country;
    }

    public static Currency getCurrency() {
        return currency;
    }

    public static String getLanguage() {
        return language;
    }
}
