/*
 * Holds the game's text as strings loaded from a per-language resource and indexed by numeric id.
 * setApp must run before loadLanguage, which opens the resource through the app's class; getString
 * then returns entries by id, and the static id tables map game values to ids.
 */
import java.io.InputStream;

public final class StringTable {
    public static String[] langStrings = new String[235];
    public static Archon app;
    /**
     * Set only after a file has been read without an exception.
     */
    public static int language = 0;
    static final int[] spellHelpIds = new int[]{145, 146, 147, 148, 149, 150, 151};
    /**
     * Entries of 0 select index 0, which loadLanguage sets to the empty string.
     */
    static final int[] typeHelpIds = new int[]{152, 153, 154, 155, 156, 157, 158, 159, 0, 160, 161, 162, 163, 164, 165, 166, 167, 168, 0, 169};
    static final int[] typeNameIds = new int[]{171, 172, 173, 174, 175, 176, 177, 178, 179, 180, 181, 182, 183, 184, 185, 186, 187, 188, 189, 190};
    static final int[] infoBarMoveIds = new int[]{201, 204, 201, 203, 205, 201, 202, 206, 0, 0, 203, 201, 204, 201, 201, 201, 205, 206, 0, 0};
    static final int[] helpMoveIds = new int[]{207, 210, 207, 209, 211, 207, 208, 212, 0, 0, 209, 207, 210, 207, 207, 207, 211, 212, 0, 0};

    public static final void setApp(Archon archon) {
        app = archon;
    }

    public static void loadLanguage(int languageIndex) {
        try {
            // Indexes outside 0 to 3 fall back to language 0.
            if (languageIndex < 0 || languageIndex >= 4) {
                languageIndex = 0;
            }

            InputStream in = app.getClass().getResourceAsStream(new StringBuffer().append("/lang").append(languageIndex).append(".txt").toString());
            langStrings[0] = "";

            // one string per line; a single line break before a line is skipped so CR LF endings work
            for (int index = 1; index < 235; ++index) {
                StringBuffer line = new StringBuffer();
                int haveChar = 1;
                InputStream source = null;
                int ch;
                // A CR or LF here closes a CR LF pair or is an empty line; with LF endings, an
                // empty line is skipped this way rather than giving an empty entry.
                if ((ch = in.read()) == 10 || ch == 13) {
                    source = in;
                    haveChar = 0;
                }

                do {
                    if (haveChar == 0) {
                        ch = source.read();
                        haveChar = 1;
                        continue;
                    }

                    // End of file, CR or LF ends the entry; once the file is exhausted, every
                    // remaining entry is empty.
                    if (ch != -1 && ch != 10 && ch != 13) {
                        // Each byte becomes one char, so multi-byte encodings are not decoded.
                        line.append((char) ch);
                        source = in;
                        haveChar = 0;
                        continue;
                    }
                    break;
                } while (true);

                langStrings[index] = line.toString();
            }
            in.close();

            language = languageIndex;
        } catch (Exception e) {
            // Ignore
        }

    }

    public static String getString(int id) {
        return langStrings[id];
    }
}
