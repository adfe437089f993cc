/*
 * Renders a list of tickets into recycled rows, each showing title, description, a coloured status
 * label with an icon, a confirmation marker, and how long ago the newest comment or photo arrived.
 * Tickets enter through add, which stores them in a private list that getCount and getItem read.
 * The constructor loads the drawables and colours once from the given Resources, and getView
 * reuses them for every row. getView applies the status styling first and the confirmation styling
 * second, so confirmation can override the status icon and colour.
 */
package bg.api.lima.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import bg.api.lima.R;
import bg.api.lima.classes.Ticket;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.ocpsoft.prettytime.PrettyTime;

public class MyTicketsAdapter extends ArrayAdapter<Ticket> {

    /**
     * The only view type; getItemViewType returns it for every position and ViewHolder records it
     * in holderId.
     */
    private static final int TYPE_TICKET_DEFAULT = 0;

    private Resources res;

    /**
     * Backing list for getCount and getItem, so the adapter shows only tickets passed through add;
     * the superclass keeps its own copy alongside it.
     */
    private List<Ticket> ticketList = new ArrayList<>();

    /**
     * Loaded once in the constructor and shared by all rows; the comment and camera icons also get
     * a colour filter in getView, which changes that one shared instance.
     */
    private Drawable ticketPending;
    private Drawable ticketDefault;
    private Drawable ticketFake;
    private Drawable ticketCommentsIcon;
    private Drawable ticketCameraIcon;
    private int blackColor;
    private int grayColor;
    private int orangeColor;
    private int redColor;

    /**
     * Formats past instants as relative phrases in the Bulgarian locale set in the constructor.
     */
    PrettyTime prettyTime;

    @Override
    public void add(Ticket object) {
        // Appends to ticketList first because getCount and getItem read it; super.add keeps the
        // superclass list in step and, with its default setting, notifies the list view.
        ticketList.add(object);
        super.add(object);
    }

    public MyTicketsAdapter(Context context, int textViewResourceId, Resources res) {
        super(context, textViewResourceId);
        this.prettyTime = new PrettyTime(new Locale("bg"));
        this.res = res;
        this.ticketPending = res.getDrawable(R.drawable.ic_ticket_pending);
        this.ticketDefault = res.getDrawable(R.drawable.ic_ticket);
        this.ticketFake = res.getDrawable(R.drawable.ic_ticket_fake);
        this.ticketCommentsIcon = res.getDrawable(R.drawable.ic_ticket_comments);
        this.ticketCameraIcon = res.getDrawable(R.drawable.ic_ticket_camera);
        this.blackColor = res.getColor(android.R.color.black);
        this.grayColor = res.getColor(R.color.ticket_status_gray_font_color);
        this.orangeColor = res.getColor(R.color.ticket_status_orange_font_color);
        this.redColor = res.getColor(R.color.ticket_status_red_font_color);
    }

    @Override
    public int getCount() {
        return this.ticketList.size();
    }

