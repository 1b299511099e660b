import java.util.concurrent.Callable;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 4: the player's turn on the board, and the move rules it rests on. */
public class PlayerTurnTest extends GameHost {

    // The player is light (types 0-7) on the left; the computer's pieces stand too far away to
    // reach any of them in one move. Each side keeps five pieces or more, so no draw countdown runs.
    private static final int[][] POSITION = {
            {7, 0, 4}, {1, 0, 0}, {6, 1, 2}, {5, 2, 2}, {5, 1, 6}, {5, 2, 5}, {5, 2, 6}, {5, 2, 7},
            {17, 8, 4}, {13, 8, 0}, {13, 8, 1}, {13, 8, 2}, {13, 8, 6}, {13, 8, 8}};

    /** A new game as light on Easy, where the computer casts no spells; later tests reuse it. */
    private static void ready() throws Exception {
        if (Archon.currentScreen != 1 || BoardCanvas.playerWon || BoardCanvas.playerLost || BoardCanvas.gameDrawn) {
            startNewGame(0, 0, 2);
        }
        waitForPlayerTurn();
        BoardCanvas.imprisonedPlayerCol = BoardCanvas.imprisonedPlayerRow = BoardCanvas.imprisonedComputerCol = BoardCanvas.imprisonedComputerRow = -1;
        placeOnly(POSITION);
    }

    @Test
    public void cursorPicksAPieceMovesItAndTheTurnPasses() throws Exception {
        startNewGame(0, 0, 2);
        assertTrue(BoardCanvas.playerTurn);
        // The cursor starts on the player's leader, and the info bar names it.
        assertCursor(0, 4);
        assertEquals(text(178), BoardCanvas.infoLine1.toString());
        assertEquals(text(206), BoardCanvas.infoLine2.toString());

        press(RIGHT);
        press(51);
        assertCursor(2, 3);
        press(49);
        assertCursor(1, 2);
        press(55);
        assertCursor(0, 3);
        // At the edge only the free axis moves.
        press(55);
        assertCursor(0, 4);
        press(57);
        assertCursor(1, 5);
        waitForBoard();
        assertEquals(text(176), BoardCanvas.infoLine1.toString());
        assertEquals(text(201), BoardCanvas.infoLine2.toString());

        // An enemy piece is named with the enemy prefix; fire on it picks nothing.
        cursorTo(7, 5);
        assertEquals(text(170) + text(184), BoardCanvas.infoLine1.toString());
        assertEquals(text(201), BoardCanvas.infoLine2.toString());
        // An empty square tells how to cast, an empty power point what it is.
        cursorTo(3, 5);
        assertEquals(text(106), BoardCanvas.infoLine1.toString());
        assertEquals(text(108), BoardCanvas.infoLine2.toString());
        cursorTo(4, 4);
        assertEquals(text(101), BoardCanvas.infoLine1.toString());
        assertEquals(text(102), BoardCanvas.infoLine2.toString());
        cursorTo(7, 5);
        press(FIRE);
        assertFalse(BoardCanvas.pieceHeld);

        cursorTo(1, 5);
        press(FIRE);
        assertTrue(BoardCanvas.pieceHeld);
        cursorTo(4, 5);
        press(FIRE);
        waitFor("the turn to pass", 10000, () -> !BoardCanvas.playerTurn && BoardCanvas.moveCount == 1);
        assertEquals(20, BoardCanvas.boardPieces[1][5]);
        assertEquals(5, BoardCanvas.boardPieces[4][5]);
        assertEquals(50, BoardCanvas.cellHealth[4][5]);
        waitForPlayerTurn();
        assertEquals(1, BoardCanvas.moveCount);
    }

