/*
 * Drives the player's spells through the same keys a player uses: `ready` brings the board to a
 * known position with every spell slot filled, `openSpells` selects the leader and opens the spell
 * list (menu 24), `chooseRow` moves the selection, and a FIRE press on the board then casts on the
 * chosen square. A cast that works ends the player's turn. A refused cast leaves a message, gives
 * the spell back and keeps the turn, which `assertRefund` checks. The tests share one running game
 * through static state, so `ready` resets it, and tests that change captured pieces or prisoners
 * put them back before they end.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 7: the player's spells, cast from the spell list that the leader opens. */
public class SpellsTest extends GameHost {

    // Rows of the spell list and the spell slot each casts.
    private static final int SUMMON = 0, IMPRISON = 1, HEAL = 2, TELEPORT = 3, EXCHANGE = 4, REVIVE = 5,
            SHIFT_TIME = 6, EXIT = 7;

    // The player is light with the leader on its power point at (0, 4); the computer's pieces keep
    // to the far column, out of reach of every square the tests use.
    private static final int[][] POSITION = {
            {7, 0, 4}, {0, 0, 0}, {2, 1, 1}, {5, 1, 3}, {5, 1, 5}, {6, 1, 7},
            {17, 8, 4}, {13, 8, 0}, {13, 8, 1}, {13, 8, 2}, {13, 8, 6}, {13, 8, 7}};

    /** A game as light on Easy, where the computer casts nothing, set to POSITION with every spell. */
    private static void ready() throws Exception {
        // A new game starts only when the board is not showing or the last game has ended;
        // otherwise the running game is reused and only its position and spells are rewritten.
        if (Archon.currentScreen != 1 || BoardCanvas.playerWon || BoardCanvas.playerLost || BoardCanvas.gameDrawn) {
            startNewGame(0, 0, 2);
        }
        // The position is placed only once it is the player's turn, so the key presses that follow
        // act on the player's own move.
        waitForPlayerTurn();
        placeOnly(POSITION);
        // Slot i holds i while the spell is unspent, and a spent slot holds 20. The slots do not
        // follow the row order: IMPRISON spends slot 0, HEAL 1, TELEPORT 2, SHIFT_TIME 3, EXCHANGE
        // 4, REVIVE 5 and SUMMON 6, as the asserts below show.
        for (byte i = 0; i < 7; i++) {
            BoardCanvas.lightSpells[i] = i;
        }
        // -1 marks no prisoner on either side, so an imprisonment left by an earlier test cannot
        // hold a piece here.
        BoardCanvas.imprisonedPlayerCol = BoardCanvas.imprisonedPlayerRow = BoardCanvas.imprisonedComputerCol = BoardCanvas.imprisonedComputerRow = -1;
    }

    @Test
    public void leaderOpensTheSpellListAndASpellIsCastOnce() throws Exception {
        ready();
        // The square at (1,1) holds piece 2 from POSITION, and hurting it to 40 makes the heal to
        // 150 visible.
        BoardCanvas.cellHealth[1][1] = 40;
        openSpells();
        // All eight rows are enabled because `ready` filled every slot.
        assertEquals(8, MenuScreen.items.size());
        for (int i = 0; i < 8; i++) {
            assertFalse(((MenuButton) MenuScreen.items.elementAt(i)).disabled);
        }
        chooseRow(HEAL);
        // Choosing the row only returns to the board in heal mode and spends slot 1 at once; the
        // heal itself waits for a target square.
        press(FIRE);
        assertEquals(1, Archon.currentScreen);
        // Back on the board as it was left: the cursor on the leader, the piece still hurt.
        assertEquals(0, BoardCanvas.cursorCol);
        assertEquals(4, BoardCanvas.cursorCellRow);
        assertEquals(40, BoardCanvas.cellHealth[1][1]);
        assertTrue(BoardCanvas.healMode);
        assertEquals(text(137), BoardCanvas.message.toString());
        assertEquals(20, BoardCanvas.lightSpells[1]);
        cursorTo(1, 1);
        assertEquals(text(71), BoardCanvas.infoLine2.toString());
        press(FIRE);
        // The turn passing to the computer is the sign that the cast has finished.
        waitFor("the heal", 10000, () -> !BoardCanvas.playerTurn);
        assertEquals(150, BoardCanvas.cellHealth[1][1]);
        waitForPlayerTurn();

        openSpells();
        assertTrue(MenuScreen.healButton.disabled);
        assertFalse(MenuScreen.teleportButton.disabled);
        // A spent spell cannot be cast again.
        chooseRow(HEAL);
        press(FIRE);
        // FIRE on a disabled row leaves the list open on menu 24.
        assertEquals(24, MenuScreen.currentScreenId);
        press(SOFT_RIGHT);
        assertEquals(1, Archon.currentScreen);
        waitForBoard();
        assertTrue(BoardCanvas.boardActive);
        assertFalse(BoardCanvas.pieceHeld);
        assertTrue(BoardCanvas.playerTurn);
    }

