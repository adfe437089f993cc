package bg.api.lima.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The colour layer behind a material tab; the tab sets its background colour.
 */
public class RevealColorView extends View {

    public RevealColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
