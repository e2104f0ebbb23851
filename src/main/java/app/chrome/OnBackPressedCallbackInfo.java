/*
 * Pairs a back-press callback with an optional lifecycle owner as an immutable value, with
 * equality, hashing and text all built from both fields, plus a default-arguments constructor that
 * can drop the owner.
 */
package app.chrome;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import androidx.activity.OnBackPressedCallback;
import androidx.lifecycle.LifecycleOwner;

import callback.OnBackPressedCallbackBase;

public final class OnBackPressedCallbackInfo extends OnBackPressedCallbackBase {
    public final OnBackPressedCallback onBackPressedCallback;
    public final LifecycleOwner lifecycleOwner;

    public OnBackPressedCallbackInfo(OnBackPressedCallback callback, LifecycleOwner owner) {
        super();
        this.onBackPressedCallback = callback;
        this.lifecycleOwner = owner;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof OnBackPressedCallbackInfo)) return false;
        OnBackPressedCallbackInfo that = (OnBackPressedCallbackInfo)other;
        // Both fields compare through Kotlin's null-tolerant equality, so two infos with null
        // owners match when their callbacks do.
        if (!Intrinsics.areEqual(onBackPressedCallback, that.onBackPressedCallback))
            return false;
        if (!Intrinsics.areEqual(lifecycleOwner, that.lifecycleOwner)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // The callback is dereferenced here, so hashing needs it non-null, while a null owner
        // counts as 0.
        int result = onBackPressedCallback.hashCode();
        result = result * 31 + (lifecycleOwner == null ? 0 : lifecycleOwner.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "OnBackPressedCallbackInfo(callback=" + onBackPressedCallback +
                ", owner=" + lifecycleOwner + ")";
    }

    // Default-arguments form: bit 2 of the mask leaves the owner out.
    public OnBackPressedCallbackInfo(OnBackPressedCallback callback, LifecycleOwner owner,
                                     int defaultsMask, DefaultConstructorMarker marker) {
        // Mask 2 or 3 gives a null owner whatever was passed; mask 0 or 1 keeps the given owner.
        this(callback, (defaultsMask & 2) != 0 ? null : owner);
    }
}
