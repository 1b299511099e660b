import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Job 11: the settings 216 (language, credits 72, sound). That a language and the sound chosen here
 * come back at the next start, SaveContinueTest shows over a restart of the MIDlet.
 */
public class SettingsTest extends MenuHost {

    @Test
    public void languageRowChangesEveryTextAndTheChoiceComesBack() throws Exception {
        openSettings();
        assertSame(MenuScreen.languageButton, MenuScreen.items.elementAt(MenuScreen.selectedIndex));
        while (StringTable.language != 0) {
            press(FIRE);
        }
        press(FIRE);
        assertEquals(1, StringTable.language);
        // The rows, the title and the soft key label all come from lang1.txt from the next frame on.
        waitFor("the rows in the second language", 2000, () -> MenuScreen.languageButton.label.equals(text(1, 192))
                && MenuScreen.creditsButton.label.equals(text(1, 11)) && MenuScreen.soundButton.label.equals(text(1, 14)));
        assertEquals(text(1, 54), StringTable.getString(54));
        assertEquals(text(1, 16), StringTable.getString(16));
        assertFalse(text(0, 11).equals(text(1, 11)));
    }

    @Test
    public void languageRowWrapsFromTheFourthToTheFirst() throws Exception {
        openSettings();
        for (int i = 0; i < 4; i++) {
            int next = (StringTable.language + 1) % 4;
            press(FIRE);
            assertEquals(next, StringTable.language);
            assertEquals(next, MenuScreen.languageButton.index);
            assertEquals(text(next, 191 + next), MenuScreen.languageButton.label);
        }
    }

    @Test
    public void creditsScrollToTheirEndAndSoftRightReturns() throws Exception {
        openSettings();
        choose(MenuScreen.creditsButton);
        assertEquals(72, MenuScreen.currentScreenId);
        waitFor("the credits to scroll", 2000, () -> MenuScreen.creditsScroll >= 5);
        // Skip ahead to a second before the end: the last picture stops in view, at y 103.
        MenuScreen.creditsScroll = 770;
        waitFor("the end of the credits", 3000, () -> MenuScreen.creditsFinished);
        int end = MenuScreen.creditsScroll;
        Thread.sleep(500);
        assertEquals(end, MenuScreen.creditsScroll);
        waitFor("the last picture", 2000, () -> pixels(0x5A4A3A, 12, 103, 152, 44) == 152 * 44);
        press(SOFT_RIGHT);
        assertEquals(216, MenuScreen.currentScreenId);
    }

    @Test
    public void soundRowSwitchesTheMusicOnAndOffAndIsKept() throws Exception {
        openSettings();
        // soundMuted set means silent: the game starts without music.
        assertTrue(Archon.soundMuted);
        assertEquals(StringTable.getString(14), MenuScreen.soundButton.label);
        choose(MenuScreen.soundButton);
        assertFalse(Archon.soundMuted);
        assertEquals(StringTable.getString(15), MenuScreen.soundButton.label);
        assertNotNull(Archon.musicPlayer);
        assertEquals(0, Archon.currentMusicId);

        press(FIRE);
        assertTrue(Archon.soundMuted);
        assertEquals(StringTable.getString(14), MenuScreen.soundButton.label);
        assertNull(Archon.musicPlayer);
    }

    static void openSettings() throws Exception {
        toMainMenu();
        choose(MenuScreen.settingsButton);
        assertEquals(216, MenuScreen.currentScreenId);
    }

    /** Line id of a language file, read apart from the game. */
    static String text(int language, int id) throws Exception {
        BufferedReader lines = new BufferedReader(new InputStreamReader(
                SettingsTest.class.getResourceAsStream("/lang" + language + ".txt"), "ISO-8859-1"));
        try {
            for (int i = 1; i < id; i++) {
                lines.readLine();
            }
            return lines.readLine();
        } finally {
            lines.close();
        }
    }
}
