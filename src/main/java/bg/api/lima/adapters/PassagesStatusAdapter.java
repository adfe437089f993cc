/*
 * Shows a sectioned list of passage names and statuses, where each row's data is a list of strings
 * and some rows are section headers. addItem and addSectionHeaderItem append rows, and the latter
 * also records the row's index in sectionHeader, which getItemViewType checks to choose the header
 * or item layout. getView puts element 0 in the name view for both layouts and, for items only,
 * element 1 as a status coloured green or red.
 */
package bg.api.lima.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import bg.api.lima.R;

import java.util.ArrayList;
import java.util.TreeSet;

public class PassagesStatusAdapter extends BaseAdapter {

    private ArrayList<ArrayList<String>> mData = new ArrayList<>();
    /**
     * Positions of header rows; adding a header, two items, then a header gives {0, 3}.
     */
    private TreeSet<Integer> sectionHeader = new TreeSet<>();

    private final LayoutInflater mInflater;

    private Resources res;

    // Section types
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;

    private int GREEN_COLOR;
    private int RED_COLOR;

    public PassagesStatusAdapter(Context context) {
        mInflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.res = context.getResources();
        this.GREEN_COLOR = res.getColor(R.color.roads_status_green_color);
        this.RED_COLOR = res.getColor(R.color.roads_status_red_color);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public ArrayList<String> getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        PassagesStatusAdapter.ViewHolder holder;
        int rowType = getItemViewType(position);

        // With getViewTypeCount returning 2, the list hands back only a convertView of the same
        // type, so its cached holder fits the layout. Header holders fill only passageName, bound
        // to the section letter view.
        if (convertView == null) {
            holder = new ViewHolder();
            switch (rowType) {
                case TYPE_ITEM:
                    v = mInflater.inflate(R.layout.activity_passagess_status_single_row, null);
                    holder.passageName = (TextView)v.findViewById(R.id.passageName);
                    holder.passageStatusText = (TextView)v.findViewById(R.id.passageStatusText);
                    break;
                case TYPE_SEPARATOR:
                    v = mInflater.inflate(R.layout.activity_passages_status_section_item, null);
                    holder.passageName = (TextView)v.findViewById(R.id.sectionLetter);
                     break;
            }
            v.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        holder.passageName.setText(mData.get(position).get(0));

        if(rowType == TYPE_ITEM) {
            String status = mData.get(position).get(1);
            holder.passageStatusText.setText(status);

            // Green only when the status equals the passage_opened string exactly; any other text
            // is red.
            if(res.getString(R.string.passage_opened).equals(status)) {
                holder.passageStatusText.setTextColor(this.GREEN_COLOR);
            }
            else {
                holder.passageStatusText.setTextColor(this.RED_COLOR);
            }
        }

        return v;
    }

    public void addItem(ArrayList<String> item) {
        mData.add(item);
        notifyDataSetChanged();
    }

    public void addSectionHeaderItem(ArrayList<String> item) {
        mData.add(item);
        // The new row's index is size minus one, recorded so getItemViewType reports it as a
        // header.
        sectionHeader.add(mData.size() - 1);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public static class ViewHolder {
        public TextView passageName;
        public TextView passageStatusText;
    }
}
