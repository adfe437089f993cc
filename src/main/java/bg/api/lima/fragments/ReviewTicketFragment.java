package bg.api.lima.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import bg.api.lima.MyApplication;
import bg.api.lima.R;
import bg.api.lima.activities.Tickets;
import bg.api.lima.classes.Singleton;
import bg.api.lima.classes.Ticket;
import bg.api.lima.tasks.ApiCall;
import bg.api.lima.utils.Constants;
import bg.api.lima.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Fragment is used in Tickets activity. It is used in create ticket process.
 *
 */
public class ReviewTicketFragment extends Fragment implements View.OnClickListener {

    private TicketsMapFragment ticketsMapFragment;

    private View rootView;
    private TextView ticketTitle, ticketDescription, sendTicketBtn;
    private TextView backToMapSuccess;
    private ViewGroup fragmentContainer;
    private ToggleButton subscribeForTicket, subscribeForTicketAll;

    private final int SUBSCRIBE_TICKET_LEVEL = 2, ALL_SUBSCRIBE_TICKET_LEVEL = 3;

    private Ticket currentTicket;

    private int formContainerHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

    private ApiCall subscribeCall, uploadPhotoCall, sendTicketCall;

    private static final String UPLOAD_TICKET_PHOTO_API_PATH = "/up/tickets/upload/ticket_id/";
    private static final String SUBSCRIBE_TICKET_API_PATH = "/up/tickets/subscribe/ticket_id/";
    private static final String ADD_TICKET_API_PATH = "/up/tickets/add";

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Bundle.getInt returns 0 when the argument is missing, and that 0 tells
        // setFormContainerHeight to leave the container's height as it is.
        formContainerHeight = getArguments().getInt("formContainerHeight");

        fragmentContainer = container;
        setFormContainerHeight();

        rootView = inflater.inflate(R.layout.ticket_review_layout, fragmentContainer, false);

