/*
 * Exercises the client against real sockets. start executes a RecordingClient and polls the log
 * until it listens; send fires datagrams from chosen local addresses; awaitUpdates idles the main
 * looper until enough updates are recorded; stop cancels the client and polls until the port can
 * be bound again. Every test that starts a client ends with stop, so its port is free afterwards.
 * The tests use the ports 4341 to 4344 and the default 1234.
 */
package de.pelveto.networkfinderlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Tests the finding job of the {@link UDPClient} on device a (10.77.0.1) of the stand-in network
 * in stubs/lan. Each test uses its own port and waits until its client has let the port go.
 */
@RunWith(RobolectricTestRunner.class)
public class UDPClientTest {

    /**
     * A subclass as an app writes it, which keeps every update it is handed.
     */
    static class RecordingClient extends UDPClient {

        /**
         * The updates in the order they were handed on.
         */
        final List<UDPMessage[]> updates = new ArrayList<>();

        @Override
        protected void onProgressUpdate(UDPMessage... msgs) {
            // The array is stored as handed on, and an empty array counts as an update without a
            // message.
            updates.add(msgs);
        }
    }

    /**
     * Messages from two other addresses reach the subclass with their text and sender, a
     * broadcast from the device's own address only as an empty update.
     */
    @Test
    public void findsOtherDevicesButNotItself() throws Exception {
        RecordingClient client = start(4341);
        send("first", "127.0.0.1", "127.0.0.1", 4341);
        send("second", "127.0.0.2", "127.0.0.1", 4341);
        // Sent from the device's own address to the subnet broadcast, this must arrive only as the
        // one empty update.
        send("own", "10.77.0.1", "10.77.0.255", 4341);
        // Three updates are expected, one per datagram, the empty one included.
        awaitUpdates(client, 3);

        List<String> found = new ArrayList<>();
        int empty = 0;
        // Empty updates are counted and the others are collected as "text from address", then
        // checked by membership, so their order does not matter.
        for (UDPMessage[] update : client.updates) {
            if (update.length == 0) {
                empty++;
            } else {
                found.add(update[0].message + " from " + update[0].sender.getHostAddress());
            }
        }
        assertEquals(1, empty);
        assertEquals(2, found.size());
        assertTrue(found.contains("first from 127.0.0.1"));
        assertTrue(found.contains("second from 127.0.0.2"));
        stop(client, 4341);
    }

    /**
     * Executed with no port, the client listens on port 1234.
     */
    @Test
    public void listensOnPort1234WhenNoPortIsGiven() throws Exception {
        // With no argument, start hands execute an empty port array, which is the case that must
        // fall back to 1234.
        RecordingClient client = start();
        send("default", "127.0.0.1", "127.0.0.1", 1234);
        awaitUpdates(client, 1);
        assertEquals("default", client.updates.get(0)[0].message);
        stop(client, 1234);
    }

    /**
     * A receive that times out is handed on as an empty update, and the client goes on
     * listening.
     */
    @Test
    public void reportsATimeoutEmptyAndListensOn() throws Exception {
        RecordingClient client = start(4342);
        // Sleeping 5.5 s without idling lets a receive time out before anything is delivered, so
        // the first update must be the empty one.
        Thread.sleep(5500);
        awaitUpdates(client, 1);
        assertEquals(0, client.updates.get(0).length);
        send("later", "127.0.0.1", "127.0.0.1", 4342);
        awaitUpdates(client, 2);
        // The last update is checked because further timeouts may have added empty updates before
        // it.
        assertEquals("later", client.updates.get(client.updates.size() - 1)[0].message);
        stop(client, 4342);
    }

    /**
     * A port that is already in use ends the task without any update.
     */
    @Test
    public void endsWhenThePortIsInUse() throws Exception {
        // The port stays bound for the whole test so the client's own bind fails;
        // try-with-resources frees it afterwards.
        try (DatagramSocket taken = new DatagramSocket(4343)) {
            RecordingClient client = new RecordingClient();
            client.execute(4343);
            // get waits up to 5 s for the task to end, and it must end with a null result.
            assertNull(client.get(5, TimeUnit.SECONDS));
            // Idling after the task has ended delivers any update still queued, so the emptiness
            // check sees them all.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(client.updates.isEmpty());
        }
    }

    /**
     * On a device with no private IPv4 address that has a broadcast address, the task ends
     * without any update.
     */
    @Test
    public void endsWhenThereIsNoPrivateAddress() throws Exception {
        RecordingClient client = new RecordingClient();
        // Both the execute and the wait run inside offTheNetwork, so the client sees the altered
        // addresses and the network is back before the asserts.
        assertNull(UDPServerTest.offTheNetwork(
                () -> client.execute(4344).get(5, TimeUnit.SECONDS)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(client.updates.isEmpty());
    }

    /**
     * Executes a client with the given port, if any, and waits until it listens.
     */
    private static RecordingClient start(Integer... port) throws InterruptedException {
        RecordingClient client = new RecordingClient();
        client.execute(port);
        awaitListening();
        return client;
    }

    /**
     * Waits until the client has bound its socket and logged that it waits for messages.
     */
    private static void awaitListening() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // This relies on the client logging under tag UDPClient only once it listens, because any
        // earlier log under that tag would let start return too soon.
        while (ShadowLog.getLogsForTag("UDPClient").isEmpty()) {
            if (System.currentTimeMillis() > end) {
                fail("the client does not listen");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Idles the main looper, as Android's main thread does, until the client has been handed
     * the given number of updates; fails after four seconds, before the receive timeout.
     */
    private static void awaitUpdates(RecordingClient client, int count)
            throws InterruptedException {
        long end = System.currentTimeMillis() + 4000;
        while (client.updates.size() < count) {
            if (System.currentTimeMillis() > end) {
                fail("updates: " + client.updates.size() + " of " + count);
            }
            Thread.sleep(20);
            // Sleeping before idling lets updates posted during the sleep be delivered before the
            // size is checked again.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Cancels the client and waits until its loop has ended and let the port go.
     */
    private static void stop(RecordingClient client, int port) throws InterruptedException {
        client.cancel(true);
        long end = System.currentTimeMillis() + 7000;
        while (true) {
            // The bind succeeds only after the client has closed its socket, and
            // try-with-resources closes this probe socket again at once.
            try (DatagramSocket socket = new DatagramSocket(port)) {
                return;
            } catch (SocketException e) {
                if (System.currentTimeMillis() > end) {
                    fail("the cancelled client still holds port " + port);
                }
                Thread.sleep(50);
            }
        }
    }

    /**
     * Sends a datagram from a socket bound to the given address.
     */
    private static void send(String text, String from, String to, int port) throws Exception {
        // Binding to the given address on port 0, any free port, fixes the sender address the
        // client sees.
        try (DatagramSocket socket = new DatagramSocket(
                new InetSocketAddress(InetAddress.getByName(from), 0))) {
            // This is needed to send to a broadcast address such as 10.77.0.255.
            socket.setBroadcast(true);
            byte[] data = text.getBytes();
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(to), port));
        }
    }
}
