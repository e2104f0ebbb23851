/*
 * Lets a vertical swipe that starts over child views be taken away from them and replayed into a
 * separate pager view. onInterceptTouchEvent records the down point and, once a move passes the
 * touch slop and is mostly vertical, claims the gesture; onTouchEvent then sends the pager a
 * synthetic down at that point followed by the real moves and the final up or cancel, reporting
 * drag start and end through onVerticalPagerDrag. dispatchTouchEvent and the
 * requestDisallowInterceptTouchEvent override manage whether the parent and this view may
 * intercept, and per-gesture state is reset at up or cancel.
 */
package com.zb.live.web;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

import app.feed.NativeDiagnostics;

/**
 * Intercepts mostly vertical swipes and forwards them to a pager view.
 */
public final class LiveGestureFrameLayout extends FrameLayout {

    /**
     * Written only through setSdkOwnsHorizontalGesture, which acts only on a change of value. It
     * is cleared at the up or cancel seen by dispatchTouchEvent (onInterceptTouchEvent is skipped
     * while the claim holds), so a claim lasts at most one gesture.
     */
    public volatile boolean sdkOwnsHorizontalGesture;

    /** When set, the parent is asked not to intercept from the down event until the gesture ends. */
    public boolean sdkControlsHostTabGestures;

    /**
     * True from a down that found sdkControlsHostTabGestures set until releaseParentIntercept;
     * while true this view keeps asking its parent not to intercept, even against children's
     * requests.
     */
    public boolean parentDisallowActive;