        return rootView;
    }

    /**
     * Sets the height on the container's existing layout params. The cast means the container must
     * sit inside a RelativeLayout. A height of 0 leaves the params untouched.
     */
    private void setFormContainerHeight() {
        if (formContainerHeight != 0) {
            RelativeLayout.LayoutParams containerLayoutParams = (RelativeLayout.LayoutParams) fragmentContainer.getLayoutParams();
            containerLayoutParams.height = formContainerHeight;
        }
    }

    /**
     * Click Listener for the views in this fragment.
     *
     * @param view the clicked view
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancelTicketBtnImage:

                MyApplication.LOG_DEBUG(this, "cancelTicketBtn click....");

                if (subscribeCall != null) {
                    subscribeCall.cancel(true);
                }

                if (uploadPhotoCall != null) {
                    uploadPhotoCall.cancel(true);
                }

                if (sendTicketCall != null) {
                    sendTicketCall.cancel(true);
                }

                Singleton.getInstance().setCurrentTicket(null);

                Intent myTickets = new Intent(getActivity(), Tickets.class);
                startActivity(myTickets);
                getActivity().finish();
                break;
            case R.id.sendTicketBtn:

                // let's set disabled for our send ticket btn
                view.setClickable(false);
                view.setEnabled(false);

                MyApplication.LOG_DEBUG(this, " submit ticket, showing overlay");

                // let's display our overlay while the ticket is being submitted to the server

                ImageView cancelTicketBtn = (ImageView) getActivity().findViewById(R.id.cancelTicketBtnImage);
                // Clicks on the cancel image reach this fragment only after send has been pressed.
                cancelTicketBtn.setOnClickListener(this);


                // hide our Actionbar
                Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar_actionbar);
                toolbar.setVisibility(View.GONE);

                // lock the drawer
                DrawerLayout mDrawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer);
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                // display the overlay
                RelativeLayout overlay = (RelativeLayout) getActivity().findViewById(R.id.overlay);
                overlay.setVisibility(View.VISIBLE);
                overlay.setClickable(false);

                // lets submit the ticket after a small pause passes, so our overlay view can be fully displayed
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The overlay's cancel image drops the current ticket; then nothing is sent.
                        if (Singleton.getInstance().getCurrentTicket() != null) {
                            submitTicket();
                        }
                    }
                }, getActivity().getResources().getInteger(android.R.integer.config_shortAnimTime));
                break;
            default:
                break;
        }
    }

    /**
     * Method for submitting a new ticket via API
     */
    private void submitTicket() {

        MyApplication.LOG_DEBUG(this, " submit ticket, api call");

        // create our url for the api
        Map<String, String> api_url = new HashMap<String, String>();
        api_url.put("api_url", Constants.LIMA_ORION_API);

        // create a new map for our url path
        Map<String, String> url = new HashMap<String, String>();
        url.put("url", ADD_TICKET_API_PATH);

        // now let's create our parameters that we are going to pass to the api
        Map<String, String> data = new HashMap<String, String>();
        data.put("title", ticketTitle.getText().toString());
        // The description key is omitted entirely when the field is empty.
        if (ticketDescription.getText().toString().length() > 0) {
            data.put("description", ticketDescription.getText().toString());
        }
        data.put("point_lat", "" + currentTicket.getPoint_lat());
        data.put("point_lng", "" + currentTicket.getPoint_lng());
        data.put("user_token", Singleton.getInstance().getUser().getAuth_token());

        // execute our api call
        sendTicketCall = new ApiCall();
        try {
            // The result is awaited here, because subscribe and upload below both need the ticket
            // id from this response.
            JSONObject resultJSON = sendTicketCall.execute(url, data, api_url).get();

            if (resultJSON != null) {
                JSONObject response = resultJSON.getJSONObject("response");
                // A response missing "response" or "errors" throws JSONException. That is caught
                // below, so nothing is stored, no success screen is shown and the form comes back.
                JSONObject errors = resultJSON.getJSONObject("errors");

                // check if there are some error codes
                // and if there are errors then just display the error message to the user
                Utils.toastJSONErrors(getActivity(), errors);

                if (errors.length() == 0) {

                    String ticket_id = response.getString("ticket_id");

                    //subscribe for the ticket
                    int ticket_level = subscribeForTicket(ticket_id);

                    //upload ticket photo
                    String photoUrl = uploadPhoto(ticket_id);

                    //save to singleton
                    currentTicket.setId(Integer.parseInt(ticket_id));
                    // Seconds since the epoch, truncated to int. For example, 1700000000123 ms /
                    // 1000 = 1700000000, which is below the int limit of 2147483647.
                    currentTicket.setTimestamp((int) (System.currentTimeMillis() / 1000));
                    currentTicket.setStatus(1);
                    currentTicket.setConfirmed_status(1);
                    currentTicket.setNotification_level(ticket_level);
                    currentTicket.setTicketActivityLog(new ArrayList<>());
                    currentTicket.setTicketComments(new ArrayList<>());
                    if (!TextUtils.isEmpty(photoUrl)) {
                        ArrayList<String> photos = new ArrayList<>();
                        photos.add(photoUrl);
                        currentTicket.setTicketPhotos(new Ticket.TicketPhotos(photos,(int) (System.currentTimeMillis() / 1000)));
                    }

                    ArrayList<Ticket> myTickets = Singleton.getInstance().getMyTickets();
                    if (myTickets == null) {
                        myTickets = new ArrayList<>();
                    }
                    // Index 0 keeps the newest ticket first in the list.
                    myTickets.add(0,currentTicket);
                    Singleton.getInstance().setMyTickets(myTickets);

                    // Cleared so the next create flow starts without this ticket.
                    Singleton.getInstance().setCurrentTicket(null);

                    showSuccess();
                }
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only success clears the ticket in progress. Otherwise the form comes back so that it
        // can be sent again.
        if (Singleton.getInstance().getCurrentTicket() != null) {
            hideOverlay();
        }
    }

    /**
     * Undoes what pressing send did: the overlay goes, the Actionbar and the drawer come back and
     * the send button works again.
     */
    private void hideOverlay() {
        getActivity().findViewById(R.id.overlay).setVisibility(View.GONE);
        getActivity().findViewById(R.id.toolbar_actionbar).setVisibility(View.VISIBLE);
        ((DrawerLayout) getActivity().findViewById(R.id.drawer)).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        sendTicketBtn.setClickable(true);
        sendTicketBtn.setEnabled(true);
    }

    /**
     * Method to show a success page after a ticket is submitted
     */
    private void showSuccess() {
        MyApplication.LOG_DEBUG(this, "showSuccess()...");
        Activity currentActivity = getActivity();
        Intent myTickets = new Intent(currentActivity, Tickets.class);
        myTickets.putExtra("submit_success",1);
        startActivity(myTickets);
        currentActivity.finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        initViews();
        // Null when no fragment with this tag is attached, in which case the marker update is
        // skipped.
        ticketsMapFragment = (TicketsMapFragment) getActivity().getSupportFragmentManager().findFragmentByTag("MyTicketsFragment");
        if (ticketsMapFragment != null) {
            ticketsMapFragment.setMarkerComplexDrawable();
        }
    }

    /**
     * Returns the uploaded photo's URL. It returns "" when the ticket has no photo, the server
     * reports errors, or the call throws. The caller treats "" as no photo.
     */
    private String uploadPhoto(String ticket_id) {
        String photoUrl = "";
        if (currentTicket.getPhoto() != null) {
            // create our url for the api
            Map<String, String> api_url = new HashMap<String, String>();
            api_url.put("api_url", Constants.LIMA_ORION_API);
            // create a new map for our url path
            Map<String, String> url = new HashMap<String, String>();
            url.put("url", UPLOAD_TICKET_PHOTO_API_PATH + ticket_id);

            // now let's create our parameters that we are going to pass to the api
            Map<String, String> data = new HashMap<String, String>();
            data.put("photo", Utils.encodeTobase64(currentTicket.getPhoto()));
            data.put("user_token", Singleton.getInstance().getUser().getAuth_token());
            // execute our api call
            uploadPhotoCall = new ApiCall();
            try {
                JSONObject resultJSON = uploadPhotoCall.execute(url, data, api_url).get();
                if (resultJSON != null) {
                    JSONObject response = resultJSON.getJSONObject("response");
                    JSONObject errors = resultJSON.getJSONObject("errors");

                    // check if there are some error codes
                    // and if there are errors then just display the error message to the user
                    Utils.toastJSONErrors(getActivity(), errors);

                    if (errors.length() == 0) {
                        photoUrl = response.getString("url");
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
        return photoUrl;
    }

    /**
     * Level 1 means no subscription. If both toggles are checked, the "all" level 3 wins over
     * level 2. The chosen level is returned even if the server reports errors.
     */
    private int subscribeForTicket(String ticket_id) {
        int ticket_level = 1;
        if (subscribeForTicket.isChecked() || subscribeForTicketAll.isChecked()) {
            ticket_level = subscribeForTicketAll.isChecked() ? ALL_SUBSCRIBE_TICKET_LEVEL : SUBSCRIBE_TICKET_LEVEL;
            // create our url for the api
            Map<String, String> api_url = new HashMap<String, String>();
            api_url.put("api_url", Constants.LIMA_ORION_API);
            // create a new map for our url path
            Map<String, String> url = new HashMap<String, String>();
            url.put("url", SUBSCRIBE_TICKET_API_PATH + ticket_id);

            // now let's create our parameters that we are going to pass to the api
            Map<String, String> data = new HashMap<String, String>();
            data.put("ticket_id", ticket_id);
            data.put("level", ticket_level + "");
            data.put("user_token", Singleton.getInstance().getUser().getAuth_token());
            // execute our api call
            subscribeCall = new ApiCall();
            try {
                JSONObject resultJSON = subscribeCall.execute(url, data, api_url).get();
                if (resultJSON != null) {
                    JSONObject response = resultJSON.getJSONObject("response");
                    JSONObject errors = resultJSON.getJSONObject("errors");

                    // check if there are some error codes
                    // and if there are errors then just display the error message to the user
                    Utils.toastJSONErrors(getActivity(), errors);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ticket_level;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((Tickets) getActivity()).resizeMap(formContainerHeight);
        ((Tickets) getActivity()).doNotGoBackToSubmitHelp();
    }

    private void initViews() {
        // A current ticket must be set before this fragment starts; its title is read
        // unconditionally.
        currentTicket = Singleton.getInstance().getCurrentTicket();
        // Views are looked up through the container, which holds the inflated layout by the time
        // onStart runs.
        ticketTitle = ((TextView) fragmentContainer.findViewById(R.id.ticketTitle));
        ticketDescription = ((TextView) fragmentContainer.findViewById(R.id.ticketDescription));
        ticketTitle.setText(currentTicket.getTitle());
        if (currentTicket.getDescription() != null) {
            ticketDescription.setEllipsize(TextUtils.TruncateAt.END);
            // A long description is cut to four lines ending with an ellipsis.
            ticketDescription.setMaxLines(4);
            ticketDescription.setText(currentTicket.getDescription());
        }

        subscribeForTicket = (ToggleButton) fragmentContainer.findViewById(R.id.subscribeForTicket);
        subscribeForTicketAll = (ToggleButton) fragmentContainer.findViewById(R.id.subscribeForTicketAll);
        sendTicketBtn = (TextView) fragmentContainer.findViewById(R.id.sendTicketBtn);
        sendTicketBtn.setOnClickListener(this);

    }

}
