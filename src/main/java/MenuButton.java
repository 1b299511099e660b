/*
 * Draws one menu button: a shared image fitted to the button's size, its current label centered in
 * a given bitmap font, and a haze overlay when disabled. The labels form a list of StringTable
 * ids. advance steps through them with wrap-around, and setIndex jumps to one with clamping. Each
 * of these, and each draw, looks the text up again through StringTable. The image is loaded by the
 * first constructor that finds it unset and is shared by all buttons.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MenuButton
{
    /**
     * If medbtn.png cannot be read, this stays null and the next constructor tries again.
     */
    static Image buttonImage;
    int x;
    int y;
    int width;
    int height;
    boolean disabled;
    boolean hidden;
    /**
     * Each entry is an int[2] whose element 0 is a StringTable id; element 1 is left at 0.
     */
    private Vector labelIds;
    int index;
    String label;
    private BitmapFont font;
    
    public MenuButton(final int x, final int y, final int width, final int height, final int firstTextId, final BitmapFont font) {
        this.disabled = false;
        this.hidden = false;
        this.labelIds = new Vector();
        this.index = 0;
        this.font = null;
        if (MenuButton.buttonImage == null) {
            try {
                MenuButton.buttonImage = Image.createImage("/medbtn.png");
            }
            catch (IOException ex) {}
        }
        this.font = font;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.addItem(firstTextId);
        this.index = 0;
        this.label = this.textAt(this.index);
    }
    
    /**
     * An index outside the list makes Vector.elementAt throw ArrayIndexOutOfBoundsException.
     */
    private String textAt(final int itemIndex) {
        final int[] entry;
        return StringTable.getString((entry = (int[])this.labelIds.elementAt(itemIndex))[0]);
    }
    
    final void draw(final Graphics graphics) {
        if (this.hidden) {
            return;
        }
        // The label is looked up again on each draw, so it shows the string StringTable returns at
        // drawing time.
        this.label = this.textAt(this.index);
        final int imageWidth;
        if ((imageWidth = MenuButton.buttonImage.getWidth()) == this.width && MenuButton.buttonImage.getHeight() == this.height) {
            graphics.drawImage(MenuButton.buttonImage, this.x, this.y, 20);
        }
        else if (imageWidth >= this.width) {
            // When the image is at least as wide as the button, the right half comes from the
            // image's right end and the left half from its start. With a 100-wide image and a
            // 60-wide button, the image is drawn 40 pixels left, so its last 30 columns fill x+30
            // to x+60.
            graphics.setClip(this.x + this.width / 2, this.y, this.width, this.height);
            final int overhang = MenuButton.buttonImage.getWidth() - this.width;
            graphics.drawImage(MenuButton.buttonImage, this.x - overhang, this.y, 20);
            graphics.setClip(this.x, this.y, this.width / 2, this.height);
            graphics.drawImage(MenuButton.buttonImage, this.x, this.y, 20);
        }
        else if (MenuButton.buttonImage.getWidth() < this.width) {
            graphics.setClip(this.x, this.y, MenuButton.buttonImage.getWidth() - 1, this.height);
            graphics.drawImage(MenuButton.buttonImage, this.x, this.y, 20);
            final int rightPartX = this.x + this.width - MenuButton.buttonImage.getWidth();
            graphics.setClip(rightPartX + 1, this.y, this.width - 1, this.height);
            graphics.drawImage(MenuButton.buttonImage, rightPartX, this.y, 20);
        }
        // When the image is taller than the button, the clip cuts off its lower part. A bottom
        // line and a right edge line are then drawn one pixel inside the button in the color (86,
        // 73, 69).
        if (MenuButton.buttonImage.getHeight() > this.height) {
            graphics.setColor(86, 73, 69);
            graphics.setClip(this.x, this.y, this.width, this.height);
            graphics.drawLine(this.x + 1, this.height + this.y - 1, this.width + this.x, this.height + this.y - 1);
            graphics.drawLine(this.width + this.x - 1, this.height + this.y - 1, this.width + this.x - 1, this.y + 1);
        }
        // Text in smallFont is placed one pixel lower than in other fonts.
        if (this.font == Archon.smallFont) {
            this.font.drawCenteredString(graphics, this.label, this.x, this.y + 1, this.width, this.height);
        }
        else {
            this.font.drawCenteredString(graphics, this.label, this.x, this.y, this.width, this.height);
        }
        // The haze is tiled over the finished button, and tileImage then resets the clip to the
        // full screen; without it, the clip stays at the last region set above.
        if (this.disabled) {
            Archon.tileImage(graphics, Archon.hazeImage, this.x, this.y, this.width, this.height);
        }
    }
    
    final void addItem(final int newTextId) {
        final int[] entry;
        (entry = new int[2])[0] = newTextId;
        this.labelIds.addElement(entry);
    }
    
    /**
     * Wraps to the start: on a three-item list, index 2 advances to 0.
     */
    final void advance() {
        ++this.index;
        if (this.index > this.labelIds.size() - 1) {
            this.index = 0;
        }
        this.label = this.textAt(this.index);
    }
    
    /**
     * Clamps rather than wraps: -1 becomes 0, and 5 on a three-item list becomes 2.
     */
    final void setIndex(final int newIndex) {
        this.index = newIndex;
        if (this.index < 0) {
            this.index = 0;
        }
        if (this.index > this.labelIds.size() - 1) {
            this.index = this.labelIds.size() - 1;
        }
        this.label = this.textAt(this.index);
    }
}
