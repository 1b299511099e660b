import java.util.Random;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** Job 3: the new-game options 48 and the start of the game with them. */
public class NewGameTest extends MenuHost {
    /** Texts of the values of side and first move (light, dark, random) and of difficulty (normal, hard, easy). */
    static final int[] SIDES = {13, 20, 21}, LEVELS = {17, 22, 23};

    @Test
    public void optionsCycleTheirValuesAndStartTheGameWithThem() throws Exception {
        openOptions();
        assertSame(MenuScreen.startGameButton, selectedRow());
        assertEquals(StringTable.getString(24), MenuScreen.startGameButton.label);

        press(LEFT);
        assertSame(MenuScreen.difficultyButton, selectedRow());
        cycleTo(MenuScreen.difficultyButton, LEVELS, 2);
        assertEquals(2, Archon.difficultyChoice);
        press(UP);
        cycleTo(MenuScreen.firstMoveButton, SIDES, 0);
        assertEquals(0, Archon.firstMoveChoice);
        press(UP);
        cycleTo(MenuScreen.sideButton, SIDES, 1);
        assertEquals(1, Archon.sideChoice);
        assertNull(MenuScreen.questionMarkX);
        press(RIGHT);
        assertSame(MenuScreen.startGameButton, selectedRow());

        press(FIRE);
        waitFor("the board", 5000, () -> Archon.currentScreen == 1);
        assertEquals(999, MenuScreen.currentScreenId);
        // The player takes Dark and Light moves first: the computer begins.
        assertEquals(1, BoardCanvas.playerSide);
        assertEquals(0, BoardCanvas.firstSide);
        assertFalse(BoardCanvas.playerTurn);
        assertEquals(2, Archon.difficultyChoice);
    }

    @Test
    public void randomSideAndFirstMoveAreDrawnAtTheStart() throws Exception {
        openOptions();
        press(UP, 3);
        cycleTo(MenuScreen.sideButton, SIDES, 2);
        // A random side shows question marks in place of the pieces.
        assertNotNull(MenuScreen.questionMarkX);
        press(DOWN);
        cycleTo(MenuScreen.firstMoveButton, SIDES, 2);

        for (long seed : new long[] {1, 16}) {
            if (Archon.currentScreen == 1) {
                openOptions();
            }
            // Seed 1 draws Dark and Light first, seed 16 Light and Dark first.
            Random draw = new Random(seed);
            int side = (draw.nextInt() % 2 + 2) % 2;
            int first = (draw.nextInt() % 2 + 2) % 2;
            Archon.random = new Random(seed);
            press(RIGHT);
            press(FIRE);
            waitFor("the board", 5000, () -> Archon.currentScreen == 1);
            assertEquals(side, BoardCanvas.playerSide);
            assertEquals(first, BoardCanvas.firstSide);
            // The choice stays random for the next game.
            assertEquals(2, Archon.sideChoice);
            assertEquals(2, Archon.firstMoveChoice);
        }
    }

    static Object selectedRow() {
        return MenuScreen.items.elementAt(MenuScreen.selectedIndex);
    }

    /** Fire on a row shows its next value, wrapping after the third, a full lap and on to the value wanted. */
    static void cycleTo(MenuButton row, int[] texts, int value) throws Exception {
        for (int i = 0; i < 3; i++) {
            int next = (row.index + 1) % 3;
            press(FIRE);
            assertEquals(next, row.index);
            assertEquals(StringTable.getString(texts[next]), row.label);
        }
        while (row.index != value) {
            press(FIRE);
        }
    }
}
