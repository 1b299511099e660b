import java.util.concurrent.Callable;

import static org.junit.Assert.fail;

/**
 * Starts the MIDlet Archon once per test JVM in MicroEmulator's Headless host, with the packaged
 * suite's .jad for its properties and an in-memory record store (with -Drms=file, the host's files
 * under user.home), and drives it as a phone does:
 * key codes go through the host's display, which hands them to Archon.gameScreen.keyPressed on its
 * event thread (as the window's keys do), and keyPressed maps them through mapKey.
 */
abstract class GameHost {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static boolean started;

    /** Starts the game and waits until the logos and the splash are over and the menus show. */
    static synchronized void startGame() throws Exception {
        if (started) {
            return;
        }
        launch();
        waitFor("the menus after the start", 30000, new Callable<Boolean>() {
            public Boolean call() {
                return Archon.gameScreen != null && Archon.currentScreen == 0;
            }
        });
    }

    /** Starts the MIDlet in the host, once per JVM, and returns at once: the logos are still to come. */
    static synchronized void launch() {
        if (started) {
            return;
        }
        started = true;
        final String[] args = {"--rms", System.getProperty("rms", "memory"), "--appclassloader", "system", "Archon",
                "--propertiesjad", System.getProperty("jad", "target/boardbattle.jad")};
        Thread host = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(args);
            }
        };
        host.setDaemon(true);
        host.start();
    }

    /**
     * Presses and releases a key as the phone sends it, waits until the host's event thread has
     * handled both, then lets the game thread run a few frames.
     */
    static void press(int key) throws InterruptedException {
        org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        display.keyReleased(key);
        // The event thread takes the keys and this call in turn, so once it has run the keys are handled.
        final boolean[] handled = {false};
        Archon.display.callSerially(new Runnable() {
            public void run() {
                synchronized (handled) {
                    handled[0] = true;
                    handled.notifyAll();
                }
            }
        });
        synchronized (handled) {
            long end = System.currentTimeMillis() + 10000;
            while (!handled[0] && System.currentTimeMillis() < end) {
                handled.wait(100);
            }
        }
        if (!handled[0]) {
            fail("the host's event thread did not take key " + key);
        }
        Thread.sleep(250);
    }

    static void press(int key, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /**
     * Starts a new game as a player does: from the menus to New game, through the options screen 48
     * (side, who moves first, difficulty as its buttons count them: 0 Normal, 1 Hard, 2 Easy) to the
     * start button. A key during the layout (state 445) ends it; the method returns once the board
     * takes keys (state 20).
     */
    static void startNewGame(int side, int first, int difficulty) throws Exception {
        startGame();
        if (Archon.currentScreen == 1) {
            press(SOFT_RIGHT);
        }
        while (MenuScreen.currentScreenId != 0) {
            press(SOFT_RIGHT);
        }
        while (MenuScreen.selectedIndex != MenuScreen.items.indexOf(MenuScreen.newGameButton)) {
            press(DOWN);
        }
        press(FIRE);
        if (MenuScreen.currentScreenId == 240) {
            press(SOFT_LEFT);
        }
        if (MenuScreen.currentScreenId != 48) {
            fail("the options screen did not open");
        }
        press(UP, 3);
        while (Archon.sideChoice != side) {
            press(FIRE);
        }
        press(DOWN);
        while (Archon.firstMoveChoice != first) {
            press(FIRE);
        }
        press(DOWN);
        while (Archon.difficultyChoice != difficulty) {
            press(FIRE);
        }
        press(DOWN);
        press(FIRE);
        waitFor("the board", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return Archon.currentScreen == 1 && BoardCanvas.actionState == BoardCanvas.ACTION_LAYOUT;
            }
        });
        press(FIRE);
        waitForBoard();
    }

    /**
     * Waits until the board is idle (state 20, no piece in motion, the game thread done with its
     * action: a key ends the layout at once, but the piece flying in lands first) and the cursor
     * has settled on its cell.
     */
    static void waitForBoard() throws Exception {
        final java.lang.reflect.Field busy = BoardCanvas.class.getDeclaredField("actionInProgress");
        busy.setAccessible(true);
        waitFor("the board to take keys", 30000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Archon.currentScreen == 1 && BoardCanvas.actionState == 20 && !BoardCanvas.moveAnimating
                        && !busy.getBoolean(null)
                        && BoardCanvas.cursorPixel[0] == BoardCanvas.cursorCol * BoardCanvas.cellWidth
                        && BoardCanvas.cursorPixel[1] == BoardCanvas.cursorCellRow * BoardCanvas.cellHeight;
            }
        });
    }

    /** Waits until the computer has moved and it is the player's turn again on an idle board. */
    static void waitForPlayerTurn() throws Exception {
        waitFor("the player's turn", 60000, new Callable<Boolean>() {
            public Boolean call() {
                // wasComputerTurn follows !playerTurn once the turn change has been handled.
                return BoardCanvas.playerTurn && !BoardCanvas.wasComputerTurn && BoardCanvas.actionState == 20
                        && !BoardCanvas.moveAnimating;
            }
        });
        waitForBoard();
    }

    /** Moves the board cursor with the arrow keys to a cell, the first board index being the column. */
    static void cursorTo(int col, int row) throws Exception {
        for (int i = 0; i < 9 && BoardCanvas.cursorCol != col; i++) {
            press(BoardCanvas.cursorCol < col ? RIGHT : LEFT);
        }
        for (int i = 0; i < 9 && BoardCanvas.cursorCellRow != row; i++) {
            press(BoardCanvas.cursorCellRow < row ? DOWN : UP);
        }
        if (BoardCanvas.cursorCol != col || BoardCanvas.cursorCellRow != row) {
            fail("the cursor does not reach " + col + "," + row);
        }
        waitForBoard();
    }

    /** Empties the board and places pieces as {type, col, row} triples at full health. */
    static void placeOnly(int[][] pieces) {
        for (int col = 0; col < 9; col++) {
            for (int row = 0; row < 9; row++) {
                BoardCanvas.boardPieces[col][row] = 20;
                BoardCanvas.cellHealth[col][row] = 0;
            }
        }
        for (int i = 0; i < pieces.length; i++) {
            BoardCanvas.boardPieces[pieces[i][1]][pieces[i][2]] = (byte) pieces[i][0];
            BoardCanvas.cellHealth[pieces[i][1]][pieces[i][2]] = BoardCanvas.maxHealthByType[pieces[i][0]];
        }
    }

    static String text(int id) {
        return StringTable.getString(id);
    }

    /** A text as its wrapped lines read when joined: '|' only breaks the line. */
    static String unwrapped(String text) {
        return text.replace("|", "");
    }

    /** The lines a font last wrapped, joined again (element 0 holds the width). */
    static String wrappedLines(BitmapFont font) {
        StringBuilder text = new StringBuilder();
        for (int i = 1; i < font.lines.size(); i++) {
            text.append(font.lines.elementAt(i));
        }
        return text.toString();
    }

    /** Both lines of the board's info bar, joined: a message too long for line 1 goes on in line 2. */
    static String infoBar() {
        return BoardCanvas.infoLine1.toString() + BoardCanvas.infoLine2;
    }

    static void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (screen " + Archon.currentScreen + ", menu "
                        + MenuScreen.currentScreenId + ", board state " + BoardCanvas.actionState + ", info bar \""
                        + BoardCanvas.message + "\")");
            }
            Thread.sleep(50);
        }
    }
}
