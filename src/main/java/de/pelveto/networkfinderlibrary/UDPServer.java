package de.pelveto.networkfinderlibrary;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * This class broadcasts a defined message in a defined interval through the defined port, which
 * then get received by the {@link UDPClient} and by all the other devices, which run this library.
 */
public class UDPServer extends Thread {

    /**
     * The tag used for logging in this class.
     */
    private static final String LOG_TAG = "UDPServer";

    /**
     * The current local address.
     */
    private InetAddress localAddress;

    /**
     * The current broadcast address.
     */
    private InetAddress broadcastAddress;

    /**
     * The IP port on which the message is sent.
     */
    private int udpPort;

    /**
     * The interval between two messages in milliseconds.
     */
    private int sendingInterval;

    /**
     * The message that should be broadcasted.
     */
    private String message;

    /**
     * The empty constructor of this class. The default values are the following:
     * <ul>
     * <li>The port will be 1234</li>
     * <li>The interval will be 2 seconds</li>
     * <li>The message will be "I'm here!"</li>
     * </ul>
     * They can be changed before the thread is started.
     */
    public UDPServer() {
        // Port 1234 matches the default listening port of UDPClient.
        udpPort = 1234;
        sendingInterval = 2000;
        message = "I'm here!";
    }

    /**
     * The constructor to be called for starting the thread with the most important parameters.
     *
     * @param udpPort         the IP port on which the message is sent.
     * @param sendingInterval the interval between two messages in milliseconds.
     * @param message         the message to be broadcasted.
     */
    public UDPServer(int udpPort, int sendingInterval, String message) {
        this.udpPort = udpPort;
        this.sendingInterval = sendingInterval;
        this.message = message;
    }

    /**
     * The method that actually runs the code, which sends out the UDP message to the defined
     * port in the defined interval. Furthermore the current network configuration is read in order
     * to resolve the local and the broadcast IP addresses. If the thread is interrupted, the
     * sending process will be stopped.
     */
    @Override
    public synchronized void run() {
        // Addresses are resolved once per run; network changes while sending are not picked up.
        NetworkUtility.NetworkInformation nw = NetworkUtility.findLocalAddresses();
        if (nw == null) {
            return;
        }
        broadcastAddress = nw.broadcastAddress;
        localAddress = nw.localAddress;

        // The payload and packet are built once, so setMessage and setUdpPort after start do not
        // affect this run. Encoding uses the platform default charset.
        byte[] data = message.getBytes();
        DatagramPacket p = new DatagramPacket(
                data,
                data.length,
                broadcastAddress,
                udpPort);

        // Unbound socket; the system picks the local sending port. It is closed however the
        // loop ends.
        try (DatagramSocket socket = new DatagramSocket()) {
            while (!this.isInterrupted()) {
                // Broadcast must be enabled on the socket before sending to a broadcast address.
                socket.setBroadcast(true);
                socket.send(p);
                Log.i(LOG_TAG, "UDP message was sent.");
                // Since run is synchronized, wait holds the thread's own monitor and pauses for
                // the interval; an interrupt during the wait throws InterruptedException and ends
                // sending. An interval of 0 waits until notified rather than sending continuously.
                this.wait(sendingInterval);
            }
        } catch (SocketException e) {
            Log.e(LOG_TAG, e.toString());
        } catch (IOException e) {
            Log.e(LOG_TAG, e.toString());
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, e.toString());
        }
    }

    public int getUdpPort() {
        return udpPort;
    }

    public void setUdpPort(int udpPort) {
        this.udpPort = udpPort;
    }

    /**
     * localAddress is only assigned in run, so this reflects the address resolved when the thread
     * started.
     */
    public String getLocalAddress() {
        return localAddress.getHostAddress();
    }

    public String getBroadcastAddress() {
        return broadcastAddress.getHostAddress();
    }

    public int getSendingInterval() {
        return sendingInterval;
    }

    /**
     * Read on every pass of the sending loop, unlike port and message.
     */
    public void setSendingInterval(int sendingIntervall) {
        this.sendingInterval = sendingIntervall;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
