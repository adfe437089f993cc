/*
 * Shows a ticket's comment thread with a rating header, lets the user post comments and rate the
 * ticket, and reloads the comments from the API. The ticket comes from the host TicketActivity;
 * onStart fills a new adapter from its cached comments. refreshComments waits for the API result,
 * builds a fresh adapter and writes the parsed comments back to the ticket. A posted comment is
 * added to both the adapter and the ticket's list, so the next onStart still shows it. The
 * isRefreshing flag controls the options menu: setting it and invalidating the menu makes
 * onCreateOptionsMenu attach a spinning refresh view.
 */
package bg.api.lima.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bg.api.lima.R;
import bg.api.lima.activities.TicketActivity;
import bg.api.lima.adapters.TicketCommentsArrayAdapter;
import bg.api.lima.classes.Singleton;
import bg.api.lima.classes.Ticket;
import bg.api.lima.classes.TicketComment;
import bg.api.lima.classes.User;
import bg.api.lima.tasks.ApiCall;
import bg.api.lima.utils.Constants;
import bg.api.lima.utils.ContrastingColorPalette;
import bg.api.lima.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also listens for the rating action sheet, whose button choice becomes a +1 or -1 rating.
 */
public class TicketCommentsFragment extends Fragment implements View.OnClickListener, ActionSheet.ActionSheetListener {

