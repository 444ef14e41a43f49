/*
 * Timer task that, by its index, asks the canvas for a full repaint (0), an overlay repaint (1) or
 * a menu close (2), then empties that index's slot in the canvas's timerTasks array.
 */
package unnamed;

import java.util.TimerTask;

final class CacheTask extends TimerTask {
  private int taskIndex;
  private final GameCanvas canvas;

  public CacheTask(GameCanvas canvas, int taskIndex) {
    this.canvas = canvas;
    this.taskIndex = taskIndex;
  }

  public final void run() {
    switch (taskIndex) {
      case 0:
        canvas.requestFullRepaint();
        break;
      case 1:
        canvas.requestOverlayRepaint();
        break;
      case 2:
        canvas.closeMenu();
        break;
      default:
        break;
    }
    // This runs for every index, so the slot is emptied even when no case matched.
    canvas.timerTasks[taskIndex] = null;
  }
}
