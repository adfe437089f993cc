/*
 * Lists a ticket's activity entries, each row showing title, message, an icon shown only for
 * internal entries, and a formatted date. Entries come in through add or addAll and are kept in a
 * private list that getCount and getItem read, so only entries added that way are shown. getView
 * recycles rows through a ViewHolder tag and converts each timestamp from seconds to milliseconds
 * before formatting it.
 */
package bg.api.lima.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import bg.api.lima.R;
import bg.api.lima.classes.Ticket;
import bg.api.lima.utils.Constants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TicketActivityAdapter extends ArrayAdapter<Ticket.TicketActivity> {

    private static final int TYPE_TICKET_ACTIVITY_DEFAULT = 0;

    /**
     * Backing list for getCount and getItem, kept alongside the superclass's own copy by add.
     */
    private List<Ticket.TicketActivity> ticketActivity = new ArrayList<>();

    @Override
    public void add(Ticket.TicketActivity object) {
        ticketActivity.add(object);
        super.add(object);
    }

    public TicketActivityAdapter(Context context, int textViewResourceId, Resources res) {
        super(context, textViewResourceId);
    }

    /**
     * Routes each element through add so both lists stay in step; a null list throws
     * NullPointerException at the loop.
     */
    public void addAll(ArrayList<Ticket.TicketActivity> object) {
        for (Ticket.TicketActivity o: object) {
            this.add(o);
        }
    }

    @Override
    public int getCount() {
        return this.ticketActivity.size();
    }

    @Override
    public Ticket.TicketActivity getItem(int index) {
        return this.ticketActivity.get(index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;

        int rowType = TYPE_TICKET_ACTIVITY_DEFAULT;

        if (row == null) {
            LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            row = inflater.inflate(R.layout.ticket_info_single_activity_row, parent, false);
            holder = new ViewHolder(rowType);
            holder.singleActivityIcon = (ImageView)row.findViewById(R.id.singleActivityIcon);
            holder.singleActivityTitle = (TextView)row.findViewById(R.id.singleActivityTitle);
            holder.singleActivityDescription = (TextView) row.findViewById(R.id.singleActivityDescription);
            holder.singleActivityDate = (TextView)row.findViewById(R.id.singleActivityDate);

            row.setTag(holder);
        }
        else {
            holder = (ViewHolder)row.getTag();
        }

        Ticket.TicketActivity ticketActivity = this.getItem(position);
        holder.singleActivityTitle.setText(ticketActivity.getTitle());
        holder.singleActivityDescription.setText(ticketActivity.getMessage());

        // Both branches set visibility because a recycled row keeps the last state; INVISIBLE
        // hides the icon but keeps its space.
        if(ticketActivity.isIs_internal()) {
            holder.singleActivityIcon.setVisibility(View.VISIBLE);
        }
        else {
            holder.singleActivityIcon.setVisibility(View.INVISIBLE);
        }

        // Seconds to milliseconds: 1500 becomes 1,500,000, computed as long so large timestamps do
        // not overflow int.
        Date date = new Date(ticketActivity.getTimestamp() * 1000L);
        // The same SimpleDateFormat instance from Constants formats the date for every row.
        SimpleDateFormat dt = Constants.SIMPLE_DATE_FORMAT_COMMENTS_AND_ACTIVITY;
        holder.singleActivityDate.setText(dt.format(date));

        return row;
    }

    static class ViewHolder {
        int holderId;
        ImageView singleActivityIcon;
        TextView singleActivityTitle;
        TextView singleActivityDescription;
        TextView singleActivityDate;

        public ViewHolder(int ViewType) {
            switch (ViewType) {
                case TYPE_TICKET_ACTIVITY_DEFAULT:
                    this.holderId = TYPE_TICKET_ACTIVITY_DEFAULT;
                    break;
            }
        }
    }
}
