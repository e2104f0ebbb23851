package com.zb.live.web;

import com.zb.live.sdk.LiveContainerCallback;

/** A host written in Java with no tabs: it implements only the secondary-page members. */
final class TablessJavaHost implements LiveContainerCallback {
    /**
     * This compiles without onRequestHostTabSwitch, so that member needs a default body.
     */
    @Override public void willExitSecondary() { }

    @Override public void didExitSecondary() { }
}
