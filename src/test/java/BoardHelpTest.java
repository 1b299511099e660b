import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 9, from the board: SoftLeft opens the help page of what is under the cursor. */
public class BoardHelpTest extends GameHost {

    @Test
    public void softLeftShowsThePageOfThePieceUnderTheCursorAndSoftRightReturns() throws Exception {
        startNewGame(0, 0, 2);
        cursorTo(1, 3);
        press(SOFT_LEFT);
        assertEquals(0, Archon.currentScreen);
        assertEquals(96, MenuScreen.currentScreenId);
        assertEquals(5, BoardCanvas.helpPage);
        // The page's body is the piece's help text.
        assertEquals(unwrapped(text(157)), wrappedLines(Archon.tinyFont));
        press(SOFT_RIGHT);
        assertEquals(1, Archon.currentScreen);
        waitForBoard();
        assertTrue(BoardCanvas.playerTurn);
        assertTrue(BoardCanvas.boardActive);
        assertEquals(1, BoardCanvas.cursorCol);
        assertEquals(3, BoardCanvas.cursorCellRow);
        assertEquals(text(176), BoardCanvas.infoLine1.toString());

        // An enemy piece, an empty power point and an empty square have their pages too.
        assertHelpPage(8, 3, 16);
        assertHelpPage(4, 4, 9);
        assertHelpPage(4, 3, 19);
        // The board still plays on.
        cursorTo(1, 3);
        press(FIRE);
        assertTrue(BoardCanvas.pieceHeld);
        cursorTo(3, 3);
        press(FIRE);
        waitFor("the move", 10000, () -> BoardCanvas.boardPieces[3][3] == 5 && !BoardCanvas.playerTurn);
        assertFalse(BoardCanvas.playerWon);
    }

    private static void assertHelpPage(int col, int row, int page) throws Exception {
        cursorTo(col, row);
        press(SOFT_LEFT);
        assertEquals(96, MenuScreen.currentScreenId);
        assertEquals(page, BoardCanvas.helpPage);
        press(SOFT_RIGHT);
        assertEquals(1, Archon.currentScreen);
        waitForBoard();
    }
}
