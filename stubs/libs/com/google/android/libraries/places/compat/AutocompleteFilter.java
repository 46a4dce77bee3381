// Stand-in for the Places compat library's AutocompleteFilter (not served): a country filter.
package com.google.android.libraries.places.compat;

public class AutocompleteFilter {

    /** ISO 3166-1 alpha-2 code, or null for any country. */
    final String country;

    private AutocompleteFilter(String country) {
        this.country = country;
    }

    public static class Builder {

        private String country;

        public Builder setCountry(String country) {
            this.country = country;
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter(country);
        }
    }
}
