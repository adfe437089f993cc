/*
 * Fetches closed-road and passage status from the road API, turns the JSON rows into RoadStatus
 * and RoadPassage objects, and keeps them in the shared Singleton and in serialized cache files.
 * getCurrentRoadsStatus returns the raw "results" object, which parseRoadStatusResults turns into
 * RoadStatus objects. getCurrentPassagesStatus first loads the passage cache into the Singleton
 * and then returns fresh "passages" JSON. parseRoadPassagesStatusResults stores that JSON in the
 * Singleton and writes it back to the same cache file. The save/get pairs use Java serialization
 * in the app cache directory, and getAppliesToString builds display text from a parsed RoadStatus.
 */
package bg.api.lima.utils;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;

import bg.api.lima.R;
import bg.api.lima.classes.RoadPassage;
import bg.api.lima.classes.RoadStatus;
import bg.api.lima.classes.Singleton;
import bg.api.lima.classes.User;
import bg.api.lima.tasks.ApiCall;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class RoadStatusUtils {

    /**
     * GET /roads/close/search
     * <p>
     * include_coordinates: (bool)
     * encode_coordinates: (bool)
     * -- optional params
     * cross_from: (lat_lng)
     * cross_to: (lat_lng)
     * gps_lat: (double)
     * gps_lng: (double)
     * vehicle_type
     */

    private static final String GET_PASSAGES_STATUS_API_PATH = "/roads/passages/get-list";
    private static final String GET_STATUS_API_PATH = "/roads/close/search";
    /**
     * Calls the API to get the closed roads info
     * <p>
     *
     * @param startLatLng
     * @param destLatLng
     * @return result.response.results, or null on errors
     */
    public static JSONObject getCurrentRoadsStatus(Context context, LatLng startLatLng, LatLng destLatLng) {
        // Three separate maps go to ApiCall as separate arguments: the request path, the request
        // parameters and the base API address.
        Map<String, String> api_url = new HashMap<String, String>();
        api_url.put("api_url", Constants.LIMA_HYDRA_API);

        Map<String, String> url = new HashMap<String, String>();
        url.put("url", GET_STATUS_API_PATH);

        Map<String, String> data = new HashMap<String, String>();
        data.put("include_coordinates", "true");
        data.put("encode_coordinates", "true");

        // The crossing filter is sent only when both ends are given. If only one is non-null,
        // neither parameter is sent.
        if (startLatLng != null && destLatLng != null) {
            // Each point becomes "lat_lng". For example, (42.69, 23.32) becomes "42.69_23.32".
            data.put("cross_from", startLatLng.latitude + "_" + startLatLng.longitude);
            data.put("cross_to", destLatLng.latitude + "_" + destLatLng.longitude);
        }

        // GPS parameters are sent only when a location is known. parseRoadStatusResults checks the
        // same condition to decide whether the rows carry distance fields.
        Location location = Singleton.getInstance().getLastKnownLocation();
        if (location != null) {
            data.put("gps_lat", "" + location.getLatitude());
            data.put("gps_lng", "" + location.getLongitude());
        }

        User user = Singleton.getInstance().getUser();
        if (user != null && user.getInfo() != null && user.getInfo().getVehicle_type() != null) {
            data.put("vehicle_type", "" + user.getInfo().getVehicle_type());
        }

        JSONObject resultJSON;
        JSONObject response;
        JSONObject errors;
        JSONObject results;

        try {
            // get() blocks the calling thread until the API call finishes. Interruption or a
            // failure inside the task ends in the catch blocks, and the method returns null.
            resultJSON = new ApiCall().execute(url, data, api_url).get();

            if (resultJSON != null) {
                response = resultJSON.getJSONObject("response");
                // A response without an "errors" object throws JSONException, so the method
                // returns null rather than results.
                errors = resultJSON.getJSONObject("errors");

                // Errors are shown before the length check, so the user sees them even when the
                // method then returns null.
                Utils.toastJSONErrors(context, errors);

                if (errors.length() == 0) {
                    results = response.getJSONObject("results");
                    return results;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return null;
    }

    /**
     * Reads every row of a getCurrentRoadsStatus result in sorted key order and builds one
     * RoadStatus per row. The list is stored in one of two Singleton lists, chosen by type. A row
     * missing a required field (such as title, description, coordinates or id) throws
     * JSONException out of this method. The parse then stops and neither Singleton list is
     * replaced. Optional fields fall back to empty strings, null, false or -1.
     */
    public static void parseRoadStatusResults(JSONObject results, int type) throws JSONException {
        JSONObject row;
        RoadStatus rs;
        String title;
        Double distance;
        String distance_title;
        String summary;
        String region;
        String timestamp_title;
        Integer timestamp;
        String sign_id;

        String notification_title;
        Integer danger_level;
        Integer notification_radius;
        String coordinates_type;

        JSONObject coordinates;
        JSONObject detour;
        String status_text;

        String description;
        Boolean is_closed_for_vehicles = false;
        Boolean is_closed_for_trucks = false;
        Double weight_from;
        Double weight_to;

        ArrayList<RoadStatus> roadStatuses = new ArrayList<RoadStatus>();

        if (results != null && results.keys() != null) {
            SortedMap<Integer, JSONObject> sortedResults = Utils
                    .listFromJsonSorted(results);

            Iterator<SortedMap.Entry<Integer, JSONObject>> itr = sortedResults
                    .entrySet().iterator();

            while (itr.hasNext()) {
                while (itr.hasNext()) {
                    row = itr.next().getValue();

                    // Every RoadStatus built here gets the "polyline" coordinates type.
                    coordinates_type = "polyline";
                    notification_radius = row.getInt("notification_radius");
                    notification_title = row.getString("notification_title");
                    danger_level = row.getInt("danger_level");

                    // Distance fields are read only when a location is known, matching the
                    // request, which includes GPS only in that case. Without a location, distance
                    // is 0 and its title is empty.
                    if(Singleton.getInstance().getLastKnownLocation() != null){
                        // optDouble yields NaN when "distance" is absent, but a missing
                        // "distance_title" throws.
                        distance = row.optDouble("distance");
                        distance_title = row.getString("distance_title");
                    }else{
                        distance = 0d;
                        distance_title = "";
                    }

                    title = row.getString("title");

                    if (row.has("summary") && !row.isNull("summary")) {
                        summary = row.getString("summary");
                    } else {
                        summary = "";
                    }

                    if (row.has("region") && !row.isNull("region")) {
                        region = row.getString("region");
                    } else {
                        region = "";
                    }

                    timestamp_title = row.getString("timestamp_title");
                    timestamp = row.getInt("timestamp");
                    coordinates = row.getJSONObject("coordinates");

                    if (row.has("detour") && !row.isNull("detour")) {
                        detour = row.getJSONObject("detour");
                    } else {
                        detour = null;
                    }
                    if (row.has("status_text") && !row.isNull("status_text")) {
                        status_text = row.getString("status_text");
                    } else {
                        status_text = "";
                    }

                    if (row.has("sign_id") && !row.isNull("sign_id")) {
                        // The sign becomes an image address. For example, sign_id "b1" becomes
                        // ROAD_SIGNS_URL + screen type + "/B1.png".
                        sign_id = Constants.ROAD_SIGNS_URL + Singleton.getInstance().getScreenType() + "/" + row.getString("sign_id").toUpperCase() + ".png";
                    } else {
                        sign_id = "";
                    }

                    // These variables are declared outside the loop, so they are reset for each
                    // row. Without the reset, one row's flag would carry over to the next row that
                    // lacks the field.
                    is_closed_for_vehicles = false;
                    if (row.has("is_closed_for_vehicles")) {
                        is_closed_for_vehicles = row.getBoolean("is_closed_for_vehicles");
                    }
                    is_closed_for_trucks = false;
                    if (row.has("is_closed_for_trucks")) {
                        is_closed_for_trucks = row.getBoolean("is_closed_for_trucks");
                    }
                    // -1 marks a missing weight. getAppliesToString treats -1 in either bound as
                    // "no tonnage range" and adds no weight text.
                    weight_from = -1d;
                    if (row.has("weight_from")) {
                        weight_from = row.getDouble("weight_from");
                    }
                    weight_to = -1d;
                    if (row.has("weight_to")) {
                        weight_to = row.getDouble("weight_to");
                    }
                    description = row.getString("description");

                    rs = new RoadStatus(
                            row.getInt("id"),
                            title,
                            summary,
                            status_text,
                            region,
                            description,
                            coordinates,
                            detour,
                            timestamp_title,
                            distance_title,
                            sign_id,
                            timestamp,
                            distance,
                            notification_title,
                            danger_level,
                            coordinates_type,
                            notification_radius,
                            is_closed_for_vehicles,
                            is_closed_for_trucks,
                            weight_from,
                            weight_to
                    );
                    roadStatuses.add(rs);
                }
            }
        }

        // Type 10 replaces the roads status list and 10000 replaces the filtered list. Any other
        // value builds the list and then discards it.
        if(type == 10){
            Singleton.getInstance().setRoadsStatusList(roadStatuses);
        }else if(type == 10000){
            Singleton.getInstance().setFilteredRoadsStatusList(roadStatuses);
        }
    }

    /**
     * Builds RoadPassage entries from the passages JSON. It stores them in the Singleton and
     * caches them under the file name that getCurrentPassagesStatus reads back. Keys whose value
     * is not a JSON object are skipped. A row with a missing or mistyped field is skipped on its
     * own, and the other rows are still added.
     */
    public static void parseRoadPassagesStatusResults(JSONObject results, Context context) {
        ArrayList<RoadPassage> passagesStatus = new ArrayList<RoadPassage>();

        String name;
        Boolean is_closed;
        int id;

        if (results != null && results.keys() != null) {
            Iterator<?> resultsKeys = results.keys();
            while (resultsKeys.hasNext()) {
                String resultKey = (String) resultsKeys.next();
                JSONObject row;

                try {
                    if (results.get(resultKey) instanceof JSONObject) {
                        row = results.getJSONObject(resultKey);
                        is_closed = row.getBoolean("is_closed");
                        name = row.getString("name");
                        id = row.getInt("id");

                        passagesStatus.add(new RoadPassage(
                                id,
                                name,
                                is_closed
                        ));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // This runs even when results is null or no row parsed. An empty list then replaces both
        // the Singleton list and the cached file.
        Singleton.getInstance().setPassagesStatusList(passagesStatus);
        savePassageObject(passagesStatus, context, "passages_status_cache");
    }

    /**
     * Puts the cached passages into the Singleton first, so a list is set even offline. Then, if
     * the network is available, it fetches fresh data and returns the "passages" object. It
     * returns null when offline, on API errors or on malformed JSON. The fresh data does not reach
     * the Singleton until it is passed to parseRoadPassagesStatusResults.
     */
    public static JSONObject getCurrentPassagesStatus(Context context) {
        boolean connected = Utils.isNetworkAvailable(context);

        // getPassageObject returns an empty list when the cache file is missing or unreadable, so
        // the Singleton is not set to null here.
        ArrayList<RoadPassage> roadPassages = (ArrayList<RoadPassage>) getPassageObject(context, "passages_status_cache");
        Singleton.getInstance().setPassagesStatusList(roadPassages);

        if (connected)  {
            Map<String, String> api_url = new HashMap<String, String>();
            api_url.put("api_url", Constants.LIMA_HYDRA_API);

            Map<String, String> url = new HashMap<String, String>();
            url.put("url", GET_PASSAGES_STATUS_API_PATH);

            Map<String, String> data = new HashMap<String, String>();

            JSONObject resultJSON;
            JSONObject response;
            JSONObject errors;
            JSONObject results;

            try {
                resultJSON = new ApiCall().execute(url, data, api_url).get();

                if (resultJSON != null) {

                    response = resultJSON.getJSONObject("response");
                    errors = resultJSON.getJSONObject("errors");
                    // "passages" is read before the errors are shown. If it is missing,
                    // JSONException skips the toast and the method returns null.
                    results = response.getJSONObject("passages");

                    Utils.toastJSONErrors(context, errors);

                    if (errors.length() == 0) {
                        return results;
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Serializes the list to a file in the app cache directory and returns false on any failure.
     * The file is overwritten on each call. getObject reads it back under the same name.
     */
    public static boolean saveObject(ArrayList<RoadStatus> obj, Context context, String file_name) {

        boolean result = true;

        File cacheDir = context.getCacheDir();
        File cacheFile = new File(cacheDir, file_name);
        FileOutputStream fos = null;
        ObjectOutputStream out = null;

        try {
            fos = new FileOutputStream(cacheFile);
            out = new ObjectOutputStream(fos);

            out.writeObject(obj);
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (fos != null) {
                    fos.close();
                }

                // A failed write deletes the partly written file, so getObject finds no file and
                // returns an empty list instead of reading half a stream.
                if (result == false) {
                    cacheFile.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Reads a list written by saveObject under the same file name. A missing file, a corrupt
     * stream or a wrong stored type all end in the catch block, and the result is then an empty
     * list, never null.
     */
    public static List<RoadStatus> getObject(Context context, String file_name) {

        List<RoadStatus> roadStatusList = new ArrayList<>();

        File cacheDir = context.getCacheDir();
        File cacheFile = new File(cacheDir, file_name);
        FileInputStream fis = null;
        ObjectInputStream in = null;

        try {
            fis = new FileInputStream(cacheFile);
            in = new ObjectInputStream(fis);

            roadStatusList = (List<RoadStatus>) in.readObject();
        } catch (Exception e) {
            e.getMessage();
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return roadStatusList;
    }

    /**
     * Returns the localized "applies to" text, or an empty string when getAppliesTo() is 0. A
     * tonnage range is added only for the trucks text and when neither weight bound is the -1
     * placeholder. Upper bound 50 counts as open-ended. For example, 7.5 to 50 gives "above 7.5",
     * 0 to 12 gives "below 12", and 3.5 to 12 gives "between 3.5 and 12". 0 to 50 matches no case
     * and gets no range text.
     */
    public static String getAppliesToString(Resources res, RoadStatus roadStatus) {

        String appliesTo = "";

        if(roadStatus.getAppliesTo() != 0) {
            appliesTo = res.getString(roadStatus.getAppliesTo());
            if(roadStatus.getWeight_from().compareTo(BigDecimal.valueOf(-1.0)) != 0 && roadStatus.getWeight_to().compareTo(BigDecimal.valueOf(-1.0)) != 0) {

                if(appliesTo.equals(res.getString(R.string.applies_to_trucks))) {
                    // The compareTo results are tested against exactly 1, 0 and -1. These are the
                    // only values BigDecimal.compareTo returns.
                    if (roadStatus.getWeight_from().compareTo(BigDecimal.ZERO) == 1
                            && roadStatus.getWeight_to().compareTo(BigDecimal.valueOf(50.0)) == 0) {

                        appliesTo += " " + res.getString(R.string.above_x_tons, roadStatus.getWeight_from());

                    } else if (roadStatus.getWeight_from().compareTo(BigDecimal.ZERO) == 0
                            && roadStatus.getWeight_to().compareTo(BigDecimal.valueOf(50.0)) == -1) {

                        appliesTo += " " + res.getString(R.string.below_x_tons, roadStatus.getWeight_to());

                    } else if (roadStatus.getWeight_from().compareTo(BigDecimal.ZERO) == 1
                            && roadStatus.getWeight_to().compareTo(BigDecimal.valueOf(50.0)) == -1) {

                        appliesTo += " " + res.getString(R.string.between_x_y_tons, roadStatus.getWeight_from(), roadStatus.getWeight_to());
                    }
                }
            }
        }

        return appliesTo;
    }

    /**
     * Does the same as saveObject for RoadPassage lists. It is used by
     * parseRoadPassagesStatusResults with the "passages_status_cache" name.
     */
    public static boolean savePassageObject(ArrayList<RoadPassage> obj, Context context, String file_name) {

        boolean result = true;

        File cacheDir = context.getCacheDir();
        File cacheFile = new File(cacheDir, file_name);
        FileOutputStream fos = null;
        ObjectOutputStream out = null;

        try {
            fos = new FileOutputStream(cacheFile);
            out = new ObjectOutputStream(fos);

            out.writeObject(obj);
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (fos != null) {
                    fos.close();
                }

                if (result == false) {
                    cacheFile.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Does the same as getObject for RoadPassage lists. getCurrentPassagesStatus calls it with the
     * "passages_status_cache" name.
     */
    public static List<RoadPassage> getPassageObject(Context context, String file_name) {

        List<RoadPassage> roadPassageList = new ArrayList<>();

        File cacheDir = context.getCacheDir();
        File cacheFile = new File(cacheDir, file_name);
        FileInputStream fis = null;
        ObjectInputStream in = null;

        try {
            fis = new FileInputStream(cacheFile);
            in = new ObjectInputStream(fis);

            roadPassageList = (List<RoadPassage>) in.readObject();
        } catch (Exception e) {
            e.getMessage();
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return roadPassageList;
    }
}
