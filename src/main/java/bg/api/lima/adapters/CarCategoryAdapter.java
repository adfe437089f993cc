/*
 * Spinner adapter for vehicle categories that keeps its own item list in step with ArrayAdapter's
 * and builds both the closed view and the drop-down rows through getCustomView. The closed view
 * looks up the category code in an icon map and stores the loaded drawable and its resource id in
 * static fields. Drop-down rows reuse that cached drawable when they show the same category and
 * load a fresh one otherwise. The first drop-down row hides its icon container and lets the text
 * fill the row.
 */
package bg.api.lima.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bg.api.lima.R;
import bg.api.lima.classes.MyCar.VehicleType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CarCategoryAdapter extends ArrayAdapter<VehicleType> {

    private Resources res;

    /**
     * Upper-case category codes mapped to drawable resource ids; static, so each new adapter
     * rebuilds the same map for all instances.
     */
    private static HashMap<String, Integer> categoriesIcons;
    /**
     * Last drawable loaded by a closed view, shared by all instances, so a drop-down row of the
     * same category can show it without another getDrawable call.
     */
    private static Drawable selectedDrawable = null;
    private static int selectedDrawableId = 0;

    /**
     * The list that getCount and getItem read; items only reach it through add.
     */
    private List<VehicleType> categoriesList = new ArrayList<VehicleType>();

    private final static int TYPE_CAR_CATEGORY_DEFAULT = 0;

    public CarCategoryAdapter(Context context, int textViewResourceId, Resources res) {
        super(context, textViewResourceId);
        this.res = res;

        categoriesIcons = new HashMap<String, Integer>();
        categoriesIcons.put("A", R.drawable.a_category);
        categoriesIcons.put("B", R.drawable.b_category);
        categoriesIcons.put("C", R.drawable.c_category);
        categoriesIcons.put("C1", R.drawable.c1_category);
        categoriesIcons.put("C1E", R.drawable.c1_e_category);
        categoriesIcons.put("CE", R.drawable.c_e_category);
        categoriesIcons.put("D", R.drawable.d_category);
    }

    @Override
    public void add(VehicleType object) {
        // Storing here first is what makes the item visible to getCount and getItem; super.add
        // keeps ArrayAdapter's own list in step as well.
        categoriesList.add(object);
        super.add(object);
    }

    /**
     * Each element goes through add, so both lists receive it in the given order.
     */
    public void addAll(ArrayList<VehicleType> object) {
        for (VehicleType obj : object) {
            add(obj);
        }
    }

    @Override
    public int getCount() {
        return this.categoriesList.size();
    }

    @Override
    public VehicleType getItem(int index) {
        return this.categoriesList.get(index);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent, true);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent, false);
    }

    private View getCustomView(int position, View convertView, ViewGroup parent, boolean isDropDownView) {

        LayoutInflater inflater = (LayoutInflater) this.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View row = convertView;

        ViewHolder viewHolder;

        // A new row is inflated only when there is nothing to recycle; the holder kept in the tag
        // spares later findViewById calls.
        if (row == null) {
            row = inflater.inflate(R.layout.activity_my_car_spinner_item_with_icon, parent, false);
            viewHolder = new ViewHolder(TYPE_CAR_CATEGORY_DEFAULT);

            viewHolder.carCategoryIcon = (ImageView) row.findViewById(R.id.carCategoryIcon);
            viewHolder.carCategoryText = (TextView) row.findViewById(R.id.carCategoryText);

            row.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) row.getTag();

        VehicleType category = getItem(position);

        if (!isDropDownView) {
            // Codes are matched case-insensitively by upper-casing, so "c1e" finds "C1E"; an
            // unknown code leaves whatever icon a recycled row had.
            if (categoriesIcons.keySet().contains(category.getType().toUpperCase())) {
                int drawableId = categoriesIcons.get(category.getType().toUpperCase());
                if (drawableId > 0) {
                    selectedDrawable = res.getDrawable(drawableId);
                    selectedDrawableId = drawableId;
                    viewHolder.carCategoryIcon.setImageDrawable(selectedDrawable);
                }
            }
        }

        viewHolder.carCategoryText.setText(category.getType());

        // The first drop-down entry is shown without an icon
        if (isDropDownView && position == 0) {
            ((LinearLayout)(viewHolder.carCategoryIcon.getParent())).setVisibility(View.GONE);
            viewHolder.carCategoryText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        } else {
            ((LinearLayout)(viewHolder.carCategoryIcon.getParent())).setVisibility(View.VISIBLE);
            // Restores the weighted width and the visible icon container, so a recycled row that
            // was drop-down position 0 looks normal again.
            viewHolder.carCategoryText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.25f));
        }

        // For drop-down rows the cached drawable is reused only when its id matches this category;
        // otherwise the drawable is loaded again. Position 0 still gets an icon, even though its
        // container is hidden.
        if (isDropDownView && categoriesIcons.keySet().contains(category.getType().toUpperCase())) {
            int drawableId = categoriesIcons.get(category.getType().toUpperCase());

            if (drawableId > 0) {
                if (selectedDrawable != null && drawableId == selectedDrawableId) {
                    viewHolder.carCategoryIcon.setImageDrawable(selectedDrawable);
                } else {
                    viewHolder.carCategoryIcon.setImageDrawable(res.getDrawable(drawableId));
                }
            }
        }

        return row;
    }

    /**
     * Caches the icon and text views of one inflated row.
     */
    static class ViewHolder {

        int holderId;

        ImageView carCategoryIcon;
        TextView carCategoryText;

        public ViewHolder(int ViewType) {
            if (ViewType == TYPE_CAR_CATEGORY_DEFAULT) {
                holderId = TYPE_CAR_CATEGORY_DEFAULT;
            }
        }

    }

}
