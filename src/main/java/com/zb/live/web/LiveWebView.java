/*
 * A transparent, script-enabled WebView whose touches can fall through to views beneath it. Both
 * dispatchTouchEvent and onTouchEvent return false when shouldPassThrough says so: either the
 * passThroughTouches flag passes every event at or below a top inset, or room-chrome mode decides
 * once per gesture at the down, keeping the touch for the page only inside the regions that
 * pageKeepsTouch maps. The host sets the flags and pixel sizes, and the page reaches native code
 * through the bridge attached as NativeBridge.
 */
package com.zb.live.web;

import kotlin.ranges.RangesKt;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class LiveWebView extends WebView {
    public int passThroughTopInsetPx;
    public boolean passThroughTouches;
    public boolean roomChromePassThrough;
    public volatile boolean panelBlocksPassThrough;
    /**
     * Region sizes in view pixels read by pageKeepsTouch; a right inset of 0 turns that region
     * off.
     */
    public int passThroughHeaderPx;
    public int passThroughBottomInsetPx;
    public int passThroughBottomBandPx;
    public int passThroughRightInsetPx;
    /**
     * The decision taken at the last down, reused for the rest of that gesture.
     */
    public boolean pageKeepsGesture;

    public int getPassThroughTopInsetPx() {
        return passThroughTopInsetPx;
    }

    public void setPassThroughTopInsetPx(final int passThroughTopInsetPx) {
        this.passThroughTopInsetPx = passThroughTopInsetPx;
    }

    public boolean getPassThroughTouches() {
        return passThroughTouches;
    }

    public void setPassThroughTouches(final boolean touches) {
        passThroughTouches = touches;
    }

    public boolean getRoomChromePassThrough() {
        return roomChromePassThrough;
    }

    public void setRoomChromePassThrough(final boolean enabled) {
        roomChromePassThrough = enabled;
    }

    public boolean getPanelBlocksPassThrough() {
        return panelBlocksPassThrough;
    }

    public void setPanelBlocksPassThrough(final boolean panelBlocksPassThrough) {
        this.panelBlocksPassThrough = panelBlocksPassThrough;
    }

    public LiveWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        applyWebSettings();
        setBackgroundColor(Color.TRANSPARENT);
        setWebViewClient(new WebViewClient());
        setWebChromeClient(new WebChromeClient());
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void applyWebSettings() {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setMediaPlaybackRequiresUserGesture(false);
        getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        getSettings().setAllowFileAccess(true);
        getSettings().setMinimumFontSize(1);
        getSettings().setMinimumLogicalFontSize(1);
        getSettings().setTextZoom(100);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
    }

    public void attachNativeBridge(final LiveBridge bridge) {
        // Removing first makes a repeated call replace the bridge under the same name.
        removeJavascriptInterface("NativeBridge");
        addJavascriptInterface(bridge, "NativeBridge");
    }

    public void pauseWebView() {
        onPause();
    }

    public void resumeWebView() {
        onResume();
    }

    public void releaseWebView() {
        stopLoading();
        // A blank page is loaded before destroy; after this call the view must not be used again.
        loadUrl("about:blank");
        removeAllViews();
        destroy();
    }

    public boolean shouldPassThrough(final MotionEvent ev) {
        // This test is per event, not per gesture: with an inset of 100, a down at y 99 goes on to
        // the checks below while a later move at y 100 passes through.
        if (passThroughTouches && ev.getY() >= passThroughTopInsetPx) {
            return true;
        }
        if (!roomChromePassThrough) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pageKeepsGesture = pageKeepsTouch(ev.getX(), ev.getY());
                return !pageKeepsGesture;
            default:
                // Later events, the final up or cancel included, follow the down's decision. The
                // state holds until the next down sets it, as onTouchEvent asks again for each event.
                return !pageKeepsGesture;
        }
    }

    /**
     * True where the page keeps the touch: the header, the bottom inset, the left part of the
     * band above it, and the right inset.
     */
    public boolean pageKeepsTouch(final float x, final float y) {
        if (panelBlocksPassThrough) {
            return true;
        }
        // Clamped to at least 1 so a view not yet laid out, with size 0, still gives usable
        // bounds.
        final float height = RangesKt.coerceAtLeast(getHeight(), 1f);
        final float width = RangesKt.coerceAtLeast(getWidth(), 1f);
        if (y <= passThroughHeaderPx) {
            return true;
        }
        if (y >= height - passThroughBottomInsetPx) {
            return true;
        }
        // With height 2000, bottom inset 100, band 200 and width 1000, the band spans y 1700 to
        // below 1900 and keeps touches there only for x up to 780; y 1800 at x 800 is not kept
        // unless the right inset reaches it.
        if (y >= height - passThroughBottomInsetPx - passThroughBottomBandPx &&
                y < height - passThroughBottomInsetPx &&
                x <= width * 0.78f) {
            return true;
        }
        if (passThroughRightInsetPx > 0 && x >= width - passThroughRightInsetPx) {
            return true;
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        // On a down, false lets the parent offer the touch to views beneath this one.
        if (shouldPassThrough(ev)) {
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        if (shouldPassThrough(ev)) {
            return false;
        }
        return super.onTouchEvent(ev);
    }
}
