/*
 * Runs an announcing server and a printing client side by side for a set time and asserts nothing.
 * Both are set up before the server starts. The main looper is then idled in a loop so that the
 * client's updates reach onProgressUpdate and get printed.
 */
package de.pelveto.networkfinderlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An example of what an app does with this library, run by Robolectric as Android's stand-in:
 * it announces this device with a {@link UDPServer} and prints what a {@link UDPClient} hears of
 * the other devices. The system properties message, port and seconds set what is announced, on
 * which port, and for how long; without them the library's defaults and ten seconds are used.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkFinderExample {

    /**
     * The client of the example, which prints each message it gets with its sender.
     */
    static class PrintingClient extends UDPClient {

        @Override
        protected void onProgressUpdate(UDPMessage... msgs) {
            for (UDPMessage msg : msgs) {
                System.out.println("heard '" + msg.message + "' from "
                        + msg.sender.getHostAddress());
            }
        }
    }

    /**
     * Starts the server and the client, idles the main looper as Android's main thread would
     * until the time is up, then interrupts the server and cancels the client.
     */
    @Test
    public void run() throws InterruptedException {
        String message = System.getProperty("message");
        String port = System.getProperty("port");
        // Long.getLong returns 10 when seconds is absent or not a number, so a plain run lasts
        // 1000 * 10 = 10 000 ms.
        long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 10);

        UDPServer server = new UDPServer();
        if (message != null) {
            server.setMessage(message);
        }
        PrintingClient client = new PrintingClient();
        // Both sides get the same port so the client hears this server; a port that is not a
        // number makes parseInt throw before anything has started.
        if (port != null) {
            server.setUdpPort(Integer.parseInt(port));
            client.execute(Integer.parseInt(port));
        } else {
            client.execute();
        }
        server.start();

        // Sleeping 100 ms between idles keeps this loop from spinning until the deadline.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        server.interrupt();
        client.cancel(true);
    }
}
