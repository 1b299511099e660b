/*
 * Checks each way a game ends by clearing the board with placeOnly, setting up the final position,
 * and making the deciding move through the keys with movePiece. Each test then waits with
 * waitForSummary for the summary menu and compares the text the tiny font last wrapped against the
 * expected strings. The first test also leaves the summary and checks that a fresh game replaced
 * the finished one, both on the board and in the record store. Every test starts its own game, so
 * no board state carries over between tests.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 8: the end of the game and its summary. */
public class EndOfGameTest extends GameHost {

    // Light holds four power points and can walk onto the fifth, (8, 4).
    private static final int[][] FOUR_POINTS = {
            {7, 0, 4}, {5, 4, 0}, {5, 4, 4}, {5, 4, 8}, {5, 7, 3}, {0, 0, 0},
            {17, 8, 7}, {13, 8, 0}, {13, 8, 1}, {13, 6, 8}, {13, 8, 8}, {15, 7, 7}};

    @Test
    public void takingTheLastPowerPointWinsAndTheSummaryLeadsBackToAFreshGame() throws Exception {
        // The player is light, light moves first, at Normal difficulty.
        startNewGame(0, 0, 0);
        placeOnly(FOUR_POINTS);
        // The piece 7 from (7, 3) steps onto (8, 4), the fifth power point.
        movePiece(7, 3, 8, 4);
        waitForSummary();
        assertTrue(BoardCanvas.playerWon);
        // "You won after" moves "turns." and the comment for light on Normal.
        assertEquals(unwrapped(text(78) + BoardCanvas.moveCount + text(81) + text(214)), wrappedLines(Archon.tinyFont));
        // The summary text scrolls on its own: the offset must grow within 1.5 s.
        int scroll = MenuScreen.creditsScroll;
        Thread.sleep(1500);
        assertTrue(MenuScreen.creditsScroll > scroll);

        press(SOFT_RIGHT);
        assertEquals(0, Archon.currentScreen);
        assertEquals(0, MenuScreen.currentScreenId);
        // Continue is greyed and the selection starts on New game.
        assertTrue(MenuScreen.continueButton.disabled);
        assertEquals(1, MenuScreen.selectedIndex);
        assertFalse(BoardCanvas.playerWon);
        assertEquals(7, BoardCanvas.boardPieces[0][4]);
        assertEquals(17, BoardCanvas.boardPieces[8][4]);
        assertEquals(BoardCanvas.ACTION_LAYOUT, BoardCanvas.actionState);
        // The fresh game is the one saved.
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("ArchonDB", false);
        byte[] pieces = store.getRecord(1);
        assertEquals(7, pieces[4]);
        assertEquals(17, pieces[8 * 9 + 4]);
        assertEquals(0, store.getRecord(4)[22]);
    }

    @Test
    public void computerHoldingAllFivePowerPointsWins() throws Exception {
        // The difficulty is Hard, and the dark pieces already stand on the five power points the
        // first test names.
        startNewGame(0, 0, 1);
        placeOnly(new int[][] {
                {7, 0, 3}, {5, 1, 1}, {5, 1, 2}, {5, 1, 6}, {0, 0, 0},
                {17, 8, 4}, {13, 0, 4}, {13, 4, 0}, {13, 4, 4}, {13, 4, 8}, {15, 7, 7}});
        movePiece(1, 1, 2, 1);
        waitForSummary();
        assertTrue(BoardCanvas.playerLost);
        assertEquals(unwrapped(text(79) + BoardCanvas.moveCount + text(81) + text(218)), wrappedLines(Archon.tinyFont));
    }

    @Test
    public void sideWithoutPiecesLoses() throws Exception {
        // The player is dark, at Easy difficulty.
        startNewGame(1, 1, 2);
        // The player is dark; light has only a piece the player imprisoned, which does not count.
        placeOnly(new int[][] {{17, 8, 4}, {13, 7, 1}, {13, 7, 2}, {13, 7, 6}, {11, 8, 2}, {2, 0, 1}});
        // The computer's imprisoned piece is the light piece 2 placed on (0, 1).
        BoardCanvas.imprisonedComputerCol = 0;
        BoardCanvas.imprisonedComputerRow = 1;
        movePiece(7, 6, 6, 6);
        waitForSummary();
        assertTrue(BoardCanvas.playerWon);
        assertEquals(unwrapped(text(78) + BoardCanvas.moveCount + text(81) + text(219)), wrappedLines(Archon.tinyFont));
    }

    @Test
    public void drawCountdownRunsOutOnceBothSidesAreSmall() throws Exception {
        startNewGame(0, 0, 2);
        placeOnly(new int[][] {{7, 0, 4}, {5, 1, 1}, {5, 1, 2}, {17, 8, 4}, {13, 8, 0}, {13, 8, 8}});
        // The countdown starts at 3, and the player's move plus the computer's reply make two turn
        // changes, so it reads 1.
        BoardCanvas.drawCountdown = 3;
        movePiece(1, 1, 2, 1);
        // The info bar shows the turns left; each change of turn counts one down.
        waitFor("the countdown", 5000, () -> !BoardCanvas.playerTurn);
        waitForPlayerTurn();
        assertEquals(1, BoardCanvas.drawCountdown);
        assertEquals(text(76) + 1 + text(77), BoardCanvas.message.toString());
        waitFor("the countdown in the info bar", 3000, () -> unwrapped(text(76) + 1 + text(77)).equals(infoBar()));
        // One more turn change runs the countdown out and ends the game drawn.
        movePiece(1, 2, 2, 2);
        waitForSummary();
        assertTrue(BoardCanvas.gameDrawn);
        assertFalse(BoardCanvas.playerWon || BoardCanvas.playerLost);
        assertEquals(unwrapped(text(80) + BoardCanvas.moveCount + text(81) + text(225)), wrappedLines(Archon.tinyFont));
    }

    private static void movePiece(int col, int row, int toCol, int toRow) throws Exception {
        cursorTo(col, row);
        press(FIRE);
        // Failing here shows at once when the cell under the cursor held no piece of the player's.
        assertTrue(BoardCanvas.pieceHeld);
        cursorTo(toCol, toRow);
        press(FIRE);
    }

    private static void waitForSummary() throws Exception {
        waitFor("the summary", 20000, () -> Archon.currentScreen == 0 && MenuScreen.currentScreenId == 120);
    }
}
