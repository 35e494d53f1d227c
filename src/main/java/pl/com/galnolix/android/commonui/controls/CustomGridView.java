/*
 * GridView that tells a listener when a confirmed single tap lands where there is no item. A
 * GestureDetector receives every touch first, and the grid's own handling runs when the detector
 * reports false. The two flags link layout to taps: after each layout pass that was not preceded
 * by an empty-area notification, the next confirmed tap is skipped. Tapping an empty spot calls
 * notifyNoItemClick, which marks that notification so the layout it may cause does not block the
 * following tap.
 */
package pl.com.galnolix.android.commonui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.GridView;

public class CustomGridView extends GridView {

    public interface OnNoItemClickListener {
        void onNoItemClick();
    }

    /**
     * Set by layoutChildren and cleared by the next confirmed tap, whichever path that tap takes.
     */
    private boolean tapBlocked = false;
    /**
     * True from an empty-area notification until the next layout pass, where it keeps that pass
     * from setting tapBlocked.
     */
    private boolean noItemNotified = false;

    private OnNoItemClickListener noItemClickListener;
    private GestureDetector gestureDetector;

    public CustomGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGestureDetector(context);
    }

    private void initGestureDetector(final Context context) {
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                try {
                    // A blocked tap skips the hit test and the listener entirely.
                    if (tapBlocked) return true;
                    // Maps the tap point to an adapter position; INVALID_POSITION means the point
                    // is not on any item.
                    int position = pointToPosition((int) e.getX(), (int) e.getY());
                    if (position == INVALID_POSITION) {
                        notifyNoItemClick();
                        return true;
                    }
                    // Taps on an item go to the base gesture listener.
                    return super.onSingleTapConfirmed(e);
                } finally {
                    // The finally block runs on all three return paths, so exactly one tap is
                    // skipped per block.
                    tapBlocked = false; // Reset flagi na końcu
                }
            }
        });
    }

    /**
     * Also public, so other code can report an empty-area tap and gain the same protection for the
     * next layout.
     */
    public void notifyNoItemClick() {
        if (noItemClickListener != null) {
            noItemClickListener.onNoItemClick();
        }
        // Set even when no listener is registered.
        noItemNotified = true; // Flaga ustawiana niezależnie
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // Example: an empty tap sets noItemNotified, the next layout skips this block and clears
        // the flag, so a later unrelated layout will block one tap.
        if (!noItemNotified) {
            tapBlocked = true;
        }
        noItemNotified = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The base touch handling runs only when the detector returns false.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    public void setOnNoItemClickListener(OnNoItemClickListener listener) {
        this.noItemClickListener = listener;
    }
}
