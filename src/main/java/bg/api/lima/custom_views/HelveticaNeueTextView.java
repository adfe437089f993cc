/*
 * A TextView that replaces its font with one of four fonts loaded from the app's assets, chosen by
 * a number from 1 to 4. The XML constructor reads that number from the hnTypeface attribute and
 * passes it to setTypeface, which holds the mapping.
 */
package bg.api.lima.custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import bg.api.lima.R;

public class HelveticaNeueTextView extends TextView {

    /**
     * Field initializers run after the super constructor, so getContext is already set here; each
     * instance loads its own four typefaces.
     */
    public final Typeface NORMAL_TYPEFACE = Typeface.createFromAsset(getContext().getAssets(), "fonts/HelveticaNeue.otf");
    public final Typeface MEDIUM_TYPEFACE = Typeface.createFromAsset(getContext().getAssets(), "fonts/HelveticaNeue-Medium.otf");
    public final Typeface BOLD_TYPEFACE = Typeface.createFromAsset(getContext().getAssets(), "fonts/HelveticaNeue-Bold.otf");
    public final Typeface LIGHT_TYPEFACE = Typeface.createFromAsset(getContext().getAssets(), "fonts/HelveticaNeue-Light.otf");

    private Context context;
    private int mTypeFace;

    /**
     * This constructor applies none of the asset fonts, so the view keeps its default typeface
     * until setTypeface is called with 1 to 4.
     */
    public HelveticaNeueTextView(Context context) {
        super(context);
    }

    public HelveticaNeueTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.HelveticaNeueTextView, 0, 0);
        try {
            // Reads the hnTypeface attribute. When it is absent, the default is 1 (normal).
            mTypeFace = a.getInt(R.styleable.HelveticaNeueTextView_hnTypeface, /*Default*/1);
            setTypeface(null, mTypeFace);
        } finally {
            // Recycling in finally returns the TypedArray even if reading the attribute throws.
            a.recycle();
        }
    }

    @Override
    public void setTypeface(Typeface tf, int style) {

        if (style == 1) {
            super.setTypeface(NORMAL_TYPEFACE);
        } else if (style == 2) {
            super.setTypeface(MEDIUM_TYPEFACE);
        } else if (style == 3) {
            super.setTypeface(BOLD_TYPEFACE);
        }else if (style == 4) {
            super.setTypeface(LIGHT_TYPEFACE);
        }

    }

}
