import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Job 6: a move onto an enemy piece opens the battle field, the two fighters fight it out (the
 * player's with the keys, the computer's by its battle AI), and the winner keeps the square.
 * Every test starts a game from the options screen with the light side, which moves first, at
 * the normal difficulty, and sets up its capture through BoardCanvas's board arrays.
 */
public class BattleTest extends MenuHost {

    @Test
    public void aCaptureIsFoughtOutAndTheWinnerTakesTheSquare() throws Exception {
        startNewGame(0, 0, 0);
        // The computer's piece 13 goes two squares in front of the player's area attacker 4, weakened
        // to 10, on a light square (+7: the light fighter gets 70 more health, the dark one nothing).
        movePiece(7, 5, 2, 5);
        BoardCanvas.cellHealth[2][5] = 10;
        BoardCanvas.squareShades[2][5] = 7;
        BoardCanvas.random.setSeed(3);
        capture(0, 5, 2, 5);

        // The field opens with the light fighter on the left and the dark one on the right.
        assertFalse(BoardCanvas.boardActive);
        assertEquals(4, BoardCanvas.playerFighter);
        assertEquals(13, BoardCanvas.computerFighter);
        assertEquals(BoardCanvas.boardX + BoardCanvas.cellWidth, BoardCanvas.playerFighterX);
        assertEquals(BoardCanvas.boardY + 4 * BoardCanvas.cellHeight, BoardCanvas.playerFighterY);
        assertTrue(BoardCanvas.computerFighterX > BoardCanvas.boardX + 5 * BoardCanvas.cellWidth);
        assertEquals(120 + 70, BoardCanvas.playerHealth);
        assertEquals(10, BoardCanvas.computerHealth);
        // Obstacles (terrain below 3) stand only inside the border, never on the start cells.
        for (int i = 0; i < 9; i++) {
            assertTrue(BoardCanvas.terrain[i][0] >= 3 && BoardCanvas.terrain[i][8] >= 3);
            assertTrue(BoardCanvas.terrain[0][i] >= 3 && BoardCanvas.terrain[8][i] >= 3);
        }
        assertTrue(BoardCanvas.terrain[1][4] >= 3 && BoardCanvas.terrain[7][4] >= 3);
        final byte[][] firstFrame = BoardCanvas.terrain;
        assertEquals(StringTable.getString(4), Archon.lastLabel);
        // The energy bars start below full and fill up.
        assertTrue(BoardCanvas.playerEnergy < BoardCanvas.unitMaxEnergy[4]);
        waitFor("the player's energy bar to fill", 5000,
                () -> BoardCanvas.playerEnergy >= BoardCanvas.unitMaxEnergy[4]);

        // The arrows and the digits move the player's fighter (digit 3, key code 51, goes up and right).
        int x = BoardCanvas.playerFighterX;
        hold(RIGHT, 300);
        assertTrue(BoardCanvas.playerFighterX > x);
        x = BoardCanvas.playerFighterX;
        int y = BoardCanvas.playerFighterY;
        hold(51, 300);
        assertTrue(BoardCanvas.playerFighterX > x && BoardCanvas.playerFighterY < y);

        // Every 5 s the obstacles blink over to another frame.
        waitFor("the obstacles to change frame", 6000, () -> BoardCanvas.terrain != firstFrame);

        // Close in and strike: each frame of the area attack takes a quarter of its attack value.
        strikeUntilHit();
        int taken = 10 - BoardCanvas.computerHealth;
        assertTrue(taken > 0 && taken % (BoardCanvas.attackValues[4] / 4) == 0);

        // The winner keeps the square with its health (at most its maximum), the loser is gone.
        waitForBoardBack();
        assertEquals(4, BoardCanvas.boardPieces[2][5]);
        assertEquals(Math.min(BoardCanvas.playerHealth, 120), BoardCanvas.cellHealth[2][5]);
        assertEquals(20, BoardCanvas.boardPieces[0][5]);
        assertEquals(20, BoardCanvas.capturedPieces[0]);
        // The board turn goes on: the computer moves, then it is the player's turn again.
        assertFalse(BoardCanvas.playerTurn);
        waitForPlayerTurn();
    }

