/*
 * Draws road-status routes on a GoogleMap as polylines and remembers, in static maps, which
 * polyline and marker belong to which RoadStatus. Map taps and info windows are then resolved
 * through those maps. drawCoordinatesOnMap fills markerPolyDirectionsHashMap and
 * polylineRoadStatusHashMap, and the click listener matches a tapped point against those
 * polylines, storing the hit in activePolyline and opening the owning marker's info window. The
 * info window adapters read activePolyline to pick which RoadStatus to show, and getBounds frames
 * the camera on it. All state is static and shared, and the click listener and the complex adapter
 * keep the map objects they found when set up, so the map setters must run before those setups to
 * be seen by them.
 */
package bg.api.lima.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bg.api.lima.R;
import bg.api.lima.classes.Directions;
import bg.api.lima.classes.RoadStatus;
import bg.api.lima.classes.Singleton;
import bg.api.lima.classes.Ticket;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.ocpsoft.prettytime.PrettyTime;

public class MapUtils {
    private static final int POLYGON_COLOR_RED = 0x7FFF0000;
    /**
     * ARGB value with alpha 0x7F, about half opaque, green; it colours detour polylines.
     */
    private static final int POLYGON_COLOR_GREEN = 0x7F00FF00;
    /**
     * Each marker maps to a one-entry map holding the polyline it was placed on and that
     * polyline's RoadStatus; only the first polyline of each RoadStatus gets an entry here.
     */
    private static HashMap<Marker, HashMap<Polyline, RoadStatus>> markerPolyDirectionsHashMap = new HashMap<>();
    /**
     * Every road-status polyline drawn, with or without a marker, mapped to its RoadStatus; the
     * click listener scans this map to match taps.
     */
    private static HashMap<Polyline, RoadStatus> polylineRoadStatusHashMap = new HashMap<>();

    /**
     * Colour of road-status polylines; it stays 0, a fully transparent ARGB value, until
     * setPolyLineColorRed is called.
     */
    private static int polyLineColorRed;

    /**
     * Polyline last matched by a tap or chosen by an info window adapter; null means nothing is
     * selected, and getBounds then returns null.
     */
    private static Polyline activePolyline;

    /**
     * Ticket for each ticket marker, read by the complex info window adapter to decide whether a
     * marker shows a ticket or a road status.
     */
    private static HashMap<Marker, Ticket> markerTicketHashMap = new HashMap<>();

    private static HashMap<Directions, Polyline> directionsPolylineHashMap = new HashMap<>();

    /**
     * Replaces the reference rather than merging entries; setUpMapComplexInfoWindow keeps the
     * reference it sees at setup, so call this first.
     */
    public static void setMarkerTicketHashMap(HashMap<Marker, Ticket> markerTicketHashMap) {
        MapUtils.markerTicketHashMap = markerTicketHashMap;
    }

    public static void setPolyLineColorRed(int polyLineColorRed) {
        MapUtils.polyLineColorRed = polyLineColorRed;
    }

    /**
     * Swaps the whole marker map; the click listener and complex adapter keep the map present when
     * they were set up, while setUpMapInfoWindow reads this field on every call.
     */
    public static void setMarkerPolyDirectionsHashMap(HashMap<Marker, HashMap<Polyline, RoadStatus>> markerPolyDirectionsHashMap) {
        MapUtils.markerPolyDirectionsHashMap = markerPolyDirectionsHashMap;
    }

    /**
     * Returns the live map, so callers that clear or edit it change what the listener and adapters
     * see.
     */
    public static HashMap<Marker, HashMap<Polyline, RoadStatus>> getMarkerPolyDirectionsHashMap() {
        return markerPolyDirectionsHashMap;
    }

    public static void setPolylineRoadStatusHashMap(HashMap<Polyline, RoadStatus> polylineRoadStatusHashMap) {
        MapUtils.polylineRoadStatusHashMap = polylineRoadStatusHashMap;
    }

    public static HashMap<Polyline, RoadStatus> getPolylineRoadStatusHashMap() {
        return polylineRoadStatusHashMap;
    }

