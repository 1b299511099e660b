/*
 * Holds the MIDlet's shared state and helpers. startApp calls initialize while display is still
 * null. initialize loads images and fonts, fills the sprite table, builds the menu and board
 * screens, starts the board's thread and reloads the saved game. Static fields hold the screens,
 * images, fonts, key codes, redraw flags and music state shared by the game. resumeGame,
 * beginNewGame and leaveBoardTo move between menu and board, and all screen changes go through
 * setScreen. Music runs on a polled timer: scheduleMusic arms it, checkMusicTimer fires playTrack,
 * and playTrack re-arms it through maybeRepeatMusic.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class Archon extends MIDlet
{
    static final int[] spellNameIds = {55, 56, 57, 58, 59, 60, 61};
    static int keyUp;
    static int keyDown;
    static int keyLeft;
    static int keyRight;
    static int keyFire;
    static int keySoftLeft;
    static int keySoftRight;
    static final int[][] spriteRects;
    static Display display;
    /**
     * Last value passed to setScreen: -2 while loading, -3 after initialize, 0 when leaving the
     * board for a menu screen and 1 when entering the board, as set by the methods here.
     */
    static int currentScreen;
    static MenuScreen menuScreen;
    static BoardCanvas gameScreen;
    static Image frameImage;
    static Image splashImage;
    static Image hazeImage;
    static Image implogoImage;
    static Image gfLogoImage;
    static Image endingImage;
    static BitmapFont mediumFont;
    static BitmapFont smallFont;
    static BitmapFont tinyFontCondensed;
    static BitmapFont tinyFont;
    static Random random;
    /**
     * Set by leaveBoardTo when an unfinished game is saved, and cleared there once the game has
     * ended.
     */
    static boolean gameInProgress;
    static boolean soundMuted;
    /**
     * Set when a game is begun or resumed; cleared by leaveBoardTo when the player has lost, won
     * or drawn.
     */
    static boolean boardResumable;
    /**
     * For sideChoice and firstMoveChoice, beginNewGame uses 0 or 1 as given, and any value of 2 or
     * more makes it pick at random.
     */
    static int sideChoice;
    static int firstMoveChoice;
    static int difficultyChoice;
    static int screenWidth;
    static int screenHeight;
    /**
     * Origin shift that both soft-label drawers undo before drawing; initialize sets offsetX and
     * offsetY to 0.
     */
    static int offsetX;
    static int offsetY;
    static Player musicPlayer;
    /**
     * Index into playTrack's track names (0 to 2) of the track last started; nextMusicId is the
     * one an armed music timer will start.
     */
    static int currentMusicId;
    static int nextMusicId;
    /**
     * Timer state written by startMusicTimer and polled by checkMusicTimer; musicDelay is in
     * milliseconds.
     */
    static long musicTimerStart;
    static long musicDelay;
    static boolean musicTimerActive;
    static boolean interruptedFlag;
    static boolean paused;
    /**
     * Dirty flags consumed by drawFrame; a set redrawBackground forces both the bottom and the
     * sides.
     */
    static boolean redrawBackground;
    static boolean redrawBottom;
    static boolean redrawSides;
    static boolean shownBefore;
    static boolean pendingReset;
    /**
     * Cache for drawRightSoftLabel: the last label string drawn and its pixel width in smallFont.
     */
    static String lastLabel;
    static int lastLabelWidth;
    /**
     * Y of the soft-key label row; initialize sets it to one smallFont line above the bottom of
     * the screen.
     */
    static int labelY;

    /**
     * Any Throwable from the loaders is swallowed. If loadImages throws, loadFonts is skipped. The
     * sprite rows below are constants and are set either way.
     */
    private static void initLayout() {
        try {
            loadImages();
            loadFonts();
        }
        catch (Throwable t) {}
        // Each row of spriteRects holds {x, y, width, height} of a region of frameImage, read by
        // drawSprite and drawClippedSprite. Rows must stay within the 18 allocated in the static
        // block, and the order of assignment does not matter.
        Archon.spriteRects[0][0] = 179;
        Archon.spriteRects[0][1] = 18;
        Archon.spriteRects[0][2] = 11;
        Archon.spriteRects[0][3] = 12;
        Archon.spriteRects[1][0] = 179;
        Archon.spriteRects[1][1] = 2;
        Archon.spriteRects[1][2] = 12;
        Archon.spriteRects[1][3] = 12;
        Archon.spriteRects[6][0] = 1;
        Archon.spriteRects[6][1] = 143;
        Archon.spriteRects[6][2] = 95;
        Archon.spriteRects[6][3] = 15;
        Archon.spriteRects[7][0] = 98;
        Archon.spriteRects[7][1] = 145;
        Archon.spriteRects[7][2] = 95;
        Archon.spriteRects[7][3] = 12;
        Archon.spriteRects[8][0] = 1;
        Archon.spriteRects[8][1] = 112;
        Archon.spriteRects[8][2] = 27;
        Archon.spriteRects[8][3] = 31;
        Archon.spriteRects[9][0] = 31;
        Archon.spriteRects[9][1] = 112;
        Archon.spriteRects[9][2] = 27;
        Archon.spriteRects[9][3] = 31;
        Archon.spriteRects[10][0] = 61;
        Archon.spriteRects[10][1] = 112;
        Archon.spriteRects[10][2] = 27;
        Archon.spriteRects[10][3] = 31;
        Archon.spriteRects[11][0] = 0;
        Archon.spriteRects[11][1] = 99;
        Archon.spriteRects[11][2] = 80;
        Archon.spriteRects[11][3] = 13;
        Archon.spriteRects[12][0] = 78;
        Archon.spriteRects[12][1] = 99;
        Archon.spriteRects[12][2] = 80;
        Archon.spriteRects[12][3] = 13;
        Archon.spriteRects[13][0] = 101;
        Archon.spriteRects[13][1] = 112;
        Archon.spriteRects[13][2] = 12;
        Archon.spriteRects[13][3] = 12;
        Archon.spriteRects[14][0] = 113;
        Archon.spriteRects[14][1] = 112;
        Archon.spriteRects[14][2] = 12;
        Archon.spriteRects[14][3] = 12;
        Archon.spriteRects[15][0] = 101;
        Archon.spriteRects[15][1] = 124;
        Archon.spriteRects[15][2] = 10;
        Archon.spriteRects[15][3] = 10;
        Archon.spriteRects[16][0] = 111;
        Archon.spriteRects[16][1] = 124;
        Archon.spriteRects[16][2] = 10;
        Archon.spriteRects[16][3] = 10;
        Archon.spriteRects[3][0] = 88;
        Archon.spriteRects[3][1] = 112;
        Archon.spriteRects[3][2] = 13;
        Archon.spriteRects[3][3] = 13;
        Archon.spriteRects[2][0] = 88;
        Archon.spriteRects[2][1] = 125;
        Archon.spriteRects[2][2] = 13;
        Archon.spriteRects[2][3] = 13;
        Archon.spriteRects[4][0] = 125;
        Archon.spriteRects[4][1] = 112;
        Archon.spriteRects[4][2] = 14;
        Archon.spriteRects[4][3] = 12;
        Archon.spriteRects[5][0] = 125;
        Archon.spriteRects[5][1] = 124;
        Archon.spriteRects[5][2] = 14;
        Archon.spriteRects[5][3] = 12;
        Archon.spriteRects[17][0] = 3;
        Archon.spriteRects[17][1] = 53;
        Archon.spriteRects[17][2] = 152;
        Archon.spriteRects[17][3] = 44;
    }

    /**
     * Chooses the string language before any screen exists: the numeric app property default-lang
     * if present, otherwise language 0. A non-numeric value makes Integer.parseInt throw
     * NumberFormatException, which this constructor does not catch.
     */
    public Archon() {
        StringTable.setApp(this);
        if (this.getAppProperty("default-lang") != null) {
            StringTable.loadLanguage(Integer.parseInt(this.getAppProperty("default-lang")));
            return;
        }
        StringTable.loadLanguage(0);
    }
    
    /**
     * Makes the track the timer would start next equal to the one already playing, so
     * maybeRepeatMusic takes its longer 360000 ms delay.
     */
    static void syncMusicId() {
      Archon.nextMusicId = Archon.currentMusicId;
    }

    /**
     * initLayout must run first because labelY reads smallFont.lineHeight. The board screen is
     * made current and its thread started, then the method sleeps half of
     * MenuScreen.splashDuration before loading the saved game and moving the menu to screen 0. Any
     * Throwable ends setup silently; if it happens before display is assigned, startApp will call
     * this again.
     */
    private void initialize() {
        initLayout();
        setScreen(-2);
        try {
            Archon.display = Display.getDisplay(this);
            Archon.screenWidth = 176;
            Archon.screenHeight = 220;
            Archon.offsetX = 0;
            Archon.offsetY = 0;
            // screenHeight is first 220 and then overwritten with 208, which labelY and every
            // later full-screen clip use; with a font line height h, labelY becomes 208 - h.
            Archon.screenHeight = 208;
            Archon.labelY = Archon.screenHeight - Archon.smallFont.lineHeight;
            Archon.menuScreen = new MenuScreen(this);
            Archon.gameScreen = new BoardCanvas(this);
            Archon.display.setCurrent(Archon.gameScreen);
            Archon.gameScreen.startGameThread();
            try {
                Thread.sleep(MenuScreen.splashDuration / 2L);
            }
            catch (InterruptedException ex) {}
            Archon.gameScreen.loadGame();
            syncMusicId();
            MenuScreen.setScreen(0);
            setScreen(-3);
            MenuScreen.splashStartTime = System.currentTimeMillis();
        }
        catch (Throwable t) {
        }
    }

    protected final void startApp() {
        // display stays null until initialize assigns it, so a restart after pauseApp does not
        // rebuild the screens.
        if (Archon.display == null) {
            this.initialize();
        }
    }

    protected final void pauseApp() {
        Archon.gameScreen.hideNotify();
        Archon.paused = true;
    }

    protected final void destroyApp(final boolean unconditional) {
        this.notifyDestroyed();
    }

    /**
     * Each glyph string is paired with a table holding the x where each character starts in the
     * font's strip image, one entry per character, so the two must be edited together; the medium
     * font has 52 of each. The two tiny fonts share one image and table and differ only in the
     * fourth constructor argument (-1 against 0). tinyFont also has replaceColor(-1, -190)
     * applied.
     */
    private static void loadFonts() {
        final String mediumGlyphs = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        final int[] mediumGlyphX = { 0, 8, 17, 26, 35, 43, 50, 60, 68, 71, 80, 89, 98, 108, 118, 128, 137, 147, 156, 166, 177, 187, 196, 210, 221, 232, 241, 249, 257, 265, 273, 281, 287, 295, 302, 305, 313, 321, 329, 338, 347, 355, 362, 370, 377, 385, 394, 402, 410, 421, 430, 439 };
        mediumFont = new BitmapFont("/medtxt.png", mediumGlyphs, mediumGlyphX, 0, 6);
        final String smallGlyphs = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789:.àâäèéêáîúôœùûüñç'";
        final int[] smallGlyphX = { 0, 7, 14, 21, 28, 35, 42, 49, 56, 63, 70, 77, 84, 95, 102, 109, 116, 123, 130, 137, 144, 151, 158, 169, 176, 183, 190, 197, 204, 211, 218, 225, 232, 239, 246, 249, 254, 261, 264, 275, 282, 289, 296, 303, 310, 317, 322, 329, 336, 347, 354, 361, 368, 375, 379, 386, 393, 400, 407, 414, 421, 428, 435, 438, 441, 448, 455, 462, 469, 476, 483, 490, 495, 500, 507, 518, 525, 532, 539, 546, 553 };
        smallFont = new BitmapFont("/smltxt.png", smallGlyphs, smallGlyphX, 0, 4);
        final String tinyGlyphs = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789[]!\"#&'()*+,-/\\:;<=>?@.®©™àâäèéêáîúôœùûüñçöóí";
        final int[] tinyGlyphX = { 0, 8, 16, 24, 32, 39, 46, 54, 62, 65, 71, 79, 86, 95, 103, 111, 119, 128, 136, 144, 153, 161, 170, 181, 190, 199, 207, 214, 221, 227, 234, 241, 247, 254, 261, 264, 269, 276, 279, 290, 297, 304, 311, 318, 324, 330, 336, 343, 350, 361, 368, 375, 381, 388, 393, 400, 407, 414, 421, 428, 435, 442, 449, 454, 459, 462, 467, 476, 484, 487, 492, 497, 504, 513, 517, 524, 530, 536, 539, 543, 551, 559, 567, 573, 583, 586, 596, 606, 617, 624, 631, 638, 645, 652, 659, 666, 671, 676, 683, 691, 698, 705, 712, 719, 725, 732, 739 };
        tinyFontCondensed = new BitmapFont("/tinytxt.png", tinyGlyphs, tinyGlyphX, -1, 4);
        tinyFont = new BitmapFont("/tinytxt.png", tinyGlyphs, tinyGlyphX, 0, 4);
        tinyFont.replaceColor(-1, -190);
    }

    /**
     * The images load in order inside one try, so an IOException leaves the failing image and
     * every one after it null.
     */
    private static void loadImages() {
        try {
            Archon.splashImage = Image.createImage("/splash.png");
            Archon.frameImage = Image.createImage("/frame.png");
            Archon.hazeImage = Image.createImage("/haze.png");
            Archon.implogoImage = Image.createImage("/implogo.png");
            Archon.gfLogoImage = Image.createImage("/gflogo.png");
            Archon.endingImage = Image.createImage("/ending.png");
        }
        catch (IOException ex) {}
    }

    /**
     * The test reduces to currentScreen == 0. Only then are the splash and logo images dropped,
     * and, if pendingReset is set, MenuScreen goes to 216 and the board is reset.
     * Archon.currentScreen is then set to the argument in every case, and System.gc runs so
     * dropped images can be reclaimed.
     */
    static void setScreen(final int currentScreen) {
        if (currentScreen != -2 && currentScreen != -1 && currentScreen != -3 && currentScreen == 0) {
            Archon.splashImage = null;
            Archon.implogoImage = null;
            Archon.gfLogoImage = null;

            if (Archon.pendingReset) {
                Archon.pendingReset = false;
                MenuScreen.setScreen(216);
                Archon.currentScreen = 0;
                Archon.gameScreen.resetBoard();
            }
        }
        Archon.currentScreen = currentScreen;
        System.gc();
    }

    /**
     * Returns to the board: after the optional reload, resetRound runs, the board is marked
     * resumable and set to redraw, and screen 1 is selected. Setting nextMusicId to 1 means an
     * armed music timer starts track 1 when it fires.
     */
    static void resumeGame() {
        // The saved game is reloaded unless the player comes back from the spell list (24) or help (96).
        if (MenuScreen.previousScreenId != 24 && MenuScreen.previousScreenId != 96) {
            Archon.gameScreen.loadGame();
        }
        Archon.gameScreen.resetRound();
        Archon.boardResumable = true;
        Archon.redrawBackground = true;
        setScreen(1);
        MenuScreen.currentScreenId = 999;
        Archon.nextMusicId = 1;
    }

    /**
     * If track 1 is not already current, it is scheduled 200 ms out and the current player is
     * stopped; otherwise playTrack(1) restarts it at once.
     */
    static void beginNewGame() {
        if (Archon.currentMusicId != 1) {
            scheduleMusic(1, 200L, true);
        }
        else {
            playTrack(1);
        }
        Archon.boardResumable = true;
        if (Archon.sideChoice < 2) {
            BoardCanvas.playerSide = Archon.sideChoice;
        }
        else {
            int randomSide;
            // Java's % keeps the sign of the dividend, so a negative nextInt gives -1 and adding 2
            // maps it to 1. For -7, -7 % 2 = -1 and the side becomes 1.
            if ((randomSide = Archon.random.nextInt() % 2) < 0) {
                randomSide += 2;
            }
            BoardCanvas.playerSide = randomSide;
        }
        if (Archon.firstMoveChoice < 2) {
            BoardCanvas.firstSide = Archon.firstMoveChoice;
        }
        else {
            int randomFirst;
            if ((randomFirst = Archon.random.nextInt() % 2) < 0) {
                randomFirst += 2;
            }
            BoardCanvas.firstSide = randomFirst;
        }
        Archon.redrawBackground = true;
        Archon.gameScreen.resetBoard();
        setScreen(1);
        MenuScreen.currentScreenId = 999;
        Archon.nextMusicId = 1;
        Archon.redrawBackground = true;
    }

    static void leaveBoardTo(final int screenId) {
        // There is no save once the player has lost, won or drawn the game. Leaving
        // for screen 96 or 24 also skips it.
        if (BoardCanvas.playerLost || BoardCanvas.playerWon || BoardCanvas.gameDrawn) {
            Archon.boardResumable = false;
            Archon.gameInProgress = false;
        }
        else if (screenId != 96 && screenId != 24) {
            Archon.gameInProgress = true;
            Archon.gameScreen.saveGame();
        }
        // The sign of BoardCanvas.random.nextInt decides MenuScreen.flipped, so each exit picks
        // true or false with roughly even odds.
        if (BoardCanvas.random.nextInt() < 0) {
            MenuScreen.flipped = true;
        }
        else {
            MenuScreen.flipped = false;
        }
        // MenuScreen is switched to screenId before setScreen(0), whose pending-reset branch may
        // then replace it with 216.
        MenuScreen.setScreen(screenId);
        setScreen(0);
        Archon.redrawBackground = true;
    }

    /**
     * Repeats the image from (areaX, areaY) to fill an areaWidth-by-areaHeight area, with the clip trimming the last
     * column and row. A 40-wide image over 176 pixels is drawn at x offsets 0, 40, 80, 120 and
     * 160, the last clipped to 16 pixels. The clip is then reset to the full screen.
     */
    static void tileImage(final Graphics graphics, final Image image, final int areaX, final int areaY, final int areaWidth, final int areaHeight) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        graphics.setClip(areaX, areaY, areaWidth, areaHeight);
        for (int tileX = areaX; tileX < areaX + areaWidth; tileX += width) {
            for (int tileY = areaY; tileY < areaY + areaHeight; tileY += height) {
                graphics.drawImage(image, tileX, tileY, 20);
            }
        }
        graphics.setClip(0, 0, Archon.screenWidth, Archon.screenHeight);
    }

    /**
     * Draws cell spriteIndex of spriteRects from frameImage with the cell's top-left corner at (spriteX, spriteY). The
     * clip is set to the cell's size, and the image is shifted back by the cell's x and y so that
     * only that cell shows. For cell 0 (179, 18, 11x12) drawn at (10, 10), the image is drawn at
     * (-169, -8). Anchor 20 is TOP|LEFT.
     */
    static void drawSprite(final Graphics graphics, final int spriteIndex, final int spriteX, final int spriteY) {
        graphics.setClip(spriteX, spriteY, Archon.spriteRects[spriteIndex][2], Archon.spriteRects[spriteIndex][3]);
        graphics.drawImage(Archon.frameImage, spriteX - Archon.spriteRects[spriteIndex][0], spriteY - Archon.spriteRects[spriteIndex][1], 20);
        graphics.setClip(spriteX, spriteY, Archon.screenWidth, Archon.screenHeight);
    }

    /**
     * Like drawSprite, but the cell is further limited to the rectangle (limitX, limitY, limitWidth, limitHeight), and the
     * clip is reset to the full screen afterwards.
     */
    static void drawClippedSprite(final Graphics graphics, final int spriteIndex, final int spriteX, final int spriteY, final int limitX, final int limitY, final int limitWidth, final int limitHeight) {
        graphics.setClip(spriteX, spriteY, Archon.spriteRects[spriteIndex][2], Archon.spriteRects[spriteIndex][3]);
        graphics.clipRect(limitX, limitY, limitWidth, limitHeight);
        graphics.drawImage(Archon.frameImage, spriteX - Archon.spriteRects[spriteIndex][0], spriteY - Archon.spriteRects[spriteIndex][1], 20);
        graphics.setClip(0, 0, Archon.screenWidth, Archon.screenHeight);
    }

    /**
     * Copies a 136x1 line of frameImage, from source x 11 on row 50, to x 20 on row separatorY.
     */
    static void drawSeparator(final Graphics graphics, final int separatorY) {
        graphics.setClip(20, separatorY, 136, 1);
        graphics.drawImage(Archon.frameImage, 9, separatorY - 50, 20);
        graphics.setClip(0, 0, Archon.screenWidth, Archon.screenHeight);
    }

    /**
     * redrawBackground is set just before it is tested, so each call redraws both the sides and
     * the bottom and leaves all three flags false.
     */
    static void drawFrame(final Graphics graphics) {
        Archon.redrawBackground = true;
        if (Archon.redrawBackground) {
            Archon.redrawBackground = false;
            Archon.redrawBottom = true;
            Archon.redrawSides = true;
        }
        if (Archon.redrawSides) {
            // Top band: the first 7 rows of frameImage across the screen width.
            graphics.setClip(0, 0, Archon.screenWidth, 7);
            graphics.drawImage(Archon.frameImage, 0, 0, 20);
            // Side columns are 7 wide and 162 tall from screen row 7. The left one comes from
            // image x 194 and the right one from image x 205 (212 - 7).
            graphics.setClip(0, 7, 7, 162);
            graphics.drawImage(Archon.frameImage, -194, 7, 20);
            graphics.setClip(Archon.screenWidth - 7, 7, 7, 162);
            graphics.drawImage(Archon.frameImage, Archon.screenWidth - 212, 7, 20);
            Archon.redrawSides = false;
        }
        if (Archon.redrawBottom) {
            // Bottom band: from screen row 169 down, filled from image row 11 (169 - 158).
            graphics.setClip(0, 169, Archon.screenWidth, Archon.screenHeight - 158);
            graphics.drawImage(Archon.frameImage, 0, 158, 20);
            Archon.redrawBottom = false;
        }
        graphics.setClip(0, 0, Archon.screenWidth, Archon.screenHeight);
    }

    /**
     * endingImage holds three 65x62 frames side by side. A pictureIndex of 0 or 1 selects that frame, and
     * any other value selects the third. The clip is left set to the frame.
     */
    static void drawEndingImage(final Graphics graphics, final int pictureX, final int pictureY, final int pictureIndex) {
        graphics.setClip(pictureX, pictureY, 65, 62);
        if (pictureIndex == 0) {
            graphics.drawImage(Archon.endingImage, pictureX, pictureY, 20);
        }
        else if (pictureIndex == 1) {
            graphics.drawImage(Archon.endingImage, pictureX - 65, pictureY, 20);
        }
        else {
            graphics.drawImage(Archon.endingImage, pictureX - 130, pictureY, 20);
        }
    }

    /**
     * Draws a 3x7 left-pointing triangle in the box at (arrowX, arrowY), with its tip on column arrowX.
     */
    static void drawArrowLeft(final Graphics graphics, final int arrowX, final int arrowY) {
        graphics.setClip(0, 0, Archon.screenWidth, Archon.screenHeight);
        graphics.drawLine(arrowX + 2, arrowY, arrowX + 2, arrowY + 6);
        graphics.drawLine(arrowX + 1, arrowY + 1, arrowX + 1, arrowY + 5);
        graphics.drawLine(arrowX, arrowY + 2, arrowX, arrowY + 4);
    }

    /**
     * This is the mirror of drawArrowLeft, with the tip on column arrowX + 2.
     */
    static void drawArrowRight(final Graphics graphics, final int arrowX, final int arrowY) {
        graphics.setClip(0, 0, Archon.screenWidth, Archon.screenHeight);
        graphics.drawLine(arrowX, arrowY, arrowX, arrowY + 6);
        graphics.drawLine(arrowX + 1, arrowY + 1, arrowX + 1, arrowY + 5);
        graphics.drawLine(arrowX + 2, arrowY + 2, arrowX + 2, arrowY + 4);
    }

    // Moves each of the four values toward its target by at most maxStep, without overshooting.
    static int[] stepRectToward(int rectX, int rectY, int rectWidth, int rectHeight, final int targetRectX, final int targetRectY, final int targetRectWidth, final int targetRectHeight, final int maxStep) {
        // The result is {rectX, rectY, rectWidth, rectHeight}, with targets targetRectX..targetRectHeight. Moving rectX 10 toward 13 by step 5
        // gives 13; moving from 20 gives 15.
        if (targetRectWidth > rectWidth) {
            if ((rectWidth += maxStep) > targetRectWidth) {
                rectWidth = targetRectWidth;
            }
        }
        else if (rectWidth > targetRectWidth && (rectWidth -= maxStep) < targetRectWidth) {
            rectWidth = targetRectWidth;
        }
        if (targetRectHeight > rectHeight) {
            if ((rectHeight += maxStep) > targetRectHeight) {
                rectHeight = targetRectHeight;
            }
        }
        else if (rectHeight > targetRectHeight && (rectHeight -= maxStep) < targetRectHeight) {
            rectHeight = targetRectHeight;
        }
        if (targetRectX > rectX) {
            if ((rectX += maxStep) > targetRectX) {
                rectX = targetRectX;
            }
        }
        else if (rectX > targetRectX && (rectX -= maxStep) < targetRectX) {
            rectX = targetRectX;
        }
        if (targetRectY > rectY) {
            if ((rectY += maxStep) > targetRectY) {
                rectY = targetRectY;
            }
        }
        else if (rectY > targetRectY && (rectY -= maxStep) < targetRectY) {
            rectY = targetRectY;
        }
        // Each value moves on its own, so going from width 10 to 30 with maxStep 4 takes five
        // calls: 14, 18, 22, 26, 30.
        return new int[] { rectX, rectY, rectWidth, rectHeight };
    }

    /**
     * Copies element by element into targetBoard's existing rows, so no row array is shared. Both
     * boards must be at least 9 by 9, or ArrayIndexOutOfBoundsException is thrown.
     */
    static void copyBoard(final byte[][] sourceBoard, final byte[][] targetBoard) {
        for (int i = 0; i < 9; ++i) {
            for (int j = 0; j < 9; ++j) {
                targetBoard[i][j] = sourceBoard[i][j];
            }
        }
    }

    /**
     * Returns false at the first differing cell in row-major order and true only when all 81
     * match; it has the same size rule as copyBoard.
     */
    static boolean boardsEqual(final byte[][] boardA, final byte[][] boardB) {
        for (int i = 0; i < 9; ++i) {
            for (int j = 0; j < 9; ++j) {
                if (boardA[i][j] != boardB[i][j]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Re-arms the timer only for tracks 0 and 1, so track 2 plays once and nothing follows unless
     * other code schedules music. If the next track equals the current one, the wait is 360000 ms
     * (six minutes); otherwise it is 181200 ms. The current player is not stopped here.
     */
    private static void maybeRepeatMusic() {
        if (Archon.currentMusicId == 0 || Archon.currentMusicId == 1) {
            if (Archon.currentMusicId == Archon.nextMusicId) {
                scheduleMusic(Archon.nextMusicId, 360000L, false);
            }
            else {
                scheduleMusic(Archon.nextMusicId, 181200L, false);
            }
        }
    }

    /**
     * State 0 is Player.CLOSED. A closed player stays referenced, and the method returns before
     * the memory check. Otherwise the player is stopped, released and dropped, with any failure
     * swallowed. System.gc runs when free memory is under 70000 bytes.
     */
    static void stopMusic() {
        if (null == Archon.musicPlayer) {
            return;
        }
        try {
            if (Archon.musicPlayer.getState() == 0) {
                return;
            }
            Archon.musicPlayer.stop();
            Archon.musicPlayer.deallocate();
            Archon.musicPlayer.close();
            Archon.musicPlayer = null;
        }
        catch (Throwable t) {}
        if (Runtime.getRuntime().freeMemory() < 70000L) {
            System.gc();
        }
    }

    /**
     * Requests track nextMusicId to start after delayMs ms; checkMusicTimer starts the track
     * itself. A negative delay becomes 0. With stopCurrent set the current player is stopped first;
     * otherwise it keeps playing until then.
     */
    static void scheduleMusic(final int nextMusicId, long delayMs, final boolean stopCurrent) {
        if (delayMs < 0L) {
            delayMs = 0L;
        }
        Archon.nextMusicId = nextMusicId;
        if (stopCurrent) {
            stopMusic();
        }
        startMusicTimer(delayMs);
    }

    /**
     * currentMusicId is recorded first, so it changes even when sound is muted or no player can be
     * made. Any old player is torn down, and the new one is read from /<name>.mid, where 0, 1 and
     * 2 select menu, persian and emelda. An id outside 0 to 2 throws inside the try and is
     * swallowed like a media failure.
     */
    static void playTrack(final int currentMusicId) {
        final String[] trackNames = { "menu", "persian", "emelda" };
        Archon.currentMusicId = currentMusicId;
        try {
            if (Archon.musicPlayer != null) {
                Archon.musicPlayer.stop();
                Archon.musicPlayer.deallocate();
                Archon.musicPlayer.close();
                Archon.musicPlayer = null;
            }
            // While soundMuted is true no player is created. Returning here also skips the
            // memory check and the repeat scheduling below.
            if (Archon.soundMuted) {
                return;
            }
            Archon.musicPlayer = Manager.createPlayer(Archon.display.getClass().getResourceAsStream("/" + trackNames[currentMusicId] + ".mid"), "audio/midi");
            Archon.musicPlayer.realize();
            Archon.musicPlayer.prefetch();
            // If there is no VolumeControl, or it throws, the volume stays unchanged and playback
            // still starts; 50 is on the control's 0 to 100 scale.
            try {
                final VolumeControl volumeControl;
                if ((volumeControl = (VolumeControl)((Controllable)Archon.musicPlayer).getControl("VolumeControl")) != null) {
                    volumeControl.setLevel(50);
                }
            }
            catch (Throwable t) {}
            // The track plays once. Repetition comes from maybeRepeatMusic arming the timer, which
            // checkMusicTimer later fires.
            Archon.musicPlayer.setLoopCount(1);
            Archon.musicPlayer.start();
        }
        catch (MediaException ex) {}
        catch (Throwable t2) {}
        if (Runtime.getRuntime().freeMemory() < 70000L) {
            System.gc();
        }
        maybeRepeatMusic();
    }

    /**
     * Unlike stopMusic, a closed player is simply dropped here. Only the stop call is wrapped in a
     * try, and no memory check follows.
     */
    static void releaseMusic() {
        if (Archon.musicPlayer != null) {
            if (Archon.musicPlayer.getState() == 0) {
                Archon.musicPlayer = null;
                return;
            }
            try {
                Archon.musicPlayer.stop();
            }
            catch (MediaException ex) {}
            Archon.musicPlayer.deallocate();
            Archon.musicPlayer.close();
            Archon.musicPlayer = null;
        }
    }

    /**
     * Must be polled. It fires once when the delay has elapsed. If inBattle and battlePaused are
     * both set at that moment, the timer is still cleared, so the request is dropped rather than
     * postponed.
     */
    static void checkMusicTimer() {
        if (!Archon.musicTimerActive) {
            return;
        }
        if (System.currentTimeMillis() - Archon.musicTimerStart >= Archon.musicDelay) {
            Archon.musicTimerActive = false;
            if (!BoardCanvas.inBattle || !BoardCanvas.battlePaused) {
                playTrack(Archon.nextMusicId);
            }
        }
    }

    /**
     * Arming again replaces any pending request, since both the start time and the delay are
     * overwritten.
     */
    private static void startMusicTimer(final long delayMs) {
        Archon.musicTimerActive = true;
        Archon.musicTimerStart = System.currentTimeMillis();
        Archon.musicDelay = delayMs;
    }

    static void drawLeftSoftLabel(final Graphics graphics, final int labelTextId) {
        final String labelText = StringTable.getString(labelTextId);
        // Draws the string at the left of the label row. When the origin is shifted by
        // offsetX/offsetY, the shift is undone first so the label keeps its screen position. With
        // inBattle set, the vertical shift undone is a fixed 93. The translation is restored
        // afterwards.
        if (Archon.offsetX == 0 && Archon.offsetY == 0) {
            Archon.smallFont.drawString(graphics, labelText, 2, Archon.labelY);
            return;
        }
        if (BoardCanvas.inBattle) {
            graphics.translate(-Archon.offsetX, -93);
            Archon.smallFont.drawString(graphics, labelText, 2, Archon.labelY);
            graphics.translate(Archon.offsetX, 93);
            return;
        }
        graphics.translate(-Archon.offsetX, -Archon.offsetY);
        Archon.smallFont.drawString(graphics, labelText, 2, Archon.labelY);
        graphics.translate(Archon.offsetX, Archon.offsetY);
    }

    /**
     * Right-aligns the label one pixel from the screen edge: a 40-pixel label on the 176-wide
     * screen is drawn at x 176 - 40 - 1 = 135. The width is recomputed only when getString returns
     * a different object from lastLabel, because the test compares references. Offsets are undone
     * as in drawLeftSoftLabel, including the fixed 93 in battle.
     */
    static void drawRightSoftLabel(final Graphics graphics, final int labelTextId) {
        String string;
        if ((string = StringTable.getString(labelTextId)) != Archon.lastLabel) {
            Archon.lastLabelWidth = Archon.smallFont.textWidth(string);
        }
        if (Archon.offsetX == 0 && Archon.offsetY == 0) {
            Archon.smallFont.drawString(graphics, string, Archon.screenWidth - Archon.lastLabelWidth - 1, Archon.labelY);
        }
        else if (BoardCanvas.inBattle) {
            graphics.translate(-Archon.offsetX, -93);
            Archon.smallFont.drawString(graphics, string, Archon.screenWidth - Archon.lastLabelWidth - 1, Archon.labelY);
            graphics.translate(Archon.offsetX, 93);
        }
        else {
            graphics.translate(-Archon.offsetX, -Archon.offsetY);
            Archon.smallFont.drawString(graphics, string, Archon.screenWidth - Archon.lastLabelWidth - 1, Archon.labelY);
            graphics.translate(Archon.offsetX, Archon.offsetY);
        }
        Archon.lastLabel = string;
    }

    static {
        Archon.menuScreen = null;
        Archon.gameScreen = null;
        Archon.frameImage = null;
        Archon.splashImage = null;
        Archon.hazeImage = null;
        Archon.implogoImage = null;
        Archon.gfLogoImage = null;
        Archon.endingImage = null;
        Archon.mediumFont = null;
        Archon.smallFont = null;
        Archon.tinyFontCondensed = null;
        Archon.tinyFont = null;
        Archon.random = new Random(System.currentTimeMillis());
        Archon.gameInProgress = false;
        // Sound starts muted, so playTrack records track ids but creates no player until
        // soundMuted is cleared.
        Archon.soundMuted = true;
        Archon.boardResumable = false;
        Archon.sideChoice = 0;
        Archon.firstMoveChoice = 0;
        Archon.difficultyChoice = 0;
        Archon.musicPlayer = null;
        Archon.currentMusicId = 0;
        Archon.musicTimerStart = 0L;
        Archon.musicDelay = 0L;
        Archon.musicTimerActive = false;
        Archon.interruptedFlag = false;
        Archon.paused = false;
        Archon.redrawBackground = true;
        Archon.redrawBottom = true;
        Archon.redrawSides = true;
        Archon.shownBefore = false;
        Archon.pendingReset = false;
        keyUp = -1;
        keyDown = -2;
        keyLeft = -3;
        keyRight = -4;
        keyFire = -5;
        keySoftLeft = -6;
        keySoftRight = -7;
        spriteRects = new int[18][4];
        Archon.lastLabel = null;
        Archon.lastLabelWidth = 0;
        Archon.labelY = 3;
    }
}
