import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Job 10. The game is played and left for the menu in a first MIDlet run (a child JVM, see main),
 * which saves it in a record store kept in files under a new user.home in target/; this JVM then starts
 * the MIDlet again over the same store, and a last run starts it over a store of five records.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveContinueTest extends GameHost {
    private static final File jad = new File(System.getProperty("jad", "target/boardbattle.jad")).getAbsoluteFile();
    private static File home;

    @BeforeClass
    public static void playAndLeaveInAFirstRunThenStartAgain() throws Exception {
        home = File.createTempFile("home", "", jad.getParentFile());
        home.delete();
        home.mkdirs();
        assertEquals("first run left on screen 0, menu 0, side 1, language 1, sound off false",
                runMidlet("play"));
        System.setProperty("user.home", home.getPath());
        System.setProperty("rms", "file");
        startGame();
    }

    private static void waitForScreen(String what, final int screen) throws Exception {
        waitFor(what, 10000, new Callable<Boolean>() {
            public Boolean call() {
                return Archon.currentScreen == screen;
            }
        });
    }

    /** Runs main in a child JVM over the record store under home and returns its last line. */
    private static String runMidlet(String what) throws Exception {
        ProcessBuilder run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "-Djava.awt.headless=true", "-Duser.home=" + home, "-Drms=file", "-Djad=" + jad,
                "SaveContinueTest", what);
        File log = new File(home, what + ".log");
        run.redirectErrorStream(true);
        run.redirectOutput(log);
        Process process = run.start();
        if (!process.waitFor(90, TimeUnit.SECONDS)) {
            process.destroy();
            fail("the " + what + " run did not end (see " + log + ")");
        }
        String last = "";
        BufferedReader reader = new BufferedReader(new FileReader(log));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            last = line;
        }
        reader.close();
        return last;
    }

    /**
     * "play": French and the sound on in the settings, a new game as the dark side moving first, a
     * position set on the board, then SoftRight leaves the board for the menu. "check": only starts.
     * Either prints what the player then sees.
     */
    public static void main(String[] args) {
        try {
            startGame();
            if (args[0].equals("play") && MenuScreen.currentScreenId == 216) {
                press(FIRE);                 // language: French
                press(DOWN, 2);
                press(FIRE);                 // sound on
                press(SOFT_RIGHT);           // main menu, on New game
                press(FIRE);                 // new-game options, on the last row
                press(UP, 3);
                press(FIRE);                 // side: dark
                press(DOWN);
                press(FIRE);                 // moves first: dark
                press(DOWN, 2);
                press(FIRE);                 // start
                waitForScreen("the board", 1);
                press(FIRE);                 // ends the layout of the pieces
                BoardCanvas.boardPieces[4][4] = 13;
                BoardCanvas.cellHealth[4][4] = 47;
                BoardCanvas.boardPieces[7][4] = 20;
                BoardCanvas.cellHealth[7][4] = 0;
                BoardCanvas.squareShades[4][0] = 3;
                BoardCanvas.capturedPieces[0] = 5;
                BoardCanvas.darkSpells[2] = 20;
                BoardCanvas.imprisonedComputerCol = 1;
                BoardCanvas.imprisonedComputerRow = 3;
                BoardCanvas.moveCount = 7;
                press(SOFT_RIGHT);           // back to the menu: the game is saved
                waitForScreen("the menu", 0);
                System.out.println("first run left on screen " + Archon.currentScreen + ", menu "
                        + MenuScreen.currentScreenId + ", side " + BoardCanvas.playerSide + ", language "
                        + StringTable.language + ", sound off " + Archon.soundMuted);
            } else {
                System.out.println("started on screen " + Archon.currentScreen + ", menu " + MenuScreen.currentScreenId
                        + ", side " + BoardCanvas.playerSide + ", piece " + BoardCanvas.boardPieces[4][4] + " at 4,4, "
                        + BoardCanvas.boardPieces[7][4] + " at 7,4, captured " + BoardCanvas.capturedPieces[0]
                        + ", records " + RecordStore.openRecordStore("ArchonDB", false).getNumRecords());
            }
        } catch (Throwable t) {
            t.printStackTrace(System.out);
        }
        System.exit(0);
    }

    @Test
    public void a_nextStartShowsTheMainMenuAndContinueBringsTheGameBack() throws Exception {
        assertEquals("main menu, not the settings screen", 0, MenuScreen.currentScreenId);
        assertFalse("Continue selectable", MenuScreen.continueButton.disabled);
        assertEquals("on Continue", 0, MenuScreen.selectedIndex);
        assertEquals("French kept", 1, StringTable.language);
        assertFalse("sound kept on", Archon.soundMuted);

        press(FIRE);
        waitForScreen("the board", 1);
        assertEquals(1, BoardCanvas.playerSide);
        assertEquals(0, BoardCanvas.computerSide);
        assertTrue("the player's turn", BoardCanvas.playerTurn);
        assertEquals(13, BoardCanvas.boardPieces[4][4]);
        assertEquals(20, BoardCanvas.boardPieces[7][4]);
        assertEquals(10, BoardCanvas.boardPieces[8][0]);
        assertEquals(40, BoardCanvas.cellHealth[4][4]);
        assertEquals(3, BoardCanvas.squareShades[4][0]);
        assertEquals(-7, BoardCanvas.squareShades[0][0]);
        assertEquals(5, BoardCanvas.capturedPieces[0]);
        assertEquals(20, BoardCanvas.capturedPieces[1]);
        assertEquals(20, BoardCanvas.darkSpells[2]);
        assertEquals(1, BoardCanvas.darkSpells[1]);
        assertEquals(1, BoardCanvas.imprisonedComputerCol);
        assertEquals(3, BoardCanvas.imprisonedComputerRow);
        assertEquals(7, BoardCanvas.moveCount);
        assertEquals(1, Archon.sideChoice);
        assertEquals(1, Archon.firstMoveChoice);
    }

    @Test
    public void b_healthIsKeptInTenths() throws Exception {
        BoardCanvas.cellHealth[4][4] = 87;
        BoardCanvas.cellHealth[8][5] = 170;
        press(SOFT_RIGHT);
        waitForScreen("the menu", 0);
        press(FIRE);
        waitForScreen("the board", 1);
        assertEquals(80, BoardCanvas.cellHealth[4][4]);
        assertEquals(170, BoardCanvas.cellHealth[8][5]);
    }

    @Test
    public void c_aStoreWithoutExactlyFourRecordsIsNoSave() throws Exception {
        press(SOFT_RIGHT);                   // back to the menu: the game is saved
        waitForScreen("the menu", 0);
        RecordStore store = RecordStore.openRecordStore("ArchonDB", false);
        assertEquals(4, store.getNumRecords());
        store.addRecord(new byte[40], 0, 40);
        store.closeRecordStore();
        // The next start over five records: a fresh game (the light side, every piece at home,
        // nothing captured) saved as four records, and the settings screen first.
        assertEquals("started on screen 0, menu 216, side 0, piece 20 at 4,4, 13 at 7,4, captured 20, records 4",
                runMidlet("check"));
    }
}
