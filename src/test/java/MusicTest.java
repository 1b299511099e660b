import java.util.concurrent.Callable;

import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 12. The tracks are blank placeholders, so the test watches the player that the game creates
 * and starts (Archon.musicPlayer) and the track it plays (Archon.currentMusicId).
 */
public class MusicTest extends GameHost {

    private static void waitForTrack(String what, final int track) throws Exception {
        waitFor(what, 10000, new Callable<Boolean>() {
            public Boolean call() {
                Player player = Archon.musicPlayer;
                return player != null && player.getState() == Player.STARTED && Archon.currentMusicId == track;
            }
        });
    }

    @Test
    public void soundOnPlaysTheMenuTrackThenTheBoardTrackAndSoundOffReleasesThePlayer() throws Exception {
        startGame();
        // The first start has the sound off: nothing plays on the settings screen.
        assertEquals(216, MenuScreen.currentScreenId);
        assertNull(Archon.musicPlayer);

        press(DOWN, 2);
        press(FIRE);                         // sound on
        waitForTrack("the menu track", 0);

        press(SOFT_RIGHT);                   // main menu, on New game
        press(FIRE);                         // new-game options, on the last row
        press(FIRE);                         // start
        press(FIRE);                         // ends the layout of the pieces
        waitForTrack("the board track", 1);
        assertTrue("its repeat is scheduled", Archon.musicTimerActive);

        // Back on the menus the board track plays on until the music timer starts the menu track.
        press(SOFT_RIGHT);
        waitFor("the menu", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return Archon.currentScreen == 0;
            }
        });
        assertEquals(1, Archon.currentMusicId);
        assertEquals(0, Archon.nextMusicId);
        Archon.musicTimerStart -= Archon.musicDelay;
        waitForTrack("the menu track through the timer", 0);

        press(DOWN, 3);
        press(FIRE);                         // settings
        press(DOWN);
        press(FIRE);                         // credits
        waitForTrack("the credits track", 2);
        press(SOFT_RIGHT);
        assertEquals(216, MenuScreen.currentScreenId);

        press(DOWN, 2);
        press(FIRE);                         // sound off
        waitFor("the player released", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return Archon.musicPlayer == null;
            }
        });
    }
}
