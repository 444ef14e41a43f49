/*
 * Stand-in for the device's Wireless Messaging API (JSR-120), javax.wireless.messaging.TextMessage,
 * which the host emulator does not supply. Only the members the program calls are declared.
 */
package javax.wireless.messaging;

/**
 * A message whose payload is text.
 */
public interface TextMessage extends Message {

    String getPayloadText();

    void setPayloadText(String data);
}
