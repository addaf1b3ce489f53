package de.pelveto.networkfinderlibrary;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * The UDPClient class listens on a given UDP port for messages. If a message is received that did
 * not originate from the local address, the onProgressUpdate method will be called with an array
 * that contains the received message. The sender address will be automatically included and can
 * be accessed with the UDPMessage class.
 * The procedure will be repeated as long as port is open and the cancel method was not called.
 */
public abstract class UDPClient extends AsyncTask<Integer, UDPMessage, Void> {

    /**
     * The tag used for logging in this class.
     */
    private static final String LOG_TAG = "UDPClient";

    /**
     * The port on which the client listens for UDP broadcast messages.
     */
    private int udpPort;

    /**
     * The looping method of the UDPClient, which runs as an async task. If the given IP port
     * is available, the method will listen for the first message, which is sent to this port
     * and repeats this procedure as long as the task is not cancelled. Once a message ist found,
     * the onProgressUpdate method will be called with the received message in an UDPMessage
     * object, which is returned as an array. The message can be accessed through the message
     * attribute, while the sender can be accessed through the sender attribute. As soon as a
     * non matching message arrives or receiving times out, the onProgressUpdate will be called
     * with an empty message array. This can be caught in the onProgressUpdate method
     * implementation.
     *
     * @param params the IP port on which the client listens for the UDP messages. Only the first
     *               value will be used. If the parameter list is empty, a default port 1234 will
     *               be used.
     * @return null, since there is no result.
     */
    protected synchronized Void doInBackground(Integer... params) {
        // Only the first parameter is used; 1234 matches the default port of UDPServer.
        if (params.length > 0) {
            udpPort = params[0];
        } else {
            udpPort = 1234;
        }

        // Resolved once before the loop and compared as a string with each sender's host address.
        // Without a local network the task ends at once.
        NetworkUtility.NetworkInformation nw = NetworkUtility.findLocalAddresses();
        if (nw == null) {
            return null;
        }
        final String localAddress = nw.localAddress.getHostAddress();

        try {
            // Binding fails with SocketException if the port is in use; the loop then never runs
            // and the task returns null.
            DatagramSocket socket = new DatagramSocket(udpPort);
            // A 50-byte buffer means longer datagrams are cut off at 50 bytes.
            byte[] puffer = new byte[50];
            // The same packet and buffer are reused for every receive.
            DatagramPacket p = new DatagramPacket(puffer, puffer.length);
            // The 5 second timeout wakes the blocked receive regularly so isCancelled is checked
            // even when nothing arrives; the timeout is an IOException handled below.
            socket.setSoTimeout(5000);
            Log.i(LOG_TAG, "Waiting for UDP messages ...");
            while (!(socket.isClosed() || this.isCancelled())) {
                try {
                    socket.receive(p);
                    // Checked again after the blocking receive so a message arriving after cancel
                    // is not published.
                    if (!this.isCancelled()) {
                        // Only the bytes actually received are decoded, using the platform default
                        // charset.
                        String message = new String(puffer, 0, p.getLength());
                        InetAddress ipaddress = p.getAddress();
                        String senderAddress = ipaddress.getHostAddress();
                        // The device also receives its own broadcasts; those are filtered out by
                        // comparing host addresses.
                        if (!localAddress.equals(senderAddress)) {
                            Log.i(LOG_TAG, "received UDP message from "
                                    + senderAddress
                                    + ": '"
                                    + message
                                    + "'");

                            // data was received an could be processed further
                            this.publishProgress(new UDPMessage(
                                    message,
                                    ipaddress));
                        } else {
                            // there is no data to process because the message
                            // was sent from the local address
                            this.publishProgress();
                        }
                    }
                } catch (IOException e) {
                    // there is no data to process because the thread timed out
                    Log.i(LOG_TAG, "Timeout during receiving, will try again.");
                    // An empty publish reaches onProgressUpdate as a zero-length array, so
                    // subclasses see timeouts and own messages as "nothing found".
                    this.publishProgress();
                }
            }
            socket.close();
        } catch (SocketException e) {
            e.printStackTrace();
        }
        // The Void result type allows only null.
        return null;
    }

    /**
     * This method will be called asynchronously from the receiver thread once a
     * new message arrives that did not originate from the local address. If there
     * is no message to process, simply none Message will be provided.
     *
     * @param msgs the UDPMessage that should be processed.
     */
    protected abstract void onProgressUpdate(UDPMessage... msgs);
}
