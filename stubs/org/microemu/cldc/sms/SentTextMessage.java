package org.microemu.cldc.sms;

import java.util.Date;

import javax.wireless.messaging.TextMessage;

/**
 * Part of the SMS stand-in (see Connection): a text message with its address and text.
 */
public class SentTextMessage implements TextMessage {

    private String address;
    private String text;
    private final Date timestamp = new Date();

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getPayloadText() {
        return text;
    }

    public void setPayloadText(String text) {
        this.text = text;
    }
}