    @Test
    public void teleportAndExchangeMovePiecesAnywhere() throws Exception {
        ready();
        // Piece 5 moves from (1,5) to the empty square at (3,6), and the square it leaves reads
        // 20.
        castFromList(TELEPORT, 138);
        pick(1, 5);
        cursorTo(3, 6);
        press(FIRE);
        waitFor("the teleport", 15000, () -> BoardCanvas.boardPieces[3][6] == 5 && !BoardCanvas.playerTurn);
        assertEquals(20, BoardCanvas.boardPieces[1][5]);
        assertEquals(20, BoardCanvas.lightSpells[2]);
        waitForPlayerTurn();

        // The teleport moved a piece, so the position is placed again before the exchange.
        ready();
        castFromList(EXCHANGE, 139);
        pick(1, 3);
        cursorTo(1, 7);
        press(FIRE);
        // The exchange swaps piece 5 at (1,3) with piece 6 at (1,7).
        waitFor("the exchange", 15000, () -> BoardCanvas.boardPieces[1][3] == 6 && !BoardCanvas.playerTurn);
        assertEquals(5, BoardCanvas.boardPieces[1][7]);
        assertEquals(20, BoardCanvas.lightSpells[4]);
        waitForPlayerTurn();
    }

    @Test
    public void imprisonedEnemyPieceStaysPut() throws Exception {
        ready();
        castFromList(IMPRISON, 136);
        // The square at (8,2) holds one of the computer's pieces, 13, from POSITION.
        cursorTo(8, 2);
        assertEquals(text(72), BoardCanvas.infoLine2.toString());
        press(FIRE);
        waitFor("the imprisonment", 15000, () -> !BoardCanvas.playerTurn);
        assertEquals(8, BoardCanvas.imprisonedComputerCol);
        assertEquals(2, BoardCanvas.imprisonedComputerRow);
        assertEquals(20, BoardCanvas.lightSpells[0]);
        waitForPlayerTurn();
        // The computer's move has passed, and the prisoner is still on its square.
        assertEquals(13, BoardCanvas.boardPieces[8][2]);
        cursorTo(8, 2);
        assertEquals(text(73), BoardCanvas.infoLine2.toString());
        BoardCanvas.imprisonedComputerCol = BoardCanvas.imprisonedComputerRow = -1;
    }

    @Test
    public void shiftTimeTurnsTheShiftingSquares() throws Exception {
        ready();
        // Each column is cloned on its own; cloning only the outer array would share the rows and
        // leave no snapshot to compare against.
        byte[][] shades = new byte[9][];
        for (int c = 0; c < 9; c++) {
            shades[c] = BoardCanvas.squareShades[c].clone();
        }
        openSpells();
        chooseRow(SHIFT_TIME);
        press(FIRE);
        waitFor("the shift", 15000, () -> !BoardCanvas.playerTurn);
        assertEquals(20, BoardCanvas.lightSpells[3]);
        for (int c = 0; c < 9; c++) {
            for (int r = 0; r < 9; r++) {
                // Squares whose shade has magnitude 7 stay as they are, and every other square
                // changes sign: -7 stays -7, and 3 becomes -3.
                int fixed = Math.abs(shades[c][r]) == 7 ? shades[c][r] : -shades[c][r];
                assertEquals(fixed, BoardCanvas.squareShades[c][r]);
            }
        }
        waitForPlayerTurn();
    }

