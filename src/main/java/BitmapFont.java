/*
 * Draws text from one horizontal strip image in which each glyph takes a column range: glyphs
 * lists the characters in strip order and glyphX holds each glyph's left x, so a character's index
 * in glyphs selects its slice of the strip. drawString and textWidth walk a string the same way,
 * passing each character through normalizeChar and stepping by glyph width plus charSpacing, or by
 * spaceWidth for a space; the centred and ById variants measure or fetch text from StringTable and
 * then delegate. wrapText fills the per-instance lines list that drawWrappedLines reads, so it
 * must run first. The clip rectangle and the two work buffers are static and shared by every font.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont {
    Image image;
    /**
     * Characters in the order their glyphs appear in the strip; a character's index here is also
     * its index into glyphX.
     */
    String glyphs;
    /**
     * Left x of each glyph; a glyph ends where the next one starts, and the last one ends at the
     * image's right edge.
     */
    int[] glyphX;
    int spaceWidth;
    /**
     * Taken from the image height, so each text line is one strip tall.
     */
    int lineHeight;
    int charSpacing;
    /**
     * Once set, drawString paints only an error message and replaceColor does nothing.
     */
    boolean failed = false;
    /**
     * Filled by wrapText: element 0 is the Integer maxWidth and later elements are the line
     * strings.
     */
    Vector lines = new Vector();
    /**
     * Rectangle that every glyph clip is intersected with; it applies to all fonts until
     * setClipRect changes it.
     */
    static int clipX = 0;
    static int clipY = 0;
    static int clipWidth = 500;
    static int clipHeight = 500;
    /**
     * Work buffers for wrapText, static so one pair serves every font.
     */
    static StringBuffer lineBuffer = new StringBuffer(128);
    static StringBuffer wordBuffer = new StringBuffer(128);

    public BitmapFont(String imagePath, String glyphs, int[] glyphX, int charSpacing, int spaceWidth) {
        this.charSpacing = charSpacing;
        this.spaceWidth = spaceWidth;
        this.glyphs = glyphs;
        if (null == this.image) {
            try {
                this.image = Image.createImage(imagePath);
            } catch (IOException e) {
                this.failed = true;
            }
        }

        this.lineHeight = this.image.getHeight();
        this.glyphX = glyphX;
        // Each glyph needs exactly one start x, so a length mismatch marks the font as failed.
        if (this.glyphX.length != glyphs.length()) {
            this.failed = true;
        }
    }

    static void setClipRect(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
    }

    final void drawTextById(Graphics g, int id, int x, int y) {
        String text = StringTable.getString(id);
        this.drawString(g, text, x, y);
    }

    final void drawString(Graphics g, String text, int x, int y) {
        if (this.failed) {
            // A failed font shows a fixed green message in the device font instead of the text;
            // anchor 20 is TOP | LEFT.
            g.setColor(0, 255, 0);
            g.drawString("Init Failed!", 20, 20, 20);
        } else {
            if (text != null && text.length() > 0) {
                int penX = x;
                int length = text.length();
                // A trailing space moves the start left by half a space; drawCenteredString
                // appends that space and adds spaceWidth to its offset so that the two cancel.
                if (text.charAt(length - 1) == ' ') {
                    penX = x - this.spaceWidth / 2;
                }

                int glyphWidth = 0;

                for (int i = 0; i < length; ++i) {
                    int glyph;
                    if ((glyph = this.glyphs.indexOf(this.normalizeChar(text.charAt(i)))) > -1) {
                        // Example: glyphX {0, 5, 12} on a 20-pixel strip gives glyph 1 a width of
                        // 7 and the last glyph a width of 20 - 12 = 8.
                        int glyphEnd = glyph != this.glyphX.length - 1 ? this.glyphX[glyph + 1] : this.image.getWidth();
                        glyphWidth = glyphEnd - this.glyphX[glyph];
                        // Clips to this glyph's cell intersected with the shared rectangle, then
                        // draws the whole strip shifted so the glyph's column lands at penX; only
                        // that column shows.
                        g.setClip(penX, y, glyphWidth, this.lineHeight);
                        g.clipRect(clipX, clipY, clipWidth, clipHeight);
                        g.drawImage(this.image, penX - this.glyphX[glyph], y, 20);
                        penX += glyphWidth;
                        penX += this.charSpacing;
                    } else {
                        // A space has no glyph and advances by spaceWidth without charSpacing; any
                        // other unknown character stops drawing, leaving the rest of the text
                        // unpainted.
                        if (text.charAt(i) != ' ') {
                            return;
                        }

                        penX += this.spaceWidth;
                    }
                }

            }
        }
    }

    final void drawCenteredTextById(Graphics g, int id, int x, int y, int width, int height) {
        String text = StringTable.getString(id);
        this.drawCenteredString(g, text, x, y, width, height);
    }

    final void drawCenteredString(Graphics g, String text, int x, int y, int width, int height) {
        y += (height - this.lineHeight) / 2;
        // Worked case: width 100, text 40 wide and spaceWidth 6 give x + 33; the space appended
        // below makes drawString start 3 pixels left, at x + 30, which is (100 - 40) / 2.
        x += (width - this.textWidth(text) + this.spaceWidth) / 2;
        text = (new StringBuffer()).append(text).append(" ").toString();
        this.drawString(g, text, x, y);
    }

    final int textWidthById(int id) {
        String text = StringTable.getString(id);
        return this.textWidth(text);
    }

    // returns -1 when the text holds a character the font lacks
    final int textWidth(String text) {
        // Starting at minus charSpacing leaves n - 1 gaps for n glyphs: glyphs 5 and 7 wide with
        // charSpacing 1 give -1 + 6 + 8 = 13.
        int width = -this.charSpacing;
        int length = text.length();

        for (int i = 0; i < length; ++i) {
            int glyph;
            if ((glyph = this.glyphs.indexOf(this.normalizeChar(text.charAt(i)))) > -1) {
                width = glyph != this.glyphX.length - 1 ? width + (this.glyphX[glyph + 1] - this.glyphX[glyph]) : width + (this.image.getWidth() - this.glyphX[glyph]);
                width += this.charSpacing;
            } else {
                if (text.charAt(i) != ' ') {
                    return -1;
                }

                width += this.spaceWidth;
            }
        }

        return width;
    }

    final int wrapTextById(int id, int maxWidth) {
        String text = StringTable.getString(id);
        return this.wrapText(text, maxWidth);
    }

    // Splits text into lines no wider than maxWidth; element 0 of lines holds maxWidth.
    // '|' and '\n' force a line break. Returns the height of the wrapped text.
    final int wrapText(String text, int maxWidth) {
        lineBuffer.delete(0, 128);
        wordBuffer.delete(0, 128);
        int i = 0;
        int length = text.length();
        // Each call rebuilds the list, so lines holds only the most recently wrapped text.
        this.lines.removeAllElements();
        this.lines.addElement(new Integer(maxWidth));

        for (; i < length; ++i) {
            char ch = text.charAt(i);
            // Any of these four ends the pending word; the separator follows the word into the
            // line, except '\n' and '|', which are dropped.
            if (ch == ' ' || ch == '\n' || ch == '\t' || ch == '|') {
                // The width test measures the pending word plus the line in progress; a break then
                // sends the line to the list before the word joins the next line. A forced break
                // sends the line after the word has joined it.
                if (this.textWidth((new StringBuffer()).append(wordBuffer.toString()).append(lineBuffer.toString()).toString()) - this.spaceWidth >= maxWidth) {
                    // The test above subtracts spaceWidth to discount the separator that trails
                    // the line: with maxWidth 50, a word plus line measuring 56 and spaceWidth 6
                    // gives exactly 50, which already counts as too wide.
                    this.lines.addElement(lineBuffer.toString());
                    lineBuffer.delete(0, 127);
                }

                lineBuffer.append(wordBuffer);
                // A forced break emits the line even when it is empty, so two breaks in a row
                // leave an empty entry that drawWrappedLines skips but still reserves a row for.
                if (ch != '\n' && ch != '|') {
                    lineBuffer.append(ch);
                } else {
                    this.lines.addElement(lineBuffer.toString());
                    lineBuffer.delete(0, 127);
                }

                wordBuffer.delete(0, 127);
            } else {
                wordBuffer.append(ch);
            }
        }

        // Unlike the loop, this closing test uses a strict > and does not discount a trailing
        // space; if the last word overflows, it goes on its own line.
        if (this.textWidth((new StringBuffer()).append(wordBuffer.toString()).append(lineBuffer.toString()).toString()) > maxWidth) {
            this.lines.addElement(lineBuffer.toString());
            this.lines.addElement(wordBuffer.toString());
        } else {
            lineBuffer.append(wordBuffer);
            this.lines.addElement(lineBuffer.toString());
        }

        // Only text lines count, not the width entry: three lines in a 12-pixel font give 36.
        return this.lineHeight * (this.lines.size() - 1);
    }

    final void drawWrappedLines(Graphics g, int x, int y, boolean centered) {
        if (!this.lines.isEmpty()) {
            int maxWidth = 0;
            if (centered) {
                // Only centred drawing needs the wrap width, which it reads back from element 0.
                maxWidth = (Integer)this.lines.elementAt(0);
            }

            int count = this.lines.size();

            // Starting at 1 skips the width entry, and because row i is drawn at y + i *
            // lineHeight, the first line sits one lineHeight below y.
            for (int i = 1; i < count; ++i) {
                String line;
                if ((line = (String)this.lines.elementAt(i)) != null && line.length() > 0) {
                    if (centered) {
                        this.drawCenteredString(g, line, x, y + i * this.lineHeight, maxWidth, this.lineHeight);
                    } else {
                        this.drawString(g, line, x, y + i * this.lineHeight);
                    }
                }
            }

        }
    }

    final void replaceColor(int fromColor, int toColor) {
        if (!this.failed) {
            int width = this.image.getWidth();
            int height = this.image.getHeight();
            // Pixels are packed ARGB ints in row order at y * width + x; only exact matches, alpha
            // included, are replaced.
            int[] pixels = new int[width * height];

            try {
                this.image.getRGB(pixels, 0, width, 0, 0, width, height);
            } catch (Exception e) {
                // If the pixels cannot be read, the image is left as it was.
                return;
            }

            for (int x = 0; x < width; ++x) {
                for (int y = 0; y < height; ++y) {
                    if (fromColor == pixels[y * width + x]) {
                        pixels[y * width + x] = toColor;
                    }
                }
            }

            try {
                // Alpha processing is on, so transparent pixels stay transparent; if creation
                // throws, the previous image stays.
                this.image = Image.createRGBImage(pixels, width, height, true);
            } catch (Exception e) {
            }

        }
    }

    // Maps accented letters onto the plain glyphs of the font image; lower case only for the medium font
    private char normalizeChar(char ch) {
        // Each code tested in this chain maps to the capital returned in its branch, for every
        // font.
        if (ch != 192 && ch != 194 && ch != 196) {
            if (ch != 200 && ch != 201 && ch != 202 && ch != 203) {
                if (ch != 206 && ch != 207 && ch != 205) {
                    if (ch != 212 && ch != 338) {
                        if (ch != 217 && ch != 219 && ch != 220) {
                            if (ch == 376) {
                                return 'Y';
                            } else if (ch == 199) {
                                return 'C';
                            } else {
                                // Lower-case mappings apply only to the medium font; other fonts
                                // get these characters unchanged, so they draw only if glyphs
                                // contains them.
                                if (this == Archon.mediumFont) {
                                    if (ch == 224 || ch == 226 || ch == 228 || ch == 225) {
                                        return 'a';
                                    }

                                    if (ch == 232 || ch == 233 || ch == 234 || ch == 235) {
                                        return 'e';
                                    }

                                    if (ch == 238 || ch == 239) {
                                        return 'i';
                                    }

                                    if (ch == 244 || ch == 339) {
                                        return 'o';
                                    }

                                    if (ch == 249 || ch == 251 || ch == 252 || ch == 250) {
                                        return 'u';
                                    }

                                    if (ch == 241) {
                                        return 'n';
                                    }

                                    if (ch == 231) {
                                        return 'c';
                                    }
                                }

                                return ch;
                            }
                        } else {
                            return 'U';
                        }
                    } else {
                        return 'O';
                    }
                } else {
                    return 'I';
                }
            } else {
                return 'E';
            }
        } else {
            return 'A';
        }
    }
}
