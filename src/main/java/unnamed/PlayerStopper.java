package unnamed;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Closes a player once its sound has played to the end or failed.
 */
public final class PlayerStopper implements PlayerListener {

    public final void playerUpdate(Player player, String event, Object data) {
        // Only end of media and errors close the player; other events such as STARTED leave it
        // open.
        if (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.ERROR.equals(event)) {
            player.close();
        }
    }
}
