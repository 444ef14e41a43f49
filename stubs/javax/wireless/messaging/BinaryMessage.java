/*
 * Stand-in for the device's Wireless Messaging API (JSR-120), javax.wireless.messaging.BinaryMessage,
 * which the host emulator does not supply. Only the members the program calls are declared.
 */
package javax.wireless.messaging;

/**
 * A message whose payload is a byte array.
 */
public interface BinaryMessage extends Message {

    byte[] getPayloadData();
}
