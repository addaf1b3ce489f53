/*
 * Checks the UDPServer thread from outside. One test listens on the announce port for its
 * broadcasts, and the other runs it while offTheNetwork has rewritten device a's addresses with
 * the ip tool. UDPClientTest uses offTheNetwork too. Once tun0 exists, offTheNetwork restores the
 * addresses in its finally block, so a failing test leaves the network as the other tests expect
 * it.
 */
package de.pelveto.networkfinderlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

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
            // The 2 s timeout makes a silent server fail the test rather than block it.
            socket.setSoTimeout(2000);
            UDPServer server = new UDPServer(4331, 100, "hello");
            server.start();
            for (int i = 0; i < 2; i++) {
                DatagramPacket p = new DatagramPacket(new byte[50], 50);
                socket.receive(p);
                assertEquals("hello", new String(p.getData(), 0, p.getLength()));
                // The sender is the device's own address, the same case the client test treats as
                // its own broadcast.
                assertEquals("10.77.0.1", p.getAddress().getHostAddress());
            }
            server.interrupt();
            // join waits 2 s at most, so isAlive then shows whether the interrupt ended the
            // thread.
            server.join(2000);
            assertFalse(server.isAlive());
            assertEquals("10.77.0.1", server.getLocalAddress());
            assertEquals("10.77.0.255", server.getBroadcastAddress());
        }
    }

    /**
     * On a device with no private IPv4 address that has a broadcast address, the server ends
     * without throwing.
     */
    @Test
    public void endsWithoutThrowingWhenThereIsNoPrivateAddress() throws Exception {
        List<Throwable> thrown = new ArrayList<>();
        UDPServer server = new UDPServer(4332, 100, "hello");
        // The handler records any exception that escapes the thread, so the assert below can see
        // it.
        server.setUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        offTheNetwork(() -> {
            server.start();
            server.join(2000);
            return null;
        });
        assertFalse(server.isAlive());
        // Comparing with an empty list makes a failure print the exceptions themselves.
        assertEquals(new ArrayList<Throwable>(), thrown);
    }

    /**
     * Runs the given code while device a is off its network: its only private IPv4 address is
     * the point-to-point one of a VPN's tun0, which has no broadcast address. Gives the network
     * back after it.
     */
    static <T> T offTheNetwork(Callable<T> code) throws Exception {
        // The tun device is created outside the try, so finally deletes it only once it exists.
        ip("tuntap", "add", "tun0", "mode", "tun");
        try {
            ip("addr", "add", "10.8.0.2", "peer", "10.8.0.1", "dev", "tun0");
            ip("addr", "del", "10.77.0.1/24", "dev", "veth-a");
            return code.call();
        } finally {
            ip("link", "del", "tun0");
            // Using replace rather than add lets the restore succeed whether or not the del above
            // ran.
            ip("addr", "replace", "10.77.0.1/24", "broadcast", "10.77.0.255", "dev", "veth-a");
        }
    }

    /**
     * Runs ip with the given arguments on device a and checks that it succeeds.
     */
    private static void ip(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(args));
        command.add(0, "ip");
        // inheritIO puts ip's output in the test log, and a nonzero exit fails the test.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }
}
