/*
 * List adapter for past routes that stores entries in its own directions list, filled by add and
 * replaced by clear, while passing each entry on to ArrayAdapter. Each row shows the start
 * location and destination, each prefixed with a localized label and a colon.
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
import bg.api.lima.classes.DirectionsHistory;

import java.util.ArrayList;
import java.util.List;

public class MyRoutesHistoryAdapter extends ArrayAdapter<DirectionsHistory> {

    private Resources res;

    /**
     * Backing list that getCount and getItem read.
     */
    private ArrayList<DirectionsHistory> directions = new ArrayList<DirectionsHistory>();

    private final static int TYPE_DIRECTIONS_DEFAULT = 0;

    public MyRoutesHistoryAdapter(Context context, int textViewResourceId, Resources res) {
        super(context, textViewResourceId);
        this.res = res;
    }

    @Override
    public void clear() {
        // A fresh list replaces the old one before ArrayAdapter's list is emptied, so both end up
        // empty.
        this.directions = new ArrayList<>();
        super.clear();
    }

    @Override
    public void add(DirectionsHistory object) {
        this.directions.add(object);
        super.add(object);
    }

    /**
     * Each element goes through add, so both lists receive it in order.
     */
    public void addAll(List<DirectionsHistory> object) {
        for (DirectionsHistory obj : object) {
            add(obj);
        }
    }

    @Override
    public int getCount() {
        return this.directions.size();
    }

    @Override
    public DirectionsHistory getItem(int index) {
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
        // A row is inflated only when none is recycled; its holder goes into the tag for later
        // reuse.
        if (row == null) {
            row = inflater.inflate(R.layout.navigation_single_history_route, parent, false);
            viewHolder = new ViewHolder(TYPE_DIRECTIONS_DEFAULT);

            viewHolder.routeStartLocation = (TextView) row.findViewById(R.id.routeStartLocation);
            viewHolder.routeDestination = (TextView) row.findViewById(R.id.routeDestination);

            row.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) row.getTag();


        DirectionsHistory directionObj = getItem(position);
        // Labels come from string resources, so a start location "X" shows as the localized "from"
        // label followed by ": X".
        viewHolder.routeStartLocation.setText(res.getString(R.string.from) + ": " + directionObj.getStartLocationText());
        viewHolder.routeDestination.setText(res.getString(R.string.to) + ": " + directionObj.getDestinationText());

        return row;
    }

    static class ViewHolder {
        int holderId;

        TextView routeStartLocation;
        TextView routeDestination;

        public ViewHolder(int ViewType) {
            if (ViewType == TYPE_DIRECTIONS_DEFAULT)
                holderId = TYPE_DIRECTIONS_DEFAULT;
        }

    }

}
