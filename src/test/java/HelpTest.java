import java.util.concurrent.Callable;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 9: the help pages 96, opened from the main menu, and browsing them. */
public class HelpTest extends MenuHost {
    /** The fill of the menu panel, and the colour smallFont's placeholder glyphs draw in. */
    static final int PANEL = 0x948E8C, SMALL_FONT = 0xFFFFFF;

    @Test
    public void mainMenuHelpOpensOnTheFirstRulePageAndSoftRightReturns() throws Exception {
        toMainMenu();
        choose(MenuScreen.helpButton);
        assertEquals(96, MenuScreen.currentScreenId);
        assertEquals(26, BoardCanvas.helpPage);
        assertBody(196);
        // Page 27's text, here with a '|' right after a word: the word ends the first line.
        String body = StringTable.langStrings[53];
        StringTable.langStrings[53] = text(26) + "|" + text(27);
        press(RIGHT);
        assertEquals(27, BoardCanvas.helpPage);
        assertEquals(text(26), Archon.tinyFont.lines.elementAt(1));
        assertEquals(text(27), Archon.tinyFont.lines.elementAt(2));
        StringTable.langStrings[53] = body;
        press(SOFT_RIGHT);
        assertEquals(0, MenuScreen.currentScreenId);
    }

    @Test
    public void leftAndRightBrowseEveryPageButEightAndEighteen() throws Exception {
        toMainMenu();
        choose(MenuScreen.helpButton);
        int[] rulePages = {196, 53, 198, 200};
        int page = 26;
        for (int i = 0; i < 28; i++) {
            page = page == 29 ? 0 : page == 7 || page == 17 ? page + 2 : page + 1;
            press(RIGHT);
            assertEquals(page, BoardCanvas.helpPage);
            if (page <= 19) {
                // A piece page: its tile beside the title, its text, and the four stat rows but on
                // the power point (9) and shifting square (19) pages.
                assertEquals(page, BoardCanvas.helpPiece);
                assertBody(StringTable.typeHelpIds[page]);
                waitForFrame("the tile of page " + page, () -> pixels(PANEL, 24, 16, 14, 10) == 0);
                final boolean stats = page != 9 && page != 19;
                waitForFrame("the stat rows of page " + page, () -> pixels(SMALL_FONT, 15, 118, 45, 44) > 0 == stats);
            } else if (page <= 25) {
                // A spell page: the spell's name as title and its text, no tile.
                assertEquals(page - 20, MenuScreen.lastSelectedIndex);
                assertBody(StringTable.spellHelpIds[page - 20]);
                waitForFrame("no tile on page " + page, () -> pixels(PANEL, 24, 16, 14, 10) == 140);
            } else {
                assertBody(rulePages[page - 26]);
            }
        }
        assertEquals(26, page);
        // Left goes back the same way, over 18 and 8, and wraps from 0 to 29.
        BoardCanvas.helpPage = 19;
        press(LEFT);
        assertEquals(17, BoardCanvas.helpPage);
        BoardCanvas.helpPage = 9;
        press(LEFT);
        assertEquals(7, BoardCanvas.helpPage);
        BoardCanvas.helpPage = 0;
        press(LEFT);
        assertEquals(29, BoardCanvas.helpPage);
        assertBody(200);
    }

    /** The page's text, wrapped for the screen, begins with the text of that id. */
    static void assertBody(int id) {
        String firstLine = (String) Archon.tinyFont.lines.elementAt(1);
        assertTrue("page " + BoardCanvas.helpPage + " shows text " + id, firstLine.length() > 0
                && StringTable.getString(id).startsWith(firstLine));
    }

    /** The game thread redraws the screen all the time: waits for a frame that shows it. */
    static void waitForFrame(String what, Callable<Boolean> shown) throws Exception {
        waitFor(what, 2000, shown);
    }
}
