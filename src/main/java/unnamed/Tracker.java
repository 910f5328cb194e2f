package unnamed;

import android.content.Context;

import print.io.beans.Country;
import print.io.beans.Currency;

/**
 * Stand-in for the session's analytics tracker: no analytics service is part of this build, so
 * nothing is recorded or sent.
 */
public class Tracker {

    /**
     * Does nothing; all arguments are ignored.
     */
    public static void initialize(Context context, Country country, Currency currency, String language) {
    }
}
