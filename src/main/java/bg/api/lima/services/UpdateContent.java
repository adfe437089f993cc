/*
 * Refreshes the content the app shows from the Lima servers and keeps it in the Singleton and
 * local caches. onHandleIntent checks the network once, then fills public tickets, road status,
 * closed road and passage counts, and passage status, in that order. Each step first restores
 * cached data from disk or preferences, so the Singleton has something offline. It then overwrites
 * that data with a fresh server reply when the network allows and, for tickets and counts, when a
 * user with an auth token is logged in. Server calls wait on ApiCall.get() in the worker thread,
 * so the steps run one after another.
 */
package bg.api.lima.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.IBinder;
import android.text.TextUtils;

import bg.api.lima.MyApplication;
import bg.api.lima.classes.RoadStatus;
import bg.api.lima.classes.Singleton;
import bg.api.lima.classes.Ticket;
import bg.api.lima.classes.User;
import bg.api.lima.tasks.ApiCall;
import bg.api.lima.utils.Constants;
import bg.api.lima.utils.RoadStatusUtils;
import bg.api.lima.utils.TicketsUtils;
import bg.api.lima.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateContent extends IntentService {

    /**
     * ROADS_LAYER_ID is the layer id passed to RoadStatusUtils.parseRoadStatusResults with the
     * road status reply.
     */
    private static final int ROADS_LAYER_ID = 10, PASSAGES_LAYER_ID  = 12;
    private static final String GET_STATUS_API_PATH = "/roads/close/count";
    /**
     * Working lists rebuilt by getPublicTickets; they outlive one intent, so a run that gets no
     * tickets writes back whatever an earlier run left here.
     */
    private ArrayList<Ticket> publicTickets = new ArrayList<Ticket>(), myTickets = new ArrayList<Ticket>();
    private SharedPreferences settings;
    /**
     * Set once per intent in onHandleIntent and read by every step, so all steps use the same
     * network state even if it changes during the run.
     */
    private boolean isNetworkAvailable = false;

    public UpdateContent() {
        super("UpdateContent");
        MyApplication.LOG_DEBUG(this," UpdateContent constructor ");
    }

    @Override
    public IBinder onBind(Intent intent) {return null;}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            settings = getSharedPreferences("LIMA_PREFS", Context.MODE_PRIVATE);
            isNetworkAvailable = Utils.isNetworkAvailable(UpdateContent.this);
            // update tickets
            getPublicTickets();
            // get road status
            getRoadStatus();
            //get closed roads and closed passages numbers from HYDRA service
            getCurrentRoadsStatus();
            // get closed passages
            JSONObject passagesStatusResults = RoadStatusUtils.getCurrentPassagesStatus(this);
            // The passages request is made whatever the network state, but its result is parsed
            // only when the network check passed.
            if (isNetworkAvailable) {
                RoadStatusUtils.parseRoadPassagesStatusResults(passagesStatusResults, this);
            }
        }
    }

    /**
     * Runs after the last queued intent is handled; the stamp comes from System.nanoTime, which
     * only measures elapsed time against other nanoTime readings in this process and is not a
     * wall-clock time.
     */
    @Override
    public void onDestroy() {
        // mark the timestamp of the last content update in the singleton
        Singleton.getInstance().setLastContentUpdate(System.nanoTime());
        super.onDestroy();
    }

    private void getPublicTickets() {
        // The disk cache is read only while the Singleton has no ticket list, so it fills the
        // first run after start, and myTickets is derived from it by the is_own flag.
        if (Singleton.getInstance().getPublicTickets() == null) {
            publicTickets =  (ArrayList<Ticket>) TicketsUtils.getObject(UpdateContent.this);
            Singleton.getInstance().setPublicTickets(publicTickets);
            myTickets = new ArrayList<Ticket>();
            // A null list from the cache leaves myTickets empty instead of failing in the loop.
            if (publicTickets != null && publicTickets.size() > 0) {
                for (Ticket t : publicTickets) {
                    if (t.isIs_own()) myTickets.add(t);
                }
            }
            Singleton.getInstance().setMyTickets(myTickets);
        }

        // Needs a user with a non-empty auth token, which is sent as user_token.
        if (isNetworkAvailable && Singleton.getInstance().getUser() != null
                && !TextUtils.isEmpty(Singleton.getInstance().getUser().getAuth_token())) {
            Map<String,String> api_url = new HashMap<String,String>();
            api_url.put("api_url", Constants.LIMA_ORION_API);

            Map<String,String> url = new HashMap<String,String>();
            url.put("url", "/up/tickets/get-public");

            Map<String,String> data = new HashMap<String,String>();
            data.put("user_token", Singleton.getInstance().getUser().getAuth_token());
            try {
                JSONObject resultJSON = new ApiCall().execute(url, data, api_url).get();
                if (resultJSON != null) {
                    JSONObject response = resultJSON.getJSONObject("response");
                    JSONObject errors = resultJSON.getJSONObject("errors");

                    // Only a reply with an empty errors object replaces the tickets; any error
                    // leaves the Singleton and the cache untouched.
                    if (errors.length() == 0) {
                        JSONObject ticketsJSON = response.getJSONObject("tickets");
                        SortedMap<Integer, JSONObject> tickets = Utils.listFromJsonSorted(ticketsJSON);
                        // New lists are made only when the server returned tickets; with zero
                        // tickets the loop adds nothing, and the current field lists are stored
                        // again.
                        if (tickets.size() > 0) {
                            publicTickets = new ArrayList<Ticket>();
                            myTickets = new ArrayList<Ticket>();
                        }
                        // Tickets are added in the SortedMap's key order, so publicTickets and
                        // myTickets keep that order.
                        Iterator itr = tickets.entrySet().iterator();
                        while (itr.hasNext()) {
                            Map.Entry pairs = (Map.Entry)itr.next();
                            JSONObject ticketJSON = (JSONObject) pairs.getValue();
                            Ticket ticketObject = Utils.parseTicketJSON(ticketJSON);
                            publicTickets.add(ticketObject);
                            if (ticketObject.isIs_own()) myTickets.add(ticketObject);
                        }
                        Singleton.getInstance().setPublicTickets(publicTickets);
                        Singleton.getInstance().setMyTickets(myTickets);
                        // The disk copy is rewritten so the next start without a Singleton list
                        // can restore it offline.
                        TicketsUtils.saveObject(publicTickets, UpdateContent.this);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                // could not retrieve JSON
                e.printStackTrace();
            }
        }
    }

    private void getCurrentRoadsStatus() {

        // A count of 0 is taken as not yet loaded, so a real zero is read again from preferences
        // each run, where 0 is also the default.
        if (Singleton.getInstance().getClosedRoadsCount() == 0) {
            Singleton.getInstance().setClosedRoadsCount(settings.getInt("num_closed_roads", 0));
        }
        if (Singleton.getInstance().getClosedPassagesCount() == 0) {
            Singleton.getInstance().setClosedPassagesCount(settings.getInt("num_closed_passages", 0));
        }
        // Offline, the Singleton gets the saved time of the last successful fetch, or 0 if there
        // never was one.
        if (!isNetworkAvailable) {
            Singleton.getInstance().setClosedStatusTimestamp(settings.getLong("closed_status_timestamp", 0));
        }

        if (isNetworkAvailable && Singleton.getInstance().getUser() != null
                && !TextUtils.isEmpty(Singleton.getInstance().getUser().getAuth_token())) {
            Map<String,String> api_url = new HashMap<String,String>();
            api_url.put("api_url", Constants.LIMA_HYDRA_API);

            Map<String,String> url = new HashMap<String,String>();
            url.put("url", GET_STATUS_API_PATH);

            Map<String,String> data = new HashMap<String,String>();
            data.put("user_token", Singleton.getInstance().getUser().getAuth_token());
            Location lastKnownLocation = Singleton.getInstance().getLastKnownLocation();
            // Location and vehicle type are sent only when known; otherwise the request goes out
            // without them.
            if (lastKnownLocation != null) {
                data.put("gps_lat", lastKnownLocation.getLatitude()+"");
                data.put("gps_lng", lastKnownLocation.getLongitude()+"");
            }
            User me = Singleton.getInstance().getUser();
            // me was already checked for null above; the info and vehicle type checks guard the
            // optional field.
            if (me != null && me.getInfo() != null && me.getInfo().getVehicle_type() != null) {
                data.put("vehicle_type", me.getInfo().getVehicle_type()+"");
            }
            try {
                // call HYDRA
                JSONObject resultJSON = new ApiCall().execute(url, data, api_url).get();
                if (resultJSON != null) {
                    JSONObject response = resultJSON.getJSONObject("response");
                    JSONObject errors = resultJSON.getJSONObject("errors");

                    if (errors.length() == 0) {
                        JSONObject results = response.getJSONObject("results");
                        int closedPassagesCountAPI = results.getInt("passages");
                        int closedRoadsCountAPI = results.getInt("roads");

                        // The stored roads count includes passages: roads 3 and passages 2 give a
                        // closed roads count of 5 and a passages count of 2.
                        Singleton.getInstance().setClosedRoadsCount(closedRoadsCountAPI+closedPassagesCountAPI);
                        Singleton.getInstance().setClosedPassagesCount(closedPassagesCountAPI);
                        // A null timestamp in the Singleton marks fresh data, while preferences
                        // keep the fetch time for later offline runs.
                        Singleton.getInstance().setClosedStatusTimestamp(null);

                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("num_closed_roads", closedRoadsCountAPI+closedPassagesCountAPI);
                        editor.putInt("num_closed_passages", closedPassagesCountAPI);
                        editor.putLong("closed_status_timestamp", System.currentTimeMillis());
                        editor.commit();
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                // could not retrieve JSON
                e.printStackTrace();
            }
        }
    }

    private void getRoadStatus() {
        MyApplication.LOG_DEBUG(this, " UpdateContent getRoadStatus() ");
            // Same cache-first rule as for tickets: the road_status_cache file is read only while
            // the Singleton has no list.
            if (Singleton.getInstance().getRoadsStatusList() == null) {
                ArrayList<RoadStatus> roadStatusArrayList =  (ArrayList<RoadStatus>)
                        RoadStatusUtils.getObject(UpdateContent.this, "road_status_cache");
                Singleton.getInstance().setRoadsStatusList(roadStatusArrayList);
            }
            if (isNetworkAvailable) {
                JSONObject roadStatusJSON = RoadStatusUtils.getCurrentRoadsStatus(this, null, null);
                if (roadStatusJSON != null) {
                    try {
                        // A JSONException is only logged, and the save below still runs with
                        // whatever list the Singleton then holds.
                        RoadStatusUtils.parseRoadStatusResults(roadStatusJSON, ROADS_LAYER_ID);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ArrayList<RoadStatus> roadStatusArrayList = Singleton.getInstance().getRoadsStatusList();
                    if (roadStatusArrayList != null) {
                        // The list read back from the Singleton is written to road_status_cache,
                        // so a later start without a list can restore it.
                        RoadStatusUtils.saveObject(roadStatusArrayList, UpdateContent.this, "road_status_cache");
                    }
                }
            }
    }

}
