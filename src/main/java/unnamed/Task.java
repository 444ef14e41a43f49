package unnamed;

/** Encapsulates work that is to be done either synchronously or asynchronously. */
public abstract class Task implements Runnable {
    
    private boolean async;
    

    // the argument is ignored; tasks always run synchronously
    public Task(boolean async) {
        this.async = false;
    }
    
    /**
     * async is always false, so this always runs on the caller's thread.
     */
    public final void execute() {
        if (async) {
            new Thread(this).start();
        } else {
            run();
        }
    }
    
    public abstract void run();
    
    /**
     * For a null task, nothing is logged or run, and false is returned.
     */
    public static boolean dispatch(Task task) {
        if (task != null) {
            DebugLog.logEvent("ACTION: " + task.toString(), 2);
            task.execute();
            return true;
        }
        return false;
    }
}
