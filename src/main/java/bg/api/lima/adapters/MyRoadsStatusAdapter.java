/*
 * Filterable list adapter for road statuses. At first the passed dataSet is shared by
 * ArrayAdapter, roadStatusList (which the rows read) and mOriginalValues, which the filter
 * searches. A filter replaces roadStatusList with its result and clear points it back at
 * mOriginalValues. Each row shows the title, a status text with an optional detour suffix in red
 * or green, the description, applies-to text, region, a relative Bulgarian time and an icon loaded
 * by Picasso.
 */
package bg.api.lima.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;

import bg.api.lima.R;
import bg.api.lima.classes.RoadStatus;
import bg.api.lima.custom_views.HelveticaNeueTextView;
import bg.api.lima.utils.RoadStatusUtils;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.ocpsoft.prettytime.PrettyTime;

public class MyRoadsStatusAdapter extends ArrayAdapter<RoadStatus> implements Filterable {

    private Resources res;
    private final static int TYPE_STATUS_DEFAULT = 0;
    /**
     * Both colours are resolved once in the constructor rather than on every getView.
     */
    private final int COLOR_RED;
    private final int COLOR_GREEN;

    /**
     * The unfiltered data: the same dataSet object that ArrayAdapter holds, so filters always work
     * from the current data.
     */
    private List<RoadStatus> mOriginalValues;

    /**
     * The list that getCount and getItem read, either the shared dataSet or the latest filter
     * result.
     */
    private List<RoadStatus> roadStatusList = new ArrayList<RoadStatus>();

    /**
     * Formats times relative to now in Bulgarian.
     */
    PrettyTime prettyTime = new PrettyTime(new Locale("bg"));

    public MyRoadsStatusAdapter(Context context, int textViewResourceId, Resources res, ArrayList<RoadStatus> dataSet) {
        super(context, textViewResourceId, dataSet);
        roadStatusList = dataSet;
        mOriginalValues = dataSet;
        this.res = res;
        COLOR_RED = res.getColor(R.color.roads_status_red_color);
        COLOR_GREEN = res.getColor(R.color.roads_status_green_color);
    }

    /**
     * Items reach roadStatusList only while it is still the same object as ArrayAdapter's list.
     * After a filter, it is a separate list until clear or a filter without text.
     */
    @Override
    public void add(RoadStatus object) {
        super.add(object);
    }

    @Override
    public int getCount() {
        // Returns 0 when the list is null.
        return this.roadStatusList == null ? 0 : this.roadStatusList.size();
    }

    @Override
    public RoadStatus getItem(int index) {
        return this.roadStatusList.get(index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE);

        View row = convertView;

        ViewHolder viewHolder;
        if(row == null) {
            row = inflater.inflate(R.layout.activity_road_status_single_status, parent, false);
            viewHolder = new ViewHolder(TYPE_STATUS_DEFAULT);
            viewHolder.statusIcon = (ImageView) row.findViewById(R.id.statusIcon);
            viewHolder.singleStatusTitle = (HelveticaNeueTextView) row.findViewById(R.id.singleStatusTitle);
            viewHolder.singleStatusDescription = (HelveticaNeueTextView) row.findViewById(R.id.singleStatusDescription);
            viewHolder.singleStatusStatusText = (HelveticaNeueTextView) row.findViewById(R.id.singleStatusStatusText);
            viewHolder.singleStatusRegion = (HelveticaNeueTextView) row.findViewById(R.id.singleStatusRegion);
            viewHolder.singleStatusAppliesTo = (HelveticaNeueTextView) row.findViewById(R.id.singleStatusAppliesTo);
            viewHolder.singleStatusTimestamp = (HelveticaNeueTextView) row.findViewById(R.id.statusTimestamp);
            row.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) row.getTag();
        }

        RoadStatus roadStatusObj = getItem(position);
        String currentStatusText;
        viewHolder.singleStatusTitle.setText(roadStatusObj.getTitle());

        currentStatusText = roadStatusObj.getStatusText();
        // The detour suffix is added after a space, but only to the displayed text.
        if(roadStatusObj.hasDetour()) {
            currentStatusText += " " + res.getString(R.string.with_detour);
        }
        viewHolder.singleStatusStatusText.setText(currentStatusText);

