/*
 * List adapter for route alternatives, kept in its own directions list that add fills and clear
 * replaces, with ArrayAdapter kept in step. Each row shows summary, distance and a duration text;
 * the first route's duration is coloured green. The duration is built by adding the route's
 * seconds to the current time and letting PrettyTime describe the span up to that moment.
 */
package bg.api.lima.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import bg.api.lima.R;
import bg.api.lima.classes.Directions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.ocpsoft.prettytime.PrettyTime;

public class MyRoutesAdapter extends ArrayAdapter<Directions> {

    private Resources res;

    private ArrayList<Directions> directions = new ArrayList<Directions>();

    /**
     * A single PrettyTime shared by every instance of this adapter.
     */
    private static final PrettyTime prettyTime = new PrettyTime(new Locale("bg"));

    private final static int TYPE_DIRECTIONS_DEFAULT = 0;

    public MyRoutesAdapter(Context context, int textViewResourceId, Resources res) {
        super(context, textViewResourceId);
        this.res = res;
    }

    @Override
    public void clear() {
        // A new list is created rather than clearing the old one, then ArrayAdapter's list is
        // emptied as well.
        this.directions = new ArrayList<>();
        super.clear();
    }

    @Override
    public void add(Directions object) {
        // getCount and getItem read this list, so the item counts only after this step; super.add
        // keeps ArrayAdapter in step.
        this.directions.add(object);
        super.add(object);
    }

    /**
     * Each element goes through add, so both lists receive it in order.
     */
    public void addAll(List<Directions> object) {
        for (Directions obj : object) {
            add(obj);
        }
    }

    @Override
    public int getCount() {
        return this.directions.size();
    }

    @Override
    public Directions getItem(int index) {
        return this.directions.get(index);
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_DIRECTIONS_DEFAULT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View row = convertView;

        ViewHolder viewHolder;
        if (row == null) {
            row = inflater.inflate(R.layout.navigation_single_route, parent, false);
            viewHolder = new ViewHolder(TYPE_DIRECTIONS_DEFAULT);

            viewHolder.routeTitle = (TextView) row.findViewById(R.id.routeSummary);
            viewHolder.routeDistance = (TextView) row.findViewById(R.id.routeDistance);
            viewHolder.routeDuration = (TextView) row.findViewById(R.id.routeDuration);

            row.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) row.getTag();


        // The first route's duration is coloured green. Other rows get the text colour back, so a
        // recycled row does not keep it.
        if (position == 0) {
            viewHolder.routeDuration.setTextColor(res.getColor(R.color.nav_green_font_color));
        } else {
            viewHolder.routeDuration.setTextColor(res.getColor(R.color.text_color));
        }

        Directions directionObj = getItem(position);
        viewHolder.routeTitle.setText(directionObj.getSummary());
        viewHolder.routeDistance.setText(directionObj.getDistance());

        Date date = new Date();
        // The duration in seconds becomes a date that far ahead; 5400 s gives a moment 90 minutes
        // from now, and PrettyTime formats the span from now up to it.
        date.setTime(date.getTime() + (directionObj.getDuration_time() * 1000L));
        viewHolder.routeDuration.setText(prettyTime.formatDuration(prettyTime.calculatePreciseDuration(date)));

        return row;
    }

    static class ViewHolder {
        int holderId;

        TextView routeTitle;
        TextView routeDistance;
        TextView routeDuration;

        public ViewHolder(int ViewType) {
            if (ViewType == TYPE_DIRECTIONS_DEFAULT)
                holderId = TYPE_DIRECTIONS_DEFAULT;
        }

    }

}