    @Test
    public void walkingPieceGoesAroundPiecesWithinItsRange() throws Exception {
        ready();
        // Walks 3: its own pieces wall it in, and the way round is longer than 3.
        pick(1, 6);
        cursorTo(3, 6);
        assertEquals(text(135), BoardCanvas.message.toString());
        press(FIRE);
        assertRefused(135, 1, 6, 3, 6);
        // Beyond its range in steps.
        pick(1, 6);
        cursorTo(1, 1);
        press(FIRE);
        assertRefused(134, 1, 6, 1, 1);
        // Walks 4: round its own piece in four steps.
        pick(1, 2);
        cursorTo(3, 2);
        assertEquals("", BoardCanvas.message.toString());
        press(FIRE);
        waitFor("the move", 10000, () -> BoardCanvas.boardPieces[3][2] == 6 && !BoardCanvas.playerTurn);
        assertEquals(20, BoardCanvas.boardPieces[1][2]);
        waitForPlayerTurn();
    }

    @Test
    public void flierMovesWithinASquareAndTheLeaderTeleports() throws Exception {
        ready();
        // Flies 4: five columns away is too far, four across and three down is not.
        pick(0, 0);
        cursorTo(5, 0);
        press(FIRE);
        assertRefused(134, 0, 0, 5, 0);
        pick(0, 0);
        cursorTo(4, 3);
        press(FIRE);
        waitFor("the flight", 10000, () -> BoardCanvas.boardPieces[4][3] == 1 && !BoardCanvas.playerTurn);
        assertEquals(20, BoardCanvas.boardPieces[0][0]);
        waitForPlayerTurn();

        ready();
        pick(0, 4);
        cursorTo(3, 7);
        press(FIRE);
        waitFor("the teleport", 15000, () -> BoardCanvas.boardPieces[3][7] == 7 && !BoardCanvas.playerTurn);
        assertEquals(20, BoardCanvas.boardPieces[0][4]);
        assertEquals(100, BoardCanvas.cellHealth[3][7]);
        waitForPlayerTurn();
    }

    @Test
    public void moveOntoOwnPieceAndMoveOfImprisonedPieceAreRefused() throws Exception {
        ready();
        pick(1, 6);
        cursorTo(2, 6);
        assertEquals(text(133), BoardCanvas.message.toString());
        press(FIRE);
        assertRefused(129, 1, 6, 3, 6);
        assertEquals(5, BoardCanvas.boardPieces[2][6]);

        // A piece the computer imprisoned shows it on line 2 and cannot be picked.
        BoardCanvas.imprisonedPlayerCol = 1;
        BoardCanvas.imprisonedPlayerRow = 6;
        cursorTo(1, 5);
        cursorTo(1, 6);
        assertEquals(text(176), BoardCanvas.infoLine1.toString());
        assertEquals(text(73), BoardCanvas.infoLine2.toString());
        press(FIRE);
        assertFalse(BoardCanvas.pieceHeld);
        assertEquals(text(132), BoardCanvas.message.toString());
        assertTrue(BoardCanvas.playerTurn);
        BoardCanvas.imprisonedPlayerCol = BoardCanvas.imprisonedPlayerRow = -1;
    }

    private static void pick(int col, int row) throws Exception {
        cursorTo(col, row);
        press(FIRE);
        assertTrue("picked " + col + "," + row, BoardCanvas.pieceHeld);
    }

    /** The move was refused with a message, the piece stayed and nothing is held any more. */
    private static void assertRefused(int messageId, int col, int row, int toCol, int toRow) throws Exception {
        waitForBoard();
        assertEquals(text(messageId), BoardCanvas.message.toString());
        assertEquals(unwrapped(text(messageId)), infoBar());
        assertFalse(BoardCanvas.pieceHeld);
        assertTrue(BoardCanvas.playerTurn);
        assertTrue(BoardCanvas.boardPieces[col][row] != 20);
        assertEquals(20, BoardCanvas.boardPieces[toCol][toRow]);
    }

    private static void assertCursor(int col, int row) {
        assertEquals(col, BoardCanvas.cursorCol);
        assertEquals(row, BoardCanvas.cursorCellRow);
    }
}
