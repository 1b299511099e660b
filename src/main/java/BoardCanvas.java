import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * All game state is static and the constructor rewrites the shared tables and the offscreen image,
 * so a second BoardCanvas would overwrite the first one's state rather than run alongside it.
 */
public final class BoardCanvas extends Canvas implements Runnable {

    static boolean paused = false;
    static int moveCount = 0;
    static boolean soundOn = false;
    private static long lastFrameTime;
    private static long frameDelay;
    private static int moveTotal = 0;
    private static int pieceMargin = 25;
    private static int boardOriginX;
    private static int boardOriginY;
    private static int cellRowLow;
    private static int cellColLow;
    private static int cellRowHigh;
    private static int cellColHigh;
    static StringBuffer message = new StringBuffer(64);
    static boolean playerTurn;
    static boolean animating;
    static boolean drawn;
    static boolean aiThinking = false;
    static boolean moveAllowed = true;
    static boolean selected;
    static boolean pendingAction2;
    static boolean hideMarks;
    static boolean kingInCheck;
    static boolean animating2;
    static boolean flashing2;
    static boolean humanPromotes;
    static boolean gameEnded;
    static boolean inHelp;
    static boolean boardChanged;
    static boolean cancelRequested;
    static boolean boardLocked;
    static boolean bishopMode;
    static boolean knightMode;
    static boolean rebuilding;
    static boolean pawnMode;
    static boolean castleMode;
    static boolean flashing;
    static boolean dirty;
    private static boolean holdFlag;
    private static boolean pendingKnight;
    private static boolean castlingInProgress;
    static int counterA;
    static int counterB;
    static int boardX = 7;
    static int boardY = 7;
    static int cellWidth = 18;
    static int cellHeight = 18;
    /**
     * These are static fields reached through a null-typed expression; Java resolves them at
     * compile time, so nothing is dereferenced and no NullPointerException is thrown. They must
     * stay declared after boardX, boardY, cellWidth and cellHeight, or they would read 0. Here 7 +
     * 18 * 9 = 169.
     */
    private static int boardRight = ((BoardCanvas) null).boardX + ((BoardCanvas) null).cellWidth * 9;
    private static int boardBottom = ((BoardCanvas) null).boardY + ((BoardCanvas) null).cellHeight * 9;
    static byte cursorCol;
    static byte cursorCol2;
    static byte cursorRow = 0;
    static byte cursorCol3 = 0;
    private static int fromCol;
    private static int fromCol2;
    private static int moveToRow;
    private static int moveToCol;
    private static int goalCol;
    private static int goalRow;
    static int whiteScore;
    static int blackScore;
    static int drawMode;
    private byte capturedPiece;
    private int capturedPieceValue;
    private static byte savedPieceA;
    private static byte savedPieceB;
    private int curX;
    private int savedX;
    private int curY;
    private int savedY;
    private int facing;
    static int delayTicks;
    private static int rowOffset;
    private byte heldPieceB;
    private byte heldPieceC;
    static boolean inputLocked = false;
    private static int fadeLevel2 = 125;
    static int redScore;
    static int goalX;
    static int goalY;
    static int pieceRows;
    static int pieceCols;
    static int pieceTotal;
    static int bonusX;
    static int bonusY;
    static int enemyX;
    static int enemyY;
    static int enemyDy;
    static int enemyDx;
    static int shotFrames;
    static int damageDealt;
    static int aiTimer;
    static int dropDelay;
    static int dstX;
    static int dstY;
    static int barRightX;
    static int barRightPos;
    static int dstSize;
    static int moveX;
    static int moveY;
    static int lastX;
    static int lastY;
    static int pairA;
    static int pairB;
    static int leapCounter;
    static byte bonusA;
    static byte lastPieceB;
    static byte homeCol;
    static byte homeRow;
    static byte swapRowB;
    static byte swapColB;
    static byte secondTargetRow;
    static byte secondTargetCol;
    static byte bestPiece;
    static byte pieceDst;
    static byte selCol;
    static byte selRow;
    static byte kingMoveRow;
    static byte kingMoveCol;
    static byte swapRowA;
    static byte swapColA;
    static int currentSide = 0;
    static int aiLevel = 0;
    static int dstSlot;
    static int idleTicks = 0;
    static final String[] labels = new String[StringTable.keys.length];
    private static byte[][] grid1;
    private static byte[][] grid2;
    private static byte[][] grid3;
    private static byte[][] grid4;
    private static byte[][] grid5;
    static int fontSize;
    private static boolean flashingB;
    private static boolean readyFlag;
    static Graphics backBuffer;
    static boolean useBrightColor;
    private static boolean drawing;
    private static int cursorX;
    private static int cursorY;
    private static Cursor effects;
    private static byte[] pieceIds;
    private static int[] pieceX;
    private static int[] pieceY;
    private static int pieceCount;
    private static int bestFromRow;
    private static int bestFromCol;
    private static int bestToRow;
    private static int bestToCol;
    private static int stepCount;
    private static int spriteHeight;
    private static int lastFromPiece;
    private static int lastToPiece;
    private static int pendingFromCol;
    private static int pendingFromRow;
    private static int pendingToCol;
    private static int pendingToRow;
    static int counterA2;
    static boolean animFlag1;
    static boolean animFlag2;
    static int lastInput;
    static StringBuffer logBuffer;
    static StringBuffer hudBuffer;
    static boolean dirtyLines;
    public Archon archon;
    static final int[] dxTable;
    static final int[] dyTable;
    static int boardCols;
    static int boardRows;
    static byte[][] boardPieces;
    static int[][] boardRot;
    static byte[][] boardState;
    static int[][] distance;
    private static byte[][] activeTileGrid;
    private static byte[][] cache2;
    private static byte[][] cache3;
    private static byte[][] cache4;
    private static byte[][] cache5;
    static byte[][] terrain;
    private static long lastTimeMillis;
    private static long blinkStartMillis;
    private static boolean blinking;
    private static int pauseLimit;
    private static int goalCol2;
    private static int goalRow2;
    private static int enemyCol;
    private static int enemyRow;
    private static int pieceCol;
    private static int pieceRow;
    private static int targetX;
    private static int targetY;
    private static long lastThinkTime;
    private static int pendingAction;
    private static int nextAction;
    private static boolean stuck;
    private static int lastPieceX;
    private static int lastPieceY;
    private static int aiMode;
    private static int aggression;
    private static long thinkInterval;
    private static long baseDelay;
    private static long delayJitter;
    private static long currentDelay;
    private static long delayElapsed;
    private static int panelSize;
    static int maxHitsPerType[];
    static byte attackValues[];
    static byte moveRange[];
    static byte moveType[];
    static byte pieceSide[];
    static byte unitSpeed[];
    static int unitRange[];
    static byte unitStep[];
    static int unitMaxEnergy[];
    static byte lineCounterA[];
    static byte blackCaptured[];
    static byte aiPlan[];
    static byte lastPlan[];
    static byte capturedPieces[];
    static Random random;
    private static Thread gameThread;
    static Image tileSheet;
    static Image images[];
    static Sprite sprites[];
    static boolean flipped[];
    boolean hasInitialized;
    static int cursorPixel[];
    private static int selectorSpeed;
    private static long lastAdvanceTime;
    private static boolean advancePending;
    static boolean pieceSelected;
    static int hintCount;
    private static int[][] scoreTable;
    private static int[][] distanceGrid;
    private static int[] ownRows;
    private static int[] ownCols;
    private static int[] enemyRowsList;
    private static int[] enemyColsList;
    private static int ownCount;
    private static int enemyCount;
    private static int materialDiff;
    private static boolean endgameMode;
    private static boolean hardMode;
    private static boolean hasPanel;
    private static byte[] candidateRows;
    private static byte[] candidateCols;
    private static int candidateCount;
    private static byte[] bestRow;
    private static byte[] bestCol;
    private static byte[] bestTargetRow;
    private static byte[] bestTargetCol;
    private static byte[] bestScores;
    private static int offsetA;
    static byte kingRow = -1;
    static byte kingCol = -1;
    static byte enemyKingRow = -1;
    static byte enemyKingCol = -1;
    private static int flashFramesB;
    private static int flashFramesA;
    static byte toggle = 0;
    private static boolean[][] visited;
    private static int visitCount;
    private static long recordTime;
    private static RecordStore recordStore;
    static Image offscreenImage;
    static int offsetX;
    static int offsetY;
    boolean wasHidden;

