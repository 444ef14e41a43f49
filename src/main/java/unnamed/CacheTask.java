package unnamed;

import java.util.TimerTask;

final class CacheTask extends TimerTask {
  private int taskIndex;
  private final GameCanvas cache;

  public CacheTask(GameCanvas cache, int taskIndex) {
    this.cache = cache;
    this.taskIndex = taskIndex;
  }

  public final void run() {
    switch (taskIndex) {
      case 0:
        cache.requestFullRepaint();
        break;
      case 1:
        cache.requestOverlayRepaint();
        break;
      case 2:
        cache.closeMenu();
        break;
      default:
        break;
    }
    cache.timerTasks[taskIndex] = null;
  }
}
