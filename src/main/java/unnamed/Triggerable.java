package unnamed;

/**
 * Something a menu or key can run.
 */
public interface Triggerable {
    /**
     * Performs the action.
     */
    boolean execute();
}
