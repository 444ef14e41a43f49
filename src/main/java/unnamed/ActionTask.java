package unnamed;

import ui.Main;

/**
 * A task to perform one of several actions.
 */
public final class ActionTask extends Task {

    private int action;
    
    /**
     * Simple constructor.
     * 
     * @param action the action this task should perform
     */
    public ActionTask(int action) {
        // Passes false to the Task constructor.
        super(false);
        this.action = action;
    }
    
    /**
     * Performs the action requested: 0 quits the application, 3 hides the displayed layers.
     */
    public final void run() {
        // Action values other than 0 and 3 do nothing.
        switch(action) {

            case 0:
                // Nothing runs after the application is destroyed, so the method returns straight
                // away.
                Main.app.destroyApp(false);
                Main.app.notifyDestroyed();
                return;
                
            case 3:
                DebugLog.logEvent("Hiding Layers...", 2);
                GameCanvas.getInstance().resetToBaseScreen();
                break;
        }
    }

}
