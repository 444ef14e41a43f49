/*
 * Stand-in for the device's Wireless Messaging API (JSR-120), javax.wireless.messaging.Message,
 * which the host emulator does not supply. Only what the program uses is declared.
 */
package javax.wireless.messaging;

/**
 * A message sent or received over a MessageConnection. The program only reads the payload of
 * its TextMessage and BinaryMessage forms.
 */
public interface Message {
}
