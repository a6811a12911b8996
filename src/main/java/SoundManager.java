/*
 * Keeps one realized, prefetched MMAPI player per sound id in a table, so a sound is heard only
 * after loadSound has built its player. unloadSound closes a player and drops it. Turning sound
 * off stops every player and makes playSound do nothing. vibrate does nothing until init has
 * stored the Display, or while vibration is off.
 */
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the sounds through MMAPI players made from the "/<id>.wav" resources, and vibrates through
 * the Display.
 */
public class SoundManager {

    private static Display display;
    /**
     * Maps an Integer sound id to its Player; ids whose player could not be made never appear
     * here.
     */
    private static Hashtable players = new Hashtable();
    private static boolean soundEnabled = true;
    private static boolean vibrationEnabled = true;

    public static final void init(Display d)
    {
        display = d;
    }

    public static final void loadSound(int soundId)
    {
        Integer key = new Integer(soundId);
        // Loading an id twice is harmless, because the player already stored is kept.
        if(players.get(key) != null) {
            return;
        }
        try {
            InputStream stream = SoundManager.class.getResourceAsStream("/" + soundId + ".wav");
            Player player = Manager.createPlayer(stream, "audio/x-wav");
            // The player is realized and prefetched before it is stored, so playSound only has to
            // rewind and start it.
            player.realize();
            player.prefetch();
            players.put(key, player);
        } catch (Exception ex) {
            // A sound that cannot be made is left out; playSound then plays nothing for it.
        }
    }

    public static final void unloadSound(int soundId)
    {
        Player player = (Player) players.remove(new Integer(soundId));
        if(player != null) {
            player.close();
        }
    }

    // loops 0 plays the sound once, -1 repeats it until stopped
    public static final void playSound(int soundId, int loops)
    {
        Player player = (Player) players.get(new Integer(soundId));
        if(!soundEnabled || player == null) {
            return;
        }
        try {
            // MMAPI's setLoopCount rejects 0, so 0 becomes 1 (play once), while -1 passes through
            // and repeats until stopped.
            player.setLoopCount(loops == 0 ? 1 : loops);
            // Rewinding lets a sound that has already played start again from its beginning.
            player.setMediaTime(0L);
            player.start();
        } catch (Exception ex) {}
    }

    public static final void stopAll()
    {
        for(Enumeration e = players.elements(); e.hasMoreElements();) {
            // Each stop is tried on its own, so one player that throws does not leave the others
            // playing.
            try {
                ((Player) e.nextElement()).stop();
            } catch (Exception ex) {}
        }
    }

    public static final void setSoundEnabled(boolean enabled)
    {
        soundEnabled = enabled;
        if(!enabled) {
            stopAll();
        }
    }

    public static final void setVibrationEnabled(boolean enabled)
    {
        vibrationEnabled = enabled;
    }

    public static final void vibrate(int durationMs)
    {
        if(vibrationEnabled && display != null) {
            display.vibrate(durationMs);
        }
    }
}
