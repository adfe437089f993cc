/*
 * Runs a live chat over a socket.io connection between the user and an operator, with a button to
 * call an ambulance and a button to close the chat. The socket is built once per fragment
 * instance. onResume registers the event listeners and connects, and onPause removes them and
 * disconnects. On connect the fragment sends its profile and joins a room named by the user's
 * hashed token. Incoming "reply" and "reply_all" events fill a ChatArrayAdapter on the UI thread,
 * and a "deleted" event ends the chat with a dialog. The setProfileData flag ensures the join goes
 * out once per connection.
 */
package bg.api.lima.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import bg.api.lima.R;
import bg.api.lima.activities.CallAmbulance;
import bg.api.lima.activities.Home;
import bg.api.lima.adapters.ChatArrayAdapter;
import bg.api.lima.classes.ChatMessage;
import bg.api.lima.classes.MapPosition;
import bg.api.lima.classes.Singleton;
import bg.api.lima.classes.Ticket;
import bg.api.lima.custom_views.HelveticaNeueTextView;
import bg.api.lima.utils.Constants;
import bg.api.lima.utils.UserUtils;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Ack;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccidentChatFragment extends Fragment implements View.OnClickListener,
        ActionSheet.ActionSheetListener {
    /**
     * The container the view is inflated into. initViews and fixGradientRadius look up every child
     * view from here, not from rootView.
     */
    private ViewGroup fragmentContainer;
    private View rootView;
    private FragmentActivity fragmentActivity;
    private FragmentActivity context;
    /**
     * True once profile and join have been emitted for the current connection. onPause resets it
     * so the next connect joins again.
     */
    private boolean setProfileData = false;
    /**
     * Hashed token. It is the profile id, the room name for join and message, and the value
     * compared with user_id to spot the user's own messages.
     */
    private String md5Token;
    private DataSetObserver observer;

    private HelveticaNeueTextView sendBtn;
    private EditText chatText;
    private ChatArrayAdapter chatArrayAdapter;
    private ListView chatList;

    private InputMethodManager inputManager;
    private ImageView callAmbulance;
    private ImageView closeChat;
    /**
     * True when the "accident_chat_manual" argument says so. It decides whether the close button
     * only removes this fragment or goes back to Home.
     */
    private boolean manualChat;

    private Socket mSocket;
    {
        try {
            IO.Options opts = new IO.Options();
            opts.path = Constants.CHAT_SOCKET;
            mSocket = IO.socket(Constants.CHAT_SERVER, opts);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    private Emitter.Listener onNewMessage;

    public AccidentChatFragment() {
        // Gives onNewMessage a value from construction. onResume replaces it with a fresh
        // listener, and onPause removes whichever one is current.
        onNewMessage = getEmitterListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentContainer = container;
        rootView = inflater.inflate(R.layout.accident_chat_layout, container, false);

        Bundle args = getArguments();
        // Without arguments, or without the key, the chat counts as not manual. A fragment created
        // with a plain constructor therefore closes by removing itself.
        if(args != null && args.containsKey("accident_chat_manual")) {
            manualChat = args.getBoolean("accident_chat_manual");
        } else {
            manualChat = false;
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs in onStart, after onCreateView has returned the view and the container holds it, so
        // the lookups in both methods can find their views.
        fixGradientRadius();
        initViews();
    }

    private void initViews() {
        sendBtn = (HelveticaNeueTextView) fragmentContainer.findViewById(R.id.buttonSend);
        sendBtn.setOnClickListener(this);

        chatText = (EditText) fragmentContainer.findViewById(R.id.chatText);
        callAmbulance = (ImageView) fragmentContainer.findViewById(R.id.callAmbulanceBtn);
        callAmbulance.setOnClickListener(this);

        chatList = (ListView) fragmentContainer.findViewById(R.id.chatList);
        closeChat = (ImageView) fragmentContainer.findViewById(R.id.closeChat);
        closeChat.setOnClickListener(this);
    }


    /**
     * Sizes the radial gradient behind the screen to the larger screen dimension in dp, so it
     * spans the screen in either orientation. For example, 640 dp high and 360 dp wide gives a
     * radius of 640. The parent of topContainer must have a GradientDrawable background, or the
     * cast fails.
     */
    private void fixGradientRadius() {
        float dpHeight = Singleton.getInstance().getScreenDpHeight();
        float dpWidth = Singleton.getInstance().getScreenDpWidth();

        RelativeLayout rl = (RelativeLayout) fragmentContainer.findViewById(R.id.topContainer).getParent();

        // Get the gradient drawable of RelativeLayout
        GradientDrawable mGradientDrawable = (GradientDrawable) rl.getBackground();

        // Set gradient radius
        if (dpHeight > dpWidth) {
            mGradientDrawable.setGradientRadius(dpHeight);
        } else {
            mGradientDrawable.setGradientRadius(dpWidth);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The token is read again on every resume, so a token that changed while paused is used
        // for the new connection.
        md5Token = UserUtils.getMD5EncryptedToken();
        mSocket.on(Socket.EVENT_CONNECT, onConnect);
        Resources res = getResources();

        // The adapter survives across pause and resume but is emptied. The history is expected to
        // arrive again through "reply_all" after reconnecting.
        if (chatArrayAdapter == null) {
            chatArrayAdapter = new ChatArrayAdapter(fragmentActivity, R.layout.accident_chat_singlemessage, res);
        } else {
            chatArrayAdapter.clearAdapter();
        }

        observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();

                // Scrolls to the last row on every data change, so the newest message stays
                // visible. On an empty list the index is -1.
                chatList.setSelection(chatArrayAdapter.getCount() - 1);
            }
        };
        chatArrayAdapter.registerDataSetObserver(observer);

        chatList.setAdapter(chatArrayAdapter);

        // A new listener instance each resume. This matches the one removed in onPause, because
        // mSocket.off needs the same object that was passed to on.
        onNewMessage = getEmitterListener();

        mSocket.on("reply", onNewMessage);
        mSocket.on("reply_all", onReplyAll);
        mSocket.on("deleted", onDelete);
        // Connecting last means every listener, including onConnect, is in place before any event
        // can arrive.
        mSocket.connect();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        md5Token = UserUtils.getMD5EncryptedToken();
        // Registers the connect listener early as well. onPause removes it, and onResume registers
        // it again before connecting.
        mSocket.on(Socket.EVENT_CONNECT, onConnect);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        fragmentActivity = (FragmentActivity) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Called after onAttach has already set it. inputManager and context both depend on the
        // activity existing at this point.
        fragmentActivity = getActivity();
        inputManager = (InputMethodManager) fragmentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        context = getActivity();
    }

    @Override
    public void onPause() {
        // Cleared first, so the next connection sends profile and join again.
        setProfileData = false;
        mSocket.off("reply", onNewMessage);
        mSocket.off("reply_all", onReplyAll);
        mSocket.off("deleted", onDelete);
        mSocket.off(Socket.EVENT_CONNECT, onConnect);
        // Listeners are removed before disconnecting, so no callback reaches the UI while the
        // fragment is paused.
        mSocket.disconnect();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mSocket.off("reply", onNewMessage);
        mSocket.off("reply_all", onReplyAll);
        mSocket.off("deleted", onDelete);
        mSocket.off(Socket.EVENT_CONNECT, onConnect);
        mSocket.disconnect();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        if(observer != null) {
            chatArrayAdapter.unregisterDataSetObserver(observer);
        }

        super.onDetach();
    }

    /**
     * Called from onConnect on the socket's thread. It sends set_profile (id, full name and, when
     * known, lat and lng) and then joins the room named by the token. The flag is set after the
     * block even when a JSONException stopped the emits, so a failed join is not retried until the
     * next pause.
     */
    private void attemptJoin() {
        if(!setProfileData) {
            JSONObject data = new JSONObject();

            try {
                // Concatenating with "" turns a null token into the text "null" rather than
                // failing.
                data.put("id", "" + md5Token);
                data.put("name", Singleton.getInstance().getUser().getFirstName() + " " + Singleton.getInstance().getUser().getLastName());
                MapPosition mapPosition = Singleton.getInstance().getMapPosition();
                // Without a known position the profile goes without one, and the join still goes out.
                if (mapPosition != null) {
                    data.put("lat", mapPosition.getLocation().latitude);
                    data.put("lng", mapPosition.getLocation().longitude);
                }

                // The acknowledgement callback is empty. The join goes out right after without
                // waiting for the server's reply to set_profile.
                mSocket.emit("set_profile", data, new Ack() {
                    @Override
                    public void call(Object... args) {

                    }
                });

                mSocket.emit("join", md5Token);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        setProfileData = true;
    }

    /**
     * Whitespace-only input is ignored. Otherwise the keyboard is hidden, the text is emitted to
     * the token's room, and the field is cleared. Nothing is added to the list here; rows only
     * come from socket events.
     */
    private void sendMessage() {
        JSONObject data = new JSONObject();
        String message = chatText.getText().toString().trim();

        if (!TextUtils.isEmpty(message)) {
            // hideSoftInputFromWindow needs a window token, so it is only called when a view
            // currently holds focus.
            if (fragmentActivity.getCurrentFocus() != null && fragmentActivity.getCurrentFocus().getWindowToken() != null) {
                inputManager.hideSoftInputFromWindow(fragmentActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

            try {
                data.put("text", message);
                data.put("room", md5Token);

                mSocket.emit("message", data);
                // The input is cleared only after emit has been called. A JSONException while
                // building the payload leaves the text in place.
                chatText.setText("");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // get emitter callback
    private Emitter.Listener getEmitterListener() {
        // Builds the "reply" listener for one incoming message. Socket callbacks arrive off the UI
        // thread, so parsing and adapter updates are posted with runOnUiThread. args[0] must be a
        // JSONObject. Each key is read in its own try block, so a missing key only skips that
        // field.
        return new Emitter.Listener() {
            private String sender = null;
            private String senderInfo = null;
            private String text = null;
            private int timestamp = 0;
            private String user_id;
            private ChatMessage message;
            boolean isOwnMessage = false;

            @Override
            public void call(final Object... args) {
                fragmentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject data = (JSONObject) args[0];

                        try {
                            sender = data.getString("name");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            // The sender's info line is the position and the department joined by
                            // " / ". For example, "Dispatcher" and "Central" give "Dispatcher /
                            // Central". If either key is missing, the line is not rebuilt.
                            senderInfo = data.getString("department_position") + " / " + data.getString("department_name");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            text = data.getString("text");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            timestamp = data.getInt("timestamp");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            user_id = data.getString("user_id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // A message counts as the user's own when its user_id matches this
                        // device's token; one without a user_id is the operator's. ChatMessage
                        // receives the inverse.
                        isOwnMessage = user_id != null && user_id.equals(md5Token);
                        message = new ChatMessage(sender, senderInfo, text, timestamp, !isOwnMessage);
                        chatArrayAdapter.add(message);
                        // The notification fires the observer registered in onResume, which
                        // scrolls to the new last row.
                        chatArrayAdapter.notifyDataSetChanged();
                    }
                });
            }
        };
    }

    /**
     * Starts the join as soon as the socket reports it is connected.
     */
    private final Emitter.Listener onConnect = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            attemptJoin();
        }
    };

    /**
     * Handles "reply_all", whose payload is a JSONArray of messages in the same shape as "reply".
     * Each entry is parsed as in getEmitterListener, and an entry that is not a
     * JSONObject-readable item is skipped. The list is reversed before being appended, so an array
     * [c, b, a] is added as a, b, c.
     */
    private Emitter.Listener onReplyAll = new Emitter.Listener() {
        private String sender = null;
        private String senderInfo = null;
        private String text = null;
        private int timestamp = 0;
        private String user_id;
        private ChatMessage message;
        boolean isOwnMessage = false;

        @Override
        public void call(final Object... args) {
            fragmentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONArray fullData = (JSONArray) args[0];
                    ArrayList<ChatMessage> resultMessages = new ArrayList<>();

                    for (int i = 0; i < fullData.length(); i++) {
                        try {
                            JSONObject data = (JSONObject) fullData.get(i);

                            try {
                                sender = data.getString("name");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            try {
                                senderInfo = data.getString("department_position") + " / " + data.getString("department_name");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            try {
                                text = data.getString("text");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            try {
                                timestamp = data.getInt("timestamp");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            try {
                                user_id = data.getString("user_id");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            isOwnMessage = user_id != null && user_id.equals(md5Token);
                            message = new ChatMessage(sender, senderInfo, text, timestamp, !isOwnMessage);
                            resultMessages.add(message);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    Collections.reverse(resultMessages);
                    // The adapter is read back from the ListView, which holds the instance set in
                    // onResume.
                    chatArrayAdapter = (ChatArrayAdapter) chatList.getAdapter();
                    chatArrayAdapter.addAll(resultMessages);
                }
            });
        }
    };

    /**
     * Handles "deleted". When its status is true, the operator has closed the chat, and a dialog
     * that cannot be cancelled leads through dialogClickListener to finishing the activity.
     */
    private Emitter.Listener onDelete = new Emitter.Listener() {
        private boolean status = false;

        @Override
        public void call(final Object... args) {
            fragmentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];

                    try {
                        // A missing or non-boolean status leaves the field unchanged, so no dialog
                        // is shown when it is still false.
                        status = data.getBoolean("status");
                    } catch(JSONException e) {
                        e.printStackTrace();
                    }


                    if(status) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(getString(R.string.chat_closed_by_operator_text))
                                .setPositiveButton(context.getString(R.string.ok), dialogClickListener)
                                .setCancelable(false).show();
                    }
                }
            });
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonSend:
                sendMessage();
                break;
            case R.id.callAmbulanceBtn:
                // The theme is set on the activity before the action sheet is built, so the sheet
                // takes its style from it. This fragment is the sheet's listener, and its only
                // other button reaches onOtherButtonClick as index 0.
                fragmentActivity.setTheme(R.style.ActionSheetStyleIOS7);
                ActionSheet.createBuilder(fragmentActivity, fragmentActivity.getSupportFragmentManager())
                        .setCancelButtonTitle(getString(R.string.cancel))
                        .setOtherButtonTitles(getString(R.string.call_an_ambulance))
                        .setCancelableOnTouchOutside(true).setListener(this).show();
                break;
            case R.id.closeChat:
                // Opened from the help options, the chat only removes itself, which uncovers the
                // fragment beneath it. In manual mode it opens Home and finishes the current
                // activity instead.
                if(!manualChat) {
                    fragmentActivity.getSupportFragmentManager().beginTransaction()
                            .remove(this)
                            .commit();
                } else {
                    Intent intent = new Intent(fragmentActivity, Home.class);
                    startActivity(intent);
                    fragmentActivity.finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only the positive "ok" button is handled. It finishes the activity that hosted the chat.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    context.finish();
                    break;
            }
        }
    };

    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

    }

    /**
     * Index 0 is the "call an ambulance" button. With a known position it creates a ticket at that
     * location unless one already exists, then opens CallAmbulance and finishes this activity.
     * Without a position it only shows a toast.
     */
    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
        switch (index) {
            case 0:
                MapPosition mapPosition = Singleton.getInstance().getMapPosition();

                if(mapPosition != null) {
                    if(Singleton.getInstance().getCurrentTicket() == null ) {
                        Ticket ticket = new Ticket(mapPosition.getLocation().latitude, mapPosition.getLocation().longitude);
                        Singleton.getInstance().setCurrentTicket(ticket);
                    }

                    Intent intent = new Intent(fragmentActivity, CallAmbulance.class);
                    startActivity(intent);
                    fragmentActivity.finish();
                } else {
                    if(fragmentActivity != null) {
                        Toast.makeText(fragmentActivity, getString(R.string.get_location_error), Toast.LENGTH_LONG).show();
                    }
                }
            default:
                break;
        }
    }
}
