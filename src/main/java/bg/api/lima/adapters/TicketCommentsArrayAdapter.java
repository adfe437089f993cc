/*
 * Shows ticket comments in a list as three kinds of chat bubble. add puts each comment into the
 * adapter's own list and into the superclass's list. getCount, getItem and getItemViewType read
 * only the own list, so the order that sortList sets is the order shown. getItemViewType picks
 * API, public or own from each comment's left flag and senderInfo. getView inflates and sets up
 * the matching layout once per new row, keeps its child views in a ViewHolder tag, then fills in
 * the text, the date and, for left-side comments, the sender.
 */
package bg.api.lima.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bg.api.lima.MyApplication;
import bg.api.lima.R;
import bg.api.lima.classes.TicketComment;
import bg.api.lima.utils.Constants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class TicketCommentsArrayAdapter extends ArrayAdapter<TicketComment> {
    /**
     * ListView needs every value getItemViewType returns to lie in 0 to this count minus one, so
     * the three TYPE_ constants below must stay 0, 1 and 2.
     */
    private static final int VIEW_TYPE_COUNT = 3;
    private static final int TYPE_COMMENT_API = 0;
    private static final int TYPE_COMMENT_PUBLIC = 1;
    private static final int TYPE_COMMENT_OWN = 2;

    /**
     * The list that getCount, getItem and getItemViewType read. Comments reach it only through
     * add, in insertion order until sortList is called.
     */
    private List<TicketComment> ticketCommentList = new ArrayList<>();

    private Resources res;

    /**
     * res supplies the paddings, the bubble drawable and the tint colour used in getView.
     */
    public TicketCommentsArrayAdapter(Context context, int textViewResourceId, Resources res) {
        super(context, textViewResourceId);
        this.res = res;
    }

    @Override
    public void add(TicketComment object) {
        ticketCommentList.add(object);
        super.add(object);
    }

    /**
     * Uses TicketComment's natural ordering and reorders only ticketCommentList. The superclass's
     * list keeps insertion order.
     */
    public void sortList() {
        Collections.sort(this.ticketCommentList);
    }

    @Override
    public int getCount() {
        return ticketCommentList.size();
    }

    @Override
    public TicketComment getItem(int index) {
        return ticketCommentList.get(index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vRow = convertView;

        int itemType = getItemViewType(position);

        ViewHolder holder;

        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A null convertView means a fresh row, so the layout for this type is inflated and set up
        // once. Because the types are declared through getViewTypeCount and getItemViewType,
        // ListView hands back only rows of the same type for reuse.
        if (vRow == null) {
            MyApplication.LOG_DEBUG(this, " itemType: " + itemType);

            if (itemType == TYPE_COMMENT_API) {
                vRow = inflater.inflate(R.layout.ticket_comments_singlemessage, parent, false);
                holder = new ViewHolder(TYPE_COMMENT_API);

                holder.commentText = (TextView) vRow.findViewById(R.id.singleMessage);
                // API comments get half the vertical margin above and below the message text.
                holder.commentText.setPadding(0, (int) res.getDimension(R.dimen.activity_vertical_margin_half), 0, (int) res.getDimension(R.dimen.activity_vertical_margin_half));
                holder.commentDate = (TextView) vRow.findViewById(R.id.singleMessageDate);
                holder.commentSender = (TextView) vRow.findViewById(R.id.singleMessageSender);
                holder.commentSenderInfo = (TextView) vRow.findViewById(R.id.singleMessageSenderInfo);
                holder.commentCheckedIcon = (ImageView) vRow.findViewById(R.id.commentCheckedIcon);
                holder.commentApiLogo = (ImageView) vRow.findViewById(R.id.commentApiLogo);

                vRow.setTag(holder);
            } else if (itemType == TYPE_COMMENT_PUBLIC) {
                vRow = inflater.inflate(R.layout.ticket_comments_singlemessage, parent, false);
                holder = new ViewHolder(TYPE_COMMENT_API);

                holder.commentText = (TextView) vRow.findViewById(R.id.singleMessage);
                holder.commentDate = (TextView) vRow.findViewById(R.id.singleMessageDate);
                holder.commentSender = (TextView) vRow.findViewById(R.id.singleMessageSender);
                holder.commentSenderInfo = (TextView) vRow.findViewById(R.id.singleMessageSenderInfo);
                holder.commentCheckedIcon = (ImageView) vRow.findViewById(R.id.commentCheckedIcon);
                holder.commentApiLogo = (ImageView) vRow.findViewById(R.id.commentApiLogo);
                // Public comments have no sender info, so the logo, the checked icon and the info
                // line are hidden, and the sender name gets a left and bottom inset instead.
                holder.commentApiLogo.setVisibility(View.GONE);
                holder.commentCheckedIcon.setVisibility(View.GONE);
                holder.commentSenderInfo.setVisibility(View.GONE);
                holder.commentSender.setPadding((int) res.getDimension(R.dimen.activity_horizontal_margin_half), 0, 0, (int) res.getDimension(R.dimen.activity_vertical_margin_half));

                vRow.setTag(holder);
            } else {
                // Own comments use the right-aligned layout and bind only the text and the date,
                // so commentSender and commentSenderInfo stay null in this holder.
                vRow = inflater.inflate(R.layout.ticket_comments_singlemessage_right, parent, false);
                holder = new ViewHolder(TYPE_COMMENT_API);

                holder.commentText = (TextView) vRow.findViewById(R.id.singleMessage);
                holder.commentDate = (TextView) vRow.findViewById(R.id.singleMessageDate);

                NinePatchDrawable background = (NinePatchDrawable) res.getDrawable(R.drawable.comment_box);
                // MULTIPLY tints the nine-patch bubble with the own-comment colour while keeping
                // its shading.
                background.setColorFilter(res.getColor(R.color.ticket_comments_own_box_background), PorterDuff.Mode.MULTIPLY);
                holder.singleMessageInnerContainer = (LinearLayout) vRow.findViewById(R.id.singleMessageInnerContainer);

                // setBackground exists only from API 16 (Jelly Bean); older devices need the
                // deprecated setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    holder.singleMessageInnerContainer.setBackgroundDrawable(background);
                } else {
                    holder.singleMessageInnerContainer.setBackground(background);
                }
                vRow.setTag(holder);
            }
        } else {
            // A recycled row already carries a holder of the right type from when it was first
            // built, so no lookups are repeated.
            holder = (ViewHolder) vRow.getTag();
        }

        TicketComment ticketCommentObj = getItem(position);

        // The message is read as HTML, so tags in it are rendered rather than shown as text.
        holder.commentText.setText(Html.fromHtml(ticketCommentObj.message));
        // time is in seconds and a Long, so the product is a long too, e.g. 1,500,000,000 s
        // becomes 1,500,000,000,000 ms.
        Date date = new Date(ticketCommentObj.time * 1000L);
        // A shared format constant, so every row shows dates in the same pattern.
        SimpleDateFormat dt = Constants.SIMPLE_DATE_FORMAT_COMMENTS_AND_ACTIVITY;
        holder.commentDate.setText(dt.format(date));
        // Guarded by type because the own-comment holder has no sender views. Setting them for
        // that type would throw a NullPointerException.
        if (itemType == TYPE_COMMENT_API || itemType == TYPE_COMMENT_PUBLIC) {
            holder.commentSenderInfo.setText(ticketCommentObj.senderInfo);
            holder.commentSender.setText(ticketCommentObj.sender);
        }
        // Only public comments colour the sender name, using the colour stored on the comment.
        if (itemType == TYPE_COMMENT_PUBLIC) {
            holder.commentSender.setTextColor(ticketCommentObj.color);
        }
        return vRow;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // For example, left=true with senderInfo "Support" gives API; left=true with senderInfo
        // null, "" or the literal string "null" gives public; left=false gives own whatever
        // senderInfo holds.
        TicketComment ticketCommentObj = ticketCommentList.get(position);
        if (ticketCommentObj.left && ticketCommentObj.senderInfo != null && !ticketCommentObj.senderInfo.equals("null") && !TextUtils.isEmpty(ticketCommentObj.senderInfo)) {
            return TYPE_COMMENT_API;
        } else if (ticketCommentObj.left && (ticketCommentObj.senderInfo == null || ticketCommentObj.senderInfo.equals("null") || TextUtils.isEmpty(ticketCommentObj.senderInfo))) {
            return TYPE_COMMENT_PUBLIC;
        } else {
            return TYPE_COMMENT_OWN;
        }
    }

    /**
     * Holds the child views found once per row, so getView can refill a recycled row without
     * calling findViewById again.
     */
    static class ViewHolder {
        int holderId;

        // common
        TextView commentText;
        TextView commentDate;

        // sender info and logo (left-side comments)
        TextView commentSenderInfo;
        ImageView commentApiLogo;

        // sender (left-side comments) and container (own comments)
        TextView commentSender;
        LinearLayout singleMessageInnerContainer;

        // left-side comments
        ImageView commentCheckedIcon;

        /**
         * Records the type passed in. A value other than the three type constants leaves holderId
         * at 0.
         */
        public ViewHolder(int ViewType) {
            if (ViewType == TYPE_COMMENT_API) {
                holderId = TYPE_COMMENT_API;
            }

            if (ViewType == TYPE_COMMENT_PUBLIC) {
                holderId = TYPE_COMMENT_PUBLIC;
            }
            if (ViewType == TYPE_COMMENT_OWN) {
                holderId = TYPE_COMMENT_OWN;
            }
        }
    }
}
