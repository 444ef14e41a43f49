/*
 * Background thread that plays alert sounds one at a time. playSound maps the user's alert setting
 * to a volume and reads the sound resource into bytes. Unless that file name is already queued, it
 * stores bytes, type and volume in soundData and appends the name to queue. run waits on the
 * instance monitor while the queue is empty, builds a Player for the head entry, starts it and
 * waits on soundData until notified, and only then removes the head. queue and soundData are
 * shared with caller threads and guarded by their own monitors.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import ui.Main;

public final class MonitorHolder extends Thread implements PlayerListener {
    
    /**
     * Maps a file name to an entry array [name, MIME type, bytes, Integer volume]. An entry lives
     * from playSound until run removes that name from the head of the queue.
     */
    private Hashtable soundData = new Hashtable();
    /**
     * Pending file names in play order. The head stays in place while it plays, so the duplicate
     * check in playSound also sees the sound that is playing.
     */
    private Vector queue = new Vector();
    private Player player;
    private Timer timer = new Timer();
    private static MonitorHolder instance;
    /**
     * While true, playerUpdate schedules a WakeupTask on each event instead of notifying soundData
     * when the player closes.
     */
    private static boolean repeat = true;
    
    private MonitorHolder() {
        // Plays queued sounds one after another.
    }
    
    public static MonitorHolder getInstance() {
        // Created lazily, and the thread is started on first access.
        if (instance == null) {
            instance = new MonitorHolder();
            instance.start();
        }
        return instance;
    }
    
    public final void run() {
        while (true) {
            // Sleeps on the instance monitor while the queue is empty. playSound notifies it after
            // adding a sound; the emptiness check holds the monitor, so no notify falls before the
            // wait.
            synchronized (instance) {
                if (queue.size() == 0) {
                   try {
                      instance.wait();
                   } catch (InterruptedException ie) {
                      ie.printStackTrace();
                   }
                }
            }
            // Only the head is read here; it is removed after playback, further down.
            Object[] m = null;
            synchronized (queue) {
                if (queue.size() > 0) {
                    String fname = (String) queue.elementAt(0);
                    m = (Object[]) soundData.get(fname);
                }
            }
            
            if (m != null) {
                // The previous player is released before another is created; errors while closing
                // it are ignored.
                if (player != null) {
                    try {
                        player.deallocate();
                        player.close();
                    } catch (Throwable t) {
                    }
                }
                String fname = (String) m[0];
                String type = (String) m[1];
                byte[] sound = (byte[]) m[2];
                Integer volume = (Integer) m[3];
                synchronized (soundData) {
                    DebugLog.logEvent("util.SoundPlayer: playAlert [" + fname + "]", 2);
                    if (sound != null) {
                        player = createPlayer(sound, type, volume.intValue());
                    }
                    // A null player skips playback. Otherwise the worker sleeps on soundData until
                    // notified. A failure to start or wait falls back to a 1.5 second vibration,
                    // which also blocks this thread for that long.
                    if (player != null) {
                        try {
                            player.start();
                            soundData.wait();
                        } catch (Throwable t) {
                            vibrate(1500);
                        }
                    }
                }
            }
            // The head is removed whether or not it played, and its entry is dropped from
            // soundData, so the next pass moves on to the following sound.
            synchronized (queue) {
                if (queue.size() > 0) {
                    String fname = (String) queue.elementAt(0);
                    soundData.remove(fname);
                    queue.removeElementAt(0);
                }
            }
        }
    }
    
    private final Player createPlayer(byte[] sounds, String type, int volume) {
        Player p = null;
        VolumeControl vc;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(sounds);
            p = Manager.createPlayer(bais, type);
            p.addPlayerListener(this);
            // The player is realized and prefetched before its volume is set. Any failure,
            // including a null VolumeControl, yields null.
            p.realize();
            p.prefetch();
            
            vc = (VolumeControl) p.getControl("VolumeControl");
            vc.setLevel(volume);
        } catch (Throwable t) {
            p = null;
        }
        return p;
    }
    
    /**
     * Closes the player at END_OF_MEDIA. With repeat set, every event schedules a WakeupTask 500
     * ms later on the holder's one Timer.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        if (this.player != null && player != null && event != null && event.equals(javax.microedition.media.PlayerListener.END_OF_MEDIA)) {
            this.player.close();
        }   
        
        if (repeat) {
            timer.schedule(new WakeupTask(this), 500); 
        }
        // Only with repeat cleared does a CLOSED event wake run directly, by notifying the
        // soundData monitor it waits on during playback.
        if (this.player != null && player != null && event != null && 
            event.equals(javax.microedition.media.PlayerListener.CLOSED) && !repeat) {
            synchronized (soundData) {
                soundData.notifyAll();
            }
        }
        
        
    }
    
    public final void playMessageSound() {
        String fname = Config.communityFolder(-1) + "msg.mid";
        playSound(fname, "audio/midi");
    }
    
    public final void playContactSound() {
        String fname = Config.communityFolder(-1) + "contact.mid";
        playSound(fname, "audio/midi");
    }
    
    /**
     * Starts the vibration and then sleeps the calling thread for the same time, so callers block
     * for the whole duration.
     */
    public static void vibrate(int duration){
        Display.getDisplay(Main.instance).vibrate(duration);
        try {
            Thread.sleep(duration);
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
   }
    
    private void playSound(String fname, String type) {
        int volume = 0;
        String[] menuLabels = Config.getAlertSoundLabels();

        String mode = AppController.getInstance().getAlertSound();
        // Label 0 gives volume 100, label 1 gives 30, label 3 vibrates for one second without
        // sound, and label 2 gives 0. A setting that matches none of them also leaves 0. Only a
        // positive volume queues a sound, so label 1 queues at 30.
        if (Main.equalsIgnoreCase(mode, menuLabels[0])) {
            volume = 100;
        } else if (Main.equalsIgnoreCase(mode, menuLabels[1])) {
            volume = 30;
        } else if (Main.equalsIgnoreCase(mode, menuLabels[3])) {
            volume = -1;
            vibrate(1000);
        } else if (Main.equalsIgnoreCase(mode, menuLabels[2])) {
            volume = 0;
        } 
        
        if (volume > 0) {

            try {
                byte[] sounds;

                InputStream is = getClass().getResourceAsStream(fname);
                sounds = new byte[is.available()];
                is.read(sounds);

                synchronized (queue) {
                    boolean added = false;
                    // A name already in the queue, including the one playing at the head, is
                    // skipped, and its freshly read bytes are discarded.
                    for (int i = 0; i < queue.size(); i++) {
                        String s = (String) queue.elementAt(i);
                        if (s.equals(fname)) {
                            DebugLog.logEvent("util.SoundPlayer: playAlert [" + fname + "] - sound already played", 2);
                            added = true;
                            break;
                        }
                    }
                    if (!added) {
                        Object[] m = new Object[4];
                        m[0] = fname;
                        m[1] = type;
                        m[2] = sounds;
                        m[3] = new Integer(volume);
                        soundData.put(fname, m);
                        queue.addElement(fname);
                    }
                }
                // Wakes run, which waits on the same instance monitor; taken after the queue's
                // lock, not inside it, as run takes them the other way round.
                synchronized (instance) {
                    instance.notifyAll();
                }
                DebugLog.logEvent("playSound " + fname, 2);
            } catch (IOException ex) {
                DebugLog.logEvent("SoundPlayer.playSound " + ex, 2);
                ex.printStackTrace();
                vibrate(1000);
            }
        }
    }

    /**
     * Gives same-package code the sound map, whose monitor run waits on during playback.
     */
    static Hashtable getSoundData(MonitorHolder holder) {
        return holder.soundData;
    }

}
