/*
 * Applies one combined darken-and-blur render effect to TextureViews on Android 12 (API S) and
 * newer, with blur and dim switched on and off independently. Each view's flags live in a
 * WeakHashMap, so an entry goes away once its view is garbage collected. A view keeps an entry
 * only while at least one flag is on. applyEffect changes the view's render effect only when the
 * combined active state flips, and both flags map to the same shared effect. Below API S every
 * call returns without doing anything, because View.setRenderEffect exists only from that level.
 */
package app.rtc;

import android.annotation.TargetApi;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.os.Build;
import android.view.TextureView;

import java.util.WeakHashMap;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class RtcTextureEffects {

    public static final RtcTextureEffects INSTANCE = new RtcTextureEffects();

    public static final WeakHashMap<TextureView, EffectState> effectsByView = new WeakHashMap<>();

    public final void setBlurEnabled(TextureView texture, boolean enabled) {
        Intrinsics.checkNotNullParameter(texture, "texture");
        applyEffect(texture, enabled, true);
    }

    public final void setDimEnabled(TextureView texture, boolean enabled) {
        Intrinsics.checkNotNullParameter(texture, "texture");
        applyEffect(texture, enabled, false);
    }

    public final void clearEffect(TextureView texture) {
        Intrinsics.checkNotNullParameter(texture, "texture");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }
        EffectState removed = effectsByView.remove(texture);
        // A view with no entry never had an effect set here, so its render effect is left
        // untouched.
        if (removed == null) {
            return;
        }
        texture.setRenderEffect(null);
    }

    public final void applyEffect(TextureView view, boolean enabled, boolean isBlur) {
        EffectState state;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }

        WeakHashMap<TextureView, EffectState> map = effectsByView;
        EffectState existing = map.get(view);
        if (existing == null) {
            if (enabled) {
                // A new entry starts with both flags off; mask 3 forces both defaults to false.
                // Disabling a flag on a view with no entry returns early and creates no entry.
                existing = new EffectState(false, false, 3, null);
                map.put(view, existing);
            } else {
                return;
            }
        }
        state = existing;

        // The state before the change is recorded to detect a transition. Example: blur on sets
        // the effect. Dim on leaves it active, so no call is made. Blur off still leaves dim on,
        // so no call. Dim off turns the state inactive, clears the effect and removes the entry.
        boolean wasActive = state.isEffectActive();
        if (isBlur) {
            state.setBlurEnabled(enabled);
        } else {
            state.setDimEnabled(enabled);
        }

        if (state.isEffectActive() != wasActive) {
            view.setRenderEffect(state.isEffectActive() ? DimBlurEffect.INSTANCE.getEffect() : null);
        }

        // Removing inactive entries keeps the rule that every entry in the map has at least one
        // flag on.
        if (!state.isEffectActive()) {
            map.remove(view);
        }
    }

    /**
     * Per-view flags; the view counts as affected while either flag is true.
     */
    public static final class EffectState {
        public boolean blurEnabled;
        public boolean dimEnabled;

        public EffectState(boolean blurEnabled, boolean dimEnabled) {
            this.blurEnabled = blurEnabled;
            this.dimEnabled = dimEnabled;
        }

        public EffectState() {
            this(false, false, 3, null);
        }

        /**
         * Bit 1 of mask replaces blurEnabled with false and bit 2 replaces dimEnabled; marker is
         * not read.
         */
        public EffectState(boolean blurEnabled, boolean dimEnabled, int mask, DefaultConstructorMarker marker) {
            this((mask & 1) != 0 ? false : blurEnabled, (mask & 2) != 0 ? false : dimEnabled);
        }

        public final boolean isEffectActive() {
            return blurEnabled || dimEnabled;
        }

        public final void setBlurEnabled(boolean enabled) {
            this.blurEnabled = enabled;
        }

        public final void setDimEnabled(boolean enabled) {
            this.dimEnabled = enabled;
        }
    }

    /**
     * One RenderEffect built once in the static initializer and shared by every view, whichever
     * flag enabled it.
     */
    @TargetApi(Build.VERSION_CODES.S)
    public static final class DimBlurEffect {

        public static final DimBlurEffect INSTANCE = new DimBlurEffect();
        public static final RenderEffect effect;

        static {
            ColorMatrix matrix = new ColorMatrix();
            // Scales red, green and blue to 0.6 and leaves alpha unchanged. This darkening is
            // applied to the output of a 120-pixel blur whose edges are clamped, so the image is
            // blurred first and then dimmed.
            matrix.setScale(0.6f, 0.6f, 0.6f, 1.0f);
            RenderEffect createColorFilterEffect = RenderEffect.createColorFilterEffect(
                    new ColorMatrixColorFilter(matrix),
                    RenderEffect.createBlurEffect(
                            120.0f, 120.0f, Shader.TileMode.CLAMP));
            Intrinsics.checkNotNullExpressionValue(createColorFilterEffect, "createColorFilterEffect(...)");
            effect = createColorFilterEffect;
        }

        public final RenderEffect getEffect() {
            return effect;
        }
    }
}
