/*
 * Runs the car profile and route planning screens through Robolectric against the replacement
 * server, whose state (Hydra's catalogue and closures, and the accounts) the tests read inside
 * synchronized (LimaServer.class) blocks. The start helper clicks a view and builds the started
 * activity from its intent, keeping the controller so a test can drive the lifecycle. Route tests
 * fill both ends with pick, wait with until on the result count from routes, and then check the
 * map's markers and coloured polylines, the shared Singleton's history and closures, and started
 * intents. One test adds a failing /directions/ context to the server's HTTP server and removes it
 * in a finally block.
 */
package bg.api.lima;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import backend.Hydra;
import backend.LimaServer;
import bg.api.lima.activities.MyCarActivity;
import bg.api.lima.activities.NavigationActivity;
import bg.api.lima.classes.DirectionsHistory;
import bg.api.lima.classes.RoadStatus;
import bg.api.lima.classes.Singleton;
import bg.api.lima.fragments.NavResultsFragment;
import bg.api.lima.utils.DirectionsHistoryUtils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My car (the catalogue, saved to the profile) and route planning with the closures on the way. */
public class RoutesTest extends AppTest {

    /** Opens the screen the click starts, under a controller so the test can leave it. */
    static ActivityController<? extends Activity> start(Activity from, int viewId) throws Exception {
        from.findViewById(viewId).performClick();
        // The started intent is taken, and consumed, from the shadow; a click that starts nothing
        // leaves it null and fails on the next line.
        Intent next = shadowOf(from).getNextStartedActivity();
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        // Idling runs the work posted during setup before the caller reads the screen.
        shadowOf(getMainLooper()).idle();
        return screen;
    }

