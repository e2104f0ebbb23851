/*
 * Counts a network as connected only when its capabilities report both internet access and
 * validation; null capabilities count as not connected.
 */
package app.bridge;

import android.net.NetworkCapabilities;

public final class ConnectivityKt {
    public static final boolean isConnected(NetworkCapabilities capabilities) {
        return hasInternetAndValidated(capabilities);
    }

    public static final boolean hasInternetAndValidated(NetworkCapabilities c) {
        return c != null
                && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }
}
