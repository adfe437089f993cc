/*
 * Drives the app's road screens through Robolectric against the replacement server and checks them
 * against the seed data in Hydra, which every helper and test here reads only inside synchronized
 * (LimaServer.class) blocks. Screen tests walk from the home screen by clicks, read list rows
 * through titles, and check the intents a click starts instead of always launching the next
 * screen. The row, parse and search helpers feed hand-built JSON straight into RoadStatusUtils and
 * MyRoadsStatusAdapter, so those tests need no request to the server. Parsed statuses land in the
 * shared Singleton and are read back from it right after each parse.
 */
package bg.api.lima;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.Hydra;
import backend.LimaServer;
import bg.api.lima.activities.CurrentInformation;
import bg.api.lima.activities.PassagesStatusActivity;
import bg.api.lima.activities.RoadStatusActivity;
import bg.api.lima.activities.RoadStatusFromToActivity;
import bg.api.lima.activities.RoadStatusMap;
import bg.api.lima.adapters.MyRoadsStatusAdapter;
import bg.api.lima.classes.RoadStatus;
import bg.api.lima.classes.Singleton;
import bg.api.lima.utils.RoadStatusUtils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Road information: current counts, closed roads (all and between two places), the closures map, passages. */
public class RoadsTest extends AppTest {

