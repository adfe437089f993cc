/*
 * Fills a dropdown with Places autocomplete predictions for the typed text. The Filter returned by
 * getFilter runs getAutocomplete on its worker thread. That call blocks on the Places query and
 * turns the prediction buffer into PlaceAutocomplete rows, and publishResults then swaps that list
 * into resultList on the UI thread. getCount and getItem read resultList instead of ArrayAdapter's
 * own storage, so the rows shown are those of the last query that returned any. The client, bounds
 * and filter are read afresh on every query.
 */
package bg.api.lima.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import bg.api.lima.MyApplication;

/**
 * Dropdown rows of Places autocomplete predictions for the typed text, within the bounds set.
 * The query runs on the filter's worker thread.
 */
public class PlaceAutocompleteAdapter extends ArrayAdapter<PlaceAutocompleteAdapter.PlaceAutocomplete>
        implements Filterable {

    /**
     * Never changed in place: publishResults replaces the whole list. It starts empty, so the
     * dropdown has no rows before the first query.
     */
    private ArrayList<PlaceAutocomplete> resultList = new ArrayList<PlaceAutocomplete>();
    private GoogleApiClient googleApiClient;
    private LatLngBounds bounds;
    private AutocompleteFilter placeFilter;

    /**
     * The resource is the row layout, whose root is a TextView.
     */
    public PlaceAutocompleteAdapter(Context context, int resource, GoogleApiClient googleApiClient,
                                    LatLngBounds bounds, AutocompleteFilter filter) {
        super(context, resource);
        this.googleApiClient = googleApiClient;
        this.bounds = bounds;
        this.placeFilter = filter;
    }

    /**
     * Takes effect from the next query, because getAutocomplete reads the field on each call.
     */
    public void setBounds(LatLngBounds bounds) {
        this.bounds = bounds;
    }

    /**
     * Overridden together with getItem so ArrayAdapter's row views come from resultList. Each
     * row's text is the item's toString, which is its description.
     */
    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public PlaceAutocomplete getItem(int position) {
        return resultList.get(position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null constraint, as when the field is cleared, yields empty results without
                // any query.
                if (constraint != null) {
                    ArrayList<PlaceAutocomplete> list = getAutocomplete(constraint);
                    if (list != null) {
                        results.values = list;
                        results.count = list.size();
                    }
                }
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // With zero results, whether no predictions or a failed query, resultList keeps
                // its previous rows and the adapter is only invalidated.
                if (results != null && results.count > 0) {
                    resultList = (ArrayList<PlaceAutocomplete>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    /**
     * Asks the Places API for the predictions of the text; null when the query fails.
     */
    private ArrayList<PlaceAutocomplete> getAutocomplete(CharSequence constraint) {
        // Blocks this worker thread for up to 60 seconds, so it must not be called on the UI
        // thread.
        AutocompletePredictionBuffer predictions = Places.GeoDataApi
                .getAutocompletePredictions(googleApiClient, constraint.toString(), bounds, placeFilter)
                .await(60, TimeUnit.SECONDS);

        Status status = predictions.getStatus();
        // The buffer is released on the failure path too, since nothing else holds it.
        if (!status.isSuccess()) {
            MyApplication.LOG_DEBUG(this, " autocomplete failed: " + status);
            predictions.release();
            return null;
        }

        ArrayList<PlaceAutocomplete> list = new ArrayList<PlaceAutocomplete>();
        Iterator<AutocompletePrediction> iterator = predictions.iterator();
        while (iterator.hasNext()) {
            AutocompletePrediction prediction = iterator.next();
            list.add(new PlaceAutocomplete(prediction.getPlaceId(), prediction.getDescription()));
        }
        // The rows are built before release, so nothing reads the buffer after it is freed.
        predictions.release();
        return list;
    }

    /**
     * One prediction: the place id and the text shown and put into the field.
     */
    public static class PlaceAutocomplete {
        public CharSequence placeId;
        public CharSequence description;

        PlaceAutocomplete(CharSequence placeId, CharSequence description) {
            this.placeId = placeId;
            this.description = description;
        }

        /**
         * ArrayAdapter uses this text for the row. The filter's default result string is also this
         * text, and it is what goes into the field.
         */
        @Override
        public String toString() {
            return description.toString();
        }
    }
}
