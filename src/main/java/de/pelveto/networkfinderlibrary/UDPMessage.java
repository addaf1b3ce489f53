package de.pelveto.networkfinderlibrary;

import java.net.InetAddress;

/**
 * Small POJO that is used for storing messages, that have been sent via UDP.
 */
public class UDPMessage {

    /**
     * The message.
     */
    public final String message;

    /**
     * The sender address.
     */
    public final InetAddress sender;

    /**
     * The constructor of this class. Objects of this class will be used for storing the message
     * and the ip address of the sender.
     */
    public UDPMessage(String message, InetAddress sender) {
        // Both fields are final, so a message cannot change after it is handed to
        // onProgressUpdate.
        this.message = message;
        this.sender = sender;
    }
}
