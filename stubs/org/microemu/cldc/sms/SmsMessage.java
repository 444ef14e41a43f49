/*
 * Device stand-in: the text SMS that the stand-in SMS connection (org.microemu.cldc.sms.Connection)
 * creates, sends and receives on the host, where a phone's messaging stack would.
 */
package org.microemu.cldc.sms;

import javax.wireless.messaging.TextMessage;

/**
 * A text SMS and the address it was sent to or arrived on ("sms://number:port").
 */
public class SmsMessage implements TextMessage {
    /**
     * Fixed once made; WMA's Message also has setAddress.
     */
    private final String address;
    private String text;

    public SmsMessage(String address, String text) {
        this.address = address;
        this.text = text;
    }

    public String getAddress() {
        return address;
    }

    public String getPayloadText() {
        return text;
    }

    public void setPayloadText(String data) {
        this.text = data;
    }
}
