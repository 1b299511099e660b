import java.util.Random;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 5: the computer's turn on the board. */
public class ComputerTurnTest extends GameHost {

    @Test
    public void computerCastsItsPlannedSpellAndTheBoardRecovers() throws Exception {
        startNewGame(0, 0, 0);
        // On Normal the computer has every spell but the exchange.
        assertArrayEquals(new byte[] {0, 1, 2, 3, 20, 5, 6}, BoardCanvas.blackCaptured);
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5, 6}, BoardCanvas.lineCounterA);
        BoardCanvas.random = new Random(1);
        // With the shifting squares, the centre among them, on a dark shade the computer plans
        // to imprison a light piece standing on that shade.
        for (int c = 0; c < 9; c++) {
            for (int r = 0; r < 9; r++) {
                if (Math.abs(BoardCanvas.boardState[c][r]) == 1) {
                    BoardCanvas.boardState[c][r] = -1;
                }
            }
        }
        BoardCanvas.boardRot[0][1] = 50;  // on a fixed light square
        BoardCanvas.boardRot[8][1] = 40;  // dark, on a fixed dark square
        BoardCanvas.boardRot[0][4] = 10;  // the leader on its power point, a light square
        byte[][] shades = copy(BoardCanvas.boardState);

        cursorTo(1, 5);
        press(FIRE);
        cursorTo(3, 5);
        press(FIRE);
        // While it casts, the info bar says so.
        waitFor("the computer's spell", 15000, () -> BoardCanvas.homeCol > -1 && !BoardCanvas.playerTurn
                && text(66).equals(BoardCanvas.logBuffer.toString()));
        int col = BoardCanvas.homeCol;
        int row = BoardCanvas.homeRow;
        assertEquals(0, BoardCanvas.pieceSide[BoardCanvas.boardPieces[col][row]]);
        assertEquals(20, BoardCanvas.blackCaptured[0]);
        waitForPlayerTurn();
        assertEquals(1, BoardCanvas.moveCount);
        cursorTo(col, row);
        assertEquals(text(73), BoardCanvas.hudBuffer.toString());

        // One round later each shifting square is one step on (-1 to -3), fixed squares stay.
        for (int c = 0; c < 9; c++) {
            for (int r = 0; r < 9; r++) {
                assertEquals(shades[c][r] == -1 ? -3 : shades[c][r], BoardCanvas.boardState[c][r]);
            }
        }
        // Two turn changes: 35 a time on a fixed square of the piece's own shade, and a quarter of
        // the maximum besides on a power point, up to the maximum.
        assertEquals(120, BoardCanvas.boardRot[0][1]);
        assertEquals(110, BoardCanvas.boardRot[8][1]);
        assertEquals(100, BoardCanvas.boardRot[0][4]);
    }

    @Test
    public void onEasyTheComputerHasNoSpellsAndMovesAPiece() throws Exception {
        startNewGame(0, 0, 2);
        assertArrayEquals(new byte[] {20, 20, 20, 20, 20, 20, 20}, BoardCanvas.blackCaptured);
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5, 6}, BoardCanvas.lineCounterA);
        BoardCanvas.random = new Random(1);
        byte[][] before = copy(BoardCanvas.boardPieces);
        cursorTo(1, 4);
        press(FIRE);
        cursorTo(3, 4);
        press(FIRE);
        waitFor("the computer's turn", 10000, () -> !BoardCanvas.playerTurn);
        before[1][4] = 20;
        before[3][4] = 5;
        waitForPlayerTurn();
        assertEquals(-1, BoardCanvas.homeCol);
        assertComputerMoved(before, 1);
    }

    @Test
    public void computerMovesFirstWhenItsSideStarts() throws Exception {
        // The player takes dark on Hard and lets light begin.
        startNewGame(1, 0, 1);
        assertArrayEquals(new byte[] {0, 1, 2, 3, 20, 5, 6}, BoardCanvas.lineCounterA);
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5, 6}, BoardCanvas.blackCaptured);
        byte[][] before = copy(BoardCanvas.boardPieces);
        assertEquals(false, BoardCanvas.playerTurn);
        BoardCanvas.random = new Random(1);
        waitForPlayerTurn();
        if (BoardCanvas.homeCol < 0) {
            assertComputerMoved(before, 0);
        } else {
            assertEquals(1, BoardCanvas.pieceSide[BoardCanvas.boardPieces[BoardCanvas.homeCol][BoardCanvas.homeRow]]);
        }
    }

    @Test
    public void computerShiftsTimeToFreeItsImprisonedPiece() throws Exception {
        startNewGame(0, 0, 0);
        // The player has imprisoned a dark piece; dark pieces go free when the centre is darkest,
        // and the shifting squares are at their lightest.
        BoardCanvas.selCol = 7;
        BoardCanvas.selRow = 2;
        for (int c = 0; c < 9; c++) {
            for (int r = 0; r < 9; r++) {
                if (Math.abs(BoardCanvas.boardState[c][r]) != 7) {
                    BoardCanvas.boardState[c][r] = 6;
                }
            }
        }
        cursorTo(1, 5);
        press(FIRE);
        cursorTo(3, 5);
        press(FIRE);
        waitFor("the computer's spell", 15000, () -> !BoardCanvas.playerTurn
                && text(68).equals(BoardCanvas.logBuffer.toString()));
        waitForPlayerTurn();
        assertEquals(20, BoardCanvas.blackCaptured[3]);
        assertEquals(-1, BoardCanvas.selCol);
        assertEquals(-1, BoardCanvas.selRow);
        // Turned to -6, then one step on as the turn comes back to the player.
        assertEquals(-4, BoardCanvas.boardState[4][4]);
        assertEquals(-4, BoardCanvas.boardState[0][3]);
        assertEquals(7, BoardCanvas.boardState[0][4]);
    }

    /** Exactly one piece of the computer's side left its square for an empty one within its move. */
    private static void assertComputerMoved(byte[][] before, int side) {
        int fromCol = -1, fromRow = -1, toCol = -1, toRow = -1, changed = 0;
        for (int c = 0; c < 9; c++) {
            for (int r = 0; r < 9; r++) {
                if (before[c][r] != BoardCanvas.boardPieces[c][r]) {
                    changed++;
                    if (BoardCanvas.boardPieces[c][r] == 20) {
                        fromCol = c;
                        fromRow = r;
                    } else {
                        toCol = c;
                        toRow = r;
                    }
                }
            }
        }
        assertEquals(2, changed);
        byte piece = before[fromCol][fromRow];
        assertEquals(side, BoardCanvas.pieceSide[piece]);
        assertEquals(piece, BoardCanvas.boardPieces[toCol][toRow]);
        assertEquals(20, before[toCol][toRow]);
        int dc = Math.abs(toCol - fromCol), dr = Math.abs(toRow - fromRow);
        if (BoardCanvas.moveType[piece] == 0) {
            assertTrue(dc + dr <= BoardCanvas.moveRange[piece]);
        } else {
            assertTrue(Math.max(dc, dr) <= BoardCanvas.moveRange[piece]);
        }
    }

    private static byte[][] copy(byte[][] board) {
        byte[][] copy = new byte[9][];
        for (int c = 0; c < 9; c++) {
            copy[c] = board[c].clone();
        }
        return copy;
    }
}
