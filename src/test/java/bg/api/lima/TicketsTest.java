/*
 * Drives the road-problem ticket screens against the in-process LimaServer and the closures held
 * by Hydra. It covers home and drawer navigation, the public map's pins, closure lines and filter
 * menu, My tickets, the report flow and one ticket's info, comments, photos and settings tabs.
 * Tests seed server state directly under the LimaServer class lock, drive views and the main
 * looper, then read markers, toasts, started intents and the server maps. The map filters on
 * TicketsMapFragment are static, so freshFilters resets them before each test and again after
 * freshProcess. Helpers such as ticketScreen, report, chooseTicketPoint and addPhoto hold the
 * click and looper order the screens need.
 */
package bg.api.lima;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import backend.Hydra;
import backend.LimaServer;
import bg.api.lima.activities.AccidentDetectionActivity;
import bg.api.lima.activities.CurrentInformation;
import bg.api.lima.activities.Home;
import bg.api.lima.activities.MyCarActivity;
import bg.api.lima.activities.MyTicketsList;
import bg.api.lima.activities.Profile;
import bg.api.lima.activities.SettingsActivity;
import bg.api.lima.activities.SubmitHelp;
import bg.api.lima.activities.TicketActivity;
import bg.api.lima.activities.Tickets;
import bg.api.lima.classes.MapPosition;
import bg.api.lima.classes.Singleton;
import bg.api.lima.classes.Ticket;
import bg.api.lima.fragments.NavDrawerFragment;
import bg.api.lima.fragments.TicketInfoFragment;
import bg.api.lima.fragments.TicketsMapFragment;
import bg.api.lima.materialtabs.MaterialTab;
import bg.api.lima.utils.Constants;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Road problem tickets (issue 7): home, public map, my tickets, reporting, and one ticket's four tabs. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TicketsTest.MediaBitmaps.class)
public class TicketsTest extends AppTest {

    /** Reads the picture a camera saved, as the device does (Robolectric's own gives a blank one). */
    @Implements(MediaStore.Images.Media.class)
    public static class MediaBitmaps {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            // try-with-resources closes the stream. decodeStream returns null if the bytes are not
            // an image.
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /** The tickets filter as the app starts it. */
    private static final boolean SHOW_TICKETS = TicketsMapFragment.SHOW_TICKETS;

    /** The map filters are static too: as a new process has them. The device has a media store. */
    @Before
    public void freshFilters() {
        // The filter menu flips these fields, and they outlive each test, so each is restored to
        // the value a new process has.
        TicketsMapFragment.SHOW_ROAD_STATUS_MAP = true;
        // The value is taken from the field as the class first loaded, not written here as a
        // literal.
        TicketsMapFragment.SHOW_TICKETS = SHOW_TICKETS;
        TicketsMapFragment.SHOW_ACCIDENT_TICKETS = true;
        TicketsMapFragment.ENABLE_TRAFFIC_LAYER = true;
        // The filter test below switches the mode to TRUCK and then expects that choice to survive
        // a new process.
        TicketsMapFragment.ACTIVE_DRIVING_MODE = Constants.DRIVING_MODE.CAR;
        // Registers MediaScanner as the provider for MediaStore.AUTHORITY, so the app's
        // media-store requests resolve in the test.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
    }

    @Test
    public void homeButtonsOpenTheirScreens() throws Exception {
        loggedIn("0888123456");
        Activity home = launch();
        // Each pair is a home button id and the exact screen class it must open.
        Object[][] buttons = {{R.id.viewMap, Tickets.class}, {R.id.submitTicket, SubmitHelp.class},
                {R.id.myTickets, MyTicketsList.class}, {R.id.myProfile, Profile.class}, {R.id.myCar, MyCarActivity.class},
                {R.id.settings, SettingsActivity.class}, {R.id.currentInfo, CurrentInformation.class},
                {R.id.safeMode, AccidentDetectionActivity.class}};
        for (Object[] b : buttons) {
            // The comparison is on the exact class, so a subclass of the expected screen would
            // fail it.
            assertEquals(b[1], open(home, (Integer) b[0]).getClass());
        }
    }

