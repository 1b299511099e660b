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
        assertArrayEquals(new byte[] {0, 1, 2, 3, 20, 5, 6}, BoardCanvas.darkSpells);
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5, 6}, BoardCanvas.lightSpells);
        BoardCanvas.random = new Random(1);
        // With the shifting squares, the centre among them, on a dark shade the computer plans
        // to imprison a light piece standing on that shade.
        for (int c = 0; c < 9; c++) {
            for (int r = 0; r < 9; r++) {
                if (Math.abs(BoardCanvas.squareShades[c][r]) == 1) {
                    BoardCanvas.squareShades[c][r] = -1;
                }
            }
        }
        BoardCanvas.cellHealth[0][1] = 50;  // on a fixed light square
        BoardCanvas.cellHealth[8][1] = 40;  // dark, on a fixed dark square
        BoardCanvas.cellHealth[0][4] = 10;  // the leader on its power point, a light square
        byte[][] shades = copy(BoardCanvas.squareShades);

        cursorTo(1, 5);
        press(FIRE);
        cursorTo(3, 5);
        press(FIRE);
        // While it casts, the info bar says so.
        waitFor("the computer's spell", 15000, () -> BoardCanvas.imprisonedPlayerCol > -1 && !BoardCanvas.playerTurn
                && text(66).equals(BoardCanvas.infoLine1.toString()));
        int col = BoardCanvas.imprisonedPlayerCol;
        int row = BoardCanvas.imprisonedPlayerRow;
        assertEquals(0, BoardCanvas.pieceSide[BoardCanvas.boardPieces[col][row]]);
        assertEquals(20, BoardCanvas.darkSpells[0]);
        waitForPlayerTurn();
        assertEquals(1, BoardCanvas.moveCount);
        cursorTo(col, row);
        assertEquals(text(73), BoardCanvas.infoLine2.toString());

        // One round later each shifting square is one step on (-1 to -3), fixed squares stay.
        for (int c = 0; c < 9; c++) {
            for (int r = 0; r < 9; r++) {
                assertEquals(shades[c][r] == -1 ? -3 : shades[c][r], BoardCanvas.squareShades[c][r]);
            }
        }
        // Two turn changes: 35 a time on a fixed square of the piece's own shade, and a quarter of
        // the maximum besides on a power point, up to the maximum.
        assertEquals(120, BoardCanvas.cellHealth[0][1]);
        assertEquals(110, BoardCanvas.cellHealth[8][1]);
        assertEquals(100, BoardCanvas.cellHealth[0][4]);
    }

    @Test
    public void onEasyTheComputerHasNoSpellsAndMovesAPiece() throws Exception {
        startNewGame(0, 0, 2);
        assertArrayEquals(new byte[] {20, 20, 20, 20, 20, 20, 20}, BoardCanvas.darkSpells);
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5, 6}, BoardCanvas.lightSpells);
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
        assertEquals(-1, BoardCanvas.imprisonedPlayerCol);
        assertComputerMoved(before, 1);
    }

    @Test
    public void computerMovesFirstWhenItsSideStarts() throws Exception {
        // The player takes dark on Hard and lets light begin.
        startNewGame(1, 0, 1);
        assertArrayEquals(new byte[] {0, 1, 2, 3, 20, 5, 6}, BoardCanvas.lightSpells);
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5, 6}, BoardCanvas.darkSpells);
        byte[][] before = copy(BoardCanvas.boardPieces);
        assertEquals(false, BoardCanvas.playerTurn);
        BoardCanvas.random = new Random(1);
        waitForPlayerTurn();
        if (BoardCanvas.imprisonedPlayerCol < 0) {
            assertComputerMoved(before, 0);
        } else {
            assertEquals(1, BoardCanvas.pieceSide[BoardCanvas.boardPieces[BoardCanvas.imprisonedPlayerCol][BoardCanvas.imprisonedPlayerRow]]);
        }
    }

    @Test
    public void computerShiftsTimeToFreeItsImprisonedPiece() throws Exception {
        startNewGame(0, 0, 0);
        // The player has imprisoned a dark piece; dark pieces go free when the centre is darkest,
        // and the shifting squares are at their lightest.
        BoardCanvas.imprisonedComputerCol = 7;
        BoardCanvas.imprisonedComputerRow = 2;
        for (int c = 0; c < 9; c++) {
            for (int r = 0; r < 9; r++) {
                if (Math.abs(BoardCanvas.squareShades[c][r]) != 7) {
                    BoardCanvas.squareShades[c][r] = 6;
                }
            }
        }
        cursorTo(1, 5);
        press(FIRE);
        cursorTo(3, 5);
        press(FIRE);
        waitFor("the computer's spell", 15000, () -> !BoardCanvas.playerTurn
                && text(68).equals(BoardCanvas.infoLine1.toString()));
        waitForPlayerTurn();
        assertEquals(20, BoardCanvas.darkSpells[3]);
        assertEquals(-1, BoardCanvas.imprisonedComputerCol);
        assertEquals(-1, BoardCanvas.imprisonedComputerRow);
        // Turned to -6, then one step on as the turn comes back to the player.
        assertEquals(-4, BoardCanvas.squareShades[4][4]);
        assertEquals(-4, BoardCanvas.squareShades[0][3]);
        assertEquals(7, BoardCanvas.squareShades[0][4]);
    }

    @Test
    public void computerWithoutAnyMovePassesItsTurn() throws Exception {
        startNewGame(0, 0, 0);
        // The computer's last piece, a weak 13 without its leader, is boxed into the corner by two
        // strong light pieces: every capture scores below 0 and no empty square is in reach.
        placeOnly(new int[][] {{7, 0, 4}, {5, 1, 4}, {1, 7, 8}, {2, 8, 7}, {13, 8, 8}});
        cursorTo(1, 4);
        press(FIRE);
        cursorTo(3, 4);
        press(FIRE);
        waitFor("the computer's turn", 10000, () -> !BoardCanvas.playerTurn);
        waitForPlayerTurn();
        assertEquals(13, BoardCanvas.boardPieces[8][8]);
        assertEquals(1, BoardCanvas.boardPieces[7][8]);
        assertEquals(2, BoardCanvas.boardPieces[8][7]);
    }

    @Test
    public void computersTeleportPlanTakesAHomeRowPieceToTheFarRow() throws Exception {
        startNewGame(0, 0, 0);
        // The computer has none of the spells planned before the teleport, and the teleport only
        // from its second turn on: the plan reads the square values of the turn before. On the far
        // row only the emptied (0, 3), on the darkest shade, is worth over 47 to the dark side:
        // 41 + 7; the light pieces there on the lightest shade are worth about 40.
        for (int slot : new int[] {0, 2, 3, 6}) {
            BoardCanvas.darkSpells[slot] = 20;
        }
        BoardCanvas.boardPieces[8][8] = 15;
        BoardCanvas.boardPieces[0][3] = 20;
        for (int r = 0; r < 9; r++) {
            BoardCanvas.squareShades[0][r] = 7;
        }
        BoardCanvas.squareShades[0][3] = -7;
        BoardCanvas.random = new Random(1);
        cursorTo(1, 5);
        press(FIRE);
        cursorTo(3, 5);
        press(FIRE);
        waitFor("the computer's turn", 10000, () -> !BoardCanvas.playerTurn);
        waitForPlayerTurn();
        // Every draw of the computer's chance is now -8: the 1 in 4 try, column 8 on its home row
        // and the far-row branch.
        BoardCanvas.darkSpells[2] = 2;
        BoardCanvas.random = new Random() {
            public int nextInt() {
                return -8;
            }
        };
        cursorTo(1, 4);
        press(FIRE);
        cursorTo(3, 4);
        press(FIRE);
        waitFor("the computer's teleport", 15000, () -> BoardCanvas.darkSpells[2] == 20);
        BoardCanvas.random = new Random(1);
        waitForPlayerTurn();
        assertEquals(15, BoardCanvas.boardPieces[0][3]);
        assertEquals(20, BoardCanvas.boardPieces[8][8]);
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