    /**
     * Sends false to the parent only if this view had asked it to disallow, then clears the flag
     * whether or not a parent was found.
     */
    public void releaseParentIntercept() {
        if (parentDisallowActive) {
            final ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(false);
            }
        }
        parentDisallowActive = false;
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // The setting is read once per down, so changing sdkControlsHostTabGestures
            // mid-gesture takes effect at the next down.
            parentDisallowActive = sdkControlsHostTabGestures;
            if (parentDisallowActive) {
                final ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
            }
        }
        try {
            return super.dispatchTouchEvent(ev);
        } finally {
            // The finally runs after super has delivered the up or cancel to children,
            // onInterceptTouchEvent and onTouchEvent, so they still see the gesture's flags, and
            // it runs even if that dispatch throws.
            if (ev.getActionMasked() == MotionEvent.ACTION_UP ||
                    ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                releaseParentIntercept();
                setSdkOwnsHorizontalGesture(false);
            }
        }
    }

    /**
     * Scaled pixel distance the vertical movement must exceed before a drag can begin.
     */
    public final int touchSlop;

    /**
     * Receives the forwarded gesture; while null, nothing is intercepted and onTouchEvent consumes
     * nothing.
     */
    public View pagerView;
    public volatile boolean panelBlocksPager;
    public volatile boolean interceptVerticalForPager;
    /**
     * Down point in this view's coordinates, used both for slop checks and as the location of the
     * replayed down.
     */
    public float touchDownX;
    public float touchDownY;
    /**
     * dragging is set once a vertical drag is claimed; pagerDownSent once the pager has received
     * its replayed down for the current gesture.
     */
    public boolean dragging;
    public boolean pagerDownSent;

    public LiveGestureFrameLayout(final Context context,
                                  final AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public View getPagerView() {
        return pagerView;
    }

    public void setPagerView(final View pagerView) {
        this.pagerView = pagerView;
    }

    public void setPanelBlocksPager(final boolean panelBlocksPager) {
        this.panelBlocksPager = panelBlocksPager;
    }

    public boolean getPanelBlocksPager() {
        return panelBlocksPager;
    }

    public void setInterceptVerticalForPager(final boolean interceptVerticalForPager) {
        this.interceptVerticalForPager = interceptVerticalForPager;
    }

    public boolean getInterceptVerticalForPager() {
        return interceptVerticalForPager;
    }

    public void setSdkControlsHostTabGestures(final boolean sdkControlsHostTabGestures) {
        this.sdkControlsHostTabGestures = sdkControlsHostTabGestures;
    }

    public boolean getSdkControlsHostTabGestures() {
        return sdkControlsHostTabGestures;
    }

    /**
     * Called with true when a drag starts and false when it ends; it may be null, and every call
     * site checks.
     */
    public Function1<? super Boolean, Unit> onVerticalPagerDrag;

    public void setOnVerticalPagerDrag(
            final Function1<? super Boolean, Unit> callback) {
        onVerticalPagerDrag = callback;
    }

    @SuppressWarnings("unchecked")
    public Function1<Boolean, Unit> getOnVerticalPagerDrag() {
        return (Function1<Boolean, Unit>) onVerticalPagerDrag;
    }

    @Override
    public void onDetachedFromWindow() {
        // A view detached mid-gesture may get no up or cancel, so the parent's disallow is
        // released here.
        releaseParentIntercept();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        // Interception is off if the flag is off, a panel blocks the pager, or no pager is set;
        // the down is only logged and every event is left to children.
        if (!interceptVerticalForPager || panelBlocksPager || pagerView == null) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                final String reason;
                if (!interceptVerticalForPager) {
                    reason = "intercept_off";
                } else if (panelBlocksPager) {
                    reason = "panel_blocks";
                } else if (pagerView == null) {
                    reason = "no_pager";
                } else {
                    reason = "unknown";
                }
                NativeDiagnostics.shared.log(
                        "down_blocked",
                        "x=" + (int) ev.getX() + " y=" + (int) ev.getY() +
                                " reason=" + reason
                );
            }
            // A drag under way when interception becomes unavailable is ended here, and its end is
            // reported once.
            if (dragging) {
                dragging = false;
                if (onVerticalPagerDrag != null) {
                    onVerticalPagerDrag.invoke(false);
                }
            }
            pagerDownSent = false;
            return false;
        }
        // After a drag is claimed, every later non-down event is claimed too.
        if (dragging && ev.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return true;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = ev.getX();
                touchDownY = ev.getY();
                dragging = false;
                pagerDownSent = false;
                NativeDiagnostics.shared.log(
                        "down",
                        "x=" + (int) ev.getX() + " y=" + (int) ev.getY() +
                                " slop=" + touchSlop
                );
                // Returning false lets children receive the down; the gesture is taken only once a
                // move qualifies.
                return false;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    return true;
                }
                // With a slop of 16, dy 30 and dx 20 start a drag, as 30 > 16 and 30 > 23; dx 27
                // does not, as 27 × 1.15 = 31.05.
                final float absDy = Math.abs(ev.getY() - touchDownY);
                final float absDx = Math.abs(ev.getX() - touchDownX);
                // A move past the slop that is clearly more vertical than horizontal starts a pager drag.
                if (absDy > touchSlop && absDy > absDx * 1.15f) {
                    dragging = true;
                    if (onVerticalPagerDrag != null) {
                        onVerticalPagerDrag.invoke(true);
                    }
                    NativeDiagnostics.shared.log(
                            "intercept",
                            "x=" + (int) ev.getX() + " y=" + (int) ev.getY() +
                                    " dx=" + (int) absDx + " dy=" + (int) absDy
                    );
                    // Returning true makes the framework cancel the children's gesture and route
                    // later events to onTouchEvent.
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    NativeDiagnostics.shared.log(
                            "drag_end",
                            "x=" + (int) ev.getX() + " y=" + (int) ev.getY() +
                                    " cancel=" + (ev.getActionMasked() == MotionEvent.ACTION_CANCEL)
                    );
                    dragging = false;
                    if (onVerticalPagerDrag != null) {
                        onVerticalPagerDrag.invoke(false);
                    }
                }
                pagerDownSent = false;
                // The SDK's horizontal claim never outlives the gesture.
                setSdkOwnsHorizontalGesture(false);
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        if (pagerView == null) {
            return false;
        }
        // Apart from a down that no child took, events reach here only after a drag was
        // intercepted. Returning true for that down keeps the rest of the gesture here, and the
        // pager that got its replayed down gets the rest too.
        if (!dragging && !pagerDownSent && ev.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return false;
        }

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // The pager has not seen a down event yet; replay one at the original touch point.
                if (!pagerDownSent) {
                    // A copy of the current event is turned into a down at the stored touch point,
                    // so the pager starts from where the finger first landed, then the copy is
                    // recycled.
                    final MotionEvent down = MotionEvent.obtain(ev);
                    down.setAction(MotionEvent.ACTION_DOWN);
                    down.setLocation(touchDownX, touchDownY);
                    pagerView.dispatchTouchEvent(down);
                    down.recycle();
                    pagerDownSent = true;
                }
                // A down was just replayed, so only a move is passed on as it is.
                if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    pagerView.dispatchTouchEvent(ev);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The pager gets the end of the gesture only if it saw its start.
                if (pagerDownSent) {
                    pagerView.dispatchTouchEvent(ev);
                }
                if (dragging) {
                    dragging = false;
                    if (onVerticalPagerDrag != null) {
                        onVerticalPagerDrag.invoke(false);
                    }
                }
                pagerDownSent = false;
                return true;
            default:
                return false;
        }
    }

    /**
     * Acts only on a change. Without a parent disallow, the value goes to the superclass method,
     * which skips this class's filtering, so it both blocks this view's own interception and
     * passes up the parent chain; with one held, the parent is just asked again to keep
     * disallowing, whatever the value.
     */
    public void setSdkOwnsHorizontalGesture(final boolean sdkOwnsHorizontalGesture) {
        if (this.sdkOwnsHorizontalGesture != sdkOwnsHorizontalGesture) {
            this.sdkOwnsHorizontalGesture = sdkOwnsHorizontalGesture;
            if (!parentDisallowActive) {
                super.requestDisallowInterceptTouchEvent(sdkOwnsHorizontalGesture);
            } else {
                final ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
            }
        }
    }

    /**
     * Filters children's requests. With a parent disallow held, this view's own flag follows the
     * request only when vertical interception is off or blocked, and the parent is always told to
     * keep disallowing. Otherwise a request to disallow is dropped while vertical interception is
     * active, so a child cannot stop this view from claiming a vertical drag; requests to allow
     * always pass.
     */
    @Override
    public void requestDisallowInterceptTouchEvent(final boolean disallowIntercept) {
        if (parentDisallowActive) {
            if (!interceptVerticalForPager || panelBlocksPager) {
                super.requestDisallowInterceptTouchEvent(disallowIntercept);
            }
            final ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
            return;
        }
        if (!interceptVerticalForPager || panelBlocksPager || !disallowIntercept) {
            super.requestDisallowInterceptTouchEvent(disallowIntercept);
        }
    }
}
