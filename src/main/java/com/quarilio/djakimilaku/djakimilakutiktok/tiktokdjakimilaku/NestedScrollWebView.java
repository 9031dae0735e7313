/*
 * A WebView that acts as a nested scrolling child for vertical drags. Each constructor creates a
 * NestedScrollingChildHelper, and every NestedScrollingChild method delegates to it. On touch
 * down, onTouchEvent starts a vertical nested scroll. On each move, it first offers the drag to
 * the parent, then reports the scroll it takes and what is left over. On up, cancel or a pointer
 * change, it stops the nested scroll. During moves, the WebView receives a copy of the event,
 * shifted by the distance the parent has moved the view.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild
{

    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    /**
     * Y of the previous event in view coordinates, adjusted for any window shift. The next move
     * measures dy from this value.
     */
    private int                         lastMotionY;
    /**
     * Total window shift since ACTION_DOWN. It is added to the event copy so the WebView sees
     * positions as if the view had not moved.
     */
    private int                         nestedOffsetY;
    private NestedScrollingChildHelper nestedScrollingHelper;

    /**
     * Reused out-array. Index 1 holds the vertical pixels the parent consumed in the last
     * pre-scroll.
     */
    private final int[] scrollConsumed = new int[2];
    /**
     * Reused out-array. Index 1 holds how far the view moved vertically in its window during the
     * last dispatch.
     */
    private final int[] scrollOffset = new int[2];

    //    ====================================================================================================
    // region - Class Methods

    private void initScrollingHelper() {
        nestedScrollingHelper = new NestedScrollingChildHelper(this);
        // This call delegates to the helper, so it must come after the helper is created.
        setNestedScrollingEnabled(true);
    }

    // endregion

    //    ====================================================================================================
    // region - NestedScrollingChild Implementation

    @Override
    public boolean dispatchNestedFling(float velX, float velY, boolean consumed) {
        return nestedScrollingHelper.dispatchNestedFling(velX, velY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velX, float velY) {
        return nestedScrollingHelper.dispatchNestedPreFling(velX, velY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return nestedScrollingHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return nestedScrollingHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        // 0 is the touch scroll type, the same type used by startNestedScroll and stopNestedScroll
        // here.
        return nestedScrollingHelper.hasNestedScrollingParent(0);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedScrollingHelper.isNestedScrollingEnabled();
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) { nestedScrollingHelper.setNestedScrollingEnabled(enabled); }

    @Override
    public boolean startNestedScroll(int axes) {
        return nestedScrollingHelper.startNestedScroll(axes, 0);
    }

    @Override
    public void stopNestedScroll() {
        nestedScrollingHelper.stopNestedScroll(0);
    }

    // endregion

    //    ====================================================================================================
    // region - Overridden Methods

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every return path recycles this copy.
        MotionEvent vtev = MotionEvent.obtain(ev);

        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A new gesture starts with no accumulated shift.
            nestedOffsetY = 0;
        }

        int eventY = (int) ev.getY();
        // dy comes from the raw Y in eventY, not the shifted copy.
        vtev.offsetLocation(0, nestedOffsetY);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastMotionY = eventY;
                // On down the WebView gets the unshifted event, since no shift has built up yet.
                startNestedScroll(SCROLL_AXIS_VERTICAL);
                vtev.recycle();
                return super.onTouchEvent(ev);

            case MotionEvent.ACTION_MOVE:
                // Positive dy means the finger moved up. Example: lastMotionY 500 and eventY 470
                // give dy 30.
                int dy = lastMotionY - eventY;

                // The parent gets first claim. If it consumes 10 of the 30, dy drops to 20.
                if (dispatchNestedPreScroll(0, dy, scrollConsumed, scrollOffset)) {
                    dy -= scrollConsumed[1];
                    vtev.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }

                int oldY = getScrollY();
                // Removing the window shift keeps the next dy relative to where the view now sits.
                lastMotionY = eventY - scrollOffset[1];
                // Scrolling is clamped at the top. Example: with scrollY 5 and dy -20, newScrollY
                // is 0, 5 counts as consumed, and -15 is passed on as unconsumed.
                int newScrollY = Math.max(0, oldY + dy);
                dy -= (newScrollY - oldY);

                // The clamped amount is reported as consumed and the rest as unconsumed. If the
                // parent moves the view, the same offset correction is applied again.
                if (dispatchNestedScroll(0, newScrollY - oldY, 0, dy, scrollOffset)) {
                    lastMotionY -= scrollOffset[1];
                    vtev.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }

                // The WebView scrolls itself from the shifted copy.
                boolean handled = super.onTouchEvent(vtev);
                vtev.recycle();
                return handled;

            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // A second finger, a lift or a cancel ends the nested scroll. The WebView still
                // gets the original event.
                stopNestedScroll();
                vtev.recycle();
                return super.onTouchEvent(ev);

        }
        // Any other action is not passed to the WebView and is reported as unhandled.
        vtev.recycle();
        return false;
    }

    // endregion

    //    ====================================================================================================
    // region - Constructors

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both constructors must create the helper, because every NestedScrollingChild method
        // dereferences it.
        initScrollingHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScrollingHelper();
    }
    // endregion
}
