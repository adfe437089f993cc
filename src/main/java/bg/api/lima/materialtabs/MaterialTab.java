/*
 * A single tab: it inflates one of four layouts, chosen by whether the tab shows an icon and
 * whether the device is at ICE_CREAM_SANDWICH or later, which adds a RevealColorView. The tab
 * handles its own touches. Before ICE_CREAM_SANDWICH it paints a pressed colour, and on release it
 * reports select or reselect to the listener and then calls activateTab. activateTab paints the
 * selector and background with the accent colour and the icon and text with colorSelected.
 * disableTab fades and resets them and notifies onTabUnselected. setText and setIcon enforce the
 * icon mode chosen at construction.
 */
package bg.api.lima.materialtabs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import bg.api.lima.R;
import bg.api.lima.custom_views.RevealColorView;

public class MaterialTab implements View.OnTouchListener{

	private static final int REVEAL_DURATION = 400;
	private static final int HIDE_DURATION = 500;
	private MaterialTabListener listener;
	private ImageView selector;
	private ImageView icon;
	private RevealColorView background;
	private TextView text;
	private View completeView;
	private int accentColor;
	private int primaryColor;
	private int textColor;
	/**
	 * Colour applied to the icon and text while the tab is active.
	 */
	private int colorSelected;
	private int iconColor;
	private int position;
	/**
	 * Fixed at construction. It decides which layout is inflated and whether setText or setIcon is
	 * allowed.
	 */
	private boolean hasIcon;
	private boolean active;
	private float density;
	private Resources res;
	private Drawable iconDrawable;
	private Point lastTouchedPoint;