    @Test
    public void reviveBringsBackAPickedCapturedPieceBesideTheLeader() throws Exception {
        ready();
        // Two pieces are captured, so the picker has two entries. RIGHT from index 0 goes to 1,
        // RIGHT from 1 wraps to 0, and LEFT from 0 goes to 1. The last RIGHT then FIRE picks index
        // 0, which is piece 6.
        BoardCanvas.capturedPieces[0] = 6;
        BoardCanvas.capturedPieces[1] = 3;
        BoardCanvas.playerRevivePiece = 3;
        openSpells();
        chooseRow(REVIVE);
        press(FIRE);
        assertTrue(MenuScreen.revivePickerOpen);
        press(RIGHT);
        assertEquals(1, MenuScreen.revivePickIndex);
        press(RIGHT);
        assertEquals(0, MenuScreen.revivePickIndex);
        press(LEFT);
        assertEquals(1, MenuScreen.revivePickIndex);
        press(RIGHT);
        press(FIRE);
        assertEquals(1, Archon.currentScreen);
        assertTrue(BoardCanvas.reviveMode);
        assertEquals(text(141), BoardCanvas.message.toString());
        // Not beside the leader: refused, and the spell is given back.
        cursorTo(3, 4);
        press(FIRE);
        assertEquals(text(126), BoardCanvas.message.toString());
        assertFalse(BoardCanvas.reviveMode);
        assertEquals(5, BoardCanvas.lightSpells[5]);

        openSpells();
        chooseRow(REVIVE);
        press(FIRE);
        // The second FIRE picks the picker's first entry, piece 6 again, without moving the
        // selection.
        press(FIRE);
        // The square at (1,4) is beside the leader, and the revived piece comes back with health
        // 90.
        cursorTo(1, 4);
        press(FIRE);
        waitFor("the revival", 15000, () -> BoardCanvas.boardPieces[1][4] == 6 && !BoardCanvas.playerTurn);
        assertEquals(90, BoardCanvas.cellHealth[1][4]);
        assertEquals(20, BoardCanvas.lightSpells[5]);
        waitForPlayerTurn();
        // Nothing is left captured, which `wrongTargetsAreRefusedAndTheSpellIsGivenBack` relies on
        // when its revive row finds nothing to bring back.
        BoardCanvas.capturedPieces[0] = BoardCanvas.capturedPieces[1] = 20;
        BoardCanvas.playerRevivePiece = 20;
    }

    @Test
    public void summonedFighterAttacksAnEnemyPieceAndVanishes() throws Exception {
        ready();
        // A fixed seed makes the battle's chance outcome the same on every run.
        BoardCanvas.random = new java.util.Random(3);
        castFromList(SUMMON, 140);
        assertTrue(BoardCanvas.summonMode);
        cursorTo(8, 2);
        assertEquals(text(74), BoardCanvas.infoLine2.toString());
        press(FIRE);
        waitFor("the battle", 15000, () -> BoardCanvas.inBattle && !BoardCanvas.battleSetupPending);
        assertEquals(8, BoardCanvas.playerFighter);
        assertEquals(13, BoardCanvas.computerFighter);
        assertEquals(20, BoardCanvas.lightSpells[6]);
        // Decided at once by chance.
        press(SOFT_LEFT);
        waitFor("the end of the battle", 20000, () -> !BoardCanvas.inBattle && !BoardCanvas.playerTurn);
        assertEquals(7, BoardCanvas.boardPieces[0][4]);
        // Exactly one leader (7) and no fighter (8) anywhere show that the summoned fighter has
        // left the board and the leader is untouched.
        int leaders = 0;
        for (int c = 0; c < 9; c++) {
            for (int r = 0; r < 9; r++) {
                if (BoardCanvas.boardPieces[c][r] == 7) {
                    leaders++;
                }
                assertTrue(BoardCanvas.boardPieces[c][r] != 8);
            }
        }
        assertEquals(1, leaders);
        waitForPlayerTurn();
    }

    @Test
    public void wrongTargetsAreRefusedAndTheSpellIsGivenBack() throws Exception {
        ready();
        BoardCanvas.cellHealth[1][1] = 40;
        castFromList(HEAL, 137);
        // The square at (8,1) holds an enemy piece with health 50; healing it is refused and its
        // health stays the same.
        cursorTo(8, 1);
        press(FIRE);
        assertRefund(124, 1);
        assertEquals(50, BoardCanvas.cellHealth[8][1]);

        castFromList(IMPRISON, 136);
        // The piece at (1,3) is the player's own, so it cannot be imprisoned.
        cursorTo(1, 3);
        press(FIRE);
        assertRefund(128, 0);
        assertEquals(-1, BoardCanvas.imprisonedComputerCol);

        castFromList(TELEPORT, 138);
        pick(1, 5);
        // The cast is refused and both squares keep their pieces.
        cursorTo(4, 4);
        press(FIRE);
        assertRefund(123, 2);
        assertEquals(5, BoardCanvas.boardPieces[1][5]);
        assertEquals(20, BoardCanvas.boardPieces[4][4]);

        castFromList(EXCHANGE, 139);
        // The square at (3,3) is empty, so there is nothing to exchange and the cast is refused.
        cursorTo(3, 3);
        press(FIRE);
        assertRefund(121, 4);

        // Nothing captured: the revive row closes the list with its message.
        openSpells();
        chooseRow(REVIVE);
        // With nothing captured, the revive row returns to the board with message 143; the slot
        // stays unspent and the turn is kept.
        press(FIRE);
        assertEquals(1, Archon.currentScreen);
        assertEquals(text(143), BoardCanvas.message.toString());
        assertEquals(5, BoardCanvas.lightSpells[5]);
        assertTrue(BoardCanvas.playerTurn);
    }