    static {
        // One buffer is reused for every label and emptied after each one, so each label holds
        // only the lookup(170) prefix plus its own key's text, with nothing carried over from
        // earlier labels.
        StringBuffer stringbuffer = new StringBuffer(24);
        for (int j = 0; j < labels.length; j++) {
            stringbuffer.append(StringTable.lookup(170));
            stringbuffer.append(StringTable.lookup(StringTable.keys[j]));
            labels[j] = stringbuffer.toString();
            stringbuffer.delete(0, stringbuffer.length());
        }

        // These 9 x 9 sizes are literals and do not follow boardCols and boardRows, so changing
        // the board size means changing each of them too.
        grid1 = new byte[9][9];
        grid2 = new byte[9][9];
        grid3 = new byte[9][9];
        grid4 = new byte[9][9];
        grid5 = new byte[9][9];
        fontSize = 20;
        flashingB = false;
        readyFlag = false;
        backBuffer = null;
        useBrightColor = false;
        drawing = false;
        cursorX = -1;
        cursorY = -1;
        effects = new Cursor(0, 3, 21, 0, 0, 0);
        pieceIds = new byte[32];
        pieceX = new int[32];
        pieceY = new int[32];
        pieceCount = 0;
        bestFromRow = -1;
        bestFromCol = -1;
        bestToRow = -1;
        bestToCol = -1;
        stepCount = 0;
        lastFromPiece = 20;
        lastToPiece = 20;
        counterA2 = 0;
        animFlag1 = false;
        animFlag2 = false;
        lastInput = 0;
        logBuffer = new StringBuffer(64);
        hudBuffer = new StringBuffer(64);
        dirtyLines = false;
        dxTable = (new int[]{
                0, 4, 4, 4, 8
        });
        dyTable = (new int[]{
                4, 0, 4, 8, 4
        });
        boardCols = 9;
        boardRows = 9;
        boardPieces = new byte[9][9];
        boardRot = new int[9][9];
        boardState = new byte[9][9];
        distance = new int[9][9];
        lastTimeMillis = 0L;
        blinkStartMillis = 0L;
        blinking = false;
        pauseLimit = 5;
        lastThinkTime = 0L;
        pendingAction = 20;
        nextAction = 20;
        stuck = true;
        lastPieceX = 0;
        lastPieceY = 0;
        aiMode = 0;
        aggression = 10;
        thinkInterval = 300L;
        baseDelay = 2000L;
        delayJitter = 1000L;
        currentDelay = baseDelay;
        delayElapsed = 0L;
        panelSize = 20;
        maxHitsPerType = new int[21];
        attackValues = new byte[21];
        moveRange = new byte[21];
        moveType = new byte[21];
        pieceSide = new byte[21];
        unitSpeed = new byte[21];
        unitRange = new int[21];
        unitStep = new byte[21];
        unitMaxEnergy = new int[21];
        lineCounterA = new byte[7];
        blackCaptured = new byte[7];
        // Every slot starts at 20, the same value pieceSide gives to indexes 9 and 20, which
        // belong to neither side.
        capturedPieces = new byte[]{20, 20, 20, 20, 20, 20};
        // Seeded from the clock, so each run gets a different sequence.
        random = new Random(System.currentTimeMillis());
        gameThread = null;
        images = new Image[19];
        sprites = new Sprite[19];
        // One entry per image slot, so this must stay the same length as images and sprites (19).
        flipped = new boolean[]{false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false};
        cursorPixel = new int[]{0, 0, 0, 0};
        selectorSpeed = 5;
        lastAdvanceTime = 0L;
        advancePending = false;
        pieceSelected = false;
        hintCount = 12;
        // The table is mirror-symmetric left to right and top to bottom: row 0 equals row 8, and
        // each row reads the same both ways. A square and its reflection therefore always get the
        // same score.
        scoreTable = new int[][]{{40, 39, 40, 41, 45, 41, 40, 39, 40}, {38, 40, 40, 41, 42, 41, 40, 40, 38},
                {40, 40, 40, 41, 42, 41, 40, 40, 40}, {40, 40, 41, 41, 42, 41, 41, 40, 40},
                {46, 40, 40, 41, 45, 41, 40, 40, 46}, {40, 40, 41, 41, 42, 41, 41, 40, 40},
                {40, 40, 40, 41, 42, 41, 40, 40, 40}, {38, 40, 40, 41, 42, 41, 40, 40, 38},
                {40, 39, 40, 41, 45, 41, 40, 39, 40}};
        distanceGrid = new int[9][9];
        ownRows = new int[18];
        ownCols = new int[18];
        enemyRowsList = new int[18];
        enemyColsList = new int[18];
        ownCount = 0;
        enemyCount = 0;
        materialDiff = 0;
        endgameMode = false;
        hardMode = false;
        hasPanel = false;
        candidateRows = new byte[5];
        candidateCols = new byte[5];
        candidateCount = 0;
        bestRow = new byte[16];
        bestCol = new byte[16];
        bestTargetRow = new byte[16];
        bestTargetCol = new byte[16];
        bestScores = new byte[16];
        offsetA = 0;
        flashFramesB = 0;
        flashFramesA = 0;
        // All 81 cells are set to true in the constructor, not here.
        visited = new boolean[9][9];
        visitCount = 0;
        recordTime = 0L;
    }

