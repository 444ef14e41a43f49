/*
 * Provides a debug Form whose Back command returns to the game canvas, and static log hooks that
 * callers pass a message and a numeric level to. The static initializer builds the form and
 * attaches the Back command once, when the class loads.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Debug screen and logging hooks; the logging methods do nothing.
 */
public final class DebugLog implements CommandListener {
    private static Form debugForm;

    private static StringBuffer textBuffer;
    private static Command backCommand = new Command("Back", Command.BACK,
                    1);

    private static StringBuffer logBuffer = new StringBuffer(10000);

    public final void commandAction(Command command, Displayable displayable) {
	// Reacts only to the shared backCommand instance; any other command is ignored.
	if (command == backCommand) {
	    GameCanvas.getInstance().showCanvas();
	}
    }

    static {
	debugForm = new Form("Debug");
	debugForm.addCommand(backCommand);

	textBuffer = new StringBuffer("");
    }

    public static final void logEvent(Object message, int level) {
    }

    public static void logError(Object source, Throwable e, String message) {
    }
}
