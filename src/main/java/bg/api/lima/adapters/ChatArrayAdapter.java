/*
 * List adapter for chat messages with two row layouts. getItemViewType sends left-side messages
 * that carry sender info to a layout with sender fields, and every other message to a
 * right-aligned layout with a tinted bubble. getView inflates the layout for that type when no row
 * is recycled and then fills in the text. Messages are held in chatMessageList, which getCount,
 * getItem and getItemViewType read, and add also passes them to ArrayAdapter.
 */
package bg.api.lima.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bg.api.lima.R;
import bg.api.lima.classes.ChatMessage;

import java.util.ArrayList;
import java.util.List;

public class ChatArrayAdapter extends ArrayAdapter<ChatMessage> {

    private Resources res;
    private int colorBlack;
    private final static int TYPE_CHAT_API = 0;
    private final static int TYPE_COMMENT_OWN = 1;
    /**
     * Backing list for every read in this adapter; add also hands each message to ArrayAdapter.
     */
    private List<ChatMessage> chatMessageList = new ArrayList<ChatMessage>();

    public ChatArrayAdapter(Context context, int textViewResourceId, Resources res) {
        super(context, textViewResourceId);
        this.res = res;
        this.colorBlack = this.res.getColor(android.R.color.black);
    }

    @Override
    public void add(ChatMessage object) {
        chatMessageList.add(object);
        super.add(object);
    }

    /**
     * Add all messages from the collection
     *
     * @param objects Collection of chat messages
     */
    public void addAll(ArrayList<ChatMessage> objects) {
        for (ChatMessage object : objects) {
            add(object);
        }
        // One notification after the whole batch, on top of any that the individual add calls
        // trigger.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.chatMessageList != null ? this.chatMessageList.size() : 0;
    }

    @Override
    public ChatMessage getItem(int index) {
        return this.chatMessageList.get(index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The type is settled before inflation; with getViewTypeCount returning 2 the ListView
        // only recycles a row into a position of the same type, so the cached holder matches the
        // layout.
        int viewType = this.getItemViewType(position);
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View row = convertView;

        ViewHolder viewHolder;
        if (row == null) {
            if (viewType == TYPE_CHAT_API) {
                row = inflater.inflate(R.layout.accident_chat_singlemessage, parent, false);
                viewHolder = new ViewHolder(TYPE_CHAT_API);
                viewHolder.commentText = (TextView) row.findViewById(R.id.singleMessage);
                // Vertical padding is set once, when the row is inflated, and stays with it
                // through recycling.
                viewHolder.commentText.setPadding(0, (int)res.getDimension(R.dimen.activity_vertical_margin_half), 0, (int)res.getDimension(R.dimen.activity_vertical_margin_half));
                viewHolder.commentSender = (TextView) row.findViewById(R.id.singleMessageSender);
                viewHolder.commentSenderInfo = (TextView) row.findViewById(R.id.singleMessageSenderInfo);
                viewHolder.commentCheckedIcon = (ImageView) row.findViewById(R.id.commentCheckedIcon);
                viewHolder.commentApiLogo = (ImageView) row.findViewById(R.id.commentApiLogo);
                row.setTag(viewHolder);
            } else {
                row = inflater.inflate(R.layout.accident_chat_singlemessage_right, parent, false);
                viewHolder = new ViewHolder(TYPE_CHAT_API);
                viewHolder.commentText = (TextView) row.findViewById(R.id.singleMessage);

                // The bubble is tinted by multiplying it with the own-comment colour;
                // setBackgroundDrawable is used below API 16 (JELLY_BEAN), where setBackground
                // does not exist.
                NinePatchDrawable drawable = (NinePatchDrawable) res.getDrawable(R.drawable.comment_box);
                drawable.setColorFilter(res.getColor(R.color.ticket_comments_own_box_background), PorterDuff.Mode.MULTIPLY);

                viewHolder.singleMessageInnerContainer = (LinearLayout) row.findViewById(R.id.singleMessageInnerContainer);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    viewHolder.singleMessageInnerContainer.setBackgroundDrawable(drawable);
                } else {
                    viewHolder.singleMessageInnerContainer.setBackground(drawable);
                }

                row.setTag(viewHolder);
            }

        } else {
            viewHolder = (ViewHolder) row.getTag();
        }

        ChatMessage chatMessageObj = getItem(position);
        viewHolder.commentText.setText(chatMessageObj.getText());

        // Only the left layout has sender views; for own rows those holder fields are null, so
        // this check must stay.
        if (viewType == TYPE_CHAT_API) {
            viewHolder.commentSenderInfo.setText(chatMessageObj.getSenderInfo());
            viewHolder.commentSender.setText(chatMessageObj.getSender());
        }

        return row;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Only chatMessageList is emptied; ArrayAdapter's internal list keeps its items, but getCount
     * now reports 0.
     */
    public void clearAdapter() {
        this.chatMessageList.clear();
        this.chatMessageList = new ArrayList<ChatMessage>();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {

        ChatMessage chatMessageObj = this.chatMessageList.get(position);
        boolean chatMessageIsLeft = chatMessageObj.isLeft();
        String chatMessageSenderInfo = chatMessageObj.getSenderInfo();

        // A message is of the API type only when it is on the left and its sender info is neither
        // null nor the literal text "null"; a left message whose sender info is "null" gets the
        // own layout.
        if (chatMessageIsLeft && chatMessageSenderInfo != null && !chatMessageSenderInfo.equals("null")) {
            return TYPE_CHAT_API;
        } else {
            return TYPE_COMMENT_OWN;
        }
    }

    static class ViewHolder {

        int holderId;

        LinearLayout singleMessageInnerContainer;

        TextView commentText;
        TextView commentSenderInfo;
        TextView commentSender;
        ImageView commentCheckedIcon;
        ImageView commentApiLogo;

        public ViewHolder(int ViewType) {
            if (ViewType == TYPE_CHAT_API) {
                holderId = TYPE_CHAT_API;
            }

            if (ViewType == TYPE_COMMENT_OWN) {
                holderId = TYPE_COMMENT_OWN;
            }
        }

    }

}
