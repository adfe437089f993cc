// Stand-in for the Google Play services class com.google.android.gms.location.places.AutocompleteFilter.
package com.google.android.gms.location.places;

/**
 * A filter on place types for autocomplete. The stand-in ignores it.
 */
public final class AutocompleteFilter {
}
