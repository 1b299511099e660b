/*
 * Runs a game with the sound on until the board track plays, hurts a piece, then drives the MIDlet
 * host's pause and start calls directly. After the pause it checks that the hurt piece's health
 * reached the record store, the music player is gone and the game is flagged paused. After the
 * start it waits for the pause screen, which stays until a key is pressed. That key must only
 * resume: health, cursor and board stay as they were, and the board track plays again.
 */
import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 13: the host hides the MIDlet in a game and shows it again. */
public class PauseTest extends GameHost {

    /** The pause screen: black all round, the text (in the white placeholder font) across the middle. */
    private static boolean pauseTextShown() {
        // Reads the emulator's display image, not BoardCanvas.offscreenImage, so this sees what
        // the host actually shows.
        BufferedImage screen = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay()
                .getDisplayImage()).getImage();
        boolean text = false;
        // Any opaque white pixel on row 104 counts as the pause text.
        for (int x = 0; x < screen.getWidth(); x++) {
            text |= screen.getRGB(x, 104) == 0xffffffff;
        }
        return text && screen.getRGB(2, 2) == 0xff000000 && screen.getRGB(2, 200) == 0xff000000;
    }

    @Test
    public void hidingSavesStopsTheMusicAndShowsThePauseTextAndAKeyResumes() throws Exception {
        startGame();
        press(DOWN, 2);
        press(FIRE);                         // settings: sound on
        press(SOFT_RIGHT);                   // main menu, on New game
        press(FIRE);                         // new-game options, on the last row
        press(FIRE);                         // start
        press(FIRE);                         // ends the layout of the pieces
        waitFor("the board track", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return Archon.musicPlayer != null && Archon.musicPlayer.getState() == Player.STARTED
                        && Archon.currentMusicId == 1;
            }
        });
        // 33 is saved in tenths as 3, at byte 1 * 9 + 4 = 13 of record 3, which the check after
        // pauseApp reads.
        BoardCanvas.cellHealth[1][4] = 33;     // a hurt piece, not saved yet
        int cursor = BoardCanvas.cursorCol;

        MIDletAccess host = MIDletBridge.getMIDletAccess();
        // Called here as the host would call it on hiding the MIDlet.
        host.pauseApp();
        assertEquals("saved, in tenths", 3, RecordStore.openRecordStore("ArchonDB", false).getRecord(3)[1 * 9 + 4]);
        assertNull("the music stopped", Archon.musicPlayer);
        assertTrue(Archon.paused);

        host.startApp();
        DisplayAccess display = host.getDisplayAccess();
        // Setting the current displayable again makes the emulator show the game's screen after
        // startApp.
        display.setCurrent(display.getCurrent());
        waitFor("the pause text", 3000, new Callable<Boolean>() {
            public Boolean call() {
                return pauseTextShown();
            }
        });
        // The wait shows the game stays paused and does not resume without a key.
        Thread.sleep(300);
        assertTrue("the game waits", Archon.paused);
        assertTrue(pauseTextShown());

        // Fire here must not pick a piece or move the cursor; the checks below rely on this.
        press(FIRE);                         // resumes, and does nothing else
        waitFor("the board again", 3000, new Callable<Boolean>() {
            public Boolean call() {
                return !pauseTextShown();
            }
        });
        assertFalse(Archon.paused);
        assertEquals(1, Archon.currentScreen);
        assertEquals(33, BoardCanvas.cellHealth[1][4]);
        assertTrue("no piece picked", BoardCanvas.boardActive);
        assertEquals(cursor, BoardCanvas.cursorCol);
        waitFor("the board track again", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return Archon.musicPlayer != null && Archon.musicPlayer.getState() == Player.STARTED
                        && Archon.currentMusicId == 1;
            }
        });
    }
}