    public BoardCanvas(Archon archon) {
        int[] area = {0, 0, 9, 9};
        hasInitialized = false;
        wasHidden = false;

        setFullScreenMode(true);
        this.archon = archon;
        offscreenImage = Image.createImage(Archon.screenWidth, Archon.screenHeight);
        backBuffer = offscreenImage.getGraphics();
        // setFullScreenMode runs first so that getWidth and getHeight measure the full screen. The
        // image is centred, for example (240 - 176) / 2 = 32. If the canvas is smaller than the
        // image, the offset is negative.
        offsetX = (getWidth() - offscreenImage.getWidth()) / 2;
        offsetY = (getHeight() - offscreenImage.getHeight()) / 2;
        spriteHeight = cellHeight;
        cache3 = new byte[boardCols][boardRows];
        cache4 = new byte[boardCols][boardRows];
        cache5 = new byte[boardCols][boardRows];
        terrain = new byte[boardCols][boardRows];
        counterA = Archon.screenWidth;
        counterB = Archon.screenHeight;
        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < 9; x++) {
                visited[y][x] = true;
            }
        }

        loadSprites();

        // Indexes 9, 19 and 20 are never set and stay 0, matching the slots with no image or side.
        maxHitsPerType[0] = 50;
        maxHitsPerType[1] = 150;
        maxHitsPerType[2] = 150;
        maxHitsPerType[3] = 80;
        maxHitsPerType[4] = 120;
        maxHitsPerType[5] = 50;
        maxHitsPerType[6] = 90;
        maxHitsPerType[7] = 100;
        maxHitsPerType[18] = 140;
        maxHitsPerType[10] = 80;
        maxHitsPerType[11] = 60;
        maxHitsPerType[12] = 170;
        maxHitsPerType[13] = 50;
        maxHitsPerType[14] = 80;
        maxHitsPerType[15] = 140;
        maxHitsPerType[16] = 100;
        maxHitsPerType[17] = 100;
        maxHitsPerType[8] = 100;

        moveRange[0] = 3;
        moveRange[1] = 4;
        moveRange[2] = 3;
        moveRange[3] = 3;
        moveRange[4] = 5;
        moveRange[5] = 3;
        moveRange[6] = 4;
        moveRange[7] = 3;
        moveRange[18] = 15;
        moveRange[10] = 3;
        moveRange[11] = 3;
        moveRange[12] = 4;
        moveRange[13] = 3;
        moveRange[14] = 3;
        moveRange[15] = 3;
        moveRange[16] = 5;
        moveRange[17] = 3;
        moveRange[8] = 15;
        moveRange[9] = 0;
        moveRange[19] = 0;

        attackValues[0] = 50;
        attackValues[1] = 70;
        attackValues[2] = 100;
        attackValues[3] = 70;
        attackValues[4] = 50;
        attackValues[5] = 50;
        attackValues[6] = 70;
        attackValues[7] = 100;
        attackValues[18] = 60;
        attackValues[10] = 40;
        attackValues[11] = 90;
        attackValues[12] = 110;
        attackValues[13] = 50;
        attackValues[14] = 40;
        attackValues[15] = 100;
        attackValues[16] = 0;
        attackValues[17] = 80;
        attackValues[8] = 90;
        attackValues[9] = 0;
        attackValues[19] = 0;

        // Most ranges are in pixels, scaled by cellWidth, for example 7 * 18 = 126. Types 4 and 10
        // use a fixed 20 that does not scale with cell size.
        unitRange[0] = 7 * cellWidth;
        unitRange[1] = 8 * cellWidth;
        unitRange[2] = 6 * cellWidth;
        unitRange[3] = 7 * cellWidth;
        unitRange[4] = 20;
        unitRange[5] = 1 * cellWidth;
        unitRange[6] = 8 * cellWidth;
        unitRange[7] = 8 * cellWidth;
        unitRange[18] = 7 * cellWidth;
        unitRange[10] = 20;
        unitRange[11] = 8 * cellWidth;
        unitRange[12] = 8 * cellWidth;
        unitRange[13] = 1 * cellWidth;
        unitRange[14] = 7 * cellWidth;
        unitRange[15] = 6 * cellWidth;
        unitRange[16] = 0;
        unitRange[17] = 8 * cellWidth;
        unitRange[8] = 7 * cellWidth;

        moveType[0] = 0;
        moveType[1] = 1;
        moveType[2] = 0;
        moveType[3] = 1;
        moveType[4] = 1;
        moveType[5] = 0;
        moveType[6] = 0;
        moveType[7] = 2;
        moveType[18] = 1;
        moveType[10] = 1;
        moveType[11] = 0;
        moveType[12] = 1;
        moveType[13] = 0;
        moveType[14] = 0;
        moveType[15] = 0;
        moveType[16] = 1;
        moveType[17] = 2;
        moveType[8] = 1;
        moveType[9] = 0;
        moveType[19] = 0;

        // Types 4, 5, 9, 10, 13 and 19 keep a step of 0.
        unitStep[0] = 24;
        unitStep[1] = 30;
        unitStep[2] = 18;
        unitStep[3] = 18;
        unitStep[6] = 39;
        unitStep[7] = 30;
        unitStep[18] = 18;
        unitStep[11] = 39;
        unitStep[12] = 24;
        unitStep[14] = 20;
        unitStep[15] = 16;
        unitStep[16] = 0;
        unitStep[17] = 36;
        unitStep[8] = 30;

        unitMaxEnergy[0] = 40;
        unitMaxEnergy[1] = 45;
        unitMaxEnergy[2] = 50;
        unitMaxEnergy[3] = 40;
        unitMaxEnergy[4] = 50;
        unitMaxEnergy[5] = 20;
        unitMaxEnergy[6] = 30;
        unitMaxEnergy[7] = 40;
        unitMaxEnergy[18] = 50;
        unitMaxEnergy[10] = 50;
        unitMaxEnergy[11] = 30;
        unitMaxEnergy[12] = 60;
        unitMaxEnergy[13] = 20;
        unitMaxEnergy[14] = 40;
        unitMaxEnergy[15] = 50;
        unitMaxEnergy[16] = 0;
        unitMaxEnergy[17] = 40;
        unitMaxEnergy[8] = 30;

        unitSpeed[0] = 8;
        unitSpeed[1] = 8;
        unitSpeed[2] = 6;
        unitSpeed[3] = 8;
        unitSpeed[4] = 8;
        unitSpeed[5] = 8;
        unitSpeed[6] = 8;
        unitSpeed[7] = 8;
        unitSpeed[18] = 8;
        unitSpeed[10] = 8;
        unitSpeed[11] = 8;
        unitSpeed[12] = 8;
        unitSpeed[13] = 8;
        unitSpeed[14] = 8;
        unitSpeed[15] = 6;
        unitSpeed[16] = 8;
        unitSpeed[17] = 8;
        unitSpeed[8] = 8;

        // Every table is scaled down once, in place, so this must run exactly once, after all the
        // literal values are set. With integer division, speed 8 gives 8 / 3 + 1 = 3 and step 24
        // gives 8. Energy is halved, so 40 becomes 20. All these arrays have 21 entries, so the
        // loop over unitSpeed.length covers each of them.
        for (int i = 0; i < unitSpeed.length; i++) {
            unitSpeed[i] = (byte) ((int) (unitSpeed[i] / 3) + 1);
            unitStep[i] = (byte) (unitStep[i] / 3);
            unitMaxEnergy[i] = unitMaxEnergy[i] / 2;
        }

        // Speeds 6 and 8 both come out as 3 after the division. Subtracting 1 here leaves types 15
        // and 2 at 2, so they stay slower than the rest.
        unitSpeed[15] -= 1;
        unitSpeed[2] -= 1;

        // The loop above turned these zero speeds into 1, so they are reset to 0 afterwards.
        // Moving this before the loop would undo it.
        unitSpeed[9] = 0;
        unitSpeed[19] = 0;

        // Indexes 0 to 8 are side 0 and 10 to 19 are side 1. Indexes 9 and 20 get 20, the value
        // used elsewhere in the static setup for empty slots.
        for (int i = 0; i < pieceSide.length; i++) {
            if (i < 9) {
                pieceSide[i] = 0;
            } else if (i > 9 && i < 20) {
                pieceSide[i] = 1;
            } else {
                pieceSide[i] = 20;
            }
        }
        // Frame timing starts when the canvas is built, not when the thread starts.
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Any exception or error, including a missing file, is caught here. Loading stops at the first
     * failure, and every later image and sprite stays null.
     */
    private static void loadSprites() {
        try {
            tileSheet = Image.createImage("/squares.png");

            for (int i = 0; i < images.length; i++) {
                // index 9 has no image
                if (i != 9) {
                    // Indexes 0 to 8 load from the light folder and 10 to 18 from the dark folder,
                    // the same split as pieceSide. File names use the overall index, so the dark
                    // folder starts at 10.png.
                    if (i < 10) {
                        images[i] = Image.createImage("/light/" + i + ".png");
                    } else {
                        images[i] = Image.createImage("/dark/" + i + ".png");
                    }
                    sprites[i] = new Sprite(images[i]);
                }
            }

        } catch (Throwable t) {
        }
    }
}
