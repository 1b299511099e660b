import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

/** Job 2 once a game is saved: Continue, SoftRight back to the game, and New game through the prompt 240. */
public class SavedGameMenuTest extends MenuHost {

    @Test
    public void continueAndSoftRightGoBackToTheGame() throws Exception {
        playAndLeaveAGame();
        assertFalse(MenuScreen.continueButton.disabled);
        while (MenuScreen.selectedIndex != 0) {
            press(UP);
        }
        assertSame(MenuScreen.continueButton, MenuScreen.items.elementAt(MenuScreen.selectedIndex));
        press(FIRE);
        assertEquals(1, Archon.currentScreen);

        leaveBoard();
        press(SOFT_RIGHT);
        assertEquals(1, Archon.currentScreen);
    }

    @Test
    public void newGameAsksFirstWhileAGameIsSaved() throws Exception {
        playAndLeaveAGame();
        choose(MenuScreen.newGameButton);
        assertEquals(240, MenuScreen.currentScreenId);
        press(SOFT_RIGHT);
        assertEquals(0, MenuScreen.currentScreenId);

        choose(MenuScreen.newGameButton);
        assertEquals(240, MenuScreen.currentScreenId);
        press(SOFT_LEFT);
        assertEquals(48, MenuScreen.currentScreenId);
        // Back from the options, the selection is on New game again, not on Continue.
        press(SOFT_RIGHT);
        assertEquals(0, MenuScreen.currentScreenId);
        assertSame(MenuScreen.newGameButton, MenuScreen.items.elementAt(MenuScreen.selectedIndex));
    }
}