	private TicketCommentsArrayAdapter ticketCommentsArrayAdapter;
	private ListView listView;
	private TextView buttonSend, dislikeCount, likeCount;
	private EditText commentText;
	private Ticket ticket;
	private InputMethodManager inputManager;
	private Resources resources;
	private User me; // current user
	/**
	 * True from refresh() until the refresh ends; read by onCreateOptionsMenu to decide whether
	 * the refresh item spins.
	 */
	private boolean isRefreshing;
	private View headerView;
	private Animation rotation;
	private ImageView upArrowBtn, rotateImage;
	private RelativeLayout sendCommentContainer, ticketCommentsListHeader;
	private LinearLayout sendCommentInnerContainer;
	private View rootView;
	private ViewGroup fragmentContainer;
	/**
	 * The ticket id is appended to each path when a request is built.
	 */
	private static final String ADD_TICKET_COMMENT_API_PATH = "/up/tickets/add-comment/ticket_id/", GET_TICKET_API_PATH = "/up/tickets/get/id/";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentContainer = container;
		rootView = inflater.inflate(R.layout.ticket_comments_layout, container, false);
		setHasOptionsMenu(true);
		// Inflated without a parent and added in onActivityCreated, before onStart sets an
		// adapter; older ListView versions require header views to be added before setAdapter.
		headerView = inflater.inflate(R.layout.ticket_comments_header, null);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		listView = (ListView) fragmentContainer.findViewById(R.id.ticketCommentsList);
		if (headerView != null) {
			listView.addHeaderView(headerView);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		resources = getResources();
		// The ticket is fetched from the activity on every start, so the list reflects the
		// activity's current copy.
		ticket = ((TicketActivity) getActivity()).getTicket();
		me = Singleton.getInstance().getUser();
		buttonSend = ((TextView) fragmentContainer.findViewById(R.id.buttonSend));

		// A new adapter is created on each start; it uses the application context, not the
		// activity.
		ticketCommentsArrayAdapter = new TicketCommentsArrayAdapter(getActivity().getApplicationContext(), R.layout.ticket_comments_singlemessage, resources);
		listView.setAdapter(ticketCommentsArrayAdapter);

		commentText = (EditText) fragmentContainer.findViewById(R.id.chatText);

		commentText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					// Perform action on key press
					return sendComment();
				}
				return false;
			}
		});

		setSendBtnOnClickListener();

		ticketCommentsListHeader = (RelativeLayout) fragmentContainer.findViewById(R.id.ticketCommentsListHeader);
		// The header counts come from the ticket's cached rating values, not from a request.
		updateTicketRating();
		ticketCommentsListHeader.setOnClickListener(this);
		upArrowBtn = (ImageView) fragmentContainer.findViewById(R.id.upArrowBtn);
		upArrowBtn.setOnClickListener(this);

		rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.refresh_button_anim);
		// Repeats until the refresh ends: addTicketCommentsFromJSON clears the animation, and a
		// refresh that brings no comments drops the spinning view from the menu.
		rotation.setRepeatCount(Animation.INFINITE);

		inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		// Fills the list from the ticket's cached comments, with no network call.
		addTicketComments();
	}

	private void setSendBtnOnClickListener() {
		buttonSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				sendComment();
			}
		});
	}

	private void addTicketComments() {
		ArrayList<Ticket.TicketComment> ticketComments = ticket.getTicketComments();

		// clear comments adapter track the entry of new comments
		ticketCommentsArrayAdapter.clear();
		// Clearing before the loop keeps comments from being added twice across repeated onStart
		// calls.
		ticketCommentsArrayAdapter.notifyDataSetChanged();

		if (ticketComments != null && ticketComments.size() > 0) {
			for (int i = 0; i < ticketComments.size(); i++) {
				Ticket.TicketComment currentComment = ticketComments.get(i);
				// The stored timestamp is in seconds and is widened to long for the adapter's
				// TicketComment.
				long unixTime = Long.valueOf(currentComment.getTimestamp());
				ticketCommentsArrayAdapter.add(new TicketComment(currentComment.isOwnComment(), currentComment.getUserName(), currentComment
						.getUserDepartmentInfo(), currentComment.getText(), unixTime, currentComment.getUserColor()));

			}
		}
		ticketCommentsArrayAdapter.sortList();
		ticketCommentsArrayAdapter.notifyDataSetChanged();

		// scroll down automatically
		ticketCommentsArrayAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				listView.setSelection(ticketCommentsArrayAdapter.getCount() - 1);
			}
		});
	}

	private boolean sendComment() {
		// hide keyboard if open
		if (getActivity().getCurrentFocus() != null) {
			inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}

		if (Utils.isNetworkAvailable(getActivity())) {
			// Whole seconds, the same unit as the comment timestamps: 1234567 ms becomes 1234 s.
			long unixTime = System.currentTimeMillis() / 1000L;

			// prevent double send
			buttonSend.setOnClickListener(null);

			// construct request
			Map<String, String> api_url = new HashMap<String, String>();
			// ApiCall receives the base URL, path and form data as three separate single-use maps.
			api_url.put("api_url", Constants.LIMA_ORION_API);
			Map<String, String> url = new HashMap<String, String>();
			url.put("url", ADD_TICKET_COMMENT_API_PATH + ticket.getId());
			Map<String, String> data = new HashMap<String, String>();
			data.put("comment", commentText.getText().toString());
			data.put("user_token", me.getAuth_token());
			try {
				// get() waits on the calling thread until ApiCall finishes, so the screen does not
				// respond until the reply arrives; the exceptions are printed and the comment is
				// not added.
				JSONObject resultJSON = new ApiCall().execute(url, data, api_url).get();
				if (resultJSON != null) {
					// A missing "response" object throws JSONException here, so the comment is not
					// shown as sent.
					resultJSON.getJSONObject("response");
					JSONObject errors = resultJSON.getJSONObject("errors");
					Utils.toastJSONErrors(getActivity(), errors);
					// An empty errors object means success; any errors were already shown as
					// toasts.
					if (errors.length() == 0) {
						// Shown locally right away as the user's own comment, with the send time,
						// no department text and a fixed translucent black color, instead of
						// reloading the thread.
						ticketCommentsArrayAdapter.add(new TicketComment(true, me.getFirstName() + " " + me.getLastName(), "", commentText.getText()
								.toString(), unixTime, Color.argb(100, 0, 0, 0)));
						ArrayList<Ticket.TicketComment> ticketComments = ticket.getTicketComments();
						// Also appended to the ticket's cached list so the rebuild in the next
						// onStart keeps it; the int cast matches the int timestamps in that list.
						ticketComments.add(new Ticket.TicketComment((int) unixTime, commentText.getText().toString(), me.getFirstName() + " " + me.getLastName(),
								"", true, Color.argb(100, 0, 0, 0)));
						// Cleared only on success, so text that failed to send stays in the field
						// for another try.
						commentText.setText("");
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			Utils.toastNetworkRequired(getActivity());
		}
		// Reattaches the send listener on every path, including no network and failed requests.
		setSendBtnOnClickListener();
		// Always true, so the Enter key is consumed even when nothing was sent.
		return true;
	}

	private void rateTicket(int value) {
		((TicketActivity) getActivity()).rateTicket(value);
		// Rating is done by the activity; reattaching the send listener here keeps the send button
		// usable.
		setSendBtnOnClickListener();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ticketCommentsListHeader:
		case R.id.upArrowBtn:
			// The theme is set on the activity before the sheet is built; both the header and the
			// arrow open the same sheet.
			getActivity().setTheme(R.style.ActionSheetStyleIOS7);
			ActionSheet.createBuilder(getActivity(), getActivity().getSupportFragmentManager())
					.setCancelButtonTitle(getString(R.string.cancel))
					.setOtherButtonTitles(getString(R.string.approve_ticket), getString(R.string.disapprove_ticket))
					.setFirstButtonHighlighted(false).setCancelableOnTouchOutside(true).setListener(this)
					.show();
		default:
			break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
	}

	@Override
	public void onOtherButtonClick(ActionSheet actionSheet, int index) {
		// Index 0 (approve) rates +1 and index 1 (disapprove) rates -1; cancel reaches onDismiss,
		// which does nothing.
		rateTicket((index == 0) ? 1 : -1);
	}

	/* ActionBar menu methods */

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first keeps items from being duplicated when the menu is rebuilt after each
		// invalidateOptionsMenu.
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.menu_ticket_comments, menu);

		// While refreshing, the refresh item gets a custom action view whose image spins;
		// otherwise the plain item is shown.
		if (isRefreshing) {
			MenuItem item = menu.findItem(R.id.action_refresh);
			item.setActionView(R.layout.refresh_action_view);
			rotateImage = (ImageView) item.getActionView().findViewById(R.id.refreshBtn);
			rotateImage.startAnimation(rotation);
		}
	}

	public void refresh() {
		isRefreshing = true;
		// Invalidating makes the system call onCreateOptionsMenu again, now with isRefreshing set.
		getActivity().invalidateOptionsMenu();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_refresh:
			refreshComments();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume so the list margin tracks the send box height.
		fixListViewHeight();
		getActivity().invalidateOptionsMenu();
	}

	private void fixListViewHeight() {
		/* add margins */
		sendCommentInnerContainer = (LinearLayout) fragmentContainer.findViewById(R.id.sendCommentInnerContainer);
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) listView.getLayoutParams();
		int marginLeftRight = (int) resources.getDimension(R.dimen.activity_horizontal_margin_half);
		// The send box's measured height becomes the bottom margin so it does not cover the last
		// rows; it is 0 if the box has not been measured yet.
		int marginBottom = sendCommentInnerContainer.getMeasuredHeight();
		mlp.setMargins(marginLeftRight, 0, marginLeftRight, marginBottom);
		// Always-scroll transcript mode keeps the newest comment in view as rows are added.
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
	}

	public void refreshComments() {
		// The spinner state is set before the request, which blocks until the reply arrives.
		refresh();

		// construct request
		Map<String, String> api_url = new HashMap<String, String>();
		api_url.put("api_url", Constants.LIMA_ORION_API);
		Map<String, String> url = new HashMap<String, String>();
		url.put("url", GET_TICKET_API_PATH + ticket.getId());
		Map<String, String> data = new HashMap<String, String>();
		data.put("user_token", me.getAuth_token());
		try {
			JSONObject resultJSON = new ApiCall().execute(url, data, api_url).get();
			if (resultJSON != null) {
				JSONObject response = resultJSON.getJSONObject("response");
				JSONObject errors = resultJSON.getJSONObject("errors");
				Utils.toastJSONErrors(getActivity(), errors);
				if (errors.length() == 0) {
					// Comments are read from response.ticket.comments as an object keyed by
					// comment.
					JSONObject comments = response.getJSONObject("ticket").getJSONObject("comments");
					addTicketCommentsFromJSON(comments);
					// Returning skips the reset below; addTicketCommentsFromJSON clears the flag
					// after its delay.
					return;
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// No comments came back: the spinner stops as after a refresh that brought them.
		isRefreshing = false;
		getActivity().invalidateOptionsMenu();
	}

	private void addTicketCommentsFromJSON(JSONObject comments) throws JSONException {
		// Built from scratch and replaces the ticket's list, so no stale comments stay behind.
		ArrayList<Ticket.TicketComment> ticketComments = new ArrayList<Ticket.TicketComment>();
		// A new adapter replaces the one from onStart rather than clearing it.
		ticketCommentsArrayAdapter = new TicketCommentsArrayAdapter(getActivity().getApplicationContext(), R.layout.ticket_comments_singlemessage,
				resources);
		listView.setAdapter(ticketCommentsArrayAdapter);
		Iterator<?> commentKeys = comments.keys();

		// Colors are shared per user id through the Singleton; when it has none, a local map is
		// used and not stored back.
		HashMap<String, Integer> userColors = Singleton.getInstance().getUserColors();
		if (userColors == null) {
			userColors = new HashMap<String, Integer>();
		}

		int color;

		// A new palette on every refresh restarts the generated sequence, but users already in
		// userColors keep their colors.
		ContrastingColorPalette colorPalette = new ContrastingColorPalette();
		while (commentKeys.hasNext()) {
			String commentKey = (String) commentKeys.next();
			// Entries whose value is not a JSON object are skipped.
			if (comments.get(commentKey) instanceof JSONObject) {
				JSONObject comment = comments.getJSONObject(commentKey);
				// A missing key throws JSONException, which ends the whole parse; refreshComments
				// catches it and stops the spinner.
				int timestamp = comment.getInt("timestamp");
				String text = comment.getString("comment");
				String userName = comment.getString("name");
				String userDepartmentInfo = null;

				// Department text is built only when the position is non-empty: position "X" with
				// name "Y" gives "X / Y".
				if (!TextUtils.isEmpty(comment.getString("department_position"))) {
					userDepartmentInfo = comment.getString("department_position") + " / " + comment.getString("department_name");

				}

				boolean isOwnComment = comment.getBoolean("is_own_comment");
				String uniqueUserId = comment.getString("unique_user_id");

				// get color if it exists
				String user_color = comment.getString("user_color");
				// A color sent by the server wins and is remembered for that user id.
				if (user_color != null && !TextUtils.isEmpty(user_color)) {
					color = Color.parseColor(user_color);
					userColors.put(uniqueUserId, color);
				}

				// After a server color is stored, containsKey is true, so the else branch reads it
				// back; a user with no server color and no stored color gets the palette's next
				// color.
				if (userColors != null && !userColors.containsKey(uniqueUserId)) { // if color was
																				// not
																				// generated
																				// for the
																				// user
					color = colorPalette.getNextColor();
					userColors.put(uniqueUserId, color);
				} else {
					color = userColors.get(uniqueUserId);
				}

				Ticket.TicketComment ticketComment = new Ticket.TicketComment(timestamp, text, userName, userDepartmentInfo, isOwnComment, color);
				ticketComments.add(ticketComment);
				ticketCommentsArrayAdapter.add(new TicketComment(ticketComment.isOwnComment(), ticketComment.getUserName(), ticketComment
						.getUserDepartmentInfo(), ticketComment.getText(), Long.valueOf(ticketComment.getTimestamp()), ticketComment.getUserColor()));

			}
		}

		// Writes the parsed list back so later onStart calls show the refreshed comments.
		ticket.setTicketComments(ticketComments);

		ticketCommentsArrayAdapter.sortList();

		ticketCommentsArrayAdapter.notifyDataSetChanged();

		// hide loading rotation image after short delay
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// The user may have left the screen during the delay.
				if (rotateImage != null) {
					rotateImage.clearAnimation();
					rotateImage.setVisibility(View.GONE);
				}
				isRefreshing = false;
				if (getActivity() != null)
					getActivity().invalidateOptionsMenu();
			}
		}, getResources().getInteger(android.R.integer.config_shortAnimTime) * 4);
	}

	public void updateTicketRating() {
		likeCount = (TextView) ticketCommentsListHeader.findViewById(R.id.ticketLikesCommentsTab);
		// Converted to text by string concatenation, because setText with an int would be read as
		// a resource id.
		likeCount.setText(ticket.getRating_positive() + "");

		// The singular label is set only when the count is exactly 1; otherwise the layout's own
		// text stays.
		if (ticket.getRating_positive() == 1) {
			((TextView) ticketCommentsListHeader.findViewById(R.id.ticketLikesInfo)).setText(getString(R.string.like_button_info_singular));
		}

		dislikeCount = (TextView) ticketCommentsListHeader.findViewById(R.id.ticketDislikes);
		dislikeCount.setText(ticket.getRating_negative() + "");

		if (ticket.getRating_negative() == 1) {
			((TextView) ticketCommentsListHeader.findViewById(R.id.dislikeInfo)).setText(getString(R.string.dislike_button_info_singular));
		}
	}

}
