/*
 * Shows an action sheet built entirely in code. Builder.show packs the titles and flags into the
 * fragment's arguments and adds the fragment with a tag only, so onCreateView adds its dimmed root
 * straight onto the window's decor view above everything else. Each button carries its index as a
 * tag, and onClick reads it to tell the other buttons, the cancel button and the untagged
 * background apart. dismiss removes the fragment, and onDestroyView then takes the root off the
 * decor view and tells the listener whether it was a cancel.
 */
package bg.api.lima.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An iOS-style action sheet: a panel of buttons at the bottom of the window over a dimmed
 * background, with the cancel button last. Built with {@link #createBuilder}.
 */
public class ActionSheet extends Fragment implements View.OnClickListener {

    /**
     * Told which other button was clicked, and when the sheet goes away; isCancel is false only
     * after an other-button click.
     */
    public interface ActionSheetListener {
        void onDismiss(ActionSheet actionSheet, boolean isCancel);

        void onOtherButtonClick(ActionSheet actionSheet, int index);
    }

    private static final String TAG = "ActionSheet";
    /**
     * Tag of the cancel button. Other buttons are tagged 0 upward and the background has no tag,
     * so the three cases never collide.
     */
    private static final int CANCEL_INDEX = -1;
    private ActionSheetListener listener;
    private ViewGroup decorView;
    private View sheetView;
    /**
     * Stays true unless an other button is clicked, so a dismissal by cancel, by the background or
     * by an outside call to dismiss() is reported as a cancel.
     */
    private boolean isCancel = true;
    /**
     * Makes dismiss idempotent, so a second click before the removal runs does not queue a second
     * remove transaction.
     */
    private boolean dismissed;

    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(context, fragmentManager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = getActivity();
        Bundle args = getArguments();
        float dp = getResources().getDisplayMetrics().density;

        FrameLayout root = new FrameLayout(ctx);
        // Semi-transparent black that dims the screen below the sheet.
        root.setBackgroundColor(0x88000000);
        // Always clickable, so touches outside the panel never reach the screen below.
        root.setOnClickListener(this);

        LinearLayout panel = new LinearLayout(ctx);
        panel.setOrientation(LinearLayout.VERTICAL);
        // Clicks on the panel's padding and gaps are consumed here, so they do not reach the
        // background's listener and close the sheet.
        panel.setClickable(true);
        int pad = (int) (8 * dp);
        panel.setPadding(pad, pad, pad, pad);

        String[] titles = args.getStringArray("other");
        // The top margin is 0 above the first other button, 1dp between the others and 8dp before
        // cancel. At density 2 the 8dp padding becomes 16 pixels. With no other titles, only the
        // cancel button is shown.
        for (int i = 0; i < titles.length; i++) {
            // Red is used only for index 0, and only when the highlight flag is set; every other
            // button is blue.
            int color = (i == 0 && args.getBoolean("highlight")) ? Color.rgb(255, 59, 48) : Color.rgb(0, 122, 255);
            panel.addView(createButton(ctx, titles[i], i, color, dp), buttonParams(dp, i == 0 ? 0 : 1));
        }
        TextView cancel = createButton(ctx, args.getString("cancel"), CANCEL_INDEX, Color.rgb(0, 122, 255), dp);
        cancel.setTypeface(Typeface.DEFAULT_BOLD);
        panel.addView(cancel, buttonParams(dp, 8));

        root.addView(panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        // The root goes onto the decor view itself because the fragment was added without a
        // container. It must therefore be removed by hand in onDestroyView.
        decorView = (ViewGroup) getActivity().getWindow().getDecorView();
        decorView.addView(root);
        sheetView = root;
        return root;
    }

    private TextView createButton(Context ctx, String title, int index, int color, float dp) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.rgb(248, 248, 248));
        background.setCornerRadius(8 * dp);

        TextView button = new TextView(ctx);
        button.setText(title);
        button.setTextColor(color);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight((int) (48 * dp));
        button.setBackgroundDrawable(background);
        button.setTag(index);
        button.setOnClickListener(this);
        return button;
    }

    private LinearLayout.LayoutParams buttonParams(float dp, int topMarginDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = (int) (topMarginDp * dp);
        return params;
    }

    /**
     * An other button reports its index and closes the sheet; the cancel button, or the dimmed
     * background when cancelable on touch outside, only closes it.
     */
    @Override
    public void onClick(View view) {
        Integer index = (Integer) view.getTag();
        // A missing tag means the background was clicked. That closes the sheet only when the
        // builder set it cancelable on touch outside.
        if (index == null) {
            if (getArguments().getBoolean("outside"))
                dismiss();
        } else if (index == CANCEL_INDEX) {
            dismiss();
        } else {
            // Set before dismiss so that onDestroyView reports isCancel as false for this click.
            isCancel = false;
            listener.onOtherButtonClick(this, index);
            dismiss();
        }
    }

    /**
     * Removes the sheet; the listener hears of it in onDestroyView.
     */
    public void dismiss() {
        if (dismissed)
            return;
        dismissed = true;
        // Allows a dismissal after the activity has saved its state, where a plain commit would
        // throw.
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }

    @Override
    public void onDestroyView() {
        // The root is removed first, then the listener is told, so the sheet is already off the
        // screen when onDismiss runs.
        decorView.removeView(sheetView);
        listener.onDismiss(this, isCancel);
        super.onDestroyView();
    }

    /**
     * Collects the titles and flags of a sheet, then shows it.
     */
    public static class Builder {
        private Context context;
        private FragmentManager fragmentManager;
        private String cancelButtonTitle;
        private String[] otherButtonTitles = new String[0];
        private boolean cancelableOnTouchOutside;
        /**
         * Defaults to true, so the first other button is red unless this is turned off.
         */
        private boolean firstButtonHighlighted = true;
        private ActionSheetListener listener;

        public Builder(Context context, FragmentManager fragmentManager) {
            this.context = context;
            this.fragmentManager = fragmentManager;
        }

        public Builder setCancelButtonTitle(String title) {
            cancelButtonTitle = title;
            return this;
        }

        public Builder setOtherButtonTitles(String... titles) {
            otherButtonTitles = titles;
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            cancelableOnTouchOutside = cancelable;
            return this;
        }

        /**
         * The first other button is shown in red unless this is set to false.
         */
        public Builder setFirstButtonHighlighted(boolean highlighted) {
            firstButtonHighlighted = highlighted;
            return this;
        }

        public Builder setListener(ActionSheetListener listener) {
            this.listener = listener;
            return this;
        }

        public ActionSheet show() {
            Bundle args = new Bundle();
            args.putString("cancel", cancelButtonTitle);
            args.putStringArray("other", otherButtonTitles);
            args.putBoolean("outside", cancelableOnTouchOutside);
            args.putBoolean("highlight", firstButtonHighlighted);
            // Fragment.instantiate attaches the Bundle as the arguments that onCreateView and
            // onClick read. The listener is set directly on the instance.
            ActionSheet sheet = (ActionSheet) Fragment.instantiate(context, ActionSheet.class.getName(), args);
            sheet.listener = listener;
            // Added with a tag and no container id, so the fragment manager does not place the
            // returned view anywhere.
            fragmentManager.beginTransaction().add(sheet, TAG).commit();
            return sheet;
        }
    }
}
