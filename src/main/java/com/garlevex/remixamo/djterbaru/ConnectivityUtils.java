package com.garlevex.remixamo.djterbaru;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether the device is on a network. No context reaches its callers, so it asks the
 * network interfaces rather than the connectivity service.
 */
public final class ConnectivityUtils {

    private ConnectivityUtils() {
    }

    /**
     * True when a network interface other than the loopback is up.
     */
    public static boolean isOnline() {
        try {
            // An interface being up only means some network is attached, not that a server can be
            // reached.
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (network.isUp() && !network.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interfaces to ask
        }
        // Also reached when listing the interfaces fails.
        return false;
    }
}
