import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Loads each language file through StringTable and measures every text in the font that draws it. */
public class LanguageFilesTest extends GameHost {
    /** Ids drawn in smallFont: soft-key labels, screen and help titles, stat labels, credits roles, spell buttons. */
    static final int[] SMALL_FONT_IDS = {1, 2, 3, 4, 5, 6, 7, 8, 16, 25, 26, 27, 28, 29, 41, 42, 43, 52,
            55, 56, 57, 58, 59, 60, 61, 88, 89, 90, 91, 92, 93, 94, 99, 171, 172, 173, 174, 175, 176, 177, 178,
            179, 180, 181, 182, 183, 184, 185, 186, 187, 188, 189, 190, 195, 197, 199};
    /** Ids drawn in mediumFont: the pause text. */
    static final int[] MEDIUM_FONT_IDS = {96};

    @Test
    public void everyLanguageHasEveryIdDrawableInItsFont() throws Exception {
        startGame();
        String[] names = new String[4];
        for (int language = 0; language < 4; language++) {
            StringTable.language = -1;
            StringTable.loadLanguage(language);
            assertEquals("lang" + language + ".txt loads", language, StringTable.language);
            for (int id = 1; id <= 234; id++) {
                String text = StringTable.getString(id);
                assertFalse("lang" + language + " id " + id + " is missing", text.length() == 0);
                // '|' is the forced line break of the wrapped texts: wrapText cuts there and draws no glyph.
                assertTrue("lang" + language + " id " + id + " \"" + text + "\" in the tiny font",
                        Archon.tinyFont.textWidth(text.replace('|', ' ')) >= 0);
            }
            for (int i = 0; i < SMALL_FONT_IDS.length; i++) {
                String text = StringTable.getString(SMALL_FONT_IDS[i]);
                assertTrue("lang" + language + " id " + SMALL_FONT_IDS[i] + " \"" + text + "\" in the small font",
                        Archon.smallFont.textWidth(text) >= 0);
            }
            for (int i = 0; i < MEDIUM_FONT_IDS.length; i++) {
                String text = StringTable.getString(MEDIUM_FONT_IDS[i]);
                assertTrue("lang" + language + " id " + MEDIUM_FONT_IDS[i] + " \"" + text + "\" in the medium font",
                        Archon.mediumFont.textWidth(text) >= 0);
            }
            names[language] = StringTable.getString(19);
        }
        // Each file is its own language, not a copy of another: "New game" reads differently in each.
        for (int a = 0; a < 4; a++) {
            for (int b = a + 1; b < 4; b++) {
                assertFalse(names[a].equals(names[b]));
            }
        }
    }
}