    /**
     * Builds a fresh row view for each position, with a null convertView and parent, and reads its
     * singleStatusTitle text. It therefore works on any adapter whose rows carry that id, whether
     * or not a ListView has laid them out. An adapter with zero rows gives an empty list.
     */
    static List<String> titles(Adapter adapter) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((TextView) adapter.getView(i, null, null).findViewById(R.id.singleStatusTitle)).getText().toString());
        }
        return titles;
    }

    /** How many lines the seed closures have in all (or how many closures, when false). */
    static int closures(boolean lines) {
        // Each closure adds the size of its "lines" list when lines is true (a closure with 3
        // lines adds 3), or 1 otherwise, which gives the closure count; every seed closure must
        // carry a "lines" list for the true case.
        int n = 0;
        synchronized (LimaServer.class) {
            for (Map<String, Object> c : Hydra.closures) n += lines ? ((List<?>) c.get("lines")).size() : 1;
        }
        return n;
    }

    /** A closure row as the server sends it, with the extra fields given as name, value pairs. */
    static JSONObject row(int id, String title, Object... extra) throws JSONException {
        // Every field the parser reads is given a neutral value (empty summary and timestamp
        // title, timestamp 0, radius 1000, danger level 1, empty coordinates), and the title is
        // reused as description and notification title, so a test names only the fields it cares
        // about.
        JSONObject row = new JSONObject().put("id", id).put("title", title).put("description", title).put("summary", "")
                .put("notification_radius", 1000).put("notification_title", title).put("danger_level", 1)
                .put("timestamp_title", "").put("timestamp", 0).put("coordinates", new JSONObject());
        // Extras are read in pairs, name then value, and replace any default of the same name; for
        // example ("weight_from", 0) sets weight_from to 0. An odd count throws
        // ArrayIndexOutOfBoundsException, and a name that is not a String throws
        // ClassCastException.
        for (int i = 0; i < extra.length; i += 2) row.put((String) extra[i], extra[i + 1]);
        return row;
    }

    /** The road statuses the app makes of these rows. */
    static List<RoadStatus> parse(JSONObject... rows) throws JSONException {
        JSONObject results = new JSONObject();
        // Rows are keyed "0", "1" and so on, in the order given, inside one JSON object.
        for (int i = 0; i < rows.length; i++) results.put("" + i, rows[i]);
        RoadStatusUtils.parseRoadStatusResults(results, 10);
        // The parser reports through the shared Singleton, so the result is the list stored there
        // right after this call, before anything else parses.
        return Singleton.getInstance().getRoadsStatusList();
    }

    /** Searches the list as the search box does; returns the titles it then shows. */
    static List<String> search(MyRoadsStatusAdapter adapter, String text) throws Exception {
        // Filtering finishes asynchronously. The listener sets the one-element array, since a
        // lambda may only capture effectively final locals, and until waits on it, so titles reads
        // the adapter only after it has published the filtered rows.
        final boolean[] done = {false};
        adapter.getFilter().filter(text, count -> done[0] = true);
        until(() -> done[0]);
        return titles(adapter);
    }

    @Test
    public void currentInformationShowsTheServersCountsAndTheLastUpdateWhenOffline() throws Exception {
        Activity info = open(homeWithContent(), R.id.currentInfo);
        assertTrue(info instanceof CurrentInformation);
        // Only passages whose is_closed is Boolean.TRUE count as closed; any other value, or none,
        // counts as open.
        int closures = closures(false), closedPassages = 0;
        synchronized (LimaServer.class) {
            for (Map<String, Object> p : Hydra.passages) if (Boolean.TRUE.equals(p.get("is_closed"))) closedPassages++;
        }
        // The app's total of closed roads includes the closed passages.
        assertEquals("" + (closures + closedPassages), ((TextView) info.findViewById(R.id.closedRoadsCount)).getText().toString());
        // The seed holds a closed passage, so the status line must read the not-all-opened text.
        assertEquals(info.getString(R.string.not_all_passages_opened),
                ((TextView) info.findViewById(R.id.passagesStatusText)).getText().toString());

        // Offline, the next update keeps the counts and shows when they were fetched.
        shadowOf(info.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        refresh();
        // A new CurrentInformation is built after the refresh, so the checks read what a freshly
        // created screen shows rather than the first screen's views.
        Activity again = Robolectric.buildActivity(CurrentInformation.class).setup().get();
        TextView lastUpdate = (TextView) again.findViewById(R.id.lastUpdate);
        assertEquals(View.VISIBLE, lastUpdate.getVisibility());
        // The actual text is the failure message; only the label prefix is compared because the
        // time after it varies.
        assertTrue(lastUpdate.getText().toString(), lastUpdate.getText().toString().startsWith(
                again.getString(R.string.label_last_update) + ": "));
        assertEquals("" + (closures + closedPassages), ((TextView) again.findViewById(R.id.closedRoadsCount)).getText().toString());
    }

    @Test
    public void closedRoadsAreListedFilteredAndOpenTheMapOnTheRoad() throws Exception {
        // The calls to open are chained: home opens CurrentInformation, whose roadsStatusContainer
        // opens the closed-roads list.
        Activity roads = open(open(homeWithContent(), R.id.currentInfo), R.id.roadsStatusContainer);
        assertTrue(roads instanceof RoadStatusActivity);
        final ListView list = (ListView) roads.findViewById(R.id.roadStatusListView);
        // Without a search the list holds one row per seed closure, not one per line.
        assertEquals(closures(false), list.getAdapter().getCount());
        assertTrue(titles(list.getAdapter()).contains(closure(106)));

        ((EditText) roads.findViewById(R.id.search_src_text)).setText("варна");
        // Typing into the search field drives the adapter's filter; the query matches only closure
        // 106, and until waits for the list to shrink to that one row.
        until(() -> list.getAdapter().getCount() == 1);
        assertEquals(closure(106), titles(list.getAdapter()).get(0));

        list.performItemClick(null, 0, 0);
        // peekNextStartedActivity reads the started intent without consuming it. object_id carries
        // the closure id, and 0 is the default when the extra is absent.
        Intent next = shadowOf(roads).peekNextStartedActivity();
        assertEquals(RoadStatusMap.class.getName(), next.getComponent().getClassName());
        assertEquals(106, next.getIntExtra("object_id", 0));
    }

    @Test
    public void closuresMapDrawsEveryClosureAndHighlightsTheChosenOne() throws Exception {
        homeWithContent();
        // The map screen is built straight from an intent with object_id 104, the closure it must
        // highlight, instead of being reached by a click.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RoadStatusMap.class).putExtra("object_id", 104);
        Activity screen = follow(Robolectric.buildActivity(RoadStatusMap.class, intent).setup().get());
        GoogleMap map = map(screen);
        int red = screen.getResources().getColor(R.color.polyline_red_color);
        int lines = 0;
        // Closure lines are told apart from other polylines by colour: only lines in
        // polyline_red_color are counted. The checks then expect one marker per closure and one
        // red line per seed line.
        for (Polyline p : map.getPolylines()) if (p.getColor() == red) lines++;
        assertEquals(closures(false), map.getMarkers().size());
        assertEquals(closures(true), lines);

        TextView title = (TextView) screen.getWindow().getDecorView().findViewById(R.id.roadStatusTitle);
        assertEquals(closure(104), title.getText().toString());
        // The camera frames the chosen road (Kresna gorge, 41.73-41.85 N, 23.16 E).
        LatLng camera = map.getCameraPosition().target;
        // The tolerance is 0.1 degrees around the gorge's midpoint ((41.73 + 41.85) / 2 = 41.79).
        // The camera position is the failure message.
        assertTrue(camera.toString(), Math.abs(camera.latitude - 41.79) < 0.1 && Math.abs(camera.longitude - 23.16) < 0.1);
    }

    @Test
    public void closedRoadsBetweenTwoPlacesOrNoResults() throws Exception {
        Activity roads = open(open(homeWithContent(), R.id.currentInfo), R.id.roadsStatusContainer);
        // The right toolbar button opens a chooser. Idling the looper lets it appear, and its view
        // tagged 0 leads to the from-to screen that the assertion below expects.
        roads.findViewById(R.id.toolbarButtonRight).performClick();
        shadowOf(getMainLooper()).idle();
        roads.getWindow().getDecorView().findViewWithTag(0).performClick();
        Activity screen = follow(roads);
        assertTrue(screen instanceof RoadStatusFromToActivity);
        final ListView list = (ListView) screen.findViewById(R.id.roadStatusListView);
        // Each end is picked from a partial name; once both are set the screen searches, and until
        // waits for it to set an adapter.
        pick((AutoCompleteTextView) screen.findViewById(R.id.autocompleteFrom), "Соф");
        pick((AutoCompleteTextView) screen.findViewById(R.id.autocompleteTo), "Пловд");
        until(() -> list.getAdapter() != null);
        assertTrue(titles(list.getAdapter()).toString(), titles(list.getAdapter()).contains(closure(103)));
        assertEquals(View.GONE, screen.findViewById(R.id.noResultsContainer).getVisibility());
        // The row is found by its title, so the check does not depend on the order of the results.
        list.performItemClick(null, titles(list.getAdapter()).indexOf(closure(103)), 0);
        // getNextStartedActivity consumes the intent, unlike the peek in the list test.
        assertEquals(103, shadowOf(screen).getNextStartedActivity().getIntExtra("object_id", 0));

        screen.findViewById(R.id.clearSelection).performClick();
        // Clearing empties the list first, so the no-results checks below cannot pass on rows left
        // from the first search.
        assertEquals(0, list.getAdapter().getCount());
        pick((AutoCompleteTextView) screen.findViewById(R.id.autocompleteFrom), "Видин");
        pick((AutoCompleteTextView) screen.findViewById(R.id.autocompleteTo), "Монтана");
        // No seed closure lies between these two places, so the no-results panel shows and the
        // list container hides.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.noResultsContainer).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.listViewContainer).getVisibility());
    }

    @Test
    public void passagesAreGroupedByLetterAndAClosedOneOpensTheMap() throws Exception {
        Activity passages = open(open(homeWithContent(), R.id.currentInfo), R.id.passagesStatusContainer);
        assertTrue(passages instanceof PassagesStatusActivity);
        ListView list = (ListView) passages.findViewById(R.id.passagesStatusListView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each item is a list of strings joined with |, so a letter header, a one-element
            // list, shows as the bare letter.
            rows.add(String.join("|", (List<String>) list.getAdapter().getItem(i)));
        }
        String closed = passages.getString(R.string.passage_closed), open = passages.getString(R.string.passage_opened);
        // The expected rows are each header letter followed by that letter's passages, written as
        // name|status text|id. Only passage 102 is closed.
        assertEquals("[Г, ГКПП Калотина|" + open + "|8, ГКПП Капитан Андреево|" + open + "|7, ГКПП Кулата|" + open + "|6, "
                + "П, Проход Петрохан|" + open + "|3, Проход Превала|" + open + "|4, Проход Хаинбоаз|" + open + "|5, "
                + "Проход Шипка|" + open + "|101, Т, Троянски проход|" + closed + "|102]", rows.toString());

        // Clicking an open passage starts nothing; clicking the closed one starts the map on its
        // id.
        list.performItemClick(null, rows.indexOf("Проход Шипка|" + open + "|101"), 0);
        assertNull(shadowOf(passages).getNextStartedActivity());
        list.performItemClick(null, rows.indexOf("Троянски проход|" + closed + "|102"), 0);
        Intent next = shadowOf(passages).getNextStartedActivity();
        assertEquals(RoadStatusMap.class.getName(), next.getComponent().getClassName());
        assertEquals(102, next.getIntExtra("object_id", 0));
        // The map screen is built from that very intent, and the looper is idled so the chosen
        // closure's title is set before it is read.
        Activity map = Robolectric.buildActivity(RoadStatusMap.class, next).setup().get();
        shadowOf(getMainLooper()).idle();
        assertEquals(closure(102), ((TextView) map.getWindow().getDecorView().findViewById(R.id.roadStatusTitle)).getText().toString());
    }

    @Test
    public void eachClosureHasItsOwnVehiclesAndAnUnsetWeightGivesNoTons() throws Exception {
        // Row 1 sets is_closed_for_trucks and a weight_from of 0; row 2 keeps only the defaults
        // from row.
        List<RoadStatus> rows = parse(row(1, "Мост", "is_closed_for_trucks", true, "weight_from", 0), row(2, "Път"));
        // The second row names no vehicles: it is closed for none.
        assertEquals(0, rows.get(1).getAppliesTo());
        // The first names no upper weight: it is for trucks, with no tons.
        assertEquals(app.getString(R.string.applies_to_trucks), RoadStatusUtils.getAppliesToString(app.getResources(), rows.get(0)));
    }

    @Test
    public void closedRoadsListSearchesAndShowsReloadedData() throws Exception {
        // The adapter gets its own ArrayList copy of the parsed list, so clearing or adding to it
        // leaves the Singleton's list alone.
        MyRoadsStatusAdapter adapter = new MyRoadsStatusAdapter(app, R.layout.activity_road_status_single_status,
                app.getResources(), new ArrayList<>(parse(row(1, "Шипка"), row(2, "Кресна"))));
        assertEquals("[Шипка]", search(adapter, "шипка").toString());
        // Reloaded data is what later searches look in, and what the list shows after a clear.
        adapter.clear();
        // Rows are added one at a time after the clear; the search must then find these rows, not
        // the first two.
        for (RoadStatus r : parse(row(3, "Беклемето"), row(4, "Петрохан"))) adapter.add(r);
        assertEquals("[Петрохан]", search(adapter, "петрохан").toString());
        // A null query shows every row the adapter now holds, in the order they were added.
        assertEquals("[Беклемето, Петрохан]", search(adapter, null).toString());
        adapter.clear();
        // titles reads the adapter without a filter, so after a second clear and one add, only the
        // new row shows.
        adapter.add(parse(row(5, "Кривия")).get(0));
        assertEquals("[Кривия]", titles(adapter).toString());
    }

    @Test
    public void closuresMapTapsFollowTheZoom() throws Exception {
        homeWithContent();
        // The screen is built without object_id, so at first no closure is chosen.
        ActivityController<RoadStatusMap> screen = Robolectric.buildActivity(RoadStatusMap.class).setup();
        shadowOf(getMainLooper()).idle();
        GoogleMap map = map(screen.get());
        // Drawn when zoomed in (a tap must fall within 1.5 km), then zoomed out (15 km).
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(41.62, 24.70), 20));
        // The pause and resume cycle is what redraws after the first move; the second move gets no
        // such cycle, so the tap radius must follow the zoom at the time of the tap.
        screen.pause().resume();
        shadowOf(getMainLooper()).idle();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(41.62, 24.70), 2));
        // About 10 km east of the Pamporovo - Smolyan road.
        map.click(new LatLng(41.62, 24.82));
        TextView title = (TextView) screen.get().getWindow().getDecorView().findViewById(R.id.roadStatusTitle);
        // A null title view gives null, so a missed tap fails on the compared value and not with a
        // NullPointerException.
        assertEquals(closure(107), title == null ? null : title.getText().toString());
    }
}