    /**
     * Each inner list of decoded coordinates becomes one polyline, and each inner list must hold
     * at least one point for the marker lookup. Detour lists are drawn as green polylines beneath
     * the road-status lines.
     */
    public static void drawCoordinatesOnMap(final RoadStatus roadStatus, final GoogleMap mMap) {
        final List<List<LatLng>> coords = roadStatus.getDecodedCoordinates();
        List<List<LatLng>> detourCoords = roadStatus.getDecodedDetourCoordinates();
        roadStatus.getCoordinates_type().equals("polygon");

        // With no map or no coordinates nothing is drawn, including any detour lines.
        if (mMap != null && coords != null && coords.size() > 0) {

                BitmapDescriptor bitmapDescriptor=BitmapDescriptorFactory.fromResource(R.drawable.ticketpin_default);
                Marker marker = null;

                for (List<LatLng> pline : coords) {
                    // Points are copied into a fresh list that also serves for the marker's
                    // midpoint lookup.
                    List<LatLng> coordinates = new ArrayList<>();
                    PolylineOptions lineOptions = new PolylineOptions();
                    for (LatLng loc : pline) {
                        coordinates.add(loc);
                    }
                    lineOptions.addAll(coordinates);
                    lineOptions.width(10);
                    lineOptions.color(polyLineColorRed);
                    // z 100 keeps road-status lines above detours at z 10, and stays below the
                    // 1000000 limit the click listener uses to accept a polyline.
                    lineOptions.zIndex(100f);

                    Polyline polyline = mMap.addPolyline(lineOptions);
                    // A new one-entry map per polyline, so the marker map can tie a marker to
                    // exactly one line.
                    HashMap<Polyline, RoadStatus> map = new HashMap<>();
                    map.put(polyline, roadStatus);
                    // only the first polyline gets a marker, placed at its middle point
                    if (marker==null){
                        // The marker sits at index size/2: with 5 points that is index 2, the
                        // middle one, and with 4 points it is also index 2, the third point.
                        marker = mMap.addMarker(new MarkerOptions().position(coordinates.get(coordinates.size()/2))
                                .icon(bitmapDescriptor)
                                .anchor(0.5f,0.5f)

                        );
                        // Later polylines of the same RoadStatus are never added here, so tapping
                        // them selects the line but finds no marker to open.
                        markerPolyDirectionsHashMap.put(marker, map);
                    }
                    // Every polyline is registered for tap matching, whether or not it received a
                    // marker.
                    polylineRoadStatusHashMap.putAll(map);

                }

            if (detourCoords != null) {
            for (List<LatLng> pline : detourCoords) {

                List<LatLng> coordinates = new ArrayList<>();

                if (detourCoords != null && detourCoords.size() > 0) {
                    for (LatLng loc : pline) {
                        coordinates.add(loc);
                    }
                    PolylineOptions lineOptions = new PolylineOptions();
                    lineOptions.addAll(coordinates);
                    lineOptions.width(10);
                    lineOptions.color(POLYGON_COLOR_GREEN);
                    lineOptions.zIndex(10f);

                    // Detour polylines go into no map, so taps on them match nothing and they
                    // never become activePolyline.
                    mMap.addPolyline(lineOptions);
                }
            }
            }
        }
    }

    /**
     * Lets callers pick the polyline that getBounds and the adapters will use before an info
     * window opens.
     */
    public static void setActivePolyline(Polyline activePolyline) {
        MapUtils.activePolyline = activePolyline;
    }

