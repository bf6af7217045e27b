package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the phone's SMS service (not the real one): MicroEmulator opens this class for
 * "sms://" addresses, ahead of the one in microemu-jsr-120, which gives no connection. Sending a
 * text message records it: a line "to ADDRESS: TEXT" is appended to the outbox file (the system
 * property sms.outbox, target/sms-outbox.txt by default) and printed on the console.
 */
public class Connection implements MessageConnection, ClosedConnection {

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection c = new Connection();
        c.address = name;
        return c;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String to) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages are sent: " + type);
        }
        SentTextMessage message = new SentTextMessage();
        message.setAddress(to);
        return message;
    }

    /**
     * Always one segment, whatever the length, where WMA counts the segments the message needs.
     */
    public int numberOfSegments(Message message) {
        return 1;
    }

    /**
     * WMA's receive() waits for a message; this one throws at once.
     */
    public Message receive() throws IOException {
        throw new IOException("this phone receives no messages");
    }

    public void send(Message message) throws IOException {
        String to = message.getAddress();
        if (to == null || to.length() <= "sms://".length()) {
            throw new IOException("no address");
        }
        String line = "to " + to.substring("sms://".length()) + ": " + ((SentTextMessage) message).getPayloadText();
        File outbox = new File(System.getProperty("sms.outbox", "target/sms-outbox.txt")).getAbsoluteFile();
        outbox.getParentFile().mkdirs();
        try (Writer out = new FileWriter(outbox, true)) {
            out.write(line + "\n");
        }
        System.out.println("SMS sent " + line);
    }

    public void setMessageListener(MessageListener listener) throws IOException {
        throw new IOException("this phone receives no messages");
    }

    public void close() {
    }
}
