package de.pelveto.networkfinderlibrary;

import android.util.Log;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * A small utility class that enables finding the correct IP addresses for the local and the
 * broadcast address. It is used by the {@link UDPServer} and the {@link UDPClient} classes.
 */
class NetworkUtility {

    /**
     * The tag used for logging in this class.
     */
    private static final String LOG_TAG = "NetworkUtility";

    /**
     * The constructor of this utility class. It must not be called!
     */
    private NetworkUtility() {

    }

    /**
     * A small utility method that resolves the local and the broadcast address. It returns them
     * bundled in a {@link NetworkInformation} object. Please note that if multiple network devices
     * are connected, the last one will be used. Furthermore only IPv4 addresses are supported.
     *
     * @return an {@link NetworkInformation} object that contains the local and the broadcast
     * address as {@link InetAddress} objects, or null if there is no such address
     */
    public static NetworkInformation findLocalAddresses() {
        // Each matching address overwrites this, so the last qualifying address in enumeration
        // order is the one returned.
        NetworkInformation result = null;

        try {
            // Collections.list turns the Enumeration into a List so the for-each loop can iterate
            // it.
            List<NetworkInterface> list = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface iface : list) {
                List<InterfaceAddress> interfaceAddresses = iface.getInterfaceAddresses();
                for (InterfaceAddress interfaceAddress : interfaceAddresses) {
                    InetAddress address = interfaceAddress.getAddress();
                    // Only non-loopback, site-local (private range such as 10.x, 172.16-31.x or
                    // 192.168.x) IPv4 addresses with a broadcast address are kept; IPv6 addresses
                    // are skipped by the IPv4 check.
                    if (!address.isLoopbackAddress()
                            && address.isSiteLocalAddress()
                            && InetAddressUtils.isIPv4Address(address.getHostAddress())
                            && interfaceAddress.getBroadcast() != null) {
                        result = new NetworkInformation(address, interfaceAddress.getBroadcast());
                    }
                }
            }
            if (result != null) {
                Log.i(LOG_TAG, "Using broadcast address "
                        + result.broadcastAddress.getHostAddress());
            } else {
                Log.e(LOG_TAG, "No site-local IPv4 address with a broadcast address found.");
            }
        } catch (SocketException e) {
            // A failed interface enumeration is only logged; the caller then gets null.
            Log.e(LOG_TAG, e.toString());
        }

        return result;
    }

    /**
     * Objects of this class are returned if the {@link #findLocalAddresses()} method is called.
     * They simply store the local and the broadcast address of the current network. The values
     * are accessible through the the localAddress and the broadcastAddress attributes, which
     * are stored as {@link InetAddress} objects.
     */
    public static class NetworkInformation {

        /**
         * The local address.
         */
        public final InetAddress localAddress;

        /**
         * The broadcast address.
         */
        public final InetAddress broadcastAddress;

        /**
         * The constructor of this class.
         *
         * @param localAddress     the local address, which should be an IPv4 address.
         * @param broadcastAddress the broadcast address, which should be an IPv4 address.
         */
        public NetworkInformation(InetAddress localAddress, InetAddress broadcastAddress) {
            // Both fields are final and set once here.
            this.localAddress = localAddress;
            this.broadcastAddress = broadcastAddress;
        }
    }
}