    @Test
    public void helpPageOfASpellAndBackToTheList() throws Exception {
        ready();
        openSpells();
        chooseRow(TELEPORT);
        // SOFT_LEFT on a row opens that spell's help page (menu 96), which is page 20 for the
        // teleport row.
        press(SOFT_LEFT);
        assertEquals(96, MenuScreen.currentScreenId);
        assertEquals(20, BoardCanvas.helpPage);
        press(SOFT_RIGHT);
        assertEquals(24, MenuScreen.currentScreenId);
        // Back on the row of the spell whose page was shown last: page 20, row 0.
        assertEquals(SUMMON, MenuScreen.selectedIndex);
        chooseRow(EXIT);
        press(FIRE);
        assertEquals(1, Archon.currentScreen);
        waitForBoard();
        assertTrue(BoardCanvas.boardActive);
        // Leaving through EXIT spends nothing: every slot still holds its own index.
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5, 6}, BoardCanvas.lightSpells);
    }

    /**
     * After a refusal, the board shows the given message, the slot holds its index again, no cast
     * mode is left on, no piece is held and the turn stays with the player.
     */
    private static void assertRefund(int messageId, int slot) throws Exception {
        waitForBoard();
        assertEquals(text(messageId), BoardCanvas.message.toString());
        assertEquals(slot, BoardCanvas.lightSpells[slot]);
        assertFalse(BoardCanvas.healMode || BoardCanvas.imprisonMode || BoardCanvas.teleportMode
                || BoardCanvas.exchangeMode || BoardCanvas.reviveMode || BoardCanvas.summonMode);
        assertFalse(BoardCanvas.pieceHeld);
        assertTrue(BoardCanvas.playerTurn);
    }

    /**
     * Opens the list, chooses the row and checks that the board shows the spell's prompt, which
     * has the given text id.
     */
    private static void castFromList(int row, int promptId) throws Exception {
        openSpells();
        chooseRow(row);
        press(FIRE);
        assertEquals(1, Archon.currentScreen);
        assertEquals(text(promptId), BoardCanvas.message.toString());
    }

    /** Fire on the leader picks it, fire again opens the spell list. */
    private static void openSpells() throws Exception {
        // The leader stands at (0,4) in POSITION; the first FIRE selects it and the second opens
        // the list.
        cursorTo(0, 4);
        press(FIRE);
        press(FIRE);
        // The list is awaited because the screen may change after the key press returns.
        waitFor("the spell list", 3000, () -> Archon.currentScreen == 0 && MenuScreen.currentScreenId == 24);
    }

    /** Moves the selection with the arrows: row 0 alone, then two columns (1 3 5 | 2 4 6), then exit. */
    private static void chooseRow(int row) throws Exception {
        // For rows 2, 4 and 6 the selection first goes down to the row left of them and then
        // right. Row 4, for example, gives left 3: DOWN until the selection is on 3, then RIGHT to
        // 4. Rows 0, odd rows and EXIT are reached by DOWN alone.
        int left = row == 0 || row == EXIT || row % 2 == 1 ? row : row - 1;
        while (MenuScreen.selectedIndex != left) {
            press(DOWN);
        }
        if (left != row) {
            press(RIGHT);
        }
        assertEquals(row, MenuScreen.selectedIndex);
    }

    private static void pick(int col, int row) throws Exception {
        cursorTo(col, row);
        press(FIRE);
        // The assert fails with the square's coordinates when FIRE did not leave a piece held.
        assertTrue("picked " + col + "," + row, BoardCanvas.pieceHeld);
    }
}
