package bg.api.lima.classes;

import android.graphics.drawable.Drawable;

/**
 * One entry of the navigation drawer: its title and icon.
 */
public class NavigationItem {
    private String text;
    private Drawable drawable;

    public NavigationItem(String text, Drawable drawable) {
        this.text = text;
        this.drawable = drawable;
    }

    public String getText() {
        return text;
    }

    public Drawable getDrawable() {
        return drawable;
    }
}
