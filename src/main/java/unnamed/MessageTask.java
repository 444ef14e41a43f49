/*
 * Task that hands its payload to the fixed ActionHandler when one is given. Otherwise it hands the
 * payload to the canvas's current base screen, if that screen handles actions, and drops it if
 * not.
 */
package unnamed;

/**
 * An action that activates the action event for the currently active {@code
 * ActionHandler}.
 */
public final class MessageTask extends Task {
  private Object payload;
  private ActionHandler target;

  public MessageTask(Object object) {
    super(false);
    payload = object;
  }

  public MessageTask(Object object, ActionHandler target) {
    super(false);
    payload = object;
    this.target = target;
  }

  public final void run() {
    if (target != null) {
      target.handleEvent(payload);
      return;
    }
    CarouselScreen screen;
    if ((screen = GameCanvas.getInstance().getBaseScreen()) instanceof ActionHandler) {
      ((ActionHandler) screen).handleEvent(payload);
    }
  }
}
