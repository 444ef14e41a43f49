package unnamed;

/**
 * Menu item that selects one fixed option on an OptionSelector.
 */
public final class ActionCommand extends MenuItem {
    private OptionSelector target;

    private int commandId; // index passed to the target

    public ActionCommand(OptionSelector target, int commandId, String name) {
	super(null, name);
	this.target = target;
	this.commandId = commandId;
    }

    /**
     * Selects the commandId'th option of the target.
     */
    public final boolean execute() {
	target.selectIndex(commandId);
	return true;
    }
}