    @Override
    public Ticket getItem(int index) {
        return this.ticketList.get(index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;

        // Always TYPE_TICKET_DEFAULT, since getItemViewType returns the single type.
        int rowType = getItemViewType(position);

        // A null convertView means there is no row to recycle, so one is inflated, its child views
        // are looked up once and kept in a ViewHolder tag that later recycled rows read instead of
        // calling findViewById.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            row = inflater.inflate(R.layout.my_ticket_single_ticket, parent, false);
            holder = new ViewHolder(rowType);

            holder.ticketIcon = (ImageView) row.findViewById(R.id.ticketIcon);

            holder.singleTicketTitle = (TextView) row.findViewById(R.id.singleTicketTitle);
            holder.singleTicketDescription = (TextView) row.findViewById(R.id.singleTicketDescription);
            holder.ticketStatusText = (TextView) row.findViewById(R.id.ticketStatusText);

            holder.ticketLatestPhotoOrComment = (TextView) row.findViewById(R.id.ticketLatestPhotoOrComment);
            holder.ticketConfirmedText = (TextView) row.findViewById(R.id.ticketConfirmedText);
            holder.ticketConfirmedCheckedIcon = (ImageView) row.findViewById(R.id.ticketConfirmedCheckedIcon);
            holder.ticketConfirmedBlockedIcon = (ImageView) row.findViewById(R.id.ticketConfirmedBlockedIcon);

            holder.ticketCommentsIcon = (ImageView) row.findViewById(R.id.ticketCommentsIcon);
            holder.ticketCameraIcon = (ImageView) row.findViewById(R.id.ticketCameraIcon);

            row.setTag(holder);
        }
        else {
            holder = (ViewHolder)row.getTag();
        }

        Ticket ticket = getItem(position);
        holder.singleTicketTitle.setText(ticket.getTitle());
        holder.singleTicketDescription.setText(ticket.getDescription());

        // getStatusText yields a string resource id, resolved here through the context.
        holder.ticketStatusText.setText(getContext().getString(ticket.getStatusText()));

        // Status codes 1 to 4 choose the status text colour and the icon; for example status 2
        // gives orange text with the default ticket icon. Any other code sets neither, so a
        // recycled row keeps the colour and icon it last showed.
        switch (ticket.getStatus()) {
            case 1:
                holder.ticketStatusText.setTextColor(this.blackColor);
                holder.ticketIcon.setImageDrawable(this.ticketPending);
                break;
            case 2:
                holder.ticketStatusText.setTextColor(this.orangeColor);
                holder.ticketIcon.setImageDrawable(this.ticketDefault);
                break;
            case 3:
                holder.ticketStatusText.setTextColor(this.grayColor);
                holder.ticketIcon.setImageDrawable(this.ticketFake);
                break;
            case 4:
                holder.ticketStatusText.setTextColor(this.redColor);
                holder.ticketIcon.setImageDrawable(this.ticketDefault);
                break;
            default :break;
        }

        holder.ticketConfirmedText.setText(getContext().getString(ticket.getConfirmedText()));
        // Must run after the status switch: confirmed status 3 replaces the icon with the fake one
        // and greys the status text, overriding what the status set. Status 1 hides the
        // confirmation text and both markers, and status 2 shows the text with the checked marker.
        switch (ticket.getConfirmed_status()) {
            case 1:
                holder.singleTicketTitle.setTextColor(this.blackColor);
                holder.singleTicketDescription.setTextColor(this.blackColor);
                holder.ticketConfirmedBlockedIcon.setVisibility(View.INVISIBLE);
                holder.ticketConfirmedCheckedIcon.setVisibility(View.INVISIBLE);
                holder.ticketConfirmedText.setVisibility(View.INVISIBLE);
                break;
            case 2:
                holder.singleTicketTitle.setTextColor(this.blackColor);
                holder.singleTicketDescription.setTextColor(this.blackColor);
                holder.ticketConfirmedBlockedIcon.setVisibility(View.INVISIBLE);
                holder.ticketConfirmedCheckedIcon.setVisibility(View.VISIBLE);
                holder.ticketConfirmedText.setVisibility(View.VISIBLE);
                break;
            case 3:
                holder.ticketIcon.setImageDrawable(this.ticketFake);
                holder.singleTicketTitle.setTextColor(this.grayColor);
                holder.singleTicketDescription.setTextColor(this.grayColor);
                holder.ticketConfirmedBlockedIcon.setVisibility(View.VISIBLE);
                holder.ticketConfirmedCheckedIcon.setVisibility(View.INVISIBLE);
                holder.ticketConfirmedText.setVisibility(View.VISIBLE);
                holder.ticketStatusText.setTextColor(this.grayColor);
                break;
            default:break;
        }

        ArrayList<Ticket.TicketComment> ticketComments = ticket.getTicketComments();
        ArrayList<String> ticketPhotos = null;
        // ticketPhotos stays null unless there is at least one photo, so the check below treats an
        // empty photo list like no photos.
        if(ticket.getTicketPhotos() != null && ticket.getTicketPhotos().getPhotos().size() > 0) {
            ticketPhotos = ticket.getTicketPhotos().getPhotos();
        }

        // Icons and the relative time appear when there is at least one comment or photo;
        // otherwise the three views are made invisible, which keeps their space in the row.
        if((ticket.getTicketComments() != null && ticket.getTicketComments().size() > 0) || (ticketPhotos != null && ticketPhotos.size() > 0)){
            // The filter is set on the single shared drawable, so every row that displays it shows
            // the same filter.
            this.ticketCommentsIcon.setColorFilter(this.blackColor, PorterDuff.Mode.MULTIPLY);
            holder.ticketCommentsIcon.setImageDrawable(this.ticketCommentsIcon);
            this.ticketCameraIcon.setColorFilter(this.blackColor, PorterDuff.Mode.MULTIPLY);
            holder.ticketCameraIcon.setImageDrawable(this.ticketCameraIcon);

            int ticketCommentsLastTimestamp = 0;
            int ticketPhotosLastTimestamp = 0;

            // The latest comment time is read from the last element of the comment list, while
            // photos report their own most recent timestamp; each stays 0 when its source is
            // absent.
            if(ticketComments != null && ticketComments.size() > 0) {
                ticketCommentsLastTimestamp = ticketComments.get(ticketComments.size() - 1).getTimestamp();
            }
            if(ticket.getTicketPhotos() != null) {
                ticketPhotosLastTimestamp = ticket.getTicketPhotos().getMostRecentTimestamp();
            }

            // The larger timestamp wins: a comment at 1500 and a photo at 1200 give 1500.
            // Timestamps are seconds, and multiplying by 1000L in long arithmetic gives
            // milliseconds for Date without int overflow.
            int timestamp = ticketCommentsLastTimestamp > ticketPhotosLastTimestamp ? ticketCommentsLastTimestamp : ticketPhotosLastTimestamp;
            String timeAgo = prettyTime.format(new Date(timestamp * 1000L));
            holder.ticketLatestPhotoOrComment.setText(timeAgo);

            holder.ticketLatestPhotoOrComment.setVisibility(View.VISIBLE);
            holder.ticketCommentsIcon.setVisibility(View.VISIBLE);
            holder.ticketCameraIcon.setVisibility(View.VISIBLE);
        }
        else {
            holder.ticketLatestPhotoOrComment.setVisibility(View.INVISIBLE);
            holder.ticketCommentsIcon.setVisibility(View.INVISIBLE);
            holder.ticketCameraIcon.setVisibility(View.INVISIBLE);
        }

        return row;
    }

    /**
     * One layout serves every row, matching the constant type returned by getItemViewType.
     */
    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_TICKET_DEFAULT;
    }

    /**
     * Child views of one row, cached as the row's tag; holderId records the view type the row was
     * built for.
     */
    static class ViewHolder {
        int holderId;
        ImageView ticketIcon;
        TextView singleTicketTitle;
        TextView singleTicketDescription;
        TextView ticketStatusText;
        TextView ticketLatestPhotoOrComment;
        TextView ticketConfirmedText;
        ImageView ticketConfirmedCheckedIcon;
        ImageView ticketConfirmedBlockedIcon;
        ImageView ticketCommentsIcon;
        ImageView ticketCameraIcon;

        public ViewHolder(int ViewType) {
            switch (ViewType) {
                case TYPE_TICKET_DEFAULT:
                    this.holderId = TYPE_TICKET_DEFAULT;
                    break;
            }
        }
    }
}
