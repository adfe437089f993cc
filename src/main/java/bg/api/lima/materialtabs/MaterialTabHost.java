package bg.api.lima.materialtabs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal bar of icon tabs of equal width. It gives each tab its position and colours; the
 * first tab added starts selected.
 */
public class MaterialTabHost extends LinearLayout {
    private final List<MaterialTab> tabs = new ArrayList<MaterialTab>();
    private int primaryColor;
    private int accentColor;
    private int textColor;
    private int iconColor;

    public MaterialTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setPrimaryColor(int color) {
        primaryColor = color;
        setBackgroundColor(color);
    }

    public void setAccentColor(int color) {
        accentColor = color;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setIconColor(int color) {
        iconColor = color;
    }

    /**
     * A new icon tab; it is shown once passed to addTab.
     */
    public MaterialTab newTab() {
        return new MaterialTab(getContext(), true);
    }

    /**
     * Appends the tab with the next position; the selected tab gets the primary colour for its
     * icon and text on the accent background.
     */
    public void addTab(MaterialTab tab) {
        tab.setPosition(tabs.size());
        tab.setPrimaryColor(primaryColor);
        tab.setAccentColor(accentColor);
        tab.setColorSelected(primaryColor);
        tab.setTextColor(textColor);
        tab.setIconColor(iconColor);
        tabs.add(tab);
        addView(tab.getView(), new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        if (tab.getPosition() == 0)
            tab.activateTab();
        else
            tab.disableTab();
    }

    /**
     * Shows the tab at the position as selected and unselects the one that was, without telling
     * the listener of a selection.
     */
    public void setSelectedNavigationItem(int position) {
        for (MaterialTab tab : tabs) {
            if (tab.getPosition() == position)
                tab.activateTab();
            else if (tab.isSelected())
                tab.disableTab();
        }
    }
}
