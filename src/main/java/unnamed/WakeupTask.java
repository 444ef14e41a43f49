package unnamed;

import java.util.Hashtable;
import java.util.TimerTask;

/**
 * Scheduled by the sound player after a player event; releases the player thread that waits on
 * the holder's sound table, so a repeating sound moves on.
 */
final class WakeupTask extends TimerTask {
    private final MonitorHolder holder;

    WakeupTask(MonitorHolder holder) {
        this.holder = holder;
    }

    public final void run() {
        Hashtable soundData = MonitorHolder.getSoundData(holder);
        // notifyAll needs the table's monitor; without it the call throws
        // IllegalMonitorStateException.
        synchronized (soundData) {
            soundData.notifyAll();
        }
    }
}
