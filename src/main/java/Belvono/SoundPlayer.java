package Belvono;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one bundled sound at a time through the host's MMAPI, at the level set on the volume
 * settings page.
 */
public final class SoundPlayer {
    public Player player;

    public SoundPlayer(Nafahat app) {
    }

    /**
     * Stops any player and prepares a new one for the resource; false, with a null player, when
     * the host cannot open it.
     */
    public final boolean load(String resource, String contentType) {
        stop();
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(resource), contentType);
            if (player == null) {
                System.out.println("Sound " + resource + ": the host cannot play " + contentType);
                return false;
            }
            player.realize();
            player.prefetch();
            VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
            if (volume != null) {
                volume.setLevel(Settings.volumeLevel * 10);
            }
            return true;
        } catch (Exception e) {
            System.out.println("Sound " + resource + ": " + e);
            player = null;
            return false;
        }
    }

    public final void play() {
        try {
            player.start();
        } catch (Exception e) {
            System.out.println("Sound: " + e);
        }
    }

    public final void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
                System.out.println("Sound: " + e);
            }
            player.close();
            player = null;
        }
    }
}
