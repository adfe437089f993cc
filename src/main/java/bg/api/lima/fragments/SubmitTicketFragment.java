/*
 * Collects a ticket's title, description and an optional camera photo in a form inside the host
 * Tickets activity, then hands over to a review fragment. Form values live in a Ticket shared
 * through the Singleton, so they survive the camera round trip and reach ReviewTicketFragment. The
 * camera file Uri is also kept in the Singleton between launching the camera and onActivityResult.
 * The form height comes from the arguments or from 60% of the screen height; it is applied to the
 * container, passed to the review fragment and reported to the activity so it can resize its map.
 */
package bg.api.lima.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bg.api.lima.R;
import bg.api.lima.activities.Tickets;
import bg.api.lima.classes.Singleton;
import bg.api.lima.classes.Ticket;
import bg.api.lima.utils.Utils;

import java.io.File;

/**
 * One onClick handles both the photo button and the send button; the description field also
 * registers this listener, but its id falls to the default branch.
 */
public class SubmitTicketFragment extends Fragment implements View.OnClickListener {

	private View rootView;

	private RelativeLayout ticketDescriptionHolder;
	private EditText ticketDescription;
	private EditText ticketTitle;
	private ImageView takePhotoBtn;
	/**
	 * Height of the form container in pixels; zero means no height is applied to the container.
	 */
	private int formContainerHeight;
	private InputMethodManager inputManager;
	private ViewGroup fragmentContainer;
	/**
	 * Re-read from the Singleton in every onStart; while it is null, both photo and send show the
	 * same error toast and do nothing else.
	 */
	private Ticket currentTicket;
	private TextView sendTicketBtn;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		// Bundle.getInt gives 0 for a missing key, so a missing height and an explicit 0 both fall
		// back to the screen-based height.
		if (args != null && args.getInt("formContainerHeight") != 0) {
			formContainerHeight = args.getInt("formContainerHeight");
		} else {
			// Multiplying before dividing keeps integer precision: a 1920 px screen gives
			// 1920*60/100 = 1152, and 1919 gives 1151.
			formContainerHeight = Singleton.getInstance().getScreenHeight() * 60 / 100;
		}
		fragmentContainer = container;
		// Must run after fragmentContainer is assigned, because it reads the container's layout
		// params; the cast requires the container to sit in a RelativeLayout.
		setFormContainerHeight();
		rootView = inflater.inflate(R.layout.ticket_submit_layout, fragmentContainer, false);
		return rootView;
	}

	private void setFormContainerHeight() {
		if (formContainerHeight != 0) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) fragmentContainer.getLayoutParams();
			// The params object is changed in place with no setLayoutParams call, so the height
			// takes effect when the container is next laid out.
			layoutParams.height = formContainerHeight;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Looked up through the container, which by this point holds the inflated form view.
		ticketDescriptionHolder = (RelativeLayout) fragmentContainer.findViewById(R.id.ticketDescriptionHolder);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Views are wired on every start, so returning from the camera copies the cached ticket
		// values back into the fields.
		initViews();
	}

	private void initViews() {
		inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		currentTicket = Singleton.getInstance().getCurrentTicket();
		ticketDescription = (EditText) fragmentContainer.findViewById(R.id.ticketDescription);
		ticketDescription.setOnClickListener(this);
		ticketTitle = (EditText) fragmentContainer.findViewById(R.id.ticketTitle);
		ticketTitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Enter, Done or Next moves focus to the description; returning false still lets
				// the default editor action run.
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_NEXT) {
					ticketDescription.requestFocus();
				}
				return false;
			}
		});

		// update UI with cached ticket values
		if (currentTicket != null) {
			// Each field is filled only when the cached value is non-null, so empty cached values
			// leave the fields untouched.
			if (currentTicket.getTitle() != null) {
				ticketTitle.setText(currentTicket.getTitle());
			}
			if (currentTicket.getDescription() != null) {
				ticketDescription.setText(currentTicket.getDescription());
			}
		}

		takePhotoBtn = (ImageView) fragmentContainer.findViewById(R.id.takePhotoBtn);
		takePhotoBtn.setOnClickListener(this);

		ticketDescription.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focus expands the description to multiple lines at the top; losing focus
				// collapses it to one line at the bottom.
				if (hasFocus) {
					moveTicketDescriptionToTop();
				} else {
					moveTicketDescriptionToBottom();
				}
			}
		});

		sendTicketBtn = (TextView) fragmentContainer.findViewById(R.id.sendTicketBtn);
		sendTicketBtn.setOnClickListener(this);

		// hide the photo button if no output media file can be created
		File mediaFile = Utils.getOutputMediaFile();
		if (mediaFile == null) {
			takePhotoBtn.setVisibility(View.GONE);
		}
	}

	private void moveTicketDescriptionToTop() {
		ticketDescriptionHolder.setGravity(Gravity.TOP);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ticketDescription.getLayoutParams();
		// moveTicketDescriptionToBottom does not change this margin, so it stays after the first
		// focus.
		layoutParams.bottomMargin = (int) getResources().getDimension(R.dimen.activity_vertical_margin_half);
		ticketDescription.setSingleLine(false);
		ticketDescription.setLayoutParams(layoutParams);
		// The separator is hidden while the description is expanded and shown again when it
		// collapses.
		fragmentContainer.findViewById(R.id.ticketDescriptionSeparator).setVisibility(View.INVISIBLE);
	}

	private void moveTicketDescriptionToBottom() {
		ticketDescriptionHolder.setGravity(Gravity.BOTTOM);
		ticketDescription.setSingleLine(true);
		fragmentContainer.findViewById(R.id.ticketDescriptionSeparator).setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.takePhotoBtn:
			if (currentTicket == null) {
				Toast.makeText(getActivity(), getString(R.string.submit_ticket_marker_missing_error), Toast.LENGTH_SHORT).show();
				break;
			}
			// cache current ticket values
			if (!TextUtils.isEmpty(ticketTitle.getText())) {
				currentTicket.setTitle(ticketTitle.getText().toString());
			}
			if (!TextUtils.isEmpty(ticketDescription.getText())) {
				currentTicket.setDescription(ticketDescription.getText().toString());
			}
			// Stored before the camera starts so onStart can restore the fields when this screen
			// returns.
			Singleton.getInstance().setCurrentTicket(currentTicket);

			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// create a file to save the image
			File mediaFile = Utils.getOutputMediaFile();
			if (mediaFile != null) {
				Uri fileUri = Uri.fromFile(mediaFile);
				Bundle newExtras = new Bundle();
				// The Uri is kept in the Singleton because the camera writes to EXTRA_OUTPUT, and
				// onActivityResult reads the file location from there rather than from the result
				// intent.
				Singleton.getInstance().setCameraFileUri(fileUri);
				newExtras.putParcelable(MediaStore.EXTRA_OUTPUT, fileUri);
				cameraIntent.putExtras(newExtras);
				// 1001 is the request code that onActivityResult checks; when no media file is
				// created, no camera starts and no message is shown.
				startActivityForResult(cameraIntent, 1001);
			}
			break;
		case R.id.sendTicketBtn:
			if (getActivity().getCurrentFocus() != null) {
				inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
			// A true result guarantees a non-empty title and a non-null currentTicket for the
			// steps below.
			if (validateInput()) {
				// cache ticket values for review
				currentTicket.setTitle(ticketTitle.getText().toString());
				currentTicket.setDescription(ticketDescription.getText().toString());
				Singleton.getInstance().setCurrentTicket(currentTicket);
				// add review ticket fragment to review ticket container
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				ReviewTicketFragment reviewTicketFragment = new ReviewTicketFragment();
				Bundle args = new Bundle();
				// The review fragment receives the same height, so the form area keeps its size.
				args.putInt("formContainerHeight", formContainerHeight);
				reviewTicketFragment.setArguments(args);
				transaction.replace(R.id.reviewTicketContainer, reviewTicketFragment, "review_ticket_fragment");
				// Added to the back stack so Back removes the review fragment and shows this form
				// again.
				transaction.addToBackStack("review_ticket_fragment");
				transaction.commit();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		((Tickets) getActivity()).resizeMap(formContainerHeight);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((Tickets) activity).showCancelTicketSubmitBtn();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes and non-OK results only reach the super call.
		if (requestCode == 1001) {
			if (resultCode == Activity.RESULT_OK) {
				// image captured
				try {
					Uri photoUri = Singleton.getInstance().getCameraFileUri();
					// Reads the image from the Uri saved before launch; any failure is caught and
					// printed, which leaves the photo unchanged while the map is still resized.
					Bitmap photo = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), photoUri);
					currentTicket.setPhoto(Utils.scaleBitmap(photo));
					Singleton.getInstance().setCurrentTicket(currentTicket);
				} catch (Exception e) {
					e.printStackTrace();
				}
				((Tickets) getActivity()).resizeMap(formContainerHeight);
			} 
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean validateInput() {
		boolean hasError = false;
		String errorString = "";
		if (ticketTitle.getText().toString().length() < 1) {
			hasError = true;
			errorString = getString(R.string.title_required_error);
		}
		
		// The ticket check runs only when the title passed, so at most one toast appears: an empty
		// title with a null ticket shows only the title error.
		if (!hasError && currentTicket == null) {
			hasError = true;
			errorString = getString(R.string.submit_ticket_marker_missing_error);
		}
		
		if (hasError) {
			Toast.makeText(getActivity(), errorString, Toast.LENGTH_SHORT).show();
		}
		
		return !hasError;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
}