    @Test
    public void softLeftDecidesTheFightAndTheLoserIsListed() throws Exception {
        startNewGame(0, 0, 0);
        // The player's piece 5 with 1 health against the computer's 12 on a dark square (-7).
        movePiece(8, 5, 2, 4);
        BoardCanvas.cellHealth[1][4] = 1;
        BoardCanvas.squareShades[2][4] = -7;
        capture(1, 4, 2, 4);
        assertEquals(1, BoardCanvas.playerHealth);
        assertEquals(170 + 70, BoardCanvas.computerHealth);

        // Neither energy bar is full yet, so no hit can land: the fight is decided by chance,
        // weighted by health and attack, 250 ms after the key.
        BoardCanvas.random.setSeed(1);
        press(SOFT_LEFT);
        waitFor("the fight to be decided", 1500, () -> BoardCanvas.playerHealth <= 0 || BoardCanvas.computerHealth <= 0);
        assertTrue(BoardCanvas.playerHealth <= 0);
        assertTrue(BoardCanvas.computerHealth > 0);

        // The computer's piece keeps its square; the player's piece leaves the board and is listed
        // among the captured pieces.
        waitForBoardBack();
        assertEquals(12, BoardCanvas.boardPieces[2][4]);
        assertEquals(170, BoardCanvas.cellHealth[2][4]);
        assertEquals(20, BoardCanvas.boardPieces[1][4]);
        assertEquals(5, BoardCanvas.capturedPieces[0]);
        assertEquals(5, BoardCanvas.playerRevivePiece);
        waitForPlayerTurn();
    }

    @Test
    public void softRightPausesAndResumesTheBattle() throws Exception {
        startNewGame(0, 0, 0);
        movePiece(7, 4, 2, 4);
        capture(1, 4, 2, 4);
        Thread.sleep(500);

        press(SOFT_RIGHT);
        assertTrue(BoardCanvas.battlePaused);
        Thread.sleep(200);
        // The board turns into the grey panel with the pause text, and the right label offers to go on.
        assertEquals(StringTable.getString(5), Archon.lastLabel);
        assertTrue(greyShare() > 0.8);
        int[] frozen = fighters();
        Thread.sleep(600);
        assertArrayEquals(frozen, fighters());
        // SoftLeft does not decide a paused fight.
        press(SOFT_LEFT);
        Thread.sleep(400);
        assertArrayEquals(frozen, fighters());

        press(SOFT_RIGHT);
        assertFalse(BoardCanvas.battlePaused);
        Thread.sleep(300);
        assertEquals(StringTable.getString(4), Archon.lastLabel);
        assertTrue(greyShare() < 0.2);
        assertTrue(BoardCanvas.computerEnergy > frozen[4]);

        press(SOFT_LEFT);
        waitForBoardBack();
        waitForPlayerTurn();
    }

    @Test
    public void theShapeChangerFightsAsItsOpponent() throws Exception {
        startNewGame(0, 0, 0);
        movePiece(8, 3, 2, 4);
        int shade = BoardCanvas.squareShades[2][4];
        capture(1, 4, 2, 4);
        // The computer's piece 16 takes the form and the health of the player's piece 5.
        assertEquals(5, BoardCanvas.playerFighter);
        assertEquals(5, BoardCanvas.computerFighter);
        assertEquals(50 + (shade + 7) * 5, BoardCanvas.playerHealth);
        assertEquals(50 + (7 - shade) * 5, BoardCanvas.computerHealth);

        press(SOFT_LEFT);
        waitForBoardBack();
        // Winning, it takes back its own form at full health.
        if (BoardCanvas.playerHealth <= 0) {
            assertEquals(16, BoardCanvas.boardPieces[2][4]);
            assertEquals(BoardCanvas.maxHealthByType[16], BoardCanvas.cellHealth[2][4]);
        } else {
            assertEquals(5, BoardCanvas.boardPieces[2][4]);
        }
        waitForPlayerTurn();
    }

    @Test
    public void theComputersCloseBlowHitsOnlyWithinReach() throws Exception {
        startNewGame(0, 0, 0);
        movePiece(7, 5, 2, 5);
        capture(0, 5, 2, 5);
        assertEquals(13, BoardCanvas.computerFighter);
        int health = BoardCanvas.playerHealth;
        // The computer's fighter 13 strikes left, as its shoot() leaves it, from its start six
        // squares away (set while the battle is paused, with its energy spent so it strikes once).
        strikeWhilePaused(BoardCanvas.playerFighterX, BoardCanvas.playerFighterY, BoardCanvas.computerFighterX, BoardCanvas.computerFighterY);
        assertEquals(health, BoardCanvas.playerHealth);
        // One square away on the free border row, the same blow takes the attack value.
        strikeWhilePaused(BoardCanvas.boardX, BoardCanvas.boardY, BoardCanvas.boardX + BoardCanvas.cellWidth, BoardCanvas.boardY);
        assertEquals(health - BoardCanvas.attackValues[13], BoardCanvas.playerHealth);
        press(SOFT_LEFT);
        waitForBoardBack();
        waitForPlayerTurn();
    }