    static void choose(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            // Selects the last position whose item text equals item. Idling delivers the selection
            // to its listener, and the assert fails when nothing matched, unless that item was
            // already selected.
            if (spinner.getItemAtPosition(i).toString().equals(item)) spinner.setSelection(i);
        }
        shadowOf(getMainLooper()).idle();
        assertEquals(item, spinner.getSelectedItem().toString());
    }

    /** The number of routes the results list shows, -1 before it is shown. */
    static int routes(Activity nav) {
        ListView list = (ListView) nav.findViewById(R.id.navResultsFrameLayout).findViewById(R.id.routeList);
        // Looks inside the results container; -1 when the list or its adapter is not there yet, so
        // until can tell results not shown apart from results shown and empty (0).
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    /** Keeps one route, Vidin to Montana, in the history, with this start text. */
    static void historyFromVidin(String startText) {
        // Saves a one-entry list timestamped now, from 43.9962, 22.8679 to 43.4125, 23.2250;
        // between tests only the start text changes.
        DirectionsHistoryUtils.saveObject(new ArrayList<>(Arrays.asList(new DirectionsHistory(
                System.currentTimeMillis(), 43.9962, 22.8679, 43.4125, 23.2250, startText, "Монтана"))), RuntimeEnvironment.getApplication());
    }

    /** The history list of the route screen. */
    static ListView history(Activity nav) {
        // The same routeList id as the results, but looked up under the history fragment's
        // container.
        return (ListView) nav.findViewById(R.id.navHistoryFragment).findViewById(R.id.routeList);
    }

    @Test
    public void myCarOffersTheCatalogueSavesTheChoiceAndPreselectsItNextTime() throws Exception {
        String token = loggedIn(null);
        ActivityController<? extends Activity> car = start(launch(), R.id.myCar);
        Activity screen = car.get();
        assertTrue(screen instanceof MyCarActivity);
        Spinner brand = (Spinner) screen.findViewById(R.id.carBrand), model = (Spinner) screen.findViewById(R.id.carModel);
        Spinner type = (Spinner) screen.findViewById(R.id.carCategory), year = (Spinner) screen.findViewById(R.id.carYear);
        synchronized (LimaServer.class) {
            // Each spinner holds one more entry than the matching catalogue map on the server.
            assertEquals(((Map<?, ?>) Hydra.vehicles.get("vehicles")).size() + 1, brand.getCount());
            assertEquals(((Map<?, ?>) Hydra.vehicles.get("vehicles_type")).size() + 1, type.getCount());
        }
        choose(brand, "BMW");
        // Choosing BMW narrows the model spinner to 3 entries.
        assertEquals(3, model.getCount());
        choose(model, "520");
        choose(type, "B");
        choose(year, "2010");
        // The profile is read only after the screen has been torn down.
        car.pause().stop().destroy();
        synchronized (LimaServer.class) {
            Map<String, Object> info = account(token).info;
            // The profile stores ids, not names: brand 2 and model 22 for BMW 520, and year 2010.
            // The type is an id whose catalogue name must be B.
            assertEquals("{2, 22, 2010}", "{" + info.get("vehicle_brand_id") + ", " + info.get("vehicle_model_id")
                    + ", " + info.get("vehicle_year") + "}");
            assertEquals("B", ((Map<?, ?>) Hydra.vehicles.get("vehicles_type")).get("" + info.get("vehicle_type")));
        }

        // The next start of the app reads the profile again and the screen shows the saved car.
        Singleton.getInstance().setUser(null);
        Activity again = start(launch(), R.id.myCar).get();
        assertEquals("BMW", ((Spinner) again.findViewById(R.id.carBrand)).getSelectedItem().toString());
        assertEquals("520", ((Spinner) again.findViewById(R.id.carModel)).getSelectedItem().toString());
        assertEquals("B", ((Spinner) again.findViewById(R.id.carCategory)).getSelectedItem().toString());
        assertEquals("2010", ((Spinner) again.findViewById(R.id.carYear)).getSelectedItem().toString());

        // The saved type is sent with the road searches: a car sees only the closures for cars.
        refresh();
        int forCars = 0;
        synchronized (LimaServer.class) {
            // The expected count is every seed closure whose is_closed_for_vehicles is
            // Boolean.TRUE; any other value counts as not for cars.
            for (Map<String, Object> c : Hydra.closures) if (Boolean.TRUE.equals(c.get("is_closed_for_vehicles"))) forCars++;
        }
        assertEquals(forCars, Singleton.getInstance().getRoadsStatusList().size());
    }

    @Test
    public void routeFromTheMapListsRoutesDrawsClosuresIsKeptInTheHistoryAndStarts() throws Exception {
        Activity home = homeWithContent();
        // Home leads to viewMap, and from there the startNavigationButton reaches the route
        // screen.
        Activity tickets = follow(start(home, R.id.viewMap).get());
        final Activity nav = start(tickets, R.id.startNavigationButton).get();
        assertTrue(nav instanceof NavigationActivity);
        // kept is the history size before the search, so the new entry is checked as one more
        // rather than as an absolute count.
        final int kept = Singleton.getInstance().getDirectionsHistoryList().size();
        pick((AutoCompleteTextView) nav.findViewById(R.id.autocompleteFrom), "Соф");
        pick((AutoCompleteTextView) nav.findViewById(R.id.autocompleteTo), "Пловд");
        // The test waits for both two routes and the hidden progress bar, so the rows are read
        // only after loading has ended.
        until(() -> routes(nav) == 2 && nav.findViewById(R.id.loadingProgress).getVisibility() == View.GONE);
        ListView routes = (ListView) nav.findViewById(R.id.navResultsFrameLayout).findViewById(R.id.routeList);
        View row = routes.getAdapter().getView(0, null, routes);
        assertEquals("Пряк маршрут", ((TextView) row.findViewById(R.id.routeSummary)).getText().toString());
        // Row 0 is the direct route, 133 km; only the start of the duration is compared.
        assertEquals("133 km", ((TextView) row.findViewById(R.id.routeDistance)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.routeDuration)).getText().toString().startsWith("1 час"));

        // The closures the server finds on the way are drawn with the routes and both ends.
        List<String> onTheWay = new ArrayList<>();
        for (RoadStatus r : Singleton.getInstance().getFilteredRoadsStatusList()) onTheWay.add(r.getTitle());
        assertTrue(onTheWay.toString(), onTheWay.contains(closure(103)));
        GoogleMap map = map(nav);
        // Closure lines are red and route lines dark gray. Each closure on the way adds one red
        // line and one marker, and the two extra markers are the route's two ends.
        int red = nav.getResources().getColor(R.color.polyline_red_color), closureLines = 0, routeLines = 0;
        int gray = nav.getResources().getColor(R.color.dark_gray_semi_transparent_font_color);
        for (Polyline p : map.getPolylines()) {
            if (p.getColor() == red) closureLines++;
            if (p.getColor() == gray) routeLines++;
        }
        assertEquals(onTheWay.size(), closureLines);
        assertEquals(2, routeLines);
        assertEquals(onTheWay.size() + 2, map.getMarkers().size());

        // The right toolbar button hands the route to an outside map app as a VIEW intent, with
        // saddr and daddr set to the latitude,longitude of each end.
        nav.findViewById(R.id.toolbarButtonRight).performClick();
        Intent maps = shadowOf(nav).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("http://maps.google.com/maps?saddr=42.6977,23.3219&daddr=42.1354,24.7453", maps.getDataString());

        // The route is kept in the history; a later visit runs it again from there.
        until(() -> Singleton.getInstance().getDirectionsHistoryList().size() == kept + 1);
        // A new NavigationActivity stands for a later visit; the entry just saved is at position 0
        // of its history.
        final Activity later = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        ListView history = (ListView) later.findViewById(R.id.navHistoryFragment).findViewById(R.id.routeList);
        DirectionsHistory last = (DirectionsHistory) history.getAdapter().getItem(0);
        assertEquals("София → Пловдив", last.getStartLocationText() + " → " + last.getDestinationText());
        // Clicking the entry runs the search again and refills both fields with the saved texts.
        history.performItemClick(null, 0, 0);
        until(() -> routes(later) == 2);
        assertEquals("София", ((TextView) later.findViewById(R.id.autocompleteFrom)).getText().toString());
        assertEquals("Пловдив", ((TextView) later.findViewById(R.id.autocompleteTo)).getText().toString());
    }

    @Test
    public void routeFromMyLocationNeedsAFix() throws Exception {
        loggedIn(null);
        launch();
        final Activity nav = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        // With no known location, the tap only shows the error toast.
        nav.findViewById(R.id.fromMyLocation).performClick();
        assertEquals(nav.getString(R.string.get_location_error), ShadowToast.getTextOfLatestToast());

        Location here = new Location("gps");
        here.setLatitude(42.6977);
        here.setLongitude(23.3219);
        here.setAccuracy(20);
        // changeMyLocation feeds the fix to the map; the second tap then fills the start field
        // with the my-location text and not an address.
        map(nav).changeMyLocation(here);
        final int kept = Singleton.getInstance().getDirectionsHistoryList().size();
        nav.findViewById(R.id.fromMyLocation).performClick();
        assertEquals(nav.getString(R.string.my_current_location), ((TextView) nav.findViewById(R.id.autocompleteFrom)).getText().toString());
        pick((AutoCompleteTextView) nav.findViewById(R.id.autocompleteTo), "Варна");
        // The test waits for both the routes and the history write, then reads the entry at index
        // kept, the one this search added.
        until(() -> routes(nav) == 2 && Singleton.getInstance().getDirectionsHistoryList().size() == kept + 1);
        DirectionsHistory last = Singleton.getInstance().getDirectionsHistoryList().get(kept);
        assertEquals(nav.getString(R.string.my_current_location) + " → Варна", last.getStartLocationText() + " → " + last.getDestinationText());
    }

    @Test
    public void aFailedRouteDownloadShowsNoRoutes() throws Exception {
        loggedIn(null);
        launch();
        final Activity nav = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        pick((AutoCompleteTextView) nav.findViewById(R.id.autocompleteFrom), "Видин");
        // The server's private http field is reached by reflection so a test can add its own
        // context.
        Field field = LimaServer.class.getDeclaredField("http");
        field.setAccessible(true);
        HttpServer http = (HttpServer) field.get(null);
        // Requests under /directions/ get status 503 and no body (-1), so the route download
        // fails.
        HttpContext down = http.createContext("/directions/", ex -> { ex.sendResponseHeaders(503, -1); ex.close(); });
        try {
            // The second pick is inside try so the context is removed even if the wait fails,
            // leaving route requests working for later tests.
            pick((AutoCompleteTextView) nav.findViewById(R.id.autocompleteTo), "Монтана");
            until(() -> routes(nav) == 0 && nav.findViewById(R.id.loadingProgress).getVisibility() == View.GONE);
        } finally {
            http.removeContext(down);
        }
        View noRoutes = nav.findViewById(R.id.navResultsFrameLayout).findViewById(R.id.noPossibleRoutes);
        assertEquals(View.VISIBLE, noRoutes.getVisibility());
        // No list at all shows the same.
        NavResultsFragment results = (NavResultsFragment) ((NavigationActivity) nav).getSupportFragmentManager()
                .findFragmentByTag("navigation_results_fragment");
        // Null data must also empty the list, so routes reads 0 here and not -1.
        results.setAdapterData(null);
        assertEquals(0, routes(nav));
        assertEquals(View.VISIBLE, noRoutes.getVisibility());
    }

    @Test
    public void clearWhileARouteLoadsDropsIt() throws Exception {
        loggedIn(null);
        launch();
        historyFromVidin("Видин");
        final Activity nav = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        // The history click starts a route load, and clearSelection is clicked before it can
        // finish.
        history(nav).performItemClick(null, 0, 0);
        nav.findViewById(R.id.clearSelection).performClick();
        until(() -> nav.findViewById(R.id.loadingProgress).getVisibility() == View.GONE);
        // After loading stops, one more second of looper time lets any late result arrive before
        // the checks.
        shadowOf(getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // A value of 0 or below accepts both no list and an empty list; each remaining marker must
        // still have a position.
        assertTrue("routes shown: " + routes(nav), routes(nav) <= 0);
        for (Marker m : map(nav).getMarkers()) assertNotNull(m.getPosition());
    }

    @Test
    public void aHistoryRouteFromMyLocationStopsWaitingForAFixWhenTheScreenIsLeft() throws Exception {
        loggedIn(null);
        launch();
        // The saved start text is the my-location string, so the history click has to wait for a
        // location fix.
        historyFromVidin(RuntimeEnvironment.getApplication().getString(R.string.my_current_location));
        ActivityController<NavigationActivity> screen = Robolectric.buildActivity(NavigationActivity.class).setup();
        history(screen.get()).performItemClick(null, 0, 0);
        shadowOf(getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        // The screen is destroyed before any fix exists. The fix then arrives through the
        // Singleton with two more seconds of looper time, and the progress bar on the destroyed
        // screen must stay hidden.
        screen.pause().stop().destroy();
        Location here = new Location("gps");
        here.setLatitude(42.6977);
        here.setLongitude(23.3219);
        Singleton.getInstance().setLastKnownLocation(here);
        shadowOf(getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(View.GONE, screen.get().findViewById(R.id.loadingProgress).getVisibility());
    }

    @Test
    public void routesAreKeptWhenTheScreenComesBack() throws Exception {
        loggedIn(null);
        launch();
        ActivityController<NavigationActivity> screen = Robolectric.buildActivity(NavigationActivity.class).setup();
        final Activity nav = screen.get();
        pick((AutoCompleteTextView) nav.findViewById(R.id.autocompleteFrom), "Соф");
        pick((AutoCompleteTextView) nav.findViewById(R.id.autocompleteTo), "Пловд");
        until(() -> routes(nav) == 2 && nav.findViewById(R.id.loadingProgress).getVisibility() == View.GONE);
        // The screen goes through a full stop and restart without being recreated; the list must
        // still hold the 2 routes afterward.
        screen.pause().stop().restart().start().resume();
        assertEquals(2, routes(nav));
    }
}
