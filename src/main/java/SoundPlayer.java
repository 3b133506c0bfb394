import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one sound resource through MMAPI. Where the player can't be made, as on a machine with no
 * sound device, every call does nothing and the game goes on silent.
 */
public final class SoundPlayer {
    public boolean enabled = true;
    private Player player;

    public SoundPlayer(String resource, String mimeType) {
        try {
            // If the resource is missing, the null stream makes createPlayer throw, so player
            // stays null.
            player = Manager.createPlayer(getClass().getResourceAsStream(resource), mimeType);
            player.realize();
        } catch (Exception e) {
            player = null;
        }
    }

    public void setVolume(int level) {
        try {
            ((VolumeControl)player.getControl("VolumeControl")).setLevel(level);
        } catch (Exception e) {}
    }

    // Starts the sound from its beginning, while sound is on.
    public void play() {
        if (!enabled) return;
        try {
            // Stopping and rewinding first makes a sound that is already playing start over.
            player.stop();
            player.setMediaTime(0);
            player.start();
        } catch (Exception e) {}
    }

    public void stop() {
        try {
            player.stop();
        } catch (Exception e) {}
    }

    // Sound On and Sound Off: turning it off stops what is playing.
    public void toggle() {
        enabled = !enabled;
        if (!enabled) stop();
    }
}