    private static void strikeWhilePaused(int playerX, int playerY, int x, int y) throws Exception {
        press(SOFT_RIGHT);
        BoardCanvas.playerFighterX = playerX;
        BoardCanvas.playerFighterY = playerY;
        BoardCanvas.computerFighterX = x;
        BoardCanvas.computerFighterY = y;
        BoardCanvas.computerStepX = 0;
        BoardCanvas.computerStepY = 0;
        BoardCanvas.computerEnergy = 0;
        BoardCanvas.computerFacing = 10;
        BoardCanvas.computerAttacking = true;
        press(SOFT_RIGHT);
        waitFor("the blow", 2000, () -> !BoardCanvas.computerAttacking);
    }

    /** Keeps a key down for a while, as a player steers a fighter, then lets it go. */
    private static void hold(int key, long millis) throws InterruptedException {
        org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(millis);
        display.keyReleased(key);
        Thread.sleep(100);
    }

    /** Moves a piece with its health to an empty square. */
    private static void movePiece(int fromCol, int fromRow, int toCol, int toRow) {
        BoardCanvas.boardPieces[toCol][toRow] = BoardCanvas.boardPieces[fromCol][fromRow];
        BoardCanvas.cellHealth[toCol][toRow] = BoardCanvas.cellHealth[fromCol][fromRow];
        BoardCanvas.boardPieces[fromCol][fromRow] = 20;
        BoardCanvas.cellHealth[fromCol][fromRow] = 0;
    }

    /** Picks the player's piece and moves it onto the enemy piece, then waits for the battle field. */
    private static void capture(int fromCol, int fromRow, int toCol, int toRow) throws Exception {
        cursorTo(fromCol, fromRow);
        press(FIRE);
        cursorTo(toCol, toRow);
        press(FIRE);
        waitFor("the battle field", 10000, () -> BoardCanvas.inBattle && !BoardCanvas.battleSetupPending);
    }

    /** Waits until the battle is over and the board is back, shaded back and idle. */
    private static void waitForBoardBack() throws Exception {
        waitFor("the board after the battle", 30000,
                () -> !BoardCanvas.inBattle && BoardCanvas.boardActive && BoardCanvas.actionState == 20);
    }

    /**
     * Steers the player's fighter at the computer's with the arrows and strikes when it is close,
     * until the computer's fighter loses health.
     */
    private static void strikeUntilHit() throws Exception {
        int health = BoardCanvas.computerHealth;
        long end = System.currentTimeMillis() + 20000;
        while (BoardCanvas.computerHealth == health) {
            if (System.currentTimeMillis() > end) {
                fail("no hit landed");
            }
            int dx = BoardCanvas.computerFighterX - BoardCanvas.playerFighterX;
            int dy = BoardCanvas.computerFighterY - BoardCanvas.playerFighterY;
            if (Math.abs(dx) + Math.abs(dy) < 24
                    && BoardCanvas.playerEnergy >= BoardCanvas.unitMaxEnergy[BoardCanvas.playerFighter]) {
                press(FIRE);
            } else if (Math.abs(dx) > Math.abs(dy)) {
                hold(dx > 0 ? RIGHT : LEFT, 80);
            } else {
                hold(dy > 0 ? DOWN : UP, 80);
            }
        }
    }

    /** Positions and energy counters of both fighters: what moves on the battle field. */
    private static int[] fighters() {
        return new int[] {BoardCanvas.playerFighterX, BoardCanvas.playerFighterY, BoardCanvas.computerFighterX, BoardCanvas.computerFighterY,
                BoardCanvas.computerEnergy, BoardCanvas.playerEnergy, BoardCanvas.playerHealth, BoardCanvas.computerHealth};
    }

    /** Share of the board area that shows the grey pause panel (125, 125, 125). */
    private static double greyShare() {
        int size = 9 * BoardCanvas.cellWidth;
        return pixels(0x7D7D7D, BoardCanvas.boardX, BoardCanvas.boardY, size, size) / (double) (size * size);
    }
}
