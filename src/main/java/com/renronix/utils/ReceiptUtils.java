package com.renronix.utils;

import java.util.Currency;
import java.util.Locale;

/**
 * Picks the default currency of the receipt screens from the selected country code.
 */
public class ReceiptUtils {

    private ReceiptUtils() {
    }

    /**
     * The ISO 4217 code of the country's currency, for example "JP" gives "JPY". Returns null for a
     * code that names no country with a currency, such as "ALL" or "".
     */
    public static String getCurrencyCode(String countryCode) {
        try {
            Currency currency = Currency.getInstance(new Locale("", countryCode));
            return currency == null ? null : currency.getCurrencyCode();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * For the pre-KitKat currency list, whose entries read "code - locale name". Returns the entry
     * of the first available locale of that country, for example "JPY - Japanese (Japan)", or null
     * when no locale matches.
     */
    public static String getCurrencyCode16(String countryCode) {
        for (Locale locale : Locale.getAvailableLocales()) {
            if (locale.getCountry().equals(countryCode)) {
                try {
                    return Currency.getInstance(locale).getCurrencyCode() + " - " + locale.getDisplayName();
                } catch (IllegalArgumentException e) {
                    // this locale has no currency; try the next one
                }
            }
        }
        return null;
    }
}
