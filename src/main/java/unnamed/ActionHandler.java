package unnamed;

/**
 * Receives the payload of a MessageTask, usually a command string such as "SEND" or "BACK".
 */
public interface ActionHandler {
    /**
     * The payload arrives as Object, so implementations cast it before treating it as a command
     * string.
     */
    void handleEvent(Object event);
}
