import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Job 2: the main menu 0 while no game is saved (no game is started in this class). */
public class MainMenuTest extends MenuHost {

    @Test
    public void rowsOpenTheirScreensAndSoftRightComesBack() throws Exception {
        toMainMenu();
        // Continue is greyed, so the selection starts on New game.
        assertTrue(MenuScreen.continueButton.disabled);
        assertSame(MenuScreen.newGameButton, MenuScreen.items.elementAt(MenuScreen.selectedIndex));

        press(FIRE);
        assertEquals(48, MenuScreen.currentScreenId);
        press(SOFT_RIGHT);
        assertEquals(0, MenuScreen.currentScreenId);
        assertSame(MenuScreen.newGameButton, MenuScreen.items.elementAt(MenuScreen.selectedIndex));

        choose(MenuScreen.helpButton);
        assertEquals(96, MenuScreen.currentScreenId);
        assertEquals(26, BoardCanvas.helpPage);
        press(SOFT_RIGHT);
        assertEquals(0, MenuScreen.currentScreenId);

        choose(MenuScreen.settingsButton);
        assertEquals(216, MenuScreen.currentScreenId);
        press(SOFT_RIGHT);
        assertEquals(0, MenuScreen.currentScreenId);

        choose(MenuScreen.exitButton);
        assertEquals(192, MenuScreen.currentScreenId);
        press(SOFT_RIGHT);
        assertEquals(0, MenuScreen.currentScreenId);

        // Without a game, SoftRight on the main menu stays there.
        press(SOFT_RIGHT);
        assertEquals(0, Archon.currentScreen);
        assertEquals(0, MenuScreen.currentScreenId);
    }

    @Test
    public void upAndDownSkipTheGreyedContinueRow() throws Exception {
        toMainMenu();
        while (MenuScreen.items.elementAt(MenuScreen.selectedIndex) != MenuScreen.newGameButton) {
            press(UP);
        }
        press(UP);
        assertSame(MenuScreen.exitButton, MenuScreen.items.elementAt(MenuScreen.selectedIndex));
        press(DOWN);
        assertSame(MenuScreen.newGameButton, MenuScreen.items.elementAt(MenuScreen.selectedIndex));
        // A whole lap down passes the four selectable rows and never stops on Continue.
        for (int i = 0; i < 4; i++) {
            press(DOWN);
            assertFalse(MenuScreen.items.elementAt(MenuScreen.selectedIndex) == MenuScreen.continueButton);
        }
        assertSame(MenuScreen.newGameButton, MenuScreen.items.elementAt(MenuScreen.selectedIndex));
    }
}
