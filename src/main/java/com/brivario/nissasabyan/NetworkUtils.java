package com.brivario.nissasabyan;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

public final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * True when an interface other than loopback is up.
     */
    public static boolean isConnected() {
        // Any SocketException counts as not connected.
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            // Android returns null when the device has no interfaces at all.
            if (interfaces != null) {
                for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                    // Only link state is checked, not whether anything can be reached.
                    if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                        return true;
                    }
                }
            }
        } catch (SocketException e) {
        }

        return false;
    }
}
