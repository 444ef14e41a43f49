package unnamed;

/**
 * Base of the background connection threads. Each subclass does its work in run().
 */
public abstract class ThreadUtil extends Thread {

    /**
     * Sleeps for ms milliseconds. An interrupt only ends the sleep early; callers just check their
     * own flags again.
     */
    public static void sleep(long ms) {
        // Catching the interrupt clears the thread's interrupt flag, so later sleeps are not cut
        // short by it.
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
