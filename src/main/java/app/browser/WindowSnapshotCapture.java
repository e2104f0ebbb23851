/*
 * Takes an asynchronous, downscaled snapshot of a window, including the content of visible
 * SurfaceViews, and hands it to a callback once, or hands null when it cannot. startCapture arms a
 * 500 ms timeout, copies the window pixels through a WindowCopier, then walks the surfaces one at
 * a time, drawing each frame behind the window pixels. A shared finished flag and the timeout
 * runnable link every path: finishCapture sets the flag, removes the timeout and calls done, and
 * each later callback sees the flag and stops. safely turns runtime exceptions and out-of-memory
 * errors in any step into a null result.
 */
package app.browser;

import kotlin.Unit;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.ObjectRef;

import kotlin.ranges.RangesKt;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import app.log.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class WindowSnapshotCapture {
    /**
     * Performs the window and surface pixel copies; the default copier uses PixelCopy.
     */
    public final WindowCopier copier;
    /**
     * Handler on which the timeout is posted and from which it is removed.
     */
    public final Handler handler;

    public WindowSnapshotCapture(final WindowCopier copier, Handler handler) {
        Intrinsics.checkNotNullParameter(copier, "copier");
        Intrinsics.checkNotNullParameter(handler, "handler");
        this.copier = copier;
        this.handler = handler;
    }

    /**
     * Default-argument bridge: mask bit 1 substitutes the PixelCopy copier, and bit 2 a handler on
     * the main looper.
     */
    public WindowSnapshotCapture(WindowCopier windowCopier, Handler handler, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? DefaultWindowCopier.instance : windowCopier, (mask & 2) != 0 ? new Handler(Looper.getMainLooper()) : handler);
    }

    /**
     * Asynchronous copy source that reports a result code to done; startCapture treats only
     * PixelCopy.SUCCESS as success.
     */
    public interface WindowCopier {
        void copySurface(SurfaceView view, Bitmap bitmap, kotlin.jvm.functions.Function1<? super Integer, Unit> done);

        void copyWindow(Window window, Bitmap bitmap, kotlin.jvm.functions.Function1<? super Integer, Unit> done);
    }

    /**
     * PixelCopy-backed copier whose results arrive on the main thread.
     */
    public static final class DefaultWindowCopier implements WindowCopier {
        public static final DefaultWindowCopier instance = new DefaultWindowCopier();
        /**
         * Main-looper handler on which PixelCopy delivers its results.
         */
        public static final Handler mainHandler = new Handler(Looper.getMainLooper());

        public static final void copyWindow$lambda$1(kotlin.jvm.functions.Function1 done, int i) {
            Intrinsics.checkNotNullParameter(done, "$done");
            done.invoke(Integer.valueOf(i));
        }

        public static final void copySurface$lambda$3(kotlin.jvm.functions.Function1 done, int i) {
            Intrinsics.checkNotNullParameter(done, "$done");
            done.invoke(Integer.valueOf(i));
        }

        @Override
        public void copyWindow(Window window, Bitmap bitmap, final kotlin.jvm.functions.Function1<? super Integer, Unit> done) {
            Intrinsics.checkNotNullParameter(window, "window");
            Intrinsics.checkNotNullParameter(bitmap, "bitmap");
            Intrinsics.checkNotNullParameter(done, "done");
            if (Build.VERSION.SDK_INT >= 26) {
                View decorView = window.getDecorView();
                Intrinsics.checkNotNullExpressionValue(decorView, "getDecorView(...)");
                // Requests the whole decor area; PixelCopy scales it to fit the smaller bitmap.
                PixelCopy.request(window, new Rect(0, 0, decorView.getWidth(), decorView.getHeight()), bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                    @Override
                    public final void onPixelCopyFinished(int i) {
                        WindowSnapshotCapture.DefaultWindowCopier.copyWindow$lambda$1(done, i);
                    }
                }, mainHandler);
                return;
            }
            // Window copies need API 26; report an error result instead.
            done.invoke(PixelCopy.ERROR_SOURCE_INVALID);
        }

        @Override
        public void copySurface(SurfaceView view, Bitmap bitmap, final kotlin.jvm.functions.Function1<? super Integer, Unit> done) {
            Intrinsics.checkNotNullParameter(view, "view");
            Intrinsics.checkNotNullParameter(bitmap, "bitmap");
            Intrinsics.checkNotNullParameter(done, "done");
            // Copies the surface's current frame; it is reached only from the API 26+ path in
            // startCapture.
            PixelCopy.request(view, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                @Override
                public final void onPixelCopyFinished(int i) {
                    WindowSnapshotCapture.DefaultWindowCopier.copySurface$lambda$3(done, i);
                }
            }, mainHandler);
        }
    }

    /**
     * Returns at once, and done later receives a bitmap or null, at most once. The returned
     * function sets the finished flag and removes the timeout, so done is not called after it
     * runs.
     */
    public final kotlin.jvm.functions.Function0<Unit> startCapture(final Window window, final kotlin.jvm.functions.Function1<? super Bitmap, Unit> done) {
        Intrinsics.checkNotNullParameter(window, "window");
        Intrinsics.checkNotNullParameter(done, "done");
        final View decorView = window.getDecorView();
        Intrinsics.checkNotNullExpressionValue(decorView, "getDecorView(...)");
        // Finished flag shared by the timeout, the cancel function and every copy callback; once
        // it is true, no further drawing or delivery happens.
        final BooleanRef booleanRef = new BooleanRef();
        // Holds the timeout runnable so that finishCapture and cancel can remove it; it is
        // assigned before any code that reads it.
        final ObjectRef<Runnable> objectRef = new ObjectRef<>();
        final WindowSnapshotCapture windowSnapshotCapture = this;
        final Runnable runnable = new Runnable() {
            @Override
            public final void run() {
                WindowSnapshotCapture.startCapture$lambda$2(booleanRef, windowSnapshotCapture, objectRef, done);
            }
        };
        objectRef.element = runnable;
        // Give up and report no image if the capture has not finished in time.
        this.handler.postDelayed(runnable, 500L);
        // Returned to the caller to abandon the capture.
        final kotlin.jvm.functions.Function0<Unit> function0 = new kotlin.jvm.functions.Function0<Unit>() {
            @Override
            public Unit invoke() {
                cancel();
                return Unit.INSTANCE;
            }

            public final void cancel() {
                booleanRef.element = true;
                Handler handler = windowSnapshotCapture.handler;
                Runnable runnable2 = objectRef.element;
                if (runnable2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("timeout");
                    runnable2 = null;
                }
                handler.removeCallbacks(runnable2);
            }
        };
        // A decor view that has not been laid out has zero size; in that case done gets null
        // synchronously, before startCapture returns.
        if (decorView.getWidth() > 0 && decorView.getHeight() > 0) {
            safely(booleanRef, this, objectRef, done, new kotlin.jvm.functions.Function0<Unit>() {
                @Override
                public Unit invoke() {
                    capture();
                    return Unit.INSTANCE;
                }

                public final void capture() {
                    final Bitmap bitmap = windowSnapshotCapture.createScaledBitmap(decorView.getWidth(), decorView.getHeight());
                    final ArrayList<SurfaceView> surfaces = new ArrayList<>();
                    // Surfaces are listed in tree order, with parents before children and lower
                    // child indexes first.
                    collectSurfaces(surfaces, decorView);
                    // Below API 26 there is no window PixelCopy, so the view tree is drawn in
                    // software instead.
                    if (Build.VERSION.SDK_INT < 26) {
                        // Drawing the view tree misses surface content, so only do it when there is none.
                        if (surfaces.isEmpty()) {
                            Canvas canvas = new Canvas(bitmap);
                            View view = decorView;
                            // Scales the full-size view drawing down to the bitmap size.
                            canvas.scale((float) bitmap.getWidth() / view.getWidth(), (float) bitmap.getHeight() / view.getHeight());
                            view.draw(canvas);
                            WindowSnapshotCapture.finishCapture(booleanRef, windowSnapshotCapture, objectRef, done, bitmap);
                            return;
                        }
                        // Surface content cannot be captured on this path, so the result is null.
                        WindowSnapshotCapture.finishCapture(booleanRef, windowSnapshotCapture, objectRef, done, null);
                        return;
                    }
                    // Reversed order pairs with DST_OVER, where each frame goes behind what is
                    // already drawn, so that where surfaces overlap, one later in the tree stays
                    // in front, as in normal view drawing order.
                    final Iterator<SurfaceView> it = CollectionsKt.reversed(surfaces).iterator();
                    final int[] decorInWindow = new int[2];
                    // Decor offset in the window, subtracted later so that each surface is placed
                    // relative to the decor.
                    decorView.getLocationInWindow(decorInWindow);
                    final Canvas canvas = new Canvas(bitmap);
                    View view2 = decorView;
                    // Canvas coordinates are decor pixels scaled to the bitmap, so the surface
                    // rectangles below are given in decor pixels.
                    canvas.scale((float) bitmap.getWidth() / view2.getWidth(), (float) bitmap.getHeight() / view2.getHeight());
                    // Surface frames are drawn behind the window pixels already in the bitmap.
                    final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
                    // Window pixels go in first; surface frames are added only if this copy
                    // succeeds.
                    windowSnapshotCapture.copier.copyWindow(window, bitmap, new kotlin.jvm.functions.Function1<Integer, Unit>() {
                        @Override
                        public Unit invoke(Integer code) {
                            onWindowCopied(code.intValue());
                            return Unit.INSTANCE;
                        }

                        public final void onWindowCopied(int code) {
                            // A result arriving after timeout, cancel or an error is ignored.
                            if (!booleanRef.element) {
                                if (code == PixelCopy.SUCCESS) {
                                    copyNextSurface(booleanRef, it, bitmap, windowSnapshotCapture, objectRef, done, decorInWindow, canvas, paint);
                                    return;
                                }
                                Logger.warn$default(Logger.INSTANCE, "WindowSnapshotCapture", "Window copy failed (" + code + "); using opaque cover", null, 4, null);
                                WindowSnapshotCapture.finishCapture(booleanRef, windowSnapshotCapture, objectRef, done, null);
                            }
                        }
                    });
                }
            });
            // The cancel function is returned whether the capture is still running or has already
            // finished.
            return function0;
        }
        finishCapture(booleanRef, this, objectRef, done, null);
        return function0;
    }

    /**
     * Runs 500 ms after startCapture unless finishCapture or cancel removed it first, and delivers
     * null.
     */
    public static final void startCapture$lambda$2(final BooleanRef isFinished, final WindowSnapshotCapture this$0, final ObjectRef<Runnable> timeout, final kotlin.jvm.functions.Function1 done) {
        Intrinsics.checkNotNullParameter(isFinished, "$finished");
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(timeout, "$timeout");
        Intrinsics.checkNotNullParameter(done, "$done");
        Logger.warn$default(Logger.INSTANCE, "WindowSnapshotCapture", "Snapshot timed out; using opaque cover", null, 4, null);
        finishCapture(isFinished, this$0, timeout, done, null);
    }

    /**
     * Runs one step and turns an OutOfMemoryError or RuntimeException into a null result; only the
     * runtime exception is logged, and other errors propagate.
     */
    public static final void safely(BooleanRef isFinished, WindowSnapshotCapture capture, ObjectRef<Runnable> timeout, kotlin.jvm.functions.Function1<? super Bitmap, Unit> done, kotlin.jvm.functions.Function0<Unit> block) {
        try {
            block.invoke();
        } catch (OutOfMemoryError unused) {
            finishCapture(isFinished, capture, timeout, done, null);
        } catch (RuntimeException e) {
            Logger.warn$default(Logger.INSTANCE, "WindowSnapshotCapture", "Snapshot unavailable: " + e.getMessage(), null, 4, null);
            finishCapture(isFinished, capture, timeout, done, null);
        }
    }

    // Scales down so the bitmap holds at most about two million pixels.
    public final Bitmap createScaledBitmap(int width, int height) {
        // Never scales up, since the factor is capped at 1, and the double multiply avoids int
        // overflow. Example: 1080x2400 is 2,592,000 pixels, so the factor is
        // sqrt(2,000,000/2,592,000) ≈ 0.878 and the bitmap is 948x2108. Each side is kept at least
        // 1.
        double min = Math.min(1.0d, Math.sqrt(2000000.0d / ((double) width * height)));
        Bitmap createBitmap = Bitmap.createBitmap(RangesKt.coerceAtLeast((int) (width * min), 1), RangesKt.coerceAtLeast((int) (height * min), 1), Bitmap.Config.ARGB_8888);
        Intrinsics.checkNotNullExpressionValue(createBitmap, "createBitmap(...)");
        return createBitmap;
    }

    /**
     * Single delivery point: the first call wins and later calls return at once. It removes the
     * pending timeout before calling done.
     */
    public static final void finishCapture(BooleanRef isFinished, WindowSnapshotCapture capture, ObjectRef<Runnable> timeout, kotlin.jvm.functions.Function1<? super Bitmap, Unit> done, Bitmap image) {
        if (isFinished.element) {
            return;
        }
        isFinished.element = true;
        Handler handler = capture.handler;
        Runnable it = timeout.element;
        if (it == null) {
            Intrinsics.throwUninitializedPropertyAccessException("timeout");
            it = null;
        }
        handler.removeCallbacks(it);
        done.invoke(image);
    }

    // Copies the remaining surfaces one at a time into the window bitmap, then finishes.
    public static final void copyNextSurface(final BooleanRef isFinished, final Iterator<? extends SurfaceView> remaining, final Bitmap bitmap, final WindowSnapshotCapture capture, final ObjectRef<Runnable> timeout, final kotlin.jvm.functions.Function1<? super Bitmap, Unit> done, final int[] decorInWindow, final Canvas canvas, final Paint paint) {
        // Stops if the timeout, cancel or an earlier failure already finished the capture.
        if (isFinished.element) {
            return;
        }
        // Every surface is drawn, so the composed bitmap is delivered.
        if (!remaining.hasNext()) {
            finishCapture(isFinished, capture, timeout, done, bitmap);
            return;
        }
        safely(isFinished, capture, timeout, done, new kotlin.jvm.functions.Function0<Unit>() {
            @Override
            public Unit invoke() {
                captureNext();
                return Unit.INSTANCE;
            }

            public final void captureNext() {
                SurfaceView next = remaining.next();
                final Rect rect = new Rect();
                // A surface with no visible part is skipped; the visible rect comes back in the
                // surface's own coordinates.
                if (!next.getLocalVisibleRect(rect)) {
                    copyNextSurface(isFinished, remaining, bitmap, capture, timeout, done, decorInWindow, canvas, paint);
                    return;
                }
                int[] surfaceInWindow = new int[2];
                next.getLocationInWindow(surfaceInWindow);
                // Surface bounds in decor coordinates. Example: a 600x400 surface at (40,300) in
                // the window, with the decor at (0,0), gives (40,300,640,700).
                int left = surfaceInWindow[0] - decorInWindow[0];
                int top = surfaceInWindow[1] - decorInWindow[1];
                final Rect rect2 = new Rect(left, top, next.getWidth() + left, next.getHeight() + top);
                // Moves the visible part into decor coordinates so it can clip the draw.
                rect.offset(left, top);
                // The frame is capped at the same pixel count as the window bitmap; drawBitmap
                // later stretches it into the surface bounds.
                final Bitmap frame = capture.createScaledBitmap(next.getWidth(), next.getHeight());
                capture.copier.copySurface(next, frame, new kotlin.jvm.functions.Function1<Integer, Unit>() {
                    @Override
                    public Unit invoke(Integer code) {
                        onSurfaceCopied(code.intValue());
                        return Unit.INSTANCE;
                    }

                    public final void onSurfaceCopied(final int code) {
                        // A late result after the capture has finished is dropped.
                        if (isFinished.element) {
                            return;
                        }
                        safely(isFinished, capture, timeout, done, new kotlin.jvm.functions.Function0<Unit>() {
                            @Override
                            public Unit invoke() {
                                drawFrame();
                                return Unit.INSTANCE;
                            }

                            public final void drawFrame() {
                                // One failed surface abandons the whole snapshot rather than
                                // skipping that surface.
                                if (code != PixelCopy.SUCCESS) {
                                    Logger.warn$default(Logger.INSTANCE, "WindowSnapshotCapture", "Surface copy failed (" + code + "); using opaque cover", null, 4, null);
                                    finishCapture(isFinished, capture, timeout, done, null);
                                    return;
                                }
                                // The clip limits the frame to its visible part, and restoring
                                // keeps that clip from affecting the next surface.
                                int save = canvas.save();
                                canvas.clipRect(rect);
                                // A null source rect draws the whole frame into the surface
                                // bounds, beneath existing pixels because of DST_OVER.
                                canvas.drawBitmap(frame, (Rect) null, rect2, paint);
                                canvas.restoreToCount(save);
                                copyNextSurface(isFinished, remaining, bitmap, capture, timeout, done, decorInWindow, canvas, paint);
                            }
                        });
                    }
                });
            }
        });
    }

    // Collects visible, non-empty surface views under the given view.
    public static final void collectSurfaces(List<SurfaceView> list, View view) {
        // Hidden or fully transparent views are skipped together with their whole subtree.
        if (view.isShown() && !(view.getAlpha() <= 0.0F)) {
            if (view instanceof SurfaceView) {
                SurfaceView surfaceView = (SurfaceView) view;
                // Zero-size surfaces are left out, so createScaledBitmap never gets a zero side
                // from them.
                if (surfaceView.getWidth() > 0 && surfaceView.getHeight() > 0) {
                    list.add(surfaceView);
                }
            }
            // Recurses through children in index order, which gives the tree order used above.
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                int childCount = group.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View childAt = group.getChildAt(i);
                    Intrinsics.checkNotNullExpressionValue(childAt, "getChildAt(...)");
                    collectSurfaces(list, childAt);
                }
            }
        }
    }
}
