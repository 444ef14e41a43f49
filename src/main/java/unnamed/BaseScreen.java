package unnamed;

/**
 * Base for screens; getSlideHeight is always 0 here, and subclasses tell screen types apart
 * through getScreenKind.
 */
public abstract class BaseScreen extends UiNode {

    public BaseScreen(int id, Command2 cmd) {
        super(id, cmd);
    }

    public int getSlideHeight() {
        return 0;
    }

    public abstract int getScreenKind();

}