    @Test
    public void publicMapDrawsTicketsByStatusAndClosuresAndKeepsItsFilters() throws Exception {
        // A second account owns three tickets, so they appear as other people's tickets on the
        // public map.
        String other = register(newEmail(), "secret1", null).getString("user_token");
        int open = addTicket(other, "Дупка на пътя", 42.101, 23.101);
        int closed = addTicket(other, "Паднало дърво", 42.102, 23.102);
        int accident = addTicket(other, "Катастрофа", 42.103, 23.103);
        addTicket(loggedIn("0888123456"), "Моят сигнал", 42.104, 23.104);
        synchronized (LimaServer.class) {
            // Status 3 must give the default pin. The accident category must give the same orange
            // pin as an open ticket.
            LimaServer.tickets.get(closed).status = 3;
            LimaServer.tickets.get(accident).category = Constants.TICKETS_ACCIDENT_CATEGORY_ID;
        }
        Activity map = open(home(), R.id.viewMap);
        GoogleMap g = map(map);
        assertEquals(R.drawable.ticketpin_orange, icon(g, 42.103, 23.103));
        assertEquals(R.drawable.ticketpin_orange, icon(g, 42.101, 23.101));
        assertEquals(R.drawable.ticketpin_default, icon(g, 42.102, 23.102));
        // The logged-in user's own ticket shows the pending pin instead of the public status
        // colours.
        assertEquals(R.drawable.ticketpin_pending, icon(g, 42.104, 23.104));
        // In car mode the red lines start exactly where the server's closures flagged for vehicles
        // start.
        assertEquals(closures("is_closed_for_vehicles"), redLines(map, g));
        assertTrue(g.isTrafficEnabled());

        // Clicking the marker shows its info window with the title. Clicking that window opens
        // TicketActivity and stores the ticket in Singleton as the selected one.
        g.clickMarker(marker(g, 42.101, 23.101));
        assertNotNull(find(map.getWindow().getDecorView(), "Дупка на пътя"));
        g.clickInfoWindow();
        assertEquals(TicketActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        assertEquals(open, Singleton.getInstance().getSelectedTicket().getId());

        // The menu is expanded, four filters are flipped, and a tap on the overlay closes it
        // again.
        map.findViewById(R.id.fab_expand_menu_button).performClick();
        for (int filter : new int[]{R.id.ticketsFilter, R.id.accidentTicketsFilter, R.id.drivingModeFilter, R.id.trafficLayerFilter}) {
            map.findViewById(filter).performClick();
        }
        map.findViewById(R.id.mapOverlay).performClick();
        // A 0 means no marker is left there: open tickets and accidents are hidden. Truck mode now
        // draws the truck closures, and traffic is off.
        assertEquals(0, icon(g, 42.101, 23.101));
        assertEquals(0, icon(g, 42.103, 23.103));
        assertEquals(closures("is_closed_for_trucks"), redLines(map, g));
        assertFalse(g.isTrafficEnabled());
        map.findViewById(R.id.fab_expand_menu_button).performClick();
        // Turning road status off removes every red line, which shows redLines sees only closure
        // lines.
        map.findViewById(R.id.roadStatusFilter).performClick();
        map.findViewById(R.id.fab_expand_menu_button).performClick();
        assertTrue(redLines(map, g).isEmpty());

        // freshFilters puts ACTIVE_DRIVING_MODE back to CAR, yet TRUCK is read after the map
        // opens. So the screen reloads the mode, the hidden tickets and traffic off from storage,
        // not from the statics.
        freshProcess();
        freshFilters();
        map = open(home(), R.id.viewMap);
        g = map(map);
        assertEquals(0, icon(g, 42.101, 23.101));
        assertEquals(0, icon(g, 42.103, 23.103));
        assertEquals(Constants.DRIVING_MODE.TRUCK, TicketsMapFragment.ACTIVE_DRIVING_MODE);
        assertFalse(g.isTrafficEnabled());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void drawerItemsOpenTheirScreens() throws Exception {
        loggedIn("0888123456");
        Activity map = open(home(), R.id.viewMap);
        NavDrawerFragment drawer = (NavDrawerFragment) map.getFragmentManager().findFragmentById(R.id.fragment_drawer);
        RecyclerView items = drawer.getDrawerList();
        // The drawer list is 85% of the screen width in integer arithmetic; for example, a 720 px
        // screen gives 85 * 720 / 100 = 612.
        assertEquals(85 * map.getResources().getDisplayMetrics().widthPixels / 100, items.getLayoutParams().width);
        // Listed in adapter-position order, so index i must open screens[i].
        Class<?>[] screens = {Profile.class, Home.class, AccidentDetectionActivity.class, CurrentInformation.class,
                Tickets.class, SubmitHelp.class, MyTicketsList.class, MyCarActivity.class, SettingsActivity.class};
        for (int i = 0; i < screens.length; i++) {
            items.findViewHolderForAdapterPosition(i).itemView.performClick();
            // Navigation from the drawer is posted, so the looper runs before the started intent
            // is read.
            shadowOf(getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            assertEquals(screens[i].getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void myTicketsListsOwnTicketsOpensOneAndShowsThemOnTheMap() throws Exception {
        String me = loggedIn("0888123456");
        int mine = addTicket(me, "Моята дупка", 42.201, 23.201);
        // Another account's ticket is added so the list can be shown to hold only the user's own.
        addTicket(register(newEmail(), "secret1", null).getString("user_token"), "Чужд сигнал", 42.202, 23.202);
        synchronized (LimaServer.class) {
            // Status 2 must show the in-progress text in the row and the default pin on the map
            // below.
            LimaServer.tickets.get(mine).status = 2;
        }
        Activity list = open(home(), R.id.myTickets);
        ListView rows = (ListView) list.findViewById(R.id.ticketsListView);
        assertEquals(1, rows.getAdapter().getCount());
        // A null convertView makes the adapter inflate a fresh row to inspect.
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Моята дупка", text(row, R.id.singleTicketTitle));
        assertEquals(list.getString(R.string.ticket_status_in_progress), text(row, R.id.ticketStatusText));
        shadowOf(rows).performItemClick(0);
        assertEquals(TicketActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertEquals(mine, Singleton.getInstance().getSelectedTicket().getId());

        // The toolbar's right button opens the map without display_public_tickets, so only the
        // user's own ticket is pinned there.
        Activity map = open(list, R.id.toolbarButtonRight);
        assertFalse(map.getIntent().hasExtra("display_public_tickets"));
        assertEquals(R.drawable.ticketpin_default, icon(map(map), 42.201, 23.201));
        assertEquals(0, icon(map(map), 42.202, 23.202));
    }

    @Test
    public void reportARoadProblemWithAPhoto() throws Exception {
        String me = loggedIn("0888123456");
        // Home's submit button leads to a screen whose own submitTicket button opens the map with
        // the form.
        Activity map = open(open(home(), R.id.submitTicket), R.id.submitTicket);
        chooseTicketPoint(map, 42.301, 23.301);
        type(map, R.id.ticketTitle, "Липсващ капак");
        type(map, R.id.ticketDescription, "На кръстовището");
        map.findViewById(R.id.takePhotoBtn).performClick();
        // The camera launch goes to both recorded lists. Taking it from the plain list too keeps
        // follow below from opening the camera intent.
        ShadowActivity.IntentForResult camera = shadowOf(map).getNextStartedActivityForResult();
        shadowOf(map).getNextStartedActivity();
        // The app chooses the output file, so the test writes a blue JPEG there as a camera would.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(new File(output.getPath()))) {
            out.write(photo(Color.BLUE));
        }
        shadowOf(map).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        shadowOf(getMainLooper()).idle();
        // The send button in the form container moves on to the review step, which has its own
        // send button.
        map.findViewById(R.id.submitTicketContainer).findViewById(R.id.sendTicketBtn).performClick();
        shadowOf(getMainLooper()).idle();

        Bitmap pin = marker(map(map), 42.301, 23.301).getIcon().bitmap;
        // A bounding box of the bluish pixels. Mins start at the size and maxes at -1, so finding
        // no match leaves min above max and the assert fails.
        int minX = pin.getWidth(), minY = pin.getHeight(), maxX = -1, maxY = -1;
        for (int x = 0; x < pin.getWidth(); x++) {
            for (int y = 0; y < pin.getHeight(); y++) {
                int p = pin.getPixel(x, y);
                // Loose thresholds allow for JPEG and scaling changes to the pure blue.
                if (Color.blue(p) > 180 && Color.red(p) < 80) {
                    minX = Math.min(minX, x); maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y); maxY = Math.max(maxY, y);
                }
            }
        }
        // The strict inequalities require at least one non-photo pixel on every side, so the photo
        // sits inside the pin frame.
        assertTrue("photo inside the pin", 0 < minX && minX < maxX && maxX < pin.getWidth() - 1 && 0 < minY && minY < maxY && maxY < pin.getHeight() - 1);
        // A horizontally centred box has minX + maxX equal to width - 1; for example, width 100
        // with a box from 20 to 79 gives 99. Two pixels of slack are allowed.
        assertEquals(pin.getWidth() - 1, minX + maxX, 2);

        // Subscribe-all is chosen before the final send, and it is checked later as level 3 on the
        // server.
        map.findViewById(R.id.subscribeForTicketAll).performClick();
        map.findViewById(R.id.reviewTicketContainer).findViewById(R.id.sendTicketBtn).performClick();
        Activity done = follow(map);
        assertEquals(View.VISIBLE, done.findViewById(R.id.submitTicketSuccess).getVisibility());
        synchronized (LimaServer.class) {
            // Tickets are read at key size(), which is the newest id when ids run from 1 without
            // gaps.
            LimaServer.Ticket t = LimaServer.tickets.get(LimaServer.tickets.size());
            assertEquals("Липсващ капак", t.title);
            assertEquals("На кръстовището", t.description);
            assertEquals(42.301, t.lat, 1e-9);
            assertEquals(1, t.photos.size());
            // The subscriptions map goes from ticket id to a map from the session's user to the
            // level.
            assertEquals(Integer.valueOf(3), LimaServer.subscriptions.get(t.id).get(LimaServer.sessions.get(me)));
        }
        // The list must show the new ticket, and its row shows the latest-photo view because a
        // photo was sent.
        refresh();
        ListView rows = (ListView) open(home(), R.id.myTickets).findViewById(R.id.ticketsListView);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("Липсващ капак", ((Ticket) rows.getAdapter().getItem(0)).getTitle());
        assertEquals(View.VISIBLE, rows.getAdapter().getView(0, null, rows).findViewById(R.id.ticketLatestPhotoOrComment).getVisibility());
    }

    @Test
    public void aReportedTicketShowsOnTheSuccessMapOfANewInstall() throws Exception {
        loggedIn("0888123456");
        Activity done = report("Счупен мантинел", 42.311, 23.311).get();
        // On the success map of a fresh report, the user's own new ticket shows the pending pin.
        assertEquals(R.drawable.ticketpin_pending, icon(map(done), 42.311, 23.311));
    }

    @Test
    public void aTicketJustReportedTakesAComment() throws Exception {
        loggedIn("0888123456");
        report("Счупен светофар", 42.321, 23.321);
        // A fresh launch() opens My tickets, and the just-reported ticket is its only row.
        TicketActivity screen = firstOf(open(launch(), R.id.myTickets)).get();
        // The second tab is Comments, as the title order in viewATicket shows.
        tap(((ViewGroup) screen.findViewById(R.id.tabHost)).getChildAt(1));
        type(screen, R.id.chatText, "Още не работи");
        screen.findViewById(R.id.buttonSend).performClick();
        ListView comments = (ListView) screen.findViewById(R.id.ticketCommentsList);
        // Header views are subtracted, so only comment rows are counted.
        assertEquals(1, comments.getAdapter().getCount() - comments.getHeaderViewsCount());
    }

    @Test
    public void aNewReportOutlivesLeavingTheSuccessMapButNotTheProcess() throws Exception {
        loggedIn("0888123456");
        ActivityController<Tickets> controller = report("Паднал знак", 42.331, 23.331);
        Activity done = controller.get();
        // A second point is picked on the success map, which opens the report form there.
        chooseTicketPoint(done, 42.332, 23.332);
        // A full stop and restart of the screen must keep the open form.
        controller.pause().stop().restart().start().resume();
        shadowOf(getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertNotNull(done.findViewById(R.id.takePhotoBtn));

        // After restart() the same screen resumes, and the form is still shown. Its chosen point
        // is gone, so asking for a photo gives the missing-marker toast.
        restart();
        controller.pause().stop().restart().start().resume();
        type(done, R.id.ticketTitle, "Паднал знак");
        done.findViewById(R.id.takePhotoBtn).performClick();
        assertEquals(done.getString(R.string.submit_ticket_marker_missing_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aReportTheServerRefusesComesBackToTheForm() throws Exception {
        loggedIn("0888123456");
        Activity map = open(home(), R.id.viewMap);
        chooseTicketPoint(map, 42.341, 23.341);
        // A single space is not empty, so the form moves on to review, and the refusal must come
        // back from the server.
        type(map, R.id.ticketTitle, " ");
        map.findViewById(R.id.sendTicketBtn).performClick();
        shadowOf(getMainLooper()).idle();
        View send = map.findViewById(R.id.reviewTicketContainer).findViewById(R.id.sendTicketBtn);
        send.performClick();
        shadowOf(getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals("Въведете заглавие на сигнала.", ShadowToast.getTextOfLatestToast());
        // After the refusal the send button is enabled again and the overlay is hidden, so the
        // user can retry.
        assertTrue(send.isEnabled());
        assertEquals(View.GONE, map.findViewById(R.id.overlay).getVisibility());
    }

    @Test
    public void reportNeedsAPointAndATitleAndCancelStopsIt() throws Exception {
        loggedIn("0888123456");
        Activity map = open(home(), R.id.viewMap);
        // Asking for a ticket before any point is chosen only shows a toast, and no form opens.
        map.findViewById(R.id.submitSignal).performClick();
        shadowOf(getMainLooper()).idle();
        clickText(map, map.getString(R.string.action_sheet_ticket));
        assertEquals(map.getString(R.string.select_ticket_position), ShadowToast.getTextOfLatestToast());
        assertNull(map.findViewById(R.id.takePhotoBtn));

        chooseTicketPoint(map, 42.4, 23.4);
        int before = ticketCount();
        // With no title, the review step never opens, so its subscribe control is absent.
        map.findViewById(R.id.sendTicketBtn).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(map.getString(R.string.title_required_error), ShadowToast.getTextOfLatestToast());
        assertNull(map.findViewById(R.id.subscribeForTicketAll));

        type(map, R.id.ticketTitle, "Отказан сигнал");
        map.findViewById(R.id.sendTicketBtn).performClick();
        shadowOf(getMainLooper()).idle();
        map.findViewById(R.id.reviewTicketContainer).findViewById(R.id.sendTicketBtn).performClick();
        // Cancelling right after the final send must stop the upload, so the server's ticket count
        // is unchanged after two seconds.
        map.findViewById(R.id.cancelTicketBtnImage).performClick();
        shadowOf(getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(before, ticketCount());
        Intent next = shadowOf(map).getNextStartedActivity();
        // Only one screen is started, and it carries no submit_success flag.
        assertFalse(next.hasExtra("submit_success"));
        assertNull(shadowOf(map).getNextStartedActivity());
    }

    @Test
    public void viewATicket() throws Exception {
        TicketActivity screen = ticketScreen(2).get();
        assertEquals("ДУПКА ПРЕД БЛОКА", text(screen, R.id.ticketTitle));
        assertNotNull(((TextView) screen.findViewById(R.id.ticketTitle)).getCompoundDrawables()[0]);
        assertEquals("2", text(screen, R.id.ticketLikes));
        // Two entries: the server's first activity entry plus the confirmed copy that ticketScreen
        // appends.
        assertEquals(2, ((ListView) screen.findViewById(R.id.ticketActivityListView)).getAdapter().getCount());
        // One child for each of the two sign URLs that ticketScreen adds.
        assertEquals(2, ((ViewGroup) screen.findViewById(R.id.roadRestrictionSignsContainer)).getChildCount());
        // The first fragment is the info panel, and its child map is found under the tag
        // map_fragment.
        SupportMapFragment mapFragment = (SupportMapFragment) screen.getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().findFragmentByTag("map_fragment");
        assertEquals(R.drawable.ticketpin, icon(mapFragment.getMap(), 42.5, 23.5));
        ViewGroup tabs = (ViewGroup) screen.findViewById(R.id.tabHost);
        int[] titles = {R.string.tab_info, R.string.tab_comments, R.string.tab_photos, R.string.tab_settings};
        assertEquals(4, tabs.getChildCount());
        // The loop walks from the last tab to the first, so every tap changes the selection,
        // including the tap back to the first tab, which starts selected.
        for (int i = 3; i >= 0; i--) {
            tap(tabs.getChildAt(i));
            assertEquals(screen.getString(titles[i]), text(screen, R.id.toolbarTitle));
        }
    }

    @Test
    public void rateShowsTheServersTotals() throws Exception {
        // One other user approved, so the user's own approval makes the server total 2.
        TicketActivity screen = ticketScreen(1).get();
        screen.findViewById(R.id.likeBtn).performClick();
        shadowOf(getMainLooper()).idle();
        clickText(screen, screen.getString(R.string.approve_ticket));
        assertEquals(screen.getString(R.string.ticket_rate_success), ShadowToast.getTextOfLatestToast());
        assertEquals("2", text(screen, R.id.ticketLikes));

        tap(((ViewGroup) screen.findViewById(R.id.tabHost)).getChildAt(1));
        screen.findViewById(R.id.upArrowBtn).performClick();
        shadowOf(getMainLooper()).idle();
        // After disapproving, there is 1 like and 1 dislike rather than 2 and 1, so the server
        // replaced the user's earlier vote instead of adding one.
        clickText(screen, screen.getString(R.string.disapprove_ticket));
        assertEquals("1", text(screen, R.id.ticketLikesCommentsTab));
        assertEquals("1", text(screen, R.id.ticketDislikes));
    }

    @Test
    public void commentIsSentAndRefreshReadsTheServersList() throws Exception {
        TicketActivity screen = ticketScreen(0).get();
        int id = Singleton.getInstance().getSelectedTicket().getId();
        tap(((ViewGroup) screen.findViewById(R.id.tabHost)).getChildAt(1));
        ListView comments = (ListView) screen.findViewById(R.id.ticketCommentsList);
        type(screen, R.id.chatText, "Още е там");
        screen.findViewById(R.id.buttonSend).performClick();
        // The sent comment shows at once, and it is also stored on the server as the ticket's
        // first comment.
        assertEquals(1, comments.getAdapter().getCount() - comments.getHeaderViewsCount());
        synchronized (LimaServer.class) {
            assertEquals("Още е там", LimaServer.tickets.get(id).comments.get(0).text);
        }
        // A second user comments straight on the server, so only a refresh that reads the server's
        // list can show 2.
        call("/up/tickets/add-comment/ticket_id/" + id, register(newEmail(), "secret1", null).getString("user_token"), "comment", "Потвърждавам");
        shadowOf(screen).clickMenuItem(R.id.action_refresh);
        shadowOf(getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        comments = (ListView) screen.findViewById(R.id.ticketCommentsList);
        assertEquals(2, comments.getAdapter().getCount() - comments.getHeaderViewsCount());
    }

    @Test
    public void photosAreShownAndAddedFromTheGalleryAndTheCamera() throws Exception {
        ActivityController<TicketActivity> controller = ticketScreen(0);
        TicketActivity screen = controller.get();
        int id = Singleton.getInstance().getSelectedTicket().getId();
        tap(((ViewGroup) screen.findViewById(R.id.tabHost)).getChildAt(2));
        GridView photos = (GridView) screen.findViewById(R.id.ticketPhotos);
        // One photo plus one more cell. addPhoto taps position 0 to add, so the photo is at 1.
        assertEquals(2, photos.getAdapter().getCount());
        shadowOf(photos).performItemClick(1);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, ((ViewPager) screen.findViewById(R.id.galleryPager)).getAdapter().getCount());
        screen.findViewById(R.id.backIndicator).performClick();
        shadowOf(getMainLooper()).idle();

        Uri picked = Uri.parse("content://media/external/images/media/7");
        // A green JPEG is registered for the picked content URI, so the gallery result can be
        // read.
        shadowOf(screen.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(photo(Color.GREEN)));
        addPhoto(controller, screen.getString(R.string.select_image_from_gallery), new Intent().setData(picked));
        addPhoto(controller, screen.getString(R.string.take_image_with_camera), new Intent());
        synchronized (LimaServer.class) {
            // The upload from ticketScreen plus the gallery and camera photos make three on the
            // server.
            assertEquals(3, LimaServer.tickets.get(id).photos.size());
        }
        photos = (GridView) screen.findViewById(R.id.ticketPhotos);
        assertEquals(4, photos.getAdapter().getCount());
        // Three photos give four grid cells, and the count text uses the plural string.
        assertEquals("3 " + screen.getString(R.string.image_plural), text(screen, R.id.ticketPhotosCount));
    }

    @Test
    public void chosenSubscriptionLevelReachesTheServer() throws Exception {
        ActivityController<TicketActivity> controller = ticketScreen(0);
        TicketActivity screen = controller.get();
        int id = Singleton.getInstance().getSelectedTicket().getId();
        tap(((ViewGroup) screen.findViewById(R.id.tabHost)).getChildAt(3));
        screen.findViewById(R.id.toggleSubscribeAll).performClick();
        // Pausing is enough for the chosen level to reach the server; 3 is the subscribe-all
        // level.
        controller.pause();
        synchronized (LimaServer.class) {
            assertEquals(Integer.valueOf(3), LimaServer.subscriptions.get(id).get(LimaServer.sessions.get(Singleton.getInstance().getUser().getAuth_token())));
        }
    }

    @Test
    public void aTicketHiddenInItsSettingsLeavesBothMaps() throws Exception {
        ActivityController<TicketActivity> controller = ticketScreen(0);
        TicketActivity screen = controller.get();
        tap(((ViewGroup) screen.findViewById(R.id.tabHost)).getChildAt(3));
        screen.findViewById(R.id.toggleShowOnMap).performClick();
        controller.pause();
        synchronized (LimaServer.class) {
            // The server copy is moved, so a pin at 42.55 could come only from a fresh server
            // list. Neither map shows one there.
            LimaServer.tickets.get(Singleton.getInstance().getSelectedTicket().getId()).lat = 42.55;
        }
        assertEquals(0, icon(map(open(home(), R.id.viewMap)), 42.55, 23.5));
        assertEquals(0, icon(map(open(open(home(), R.id.myTickets), R.id.toolbarButtonRight)), 42.55, 23.5));
    }

    /**
     * A logged-in user's own ticket (with a photo, an operator's activity entry and two signs, confirmed,
     * approved by `likes` others), opened from My tickets.
     */
    private static ActivityController<TicketActivity> ticketScreen(int likes) throws Exception {
        String me = loggedIn("0888123456");
        int id = addTicket(me, "Дупка пред блока", 42.5, 23.5);
        // Base64 flag 0 is DEFAULT, and the photo later shows on the Photos tab and in the list
        // row.
        call("/up/tickets/upload/ticket_id/" + id, me, "photo", Base64.encodeToString(photo(Color.RED), 0));
        for (int i = 0; i < likes; i++) {
            // Each approval comes from a newly registered user, so the number of likes equals
            // likes.
            call("/up/tickets/add-rating/ticket_id/" + id, register(newEmail(), "secret1", null).getString("user_token"), "value", "1");
        }
        synchronized (LimaServer.class) {
            LimaServer.Ticket t = LimaServer.tickets.get(id);
            t.confirmedStatus = 2;
            // The first entry is copied so it keeps all its other fields, and only the title
            // differs.
            Map<String, Object> entry = new HashMap<>(t.activity.get(0));
            entry.put("title", "Потвърден");
            t.activity.add(entry);
            for (String sign : new String[]{"b1", "b14"}) {
                Map<String, Object> s = new HashMap<>();
                s.put("url", LimaServer.baseUrl + "/signs/mdpi/" + sign + ".png");
                t.signs.add(s);
            }
        }
        // The user's own ticket is the only one they own, so it is the first row of My tickets.
        return firstOf(open(home(), R.id.myTickets));
    }

    /** Opens the first ticket of My tickets. */
    private static ActivityController<TicketActivity> firstOf(Activity list) {
        shadowOf((ListView) list.findViewById(R.id.ticketsListView)).performItemClick(0);
        Intent next = shadowOf(list).getNextStartedActivity();
        ActivityController<TicketActivity> controller = Robolectric.buildActivity(TicketActivity.class, next).setup();
        // Two seconds of looper time let the ticket's posted loads finish before the caller reads
        // the screen.
        shadowOf(getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        return controller;
    }

    /** Reports a ticket with a title at the point from the map; returns the screen that opens. */
    private static ActivityController<Tickets> report(String title, double lat, double lng) throws Exception {
        Activity map = open(home(), R.id.viewMap);
        chooseTicketPoint(map, lat, lng);
        type(map, R.id.ticketTitle, title);
        map.findViewById(R.id.sendTicketBtn).performClick();
        shadowOf(getMainLooper()).idle();
        map.findViewById(R.id.reviewTicketContainer).findViewById(R.id.sendTicketBtn).performClick();
        // The send is posted, so the looper runs before the success screen's intent is taken.
        shadowOf(getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        ActivityController<Tickets> done = Robolectric.buildActivity(Tickets.class, shadowOf(map).getNextStartedActivity()).setup();
        shadowOf(getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        return done;
    }

    /**
     * Adds a photo on the Photos tab with the action sheet entry; the chosen app covers the screen,
     * and its result is delivered before the screen starts again, as Android of the app's target did.
     */
    private static void addPhoto(ActivityController<TicketActivity> controller, String entry, Intent result) throws Exception {
        TicketActivity screen = controller.get();
        ((GridView) screen.findViewById(R.id.ticketPhotos)).performItemClick(null, 0, 0);
        shadowOf(getMainLooper()).idle();
        clickText(screen, entry);
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Only the camera request names an output file. A gallery pick returns its URI in the
        // result intent instead.
        if (output != null) {
            try (FileOutputStream out = new FileOutputStream(new File(output.getPath()))) {
                out.write(photo(Color.YELLOW));
            }
        }
        // The result is delivered while the screen is stopped, before it restarts, which is the
        // order the screen must handle.
        controller.pause().stop();
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, result);
        controller.restart().resume();
        shadowOf(getMainLooper()).idle();
    }

    /** On the map screen: asks for a ticket, taps the map at the point, asks again; the form opens. */
    private static void chooseTicketPoint(Activity map, double lat, double lng) throws Exception {
        // The first request is followed by a tap on the map to set the point. The second request
        // then opens the form, because a point exists.
        for (int i = 0; i < 2; i++) {
            map.findViewById(R.id.submitSignal).performClick();
            shadowOf(getMainLooper()).idle();
            clickText(map, map.getString(R.string.action_sheet_ticket));
            if (i == 0) {
                map(map).click(new LatLng(lat, lng));
            }
        }
        shadowOf(getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertNotNull(map.findViewById(R.id.takePhotoBtn));
    }

    private static int ticketCount() {
        synchronized (LimaServer.class) {
            return LimaServer.tickets.size();
        }
    }

    /** A JPEG photo of one colour. */
    private static byte[] photo(int color) {
        // A 200x150 bitmap filled with one colour, compressed as JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static Marker marker(GoogleMap map, double lat, double lng) {
        // If several markers match within 1e-9, the last one wins. If none match, the result is
        // null.
        Marker found = null;
        for (Marker m : map.getMarkers()) {
            if (Math.abs(m.getPosition().latitude - lat) < 1e-9 && Math.abs(m.getPosition().longitude - lng) < 1e-9) {
                found = m;
            }
        }
        return found;
    }

    /** The drawable of the marker at the point, 0 when there is none. */
    private static int icon(GoogleMap map, double lat, double lng) {
        Marker m = marker(map, lat, lng);
        // A 0 never matches a real drawable id, so asserting 0 means no marker is there.
        return m == null ? 0 : m.getIcon().resourceId;
    }

    /** First points of the red closure lines drawn. */
    private static Set<String> redLines(Activity a, GoogleMap map) {
        // Points are formatted to three decimals in a sorted set, so map and server points compare
        // equal; for example, 42.1004 and 42.1 both give "42.100".
        Set<String> starts = new TreeSet<>();
        for (Polyline p : map.getPolylines()) {
            if (p.getColor() == a.getResources().getColor(R.color.polyline_red_color)) {
                starts.add(String.format("%.3f %.3f", p.getPoints().get(0).latitude, p.getPoints().get(0).longitude));
            }
        }
        return starts;
    }

    /** First points of the lines of the server's closures that have the flag set. */
    @SuppressWarnings("unchecked")
    private static Set<String> closures(String flag) {
        Set<String> starts = new TreeSet<>();
        synchronized (LimaServer.class) {
            for (Map<String, Object> c : Hydra.closures) {
                if (Boolean.TRUE.equals(c.get(flag))) {
                    // Each closure holds lines, and each line is a list of points whose first two
                    // numbers are compared as latitude and longitude.
                    for (List<List<Number>> line : (List<List<List<Number>>>) c.get("lines")) {
                        starts.add(String.format("%.3f %.3f", line.get(0).get(0).doubleValue(), line.get(0).get(1).doubleValue()));
                    }
                }
            }
        }
        return starts;
    }

    /** A touch down and up on the view, as a finger tap. */
    private static void tap(View v) {
        // Down and up at (1, 1) with zero times, followed by two seconds of looper time for the
        // tab's reaction.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(getMainLooper()).idleFor(2, TimeUnit.SECONDS);
    }

    /** Clicks the shown view with this text (an action sheet entry, say). */
    private static void clickText(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        assertNotNull(text, v);
        v.performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static View find(View v, String text) {
        // A depth-first search that returns the first TextView whose text matches exactly, or null
        // if none does.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // Ticket screen finds: tab bar colours, comments refresh, info panel after recreation.

    @Test
    public void theSelectedTabColoursItsRevealLayerAndATextTabRedraws() throws Exception {
        TicketActivity screen = ticketScreen(0).get();
        ViewGroup tabs = (ViewGroup) screen.findViewById(R.id.tabHost);
        tap(tabs.getChildAt(2));
        // The tapped tab's reveal layer must be a ColorDrawable in the accent colour.
        Drawable layer = tabs.getChildAt(2).findViewById(R.id.reveal).getBackground();
        assertTrue("reveal layer coloured", layer instanceof ColorDrawable);
        assertEquals(screen.getResources().getColor(R.color.tabs_accent_color), ((ColorDrawable) layer).getColor());
        // The test passes if a text tab can be built and redrawn without an exception.
        new MaterialTab(screen, false).setText("Информация").invalidate();
    }

    @Test
    public void aRefreshTheServerRefusesStopsItsSpinner() throws Exception {
        TicketActivity screen = ticketScreen(0).get();
        tap(((ViewGroup) screen.findViewById(R.id.tabHost)).getChildAt(1));
        synchronized (LimaServer.class) {
            // Removing the session makes the server refuse the refresh, and the spinner view must
            // still be removed.
            LimaServer.sessions.remove(Singleton.getInstance().getUser().getAuth_token());
        }
        shadowOf(screen).clickMenuItem(R.id.action_refresh);
        shadowOf(getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertNull(screen.findViewById(R.id.refreshBtn));
    }

    @Test
    public void leavingRightAfterARefreshDoesNotCrash() throws Exception {
        ActivityController<TicketActivity> controller = ticketScreen(0);
        tap(((ViewGroup) controller.get().findViewById(R.id.tabHost)).getChildAt(1));
        shadowOf(controller.get()).clickMenuItem(R.id.action_refresh);
        // The screen is destroyed while the refresh is still posted. The test passes if running
        // the looper afterwards raises nothing.
        controller.pause().stop().destroy();
        shadowOf(getMainLooper()).idleFor(2, TimeUnit.SECONDS);
    }

    @Test
    public void aTurnAfterTheScreenIsRecreatedOffsetsTheMarker() throws Exception {
        ActivityController<TicketActivity> controller = ticketScreen(0);
        // The public map left its last position in the app's state.
        Singleton.getInstance().setMapPosition(new MapPosition(new LatLng(42.0, 23.0)));
        TicketActivity screen = controller.recreate().get();
        shadowOf(getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        Fragment info = screen.getSupportFragmentManager().getFragments().get(0);
        // The user pulls the panel down: the scroll view tells the fragment it turned.
        ((TicketInfoFragment) info).onTurn();
        shadowOf(getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        GoogleMap g = ((SupportMapFragment) info.getChildFragmentManager().findFragmentByTag("map_fragment")).getMap();
        // The camera ends within 0.05 of the ticket's 42.5, not at the stored 42.0.
        assertEquals(42.5, g.getCameraPosition().target.latitude, 0.05);
    }
}
