/*
 * Covers a host FrameLayout with a snapshot view while its content changes, and takes the cover
 * away only after new content has drawn. Each operation goes through awaitFrame, which gives a
 * frame waiter (frameReady for native views, webReady for WebViews) a completion that runs once,
 * and also arms a one-second timeout on the host; whichever comes first finishes the wait. A
 * generation counter is bumped by content changes, web transitions and release, so completions and
 * window captures begun earlier are dropped. The flags contentChanging, contentReady, needsRemove
 * and surfaceMoved decide which later calls still act. FrameWaiter supplies the default waiters.
 */
package app.browser;

import kotlin.Unit;

import androidx.core.view.ViewCompat;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Ref.ObjectRef;

import app.log.Logger;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public final class SnapshotHandoff {
    /**
     * Default waiter shared by the mask constructor and WebVisualStateWaiter; it holds no state.
     */
    public static final FrameWaiter defaults = new FrameWaiter(null);

    public final FrameLayout host;

    /**
     * Waits for a native view to produce a frame and then runs the given callback; defaults to
     * FrameWaiter.afterWindowFrame.
     */
    public final Function2<View, Function0<Unit>, Unit> frameReady;

    /**
     * Same contract for a WebView; defaults to FrameWaiter.afterWebFrame.
     */
    public final Function2<WebView, Function0<Unit>, Unit> webReady;

    public final Window window;

    /**
     * Starts a capture of the window into a bitmap and returns an action that cancels it; the
     * bitmap may be null, in which case the cover keeps its current image.
     */
    public final Function2<Window, Function1<? super Bitmap, Unit>, Function0<Unit>> captureWindow;

    /**
     * True when a source view or a window is supplied; it decides the cover color and whether
     * attachSnapshot snapshots the host.
     */
    public final boolean hasSourceView;

    public final WindowSnapshotCover snapshotView;

    /**
     * Timeout runnables posted on host that have not yet finished, kept so release can unpost all
     * of them.
     */
    public final Set<Runnable> pendingTimeouts;

    /**
     * Waits and captures record the value they start under and act only while it is unchanged.
     */
    public int generation;

    /**
     * Never cleared once set; isCurrent then fails, so no completion or capture result runs again.
     */
    public boolean released;

    /**
     * Set when changeContent starts. It blocks dismissWebContent and is cleared only by
     * resetWebTransition.
     */
    public boolean contentChanging;

    /**
     * Set once the frame after changeContent has arrived; together with needsRemove it lets
     * resetWebTransition remove the cover.
     */
    public boolean contentReady;

    /**
     * True when the last changeContent did not keep the current surface.
     */
    public boolean needsRemove;

    /**
     * Set by transitionFromWeb. Afterwards changeContent runs its callback at once, and the web
     * dismissal and reset calls return early.
     */
    public boolean surfaceMoved;

    /**
     * Cancel action of the latest window capture; release invokes and clears it.
     */
    public Function0<Unit> cancelCapture;

    public SnapshotHandoff(
        final FrameLayout host,
        final Function2<? super View, ? super Function0<Unit>, Unit> frameReady,
        final Function2<? super WebView, ? super Function0<Unit>, Unit> webReady,
        final View sourceView,
        final Window window,
        final Function2<? super Window, ? super Function1<? super Bitmap, Unit>, ? extends Function0<Unit>> captureWindow
    ) {
        super();
        this.host = host;
        this.frameReady = (Function2<View, Function0<Unit>, Unit>) (Function2) frameReady;
        this.webReady = (Function2<WebView, Function0<Unit>, Unit>) (Function2) webReady;
        this.window = window;
        this.captureWindow = (Function2<Window, Function1<? super Bitmap, Unit>, Function0<Unit>>) (Function2) captureWindow;
        this.hasSourceView = sourceView != null || window != null;
        final Context context = host.getContext();
        final WindowSnapshotCover snapshotView = new WindowSnapshotCover(context);
        // The cover is black unless there is a source and the host background is a plain
        // ColorDrawable, in which case that color is copied.
        int backgroundColor = Color.BLACK;
        if (this.hasSourceView) {
            final Drawable drawable = host.getBackground();
            final ColorDrawable colorDrawable;
            if (drawable instanceof ColorDrawable) {
                colorDrawable = (ColorDrawable) drawable;
            } else {
                colorDrawable = null;
            }
            if (colorDrawable != null) {
                backgroundColor = colorDrawable.getColor();
            }
        }
        snapshotView.setBackgroundColor(backgroundColor);
        // A supplied view is snapshotted immediately; without one, attachSnapshot may capture the
        // host instead when a window exists.
        if (sourceView != null) {
            snapshotView.captureSnapshot(sourceView);
        }
        // Being clickable makes the cover consume touches, so they do not reach the content
        // beneath it.
        snapshotView.setClickable(true);
        this.snapshotView = snapshotView;
        this.pendingTimeouts = new LinkedHashSet();
        // Attached from construction onward, so the host is covered before any operation starts.
        this.attachSnapshot();
    }

    /**
     * Static bridges through which the helper classes reach this instance's state and methods.
     */
    public static final boolean isGenerationCurrent(final SnapshotHandoff handoff, final int localGeneration) {
        return handoff.isCurrent(localGeneration);
    }

    public static final void awaitFrameFor(
        final SnapshotHandoff handoff,
        final int localGeneration,
        final Function1 ready,
        final Function0 complete
    ) {
        handoff.awaitFrame(localGeneration, ready, complete);
    }

    public static final void finishWaitFor(
        final BooleanRef finished,
        final SnapshotHandoff handoff,
        final ObjectRef timeout,
        final int localGeneration,
        final Function0 complete
    ) {
        finishWait(finished, handoff, timeout, localGeneration, complete);
    }

    public static final WindowSnapshotCover getSnapshotView(final SnapshotHandoff handoff) {
        return handoff.snapshotView;
    }

    public static final Function2 getFrameReady(final SnapshotHandoff handoff) {
        return handoff.frameReady;
    }

    public static final FrameLayout getHost(final SnapshotHandoff handoff) {
        return handoff.host;
    }

    public static final Function2 getWebReady(final SnapshotHandoff handoff) {
        return handoff.webReady;
    }

    public static final void setContentReady(final SnapshotHandoff handoff, final boolean contentReady) {
        handoff.contentReady = contentReady;
    }

    public static final void setContentChanging(final SnapshotHandoff handoff, final boolean contentChanging) {
        handoff.contentChanging = contentChanging;
    }

    public static final void setNeedsRemove(final SnapshotHandoff handoff, final boolean needsRemove) {
        handoff.needsRemove = needsRemove;
    }

    // Runs once per wait, whether the frame arrived or the timeout fired first.
    public static final void finishWait(
        final BooleanRef finished,
        final SnapshotHandoff handoff,
        final ObjectRef<Runnable> timeout,
        final int localGeneration,
        final Function0<Unit> complete
    ) {
        if (!finished.element) {
            finished.element = true;
            // Unposts the timeout and drops it from the pending set; once the timeout itself has
            // fired, this removal has no effect.
            handoff.host.removeCallbacks(timeout.element);
            handoff.pendingTimeouts.remove(timeout.element);
            // A superseded or released handoff still cleans up the timeout but skips complete.
            if (handoff.isCurrent(localGeneration)) {
                complete.invoke();
            }
        }
    }

    /**
     * Runs when a wait has not finished 1000 ms after it started. The log line is written only for
     * a current wait, and finishing goes through the same run-once path as a frame arrival.
     */
    public static final void onFrameTimeout(
        final SnapshotHandoff handoff,
        final int localGeneration,
        final BooleanRef finished,
        final ObjectRef<Runnable> timeout,
        final Function0<Unit> complete
    ) {
        if (handoff.isCurrent(localGeneration)) {
            Logger.log$default(Logger.INSTANCE, "RoomDialogTransition", "Frame wait timed out; completing handoff", null, 4, null);
        }
        finishWait(finished, handoff, timeout, localGeneration, complete);
    }

    /**
     * Adds the cover as a full-size child if it is detached, first snapshotting the host when
     * there is a source but no image yet; in every case it is raised above the host's other
     * children.
     */
    public void attachSnapshot() {
        if (this.snapshotView.getParent() == null) {
            if (this.hasSourceView && !this.snapshotView.getHasSnapshot()) {
                this.snapshotView.captureSnapshot(this.host);
            }
            this.host.addView(
                this.snapshotView,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            );
        }
        this.snapshotView.bringToFront();
    }

    // The generation advances on every new operation, so results from superseded operations are ignored.
    public boolean isCurrent(final int localGeneration) {
        // Example: a wait started under generation 3 is dropped once changeContent moves the
        // counter to 4, or once release has run.
        return !this.released && localGeneration == this.generation;
    }

    /**
     * Starts one frame wait in which ready receives the completion. The shared flag and timeout
     * holder make localComplete run at most once, and only if localGeneration is still current at
     * that moment.
     */
    public void awaitFrame(
        final int localGeneration,
        final Function1<? super Function0<Unit>, Unit> ready,
        final Function0<Unit> localComplete
    ) {
        final BooleanRef finished = new BooleanRef();
        final ObjectRef<Runnable> timeout = new ObjectRef<Runnable>();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                onFrameTimeout(SnapshotHandoff.this, localGeneration, finished, timeout, localComplete);
            }
        };
        // The holder is filled before posting so that finishWait can remove exactly this runnable.
        timeout.element = runnable;
        this.pendingTimeouts.add(runnable);
        final View host = this.host;
        host.postDelayed(timeout.element, 1000L);
        // The timeout is armed before ready is called, so a waiter that calls back synchronously
        // still finds a runnable to cancel.
        ready.invoke((Function0<Unit>) new FinishWaitAction(finished, this, timeout, localGeneration, localComplete));
    }

    public void changeContent(final boolean keepCurrentSurface, final Function0<Unit> changeContent) {
        if (this.released) {
            return;
        }
        this.contentChanging = true;
        // After a surface move no cover wait is needed, so the change runs directly.
        if (this.surfaceMoved) {
            changeContent.invoke();
            return;
        }
        this.needsRemove = !keepCurrentSurface;
        this.contentReady = false;
        // The bump makes any earlier wait or capture stale. Example: generation 2 becomes 3, and a
        // wait begun under 2 then finishes without running its completion.
        final int localGeneration = this.generation + 1;
        this.generation = localGeneration;
        this.attachSnapshot();
        // Waits for the host to draw with the cover on top, then marks content ready and runs the
        // change.
        this.awaitFrame(
            localGeneration,
            (final Function0<Unit> ready) -> {
                this.frameReady.invoke(this.host, ready);
                return Unit.INSTANCE;
            },
            new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    SnapshotHandoff.this.contentReady = true;
                    changeContent.invoke();
                    return Unit.INSTANCE;
                }
            }
        );
    }

    /**
     * Default-argument entry point: bit 0x1 of mask replaces keepCurrentSurface with true.
     */
    public static void changeContent$default(
        final SnapshotHandoff handoff,
        final boolean keepCurrentSurface,
        final Function0 changeContent,
        final int mask,
        final Object marker
    ) {
        handoff.changeContent((mask & 1) != 0 ? true : keepCurrentSurface, changeContent);
    }

    /**
     * Final teardown. It makes pending completions stale, cancels any window capture, unposts
     * every pending timeout, and removes and clears the cover.
     */
    public void release() {
        this.released = true;
        this.generation++;
        final Function0<Unit> oldLocalCancel = this.cancelCapture;
        if (oldLocalCancel != null) {
            oldLocalCancel.invoke();
        }
        this.cancelCapture = null;
        final Iterator<Runnable> iterator = this.pendingTimeouts.iterator();
        while (iterator.hasNext()) {
            this.host.removeCallbacks((Runnable) iterator.next());
        }
        this.pendingTimeouts.clear();
        this.host.removeView((View) this.snapshotView);
        this.snapshotView.clearSnapshot();
    }

    public boolean isContentChanging() {
        return this.contentChanging;
    }

    public boolean hasSource() {
        return this.hasSourceView;
    }

    public boolean isSurfaceMoved() {
        return this.surfaceMoved;
    }

    public void captureSnapshot(final Function0<Unit> ready) {
        if (this.released) {
            return;
        }
        final Window currentWindow = this.window;
        // With no window there is nothing to capture, so ready runs synchronously.
        if (currentWindow == null) {
            ready.invoke();
            return;
        }
        // Uses the current generation without bumping it, so a later changeContent,
        // transitionFromWeb or release discards the result.
        final int localGeneration = this.generation;
        // Only the latest cancel action is kept; a second call overwrites the first.
        this.cancelCapture = this.captureWindow.invoke(
            currentWindow,
            new Function1<Bitmap, Unit>() {
                @Override
                public Unit invoke(final Bitmap bitmap) {
                    if (isGenerationCurrent(SnapshotHandoff.this, localGeneration)) {
                        // A null bitmap leaves the cover's image unchanged but still lets ready
                        // run.
                        if (bitmap != null) {
                            getSnapshotView(SnapshotHandoff.this).setSnapshot(bitmap);
                        }
                        ready.invoke();
                    }
                    return Unit.INSTANCE;
                }
            }
        );
    }

    /**
     * Runs moveSurface after the host draws under the current generation, without bumping it or
     * changing any flag.
     */
    public void moveSurface(final Function0<Unit> moveSurface) {
        this.awaitFrame(
            this.generation,
            (final Function0<Unit> ready) -> {
                this.frameReady.invoke(this.host, ready);
                return Unit.INSTANCE;
            },
            moveSurface
        );
    }

    public void transitionFromWeb(
        final WebView webView,
        final Function0<Unit> moveSurface,
        final Function0<Unit> dismiss,
        final View targetView
    ) {
        // surfaceMoved is set before any waiting, so only the first transition takes effect and
        // repeated calls return at once.
        if (this.released || this.surfaceMoved) {
            return;
        }
        this.surfaceMoved = true;
        final int localGeneration = this.generation + 1;
        this.generation = localGeneration;
        this.attachSnapshot();
        // First wait: a host frame with the cover on top. MoveSurfaceAction then moves the surface
        // and waits again for the destination before dismiss runs.
        this.awaitFrame(
            localGeneration,
            (final Function0<Unit> ready) -> {
                this.frameReady.invoke(this.host, ready);
                return Unit.INSTANCE;
            },
            new MoveSurfaceAction(moveSurface, targetView, webView, this, localGeneration, dismiss)
        );
    }

    public void dismissWebContent(final WebView webView) {
        // Skipped during a content change, after a surface move, or when the cover is already
        // detached.
        if (this.released
            || this.contentChanging
            || this.surfaceMoved
            || this.snapshotView.getParent() == null) {
            return;
        }
        // Runs under the current generation, so a later changeContent or transition cancels the
        // removal.
        this.awaitFrame(
            this.generation,
            (final Function0<Unit> ready) -> {
                this.webReady.invoke(webView, ready);
                return Unit.INSTANCE;
            },
            new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    SnapshotHandoff.this.host.removeView((View) SnapshotHandoff.this.snapshotView);
                    SnapshotHandoff.this.snapshotView.clearSnapshot();
                    return Unit.INSTANCE;
                }
            }
        );
    }

    public void resetWebTransition(final WebView webView) {
        // Acts only after a changeContent that dropped the current surface has reached its ready
        // frame.
        if (this.released || this.surfaceMoved || !this.needsRemove || !this.contentReady) {
            return;
        }
        this.awaitFrame(
            this.generation,
            (final Function0<Unit> ready) -> {
                this.webReady.invoke(webView, ready);
                return Unit.INSTANCE;
            },
            new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    // Returns the flags to their idle state before removing and clearing the
                    // cover.
                    SnapshotHandoff.this.needsRemove = false;
                    SnapshotHandoff.this.contentReady = false;
                    SnapshotHandoff.this.contentChanging = false;
                    SnapshotHandoff.this.host.removeView((View) SnapshotHandoff.this.snapshotView);
                    SnapshotHandoff.this.snapshotView.clearSnapshot();
                    return Unit.INSTANCE;
                }
            }
        );
    }

    /**
     * Default-argument constructor in which each set mask bit replaces one argument: 0x2 and 0x4
     * with the shared FrameWaiter methods, 0x8 and 0x10 with null, and 0x20 with
     * DefaultWindowCapture.
     */
    public SnapshotHandoff(
        final FrameLayout host,
        final Function2 frameReady,
        final Function2 webReady,
        final View sourceView,
        final Window window,
        final Function2 captureWindow,
        final int mask,
        final DefaultConstructorMarker marker
    ) {
        this(
            host,
            (mask & 2) != 0 ? new AfterWindowFrameRef(defaults) : frameReady,
            (mask & 4) != 0 ? new AfterWebFrameRef(defaults) : webReady,
            (mask & 8) != 0 ? null : sourceView,
            (mask & 0x10) != 0 ? null : window,
            (mask & 0x20) != 0 ? DefaultWindowCapture.INSTANCE : captureWindow
        );
    }

    /**
     * Default frame waiters. Each waits for the next layout first when the view is detached or has
     * a layout pending, and then for a drawn frame.
     */
    public static final class FrameWaiter {
        public FrameWaiter(final DefaultConstructorMarker marker) {
            this();
        }

        public FrameWaiter() {
        }

        public final void afterWebFrame(final WebView target, final Function0<Unit> ready) {
            // An attached, laid-out WebView gets a visual-state callback; WebVisualStateWaiter
            // then waits for a window frame on the same view.
            if (ViewCompat.isAttachedToWindow(target) && !target.isLayoutRequested()) {
                target.postVisualStateCallback(0L, new WebVisualStateWaiter(target, ready));
                return;
            }
            target.addOnLayoutChangeListener(new WebLayoutWaiter(target, ready));
        }

        public final void afterWindowFrame(final View target, final Function0<Unit> ready) {
            if (ViewCompat.isAttachedToWindow(target) && !target.isLayoutRequested()) {
                // On API 29 and later, a hardware-accelerated view uses a frame-commit callback;
                // otherwise the first onDraw stands in for the frame.
                if (Build.VERSION.SDK_INT >= 29 && target.isHardwareAccelerated()) {
                    target.getViewTreeObserver()
                        .registerFrameCommitCallback((Runnable) new FrameCommitWaiter(target, ready));
                } else {
                    final ViewTreeObserver viewTreeObserver = target.getViewTreeObserver();
                    viewTreeObserver.addOnDrawListener(new DrawWaiter(target, viewTreeObserver, ready));
                }
                // Invalidating forces a draw, so the registered callback has a frame to observe.
                target.invalidate();
                return;
            }
            // Not ready yet, so ViewLayoutWaiter registers the same frame wait after the next
            // layout.
            target.addOnLayoutChangeListener(new ViewLayoutWaiter(target, ready));
        }

        public static final void dispatchWebFrame(final FrameWaiter waiter, final WebView target, final Function0<Unit> ready) {
            waiter.afterWebFrame(target, ready);
        }

        public static final void dispatchWindowFrame(final FrameWaiter waiter, final View target, final Function0<Unit> ready) {
            waiter.afterWindowFrame(target, ready);
        }
    }
}
