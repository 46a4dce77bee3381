// Stand-in for the Places compat library's PlacesOptions (not served); callers pass null.
package com.google.android.libraries.places.compat;

public final class PlacesOptions {
}