    /**
     * The tolerance is passed unchanged to PolyUtil.isLocationOnPath along with geodesic false.
     */
    public static void setMapPolyLineOnClickListener(final GoogleMap mMap, final double polylineClickTolerance) {
        if (mMap != null) {
            // Same objects as the static fields at this moment, not copies; later edits to these
            // maps are seen, but later setter calls are not.
            final HashMap<Polyline, RoadStatus> polylineRoadStatusHashMapCopy = polylineRoadStatusHashMap;
            final HashMap<Marker, HashMap<Polyline, RoadStatus>> markerPolyDirectionsHashMapCopy = markerPolyDirectionsHashMap;

            mMap.setOnMapClickListener(null);
            mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                private Map.Entry<Polyline, RoadStatus> activeEntry;

                @Override
                public void onMapClick(LatLng latLng) {
                    // Cleared on every tap, so a tap away from all lines deselects and no info
                    // window is opened.
                    activePolyline = null;
                    activeEntry = null;

                    // The loop does not stop at the first hit: when several polylines lie within
                    // tolerance, the last one in HashMap order wins, and that order is
                    // unspecified.
                    for (Map.Entry<Polyline, RoadStatus> entry : polylineRoadStatusHashMapCopy.entrySet()) {
                        Polyline cPolyline = entry.getKey();
                        // Lines with a z-index of 1000000 or more are never selectable by tapping.
                        if (PolyUtil.isLocationOnPath(latLng, cPolyline.getPoints(), false, polylineClickTolerance) && cPolyline.getZIndex() < 1000000) {
                            activeEntry = entry;
                            activePolyline = cPolyline;
                        }
                    }
                    if (activeEntry != null) {
                        // The marker whose map contains the tapped polyline is opened, and
                        // showInfoWindow in turn calls the installed adapter, which reads
                        // activePolyline.
                        for (Map.Entry<Marker, HashMap<Polyline, RoadStatus>> entry : markerPolyDirectionsHashMapCopy.entrySet()) {
                            if (entry.getValue().keySet().contains(activePolyline)) {
                                entry.getKey().showInfoWindow();
                                break;
                            }
                        }
                    }

                }
            });
        }
    }

    /**
     * context is cast to Activity to inflate the layout, so it must be one. The static marker map
     * is read at each call rather than captured.
     */
    public static void setUpMapInfoWindow(final GoogleMap mMap, final Resources res, final Context context) {
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                HashMap<Polyline, RoadStatus> hashMap = markerPolyDirectionsHashMap.get(marker);
                // A direct marker tap while activePolyline belongs to another marker gives null
                // here, so the code falls back to this marker's only entry and makes its polyline
                // active.
                RoadStatus roadStatus = activePolyline != null && hashMap != null ? hashMap.get(activePolyline) : null;
                if (roadStatus == null && hashMap != null) {
                    Iterator<Map.Entry<Polyline, RoadStatus>> iterator = hashMap.entrySet().iterator();
                    if (iterator.hasNext()) {
                        Map.Entry<Polyline, RoadStatus> entry = iterator.next();
                        roadStatus = entry.getValue();
                        activePolyline = entry.getKey();
                    }
                }
                if (roadStatus != null) {
                    View v = ((Activity) context).getLayoutInflater()
                            .inflate(R.layout.road_status_map_info_window, null);

                    TextView roadStatusTitle = (TextView) v.findViewById(R.id.roadStatusTitle);
                    TextView roadStatusDescription = (TextView) v.findViewById(R.id.roadStatusDescription);
                    TextView roadStatusSummary = (TextView) v.findViewById(R.id.roadStatusSummary);
                    TextView roadStatusStatusText = (TextView) v.findViewById(R.id.roadStatusStatusText);
                    roadStatusTitle.setText(roadStatus.getTitle());
                    roadStatusDescription.setText(roadStatus.getDescription());
                    String appliesToString = RoadStatusUtils.getAppliesToString(res, roadStatus);
                    roadStatusSummary.setText(appliesToString);

                    String statusText = roadStatus.getStatusText();
                    // The detour suffix is added only to the shown text, so the colour check below
                    // tests the raw status text.
                    statusText = roadStatus.hasDetour() ? statusText + " " + res.getString(R.string.with_detour) : statusText;

                    roadStatusStatusText.setText(statusText);
                    // A raw status text equal to this literal turns red; any other value,
                    // including null-safe mismatches, turns green.
                    if (roadStatus.getStatusText().equals("Затворен")) {
                        roadStatusStatusText.setTextColor(res.getColor(R.color.roads_status_red_color));
                    } else {
                        roadStatusStatusText.setTextColor(res.getColor(R.color.roads_status_green_color));
                    }

                    //adjust info window display parameters based down existing values
                    int width = Singleton.getInstance().getScreenWidth() * 55 / 100;
                    //adjust parent layout
                    RelativeLayout infoWindow = (RelativeLayout) v.findViewById(R.id.infoWindow);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) infoWindow.getLayoutParams();
                    params.width = width;
                    int leftMargin = (width * 25) / 100;
                    params.leftMargin = leftMargin;
                    infoWindow.setLayoutParams(params);
                    infoWindow.requestLayout();

                    //adjust child layout
                    ImageView cautionIcon = (ImageView) v.findViewById(R.id.cautionIcon);
                    BitmapFactory.Options dimensions = new BitmapFactory.Options();
                    // Only the icon's dimensions are decoded, without allocating its bitmap, to
                    // get its pixel width.
                    dimensions.inJustDecodeBounds = true;
                    BitmapFactory.decodeResource(res, R.drawable.info_window_alert_icon, dimensions);
                    int iconWidth = dimensions.outWidth;

                    RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) cautionIcon.getLayoutParams();
                    // Centres the icon inside the left margin, for example (148 - 48) / 2 = 50; an
                    // icon wider than the margin gives a negative margin.
                    leftMargin = (leftMargin - iconWidth) / 2;
                    params2.leftMargin = leftMargin;

                    //compute bounds
                    LatLngBounds bounds = getBounds();
                    if (bounds != null) {
                        // The camera moves on every render of the window, jumping to the active
                        // line's bounds padded by a fifth of the screen height, or animating to
                        // the marker at zoom 6.75.
                        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, Singleton.getInstance().getScreenHeight() / 5));
                    } else {
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 6.75f));
                    }
                    return v;
                }
                // Returning null here and from getInfoContents makes the map fall back to its
                // default info window for markers with no road status.
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        });
    }

    /**
     * Ticket markers are checked first and road-status markers second. Both maps are taken by
     * reference now, so they must be set beforehand.
     */
    public static void setUpMapComplexInfoWindow(final GoogleMap mMap, final Resources res, final Context context) {

        final HashMap<Marker, HashMap<Polyline, RoadStatus>> markerPolyDirectionsHashMapCopy = markerPolyDirectionsHashMap;

        final HashMap<Marker, Ticket> markerTicketHashMapCopy = markerTicketHashMap;

        if (mMap != null) {
            mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(Marker marker) {

                    View v = null;
                    Ticket ticket = markerTicketHashMapCopy.get(marker);

                    // A null ticket yields a null view, which is the signal to try the road-status
                    // window.
                    v = setUpTicketInfoWindow(ticket);

                    if (v == null) {
                        HashMap<Polyline, RoadStatus> hashMap = markerPolyDirectionsHashMapCopy.get(marker);
                        v = setUpRoadStatusInfoWindow(hashMap, mMap, marker);
                    }
                    else {

                        // Ticket windows zoom closely, to level 15, on the marker instead of
                        // framing a polyline.
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 15f));
                    }

                    return v;
                }

                @Override
                public View getInfoContents(Marker marker) {
                    return null;
                }

                private View setUpRoadStatusInfoWindow(HashMap<Polyline, RoadStatus> hashMap, GoogleMap mMap, Marker marker) {

                    // Same selection as the plain adapter: the active polyline if this marker owns
                    // it, otherwise the marker's single entry, which also becomes active.
                    RoadStatus roadStatus = activePolyline != null && hashMap != null ? hashMap.get(activePolyline) : null;
                    if (roadStatus == null && hashMap != null) {
                        Iterator<Map.Entry<Polyline, RoadStatus>> iterator = hashMap.entrySet().iterator();
                        if (iterator.hasNext()) {
                            Map.Entry<Polyline, RoadStatus> entry = iterator.next();
                            roadStatus = entry.getValue();
                            activePolyline = entry.getKey();
                        }
                    }
                    //compute bounds
                    LatLngBounds bounds = getBounds();
                    // This camera move runs before the null check, so a marker with no road status
                    // still moves the camera, to a previously active line or to the marker at zoom
                    // 6.75.
                    if (bounds != null) {
                        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, Singleton.getInstance().getScreenHeight() / 5));
                    } else {
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 6.75f));
                    }

                    if (roadStatus != null) {
                        View v = ((Activity) context).getLayoutInflater()
                                .inflate(R.layout.road_status_map_info_window, null);

                        TextView roadStatusTitle = (TextView) v.findViewById(R.id.roadStatusTitle);
                        TextView roadStatusDescription = (TextView) v.findViewById(R.id.roadStatusDescription);
                        TextView roadStatusStatusText = (TextView) v.findViewById(R.id.roadStatusStatusText);
                        TextView roadStatusSummary = (TextView) v.findViewById(R.id.roadStatusSummary);
                        roadStatusTitle.setText(roadStatus.getTitle());
                        roadStatusDescription.setText(roadStatus.getDescription());

                        String statusMsg = roadStatus.getStatusText();
                        statusMsg = roadStatus.hasDetour() ? statusMsg + " " + res.getString(R.string.with_detour) : statusMsg;

                        roadStatusStatusText.setText(statusMsg);
                        // Compares the raw status text, not statusMsg with the detour suffix, so a
                        // detour does not change the colour.
                        if (roadStatus.getStatusText().equals("Затворен")) {
                            roadStatusStatusText.setTextColor(res.getColor(R.color.roads_status_red_color));
                        } else {
                            roadStatusStatusText.setTextColor(res.getColor(R.color.roads_status_green_color));
                        }

                        String appliesToString = RoadStatusUtils.getAppliesToString(res, roadStatus);

                        roadStatusSummary.setText(appliesToString);

                        //adjust info window display parameters based down existing values
                        int width = Singleton.getInstance().getScreenWidth() * 55 / 100;
                        //adjust parent layout
                        RelativeLayout infoWindow = (RelativeLayout) v.findViewById(R.id.infoWindow);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) infoWindow.getLayoutParams();
                        params.width = width;
                        int leftMargin = (width * 25) / 100;
                        params.leftMargin = leftMargin;
                        infoWindow.setLayoutParams(params);
                        infoWindow.requestLayout();

                        //adjust child layout
                        ImageView cautionIcon = (ImageView) v.findViewById(R.id.cautionIcon);
                        BitmapFactory.Options dimensions = new BitmapFactory.Options();
                        dimensions.inJustDecodeBounds = true;
                        BitmapFactory.decodeResource(res, R.drawable.info_window_alert_icon, dimensions);
                        int iconWidth = dimensions.outWidth;

                        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) cautionIcon.getLayoutParams();
                        leftMargin = (leftMargin - iconWidth) / 2;
                        params2.leftMargin = leftMargin;

                        return v;
                    }

                    return null;
                }

                // Returns null for a null ticket, which makes getInfoWindow fall through to the
                // road-status window.
                private View setUpTicketInfoWindow(Ticket ticket) {
                    if (ticket != null) {
                        View v = ((Activity) context).getLayoutInflater()
                                .inflate(R.layout.ticket_map_info_window, null);

                        TextView ticketTitle = (TextView) v.findViewById(R.id.ticketTitle);
                        TextView ticketDescription = (TextView) v.findViewById(R.id.ticketDescription);
                        TextView ticketTimeAgo = (TextView) v.findViewById(R.id.ticketTimeAgo);
                        ImageView ticketConfirmedIcon = (ImageView) v.findViewById(R.id.ticketConfirmedIcon);
                        ImageView ticketBlockedIcon = (ImageView) v.findViewById(R.id.ticketBlockedIcon);

                        // Status 1 hides both icons, 2 shows only the confirmed icon and 3 only
                        // the blocked one; any other value leaves the layout's default visibility.
                        switch (ticket.getConfirmed_status()) {
                            case 1: {
                                ticketConfirmedIcon.setVisibility(View.INVISIBLE);
                                ticketBlockedIcon.setVisibility(View.INVISIBLE);
                                break;
                            }
                            case 2: {
                                ticketConfirmedIcon.setVisibility(View.VISIBLE);
                                ticketBlockedIcon.setVisibility(View.INVISIBLE);
                                break;
                            }
                            case 3: {
                                ticketConfirmedIcon.setVisibility(View.INVISIBLE);
                                ticketBlockedIcon.setVisibility(View.VISIBLE);
                                break;
                            }
                        }

                        ticketTitle.setText(ticket.getTitle());
                        ticketDescription.setText(ticket.getDescription());

                        // Formats the ticket time as relative text in the Bulgarian locale.
                        PrettyTime p = new PrettyTime(new Locale("bg"));
                        // The timestamp is treated as seconds; 1000L makes the product long, so
                        // 1,700,000,000 becomes 1,700,000,000,000 ms without int overflow.
                        String ago = p.format(new Date(ticket.getTimestamp() * 1000L));
                        ticketTimeAgo.setText(ago);

                        // Same width and margin rule as the road-status windows, so both window
                        // types line up.
                        int width = Singleton.getInstance().getScreenWidth() * 55 / 100;
                        //adjust parent layout
                        RelativeLayout infoWindow = (RelativeLayout) v.findViewById(R.id.infoWindow);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) infoWindow.getLayoutParams();
                        params.width = width;
                        int leftMargin = (width * 25) / 100;
                        params.leftMargin = leftMargin;
                        infoWindow.setLayoutParams(params);

                        //adjust child layout
                        ImageView cautionIcon = (ImageView) v.findViewById(R.id.cautionIcon);
                        BitmapFactory.Options dimensions = new BitmapFactory.Options();
                        dimensions.inJustDecodeBounds = true;
                        BitmapFactory.decodeResource(res, R.drawable.info_window_alert_icon, dimensions);
                        int iconWidth = dimensions.outWidth;

                        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) cautionIcon.getLayoutParams();
                        leftMargin = (leftMargin - iconWidth) / 2;
                        params2.leftMargin = leftMargin;

                        return v;
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Returns null when no polyline is active. An active polyline must have at least one point,
     * because LatLngBounds.Builder.build throws when nothing was included.
     */
    public static LatLngBounds getBounds() {

        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        // The static field is read once, so a selection change mid-loop does not mix two
        // polylines.
        final Polyline cPolyline = MapUtils.activePolyline;
        LatLngBounds bounds = null;


        if (cPolyline != null) {
            for (LatLng point : cPolyline.getPoints()) {
                boundsBuilder.include(point);
            }

            bounds = boundsBuilder.build();
            return bounds;
        }
        return null;
    }
}
