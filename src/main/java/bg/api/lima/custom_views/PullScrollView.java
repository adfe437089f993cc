package bg.api.lima.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

/**
 * A ScrollView over a header view (the map) that shows through above its content. Pulled down
 * from the top past a quarter of the way, the content turns down to the bottom quarter; pulled
 * back up, it swipes back. Touches above the content go to the header.
 */
public class PullScrollView extends ScrollView {

    /**
     * Whether the content is turned down; shared by all instances.
     */
    public static boolean IS_AT_BOTTOM = false;

    private static final int ANIMATION_DURATION = 200;
    private OnTurnListener onTurnListener;
    private View header;
    private int touchSlop;
    private float downY;
    private float startTranslation;
    private boolean pulling;
    private boolean toHeader;

    /**
     * onTurn: the content was pulled down to the bottom. onSwipe: it was pulled back up.
     */
    public interface OnTurnListener {
        void onTurn();

        void onSwipe();
    }

    public PullScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setHeader(View header) {
        this.header = header;
    }

    public void setOnTurnListener(OnTurnListener onTurnListener) {
        this.onTurnListener = onTurnListener;
    }

    /**
     * Scrolling to the top also brings turned-down content back up.
     */
    @Override
    public boolean fullScroll(int direction) {
        if (direction == FOCUS_UP) {
            getChildAt(0).animate().cancel();
            getChildAt(0).setTranslationY(0);
        }
        return super.fullScroll(direction);
    }

    /**
     * The translation that puts the top of the content at three quarters of this view's height.
     */
    private float turnedTranslation() {
        return Math.max(getHeight() * 3 / 4 - getChildAt(0).getTop(), 0);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View content = getChildAt(0);
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTranslation = content.getTranslationY();
                toHeader = header != null && y < content.getTop() + startTranslation - getScrollY();
                downY = y;
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!toHeader && !pulling && Math.abs(y - downY) > touchSlop
                        && (startTranslation > 0 || (getScrollY() == 0 && y > downY))) {
                    pulling = true;
                    // The scroll view and the content stop handling this gesture.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (pulling) {
                    content.setTranslationY(Math.min(Math.max(startTranslation + y - downY, 0), turnedTranslation()));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling) {
                    release(content);
                    return true;
                }
                break;
        }
        if (toHeader) {
            int[] own = new int[2];
            int[] other = new int[2];
            getLocationOnScreen(own);
            header.getLocationOnScreen(other);
            ev.offsetLocation(own[0] - other[0], own[1] - other[1]);
            boolean handled = header.dispatchTouchEvent(ev);
            ev.offsetLocation(other[0] - own[0], other[1] - own[1]);
            return handled;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Ends a pull: turns the content down, swipes it back up, or returns it to where it was.
     */
    private void release(View content) {
        float turned = turnedTranslation();
        float translation = content.getTranslationY();
        if (startTranslation == 0 && translation > turned / 4) {
            content.animate().translationY(turned).setDuration(ANIMATION_DURATION);
            onTurnListener.onTurn();
        } else if (startTranslation > 0 && translation < turned * 3 / 4) {
            content.animate().translationY(0).setDuration(ANIMATION_DURATION);
            IS_AT_BOTTOM = false;
            onTurnListener.onSwipe();
        } else {
            content.animate().translationY(startTranslation).setDuration(ANIMATION_DURATION);
        }
    }
}