	public MaterialTab(Context ctx, boolean hasIcon) {
		this.hasIcon = hasIcon;

		// Density converts the 24 dp icon width to pixels in getIconWidth.
		density = ctx.getResources().getDisplayMetrics().density;
		res = ctx.getResources();

		// Before ICE_CREAM_SANDWICH no reveal view is bound, so background stays null and colours
		// go to completeView.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if(!hasIcon) {
				completeView = LayoutInflater.from(ctx).inflate(R.layout.tab, null);
				text = (TextView)completeView.findViewById(R.id.text);
			}
			else {
				completeView = LayoutInflater.from(ctx).inflate(R.layout.tab_icon, null);
				text = (TextView)completeView.findViewById(R.id.text);
				icon = (ImageView)completeView.findViewById(R.id.icon);
			}
			selector = (ImageView)completeView.findViewById(R.id.selector);
		}else {
			if(!hasIcon) {
				completeView = LayoutInflater.from(ctx).inflate(R.layout.material_tab, null);
				text = (TextView)completeView.findViewById(R.id.text);
			}
			else {
				completeView = LayoutInflater.from(ctx).inflate(R.layout.material_tab_icon, null);
				text = (TextView)completeView.findViewById(R.id.text);
				icon = (ImageView)completeView.findViewById(R.id.icon);
			}
			background = (RevealColorView) completeView.findViewById(R.id.reveal);
			selector = (ImageView)completeView.findViewById(R.id.selector);
		}

		completeView.setOnTouchListener(this);

		active = false;
		// White until setAccentColor or the colour setters change it.
		textColor = Color.WHITE;
		iconColor = Color.WHITE;
	}

	public void setAccentColor(int accentColor) {
		this.accentColor = accentColor;
		// Only the fields change here. The views take these colours when activateTab or the
		// setters are called.
		this.textColor = accentColor;
		this.iconColor = accentColor;
	}

	public void setPrimaryColor(int primaryColor) {
		this.primaryColor = primaryColor;
		setBackgroundColor(primaryColor);
	}

	public void setTextColor(int textColor) {
		// activateTab and disableTab also go through this setter and setIconColor, so afterwards
		// the fields hold the colours they applied.
		this.textColor = textColor;
		if(text != null)
		text.setTextColor(textColor);
	}

	public void setIconColor(int iconColor) {
		this.iconColor = iconColor;
		if(icon !=null)
			icon.setColorFilter(iconColor);
	}

	public void setColorSelected(int color) {
		colorSelected = color;
	}

	/**
	 * The colour goes to the reveal view when one exists, otherwise to the whole tab view.
	 */
	public void setBackgroundColor(int color) {
		if(deviceHaveRippleSupport()) {
			background.setBackgroundColor(color);
		}else {
			completeView.setBackgroundColor(color);
		}
	}

	/**
	 * Returns this for chaining. It throws on an icon tab.
	 */
	public MaterialTab setText(CharSequence text) {
		if(hasIcon) {
			throw new RuntimeException("You had set tabs with icons, uses icons instead text");
		}
		this.text.setText(text.toString());

		return this;
	}

	public MaterialTab setIcon(Drawable icon) {
		if(!hasIcon) {
			throw new RuntimeException("You had set tabs without icons, uses text instead icons");
		}
		iconDrawable = icon;
		this.icon.setImageDrawable(icon);
        setIconColor(iconColor);

		return this;
	}

    /**
     * No mode check: both the text and icon views must be bound, which only the icon layouts
     * provide.
     */
    public MaterialTab setIconAndText(Drawable icon, String text) {
		iconDrawable = icon;
        this.text.setText(text);
        this.icon.setImageDrawable(icon);
        setIconColor(iconColor);

        return this;
    }

	public void disableTab() {
		if(text != null)
			text.setTextColor(Color.argb(153, Color.red(textColor), Color.green(textColor), Color.blue(textColor)));
		if(icon !=null)
			setIconAlpha(153);

		selector.setBackgroundColor(res.getColor(android.R.color.transparent));
		setBackgroundColor(res.getColor(android.R.color.transparent));
		setIconColor(res.getColor(R.color.tabs_icons_color));
		setTextColor(res.getColor(R.color.tabs_icons_color));
		active = false;

		// Only disableTab notifies the listener. Activation is reported from onTouch instead.
		if(listener != null)
			listener.onTabUnselected(this);
	}

	public void activateTab() {
		if(text != null)
			text.setTextColor(textColor);
		if(icon !=null)
			setIconAlpha(255);

		selector.setBackgroundColor(accentColor);
		setBackgroundColor(accentColor);
		setIconColor(colorSelected);
		setTextColor(colorSelected);
		active = true;
	}

	public boolean isSelected() {
		return active;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Recorded for every event, in pixels relative to the tab view.
		lastTouchedPoint = new Point();
		lastTouchedPoint.x = (int) event.getX();
		lastTouchedPoint.y = (int) event.getY();

		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			if(!deviceHaveRippleSupport()) {
				// 128 of 255 gives a half-transparent accent as press feedback, on devices without
				// the reveal view only.
				completeView.setBackgroundColor(Color.argb(128, Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)));
			}

			// Returning true on ACTION_DOWN is what makes the view receive the later ACTION_UP or
			// ACTION_CANCEL.
			return true;
		}else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
			if(!deviceHaveRippleSupport()) {
				// A cancelled press restores the primary colour.
				completeView.setBackgroundColor(primaryColor);
			}

			return true;
		}else if(event.getAction() == MotionEvent.ACTION_UP) {
			if(listener != null) {
				// The listener runs before activateTab, so isSelected still returns false inside
				// onTabSelected.
				if(active)
					listener.onTabReselected(this);
				else
					listener.onTabSelected(this);
			}
			// Also on reselect, so the pressed colour gives way to the accent again.
			activateTab();
			return true;
		}

		// Other actions, such as moves, are not consumed.
		return false;
	}

	public View getView() {
		return completeView;
	}

	public MaterialTab setTabListener(MaterialTabListener listener) {
		this.listener = listener;
		return this;
	}

	public MaterialTabListener getTabListener() {
		return this.listener;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	@SuppressLint("NewApi")
	private void setIconAlpha(int alpha) {
		// setImageAlpha exists from JELLY_BEAN. Older devices tint the icon with iconColor at that
		// alpha.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			icon.setImageAlpha(alpha);
		else
			icon.setColorFilter(Color.argb(alpha, Color.red(iconColor), Color.green(iconColor), Color.blue(iconColor)));
	}

	private int getTextLength() {
		// The width of the current text in pixels, measured from its paint bounds.
		String textString = text.getText().toString();
		Rect bounds = new Rect();
		Paint textPaint = text.getPaint();
		textPaint.getTextBounds(textString, 0, textString.length(), bounds);

		return bounds.width();
	}

	/**
	 * True from ICE_CREAM_SANDWICH on, where the RevealColorView is bound. The result decides which
	 * view gets the colour in setBackgroundColor and whether onTouch paints press feedback.
	 */
	private boolean deviceHaveRippleSupport() {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			return false;
		else
			return true;
	}

    private int getIconWidth() {
        // For example, at density 2.0 this gives 48 px.
        return (int)(24f*density);
    }

	/**
	 * Icon tabs ignore their text when reporting the minimum width.
	 */
	public int getTabMinWidth() {
        if(hasIcon){
            return getIconWidth();
        } else {
            return getTextLength();
        }
	}

	public void invalidate() {
		// The reveal view is bound only from ICE_CREAM_SANDWICH on, the icon only for an icon tab.
		text.invalidate();
		if(background != null)
			background.invalidate();
		if(icon != null)
			icon.invalidate();
	}
}