        // The colour comes from the raw status text without the suffix: an exact match with this
        // one fixed value gives red, anything else gives green. getStatusText must not be null.
        if (roadStatusObj.getStatusText().equals("Затворен")) {
            viewHolder.singleStatusStatusText.setTextColor(COLOR_RED);
        } else {
            viewHolder.singleStatusStatusText.setTextColor(COLOR_GREEN);
        }

        viewHolder.singleStatusDescription.setText(roadStatusObj.getDescription());

        // appliesTo is a string resource id and 0 means none; the text is cleared so a recycled
        // row does not keep an old value.
        if (roadStatusObj.getAppliesTo() != 0) {
            String appliesTo = RoadStatusUtils.getAppliesToString(res, roadStatusObj);
            viewHolder.singleStatusAppliesTo.setText(appliesTo);
        } else {
            viewHolder.singleStatusAppliesTo.setText("");
        }
        viewHolder.singleStatusRegion.setText(roadStatusObj.getRegion());

        // The timestamp is in seconds and is multiplied by 1000L to get milliseconds in long
        // arithmetic, so 1500 becomes 1,500,000 ms.
        String lastUpdateTimestamp = prettyTime.format(new Date(roadStatusObj.getTimestamp() * 1000L));
        viewHolder.singleStatusTimestamp.setText(lastUpdateTimestamp);

        // A non-empty icon URL is loaded asynchronously into the row; a null or empty one hides
        // the icon.
        if (!TextUtils.isEmpty(roadStatusObj.getIcon())) {
            Picasso.with(getContext()).load(roadStatusObj.getIcon()).into(viewHolder.statusIcon);
            viewHolder.statusIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.statusIcon.setVisibility(View.GONE);
        }

        return row;
    }


    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_STATUS_DEFAULT;
    }

    /**
     * roadStatusList is the unfiltered data again before super.clear empties it, so it and
     * ArrayAdapter's list are one object again and later items are shown.
     */
    @Override
    public void clear() {
        this.roadStatusList = mOriginalValues;
        super.clear();
    }

    static class ViewHolder {

        int holderId;

        ImageView statusIcon;

        HelveticaNeueTextView singleStatusTitle;
        HelveticaNeueTextView singleStatusDescription;
        HelveticaNeueTextView singleStatusStatusText;
        HelveticaNeueTextView singleStatusRegion;
        HelveticaNeueTextView singleStatusTimestamp;
        HelveticaNeueTextView singleStatusAppliesTo;


        public ViewHolder(int ViewType) {
            if (ViewType == TYPE_STATUS_DEFAULT)
                holderId = TYPE_STATUS_DEFAULT;
        }

    }

    @Override
    public Filter getFilter()
    {
        // Each call returns a new Filter, which reads and writes the adapter's fields.
        return new Filter(){

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The result replaces the displayed list; an empty result invalidates the list
                // instead of just refreshing it.
                roadStatusList = (List<RoadStatus>) results.values;
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                List<RoadStatus> FilteredArrList = new ArrayList<RoadStatus>();

                // Without a dataSet, the first filtering copies the current list.
                if (mOriginalValues == null) {
                    mOriginalValues = new ArrayList<RoadStatus>(roadStatusList); // saves the original data in mOriginalValues
                }

                if (constraint == null || mOriginalValues == null) {
                    // Without a constraint the original values are returned
                    filterResults.values = mOriginalValues;
                    filterResults.count = mOriginalValues.size();
                } else {
                    // Matching is a case-insensitive substring test on title, description,
                    // applies-to string and summary, so "sofia" matches a title containing
                    // "Sofia". Title, description and summary must be non-null.
                    constraint = constraint.toString().toLowerCase();

                    for (RoadStatus roadStatusSingle : mOriginalValues) {
                        if (roadStatusSingle.getTitle().toLowerCase().contains(constraint.toString())
                                || roadStatusSingle.getDescription().toLowerCase().contains(constraint.toString())
                                || (roadStatusSingle.getAppliesTo() != 0
                                    && res.getString(roadStatusSingle.getAppliesTo()).toLowerCase().contains(constraint.toString()))
                                || roadStatusSingle.getSummary().toLowerCase().contains(constraint.toString())) {
                            FilteredArrList.add(roadStatusSingle);
                        }
                    }

                    // set the Filtered result to return
                    filterResults.values = FilteredArrList;
                    filterResults.count = FilteredArrList.size();
                }
                return filterResults;
            }
        };
    }

}
