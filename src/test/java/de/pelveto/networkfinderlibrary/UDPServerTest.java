package de.pelveto.networkfinderlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Tests the announcing job of the {@link UDPServer} on device a (10.77.0.1) of the stand-in
 * network in stubs/lan.
 */
@RunWith(RobolectricTestRunner.class)
public class UDPServerTest {

    /**
     * The server broadcasts its message at its interval to the network's broadcast address,
     * reports the addresses it resolved and stops when it is interrupted.
     */
    @Test
    public void announcesToTheBroadcastAddressUntilInterrupted() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(4331)) {
            socket.setSoTimeout(2000);
            UDPServer server = new UDPServer(4331, 100, "hello");
            server.start();
            for (int i = 0; i < 2; i++) {
                DatagramPacket p = new DatagramPacket(new byte[50], 50);
                socket.receive(p);
                assertEquals("hello", new String(p.getData(), 0, p.getLength()));
                assertEquals("10.77.0.1", p.getAddress().getHostAddress());
            }
            server.interrupt();
            server.join(2000);
            assertFalse(server.isAlive());
            assertEquals("10.77.0.1", server.getLocalAddress());
            assertEquals("10.77.0.255", server.getBroadcastAddress());
        }
    }
}
