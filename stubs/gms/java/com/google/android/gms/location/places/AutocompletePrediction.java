// Stand-in for the Google Play services interface com.google.android.gms.location.places.AutocompletePrediction.
package com.google.android.gms.location.places;

/**
 * A place whose name matches the typed text.
 */
public final class AutocompletePrediction {
    private final String placeId;
    private final String description;

    AutocompletePrediction(String placeId, String description) {
        this.placeId = placeId;
        this.description = description;
    }

    /** The id to pass to GeoDataApi.getPlaceById. */
    public String getPlaceId() {
        return placeId;
    }

    /** The text shown for the place. */
    public String getDescription() {
        return description;
    }
}
