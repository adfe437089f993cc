// Stand-in for the Google Play services interface com.google.android.gms.location.places.GeoDataApi.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Looks places up in the classpath resource /places.csv (a header line, then name,latitude,longitude
 * rows). A place's id is its name. Results are computed when the call is made.
 */
public final class GeoDataApi {
    private Map<String, LatLng> places;

    GeoDataApi() {
    }

    /** The shipped places by name, read once. */
    private synchronized Map<String, LatLng> places() {
        if (places == null) {
            places = new LinkedHashMap<>();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    GeoDataApi.class.getResourceAsStream("/places.csv"), "UTF-8"))) {
                in.readLine();
                for (String line; (line = in.readLine()) != null; ) {
                    String[] row = line.split(",");
                    places.put(row[0], new LatLng(Double.parseDouble(row[1]), Double.parseDouble(row[2])));
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return places;
    }

    /**
     * The places inside the bounds (if given) whose name holds the query, case ignored; names that
     * start with it come first. The filter is ignored.
     */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, String query,
            LatLngBounds bounds, AutocompleteFilter filter) {
        String typed = query.trim().toLowerCase(Locale.ROOT);
        List<AutocompletePrediction> found = new ArrayList<>();
        int starting = 0;
        for (Map.Entry<String, LatLng> place : places().entrySet()) {
            String name = place.getKey().toLowerCase(Locale.ROOT);
            if (bounds != null && !bounds.contains(place.getValue())) {
                continue;
            }
            if (name.startsWith(typed)) {
                found.add(starting++, new AutocompletePrediction(place.getKey(), place.getKey()));
            } else if (name.contains(typed)) {
                found.add(new AutocompletePrediction(place.getKey(), place.getKey()));
            }
        }
        return new PendingResult<>(new AutocompletePredictionBuffer(new Status(0), found));
    }

    /** The places with these ids; the status is an error (13) when none is known. */
    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        List<Place> found = new ArrayList<>();
        for (String id : placeIds) {
            LatLng latLng = places().get(id);
            if (latLng != null) {
                found.add(new Place(latLng));
            }
        }
        return new PendingResult<>(new PlaceBuffer(new Status(found.isEmpty() ? 13 : 0), found));
    }
}
