import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * All game state is static and the constructor rewrites the shared tables and the offscreen image,
 * so a second BoardCanvas would overwrite the first one's state rather than run alongside it.
 */
public final class BoardCanvas extends Canvas implements Runnable {

    // State in which the pieces are laid out on the board.
    static final int PHASE_COLOR = 445;
    static final int PHASE_PLAYER_ANIM = 0;
    static final int PHASE_AI_ANIM = 1;
    static final int PHASE_PIECE_HIT = 2;
    static final int PHASE_CASTLE = 3;

    static boolean paused = false;
    static int moveCount = 0;
    static boolean soundOn = false;
    // Timing helpers that pace the animations at about 75 ms per frame.
    private static long lastFrameTime;
    private static long frameDelay;
    private static int moveTotal = 0;
    /**
     * Subtracted from each fighter's maximum energy at round start, so a maximum of 100 starts at
     * 75.
     */
    private static int pieceMargin = 25;
    private static int boardOriginX;
    private static int boardOriginY;
    // cells covered by the first fighter, checked for obstacles in pushPlayerFighterOffObstacle()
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
    /**
     * The board starts 7 pixels in and spans nine 18-pixel cells, 162 pixels, on each axis.
     */
    static int boardX = 7;
    static int boardY = 7;
    static int cellWidth = 18;
    static int cellHeight = 18;
    /**
     * Computed once when the class initializes, from the fields declared above: 7 + 18 * 9 = 169.
     * Moving these above boardX or cellWidth would make them read zeros, and later changes to the
     * cell size do not update them.
     */
    private static int boardRight = boardX + cellWidth * 9;
    private static int boardBottom = boardY + cellHeight * 9;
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
    /**
     * Gray level of the frame around the locked-input text. It rises from 125 by 3 per frame and
     * stops at 200, so the fade takes 25 frames.
     */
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
    static int energy;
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
    static final String[] labels = new String[StringTable.typeNameIds.length];
    private static byte[][] grid1;
    private static byte[][] grid2;
    private static byte[][] grid3;
    private static byte[][] grid4;
    private static byte[][] grid5;
    static int fontSize;
    private static boolean flashingB;
    // True while an animation is being played.
    private static boolean readyFlag;
    static Graphics backBuffer;
    static boolean useBrightColor;
    private static boolean drawing;
    // On-board cursor position.
    private static int cursorX;
    private static int cursorY;
    private static ShapeRenderer effects;
    // Pieces shown while the board is laid out.
    private static byte[] pieceIds;
    private static int[] pieceX;
    private static int[] pieceY;
    private static int pieceCount;
    // Cells of the move being animated.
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
    // squares that restore the health of the piece standing on them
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
    /**
     * Cells that must be redrawn this frame. The floor pass clears empty cells and the piece pass
     * clears the rest, except the cursor, home and selected cells.
     */
    // Squares that have to be redrawn.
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
        // only the getString(170) prefix plus its own key's text, with nothing carried over from
        // earlier labels.
        StringBuffer stringbuffer = new StringBuffer(24);
        for (int j = 0; j < labels.length; j++) {
            stringbuffer.append(StringTable.getString(170));
            stringbuffer.append(StringTable.getString(StringTable.typeNameIds[j]));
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
        effects = new ShapeRenderer(0, 3, 21, 0, 0, 0);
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
            unitSpeed[i] = (byte) (unitSpeed[i] / 3 + 1);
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

    final void resetBoard() {
        soundOn = false;
        MenuScreen.revivePickIndex = 0;
        for (int i = 0; i < 6; i++) {
            capturedPieces[i] = 20;
        }
        heldPieceB = 20;
        heldPieceC = 20;
        holdFlag = false;
        bishopMode = false;
        castlingInProgress = false;
        flashing = false;
        dirty = false;
        rebuilding = false;
        knightMode = false;
        pawnMode = false;
        boardChanged = false;
        flashing2 = false;
        pendingKnight = false;
        castleMode = false;
        flashingB = false;
        selected = false;
        animating2 = false;
        kingInCheck = false;
        hideMarks = false;
        moveAllowed = true;
        pendingAction2 = false;
        drawn = true;
        flashing2 = false;
        boardChanged = false;
        cancelRequested = false;
        humanPromotes = false;
        inHelp = false;
        gameEnded = false;
        boardLocked = false;
        homeCol = -1;
        homeRow = -1;
        selCol = -1;
        selRow = -1;
        bonusA = 20;
        bestPiece = 20;
        bonusX = 0;
        bonusY = 0;
        moveX = 0;
        moveY = 0;
        // This parks the marker one cell above and left of the origin, so it is not visible until
        // set.
        enemyX = enemyY = -cellWidth;
        enemyDx = 0;
        enemyDy = 0;
        // This parks the marker past the right edge of the screen, so it is not visible until set.
        lastX = lastY = counterA + cellWidth;
        pairB = 0;
        pairA = 0;

        if (aiLevel == currentSide) {
            playerTurn = true;
        } else {
            playerTurn = false;
        }

        if (currentSide == 0) {
            dstSlot = 1;
            lastPlan = lineCounterA;
            aiPlan = blackCaptured;
        } else {
            dstSlot = 0;
            lastPlan = blackCaptured;
            aiPlan = lineCounterA;
        }

        int sign;
        // One random sign is used for every shifting square. All of them start together at 1 or -1
        // and stay in step through the cycle.
        if (random.nextInt() < 0) {
            sign = 1;
        } else {
            sign = -1;
        }

        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                boardPieces[row][col] = 20;
                boardRot[row][col] = 0;
                // Every square starts as a shifting square. The fixed ±7 squares are written over
                // it afterwards.
                boardState[row][col] = (byte) sign;
                grid3[row][col] = 7;
                grid4[row][col] = -7;
                grid5[row][col] = -1;
            }
        }

        boardState[8][7] = -7;
        boardState[8][4] = -7;
        boardState[8][1] = -7;
        boardState[7][8] = -7;
        boardState[7][5] = -7;
        boardState[7][3] = -7;
        boardState[7][0] = -7;
        boardState[6][6] = -7;
        boardState[6][2] = -7;
        boardState[5][7] = -7;
        boardState[5][5] = -7;
        boardState[5][3] = -7;
        boardState[5][1] = -7;
        boardState[3][6] = -7;
        boardState[3][2] = -7;
        boardState[2][8] = -7;
        boardState[2][5] = -7;
        boardState[2][3] = -7;
        boardState[2][0] = -7;
        boardState[1][7] = -7;
        boardState[1][1] = -7;
        boardState[0][8] = -7;
        boardState[0][6] = -7;
        boardState[0][2] = -7;
        boardState[0][0] = -7;

        boardState[0][7] = 7;
        boardState[0][4] = 7;
        boardState[0][1] = 7;
        boardState[1][8] = 7;
        boardState[1][5] = 7;
        boardState[1][3] = 7;
        boardState[1][0] = 7;
        boardState[2][6] = 7;
        boardState[2][2] = 7;
        boardState[3][7] = 7;
        boardState[3][5] = 7;
        boardState[3][3] = 7;
        boardState[3][1] = 7;
        boardState[5][6] = 7;
        boardState[5][2] = 7;
        boardState[6][8] = 7;
        boardState[6][5] = 7;
        boardState[6][3] = 7;
        boardState[6][0] = 7;
        boardState[7][7] = 7;
        boardState[7][1] = 7;
        boardState[8][8] = 7;
        boardState[8][6] = 7;
        boardState[8][2] = 7;
        boardState[8][0] = 7;

        boardPieces[0][0] = 3;
        boardPieces[1][0] = 0;
        boardPieces[0][1] = 2;
        boardPieces[1][1] = 5;
        boardPieces[0][2] = 6;
        boardPieces[1][2] = 5;
        boardPieces[0][3] = 1;
        boardPieces[1][3] = 5;
        boardPieces[0][4] = 7;
        boardPieces[1][4] = 5;
        boardPieces[0][5] = 4;
        boardPieces[1][5] = 5;
        boardPieces[0][6] = 6;
        boardPieces[1][6] = 5;
        boardPieces[0][7] = 2;
        boardPieces[1][7] = 5;
        boardPieces[0][8] = 3;
        boardPieces[1][8] = 0;

        boardPieces[8][0] = 10;
        boardPieces[7][0] = 14;
        boardPieces[8][1] = 15;
        boardPieces[7][1] = 13;
        boardPieces[8][2] = 11;
        boardPieces[7][2] = 13;
        boardPieces[8][3] = 16;
        boardPieces[7][3] = 13;
        boardPieces[8][4] = 17;
        boardPieces[7][4] = 13;
        boardPieces[8][5] = 12;
        boardPieces[7][5] = 13;
        boardPieces[8][6] = 11;
        boardPieces[7][6] = 13;
        boardPieces[8][7] = 15;
        boardPieces[7][7] = 13;
        boardPieces[8][8] = 10;
        boardPieces[7][8] = 14;

        // Health is filled from the placed pieces, so this must follow the placement above. Codes
        // below 10 fill rows 0 and 1, and codes 10 to 17 fill rows 7 and 8.
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                if (boardPieces[row][col] != 20) {
                    boardRot[row][col] = maxHitsPerType[boardPieces[row][col]];
                }
            }
        }

        if (currentSide == 0) {
            enemyKingRow = 0;
            kingRow = 8;
        } else {
            enemyKingRow = 8;
            kingRow = 0;
        }

        enemyKingCol = 4;
        kingCol = 4;
        cursorCol2 = 4;
        cursorCol3 = 4;

        if (currentSide == 0) {
            cursorCol = 0;
            cursorRow = 0;
        } else {
            cursorCol = 8;
            cursorRow = 8;
        }

        cursorPixel[0] = cursorCol * cellWidth;
        cursorPixel[1] = cursorCol2 * cellWidth;

        // A choiceCounter outside 0 to 2 leaves the previous game's AI settings in place.
        if (Archon.difficultyChoice == 2) {
            pauseLimit = 7;
            aggression = 5;
            thinkInterval = 600L;
        } else if (Archon.difficultyChoice == 0) {
            pauseLimit = 5;
            aggression = 10;
            thinkInterval = 300L;
        } else if (Archon.difficultyChoice == 1) {
            pauseLimit = 3;
            aggression = 20;
            thinkInterval = 25L;
        }

        // The loop index is a byte, so lineCounterA can hold at most 127 entries, and blackCaptured must be
        // at least as long. Unless choiceCounter is 2, only entry 4 of the opponent's list is set to
        // 20. With 2, the opponent's whole list is set to 20.
        for (byte piece = 0; piece < lineCounterA.length; piece++) {
            if (Archon.difficultyChoice != 2) {
                if (currentSide != 0) {
                    if (piece == 4) {
                        lineCounterA[piece] = 20;
                    } else {
                        lineCounterA[piece] = piece;
                    }
                    blackCaptured[piece] = piece;
                } else {
                    if (piece == 4) {
                        blackCaptured[piece] = 20;
                    } else {
                        blackCaptured[piece] = piece;
                    }
                    lineCounterA[piece] = piece;
                }
            } else if (Archon.difficultyChoice == 2 && dstSlot == 0) {
                lineCounterA[piece] = 20;
                blackCaptured[piece] = piece;
            } else if (Archon.difficultyChoice == 2 && dstSlot == 1) {
                blackCaptured[piece] = 20;
                lineCounterA[piece] = piece;
            }
        }

        moveCount = 0;
        hintCount = 12;
        pieceSelected = false;
        // This keeps paused at !playerTurn so renderScene does not read the new game as a turn
        // change and call endTurn at once.
        paused = !playerTurn;
        counterA2 = 0;

        // All 16 effect slots are emptied with code 20 and parked one cell off the top-left
        // corner.
        for (int i = 0; i < 16; i++) {
            pieceIds[i] = 20;
            pieceX[i] = -cellWidth;
            pieceY[i] = -cellHeight;
        }

        fontSize = PHASE_COLOR;
    }

    /**
     * This starts a new round on the current board. Pieces, health, shades, cursor, piece lists
     * and moveCount are kept. Only the turn flags, AI settings, king positions and terrain arrays
     * are reset.
     */
    final void resetRound() {
        soundOn = false;
        heldPieceB = 20;
        heldPieceC = 20;
        flashingB = false;
        selected = false;
        animating2 = false;
        kingInCheck = false;
        hideMarks = false;
        moveAllowed = true;
        pendingAction2 = false;
        drawn = true;
        flashing2 = false;
        boardChanged = false;
        cancelRequested = false;
        humanPromotes = false;
        boardLocked = false;
        gameEnded = false;
        inHelp = false;
        bonusX = 0;
        bonusY = 0;
        moveX = 0;
        moveY = 0;
        enemyX = enemyY = -cellWidth;
        enemyDx = 0;
        enemyDy = 0;
        lastX = lastY = counterA + cellWidth;
        pairB = 0;
        pairA = 0;

        if (currentSide == 0) {
            dstSlot = 1;
            lastPlan = lineCounterA;
            aiPlan = blackCaptured;
        } else {
            dstSlot = 0;
            lastPlan = blackCaptured;
            aiPlan = lineCounterA;
        }

        cursorPixel[0] = cursorCol * cellWidth;
        cursorPixel[1] = cursorCol2 * cellWidth;

        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                grid3[row][col] = 7;
                grid4[row][col] = -7;
                grid5[row][col] = -1;
            }
        }

        if (Archon.difficultyChoice == 2) {
            pauseLimit = 7;
            aggression = 5;
            thinkInterval = 600L;
        } else if (Archon.difficultyChoice == 0) {
            pauseLimit = 5;
            aggression = 10;
            thinkInterval = 300L;
        } else if (Archon.difficultyChoice == 1) {
            pauseLimit = 3;
            aggression = 20;
            thinkInterval = 25L;
        }

        if (currentSide == 0) {
            enemyKingRow = 0;
            kingRow = 8;
        } else {
            enemyKingRow = 8;
            kingRow = 0;
        }

        enemyKingCol = 4;
        kingCol = 4;

        // As in resetBoard, this keeps renderScene from taking the restart as a turn change.
        paused = !playerTurn;
    }

    /**
     * serviceRepaints blocks until the pending paint has finished, so the frame is on screen when
     * this returns. Any error is dropped.
     */
    final void repaintNow() {
        try {
            repaint();
            serviceRepaints();
        } catch (Throwable ignored) {
        }
    }

    public final synchronized void paint(Graphics graphics) {
        if (wasHidden) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            Archon.mediumFont.drawTextById(graphics, 96, (getWidth() - Archon.mediumFont.textWidthById(96)) >> 1,
                    (counterB - Archon.mediumFont.lineHeight) >> 1);
            return;
        }

        try {
            tick();
            graphics.setColor(8682355);
            // The 999 clip and fill cover any screen size before the buffered frame is copied on
            // top.
            graphics.setClip(0, 0, 999, 999);
            graphics.fillRect(0, 0, 999, 999);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so offsetX and offsetY give the top-left
            // corner of the buffered frame.
            graphics.drawImage(offscreenImage, offsetX, offsetY, 20);
        } catch (Throwable ignored) {
        }
    }

    private void tick() {
        try {
            if (Archon.currentScreen == 1) {
                if (!inputLocked) {
                    // moveTotal alternates between 0 and 1, so drawMode advances every second
                    // frame through 0 to 3. useBrightColor therefore flips every eighth frame. Nothing
                    // advances while input is locked.
                    moveTotal++;
                }

                if (moveTotal > 1) {
                    moveTotal = 0;
                }

                if (moveTotal == 1 && !inputLocked) {
                    drawMode++;
                    if (drawMode > 3) {
                        drawMode = 0;
                        useBrightColor = !useBrightColor;
                    }
                }

                if (!drawing) {
                    renderScene(backBuffer);
                }
            } else {
                Archon.menuScreen.paint(backBuffer);
            }

            // This counts frames drawn in the current one-second window. The count is cleared once
            // more than 1000 ms have passed.
            visitCount++;

            if (System.currentTimeMillis() - recordTime > 1000L) {
                visitCount = 0;
                recordTime = System.currentTimeMillis();
            }

            drawing = false;
        } catch (Throwable ignored) {
        }
    }

    private void renderScene(Graphics graphics) {
        try {
            drawing = true;

            // the turn has changed since the last frame
            if (paused == playerTurn) {
                // paused is kept equal to !playerTurn, so a flip of playerTurn makes the two equal
                // exactly once. Restoring it here means endTurn runs once per change.
                paused = !playerTurn;
                endTurn();
            }

            // Redrawing the background or entering state 0 or 1 marks all 81 squares for a
            // repaint.
            if (Archon.redrawBackground || fontSize == 1 || fontSize == 0) {
                for (int row = 0; row < 9; row++) {
                    for (int col = 0; col < 9; col++) {
                        visited[row][col] = true;
                    }
                }
            }

            if (hideMarks) {
                Archon.redrawBackground = true;
            }

            Archon.drawFrame(graphics);

            // The haze frame is drawn around the board while the other side is to move and no
            // overlay is up. In state PHASE_COLOR it is always drawn.
            if (!playerTurn && !hideMarks && !boardLocked && !gameEnded && !inHelp && fontSize != 677 || fontSize == PHASE_COLOR) {
                Archon.tileImage(graphics, Archon.hazeImage, 0, 0, counterA, 6);
                Archon.tileImage(graphics, Archon.hazeImage, 0, 6, 6, 164);
                Archon.tileImage(graphics, Archon.hazeImage, 170, 6, 6, 164);
                Archon.tileImage(graphics, Archon.hazeImage, 0, 170, 176, 50);
            }

            if (moveAllowed) {
                drawBoard(graphics);

                if (fontSize != PHASE_COLOR && !animFlag2) {
                    drawBoardPieces(graphics);
                    drawInfoBar(graphics);
                } else if (fontSize == PHASE_COLOR) {
                    drawPieces();
                }

                if (!boardLocked && !gameEnded && !inHelp || Archon.currentScreen != 1) {
                    if (!playerTurn && !kingInCheck && fontSize == 20) {
                        if (animating2) {
                            animatePiece(graphics);
                            return;
                        }
                        playComputerTurn();
                        return;
                    }

                    if (animating2) {
                        animatePiece(graphics);
                    } else if (kingInCheck) {
                        // Here the first board index is the horizontal position. Pixel x comes
                        // from fromCol, just as cursorPixel[0] comes from cursorCol.
                        int pieceX = boardX + fromCol * cellWidth;
                        int pieceY = boardY + fromCol2 * cellHeight;

                        drawSquareShade(graphics, boardState[fromCol][fromCol2], pieceX, pieceY);
                        drawCursor(graphics);

                        // Codes below 10 belong to the side on rows 0 and 1 and use tile variant
                        // 5. Higher codes use variant 2.
                        if (boardPieces[fromCol][fromCol2] < 10) {
                            drawTile(graphics, boardPieces[fromCol][fromCol2], pieceX, pieceY, 5, drawMode);
                        } else {
                            drawTile(graphics, boardPieces[fromCol][fromCol2], pieceX, pieceY, 2, drawMode);
                        }
                    }
                } else {
                    // Once the board is locked, the game has ended or help is open on the board
                    // screen, the state is moved to 717 instead of handling moves.
                    fontSize = 717;
                }

                graphics.setClip(0, 0, counterA, counterB);

                if (playerTurn && fontSize == 20) {
                    Archon.drawLeftSoftLabel(graphics, 3);
                    Archon.drawRightSoftLabel(graphics, 1);
                }
            } else if (hideMarks) {
                if (!inputLocked) {
                    damageDealt++;
                    energy++;

                    // Energy past 9999 drops to one above that type's limit. The counter never
                    // overflows, yet it stays over the limit.
                    if (damageDealt > 9999) {
                        damageDealt = unitMaxEnergy[lastPieceB] + 1;
                    }

                    if (energy > 9999) {
                        energy = unitMaxEnergy[pieceDst] + 1;
                    }
                }

                renderBattle(graphics);
            }

            if (pendingAction2 && !playerTurn) {
                drawBoard(graphics);
                drawBoardPieces(graphics);
                drawInfoBar(graphics);
                playComputerTurn();
            }
        } catch (Throwable ignored) {
        }
    }

    private void endTurn() {
        if (!playerTurn) {
            moveCount++;
        }

        // The shade cycle advances only when the turn passes to the side that started. That is
        // once per full round, not once per move.
        if (playerTurn && aiLevel == currentSide || !playerTurn && aiLevel == dstSlot) {
            advanceBoardStates();
        }

        // The stored pair is written once and then set back to 20, so it is not applied again on
        // the next turn.
        if (heldPieceB != 20 && heldPieceC != 20) {
            moveType[boardPieces[bestToRow][bestToCol]] = heldPieceB;
            moveRange[boardPieces[bestToRow][bestToCol]] = heldPieceC;
            heldPieceB = 20;
            heldPieceC = 20;
        }

        showMessageById(0);
        setSubtitleById(0);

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

        // moveCount grows only when the turn goes to the non-player side. From the sixth such turn
        // on, counterA2 is 99.
        if (moveCount > 5) {
            counterA2 = 99;
        }

        updateHealth();

        if (pieceSelected) {
            hintCount--;
        }

        checkWinner(20);

        // Before the first player turn, the saved cursor takes the current position, so the
        // restore below leaves the cursor where it is.
        if (!soundOn) {
            cursorRow = cursorCol;
            cursorCol3 = cursorCol2;
        }

        cursorCol = cursorRow;
        cursorCol2 = cursorCol3;

        if (playerTurn) {
            soundOn = true;
            Archon.gameInProgress = true;
            saveGame();
        }

        Archon.redrawBackground = true;
    }

    private static void resolveFight() {
        int attackerPower = attackValues[lastPieceB];
        int defenderPower = attackValues[pieceDst];

        // Types 13 and 5 have their power halved for the odds only. The damage loops below still
        // use the full attack value. This is integer division, so 7 becomes 3.
        if (lastPieceB == 13 || lastPieceB == 5) {
            attackerPower /= 2;
        }

        if (pieceDst == 13 || pieceDst == 5) {
            defenderPower /= 2;
        }

        int attackerLeft = redScore;
        int defenderLeft = aiTimer;

        // the odds of winning grow with remaining health and attack power
        if ((Math.abs(random.nextInt()) % ((attackerLeft * attackerLeft) + (attackerPower * attackerPower)
                + (defenderLeft * defenderLeft + defenderPower * defenderPower)))
                < ((attackerLeft * attackerLeft) + (attackerPower * attackerPower))) {

            // This runs until the defender is at or below zero, so the attacker type's attack
            // value must be positive or the loop never ends. The winner can be hurt too. On a 1 in
            // 4 draw, types 10 and 4 hit back for a fifth of their attack, which is 0 below 5.
            // Other types hit back in full about half of the time. The attacker's health may also
            // end at or below zero.
            while (aiTimer > 0) {
                aiTimer -= attackValues[lastPieceB];

                if (Math.abs(random.nextInt()) % 4 == 0) {
                    if (pieceDst == 10 || pieceDst == 4) {
                        redScore -= attackValues[pieceDst] / 5;
                    } else if (random.nextInt() < 0) {
                        redScore -= attackValues[pieceDst];
                    }
                }
            }

        } else {

            // This mirrors the loop above with the roles swapped, so the same rules apply.
            while (redScore > 0) {
                redScore -= attackValues[pieceDst];

                if (Math.abs(random.nextInt()) % 4 == 0) {
                    if (lastPieceB == 10 || lastPieceB == 4) {
                        aiTimer -= attackValues[lastPieceB] / 5;
                    } else if (random.nextInt() < 0) {
                        aiTimer -= attackValues[lastPieceB];
                    }
                }
            }
        }

        applyBattleResult();
    }

    private static void updateHealth() {
        for (int i = 0; i < dxTable.length; i++) {
            if (boardPieces[dxTable[i]][dyTable[i]] != 20) {
                if (boardRot[dxTable[i]][dyTable[i]] < maxHitsPerType[boardPieces[dxTable[i]][dyTable[i]]]) {
                    // A power square restores a quarter of maximum health, capped at the maximum.
                    // Because of integer division, a maximum of 18 gives 4 per call.
                    boardRot[dxTable[i]][dyTable[i]] += maxHitsPerType[boardPieces[dxTable[i]][dyTable[i]]] / 4;
                    if (boardRot[dxTable[i]][dyTable[i]] > maxHitsPerType[boardPieces[dxTable[i]][dyTable[i]]]) {
                        boardRot[dxTable[i]][dyTable[i]] = maxHitsPerType[boardPieces[dxTable[i]][dyTable[i]]];
                    }
                }
            }
        }

        // pieces standing on a square of their own shade recover health
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                // Empty squares hold 20, so pieceSide needs an entry at index 20. A side-1 piece
                // heals on a negative shade and a side-0 piece on a positive one. The gain is five
                // per shade step, capped at the maximum: 35 on a ±7 square, 5 on ±1.
                if (pieceSide[boardPieces[row][col]] == 1 && boardState[row][col] < 0
                        || pieceSide[boardPieces[row][col]] == 0 && boardState[row][col] > 0) {
                    boardRot[row][col] = Math.min(maxHitsPerType[boardPieces[row][col]],
                            boardRot[row][col] + Math.abs(boardState[row][col]) * 5);
                }
            }
        }
    }

    // moves every shifting square one step through its shade cycle
    private void advanceBoardStates() {
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                // The cycle has twelve steps: 1, 3, 5, 6, 4, 2, -1, -3, -5, -6, -4, -2, then back
                // to 1. A square therefore spends six steps positive and six negative. Values ±7
                // and any others are outside the cycle and stay fixed.
                switch (boardState[row][col]) {
                    case -6:
                        boardState[row][col] = -4;
                        break;
                    case -5:
                        boardState[row][col] = -6;
                        break;
                    case -4:
                        boardState[row][col] = -2;
                        break;
                    case -3:
                        boardState[row][col] = -5;
                        break;
                    case -2:
                        boardState[row][col] = 1;
                        break;
                    case -1:
                        boardState[row][col] = -3;
                        break;
                    case 1:
                        boardState[row][col] = 3;
                        break;
                    case 2:
                        boardState[row][col] = -1;
                        break;
                    case 3:
                        boardState[row][col] = 5;
                        break;
                    case 4:
                        boardState[row][col] = 2;
                        break;
                    case 5:
                        boardState[row][col] = 6;
                        break;
                    case 6:
                        boardState[row][col] = 4;
                        break;
                    default:
                        break;
                }
            }
        }

        releaseImprisonedPiece();
    }

    private static void releaseImprisonedPiece() {
        // Only the centre square at the peak of its cycle matters. At -6 it clears the marks of
        // side 1, and at 6 those of side 0. The else-if chain clears at most one pair per call.
        if (boardState[4][4] != 6 && boardState[4][4] != -6) {
            return;
        }

        if (dstSlot == 1 && selCol > -1 && selRow > -1 && boardState[4][4] == -6) {
            selCol = -1;
            selRow = -1;
        } else if (currentSide == 1 && homeCol > -1 && homeRow > -1 && boardState[4][4] == -6) {
            homeCol = -1;
            homeRow = -1;
        } else if (dstSlot == 0 && selCol > -1 && selRow > -1 && boardState[4][4] == 6) {
            selCol = -1;
            selRow = -1;
        } else if (currentSide == 0 && homeCol > -1 && homeRow > -1 && boardState[4][4] == 6) {
            homeCol = -1;
            homeRow = -1;
        }
    }

	/**
	 * Battle screen between two pieces on a terrain grid, plus the board end rules in checkWinner.
	 * Nearly all state is static, so every instance shares one battle.
	 */

	// start the round
	private void renderBattle(Graphics graphics) {

		// A round is set up on the first call after drawn is set. Any Throwable is swallowed and
		// the frame just ends.
		try {

			// if the current round has just begun this is true
			if (drawn) {

				// initialize a new round with random play conditions
				setupRound();

				drawn = false;
				aiThinking = false;

				// reset the variables for the blinking game grid
				lastTimeMillis = System.currentTimeMillis();
				blinking = false;
				// The round shows cache3 first, with cache4 queued as the frame the next blink
				// flips to.
				cache2 = cache3;
				activeTileGrid = cache4;
				terrain = cache2;
				flashingB = false;
				animFlag1 = false;
				inputLocked = false;

				lastPieceX = dstX;
				lastPieceY = dstY;
				stuck = true;

				setAiMode(2, true);

				// reset the health bar flashing
				flashFramesB = 0;
				flashFramesA = 0;

				Archon.redrawBackground = true;

			}

			// this is the blinking game grid
			if (blinking && fontSize != 677) {

				// code for blinking grid 
				if (terrain == cache2) {
					terrain = activeTileGrid;
				} else {
					terrain = cache2;
				}

				// Every 5000 ms a 400 ms blink starts, and each paint in it swaps between cache2
				// and activeTileGrid. Afterwards the blinked-to frame stays, and activeTileGrid moves on through
				// cache3, cache4, cache5 and back.
				if (System.currentTimeMillis() - blinkStartMillis > 400L) {
					lastTimeMillis = System.currentTimeMillis();
					blinking = false;
					cache2 = activeTileGrid;

					if (activeTileGrid == cache3) {
						activeTileGrid = cache4;
					} else if (activeTileGrid == cache4) {
						activeTileGrid = cache5;
					} else {
						activeTileGrid = cache3;
					}

					terrain = cache2;
				}
				
			} else if (System.currentTimeMillis() - lastTimeMillis > 5000L) {
				blinkStartMillis = System.currentTimeMillis();
				blinking = true;
			}

			// Input and combat state advance only in state 20 and while input is unlocked.
			if (fontSize == 20 && inputLocked == false) {
				updateMovement();
				updateAi();
			}

			// draw the board, the fighters and the status bar
			drawPlayfield(graphics);
			return;

		} catch (Throwable e) {}
		return;
	}


	/**
	 * Moves the first fighter one pixel along its facing direction when any of
	 * the cells it covers has terrain below 3.
	 */
	private static void pushPlayerFighterOffObstacle() {
		// Here 5 lowers x while an attack of 13 (5 + 8) hits at larger x, so the push runs against
		// the direction the fighter attacks in.
		if (terrain[cellRowHigh][cellColLow] < 3 || terrain[cellRowHigh][cellColHigh] < 3 || terrain[cellRowLow][cellColLow] < 3 || terrain[cellRowLow][cellColHigh] < 3 || terrain[cellRowLow][cellColHigh] < 3 || terrain[cellRowHigh][cellColHigh] < 3 || terrain[cellRowLow][cellColLow] < 3 || terrain[cellRowHigh][cellColLow] < 3) {
			if (pieceTotal == 6) {
				goalY--;
			} else if (pieceTotal == 1) {
				goalY++;
			} else if (pieceTotal == 5) {
				goalX--;
			} else if (pieceTotal == 2) {
				goalX++;
			}
		}
		return;
	}

	/**
	 * Moves the second fighter along its facing direction by twice its speed
	 * when the cell under it has terrain below 3.
	 */
	private static void pushComputerFighterOffObstacle() {
		if (terrain[pieceCol][pieceRow] < 3) {
			if (dstSize == 6) {
				dstY -= unitSpeed[pieceDst] * 2;
			} else if (dstSize == 1) {
				dstY += unitSpeed[pieceDst] * 2;
			} else if (dstSize == 5) {
				dstX -= unitSpeed[pieceDst] * 2;
			} else if (dstSize == 2) {
				dstX += unitSpeed[pieceDst] * 2;
			}

			// recompute the cell under the fighter
			pieceCol = pixelToCol(dstX);
			pieceRow = pixelToRow(dstY);
			targetX = dstX;
			targetY = dstY;

			// Reset the move
			moveX = 0;
			moveY = 0;

			setAiMode(2, true);
		}
	}


	/**
	 * Picks the two fighters, their health and start positions, and builds three terrain frames
	 * for the battle.
	 */
	private void setupRound() {

		try {
				
			damageDealt = unitMaxEnergy[lastPieceB] - pieceMargin;
			energy = unitMaxEnergy[pieceDst] - pieceMargin;

			flashing2 = false;
			boardChanged = false;

			// reset all the fields
			enemyX  = -cellWidth;
			enemyY = -cellWidth;
			lastX   = counterA;
			lastY   = counterA;    
			enemyDy = 0;  
			enemyDx = 0;  
			pairA   = 0;    
			pairB   = 0;

			// the piece owned by the opposing side becomes the second fighter
			if (pieceSide[capturedPiece] == dstSlot) 
			{
				pieceDst = capturedPiece;
				aiTimer = capturedPieceValue;
				lastPieceB = boardPieces[moveToRow][moveToCol];
				redScore = boardRot[moveToRow][moveToCol];
			} 
			else 
			{
				lastPieceB = capturedPiece;
				redScore = capturedPieceValue;
				pieceDst = boardPieces[moveToRow][moveToCol];
				aiTimer = boardRot[moveToRow][moveToCol];
			}

			savedPieceA = pieceDst;
			savedPieceB = lastPieceB;

			// piece 16 takes on its opponent's piece and health
			if (lastPieceB == 16) 
			{	
				lastPieceB = pieceDst;
				redScore = aiTimer;
				humanPromotes = true;
				cancelRequested = false;
			}
			else if (pieceDst == 16)  
			{	
				pieceDst = lastPieceB;
				aiTimer = redScore;
				cancelRequested = true;  
				humanPromotes = false;
			} 
			else 
			{
				cancelRequested = false;
				humanPromotes = false;
			}

			// place the fighters and the health bars by the second fighter's side
			if (pieceSide[pieceDst] == 0 && cancelRequested == false) 
			{
				barRightPos = 38;
				pieceCols = 111;
				pieceRows = counterA - 44; 
				barRightX = 32;

				// With the defaults, the fighters start at x 25 and 133 on y 79, that is, columns
				// 1 and 7 of row 4.
				dstX = boardX + cellWidth;
				goalX = boardX + cellWidth * 7;
				goalY = dstY = boardY + cellHeight * 4;

				dstSize = 5;
				pieceTotal = 2;
			}
			else 
			{
				barRightPos = 111;
				pieceCols = 38;
				pieceRows = 32;
				barRightX = counterA - 44;
				goalX = boardX + cellWidth;
				dstX = boardX + cellWidth * 7;
				goalY = dstY = boardY + cellHeight * 4;
				pieceTotal = 5;
				dstSize = 2;
			}

			targetX = dstX;
			targetY = dstY;

			// the square's board state shifts health between the fighters
			if (currentSide == 0) 
			{
				// The two bonuses always add up to 70. A board state of 2 gives the current side's
				// fighter 45 and the other 25.
				redScore += (boardState[moveToRow][moveToCol] + 7) * 5;
				aiTimer += (7 - boardState[moveToRow][moveToCol]) * 5;
			} 
			else 
			{
				aiTimer += (boardState[moveToRow][moveToCol] + 7) * 5;
				redScore += (7 - boardState[moveToRow][moveToCol]) * 5;
			}

			// a negative board state selects the second row of the tile sheet
			if (boardState[moveToRow][moveToCol] < 0) 
			{
				rowOffset = cellHeight;
			}
			else
			{
				rowOffset = 0;
			}

			// Create a new terrain
			byte[][] newBoard = new byte[boardCols][boardRows];

			byte r;

			for (int col = 0; col < boardCols; col++) 
			{
				for (int row = 0; row < boardRows; row++) 
				{
					// r is 0 to 99: 39% plain 3, 40% 4, 10% 5, 5% 6 and 6% 7.
					if ((r = (byte)(Math.abs(random.nextInt()) % 100)) > 60) 
					{
						newBoard[col][row] = 3;
					} 
					else if (r <= 60 && r > 20) 
					{
						newBoard[col][row] = 4;
					} 
					else if (r <= 20 && r > 10) 
					{
						newBoard[col][row] = 5;
					} 
					else if (r <= 10 && r > 5) 
					{
						newBoard[col][row] = 6;
					} 
					else if (r <= 5) 
					{
						newBoard[col][row] = 7;
					} 
          
					// all three terrain frames start from the same base
					cache3[col][row] = newBoard[col][row];
					cache4[col][row] = newBoard[col][row];
					cache5[col][row] = newBoard[col][row];

					// inner cells may get obstacle terrain (0 to 2)
					if (col > 0 && col < boardCols - 1 && row > 0 && row < boardRows - 1) {
						
						if ((r = (byte)(Math.abs(random.nextInt()) % 100)) <= 8 && r > 5) 
						{
							cache3[col][row] = 0;
						} 
						else if (r <= 5 && r > 2) 
						{
							cache3[col][row] = 1;
						} 
						else if (r <= 2) 
						{
							cache3[col][row] = 2;
						}
						// second frame
						if ((r = (byte)(Math.abs(random.nextInt()) % 100)) <= 8 && r > 5 && cache3[col][row] > 2) 
						{
							cache4[col][row] = 0;
						} 
						else if (r <= 5 && r > 2 && cache3[col][row] > 2) 
						{
							cache4[col][row] = 1;
						} 
						else if (r <= 2 && cache3[col][row] > 2) 
						{
							cache4[col][row] = 2;
						}
						// third frame
						if ((r = (byte)(Math.abs(random.nextInt()) % 100)) <= 8 && r > 5 && cache3[col][row] > 2 && cache4[col][row] > 2) 
						{
							cache5[col][row] = 0;
						} 
						else if (r <= 5 && r > 2 && cache3[col][row] > 2 && cache4[col][row] > 2) 
						{
							cache5[col][row] = 1;
						} 
						else if (r <= 2 && cache3[col][row] > 2 && cache4[col][row] > 2) 
						{
							cache5[col][row] = 2;
						}
					}

					// the cells [1][4] and [7][4] always get plain terrain (3 to 7)
					r = (byte)(Math.abs(random.nextInt()) % 5 + 3);
					cache3[1][4] = r;
					cache4[1][4] = r;
					cache5[1][4] = r;

					r = (byte)(Math.abs(random.nextInt()) % 5 + 3);
					cache5[7][4] = r;
					cache3[7][4] = r;
					cache4[7][4] = r;

					// show the first frame
					terrain = cache3;
				}
			}

			// Recomputed now that lastPieceB and pieceDst hold the fighters chosen above.
			damageDealt = unitMaxEnergy[lastPieceB] - pieceMargin;
			energy = unitMaxEnergy[pieceDst] - pieceMargin;

			flashing2 = false;
			boardChanged = false;

		} catch (Throwable e) {}
		return;
	}

  /**
   * Applies this frame's hits both ways, after drawPlayfield has moved the fighters.
   */
  private static void resolveHits() 
  {
    int hitA = 0;
    int spare = 0;
    int spare2 =0;
    int distX, distY;
    
    // distance between the two fighters
    if(goalX > dstX)
    	distX = goalX - dstX;
    else
    	distX = dstX - goalX;
    // Distances are summed as |dx| + |dy|. Piece 4 hits below 32 and piece 10 below 24.
    if(goalY > dstY)
    	distY = goalY - dstY;
    else
    	distY = dstY - goalY;
    
    // hits by the first fighter on the second
    if (lastPieceB == 10 || lastPieceB == 4 || (pieceDst == 4 && boardChanged))
    {
      if (pieceDst == 4 && boardChanged)
      {
        // the second fighter's attack cancels the first fighter's shot
        enemyX = -cellWidth;
        enemyY = -cellHeight;
        enemyDy = 0;
        enemyDx = 0;
      }
      else if (flashing2 && ((lastPieceB == 4 && distX + distY < 32) || (lastPieceB == 10 && distX + distY < 24)))
      {
        // close range attack deals a quarter of the attack value
        aiTimer = aiTimer - attackValues[lastPieceB] / 4;
        hitA = 1;
      }
    }
    else if (lastPieceB == 5 || lastPieceB == 13)
    {
      // reach attack: the target must be within one and a half cells in the attack direction
      if (flashing2)
      {
        // With 18 px cells, the target must lie up to 27 px ahead and within 9 px sideways.
        if (pieceTotal == 13 && dstX > goalX && dstX <= goalX + 3 * cellWidth / 2 && dstY >= goalY  - cellHeight/2 && dstY <= goalY + cellHeight/2)
        {
          aiTimer = aiTimer - attackValues[lastPieceB];
          hitA = 1;
        }
        else if (pieceTotal == 10 && dstX < goalX && dstX >= goalX - 3 * cellWidth / 2 && dstY >= goalY  - cellHeight/2  && dstY <= goalY + cellHeight/2)
        {
          aiTimer = aiTimer - attackValues[lastPieceB];
          hitA = 1;
        }
        else if(pieceTotal == 9 && dstY < goalY && dstY >= goalY - 3 * cellHeight / 2 && dstX >= goalX - cellWidth/2 && dstX <= goalX + cellWidth/2)
        {
          aiTimer = aiTimer - attackValues[lastPieceB];
          hitA = 1;
        }
        else if(pieceTotal == 14 && dstY > goalY  && dstY <= goalY + 3 * cellHeight / 2 && dstX >= goalX - cellWidth/2 && dstX <= goalX + cellWidth/2)
        {
          aiTimer = aiTimer - attackValues[lastPieceB];
          hitA = 1;
        }
      }
    }
    else if (dstX > enemyX - cellWidth/2 && dstX < enemyX + cellWidth/2 && dstY > enemyY - cellHeight/2 && dstY < enemyY + cellHeight/2)
    {
      // the first fighter's shot reached the second fighter
      aiTimer = aiTimer - attackValues[lastPieceB];
      hitA = 1;
    }


    // If it did a hit
    if (hitA != 0)
    {
      // Pieces 4 and 10 keep their attack flag for several frames and may hit on each, so they add
      // only a twentieth of the attack value to the flash count instead of a fifth.
      if (lastPieceB != 4 && lastPieceB != 10)
      {
        // move the shot off the board
        enemyX = -cellWidth;
        enemyY = -cellHeight;
        enemyDy = 0;
        enemyDx = 0;

        flashFramesA = flashFramesA + attackValues[lastPieceB] / 5;
      }
      else
      {
        flashFramesA = flashFramesA + attackValues[lastPieceB] / 20;
      }
    }


    // Reset the hitValue
    int hitB = 0;

    // hits by the second fighter on the first
    if (pieceDst == 10 || pieceDst == 4 || (lastPieceB == 4 && flashing2))
    {
      if (lastPieceB == 4 && flashing2)
      {
        // the first fighter's attack cancels the second fighter's shot
        lastX = counterA + cellWidth;
        lastY = counterB + cellHeight;
        pairB = 0;
        pairA = 0;
      }
      else if (boardChanged && ((pieceDst == 4 && distX + distY < 32) || (pieceDst == 10 && distX + distY < 24)))
      {
        // close range attack deals a fifth of the attack value
        redScore = redScore - attackValues[pieceDst] / 5;
        hitB = 1;
      }

    }
    else if (pieceDst == 5 || pieceDst == 13)
    {
      // reach attack: the target must be within one and a half cells along a row or a column
      // and half a cell off it. The facing is not checked: on Hard the fighter steers on while it
      // strikes, and dstSize takes the walking direction before the blow lands.
      if (boardChanged && (distX <= 3 * cellWidth / 2 && distY <= cellHeight/2 || distY <= 3 * cellHeight / 2 && distX <= cellWidth/2))
      {
        redScore = redScore - attackValues[pieceDst];
        hitB = 1;
      }
    }
    else if (goalX > lastX - cellWidth/2 && goalX < lastX + cellWidth/2 && goalY > lastY - cellHeight/2 && goalY < lastY + cellHeight/2)
    {
      // the second fighter's shot reached the first fighter
      redScore = redScore - attackValues[pieceDst];
      hitB = 1;
    }


    // If it did a hit
    if (hitB != 0)
    {
      if (pieceDst != 4 && pieceDst != 10)
      {
        // move the shot off the board
        lastX = counterA + cellWidth;
        lastY = counterB + cellHeight;
        pairB = 0;
        pairA = 0;

        flashFramesB = flashFramesB + attackValues[pieceDst] / 5;
      }
      else
      {
        flashFramesB = flashFramesB + attackValues[pieceDst] / 20;
      }
    }

    // a fighter without health steps back
    if (redScore <= 0)
    {
      aiThinking = true;
      goalX = goalX - bonusX;
      goalY = goalY - bonusY;
    }

    if (aiTimer <= 0)
    {
      aiThinking = true;
      dstX = dstX - moveX;
      dstY = dstY - moveY;
    }

    applyBattleResult();
  }

  private static void drawStatus( Graphics graphics) 
  {
    if (inputLocked)
    {
    	Archon.drawRightSoftLabel(graphics, 5);
    }
    else
    {
    	Archon.drawSprite(graphics, 0, pieceRows, 177);
    	Archon.drawSprite(graphics, 1, barRightX, 177);
      graphics.setClip(0, 0, counterA, counterB);

      if (currentSide == 0) 
      {
        // Both bars go at x 68 and 101. Only their side order follows currentSide.
        drawEnergyBar(graphics, 68, 173, 5, 28, currentSide);
        drawEnergyBar(graphics, 101, 173, 5, 28, dstSlot);
      }
      else
      {
        drawEnergyBar(graphics, 68, 173, 5, 28, dstSlot);
        drawEnergyBar(graphics, 101, 173, 5, 28, currentSide);
      }
      // the bar flashes after a hit: drawn only on even frames
      if (flashFramesB % 2 == 0)
      {
        Archon.drawSprite( graphics, 8, pieceCols, 173);
        if (currentSide == 0) 
        {
          // The bar is 23 px at full health, measured against maxHitsPerType[12]. With 50 as the
          // maximum, health 25 gives 11 px drawn from y 193 up to 204.
          Archon.drawClippedSprite( graphics, 9, pieceCols, 173, pieceCols, 204 - redScore * 23 / maxHitsPerType[12], 27, redScore * 23 / maxHitsPerType[12]);
        }
        else
        {
          Archon.drawClippedSprite( graphics, 10, pieceCols, 173, pieceCols, 204 - redScore * 23 / maxHitsPerType[12], 27, redScore * 23 / maxHitsPerType[12]);
        }
      }

      if (flashFramesA % 2 == 0)
      {
        Archon.drawSprite(graphics, 8, barRightPos, 173);
        if (currentSide == 0) 
        {
          Archon.drawClippedSprite(graphics, 10, barRightPos, 173, barRightPos, 204 - aiTimer * 23 / maxHitsPerType[12], 27, aiTimer * 23 / maxHitsPerType[12]);
        } 
        else 
        {
          Archon.drawClippedSprite(graphics, 9, barRightPos, 173, barRightPos, 204 - aiTimer * 23 / maxHitsPerType[12], 27, aiTimer * 23 / maxHitsPerType[12]);
        }
      }

      if (flashFramesB > 0)
      {
        flashFramesB--;
      }

      if (flashFramesA > 0) 
      {
        flashFramesA--;
      }

      // health values as text, never below zero
      Archon.tinyFont.drawCenteredString(graphics, Integer.toString(Math.max(0, redScore)), pieceCols, 182, 30, 30);
      Archon.tinyFont.drawCenteredString(graphics, Integer.toString(Math.max(0, aiTimer)), barRightPos, 182, 30, 30);

      graphics.setClip(0, 0, counterA, counterB);
      if (fontSize != 677)
      {
      	if (!inputLocked)
      	{
      		Archon.drawLeftSoftLabel(graphics, 6);
      		Archon.drawRightSoftLabel(graphics, 4);
      	}
      	else
      	{
      		Archon.drawRightSoftLabel(graphics,5);
      	}
      }
    }
  }


  /**
   * Paints the battle screen: the terrain (or a gray panel while input is locked),
   * the status bar, both fighters and their shots, and moves the fighters and shots.
   */
  private static void drawPlayfield( Graphics graphics) 
  {

    try 
    {
      if (!inputLocked) 
      {
        // first draw the board terrain
        int posXX, posYY;
        for (int col = 0; col < boardCols; col++) 
        {
          for (int row = 0; row < boardRows; row++) 
          {
            posXX = boardX + col * cellWidth;
            posYY = boardY + row * cellHeight;
            // clip to the cell and pick the terrain tile from the sheet
            graphics.setClip(posXX, posYY, cellWidth, cellHeight);
            // Terrain values pick columns of the tile sheet, and rowOffset picks the row. With
            // terrain 4 and 18 px cells, the sheet is drawn 72 px left so the clip shows that
            // tile. Anchor 20 is TOP | LEFT.
            graphics.drawImage(tileSheet, posXX - terrain[col][row] * cellWidth, posYY - rowOffset, 20);
          }
        }
      }
      else if (fontSize != 677)
      {
        graphics.setColor(125, 125, 125);
        graphics.fillRect(boardX, boardY, boardRight - boardX, boardBottom - boardY);

        Archon.smallFont.drawCenteredTextById(graphics, 99, boardX, boardY, boardRight - boardX, boardBottom - boardY);
        graphics.setClip(0, 0, counterA, counterB);
        
        if (fadeLevel2  < 200) 
        {
          // fade in the frame
          fadeLevel2  += 3;
        }

        graphics.setColor(fadeLevel2, fadeLevel2, fadeLevel2);

        graphics.drawRect(38, 75, counterA - 76, 25);
      }

      // Draw the status messages
      drawStatus( graphics);

      if (!inputLocked)
      {
        // update the fighters' positions
        goalX = goalX + bonusX;
        goalY = goalY + bonusY;
        dstX = dstX + moveX;
        dstY = dstY + moveY;

        // keep the fighters on the board
        if (dstX < boardX)
        {
          dstX = boardX;
        }

        if (dstX > boardRight - cellWidth) 
        {
          dstX = boardRight - cellWidth;
        }

        if (dstY < boardY)
        {
          dstY = boardY;
        }

        if (dstY > boardBottom - cellHeight) 
        {
          dstY = boardBottom - cellHeight;
        }

        if (goalX < boardX) 
        {
          goalX = boardX;
        }

        if (goalX > boardRight - cellWidth) 
        {
          goalX = boardRight - cellWidth;
        }

        if (goalY < boardY)
        {
          goalY = boardY;
        }

        if (goalY > boardBottom - cellHeight) 
        {
          goalY = boardBottom - cellHeight;
        }
      }

      // the lower fighter is drawn last
      if (inputLocked)
      {
        if (dstY >= goalY)
        {
          drawTile( graphics, lastPieceB, goalX, goalY, pieceTotal, drawMode);
          drawTile( graphics, pieceDst, dstX, dstY, dstSize, drawMode);
        }
        else
        {
          drawTile( graphics, pieceDst, dstX, dstY, dstSize, drawMode);
          drawTile( graphics, lastPieceB, goalX, goalY, pieceTotal, drawMode);
        }
      }
      else
      {
        if (dstY >= goalY)
        {
          // A fighter standing still, unless its moveType is 1, and both fighters in state 677,
          // are drawn in mode 1 instead of drawMode.
          if ((bonusX == 0 && bonusY == 0 && moveType[lastPieceB] != 1) || fontSize == 677)
          {
            drawTile( graphics, lastPieceB, goalX, goalY, pieceTotal, 1);
          }
          else
          {
            drawTile( graphics, lastPieceB, goalX, goalY, pieceTotal, drawMode);
          }

          if ((stuck && moveType[pieceDst] != 1) || fontSize == 677)
          {
            drawTile( graphics, pieceDst, dstX, dstY, dstSize, 1);
          }
          else
          {
            drawTile( graphics, pieceDst, dstX, dstY, dstSize, drawMode);
          }
        }
        else
        {
          if ((stuck && moveType[pieceDst] != 1) || fontSize == 677)
          {
            drawTile( graphics, pieceDst, dstX, dstY, dstSize, 1);
          }
          else
          {
            drawTile( graphics, pieceDst, dstX, dstY, dstSize, drawMode);
          }

          if ((bonusX == 0 && bonusY == 0 && moveType[lastPieceB] != 1) || fontSize == 677)
          {
            drawTile( graphics, lastPieceB, goalX, goalY, pieceTotal, 1);
          }
          else
          {
            drawTile( graphics, lastPieceB, goalX, goalY, pieceTotal, drawMode);
          }
        }
      }

      // draw the shots
      if (inputLocked) 
      {
        if (lastPieceB != 10 && lastPieceB != 4)
        {
          drawAttack( graphics, lastPieceB, enemyX, enemyY, false);
        }
        else if (flashing2)
        {
          drawAttack( graphics, lastPieceB, goalX, goalY, false);
        }

        if (pieceDst != 10 && pieceDst != 4)
        {
          drawAttack( graphics, pieceDst, lastX, lastY, true);
        }
        else if (boardChanged)
        {
          drawAttack( graphics, pieceDst, dstX, dstY, true);
        }
      }
      else
      {

        if (fontSize == 20)
        {
          resolveHits();
        }

        // end the attack, or turn the attack direction back into a move direction
        if (flashing2 && lastPieceB != 10 && lastPieceB != 4)
        {
          flashing2 = false;
        }
        else if (pieceTotal == 13 || pieceTotal == 10 || pieceTotal == 9 || pieceTotal == 14)
        {
          pieceTotal = pieceTotal - 8;
        }


        if (boardChanged && pieceDst != 10 && pieceDst != 4)
        {
          boardChanged = false;
        }
        else if (dstSize == 13 || dstSize == 10 || dstSize == 9 || dstSize == 14)
        {
          dstSize = dstSize - 8;
        }

        // remove shots that left the board
        if (enemyX > boardX + (boardCols - 1) * cellWidth || enemyX < boardX || enemyY - 1 > boardY + (boardRows - 1) * cellWidth || enemyY < boardY)
        {
          enemyX = enemyY = -cellWidth;
          enemyDx = 0;
          enemyDy = 0;
        }

        if (lastX > boardX + (boardCols - 1) * cellWidth || lastX < boardX || lastY > boardY + (boardRows - 1) * cellWidth || lastY < boardY)
        {
          // The second fighter's shot is parked beyond the right edge at counterA + cellWidth
          // instead.
          lastX = lastY = counterA + cellWidth;
          pairB = 0;    
          pairA = 0;
        }

        // first fighter's attack
        if (lastPieceB == 10 || lastPieceB == 4)
        {
          // The counter runs every frame and clears the attack when it passes 5.
          shotFrames++;
          if (shotFrames > 5)
          {
            shotFrames = 0;
            flashing2 = false;
          }
          else if (flashing2)
          {
            drawAttack( graphics, lastPieceB, goalX, goalY, false);
          }
        }
        else
        {
          // move the shot
          enemyX = enemyX + enemyDy;
          enemyY = enemyY + enemyDx;

          drawAttack( graphics, lastPieceB, enemyX, enemyY, false);
        }

        // second fighter's attack
        if (pieceDst == 10 || pieceDst == 4)
        {
          leapCounter++;
          if (leapCounter > 5)
          {
            leapCounter = 0;
            boardChanged = false;
          }
          else
          {
            if (boardChanged)
            {
              drawAttack( graphics, pieceDst, dstX, dstY, true);
            }
          }
        }
        else
        {
          lastX = lastX + pairA;
          lastY = lastY + pairB;

          drawAttack( graphics, pieceDst, lastX, lastY, true);
        }
      }
    } catch (Throwable e) {}
    return;
  }

  /**
   * Whether the cell is one of the five cells listed in dxTable and dyTable.
   */
  private static boolean isPowerPoint(int col, int row) 
  {
    // Checks only the first five entries of the tables.
    for (int startCell = 0; startCell < 5; startCell++) 
    {
      if (col == dxTable[startCell] && row == dyTable[startCell]) 
      {
        return true;
      }
    }

    return false;
  }

  
  /**
   * Evaluates the win/lose/draw conditions after a move and sets
   * gameEnded, boardLocked or inHelp.
   *
   * @param side the side that just moved
   */
  private static void checkWinner(int side) 
  {
    int countSide = 0, countOpp = 0;
    int col, row;
    
    // count the pieces of each side, leaving out the home and selected cells
    for (col = 0; col < 9; col++) 
    {
      for (row = 0; row < 9; row++) 
      {
        // The first pass leaves out the home cell for the current side and the selected cell for
        // the opposing side. Pieces there still count only for the all-gone test through
        // animating2 and hideMarks.
        if( pieceSide[boardPieces[col][row]] == currentSide && (homeCol != col || homeRow != row))
        {
          countSide++;
        }
        else if( pieceSide[boardPieces[col][row]] == dstSlot && (selCol != col || selRow != row))
        {
          countOpp++;
        }
      }
    }


    if (animating2)
    {
      countOpp++;
    }

    if (hideMarks)
    {
      countOpp++;
      countSide++;
    }

    
    // one side has no pieces left
    if (countOpp < 1 && countSide > 0 && side != dstSlot)
    {
      gameEnded = true;
      boardLocked = false;
      return;
    }
    else if (countSide < 1 && countOpp > 0 && side != currentSide)
    {
      boardLocked = true;
      gameEnded = false;
      return;
    }


    // add the pieces on the home and selected cells
    for (col = 0; col < 9; col++) 
    {
      for (row = 0; row < 9; row++) 
      {
        if(pieceSide[boardPieces[col][row]] == currentSide && homeCol == col && homeRow == row)
        {
          countSide++;
        }
        else if (pieceSide[boardPieces[col][row]] == dstSlot && selCol == col && selRow == row)
        {
          countOpp++;
        }
      }
    }

    // Once both sides are under five pieces, a countdown text shows hintCount, and the game is
    // drawn when it runs out or both sides are empty.
    if ((countSide < 5 && countOpp < 5) )
    {
      setInfoText(StringTable.getString(76)+ hintCount + StringTable.getString(77));
      pieceSelected = true;
    }

    if((pieceSelected && hintCount < 1) || (countSide < 1 && countOpp < 1) )
    {
      boardLocked = false;
      gameEnded = false;
      inHelp = true;
      return;
    }


    // a side holding all five listed cells wins
    int countSideCells = 0;
    int countOppCells = 0;
    for (int k = 0; k < dxTable.length; k++) 
    {
      if (pieceSide[boardPieces[dxTable[k]][dyTable[k]]] == currentSide) 
      {
        countSideCells++;
      } 
      else if (pieceSide[boardPieces[dxTable[k]][dyTable[k]]] == dstSlot) 
      {
        countOppCells++;
      }
    }
    // Holding all five listed cells wins. The calling thread then sleeps one second before
    // returning.
    if (countSideCells == 5) 
    {
      gameEnded = true;
      boardLocked = false;
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {}
      return;
    }
    else if (countOppCells == 5) 
    {
      boardLocked = true;
      gameEnded = false;
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {}
      return;
    }
  }

  
  /**
   * Draws the cursor frame, sliding it toward the cursor cell.
   *
   * @param graphics the Graphics context
   */
  private static void drawCursor( Graphics graphics) 
  {
    if (currentSide == 0) 
    {
      if (useBrightColor)
      {
        // The color dims with drawMode: mode 4 gives 155.
        graphics.setColor(255 - 25 * drawMode, 255 - 25 * drawMode, 0);
      }
      else
      {
        graphics.setColor(255, 255, 0);
      }
    } 
    else if (useBrightColor)
    {
      graphics.setColor(255 - 25 * drawMode, 0, 255 - 25 * drawMode);
    }
    else
    {
      graphics.setColor(255, 0, 255);
    }

    // move the cursor position toward the cursor cell
    cursorPixel = Archon.stepRectToward( cursorPixel[0], cursorPixel[1], cellWidth, cellHeight, cursorCol * cellWidth, cursorCol2 * cellHeight, cellWidth, cellHeight, selectorSpeed);

    if (cursorPixel[0] == cursorCol * cellWidth && cursorPixel[1] == cursorCol2 * cellHeight) 
    {
      selectorSpeed = 5;
    }

    // colored frame between two dark frames
    graphics.drawRect(boardX + cursorPixel[0] + 1, boardY + cursorPixel[1] + 1, cellWidth - 3, cellHeight - 3);

    graphics.setColor(40, 40, 40);
    graphics.drawRect(boardX + cursorPixel[0], boardY + cursorPixel[1], cellWidth - 1, cellHeight - 1);
    graphics.drawRect(boardX + cursorPixel[0] + 2, boardY + cursorPixel[1] + 2, cellWidth - 5, cellHeight - 5);
  }

  /**
   * Draws the 9x9 board, the info bar below it and the side icons, and maps keys, all from static
   * state. Cells are 18x18 pixels from (7, 7), so the board spans 162 pixels each way.
   */

  /**
   * Writes the two text lines and the side icon into the strip below the board (y 172, 36 high),
   * then restores the clip to the full canvas.
   */
  private static void drawInfoBar(Graphics paramGraphics)
  {
    if ((boardLocked) || (gameEnded) || (inHelp)) {
      return;
    }
    if ((playerTurn) && (fontSize == 20) && (!kingInCheck) && (!animating2)) {
      drawCursor(paramGraphics);
    }
    paramGraphics.setClip(0, 172, 176, 36);
    // A pending message takes the first line; a mode flag then only replaces the subtitle.
    if (message.length() != 0)
    {
      showLine(message.toString());
      if ((bishopMode) || (knightMode) || (pawnMode) || (castleMode) || (flashing) || (dirty))
      {
        if (bishopMode) {
          setSubtitleById(69);
        } else if (castleMode) {
          setSubtitleById(70);
        } else if (knightMode) {
          setSubtitleById(71);
        } else if (pawnMode) {
          setSubtitleById(72);
        } else if (flashing) {
          setSubtitleById(74);
        } else if (dirty) {
          setSubtitleById(75);
        }
      }
    }
    else
    {
      int i;
      if ((bishopMode) || (knightMode) || (pawnMode) || (castleMode) || (flashing) || (dirty))
      {
        // A value of 20 in boardPieces is handled as an empty cell throughout this method.
        if (boardPieces[cursorCol][cursorCol2] != 20)
        {
          if (pieceSide[boardPieces[cursorCol][cursorCol2]] != currentSide) {
            showLine(labels[boardPieces[cursorCol][cursorCol2]]);
          } else {
            showMessageById(StringTable.typeNameIds[boardPieces[cursorCol][cursorCol2]]);
          }
        }
        if (bishopMode)
        {
          setSubtitleById(69);
          if (kingInCheck) {
            showMessageById(109);
          } else if (pieceSide[boardPieces[cursorCol][cursorCol2]] != currentSide) {
            showMessageById(110);
          }
        }
        else if (castleMode)
        {
          setSubtitleById(70);
          if (boardPieces[cursorCol][cursorCol2] == 20) {
            showMessageById(115);
          }
        }
        else if (knightMode)
        {
          setSubtitleById(71);
          if (pieceSide[boardPieces[cursorCol][cursorCol2]] != currentSide) {
            showMessageById(110);
          }
        }
        else if (pawnMode)
        {
          setSubtitleById(72);
          if (pieceSide[boardPieces[cursorCol][cursorCol2]] != dstSlot) {
            showMessageById(113);
          }
        }
        else if (flashing)
        {
          setSubtitleById(74);
          if (pieceSide[boardPieces[cursorCol][cursorCol2]] != dstSlot) {
            showMessageById(113);
          }
        }
        else if (dirty)
        {
          setSubtitleById(75);
          if (boardPieces[cursorCol][cursorCol2] != 20) {
            showMessageById(116);
          } else {
            showMessageById(118);
          }
        }
        if (boardPieces[cursorCol][cursorCol2] != 20) {
          drawLifeInfo(paramGraphics, pieceSide[boardPieces[cursorCol][cursorCol2]]);
        }
      }
      else if ((playerTurn) && (!kingInCheck) && (boardPieces[cursorCol][cursorCol2] != 20))
      {
        if (pieceSide[boardPieces[cursorCol][cursorCol2]] != currentSide)
        {
          showLine(labels[boardPieces[cursorCol][cursorCol2]]);
          drawLifeInfo(paramGraphics, pieceSide[boardPieces[cursorCol][cursorCol2]]);
        }
        else
        {
          showMessageById(StringTable.typeNameIds[boardPieces[cursorCol][cursorCol2]]);
          drawLifeInfo(paramGraphics, pieceSide[boardPieces[cursorCol][cursorCol2]]);
        }
        // On the selected or home cell the subtitle is always text 73 instead of the piece's info
        // text.
        if (((selCol == cursorCol) && (selRow == cursorCol2)) || ((homeCol == cursorCol) && (homeRow == cursorCol2)))
        {
          setSubtitleById(73);
        }
        else
        {
          i = StringTable.infoBarMoveIds[boardPieces[cursorCol][cursorCol2]];
          setSubtitleById(i);
        }
      }
      else if ((playerTurn) && (!kingInCheck) && (boardPieces[cursorCol][cursorCol2] == 20))
      {
        if (isPowerPoint(cursorCol, cursorCol2))
        {
          showMessageById(101);
          setSubtitleById(102);
        }
        else if ((enemyKingRow > -1) && (enemyKingCol > -1) && ((homeCol != enemyKingRow) || (homeRow != enemyKingCol)))
        {
          if (currentSide == 0)
          {
            showMessageById(106);
            setSubtitleById(108);
          }
          else
          {
            showMessageById(107);
            setSubtitleById(108);
          }
        }
        else
        {
          setSubtitleById(0);
          showMessageById(0);
        }
        dirtyLines = true;
      }
      else if ((kingInCheck) && (!animating2))
      {
        if (boardPieces[cursorCol][cursorCol2] != 20)
        {
          if (pieceSide[boardPieces[cursorCol][cursorCol2]] == currentSide) {
            showMessageById(StringTable.typeNameIds[boardPieces[cursorCol][cursorCol2]]);
          } else {
            showLine(labels[boardPieces[cursorCol][cursorCol2]]);
          }
          i = StringTable.infoBarMoveIds[boardPieces[cursorCol][cursorCol2]];
          setSubtitleById(i);
          drawLifeInfo(paramGraphics, pieceSide[boardPieces[cursorCol][cursorCol2]]);
        }
        else
        {
          setSubtitleById(0);
          showMessageById(0);
        }
      }
    }
    // Text is drawn only once the cursor has finished sliding, that is once its pixel position
    // equals its cell position.
    if ((fontSize == 20) && (playerTurn) && (cursorCol * cellHeight == cursorPixel[0]) && (cursorCol2 * cellHeight == cursorPixel[1]))
    {
      // dirtyLines selects the spaced font for the second line; it is set by wrapping or by the
      // empty-cell branch, and is reset after every draw.
      if (dirtyLines)
      {
        Archon.tinyFontCondensed.drawCenteredString(paramGraphics, logBuffer.toString(), 0, 178, counterA, 0);
        Archon.tinyFontCondensed.drawCenteredString(paramGraphics, hudBuffer.toString(), 0, 188, counterA, 0);
      }
      else
      {
        Archon.tinyFontCondensed.drawCenteredString(paramGraphics, logBuffer.toString(), 0, 178, counterA, 0);
        Archon.tinyFont.drawCenteredString(paramGraphics, hudBuffer.toString(), 0, 188, counterA, 0);
      }
      dirtyLines = false;
    }
    // Icon 0 marks the player's turn and icon 1 the other turn; side 0 shows it at x 21 when it is
    // the player's turn, else at x 146.
    if (playerTurn)
    {
      if (currentSide == 0) {
        Archon.drawSprite(paramGraphics, 0, 21, 173);
      } else {
        Archon.drawSprite(paramGraphics, 0, 146, 173);
      }
    }
    else
    {
      if (currentSide != 0) {
        Archon.drawSprite(paramGraphics, 1, 21, 173);
      } else {
        Archon.drawSprite(paramGraphics, 1, 146, 173);
      }
      // States 0 to 6 and a pending notice each pick a status text, shown only when hasPanel is
      // set.
      if ((((fontSize > -1) && (fontSize < 7)) || (flashingB)) && (hasPanel))
      {
        if (flashingB) {
          showMessageById(62);
        } else if (fontSize == 5) {
          showMessageById(67);
        } else if (fontSize == 2) {
          showMessageById(63);
        } else if (fontSize == 3) {
          showMessageById(68);
        } else if (fontSize == 4) {
          showMessageById(64);
        } else if (fontSize == 1) {
          showMessageById(65);
        } else if (fontSize == 0) {
          showMessageById(66);
        }
        setSubtitleById(0);

        Archon.tinyFont.drawCenteredString(paramGraphics, logBuffer.toString(), 0, 179, counterA, 0);
      }
    }
    paramGraphics.setClip(0, 0, counterA, counterB);
  }

  private static void showMessageById(int messageTextId)
  {
    showLine(StringTable.getString(messageTextId));
  }

  /**
   * Only the first line is set here, plus the second when wrapping gives more than two lines.
   * logBuffer is emptied before the try, so if wrapping throws, or gives fewer than two lines, it
   * stays empty.
   */
  private static void showLine(String lineText)
  {
    Archon.redrawBottom = true;
    // delete(0, 64) empties the buffer only while it holds at most 64 characters, so all text
    // written to these buffers is expected to stay within that size.
    logBuffer.delete(0, 64);
    try
    {
      // wraps the text; the lines after the first go to logBuffer and hudBuffer
      Archon.tinyFontCondensed.wrapText(lineText, MenuScreen.wrapWidth);
      logBuffer.append(Archon.tinyFontCondensed.lines.elementAt(1));
      if (Archon.tinyFontCondensed.lines.size() > 2)
      {
        hudBuffer.delete(0, 64);
        hudBuffer.append(Archon.tinyFontCondensed.lines.elementAt(2));
        dirtyLines = true;
      }
    }
    catch (Exception localException) {}
  }

  private static void setSubtitleById(int subtitleTextId)
  {
    String str = StringTable.getString(subtitleTextId);
    Archon.redrawBottom = true;
    hudBuffer.delete(0, 64);
    hudBuffer.append(str);
  }

  static void showTextById(int infoTextId)
  {
    setInfoText(StringTable.getString(infoTextId));
  }

  /**
   * Ignored unless it is the player's turn; a new message also resets the subtitle to text 0.
   */
  private static void setInfoText(String infoText)
  {
    if (!playerTurn) {
      return;
    }
    message.delete(0, 64);
    message.append(infoText);

    setSubtitleById(0);
  }

  /**
   * Redraws the pieces on dirty cells and frames the home and selected cells. With useBrightColor
   * off, the frame colour fades with drawMode: for example, drawMode 3 gives (222, 0, 92).
   */
  private static void drawBoardPieces(Graphics paramGraphics)
  {
    int i;
    int j;
    if (useBrightColor) {
      paramGraphics.setColor(255, 0, 125);
    } else {
      paramGraphics.setColor(255 - 11 * drawMode, 0, 125 - 11 * drawMode);
    }
    for (i = 0; i < 9; i++) {
      for (j = 0; j < 9; j++) {
        if (visited[i][j])
        {
          int m = boardX + i * cellWidth;
          int n = boardY + j * cellHeight;
          // Pieces below 10 are drawn unmirrored (type 5) and the rest mirrored (type 2).
          if (boardPieces[i][j] < 10) {
            drawTile(paramGraphics, boardPieces[i][j], m, n, 5, 1);
          } else {
            drawTile(paramGraphics, boardPieces[i][j], m, n, 2, 1);
          }
          if ((!selected) && (moveAllowed) && (((i == homeCol) && (j == homeRow)) || ((i == selCol) && (j == selRow))) && (fontSize != 0))
          {
            paramGraphics.drawRect(m + 1, n + 1, cellWidth - 3, cellHeight - 3);
            paramGraphics.drawRect(m + 6, n + 1, 5, cellHeight - 3);
          }
          // Cursor, home and selected cells stay dirty, so they are repainted every frame.
          if (((i != cursorCol) || (j != cursorCol2)) && ((i != homeCol) || (j != homeRow)) && ((i != selCol) || (j != selRow))) {
            visited[i][j] = false;
          }
        }
      }
    }
    paramGraphics.setClip(0, 0, counterA, counterB);
  }

  /**
   * Paints piece 0 to 19 at a cell corner; other ids draw nothing. drawType picks the frame row
   * and mirroring, drawStyle the frame column. Any Throwable silently skips the tile.
   */
  static void drawTile(Graphics paramGraphics, int pieceType, int xOff, int yOff, int drawType, int drawStyle)
  {
    try
    {
      if ((pieceType < 0) || (pieceType > 19)) {
        return;
      }
      // The clip width is cut to the canvas edge, so a tile near the right border does not paint
      // outside it.
      paramGraphics.setClip(xOff, yOff, Math.min(cellWidth, counterA - xOff), spriteHeight);
      int i = 0;
      int j = 0;
      if (drawStyle == 3) {
        drawStyle = 1;
      }
      // In states 2 and 4 every piece is forced into its standing frame: unmirrored for ids below
      // 10, mirrored otherwise.
      if ((fontSize == 2) || (fontSize == 4))
      {
        drawType = 2;
        if (pieceType < 10) {
          drawType = 5;
        }
        drawStyle = 1;
      }
      int k;
      switch (drawType)
      {
      case 5:
        i = drawStyle * cellWidth;
        j = 0;
        break;
      case 1:
        i = drawStyle * cellWidth;
        j = cellHeight;
        break;
      case 6:
        i = drawStyle * cellWidth;
        j = cellHeight * 2;
        break;
      case 2:
        // For a mirrored frame the column index is reversed: drawStyle 0 gives x 36 and drawStyle
        // 1 gives x 18.
        i = cellWidth * 2 - drawStyle * cellWidth;
        j = 0;
        break;
      case 9:
        drawStyle = 1;
        paramGraphics.setClip(xOff - 5, yOff - 4, Math.min(27, counterA - xOff), 22);
        i = 32;
        j = 80;
        break;
      case 14:
        drawStyle = 1;
        paramGraphics.setClip(xOff - 5, yOff - 4, Math.min(27, counterA - xOff), 22);
        i = 32;
        j = 102;
        break;
      case 10:
        drawStyle = 1;
        paramGraphics.setClip(xOff - 9, yOff - 4, Math.min(27, counterA - xOff), 22);
        i = 9;
        j = 58;
        break;
      case 13:
        drawStyle = 1;
        paramGraphics.setClip(xOff, yOff - 4, Math.min(27, counterA - xOff), 22);
        i = 27;
        j = 58;
      }
      // Ids 9 and 19 come from the tile sheet rather than a sprite, and return early so no sprite
      // transform is touched.
      switch (pieceType)
      {
      case 9:
        k = drawStyle * cellHeight;
        paramGraphics.drawImage(tileSheet, xOff - 9 * cellWidth, yOff - k, 20);
        return;
      case 19:
        k = 5 + drawStyle;
        paramGraphics.drawImage(tileSheet, xOff - k * cellWidth, yOff - cellHeight * 2, 20);
        return;
      }
      Sprite localSprite = sprites[pieceType];
      // flipped caches each sprite's transform, so setTransform is called only when mirroring
      // actually changes. Sprite transform 2 is TRANS_MIRROR.
      if ((drawType == 2) || (drawType == 10))
      {
        if (!flipped[pieceType])
        {
          localSprite.setTransform(2);
          flipped[pieceType] = true;
        }
      }
      else if (((drawType == 5) || (drawType == 13)) && (flipped[pieceType]))
      {
        localSprite.setTransform(0);
        flipped[pieceType] = false;
      }
      // Keeps the sprite inside the 162x162 board even when the frame is larger than a cell.
      paramGraphics.clipRect(boardX, boardY, 162, 162);
      localSprite.setPosition(xOff - i, yOff - j);

      localSprite.paint(paramGraphics);
    }
    catch (Throwable localThrowable) {}
  }

  /**
   * Paints the overlay image of piece attackPiece at a pixel position, clipped to the cell and to
   * the board; ids 5 and 13 have none.
   */
  private static void drawAttack(Graphics paramGraphics, int attackPiece, int attackX, int attackY, boolean byComputer)
  {
    try
    {
      if ((attackPiece == 5) || (attackPiece == 13)) {
        return;
      }
      Image localImage = images[attackPiece];
      int i = 0;
      int j = 0;

      paramGraphics.setClip(Math.max(attackX, boardX), Math.max(attackY, boardY), Math.min(cellWidth, boardRight - attackX), Math.min(cellHeight, boardBottom - attackY));
      int n;
      int k;
      int m;
      int i5;
      int i4;
      switch (attackPiece)
      {
      case 0:
      case 3:
      case 11:
      case 14:
        // The boolean chooses the pairA/pairB direction over enemyDy/enemyDx. The vertical
        // component is tested first, so the horizontal one matters only when the vertical is zero.
        if (byComputer)
        {
          k = pairA;
          m = pairB;
        }
        else
        {
          k = enemyDy;
          m = enemyDx;
        }
        n = 0;
        i5 = 0;
        if (k > 0)
        {
          n = 5;
          i5 = 129;
        }
        else if (k < 0)
        {
          n = 5;
          i5 = 120;
          paramGraphics.setClip(Math.max(attackX, boardX), Math.max(attackY, boardY), Math.min(20, boardRight - attackX), Math.min(9, boardBottom - attackY));
        }
        else if (m > 0)
        {
          n = 25;
          i5 = 120;
        }
        else
        {
          // 24 + 15 = 39: the source offset used when moving left or standing still.
          n = 24 + 15;
          i5 = 120;
        }
        paramGraphics.drawImage(localImage, attackX - n, attackY - i5, 20);
        break;
      default:
        paramGraphics.drawImage(localImage, attackX - 18, attackY - 120, 20);
        break;

      case 10:
      case 4:
        m = 0;
        i5 = 0;
        if (attackPiece == 4) {
          n = 32;
        } else {
          n = 24;
        }
        // draws the overlay on every cell within the given distance
        for (int i1 = attackX - 5 * cellWidth; i1 < attackX + 5 * cellWidth; i1 += cellWidth) {
          for (int i2 = attackY - 5 * cellHeight; i2 < attackY + 5 * cellHeight; i2 += cellHeight)
          {
            // Manhattan distance in pixels. With 18-pixel cells, a limit of 24 or 32 admits only
            // the centre (0) and its four edge neighbours (18); a diagonal is 36.
            int i3 = attackX > i1 ? attackX - i1 : i1 - attackX;
            i4 = attackY > i2 ? attackY - i2 : i2 - attackY;
            if (i3 + i4 < n)
            {
              paramGraphics.setClip(Math.max(i1, boardX), Math.max(i2, boardY), Math.min(cellWidth, boardRight - i1), Math.min(cellHeight, boardBottom - i2));
              paramGraphics.drawImage(localImage, i1 - 18, i2 - 120, 20);
            }
          }
        }
      }
      paramGraphics.setClip(0, 0, counterA, counterB);
    }
    catch (Throwable localThrowable) {}
  }

  /**
   * Redraws the floor under dirty cells, then the fixed markers.
   */
  private static void drawBoard(Graphics paramGraphics)
  {
    // While the cursor slides, the 3x3 block around the cell under its pixel position is marked
    // dirty, clamped to columns and rows 0 to 8.
    if ((cursorCol * cellHeight != cursorPixel[0]) || (cursorCol2 * cellHeight != cursorPixel[1]))
    {
      int k;
      int m;
      int i = pixelToCol(boardX + cursorPixel[0]);
      int j = pixelToRow(boardY + cursorPixel[1]);
      for (k = Math.max(0, i - 1); k < Math.min(9, i + 2); k++) {
        for (m = Math.max(0, j - 1); m < Math.min(9, j + 2); m++) {
          visited[k][m] = true;
        }
      }
    }
    for (int i = 0; i < 9; i++) {
      for (int j = 0; j < 9; j++) {
        if (visited[i][j])
        {
          int k = boardX + i * cellWidth;
          int m = boardY + j * cellHeight;
          drawSquareShade(paramGraphics, boardState[i][j], k, m);
          // Occupied cells stay marked so the piece pass still repaints them over the new floor.
          if (boardPieces[i][j] == 20) {
            visited[i][j] = false;
          }
        }
      }
    }
    drawPowerPoints(paramGraphics);
  }

  private static void drawPowerPoints(Graphics paramGraphics)
  {
    int i;
    int j;
    int k;
    int m;
    i = drawMode;
    // drawMode 3 uses the same tile row as drawMode 1.
    if (drawMode == 3) {
      i = 1;
    }
    int n = i * cellWidth;
    // dxTable and dyTable are parallel; dyTable must be at least as long as dxTable. Markers come
    // from tile column 9 (x 162).
    for (j = 0; j < dxTable.length; j++)
    {
      k = boardX + dxTable[j] * cellWidth;
      m = boardY + dyTable[j] * cellHeight;

      paramGraphics.setClip(k, m, cellWidth, cellHeight);
      paramGraphics.drawImage(tileSheet, k - 162, m - n, 20);
      // A piece standing on a marker is marked dirty so it is painted again over the marker.
      if (boardPieces[dxTable[j]][dyTable[j]] != 20) {
        visited[dxTable[j]][dyTable[j]] = true;
      }
    }

    paramGraphics.setClip(0, 0, counterA, counterB);
  }

  private static void drawPowerPoint(Graphics paramGraphics, int powerPointIndex)
  {
    int i = drawMode;
    if (drawMode == 3) {
      i = 1;
    }
    int j = i * cellWidth;
    int k = boardX + dxTable[powerPointIndex] * cellWidth;
    int m = boardY + dyTable[powerPointIndex] * cellHeight;
    paramGraphics.setClip(k, m, cellWidth, spriteHeight);
    paramGraphics.drawImage(tileSheet, k - 162, m - j, 20);
    paramGraphics.setClip(0, 0, counterA, counterB);
  }

  /**
   * Maps a boardState value from -7 to 7 to a floor tile in the sheet row at y 36, column (value +
   * 7) / 2 roughly: -7 gives column 0, 7 gives column 8, and -1, 0 and 1 share column 4. Other
   * values draw nothing.
   */
  private static void drawSquareShade(Graphics paramGraphics, int squareShade, int squareX, int squareY)
  {
    paramGraphics.setClip(squareX, squareY, cellWidth, spriteHeight);
    switch (squareShade)
    {
    case -1:
    case 0:
    case 1:
      paramGraphics.drawImage(tileSheet, squareX - 72, squareY - 36, 20);
      break;
    case -2:
    case -3:
      paramGraphics.drawImage(tileSheet, squareX - 54, squareY - 36, 20);
      break;
    case 2:
    case 3:
      paramGraphics.drawImage(tileSheet, squareX - 90, squareY - 36, 20);
      break;
    case -4:
    case -5:
      paramGraphics.drawImage(tileSheet, squareX - 36, squareY - 36, 20);
      break;
    case 4:
    case 5:
      paramGraphics.drawImage(tileSheet, squareX - 108, squareY - 36, 20);
      break;
    case -6:
      paramGraphics.drawImage(tileSheet, squareX - 18, squareY - 36, 20);
      break;
    case 6:
      paramGraphics.drawImage(tileSheet, squareX - 126, squareY - 36, 20);
      break;
    case -7:
      paramGraphics.drawImage(tileSheet, squareX, squareY - 36, 20);
      break;
    case 7:
      paramGraphics.drawImage(tileSheet, squareX - 144, squareY - 36, 20);
    }
    paramGraphics.setClip(0, 0, counterA, counterB);
  }

  /**
   * Translates a key code into an action code: soft keys -6 and -7 first, then digits, then game
   * actions. Unmapped codes are returned unchanged.
   */
  private int mapKey(int keyCode)
  {
    if (keyCode == -6) {
      return Archon.keySoftLeft;
    }
    if (keyCode == -7) {
      return Archon.keySoftRight;
    }
    switch (keyCode)
    {
    // Digits 0, 1, 3, 7 and 9 pass through as their own codes.
    case KEY_NUM0:
    case KEY_NUM1:
    case KEY_NUM3:
    case KEY_NUM7:
    case KEY_NUM9:
      return keyCode;
    case KEY_NUM2:
      return Archon.keyUp;
    case KEY_NUM4:
      return Archon.keyLeft;
    case KEY_NUM6:
      return Archon.keyRight;
    case KEY_NUM5:
      return Archon.keyFire;
    case KEY_NUM8:
      return Archon.keyDown;
    }
    // Digits 2, 4, 5, 6 and 8 above give the same results as the game actions UP, LEFT, FIRE,
    // RIGHT and DOWN, so both input styles agree.
    switch (getGameAction(keyCode))
    {
    case LEFT:
      return Archon.keyLeft;
    case RIGHT:
      return Archon.keyRight;
    case DOWN:
      return Archon.keyDown;
    case UP:
      return Archon.keyUp;
    case FIRE:
      return Archon.keyFire;
    }
    return keyCode;
  }

	/**
	 * Board screen; key handling is chosen by Archon.currentScreen, and every move rule below reads
	 * and writes the shared static state.
	 */

	/**
	 * Synchronized so a key press never interleaves with another key handler on this canvas. When
	 * wasHidden is set, the first key only calls showNotify and is consumed. The catch below
	 * swallows any Throwable, including index errors from cursor or piece lookups, so a bad key
	 * never reaches the platform.
	 */
	protected final synchronized void keyPressed(int i) {
		int j = mapKey(i);
		if(wasHidden) {
			wasHidden = false;
			showNotify();
			return;
		}
		if(Archon.currentScreen == 0) {
			Archon.menuScreen.handleKey(j);
			return;
		}
		if(Archon.currentScreen == -3) {
			MenuScreen.splashStartTime = System.currentTimeMillis();
			Archon.setScreen(-1);
			Archon.scheduleMusic(0, 0L, true);
			return;
		}
		if(Archon.currentScreen == -1) {
			Archon.setScreen(0);
			return;
		}
		try {
			showTextById(0);
			if(animating2 || hasInitialized)
				return;
			// Only actions 20 and PHASE_COLOR accept input. PHASE_COLOR is turned into 20, and that key is
			// consumed.
			if(fontSize != 20 && fontSize != PHASE_COLOR)
				return;
			if(fontSize == PHASE_COLOR) {
				fontSize = 20;
				return;
			}
			if(j == Archon.keySoftLeft) {
				if(moveAllowed) {
					moveAllowed = false;
					selected = true;
					// Negative cells count as piece 0. The value 20 is what the move code writes
					// into a vacated square. On such a square whiteScore becomes 19, or 9 when the
					// cursor is on one of the first five offset pairs.
					whiteScore = boardPieces[cursorCol][cursorCol2];
					if(whiteScore < 0)
						whiteScore = 0;
					if(whiteScore == 20) {
						whiteScore = 19;
						for(int i2 = 0; i2 < 5; i2++)
							if(cursorCol == dxTable[i2] && cursorCol2 == dyTable[i2])
								whiteScore = 9;

					}
					blackScore = whiteScore;
					Archon.leaveBoardTo(96);
				} else if(hideMarks && !inputLocked) {
					lastAdvanceTime = System.currentTimeMillis();
					advancePending = true;
				}
			} else
			if(j == Archon.keySoftRight) {
				// With hideMarks set, this key toggles inputLocked. Music is stopped when entering
				// and resumed when leaving, and only while Archon.soundMuted is false.
				if(!moveAllowed) {
					selected = false;
					pendingAction2 = false;
					if(!hideMarks) {
						moveAllowed = true;
						return;
					}
					if(!inputLocked) {
						if(!Archon.soundMuted)
							Archon.stopMusic();
					} else
					if(!Archon.soundMuted)
						Archon.playTrack(Archon.currentMusicId);
					inputLocked = !inputLocked;
					fadeLevel2 = 125;
					return;
				}
				if(gameEnded || boardLocked || inHelp)
					resetBoard();
				Archon.leaveBoardTo(0);
				return;
			}
			// Cursor and confirm keys do nothing unless playerTurn, hideMarks or selected is
			// set.
			if(!playerTurn && !hideMarks && !selected)
				return;
			if(moveAllowed) {
				if(j == Archon.keyRight)
					moveCursor(5);
				else
				if(j == Archon.keyLeft)
					moveCursor(2);
				else
				if(j == Archon.keyDown)
					moveCursor(6);
				else
				if(j == Archon.keyUp)
					moveCursor(1);
				else
				if(j == KEY_NUM7) {
					// Keys 7, 9, 3 and 1 (codes 55, 57, 51, 49) move diagonally as two single
					// steps. Each step is clamped on its own, so at an edge only one axis moves.
					moveCursor(6);
					moveCursor(2);
				} else
				if(j == KEY_NUM9) {
					moveCursor(6);
					moveCursor(5);
				} else
				if(j == KEY_NUM3) {
					moveCursor(1);
					moveCursor(5);
				} else
				if(j == KEY_NUM1) {
					moveCursor(1);
					moveCursor(2);
				} else
				if(j == Archon.keyFire) {
					// Confirm only works when both cursor coordinates, scaled by cellHeight, equal
					// cursorPixel.
					if(cursorCol * cellHeight != cursorPixel[0] || cursorCol2 * cellHeight != cursorPixel[1])
						return;
					boolean flag = false;
					// idleTicks restarts at 0 when no mode is active, otherwise it counts confirms.
					// Values below 2 show a one-time hint at 357.
					if(!knightMode && !pawnMode && !castleMode && !rebuilding && !flashing && !bishopMode)
						idleTicks = 0;
					else
						idleTicks++;
					showTextById(0);
					cursorRow = cursorCol;
					cursorCol3 = cursorCol2;
					for(int j2 = 0; j2 < dxTable.length; j2++)
						if(cursorCol == dxTable[j2] && cursorCol2 == dyTable[j2])
							flag = true;

					// The action fails when a mode targets one of the offset squares, or when
					// bishop or castle mode involves square value 20.
					if(flag && (knightMode || pawnMode || flashing || castleMode || bishopMode) ||
					   (bishopMode && !kingInCheck || castleMode) && (boardPieces[cursorCol][cursorCol2] == 20 || boardPieces[fromCol][fromCol2] == 20 && message.toString() != StringTable.getString(119))) {
						if((bishopMode && !kingInCheck || castleMode) && (boardPieces[cursorCol][cursorCol2] == 20 || boardPieces[fromCol][fromCol2] == 20))
							showTextById(121);
						else
							showTextById(123);
						// Side 0 uses lineCounterA and side 1 uses blackCaptured. Writing a slot's own
						// index back keeps it available. Writing 20 marks it used, as at 313.
						if(currentSide == 0) {
							if(knightMode)
								lineCounterA[1] = 1;
							else if(pawnMode) {
								lineCounterA[0] = 0;
							} else if(flashing)
								lineCounterA[6] = 6;
							else if(castleMode)
								lineCounterA[4] = 4;
							else if(bishopMode)
								lineCounterA[2] = 2;
						} else if(knightMode)
							blackCaptured[1] = 1;
						else if(pawnMode) {
							blackCaptured[0] = 0;
						} else if(flashing)
							blackCaptured[6] = 6;
						else if(castleMode)
							blackCaptured[4] = 4;
						else if(bishopMode)
							blackCaptured[2] = 2;
						finishSpellTarget(true);
						bishopMode = false;
						castleMode = false;
						flashing = false;
						pawnMode = false;
						knightMode = false;
						kingInCheck = false;
						animating2 = false;
						pendingAction2 = false;
					} else
					if(knightMode) {
						// This only restores the piece's value to its maxHitsPerType maximum. The
						// piece must belong to the current side, be below that maximum and not be
						// piece 16. cursorX and cursorY keep the square for action 1.
						if(pieceSide[boardPieces[cursorCol][cursorCol2]] == currentSide && boardRot[cursorCol][cursorCol2] < maxHitsPerType[boardPieces[cursorCol][cursorCol2]] && boardPieces[cursorCol][cursorCol2] != 16) {
							knightMode = false;
							boardRot[cursorCol][cursorCol2] = maxHitsPerType[boardPieces[cursorCol][cursorCol2]];
							cursorX = cursorCol;
							cursorY = cursorCol2;
							fontSize = 1;
						} else {
							knightMode = false;
							if(currentSide == 0)
								lineCounterA[1] = 1;
							else
								blackCaptured[1] = 1;
							if(pieceSide[boardPieces[cursorCol][cursorCol2]] != currentSide)
								showTextById(124);
							else
								showTextById(125);
							finishSpellTarget(true);
							return;
						}
					} else
					if(dirty) {
						// the target must lie next to the marked square
						boolean flag1 = false;
						// Adjacency covers the 3x3 block around the marked square, including the
						// square itself.
						for(int k2 = enemyKingRow - 1; k2 <= enemyKingRow + 1; k2++)
						for(int l2 = enemyKingCol - 1; l2 <= enemyKingCol + 1; l2++)
							if(cursorCol == k2 && cursorCol2 == l2)
								flag1 = true;

						// Success needs an empty (20) square next to the mark that is not one of
						// the offset squares. It uses slot 5 and hands control to action 5.
						if(!flag && boardPieces[cursorCol][cursorCol2] == 20 && flag1) {
							pendingAction2 = false;
							moveAllowed = true;
							kingInCheck = false;
							dirty = false;
							if(currentSide == 0)
								lineCounterA[5] = 20;
							else
								blackCaptured[5] = 20;
							fontSize = 5;
							return;
						}
						if(!flag1)
							showTextById(126);
						else
						if(boardPieces[cursorCol][cursorCol2] != 20)
							showTextById(127);
						else
							showTextById(123);
						if(currentSide == 0)
							lineCounterA[5] = 5;
						else
							blackCaptured[5] = 5;
						dirty = false;
						kingInCheck = false;
						animating2 = false;
						pendingAction2 = false;
						finishSpellTarget(true);
					} else
					if(pawnMode) {
						// The target must belong to dstSlot. selCol and selRow carry it into
						// action 0.
						if(pieceSide[boardPieces[cursorCol][cursorCol2]] == dstSlot) {
							selCol = cursorCol;
							selRow = cursorCol2;
							fontSize = 0;
							pawnMode = false;
						} else {
							pawnMode = false;
							if(currentSide == 0) {
								lineCounterA[0] = 0;
							} else {
								blackCaptured[0] = 0;
							}
							if(pieceSide[boardPieces[cursorCol][cursorCol2]] == currentSide)
								showTextById(128);
							else
								showTextById(121);
							finishSpellTarget(true);
							return;
						}
					} else {
						// Setting idleTicks to 12 stops the hint from repeating until idleTicks is
						// reset.
						if(bishopMode && idleTicks < 2) {
							showTextById(119);
							idleTicks = 12;
						} else
						if(castleMode && idleTicks < 2) {
							showTextById(120);
							idleTicks = 12;
						}
						// Opponent pieces only show their label. Own pieces, or any piece in
						// castle mode, become the move origin, but not the square at
						// homeCol/homeRow.
						if(!kingInCheck && boardPieces[cursorCol][cursorCol2] >= 0 && pieceSide[boardPieces[cursorCol][cursorCol2]] != currentSide)
							setInfoText(labels[boardPieces[cursorCol][cursorCol2]]);
						if(!kingInCheck && boardPieces[cursorCol][cursorCol2] >= 0 && (pieceSide[boardPieces[cursorCol][cursorCol2]] == currentSide || castleMode) && (cursorCol != homeCol || cursorCol2 != homeRow)) {
							try {
								Thread.sleep(50L);
							} catch (InterruptedException interruptedexception) { }
							kingInCheck = true;
							fromCol = cursorCol;
							fromCol2 = cursorCol2;
							curX = boardX + fromCol * cellWidth;
							curY = boardY + fromCol2 * cellHeight;
						} else
						if(kingInCheck) {
							// Choosing a different own piece cancels the pending move and returns
							// the bishop or flashing slot.
							if(!castleMode && pieceSide[boardPieces[cursorCol][cursorCol2]] == currentSide && (cursorCol != fromCol || cursorCol2 != fromCol2)) {
								showTextById(129);
								if(bishopMode) {
									if(currentSide == 0)
										lineCounterA[2] = 2;
									else
										blackCaptured[2] = 2;
									bishopMode = false;
								} else
								if(flashing) {
									if(currentSide == 0)
										lineCounterA[6] = 6;
									else
										blackCaptured[6] = 6;
									flashing = false;
								}
								kingInCheck = false;
								animating2 = false;
								pendingAction2 = false;
								finishSpellTarget(true);
								return;
							}
							if(cursorCol == fromCol && cursorCol2 == fromCol2 && idleTicks == 0 && (cursorCol != enemyKingRow || cursorCol2 != enemyKingCol))
								showTextById(130);
							// Moving onto a same-side piece only works for a mover whose
							// moveType entry is 2. At least one slot of the side must still
							// be unused, and then play switches to screen 24 on the game thread.
							if(boardPieces[cursorCol][cursorCol2] != 20 && pieceSide[boardPieces[cursorCol][cursorCol2]] == pieceSide[boardPieces[fromCol][fromCol2]] && !castleMode) {
								if(pieceSide[boardPieces[cursorCol][cursorCol2]] == pieceSide[boardPieces[fromCol][fromCol2]] && moveType[boardPieces[fromCol][fromCol2]] == 2) {
									boolean flag2 = false;
									// The loop is bounded by lineCounterA.length but also reads
									// blackCaptured, so blackCaptured must be at least as long.
									for(int i3 = 0; i3 < lineCounterA.length; i3++) {
										if(currentSide == 0 && lineCounterA[i3] != 20)
											flag2 = true;
										if(currentSide == 1 && blackCaptured[i3] != 20)
											flag2 = true;
										if(flag2)
											break;
									}

									if(flag2) {
										delayTicks = 0;
										pendingAction2 = true;
										moveAllowed = false;
										soundOn = true;
										Archon.gameInProgress = true;
										startGameThread();
										Archon.leaveBoardTo(24);
									} else {
										showTextById(131);
										kingInCheck = false;
										animating2 = false;
									}
								} else {
									kingInCheck = false;
									animating2 = false;
								}
							} else {
								moveToRow = cursorCol;
								moveToCol = cursorCol2;
								savedX = boardX + moveToRow * cellWidth;
								savedY = boardY + moveToCol * cellHeight;
								// While flashing, capturedPiece and capturedPieceValue keep the values from the
								// earlier selection.
								if(!flashing) {
									capturedPiece = boardPieces[fromCol][fromCol2];
									capturedPieceValue = boardRot[fromCol][fromCol2];
								}
								if(tryMove(fromCol, fromCol2, moveToRow, moveToCol, true)) {
									animating2 = true;
									// Pieces 18 and 8 leave their origin square occupied. Any
									// other piece vacates it as value 20 with value 0.
									if(capturedPiece == 18 || capturedPiece == 8) {
										flashing = false;
									} else {
										boardPieces[fromCol][fromCol2] = 20;
										boardRot[fromCol][fromCol2] = 0;
									}
									visited[cursorCol][cursorCol2] = true;
									showMessageById(0);
									setSubtitleById(0);
								} else {
									kingInCheck = false;
								}
							}
						} else
						if(cursorCol == homeCol && cursorCol2 == homeRow && !isPowerPoint(cursorCol, cursorCol2)) {
							showTextById(132);
							kingInCheck = false;
							animating2 = false;
						}
					}
				}
				// Every key except confirm refreshes the move check under the cursor.
				if(j != Archon.keyFire)
					isValidTarget(cursorCol, cursorCol2);
			} else if(hideMarks)
				if(redScore <= 0) {
					bonusX = bonusY = 0;
				} else if(j == Archon.keyRight) {
					bonusX = unitSpeed[lastPieceB];
					if(!inputLocked)
						pieceTotal = 5;
				} else if(j == Archon.keyLeft) {
					bonusX = -unitSpeed[lastPieceB];
					if(!inputLocked)
						pieceTotal = 2;
				} else if(j == Archon.keyDown) {
					bonusY = unitSpeed[lastPieceB];
					if(!inputLocked)
						pieceTotal = 6;
				} else if(j == Archon.keyUp) {
					bonusY = -unitSpeed[lastPieceB];
					if(!inputLocked)
						pieceTotal = 1;
				} else if(j == KEY_NUM1) {
					bonusY = -unitSpeed[lastPieceB];
					bonusX = -unitSpeed[lastPieceB];
					if(!inputLocked)
						pieceTotal = 2;
				} else if(j == KEY_NUM3) {
					bonusY = -unitSpeed[lastPieceB];
					bonusX = unitSpeed[lastPieceB];
					if(!inputLocked)
						pieceTotal = 5;
				} else if(j == KEY_NUM7) {
					bonusY = unitSpeed[lastPieceB];
					bonusX = -unitSpeed[lastPieceB];
					if(!inputLocked)
						pieceTotal = 2;
				} else if(j == KEY_NUM9) {
					bonusY = unitSpeed[lastPieceB];
					bonusX = unitSpeed[lastPieceB];
					if(!inputLocked)
						pieceTotal = 5;
				} else if(!inputLocked) {
					if(j == Archon.keyFire)
						startPlayerAttack();
				}
		} catch(Throwable throwable1) { }
	}

	/**
	 * Codes 1 and 6 change cursorCol2, and 2 and 5 change cursorCol. Both stay within 0..8. Any
	 * other code is ignored.
	 */
	private static void moveCursor(int cursorDirection) {
		if(cursorDirection == 1 && cursorCol2 > 0)
			cursorCol2--;
		else if(cursorDirection == 6 && cursorCol2 < 8)
			cursorCol2++;
		else if(cursorDirection == 2 && cursorCol > 0)
			cursorCol--;
		else if(cursorDirection == 5 && cursorCol < 8)
			cursorCol++;
	}

	/**
	 * Fires only once damageDealt has reached unitMaxEnergy[lastPieceB], and firing resets it.
	 * Horizontal facing is overridden when the vertical gap is larger. For example, with goalX
	 * 50, dstX 20, goalY 40 and dstY 100, the gaps are 30 and 60, so the facing
	 * becomes 6. Piece type 10 keeps moving while it fires.
	 */
	private static void startPlayerAttack() {
		if(damageDealt < unitMaxEnergy[lastPieceB])
			return;
		damageDealt = 0;
		if(dstX < goalX)
			pieceTotal = 2;
		else
			pieceTotal = 5;
		if(Math.abs(goalY - dstY) > Math.abs(goalX - dstX))
			if(dstY < goalY)
				pieceTotal = 1;
			else
				pieceTotal = 6;
		if(lastPieceB != 10) {
			bonusX = 0;
			bonusY = 0;
		}
		enemyX = goalX;
		enemyY = goalY;
		if(pieceTotal == 5) {
			enemyDy = unitStep[lastPieceB];
			enemyDx = 0;
		} else
		if(pieceTotal == 2) {
			enemyDy = -unitStep[lastPieceB];
			enemyDx = 0;
		} else
		if(pieceTotal == 6) {
			enemyDy = 0;
			enemyDx = unitStep[lastPieceB];
		} else
		if(pieceTotal == 1) {
			enemyDy = 0;
			enemyDx = -unitStep[lastPieceB];
		}
		// Adding 8 gives the firing facings 9, 10, 13 and 14, which stay apart from the walking
		// facings.
		pieceTotal = 8 + pieceTotal;
		flashing2 = true;
		shotFrames = 0;
	}

	/**
	 * Probes the cells under the sprite's corners with a 3-pixel inset. With margin 7, cell 18 and
	 * goalX 40, the low column is (43-7)/18 = 2 and the high column is (55-7)/18 = 2. Only the
	 * high indices are clamped, so positions must stay at or above the margin. A terrain value
	 * below 3 blocks: the sprite steps back one pixel and that axis stops.
	 */
	private static void updateMovement() {
		boardOriginX = (goalX - boardX) / cellWidth;
		boardOriginY = (goalY - boardY) / cellHeight;
		cellRowLow = (goalX + 3 - boardX) / cellWidth;
		cellColLow = (goalY + 3 - boardY) / cellHeight;
		cellRowHigh = (goalX - 3 + cellWidth - boardX) / cellWidth;
		cellColHigh = (goalY - 3 + cellHeight - boardY) / cellHeight;
		if(cellRowHigh > boardCols - 1)
			cellRowHigh = boardCols - 1;
		if(cellColHigh > boardRows - 1)
			cellColHigh = boardRows - 1;
		if(bonusY < 0) {
			if(terrain[cellRowLow][cellColLow] < 3 || terrain[cellRowHigh][cellColLow] < 3) {
				goalY++;
				bonusY = 0;
			}
		} else if(bonusY > 0)
			if(terrain[cellRowLow][cellColHigh] < 3 || terrain[cellRowHigh][cellColHigh] < 3) {
				goalY--;
				bonusY = 0;
			}
		if(bonusX < 0) {
			if(terrain[cellRowLow][cellColLow] < 3 || terrain[cellRowLow][cellColHigh] < 3) {
				goalX++;
				bonusX = 0;
			}
		} else if(bonusX > 0)
			if(terrain[cellRowHigh][cellColLow] < 3 || terrain[cellRowHigh][cellColHigh] < 3) {
				goalX--;
				bonusX = 0;
			}
		if(bonusX > 0)
			pieceTotal = 5;
		else if(bonusX < 0)
			pieceTotal = 2;
		else if(bonusY > 0)
			pieceTotal = 6;
		else if(bonusY < 0)
			pieceTotal = 1;
		if(bonusX == 0 && bonusY == 0)
			pushPlayerFighterOffObstacle();
		// dstSize facing prefers vertical over horizontal.
		if(moveY > 0)
			dstSize = 6;
		else if(moveY < 0)
			dstSize = 1;
		else if(moveX > 0)
			dstSize = 5;
		else if(moveX < 0)
			dstSize = 2;
		pushComputerFighterOffObstacle();
		// first shot: stop or bounce when it reaches a blocked cell
		if(enemyX > 0 && enemyY > 0) {
			boardOriginX = (enemyX + cellWidth / 3 - boardX) / cellWidth;
			boardOriginY = (enemyY + cellHeight / 3 - boardY) / cellHeight;
			cellRowHigh = (enemyX + 2 * cellWidth / 3 - boardX) / cellWidth;
			cellColHigh = (enemyY + 2 * cellHeight / 3 - boardY) / cellHeight;
			if(cellRowHigh > boardCols - 1)
				cellRowHigh = boardCols - 1;
			if(cellColHigh > boardRows - 1)
				cellColHigh = boardRows - 1;
			if(enemyDx < 0) {
				if(terrain[boardOriginX][boardOriginY] < 3 || terrain[cellRowHigh][boardOriginY] < 3)
					if(blinking) {
						enemyX -= enemyDy;
						enemyY -= enemyDx;
					} else {
						enemyX = -cellWidth;
						enemyY = -cellHeight;
						enemyDx = 0;
						enemyDy = 0;
					}
			} else if(enemyDx > 0)
				if(terrain[boardOriginX][cellColHigh] < 3 || terrain[cellRowHigh][cellColHigh] < 3)
					if(blinking) {
						enemyX -= enemyDy;
						enemyY -= enemyDx;
					} else {
						enemyX = -cellWidth;
						enemyY = -cellHeight;
						enemyDx = 0;
						enemyDy = 0;
					}
			if(enemyDy < 0) {
				if(terrain[boardOriginX][boardOriginY] < 3 || terrain[boardOriginX][cellColHigh] < 3)
					if(blinking) {
						enemyX -= enemyDy;
						enemyY -= enemyDx;
					} else {
						enemyX = -cellWidth;
						enemyY = -cellHeight;
						enemyDx = 0;
						enemyDy = 0;
					}
			} else if(enemyDy > 0)
				if(terrain[cellRowHigh][boardOriginY] < 3 || terrain[cellRowHigh][cellColHigh] < 3)
					if(blinking) {
						enemyX -= enemyDy;
						enemyY -= enemyDx;
					} else {
						enemyX = -cellWidth;
						enemyY = -cellHeight;
						enemyDx = 0;
						enemyDy = 0;
					}
		}
		// second shot: same checks
		if(lastX > 0 && lastY > 0) {
			boardOriginX = (lastX + cellWidth / 3 - boardX) / cellWidth;
			boardOriginY = (lastY + cellHeight / 3 - boardY) / cellHeight;
			cellRowHigh = (lastX + 2 * cellWidth / 3 - boardX) / cellWidth;
			cellColHigh = (lastY + 2 * cellHeight / 3 - boardY) / cellHeight;
			if(cellRowHigh > boardCols - 1)
				cellRowHigh = boardCols - 1;
			if(cellColHigh > boardRows - 1)
				cellColHigh = boardRows - 1;
			if(pairB < 0) {
				if(terrain[boardOriginX][boardOriginY] < 3 || terrain[cellRowHigh][boardOriginY] < 3)
					if(blinking) {
						lastX -= pairA;
						lastY -= pairB;
					} else {
						lastX = -cellWidth;
						lastY = -cellHeight;
						pairB = 0;
						pairA = 0;
					}
			} else if(pairB > 0)
				if(terrain[boardOriginX][cellColHigh] < 3 || terrain[cellRowHigh][cellColHigh] < 3)
					if(blinking) {
						lastX -= pairA;
						lastY -= pairB;
					} else {
						lastX = -cellWidth;
						lastY = -cellHeight;
						pairB = 0;
						pairA = 0;
					}
			if(pairA < 0) {
				if(terrain[boardOriginX][boardOriginY] < 3 || terrain[boardOriginX][cellColHigh] < 3) {
					if(blinking) {
						lastX -= pairA;
						lastY -= pairB;
					} else {
						lastX = -cellWidth;
						lastY = -cellHeight;
						pairB = 0;
						pairA = 0;
					}
					return;
				}
			} else if(pairA > 0 && (terrain[cellRowHigh][boardOriginY] < 3 || terrain[cellRowHigh][cellColHigh] < 3)) {
				if(blinking) {
					lastX -= pairA;
					lastY -= pairB;
					return;
				}
				lastX = -cellWidth;
				lastY = -cellHeight;
				pairB = 0;
				pairA = 0;
			}
		}
	}

	/**
	 * A release stops the axis of that key, and a diagonal release stops both axes. Screen 0
	 * ignores releases.
	 */
	protected final synchronized void keyReleased(int i) {
		int j = mapKey(i);
		if(Archon.currentScreen == 0)
			return;
		try {
			if(j == Archon.keySoftRight)
				advancePending = false;
			if(j == Archon.keyLeft)
				bonusX = 0;
			if(j == Archon.keyRight)
				bonusX = 0;
			if(j == Archon.keyUp)
				bonusY = 0;
			if(j == Archon.keyDown)
				bonusY = 0;
			if(j == KEY_NUM1 || j == KEY_NUM3 || j == KEY_NUM7 || j == KEY_NUM9) {
				bonusY = 0;
				bonusX = 0;
			}
			return;
		}
		catch(Exception exception) {
			return;
		}
	}

    /**
     * Checks a move from src to dst and, for walking types, builds the distance map that
     * animatePiece follows. Returns true only when the move may start. On false it has shown a
     * message, refunded a spell slot, or handed off through state 4.
     */
    private boolean tryMove(int srcCol, int srcRow, int dstCol, int dstRow, boolean restore) {
        // Under flashing or castlingInProgress the moving type is set below to 8 or 18, so the
        // source piece must not set it here.
        if (!flashing && !castlingInProgress) {
            if (pieceSide[boardPieces[srcCol][srcRow]] == dstSlot) {
                showTextById(0);
            }
            capturedPiece = boardPieces[srcCol][srcRow];
        }
        int i1 = 0;
        int i2 = 0;
        // No spell move may target a square listed in dxTable and dyTable, which are
        // matched pairwise by index.
        if (flashing || castleMode || bishopMode || castlingInProgress || pendingKnight || holdFlag) {
            int onProtected = 0;
            for (int i4 = 0; i4 < dxTable.length; i4++) {
                if (dstCol == dxTable[i4] && dstRow == dyTable[i4]) {
                    onProtected = 1;
                }
            }
            if (castleMode || pendingKnight) {
                // The exchange needs an occupied target, and neither end may be the home or sel
                // square. Under castleMode the two ends must also differ. On success it only
                // records both ends and switches to state 4; the board is left unchanged here.
                if (boardPieces[dstCol][dstRow] != 20 && onProtected == 0 && (srcCol != homeCol || srcRow != homeRow) && (srcCol != selCol || srcRow != selRow)
                        && (dstCol != homeCol || dstRow != homeRow) && (dstCol != selCol || dstRow != selRow) && (!castleMode || srcCol != dstCol || srcRow != dstRow)) {
                    castleMode = false;
                    pendingKnight = false;
                    pendingFromCol = srcCol;
                    pendingFromRow = srcRow;
                    pendingToCol = dstCol;
                    pendingToRow = dstRow;
                    lastFromPiece = boardPieces[srcCol][srcRow];
                    lastToPiece = boardPieces[dstCol][dstRow];
                    bestFromRow = srcCol;
                    bestFromCol = srcRow;
                    bestToRow = dstCol;
                    bestToCol = dstRow;
                    fontSize = 4;
                    return false;
                }
                if (onProtected != 0) {
                    showTextById(123);
                } else if (boardPieces[dstCol][dstRow] == 20) {
                    showTextById(121);
                } else if (castleMode && srcCol == dstCol && srcRow == dstRow && idleTicks == 0) {
                    showTextById(130);
                } else if (idleTicks == 0) {
                    showTextById(132);
                }
                // Failure refunds the spell: writing its index back into slot 4 undoes the 20 that
                // castSpell stored. castleMode belongs to the current side and pendingKnight
                // to the other, so side 0 with castleMode or side 1 with pendingKnight means the
                // light list.
                if (castleMode && currentSide == 0 || pendingKnight && currentSide == 1) {
                    lineCounterA[4] = 4;
                } else {
                    blackCaptured[4] = 4;
                }
                finishSpellTarget(true);
                pendingKnight = false;
                castleMode = false;
                return false;
            }
            if (flashing || castlingInProgress) {
                // The target must be an occupied square of the other side.
                if (boardPieces[dstCol][dstRow] != 20 && onProtected == 0 && pieceSide[boardPieces[srcCol][srcRow]] != pieceSide[boardPieces[dstCol][dstRow]]) {
                    // The sprite becomes type 8 for the light side or 18 for the dark side, with
                    // that type's health from maxHitsPerType.
                    if (flashing && currentSide == 0 || castlingInProgress && currentSide == 1) {
                        capturedPiece = 8;
                        capturedPieceValue = maxHitsPerType[8];
                    } else {
                        capturedPiece = 18;
                        capturedPieceValue = maxHitsPerType[18];
                    }
                    showTextById(0);
                    castlingInProgress = false;
                    flashing = false;
                    return true;
                }
                if (onProtected != 0) {
                    showTextById(123);
                } else if (boardPieces[dstCol][dstRow] == 20) {
                    showTextById(121);
                } else {
                    showTextById(129);
                }
                if (flashing && currentSide == 0 || castlingInProgress && currentSide == 1) {
                    lineCounterA[6] = 6;
                } else {
                    blackCaptured[6] = 6;
                }
                castlingInProgress = false;
                flashing = false;
                finishSpellTarget(true);
                return false;
            }
            // If the mover's side does not match the active mode, this branch is skipped and the
            // ordinary rules below apply.
            if (bishopMode && pieceSide[boardPieces[srcCol][srcRow]] == currentSide || holdFlag && pieceSide[boardPieces[srcCol][srcRow]] == dstSlot) {
                if (pieceSide[boardPieces[dstCol][dstRow]] != currentSide && onProtected == 0 && (srcCol != homeCol || srcRow != homeRow) && (srcCol != selCol || srcRow != selRow)) {
                    return true;
                }
                if (onProtected != 0) {
                    showTextById(123);
                } else if (pieceSide[boardPieces[dstCol][dstRow]] == currentSide) {
                    showTextById(122);
                } else {
                    showTextById(132);
                }
                if (bishopMode && currentSide == 0 || holdFlag && currentSide == 1) {
                    lineCounterA[2] = 2;
                } else {
                    blackCaptured[2] = 2;
                }
                finishSpellTarget(true);
                holdFlag = false;
                bishopMode = false;
                return false;
            }
        }
        // Rejects a target of the same side. Only the current side sees the message, so the other
        // side's attempts stay silent.
        if (pieceSide[boardPieces[srcCol][srcRow]] == pieceSide[boardPieces[dstCol][dstRow]]) {
            if (pieceSide[boardPieces[srcCol][srcRow]] == currentSide) {
                showTextById(133);
            }
            return false;
        }
        // a piece standing on one of these two squares cannot move
        if (srcCol == homeCol && srcRow == homeRow || srcCol == selCol && srcRow == selRow) {
            if (pieceSide[boardPieces[srcCol][srcRow]] == currentSide) {
                showTextById(132);
            }
            return false;
        }
        byte colDistance;
        if (srcCol > dstCol) {
            colDistance = (byte) (srcCol - dstCol);
        } else {
            colDistance = (byte) (dstCol - srcCol);
        }
        byte rowDistance;
        if (srcRow > dstRow) {
            rowDistance = (byte) (srcRow - dstRow);
        } else {
            rowDistance = (byte) (dstRow - srcRow);
        }
        // Types 1 and 2 only need both axis distances within range, which is checked at the end.
        // All other types walk orthogonal steps around pieces.
        if (moveType[capturedPiece] != 1 && moveType[capturedPiece] != 2) {
            // No walked path can be shorter than the Manhattan distance, so this rejects early.
            // With range 3, going from (0,0) to (2,2) needs 4 and fails here.
            if (colDistance + rowDistance > moveRange[capturedPiece]) {
                if (pieceSide[boardPieces[srcCol][srcRow]] == currentSide) {
                    showTextById(134);
                }
                finishSpellTarget(restore);
                return false;
            }
            // seed the distance map: own pieces block, others get their step distance to the target
            for (int col = 0; col < 9; col++) {
                for (int row = 0; row < 9; row++) {
                    if (boardPieces[col][row] != 20 && (col != srcCol || row != srcRow) && pieceSide[boardPieces[col][row]] == pieceSide[boardPieces[srcCol][srcRow]]) {
                        distance[col][row] = 9;
                    } else {
                        byte dx;
                        if ((dx = (byte) (dstCol - col)) < 0) {
                            dx = (byte) -dx;
                        }
                        byte dy;
                        if ((dy = (byte) (dstRow - row)) < 0) {
                            dy = (byte) -dy;
                        }
                        // Squares out of range of the target get 10, and other occupied squares
                        // get the full range, so any route through them would be longer than the
                        // range allows. The mover's own square gets its true step count.
                        if (dx + dy <= moveRange[capturedPiece]) {
                            if (pieceSide[boardPieces[col][row]] != 20 && (col != srcCol || row != srcRow)) {
                                distance[col][row] = moveRange[capturedPiece];
                            } else {
                                distance[col][row] = (byte) (dx + dy);
                            }
                        } else {
                            distance[col][row] = 10;
                        }
                    }
                }
            }
            // The target is 0 even when an enemy piece stands on it.
            distance[dstCol][dstRow] = 0;
            // keep a distance only where a neighbour is one step closer to the target
            for (int step = 1; step <= moveRange[capturedPiece]; step++) {
                for (int col = 0; col < 9; col++) {
                    for (int row = 0; row < 9; row++) {
                        if (distance[col][row] == step) {
                            if (col > 0 && distance[col - 1][row] == step - 1 || row > 0 && distance[col][row - 1] == step - 1
                                    || col < 8 && distance[col + 1][row] == step - 1 || row < 8 && distance[col][row + 1] == step - 1) {
                                distance[col][row] = step;
                            } else {
                                distance[col][row] = step + 1;
                            }
                        }
                    }
                }
            }
            // Worked example with range 3, target (4,4), mover at (4,6) and one of its own pieces
            // at (4,5). Seeding gives the mover 2. Pass 2 finds no neighbour at 1 and raises it to
            // 3. Pass 3 finds no neighbour at 2 and raises it to 4, so the detour is rejected.
            if (distance[srcCol][srcRow] > moveRange[capturedPiece]) {
                // Only the current side gets the message and the finishSpellTarget call here.
                if (pieceSide[boardPieces[srcCol][srcRow]] == currentSide) {
                    showTextById(135);
                    finishSpellTarget(restore);
                }
                return false;
            }
            // from and next both start at the source, so animatePiece picks the first step on its
            // first frame.
            goalCol = dstCol;
            goalRow = dstRow;
            fromCol = srcCol;
            moveToRow = srcCol;
            fromCol2 = srcRow;
            moveToCol = srcRow;
            animating = false;
            showTextById(0);
            return true;
        }
        // Types 1 and 2 move within a square box. With range 2, (0,0) to (2,2) is allowed.
        if (colDistance <= moveRange[capturedPiece] && rowDistance <= moveRange[capturedPiece]) {
            return true;
        }
        if (pieceSide[boardPieces[srcCol][srcRow]] == currentSide) {
            showTextById(134);
        }
        finishSpellTarget(restore);
        return false;
    }

    /**
     * Advances the moving piece by one frame. Type 1 glides straight at the target with both axes
     * at once. Other walking types follow the distance map one orthogonal square at a time. Type 2
     * and bishop spells skip the glide and hand off through state 2.
     */
    private void animatePiece(Graphics graphics) {
        if (!playerTurn) {
            fontSize = 20;
        }
        idleTicks++;
        if (moveType[capturedPiece] != 2 && !bishopMode && !holdFlag) {
            if (moveType[capturedPiece] == 1) {
                animating = true;
                // Each frame moves a third of a cell, so an 18-pixel cell takes three frames of 6
                // pixels. An overshoot snaps to the target coordinate.
                if (fromCol2 < moveToCol && curY != savedY) {
                    if (curY < savedY) {
                        curY += cellHeight / 3;
                    } else {
                        curY = savedY;
                    }
                } else if (fromCol2 > moveToCol && curY != savedY) {
                    if (curY > savedY) {
                        curY -= cellHeight / 3;
                    } else {
                        curY = savedY;
                    }
                }
                if (fromCol < moveToRow && curX != savedX) {
                    if (curX < savedX) {
                        curX += cellWidth / 3;
                    } else {
                        curX = savedX;
                    }
                } else if (fromCol > moveToRow && curX != savedX) {
                    if (curX > savedX) {
                        curX -= cellWidth / 3;
                    } else {
                        curX = savedX;
                    }
                }
            } else if (!animating) {
                // pick the next square along the distance map
                if (fromCol == moveToRow && fromCol2 == moveToCol) {
                    // Neighbours are tried right, down, left, up. The first one a step closer to
                    // the target wins, so ties always go that way.
                    if (fromCol < 8 && distance[fromCol + 1][fromCol2] == distance[fromCol][fromCol2] - 1) {
                        moveToRow = (byte) (fromCol + 1);
                        moveToCol = fromCol2;
                    } else if (fromCol2 < 8 && distance[fromCol][fromCol2 + 1] == distance[fromCol][fromCol2] - 1) {
                        moveToRow = fromCol;
                        moveToCol = (byte) (fromCol2 + 1);
                    } else if (fromCol > 0 && distance[fromCol - 1][fromCol2] == distance[fromCol][fromCol2] - 1) {
                        moveToRow = (byte) (fromCol - 1);
                        moveToCol = fromCol2;
                    } else if (fromCol2 > 0 && distance[fromCol][fromCol2 - 1] == distance[fromCol][fromCol2] - 1) {
                        moveToRow = fromCol;
                        moveToCol = (byte) (fromCol2 - 1);
                    }
                    curX = boardX + fromCol * cellWidth;
                    curY = boardY + fromCol2 * cellHeight;
                    savedX = boardX + moveToRow * cellWidth;
                    savedY = boardY + moveToCol * cellHeight;
                }
                // Walking types change only one axis per frame, since each step goes to an
                // orthogonal neighbour.
                if (fromCol2 < moveToCol && curY != savedY) {
                    if (curY < savedY) {
                        curY += cellHeight / 3;
                    } else {
                        curY = savedY;
                    }
                } else if (fromCol2 > moveToCol && curY != savedY) {
                    if (curY > savedY) {
                        curY -= cellHeight / 3;
                    } else {
                        curY = savedY;
                    }
                } else if (fromCol < moveToRow && curX != savedX) {
                    if (curX < savedX) {
                        curX += cellWidth / 3;
                    } else {
                        curX = savedX;
                    }
                } else if (fromCol > moveToRow && curX != savedX) {
                    if (curX > savedX) {
                        curX -= cellWidth / 3;
                    } else {
                        curX = savedX;
                    }
                }
            }
        } else {
            bestFromRow = fromCol;
            bestFromCol = fromCol2;
            bestToRow = moveToRow;
            bestToCol = moveToCol;
            lastFromPiece = capturedPiece;
            fontSize = 2;
        }
        // While the sprite is between squares, the cells around its position, clamped to the 9x9
        // board, are marked dirty and drawn again.
        if (curX != savedX || curY != savedY) {
            // Facing follows the direction of travel: 5 right, 2 left, 1 up, 6 down on screen.
            if (curX < savedX) {
                facing = 5;
            } else if (curX > savedX) {
                facing = 2;
            } else if (curY > savedY) {
                facing = 1;
            } else if (curY < savedY) {
                facing = 6;
            }
            int col = pixelToCol(curX);
            int row = pixelToRow(curY);
            for (int dirtyCol = Math.max(0, col - 1); dirtyCol < Math.min(9, col + 2); dirtyCol++) {
                for (int dirtyRow = Math.max(0, row - 1); dirtyRow < Math.min(9, row + 2); dirtyRow++) {
                    visited[dirtyCol][dirtyRow] = true;
                    drawSquareShade(backBuffer, boardState[col][row], boardX + col * cellWidth, boardY + row * cellHeight);
                    drawPowerPointAt(col, row);
                    if (pieceSide[boardPieces[col][row]] == 0) {
                        drawTile(graphics, boardPieces[col][row], boardX + col * cellWidth, boardY + row * cellHeight, 5, 1);
                    } else {
                        drawTile(graphics, boardPieces[col][row], boardX + col * cellWidth, boardY + row * cellHeight, 2, 1);
                    }
                }
            }
        } else if (animating) {
            drawMode = 1;
            visited[moveToRow][moveToCol] = true;
            try {
                Thread.sleep(50L);
            } catch (InterruptedException ex) {}
            animating2 = false;
            kingInCheck = false;
            if (pieceSide[capturedPiece] == 0) {
                facing = 5;
            } else {
                facing = 2;
            }
            // An empty destination takes the piece with its health and passes the turn. An
            // occupied one leaves the board unchanged and instead sets moveAllowed off and
            // hideMarks on.
            if (boardPieces[moveToRow][moveToCol] == 20) {
                boardPieces[moveToRow][moveToCol] = capturedPiece;
                boardRot[moveToRow][moveToCol] = capturedPieceValue;
                playerTurn = !playerTurn;
                checkWinner(20);
            } else {
                moveAllowed = false;
                hideMarks = true;
            }
        } else {
            // The current waypoint is reached, and the next frame picks the following step.
            // Reaching dst sets animating so the arrival branch runs next.
            fromCol = moveToRow;
            fromCol2 = moveToCol;
            if (moveToRow == goalCol && moveToCol == goalRow) {
                showTextById(0);
                animating = true;
            }
        }
        if (!animating2) {
            drawSquareShade(graphics, boardState[moveToRow][moveToCol], boardX + moveToRow * cellWidth, boardY + moveToCol * cellHeight);
            drawPowerPointAt(moveToRow, moveToCol);
        }
        drawTile(graphics, capturedPiece, curX, curY, facing, drawMode);
    }

    /**
     * Game loop. While not paused it runs one throttled frame per pass. When paused it sets
     * redrawBackground and waits on this object until wakeGameThread notifies it. Any Throwable
     * ends the thread.
     */
    public final void run() {
        try {
            while (!Archon.interruptedFlag) {
                while (!Archon.paused) {
                    // Garbage is collected whenever less than 70000 bytes are free.
                    if (Runtime.getRuntime().freeMemory() < 70000L) {
                        System.gc();
                    }
                    Archon.checkMusicTimer();
                    if (Archon.currentScreen == 1) {
                        throttleFrame();
                        repaintNow();
                        // No turn is handled while moveAllowed and hideMarks are both false, or in
                        // state 20.
                        if (!moveAllowed && !hideMarks || fontSize == 20) {
                            continue;
                        }
                        if (playerTurn) {
                            handleState(currentSide);
                            continue;
                        }
                        handleState(dstSlot);
                        continue;
                    }
                    MenuScreen.update();
                    repaintNow();
                }
                synchronized (this) {
                    try {
                        Archon.redrawBackground = true;
                        this.wait();
                    } catch (InterruptedException ex) {}
                }
            }
        } catch (Throwable t) {}
        System.gc();
    }

    private void wakeGameThread() {
        synchronized (this) {
            this.notify();
        }
    }

    /**
     * Aims at one frame every 75 ms: the sleep is 75 minus the time since the last frame ended,
     * held within 5 to 75. With 30 ms of work it sleeps 45; with 100 ms it sleeps 5.
     */
    private static void throttleFrame() {
        try {
            Thread.yield();
        } catch (Throwable t) {}
        frameDelay = 75L - (System.currentTimeMillis() - lastFrameTime);
        // A pending flush runs only once 250 ms have passed since the request, while hideMarks is
        // set, the game is not over and state is not 677. Otherwise the request is dropped.
        if (hideMarks && !inputLocked && fontSize != 677) {
            if (advancePending && System.currentTimeMillis() - lastAdvanceTime > 250L) {
                resolveFight();
                advancePending = false;
            }
        } else {
            advancePending = false;
        }
        if (frameDelay < 5L) {
            frameDelay = 5L;
        }
        if (frameDelay > 75L) {
            frameDelay = 75L;
        }
        try {
            Thread.sleep(frameDelay);
        } catch (InterruptedException ex) {}
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * The first call creates the thread and later calls wake the waiting one. paused must be
     * cleared before the notify, or the woken thread goes straight back to waiting.
     */
    final void startGameThread() {
        if (Runtime.getRuntime().freeMemory() < 70000L) {
            System.gc();
        }
        Archon.paused = false;
        if (null == gameThread) {
            gameThread = new Thread(this);
            gameThread.start();
            return;
        }
        wakeGameThread();
    }

    /**
     * The game is saved before music is released, and setting paused makes run park its thread.
     */
    protected final void hideNotify() {
        saveGame();
        Archon.stopMusic();
        Archon.releaseMusic();
        wasHidden = true;
        Archon.paused = true;
    }

    protected final void showNotify() {
        // After a hide this only repaints; the game thread is not started or woken here.
        if (wasHidden) {
            repaint();
            serviceRepaints();
            return;
        }
        if (Archon.shownBefore) {
            Archon.syncMusicId();
            if (!Archon.soundMuted && !inputLocked) {
                Archon.playTrack(Archon.currentMusicId);
            }
        } else {
            Archon.shownBefore = true;
        }
        repaintNow();
        startGameThread();
    }

    // record 0-2: board layers (81 bytes each), record 3: game state (40 bytes)
    private static byte[] buildRecord(int recordIndex) {
        if (recordIndex < 3) {
            byte[] data = new byte[81];
            int pos = 0;
            for (int col = 0; col < 9; col++) {
                for (int row = 0; row < 9; row++) {
                    if (recordIndex == 0) {
                        data[pos] = boardPieces[col][row];
                    } else if (recordIndex == 1) {
                        data[pos] = boardState[col][row];
                    } else if (recordIndex == 2) {
                        // Health is kept in tenths so it fits a byte. 87 is saved as 8 and loads
                        // back as 80, and values up to 1279 fit.
                        data[pos] = (byte) (boardRot[col][row] / 10);
                    }
                    pos++;
                }
            }
            return data;
        }
        if (recordIndex == 3) {
            byte[] data;
            (data = new byte[40])[0] = (byte) Archon.difficultyChoice;
            data[1] = (byte) Archon.sideChoice;
            data[2] = bonusA;
            data[3] = bestPiece;
            data[4] = homeCol;
            data[5] = homeRow;
            data[6] = selCol;
            data[7] = selRow;
            for (int pos = 8; pos < 15; pos++) {
                data[pos] = lineCounterA[pos - 8];
            }
            for (int pos = 15; pos < 22; pos++) {
                data[pos] = blackCaptured[pos - 15];
            }
            if (Archon.gameInProgress) {
                data[22] = 1;
            } else {
                data[22] = 0;
            }
            if (Archon.soundMuted) {
                data[23] = 1;
            } else {
                data[23] = 0;
            }
            data[24] = (byte) Archon.firstMoveChoice;
            data[25] = (byte) currentSide;
            data[26] = (byte) aiLevel;
            if (playerTurn) {
                data[27] = 1;
            } else {
                data[27] = 0;
            }
            data[28] = cursorCol;
            data[29] = cursorCol2;
            // Only the low 8 bits of moveCount and hintCount are kept, and they are read back as
            // signed bytes.
            data[30] = (byte) moveCount;
            data[31] = (byte) hintCount;
            data[32] = toggle;
            for (int pos = 0; pos < 6; pos++) {
                data[pos + 33] = capturedPieces[pos];
            }
            // Masked to 8 bits, then read back by loadGame as a signed byte.
            data[39] = (byte) (StringTable.language & 0xff);
            return data;
        }
        return null;
    }

    /**
     * Loads only when the store holds exactly four records; any other count wipes the store and
     * writes a fresh game. Record ids start at 1, so records 1 to 4 are buildRecord(0) to
     * buildRecord(3) in the order they were added.
     */
    final void loadGame() {
        try {
            if (openStore().getNumRecords() == 4) {
                byte[] record = openStore().getRecord(1);
                byte[] record1 = openStore().getRecord(2);
                byte[] record2 = openStore().getRecord(3);
                byte[] record3 = openStore().getRecord(4);
                int pos = 0;
                for (int col = 0; col < 9; col++) {
                    for (int row = 0; row < 9; row++) {
                        boardPieces[col][row] = record[pos];
                        boardState[col][row] = record1[pos];
                        boardRot[col][row] = record2[pos] * 10;
                        pos++;
                    }
                }
                Archon.difficultyChoice = record3[0];
                Archon.sideChoice = record3[1];
                bonusA = record3[2];
                bestPiece = record3[3];
                homeCol = record3[4];
                homeRow = record3[5];
                selCol = record3[6];
                selRow = record3[7];
                for (int i2 = 8; i2 < 15; i2++) {
                    lineCounterA[i2 - 8] = record3[i2];
                }
                for (int i2 = 15; i2 < 22; i2++) {
                    blackCaptured[i2 - 15] = record3[i2];
                }
                // Flags are stored as 1 or 0, and any other byte reads as false.
                if (record3[22] == 1) {
                    Archon.gameInProgress = true;
                } else {
                    Archon.gameInProgress = false;
                }
                if (record3[23] == 1) {
                    Archon.soundMuted = true;
                } else {
                    Archon.soundMuted = false;
                }
                Archon.firstMoveChoice = record3[24];
                currentSide = record3[25];
                aiLevel = record3[26];
                if (record3[27] == 1) {
                    playerTurn = true;
                } else {
                    playerTurn = false;
                }
                cursorCol = record3[28];
                cursorCol2 = record3[29];
                moveCount = record3[30];
                hintCount = record3[31];
                toggle = record3[32];
                for (int i2 = 0; i2 < 6; i2++) {
                    capturedPieces[i2] = record3[i2 + 33];
                }
                if (record3.length > 39) {
                    StringTable.loadLanguage(record3[39]);
                }
                return;
            }
            Archon.pendingReset = true;
            if (openStore().getNumRecords() > 0) {
                deleteStore();
            }
            currentSide = 0;
            aiLevel = 0;
            Archon.difficultyChoice = 0;
            resetBoard();
            byte[] pieceRecord = buildRecord(0);
            openStore().addRecord(pieceRecord, 0, 81);
            byte[] colorRecord = buildRecord(1);
            openStore().addRecord(colorRecord, 0, 81);
            byte[] healthRecord = buildRecord(2);
            openStore().addRecord(healthRecord, 0, 81);
            byte[] stateRecord = buildRecord(3);
            openStore().addRecord(stateRecord, 0, 40);
        } catch (RecordStoreException ex) {
            Archon.pendingReset = true;
            deleteStore();
        }
    }

    /**
     * Rewrites the store from scratch: delete it, then add the four records in id order. A failure
     * part way leaves fewer than four records, which loadGame treats as no save.
     */
    final void saveGame() {
        try {
            deleteStore();
            byte[] pieceRecord = buildRecord(0);
            openStore().addRecord(pieceRecord, 0, 81);
            byte[] colorRecord = buildRecord(1);
            openStore().addRecord(colorRecord, 0, 81);
            byte[] healthRecord = buildRecord(2);
            openStore().addRecord(healthRecord, 0, 81);
            byte[] stateRecord = buildRecord(3);
            openStore().addRecord(stateRecord, 0, 40);
        } catch (RecordStoreException ex) {
            return;
        }
    }

    /**
     * getSize throws while the store is closed or null, which triggers a reopen that creates the
     * store if missing. If opening fails, the held reference is returned unchanged.
     */
    private static RecordStore openStore() {
        try {
            recordStore.getSize();
        } catch (Throwable t) {
            try {
                recordStore = RecordStore.openRecordStore("ArchonDB", true);
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
        }
        return recordStore;
    }

    private static void deleteStore() {
        try {
            // The store is closed first because deleteRecordStore refuses a store that is still
            // open.
            openStore().closeRecordStore();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        try {
            RecordStore.deleteRecordStore("ArchonDB");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Records a captured type in the first free slot, marked 20. Types 8 and 18 are never listed,
     * duplicates are ignored, and a full list of six drops the piece.
     */
    private static void addCaptured(byte piece) {
        if (piece != 18 && piece != 8) {
            for (int i = 0; i < 6; i++) {
                if (capturedPieces[i] == piece) {
                    return;
                }
                if (capturedPieces[i] == 20) {
                    capturedPieces[i] = piece;
                    return;
                }
            }
        }
    }

    /**
     * Casts delayTicks when the piece at (fromCol, fromCol2) is type 7 with its light slot
     * unused, or type 17 with its dark slot unused. The slot is set to 20 as spent before the
     * effect runs.
     */
    final void castSpell() {
        if (boardPieces[fromCol][fromCol2] == 7 && lineCounterA[delayTicks] != 20 || boardPieces[fromCol][fromCol2] == 17 && blackCaptured[delayTicks] != 20) {
            if (boardPieces[fromCol][fromCol2] == 7) {
                lineCounterA[delayTicks] = 20;
            } else {
                blackCaptured[delayTicks] = 20;
            }
            switch (delayTicks) {
                case 0:
                    showTextById(136);
                    pawnMode = true;
                    pendingAction2 = false;
                    moveAllowed = true;
                    kingInCheck = false;
                    break;
                case 1:
                    showTextById(137);
                    knightMode = true;
                    pendingAction2 = false;
                    moveAllowed = true;
                    kingInCheck = false;
                    break;
                case 2:
                    showTextById(138);
                    bishopMode = true;
                    pendingAction2 = false;
                    moveAllowed = true;
                    kingInCheck = false;
                    break;
                case 3:
                    rebuilding = true;
                    pendingAction2 = false;
                    moveAllowed = true;
                    kingInCheck = false;
                    // Starting from a copy lets squares with colour 7 or -7 keep their value.
                    // Every other colour is negated, so 3 becomes -3.
                    Archon.copyBoard(boardState, grid2);
                    // invert every square colour except the fixed ones
                    for (int col = 0; col < 9; col++) {
                        for (int row = 0; row < 9; row++) {
                            if (boardState[col][row] != 7 && boardState[col][row] != -7) {
                                grid2[col][row] = (byte) -boardState[col][row];
                            }
                        }
                    }
                    fontSize = 3;
                    rebuilding = false;
                    break;
                case 4:
                    showTextById(139);
                    castleMode = true;
                    pendingAction2 = false;
                    moveAllowed = true;
                    kingInCheck = false;
                    break;
                case 5:
                    // Finds the caster of the current side. If several match, the last one in scan
                    // order wins; if none matches, enemyKingRow and enemyKingCol keep their old values.
                    for (byte col = 0; col < 9; col++) {
                        for (byte row = 0; row < 9; row++) {
                            if (currentSide == 0) {
                                if (boardPieces[col][row] == 7) {
                                    enemyKingRow = col;
                                    enemyKingCol = row;
                                }
                            } else if (boardPieces[col][row] == 17) {
                                enemyKingRow = col;
                                enemyKingCol = row;
                            }
                        }
                    }
                    // With nothing captured there is nothing to revive, so the slot is refunded by
                    // writing its index back.
                    if (bonusA == 20) {
                        if (currentSide == 0) {
                            lineCounterA[5] = 5;
                        } else {
                            blackCaptured[5] = 5;
                        }
                        showTextById(142);
                        pendingAction2 = false;
                        moveAllowed = true;
                        kingInCheck = false;
                        break;
                    }
                    showTextById(141);
                    dirty = true;
                    pendingAction2 = false;
                    moveAllowed = true;
                    kingInCheck = false;
                    break;
                case 6:
                    showTextById(140);
                    flashing = true;
                    pendingAction2 = false;
                    moveAllowed = true;
                    // Unlike the other cases, this one sets kingInCheck and places the sprite at
                    // the selected square, ready for the flashing branch of tryMove.
                    kingInCheck = true;
                    fromCol = cursorCol;
                    fromCol2 = cursorCol2;
                    curX = boardX + fromCol * cellWidth;
                    curY = boardY + fromCol2 * cellHeight;
                    break;
                default:
                    break;
            }
            isValidTarget(cursorCol, cursorCol2);
        }
    }

  // Canvas that draws the board and runs its animations: moving pieces, spells,
  // level changes and the shading of the squares.

  // Moves each square one step towards the target and marks it for redraw.
  private static byte[][] interpolateBoard(byte[][] src, byte[][] dst) {
    // Returns a new 9 by 9 board and leaves src unchanged, so callers can replace boardState
    // with the result each frame and compare it with dst. Only squares that changed are marked
    // dirty.
    byte result[][] = new byte[9][9];
    Archon.copyBoard(src, result);

    for (int ii = 0; ii < 9; ii++) {
      for (int jj = 0; jj < 9; jj++) {
        if (src[ii][jj] < dst[ii][jj]) {
          result[ii][jj]++;
          // A square that lands on -1, -3 or -5 while rising takes a second step in the same frame
          // unless dst is the value named in the test. From -6 towards 0 a square reads -4, -2, 0,
          // so it takes three frames.
          if (result[ii][jj] == -1 && dst[ii][jj] != 1) {
            result[ii][jj]++;
          } else if (result[ii][jj] == -3 && dst[ii][jj] != -2) {
            result[ii][jj]++;
          } else if (result[ii][jj] == -5 && dst[ii][jj] != -4) {
            result[ii][jj]++;
          }
          visited[ii][jj] = true;
        } else if (src[ii][jj] > dst[ii][jj]) {
          result[ii][jj]--;
          // The falling case mirrors the rising one: from 6 towards 0 a square reads 4, 2, 0.
          if (result[ii][jj] == 1 && dst[ii][jj] != -1) {
            result[ii][jj]--;
          } else if (result[ii][jj] == 3 && dst[ii][jj] != 2) {
            result[ii][jj]--;
          } else if (result[ii][jj] == 5 && dst[ii][jj] != 4) {
            result[ii][jj]--;
          }
          visited[ii][jj] = true;
        }
      }
    }
    return result;
  }

  private void animateShiftTime() {
    byte endLevel[][];

    if (boardState[4][4] == -6 || boardState[4][4] == -4 || boardState[4][4] == -2
        || boardState[4][4] == 1 || boardState[4][4] == 3 || boardState[4][4] == 5) {
      endLevel = grid3;
    } else {
      endLevel = grid4;
    }

    Archon.copyBoard(grid2, grid1);

    while (!Archon.boardsEqual(boardState, endLevel)) {
      boardState = interpolateBoard(boardState, endLevel);
      waitFrames(2);
    }
    waitFrames(8);
    while (!Archon.boardsEqual(boardState, grid1)) {
      boardState = interpolateBoard(boardState, grid1);
      waitFrames(2);
    }

    Archon.copyBoard(grid1, boardState);
    releaseImprisonedPiece();
  }

  private void waitFrames(int count) {
    while (count > 0) {
      try {
        Thread.yield();
      } catch (Throwable ignored) {
      }
      // Sleeps only the rest of the 75 ms since the last frame. After 30 ms of work it sleeps 45
      // ms, and a frame that took longer than 75 ms is drawn at once. Each count draws exactly one
      // frame; a count of zero or less draws nothing.
      frameDelay = 75L - (System.currentTimeMillis() - lastFrameTime);
      if (frameDelay > 0L) {
        try {
          Thread.sleep(frameDelay);
        } catch (InterruptedException ie) {
        }
      }
      lastFrameTime = System.currentTimeMillis();
      repaintNow();
      count--;
    }
  }

  private void handleState(int actingSide) {
    // Stays true until the action has finished and state is back at 20.
    readyFlag = true;
    showMessageById(0);
    setSubtitleById(0);

    Archon.redrawBackground = true;

    // Switches on the static state, not on phase; phase only tells the animation which side acts.
    switch (fontSize) {
      case PHASE_PLAYER_ANIM:
        waitFrames(10);
        animateImprison(actingSide);
        waitFrames(15);
        playerTurn = !playerTurn;
        break;

      case PHASE_AI_ANIM:
        waitFrames(10);
        animateHeal(actingSide);
        waitFrames(15);
        playerTurn = !playerTurn;
        break;

      case PHASE_PIECE_HIT:
        waitFrames(10);
        teleportPiece();
        waitFrames(1);
        // The held values go back to the piece now on the target square only on the player's turn,
        // when not paused, when the captured piece is neither 7 nor 17 and when both values are
        // set. Setting them to 20 marks them empty again. This case does not flip playerTurn.
        if (playerTurn && !paused && capturedPiece != 17 && capturedPiece != 7
            && heldPieceB != 20 && heldPieceC != 20) {
          moveType[boardPieces[bestToRow][bestToCol]] = heldPieceB;
          moveRange[boardPieces[bestToRow][bestToCol]] = heldPieceC;
          heldPieceB = 20;
          heldPieceC = 20;
        }
        break;

      case PHASE_CASTLE:
        waitFrames(8);
        animateShiftTime();
        waitFrames(10);
        playerTurn = !playerTurn;
        break;

      case 4:
        waitFrames(10);
        swapTwoPieces();
        waitFrames(15);
        playerTurn = !playerTurn;
        break;

      case 5:
        waitFrames(10);
        revivePiece();
        waitFrames(15);
        playerTurn = !playerTurn;
        break;

      case 6:
        flashingB = true;
        break;

      case PHASE_COLOR:
        waitFrames(10);
        layoutPieces();
        // If state has left PHASE_COLOR during the layout, dropPiece skipped the remaining pieces,
        // and the closing pause is skipped as well.
        if (fontSize == PHASE_COLOR) {
          waitFrames(20);
        }
        // Only the 16 slots that layoutPieces fills are cleared. Their coordinates move one cell
        // above and left of the screen origin, and drawPieces skips them.
        for (int ii = 0; ii < 16; ii++) {
          pieceIds[ii] = 20;
          pieceX[ii] = -cellWidth;
          pieceY[ii] = -cellHeight;
        }
        break;

      case 677:
        // animateBattleEnd flips playerTurn and calls checkWinner with the side itself, so this
        // case does not flip it.
        animateBattleEnd(lastInput);
        lastInput = 20;
        if (!gameEnded && !boardLocked && !inHelp) {
          waitFrames(15);
        }
        break;

      case 717:
        waitFrames(15);
        animateGameOver();
        waitFrames(30);
        break;

      default:
        break;
    }

    Archon.redrawBackground = true;
    // Every action leaves state at 20; the setup animation leaves the screen instead of calling
    // checkWinner.
    if (fontSize == 717) {
      fontSize = 20;
      Archon.leaveBoardTo(120);
    } else {
      fontSize = 20;
      checkWinner(20);
    }
    readyFlag = false;
  }

  private void animateImprison(int side) {
    int casterCol = 0;
    int casterRow = 0;

    // Finds the spell caster of the given side.
    for (int ii = 0; ii < 9; ii++) {
      for (int jj = 0; jj < 9; jj++) {
        if (pieceSide[boardPieces[ii][jj]] == side
            && (boardPieces[ii][jj] == 7 || boardPieces[ii][jj] == 17)) {
          casterCol = ii;
          casterRow = jj;
        }
      }
    }
    byte targetCellCol, targetCellRow;
    if (playerTurn) {
      targetCellCol = selCol;
      targetCellRow = selRow;
    } else {
      targetCellCol = homeCol;
      targetCellRow = homeRow;
    }

    int fromX = boardX + casterCol * cellWidth + cellWidth / 2;
    // Rows are scaled by cellWidth as well, which holds only while cells are square, as at 18 by
    // 18.
    int fromY = boardY + casterRow * cellWidth + cellWidth / 2;
    int toX = boardX + targetCellCol * cellWidth + cellWidth / 2;
    int toY = boardY + targetCellRow * cellWidth + cellWidth / 2;

    int runs = 0;
    int ring1 = 49;
    int ring2 = 41;
    int ring3 = 33;
    while (runs < effects.lineSteps * 2) {
      runs++;
      renderScene(backBuffer);
      effects.drawDottedLine(backBuffer, fromX, fromY, toX, toY, 255, 0, 127, runs, 3);
      waitFrames(2);
    }

    // Shrinking rings around the target.
    waitFrames(9);
    // Facing 5 looks right and 2 looks left; pieces below 8 face right.
    int facing = 2;
    if (boardPieces[targetCellCol][targetCellRow] < 8) {
      facing = 5;
    }
    while (ring1 > 1) {
      renderScene(backBuffer);
      ring1--;
      ring2--;
      ring3--;
      // The clip is 162 pixels, nine cells of 18, so the rings stay inside the board.
      backBuffer.setClip(boardX, boardY, 162, 162);
      ShapeRenderer.drawEllipseOutline(backBuffer, toX, toY, 255, 0, 127, ring1);
      ShapeRenderer.drawEllipseOutline(backBuffer, toX, toY, 255, 0, 127, ring2);
      ShapeRenderer.drawEllipseOutline(backBuffer, toX, toY, 255, 0, 127, ring3);
      backBuffer.setClip(0, 0, counterA, counterB);

      drawTile(backBuffer, boardPieces[targetCellCol][targetCellRow], toX - cellWidth / 2,
          toY - cellWidth / 2, facing, 1);

      waitFrames(1);
    }
  }

  private void animateHeal(int side) {
    int startCol = 0;
    int startRow = 0;
    int frame = 0;

    int centerX = boardX + cursorX * cellWidth + cellWidth / 2;
    int centerY = boardY + cursorY * cellWidth + cellWidth / 2;

    // Sparks fly from the five power points to the cursor cell.
    while (frame < 40) {
      renderScene(backBuffer);
      frame++;

      for (int ii = 0; ii < 5; ii++) {
        // Adding 9, half of an 18-pixel cell, starts each spark at the centre of its power point.
        int x = boardX + dxTable[ii] * cellWidth + 9;
        int y = boardY + dyTable[ii] * cellHeight + 9;
        effects.drawThickLine(backBuffer, 82, 157, 255, 68, 225, 68,
            x, y, centerX, centerY, frame, 20);
      }
      waitFrames(2);
    }

    // The piece on the cursor square gets back its base health, whichever side acts.
    boardRot[cursorX][cursorY] = maxHitsPerType[boardPieces[cursorX][cursorY]];
  }

  private void animateGameOver() {
    byte targetB[][];

    // Shades the board towards the level of the side in question.
    if ((gameEnded && currentSide == 0) || (boardLocked && dstSlot == 0)) {
      targetB = grid3;
    } else if ((gameEnded && currentSide == 1) || (boardLocked && dstSlot == 1)) {
      targetB = grid4;
    } else {
      targetB = grid5;
    }

    while (!Archon.boardsEqual(boardState, targetB)) {
      boardState = interpolateBoard(boardState, targetB);
      waitFrames(2);
    }
  }

  private void layoutPieces() {
    int jj;

    pieceCount = 0;

    // All 32 slots are cleared, although only 16 pieces are dropped.
    for (jj = 0; jj < 32; jj++) {
      pieceIds[jj] = 20;
      pieceX[jj] = -cellWidth;
      pieceY[jj] = -cellHeight;
    }

    // The same 16 pieces are dropped either way. At aiLevel 0 each light piece (below 8) comes
    // before its dark partner; otherwise the dark one comes first.
    if (aiLevel == 0) {
      dropPiece((byte) 0, 1, 0);
      dropPiece((byte) 14, 7, 0);
      dropPiece((byte) 5, 1, 1);
      dropPiece((byte) 13, 7, 1);
      dropPiece((byte) 3, 0, 0);
      dropPiece((byte) 10, 8, 0);
      dropPiece((byte) 2, 0, 1);
      dropPiece((byte) 15, 8, 1);
      dropPiece((byte) 6, 0, 2);
      dropPiece((byte) 11, 8, 2);
      dropPiece((byte) 1, 0, 3);
      dropPiece((byte) 16, 8, 3);
      dropPiece((byte) 4, 0, 5);
      dropPiece((byte) 12, 8, 5);
      dropPiece((byte) 7, 0, 4);
      dropPiece((byte) 17, 8, 4);
    } else {
      dropPiece((byte) 14, 7, 0);
      dropPiece((byte) 0, 1, 0);
      dropPiece((byte) 13, 7, 1);
      dropPiece((byte) 5, 1, 1);
      dropPiece((byte) 10, 8, 0);
      dropPiece((byte) 3, 0, 0);
      dropPiece((byte) 15, 8, 1);
      dropPiece((byte) 2, 0, 1);
      dropPiece((byte) 11, 8, 2);
      dropPiece((byte) 6, 0, 2);
      dropPiece((byte) 16, 8, 3);
      dropPiece((byte) 1, 0, 3);
      dropPiece((byte) 12, 8, 5);
      dropPiece((byte) 4, 0, 5);
      dropPiece((byte) 17, 8, 4);
      dropPiece((byte) 7, 0, 4);
    }
  }

  private void animateBattleEnd(int side) {
    int frame = 0;
    random.nextInt();
    int startCol = 0;
    int startRow = 0;

    bonusX = 0;
    bonusY = 0;
    moveX = 0;
    moveY = 0;

    boardChanged = false;
    flashing2 = false;

    if (cancelRequested) {
      pieceDst = 16;
    }
    if (humanPromotes) {
      lastPieceB = 16;
    }

    int temp = counterA;
    temp += 9;

    // Lines sweep in from both edges of the screen.
    while (frame < temp) {
      frame += 9;

      renderScene(backBuffer);
      backBuffer.setClip(0, 0, counterA, counterB);

      if (side == 1) {
        backBuffer.setColor(11, 11, 11);
      } else {
        backBuffer.setColor(255, 255, 254);
      }
      // Even rows grow from the left edge and odd rows from the right. With side 20 the right-hand
      // lines are dark and the left ones light.
      for (int ii = 0; ii <= counterB; ii += 2) {
        // Java's % keeps the sign, so jitter runs from -12 to 12 and a line may end short of
        // frame.
        int jitter = random.nextInt() % 13;
        backBuffer.drawLine(0, ii, frame + jitter, ii);
      }
      if (side == 20) {
        backBuffer.setColor(11, 11, 11);
      }
      for (int ii = 1; ii <= counterB; ii += 2) {
        int jitter = random.nextInt() % 13;
        backBuffer.drawLine(counterA, ii, counterA - frame - jitter, ii);
      }

      int mode;
      // && binds before ||, so each side is tested against its own piece's state.
      if (side == currentSide && moveType[lastPieceB] != 1 || humanPromotes
          || side == dstSlot && moveType[pieceDst] != 1 || cancelRequested || animFlag1) {
        mode = 1;
      } else {
        mode = drawMode;
      }
      if (side == currentSide) {
        drawTile(backBuffer, lastPieceB, goalX, goalY, pieceTotal, mode);
      }
      if (side == dstSlot) {
        drawTile(backBuffer, pieceDst, dstX, dstY, dstSize, mode);
      }

      waitFrames(1);
    }

    Archon.redrawBackground = true;

    if (side != 20) {
      // Shows the piece alone on a cleared screen for one second, whatever the frame rate.
      long start = System.currentTimeMillis();
      while (System.currentTimeMillis() - start < 1000L) {
        drawing = true;
        backBuffer.fillRect(0, 0, counterA, counterB);

        int mode;
        if (side == currentSide && moveType[lastPieceB] != 1 || humanPromotes
            || side == dstSlot && moveType[pieceDst] != 1 || cancelRequested || animFlag1) {
          mode = 1;
        } else {
          mode = drawMode;
        }
        if (side == currentSide) {
          drawTile(backBuffer, lastPieceB, goalX, goalY, pieceTotal, mode);
        }
        if (side == dstSlot) {
          drawTile(backBuffer, pieceDst, dstX, dstY, dstSize, mode);
        }

        waitFrames(1);
      }

      if (animFlag1) {
        // The piece sinks out of sight, one pixel every second frame.
        int flip = 0;
        int ii = 0;
        // Moves one pixel every second frame, so a piece with cellHeight 18 takes 36 frames to
        // sink.
        while (ii < cellHeight) {
          drawing = true;

          if (side == 1) {
            backBuffer.setColor(11, 11, 11);
          } else if (side == 0) {
            backBuffer.setColor(255, 255, 254);
          }
          backBuffer.fillRect(0, 0, counterA, counterB);

          spriteHeight = cellHeight - ii;

          if (side == currentSide) {
            drawTile(backBuffer, lastPieceB, goalX, goalY + ii, pieceTotal, 1);
          }
          if (side == dstSlot) {
            drawTile(backBuffer, pieceDst, dstX, dstY + ii, dstSize, 1);
          }

          waitFrames(1);

          if (flip != 0) {
            ii++;
          }
          flip = flip == 0 ? 1 : 0;
        }
        // spriteHeight has to be back at cellHeight after every animation, since each of them
        // starts from that value.
        spriteHeight = cellHeight;
        animFlag1 = false;

        Archon.copyBoard(boardState, grid1);

        if (side == 0) {
          // boardState takes the level array itself. interpolateBoard returns new arrays, so the
          // loop below does not write into the level.
          boardState = grid3;
        } else if (side == 1) {
          boardState = grid4;
        } else {
          boardState = grid5;
        }

        hideMarks = false;
        moveAllowed = true;

        animFlag2 = true;
        while (!Archon.boardsEqual(boardState, grid1)) {
          boardState = interpolateBoard(boardState, grid1);
          renderScene(backBuffer);
          waitFrames(2);
        }
        animFlag2 = false;
        Archon.copyBoard(grid1, boardState);

      } else {
        int facing;
        if (side == currentSide) {
          facing = pieceTotal;
        } else {
          facing = dstSize;
        }

        int x;
        int y;
        if (side == currentSide) {
          x = goalX;
          y = goalY;
        } else {
          x = dstX;
          y = dstY;
        }

        int destX = moveToRow * cellWidth + boardX;
        int destY = moveToCol * cellHeight + boardY;

        Archon.copyBoard(boardState, grid1);

        if (side == 0) {
          boardState = grid3;
        } else if (side == 1) {
          boardState = grid4;
        } else {
          boardState = grid5;
        }
        hideMarks = false;
        moveAllowed = true;

        animFlag2 = true;
        Archon.redrawBackground = true;

        // The piece walks back to its cell while the board shades back.
        while (x != destX || y != destY || !Archon.boardsEqual(boardState, grid1)) {
          boardState = interpolateBoard(boardState, grid1);
          renderScene(backBuffer);

          if (side == currentSide) {
            drawTile(backBuffer, lastPieceB, x, y, facing, drawMode);
          } else if (side == dstSlot) {
            drawTile(backBuffer, pieceDst, x, y, facing, drawMode);
          }

          waitFrames(1);

          // Both axes move 3 pixels per frame and are clamped at the target. Facing ends on the
          // last axis moved, with x taking precedence: 6 is down, 1 up, 5 right and 2 left.
          if (y < destY) {
            facing = 6;
            y += 3;
            if (y > destY) {
              y = destY;
            }
          } else if (y > destY) {
            facing = 1;
            y -= 3;
            if (y < destY) {
              y = destY;
            }
          }
          if (x < destX) {
            facing = 5;
            x += 3;
            if (x > destX) {
              x = destX;
            }
          } else if (x > destX) {
            facing = 2;
            x -= 3;
            if (x < destX) {
              x = destX;
            }
          }

          // Marks the 3 by 3 block around the piece, cut at the board edges, so the cells it has
          // just left are redrawn.
          int col = pixelToCol(x);
          int row = pixelToRow(y);
          for (int vX = Math.max(0, col - 1); vX < Math.min(9, col + 2); vX++) {
            for (int vY = Math.max(0, row - 1); vY < Math.min(9, row + 2); vY++) {
              visited[vX][vY] = true;
            }
          }
        }

        int endFacing;
        if (side == 0) {
          endFacing = 5;
        } else {
          endFacing = 2;
        }

        long shown = System.currentTimeMillis();
        // Holds the final pose for 700 ms, facing right for side 0 and left otherwise.
        while (System.currentTimeMillis() - shown < 700L) {
          renderScene(backBuffer);
          if (side == currentSide) {
            drawTile(backBuffer, lastPieceB, x, y, endFacing, 1);
          }
          if (side == dstSlot) {
            drawTile(backBuffer, pieceDst, x, y, endFacing, 1);
          }
          waitFrames(1);
        }

        animFlag2 = false;
        Archon.copyBoard(grid1, boardState);
      }
    } else {
      // With side 20 no piece is shown; only the board shades back from level 2.
      Archon.copyBoard(boardState, grid1);

      boardState = grid5;

      hideMarks = false;
      moveAllowed = true;

      animFlag2 = true;
      while (!Archon.boardsEqual(boardState, grid1)) {
        boardState = interpolateBoard(boardState, grid1);
        renderScene(backBuffer);
        waitFrames(2);
      }
      animFlag2 = false;
      Archon.copyBoard(grid1, boardState);
    }

    if (cancelRequested) {
      cancelRequested = false;
    }
    if (humanPromotes) {
      humanPromotes = false;
    }

    hideMarks = false;
    moveAllowed = true;
    drawn = true;

    // This method flips the turn and calls checkWinner itself.
    playerTurn = !playerTurn;

    checkWinner(side);
  }

  private void dropPiece(byte piece, int col, int row) {
    // Outside PHASE_COLOR the piece is neither animated nor recorded, so pieceCount stays below
    // 16.
    if (fontSize != PHASE_COLOR) {
      return;
    }

    // Light pieces come in from the left, dark ones from the right.
    int x = counterA + 25 - cellWidth;
    if (piece < 8) {
      x = -25;
    }

    int y = boardY + (cellHeight * row);
    int destX = boardX + (cellWidth * col);

    int anim = 2;

    if (piece < 8) {
      anim = 5;
    }

    while (x != destX) {
      if (anim == 5) {
        x += 4;
        if (x > destX) {
          // Clamping keeps x from passing destX, which the loop compares with !=.
          x = destX;
        }
      } else {
        x -= 4;
        if (x < destX) {
          x = destX;
        }
      }

      Archon.redrawSides = true;
      renderScene(backBuffer);

      drawPieceAt(piece, x, y, anim, drawMode);

      waitFrames(1);
    }

    // Records the landing position so drawPieces can draw the piece from then on.
    pieceIds[pieceCount] = piece;
    pieceX[pieceCount] = x;
    pieceY[pieceCount] = y;
    pieceCount++;
  }

  private static void drawPieces() {
    int startCol = 0;
    int startRow = 0;

    for (int jj = 0; jj < 16; jj++) {
      if (pieceIds[jj] != 20) {
        byte piece = pieceIds[jj];
        int x = pieceX[jj];
        int y = pieceY[jj];
        int anim = 2;

        if (piece < 8) {
          anim = 5;
        }

        drawPieceAt(piece, x, y, anim, 1);
      }
    }
  }

  // Draws a piece and, during layout, its twins further down the column.
  private static void drawPieceAt(int piece, int x, int y, int anim, int mode) {
    // Draws nothing outside PHASE_COLOR.
    if (fontSize != PHASE_COLOR) {
      return;
    }
    drawTile(backBuffer, piece, x, y, anim, mode);
    // Pieces 5 and 13 also fill the six cells below them; piece 5 dropped at row 1 covers rows 1
    // to 7. Pieces 0, 14, 3 and 10 reappear 8 rows lower, 15 and 2 six rows lower, and 6 and 11
    // four rows lower.
    if (piece == 5 || piece == 13) {
      y += cellHeight;
      drawTile(backBuffer, piece, x, y, anim, mode);
      y += cellHeight;
      drawTile(backBuffer, piece, x, y, anim, mode);
      y += cellHeight;
      drawTile(backBuffer, piece, x, y, anim, mode);
      y += cellHeight;
      drawTile(backBuffer, piece, x, y, anim, mode);
      y += cellHeight;
      drawTile(backBuffer, piece, x, y, anim, mode);
      y += cellHeight;
      drawTile(backBuffer, piece, x, y, anim, mode);
    } else if (piece == 0 || piece == 14 || piece == 3 || piece == 10) {
      y += cellHeight * 8;
      drawTile(backBuffer, piece, x, y, anim, mode);
    } else if (piece == 15 || piece == 2) {
      y += cellHeight * 6;
      drawTile(backBuffer, piece, x, y, anim, mode);
    } else if (piece == 6 || piece == 11) {
      y += cellHeight * 4;
      drawTile(backBuffer, piece, x, y, anim, mode);
    }
  }

  private void revivePiece() {
    // src holds a column and dst a row.
    byte src, dst;
    int x, y;
    int anim;

    if (playerTurn) {
      src = cursorCol;
      dst = cursorCol2;
    } else {
      src = kingMoveRow;
      dst = kingMoveCol;
    }

    x = boardX + (cellWidth * src);
    y = boardY + (cellHeight * dst);

    if (playerTurn) {
      if (currentSide == 0) {
        anim = 5;
      } else {
        anim = 2;
      }
    } else {
      if (dstSlot == 0) {
        anim = 5;
      } else {
        anim = 2;
      }
    }

    // The new piece rises out of its square.
    int s = spriteHeight;
    // s counts down from spriteHeight to 0. At 18 that is 19 steps of two frames each, and the
    // drawn height grows as s shrinks.
    while (s >= 0) {
      renderScene(backBuffer);

      drawSquareShade(backBuffer, boardState[src][dst], x, y);

      spriteHeight = cellHeight - s;
      if (playerTurn) {
        drawTile(backBuffer, bonusA, x, y + s, anim, 1);
      } else {
        drawTile(backBuffer, bestPiece, x, y + s, anim, 1);
      }
      spriteHeight = cellHeight;

      waitFrames(2);
      s--;
    }
    // The board changes only after the animation, and the new piece starts at its base health.
    if (playerTurn) {
      boardPieces[cursorCol][cursorCol2] = bonusA;
      boardRot[cursorCol][cursorCol2] = maxHitsPerType[bonusA];
    } else {
      boardPieces[kingMoveRow][kingMoveCol] = bestPiece;
      boardRot[kingMoveRow][kingMoveCol] = maxHitsPerType[bestPiece];
    }
  }

  private void teleportPiece() {
    int fromX = boardX + (cellWidth * bestFromRow);
    int fromY = boardY + (cellHeight * bestFromCol);
    int toX = boardX + (cellWidth * bestToRow);
    int toY = boardY + (cellHeight * bestToCol);
    // On the player's turn state is set to 20 before the animation; both turns end with state 20.
    if (playerTurn) {
      fontSize = 20;
    }
    renderScene(backBuffer);

    // 18 steps of two frames each for an 18-pixel cell.
    stepCount = cellHeight;
    while (stepCount > 0) {
      renderScene(backBuffer);
      drawSquareShade(backBuffer, boardState[bestToRow][bestToCol], toX, toY);
      drawPowerPointAt(bestToRow, bestToCol);
      // 20 marks an empty square, which gets no tile.
      if (boardPieces[bestToRow][bestToCol] != 20) {
        drawTile(backBuffer, boardPieces[bestToRow][bestToCol], toX, toY, 0, 1);
      }

      spriteHeight = cellHeight - stepCount;
      drawTile(backBuffer, lastFromPiece, toX, toY, 0, 1);

      drawSquareShade(backBuffer, boardState[bestFromRow][bestFromCol], fromX, fromY);
      drawPowerPointAt(bestFromRow, bestFromCol);

      spriteHeight = cellHeight;
      waitFrames(2);
      stepCount--;
    }
    spriteHeight = cellHeight;
    if (playerTurn) {
      curX = savedX;
      curY = savedY;
      animating = true;
      if (bishopMode) {
        bishopMode = false;
      }
    } else {
      curX = savedX;
      curY = savedY;
      animating = true;
      if (holdFlag) {
        holdFlag = false;
      }
      animatePiece(backBuffer);
    }
    waitFrames(1);
    fontSize = 20;
  }

  private void swapTwoPieces() {
    int fromX = boardX + (cellWidth * bestFromRow);
    int fromY = boardY + (cellHeight * bestFromCol);
    int toX = boardX + (cellWidth * bestToRow);
    int toY = boardY + (cellHeight * bestToCol);

    stepCount = cellHeight;
    while (stepCount > 0) {
      visited[bestToRow][bestToCol] = true;
      visited[bestFromRow][bestFromCol] = true;

      renderScene(backBuffer);
      drawSquareShade(backBuffer, boardState[bestFromRow][bestFromCol], fromX, fromY);
      drawSquareShade(backBuffer, boardState[bestToRow][bestToCol], toX, toY);

      spriteHeight = cellHeight - stepCount;
      drawTile(backBuffer, lastFromPiece, fromX, fromY, 0, 1);
      drawSquareShade(backBuffer, boardState[bestFromRow][bestFromCol], fromX, fromY);
      drawPowerPointAt(bestFromRow, bestFromCol);
      spriteHeight = cellHeight;
      drawTile(backBuffer, lastFromPiece, toX, toY, 0, 1);

      spriteHeight = cellHeight - stepCount;
      drawTile(backBuffer, lastToPiece, fromX, fromY, 0, 1);
      spriteHeight = stepCount;

      drawSquareShade(backBuffer, boardState[bestToRow][bestToCol], toX, toY);
      drawPowerPointAt(bestToRow, bestToCol);

      spriteHeight = cellHeight;
      waitFrames(2);
      stepCount--;
    }

    // The board is swapped only after the animation. The player's swap uses the pending cells and
    // the AI's uses the swapRowA/swapColA and swapRowB/swapColB cells, not bestFromRow to bestToCol. Piece and health move
    // together, so each piece keeps its health.
    if (playerTurn) {
      byte b2 = boardPieces[pendingFromCol][pendingFromRow];
      int i2 = boardRot[pendingFromCol][pendingFromRow];
      boardPieces[pendingFromCol][pendingFromRow] = boardPieces[pendingToCol][pendingToRow];
      boardRot[pendingFromCol][pendingFromRow] = boardRot[pendingToCol][pendingToRow];
      boardPieces[pendingToCol][pendingToRow] = b2;
      boardRot[pendingToCol][pendingToRow] = i2;
    } else {
      byte b2 = boardPieces[swapRowA][swapColA];
      int i2 = boardRot[swapRowA][swapColA];
      boardPieces[swapRowA][swapColA] = boardPieces[swapRowB][swapColB];
      boardRot[swapRowA][swapColA] = boardRot[swapRowB][swapColB];
      boardPieces[swapRowB][swapColB] = b2;
      boardRot[swapRowB][swapColB] = i2;
    }
    waitFrames(1);
  }

  /**
   * Only the first five entries of dxTable and dyTable are checked. The first entry matching both
   * squareCol and squareRow gets its marker drawn, and the method returns true right away, so at most one marker
   * is drawn per call.
   */
  private static boolean drawPowerPointAt(int squareCol, int squareRow) {
    for (int i = 0; i < 5; i++) {
      if (dxTable[i] == squareCol && dyTable[i] == squareRow) {
        drawPowerPoint(BoardCanvas.backBuffer, i);
        return true;
      }
    }
    return false;
  }

  /** Fills the counter array that belongs to piece 7 or 17 with 20. */
  private static void forfeitLeaderSpells(int loserPiece) {
    if (loserPiece == 7) {
      for (int i = 0; i < lineCounterA.length; i++)
        lineCounterA[i] = 20;
    } else if (loserPiece == 17) {
      for (int i = 0; i < blackCaptured.length; i++)
        blackCaptured[i] = 20;
    }
  }

  private static void applyBattleResult() {
    // This runs only once nothing is pending: every counter is zero and no flash or board change
    // is active. Clearing aiThinking first makes the pending move apply exactly once.
    if (aiThinking && enemyDy == 0 && enemyDx == 0 && pairA == 0 && pairB == 0 && !flashing2 && !boardChanged) {
      aiThinking = false;
      // lastInput starts at 20 so the branches below decide it. If it is still 20 at the end, the
      // destination cell is emptied.
      lastInput = 20;

      // Both this branch and the aiTimer branch can run in the same call. The aiTimer branch runs
      // second, so its writes to the destination cell win.
      if (redScore <= 0) {
        if (lastInput == currentSide)
          lastInput = 20;
        else
          lastInput = dstSlot;
        pieceSelected = false;
        hintCount = 0xC;

        if (pieceDst != 8 && pieceDst != 18 || cancelRequested)
          boardPieces[moveToRow][moveToCol] = savedPieceA;
        else
          boardPieces[moveToRow][moveToCol] = pieceDst;

        forfeitLeaderSpells(savedPieceB);

        if ((pieceDst == 18 || pieceDst == 8) && savedPieceA != 16) {
          boardPieces[moveToRow][moveToCol] = 20;
          boardRot[moveToRow][moveToCol] = 0;
          animFlag1 = true;
        }

        if (cancelRequested) {
          boardRot[moveToRow][moveToCol] = maxHitsPerType[16];
          boardPieces[moveToRow][moveToCol] = 16;
        } else {
          // The value written is capped at the piece type's maximum: aiTimer 70 against a maximum
          // of 50 stores 50.
          boardRot[moveToRow][moveToCol] = (aiTimer > maxHitsPerType[pieceDst])
              ? maxHitsPerType[pieceDst] : aiTimer;
        }

        if (lastPieceB != 8 && lastPieceB != 18) {
          if (humanPromotes)
            bonusA = 16;
          else
            bonusA = lastPieceB;
        }

        if (humanPromotes)
          addCaptured((byte) 16);
        else
          addCaptured(lastPieceB);

        if (homeCol == moveToRow && homeRow == moveToCol) {
          homeCol = -1;
          homeRow = -1;
        }
        if (lastPieceB == 7 || lastPieceB == 17) {
          enemyKingRow = -1;
          enemyKingCol = -1;
        }
      }

      if (aiTimer <= 0) {
        if (lastInput == dstSlot)
          lastInput = 20;
        else
          lastInput = currentSide;
        pieceSelected = false;
        hintCount = 0xC;

        if (lastPieceB != 8 && lastPieceB != 18 || humanPromotes)
          boardPieces[moveToRow][moveToCol] = savedPieceB;
        else
          boardPieces[moveToRow][moveToCol] = lastPieceB;

        forfeitLeaderSpells(savedPieceA);

        if ((lastPieceB == 18 || lastPieceB == 8) && savedPieceB != 16) {
          boardPieces[moveToRow][moveToCol] = 20;
          boardRot[moveToRow][moveToCol] = 0;
          animFlag1 = true;
        }
        if (humanPromotes) {
          boardRot[moveToRow][moveToCol] = maxHitsPerType[16];
          boardPieces[moveToRow][moveToCol] = 16;
        } else {
          // This is the same cap, applied to redScore for lastPieceB.
          boardRot[moveToRow][moveToCol] = (redScore > maxHitsPerType[lastPieceB])
              ? maxHitsPerType[lastPieceB] : redScore;
        }

        if ((pieceDst != 8 && pieceDst != 18))
          if (cancelRequested)
            bestPiece = 16;
          else
            bestPiece = pieceDst;

        if (selCol == moveToRow && selRow == moveToCol) {
          selCol = -1;
          selRow = -1;
        }
        if (pieceDst == 7 || pieceDst == 17) {
          kingRow = -1;
          kingCol = -1;
        }
      }

      // Piece 18 on either side takes precedence over 8. A move involving 18 writes 17 on the
      // source square, and one involving only 8 writes 7.
      if (lastPieceB != 18 && pieceDst != 18) {
        if (lastPieceB == 8 || pieceDst == 8)
          boardPieces[fromCol][fromCol2] = 7;
      } else
        boardPieces[fromCol][fromCol2] = 17;

      // A destination still holding 8 or 18 after the branches above is reset to 20 with rotation
      // 0.
      if (boardPieces[moveToRow][moveToCol] == 18 || boardPieces[moveToRow][moveToCol] == 8) {
        boardPieces[moveToRow][moveToCol] = 20;
        boardRot[moveToRow][moveToCol] = 0;
      }

      fontSize = 0x2A5;
      if (lastInput == 20) {
        boardPieces[moveToRow][moveToCol] = 20;
        boardRot[moveToRow][moveToCol] = 0;
      }
    }
  }

  private void playComputerTurn() {
    if (gameEnded || boardLocked || inHelp || readyFlag)
      return;

    try {
      // This sleeps 750 ms on the calling thread. Interruptions and any other Throwable are
      // swallowed.
      Thread.sleep(750L);
    } catch (Throwable e) {
    }

    scanBoard();
    hasPanel = true;

    // A plan move from tryComputerSpell replaces the scored move for this turn.
    if (tryComputerSpell())
      return;

    hasPanel = false;
    computeCellScores(dstSlot);
    computeMoveScores();

    // Without a scored move (no piece may move, or every move scores below 0) the turn passes.
    if (offsetA == 0) {
      playerTurn = !playerTurn;
      return;
    }

    // Usually takes one of the two best moves, otherwise a random one from the list.
    int pick;
    // pauseLimit must be positive. A wider score gap makes the top move likelier: with
    // pauseLimit 10 and scores 30 and 24, a roll of 0..9 must be at most 6, which gives 7 chances
    // in 10.
    if (Math.abs(random.nextInt()) % pauseLimit <= bestScores[0] - bestScores[1]) {
      pick = 0;
    } else if (offsetA > 1 && Math.abs(random.nextInt()) % pauseLimit <= bestScores[1] - bestScores[2]) {
      pick = 1;
    } else {
      // The remainder is 0..pauseLimit-1 and is capped at offsetA-1, so it never indexes past
      // the filled entries.
      pick = Math.min(Math.abs(random.nextInt() % pauseLimit), offsetA - 1);
    }

    fromCol = bestRow[pick];
    fromCol2 = bestCol[pick];
    moveToRow = goalCol = bestTargetRow[pick];
    moveToCol = goalRow = bestTargetCol[pick];
    // The moving piece and its rotation are read before the source square is overwritten below.
    capturedPiece = boardPieces[fromCol][fromCol2];
    capturedPieceValue = boardRot[fromCol][fromCol2];
    tryMove(fromCol, fromCol2, moveToRow, moveToCol, false);

    // The source square is cleared only after tryMove has been given the move.
    boardPieces[fromCol][fromCol2] = 20;
    boardRot[fromCol][fromCol2] = 0;

    // The first board index maps to x and the second to y: with boardX 7 and cellWidth 18, index 3
    // gives x = 61.
    curX = boardX + fromCol * cellWidth;
    curY = boardY + fromCol2 * cellHeight;
    savedX = boardX + moveToRow * cellWidth;
    savedY = boardY + moveToCol * cellHeight;

    animating2 = true;
    animating = false;
  }

  private boolean tryComputerSpell() {
    int i;
    int j;
    // Without a king position (-1 marks none), no plan is tried, and playComputerTurn falls back to
    // scored moves.
    if (kingRow < 0 || kingCol < 0 || selCol == kingRow && selRow == kingCol)
      return false;
    // The finders are tried in priority order and the first that succeeds wins. Writing 20 into
    // its aiPlan slot makes that finder's guard fail afterwards, so each plan fires once until
    // aiPlan is reset.
    if (planImprison()) {
      fontSize = 0;
      aiPlan[0] = (byte) 20;
      return true;
    }
    if (planShiftTime()) {
      // grid2 ends up with every boardState value negated, except cells holding 7 or -7.
      Archon.copyBoard(boardState, grid2);
      for (i = 0; i < 9; i++) {
        for (j = 0; j < 9; j++)
          if (boardState[i][j] != 7 && boardState[i][j] != -7)
            grid2[i][j] = (byte) -boardState[i][j];

      }
      fontSize = 3;
      aiPlan[3] = (byte) 20;
      return true;
    }
    if (planSummon()) {
      fontSize = 6;
      aiPlan[6] = (byte) 20;
      castlingInProgress = true;
      kingInCheck = true;
      fromCol = kingRow;
      fromCol2 = kingCol;
      curX = boardX + fromCol * cellWidth;
      curY = boardY + fromCol2 * cellHeight;
      moveToRow = secondTargetRow;
      moveToCol = secondTargetCol;
      savedX = boardX + moveToRow * cellWidth;
      savedY = boardY + moveToCol * cellHeight;
      // A move accepted by tryMove turns vibration off. A rejected one clears kingInCheck instead.
      if (tryMove(fromCol, fromCol2, moveToRow, moveToCol, false))
        castlingInProgress = false;
      else
        kingInCheck = false;
      animating2 = true;
      return true;
    }
    if (planTeleport()) {
      fontSize = 2;
      aiPlan[2] = (byte) 20;
      fromCol = (byte) bestFromRow;
      fromCol2 = (byte) bestFromCol;
      moveToRow = goalCol = (byte) bestToRow;
      moveToCol = goalRow = (byte) bestToCol;
      capturedPiece = boardPieces[bestFromRow][bestFromCol];
      capturedPieceValue = boardRot[bestFromRow][bestFromCol];
      // The piece type's moveType and moveRange are kept in heldPieceB/heldPieceC before being
      // overwritten with 2 and 8 for this move.
      heldPieceB = moveType[capturedPiece];
      heldPieceC = moveRange[capturedPiece];
      moveType[capturedPiece] = 2;
      moveRange[capturedPiece] = 8;
      tryMove(bestFromRow, bestFromCol, bestToRow, bestToCol, false);
      boardPieces[bestFromRow][bestFromCol] = 20;
      boardRot[bestFromRow][bestFromCol] = 0;
      curX = boardX + bestFromRow * cellWidth;
      curY = boardY + bestFromCol * cellHeight;
      savedX = boardX + bestToRow * cellWidth;
      savedY = boardY + bestToCol * cellHeight;
      animating2 = true;
      animating = false;
      return true;
    }
    if (planRevive()) {
      fontSize = 5;
      aiPlan[5] = (byte) 20;
      return true;
    }
    if (planHeal()) {
      fontSize = 1;
      aiPlan[1] = (byte) 20;
      return true;
    } else {
      return false;
    }
  }

  private static boolean planImprison() {
    if (aiPlan[0] != 0)
      return false;
    // The centre cell's value decides whether this plan applies: side 0 needs -4, -2, 1, 3 or 5,
    // and side 1 needs -5, -3, -1, 2 or 4. planShiftTime uses the two sets swapped.
    if (dstSlot == 0 && (boardState[4][4] == -4 ||
        boardState[4][4] == -2 || boardState[4][4] == 1 ||
        boardState[4][4] == 3 || boardState[4][4] == 5) ||
        dstSlot == 1 && (boardState[4][4] == -5 ||
        boardState[4][4] == -3 || boardState[4][4] == -1 ||
        boardState[4][4] == 2 || boardState[4][4] == 4)) {
      if (isPowerPoint(enemyKingRow, enemyKingCol) || enemyKingRow <= -1 || enemyKingCol <= -1) {
        if (lastPlan[3] != 3 || aiPlan[3] == 3) {
          // The roll is 1..4, so with no candidates this branch is always taken, and with four or
          // more it never is. With two candidates it is taken 2 times in 4.
          if (Math.abs(random.nextInt()) % 4 + 1 > candidateCount) {
            // There is only a 1 in 4 chance of scanning the whole board. The sign of the next
            // random number picks the scan direction, which decides which matching cell is found
            // first.
            if (Math.abs(random.nextInt()) % 4 == 0)
              if (random.nextInt() < 0) {
                for (int i = 8; i >= 0; i--) {
                  for (int l = 8; l >= 0; l--)
                    if (((boardPieces[i][l] == 12 || boardPieces[i][l] == 16) && dstSlot == 0
                        && (boardState[i][l] == 7 || boardState[i][l] == 6 || boardState[i][l] == boardState[4][4])
                        || dstSlot == 1
                            && (boardState[i][l] == -7 || boardState[i][l] == -6
                                || boardState[i][l] == boardState[4][4])
                            && (boardPieces[i][l] == 1 || boardPieces[i][l] == 4))
                        && !isPowerPoint(i, l)) {
                      homeCol = (byte) i;
                      homeRow = (byte) l;
                      return true;
                    }

                }

                return false;
              } else {
                for (int j = 0; j < 9; j++) {
                  for (int i1 = 0; i1 < 9; i1++)
                    if (((boardPieces[j][i1] == 12 || boardPieces[j][i1] == 16) && dstSlot == 0
                        && (boardState[j][i1] == 7 || boardState[j][i1] == 6 || boardState[j][i1] == boardState[4][4])
                        || dstSlot == 1
                            && (boardState[j][i1] == -7 || boardState[j][i1] == -6
                                || boardState[j][i1] == boardState[4][4])
                            && (boardPieces[j][i1] == 1 || boardPieces[j][i1] == 4))
                        && !isPowerPoint(j, i1)) {
                      homeCol = (byte) j;
                      homeRow = (byte) i1;
                      return true;
                    }

                }

                return false;
              }
            else
              return false;
          } else {
            int i2 = 0;
            int k1 = 0;
            // This picks the unattacked candidate with the highest maxHitsPerType, and ties keep
            // the earlier one. If none qualifies, i2 stays 0 and the first candidate is returned.
            for (int k2 = 0; k2 < candidateCount; k2++)
              if (maxHitsPerType[boardPieces[candidateRows[k2]][candidateCols[k2]]] > k1
                  && !isPowerPoint(candidateRows[k2], candidateCols[k2])) {
                k1 = maxHitsPerType[boardPieces[candidateRows[k2]][candidateCols[k2]]];
                i2 = k2;
              }

            homeCol = candidateRows[i2];
            homeRow = candidateCols[i2];
            return true;
          }
        } else {
          return false;
        }
      } else {
        homeCol = enemyKingRow;
        homeRow = enemyKingCol;
        return true;
      }
    } else {
      return false;
    }
  }

  private static boolean planShiftTime() {
    if (aiPlan[3] != 3)
      return false;
    // A centre value of -6 (side 0) or 6 (side 1) needs only a valid sel square.
    if (dstSlot == 0 && boardState[4][4] == -6 || dstSlot == 1 && boardState[4][4] == 6) {
      if (selCol >= 0 && selRow >= 0)
        return true;
      return false;
    }
    if (dstSlot == 0 && (boardState[4][4] == -5 ||
        boardState[4][4] == -3 || boardState[4][4] == -1 ||
        boardState[4][4] == 2 || boardState[4][4] == 4) ||
        dstSlot == 1 && (boardState[4][4] == -4 ||
        boardState[4][4] == -2 || boardState[4][4] == 1 ||
        boardState[4][4] == 3 || boardState[4][4] == 5)) {
      if (selCol >= 0 && selRow >= 0)
        if (lastPlan[3] == 3)
          return false;
        else
          return true;
      if (homeCol > -1 && homeRow > -1)
        return true;
      if (aiPlan[0] == 0)
        return false;
      return lastPlan[0] != 0 && lastPlan[3] != 3;
    } else {
      return false;
    }
  }

  private static boolean planSummon() {
    if (aiPlan[6] != 6)
      return false;
    if (!isPowerPoint(enemyKingRow, enemyKingCol) && enemyKingRow > -1 && enemyKingCol > -1) {
      if (enemyKingRow == homeCol && enemyKingCol == homeRow) {
        if (currentSide == 0 && boardState[enemyKingRow][enemyKingCol] < -3
            || currentSide == 1 && boardState[enemyKingRow][enemyKingCol] > 3) {
          secondTargetRow = enemyKingRow;
          secondTargetCol = enemyKingCol;
          return true;
        } else {
          return false;
        }
      } else {
        secondTargetRow = enemyKingRow;
        secondTargetCol = enemyKingCol;
        return true;
      }
    } else if (Math.abs(random.nextInt()) % 4 + 1 > candidateCount) {
      if (Math.abs(random.nextInt()) % 4 == 0) {
        for (int i = 0; i < 9; i++) {
          for (int j = 0; j < 9; j++)
            if ((dstSlot == 0 && boardState[i][j] > 3 && (boardPieces[i][j] == 16 || boardPieces[i][j] == 12)
                || dstSlot == 1 && boardState[i][j] < -3
                    && (boardPieces[i][j] == 1 || boardPieces[i][j] == 4))
                && !isPowerPoint(i, j)
                && (i != homeCol || j != homeRow)) {
              secondTargetRow = (byte) i;
              secondTargetCol = (byte) j;
              return true;
            }

        }

        return false;
      } else {
        return false;
      }
    } else {
      // This returns the first candidate whose boardState is below -3 for side 0 or above 3 for
      // side 1.
      for (int k = 0; k < candidateCount; k++)
        if (currentSide == 0 && boardState[candidateRows[k]][candidateCols[k]] < -3
            || currentSide == 1 && boardState[candidateRows[k]][candidateCols[k]] > 3) {
          secondTargetRow = candidateRows[k];
          secondTargetCol = candidateCols[k];
          return true;
        }

      return false;
    }
  }

  private boolean planTeleport() {
    if (aiPlan[2] != 2)
      return false;
    int j = 0;
    int k = 0;
    if (!isPowerPoint(enemyKingRow, enemyKingCol) && enemyKingRow > -1 && enemyKingCol > -1
        && (homeCol != enemyKingRow || homeRow != enemyKingCol || currentSide == 0 && boardState[enemyKingRow][enemyKingCol] < -3
            || currentSide == 1 && boardState[enemyKingRow][enemyKingCol] > 3)) {
      for (int l = 0; l < ownCount; l++)
        if ((boardPieces[ownRows[l]][ownCols[l]] == 3 || boardPieces[ownRows[l]][ownCols[l]] == 2
            || boardPieces[ownRows[l]][ownCols[l]] == 1 || boardPieces[ownRows[l]][ownCols[l]] == 4
            || boardPieces[ownRows[l]][ownCols[l]] == 6 ||
                 boardPieces[ownRows[l]][ownCols[l]] == 10 ||
                 boardPieces[ownRows[l]][ownCols[l]] == 16 ||
                 boardPieces[ownRows[l]][ownCols[l]] == 12 ||
                 boardPieces[ownRows[l]][ownCols[l]] == 15
                 ||
                 boardPieces[ownRows[l]][ownCols[l]] == 11
                ) && !isPowerPoint(ownRows[l], ownCols[l])
            && !tryMove(ownRows[l], ownCols[l], enemyKingRow, enemyKingCol,
                    false)) {
          // Chance grows per piece in percent. For side 0, a state of -3 gives k = 30, a 30%
          // chance. A miss adds 10 before the next piece adds its own share.
          if (dstSlot == 0)
            k -= boardState[ownRows[l]][ownCols[l]] * 10;
          else
            k += boardState[ownRows[l]][ownCols[l]] * 10;
          if (Math.abs(random.nextInt()) % 100 < k) {
            bestToRow = enemyKingRow;
            bestToCol = enemyKingCol;
            bestFromRow = ownRows[l];
            bestFromCol = ownCols[l];
            return true;
          }
          k += 10;
        }

    }
    // There is a 1 in 4 chance of trying a random column on the home row, which is row 0 for side
    // 0 and row 8 for side 1.
    if (Math.abs(random.nextInt()) % 4 == 0) {
      int i;
      if (dstSlot == 0)
        i = 0;
      else
        i = 8;
      int k1 = Math.abs(random.nextInt()) % 9;
      if (boardPieces[i][k1] == 20)
        return false;
      if (pieceSide[boardPieces[i][k1]] == dstSlot && !isPowerPoint(i, k1)) {
        if (boardPieces[i][k1] == 15 || boardPieces[i][k1] == 2) {
          if (random.nextInt() < 0) {
            int l1 = 0;
            if (dstSlot == 0) {
              // Side 0 searches target rows 7 and 8, and side 1 searches only row 0.
              for (int k2 = 7; k2 < 9; k2++) {
                for (int j3 = 0; j3 < 9; j3++)
                  if (scoreMove(i, k1, k2, j3) + distanceGrid[i][k1] > l1 && !isPowerPoint(k2, j3))
                    l1 = scoreMove(i, k1, k2, j3) + distanceGrid[i][k1];

              }

              // The best score plus the source's distanceGrid value must exceed 47.
              if (l1 <= 47)
                return false;
              for (int l2 = 7; l2 < 9; l2++) {
                for (int k3 = 0; k3 < 9; k3++)
                  if (scoreMove(i, k1, l2, k3) + distanceGrid[i][k1] == l1 && !isPowerPoint(l2, k3)) {
                    bestToRow = l2;
                    bestToCol = k3;
                    bestFromRow = i;
                    bestFromCol = k1;
                    return true;
                  }

              }

              return false;
            } else {
              for (int i3 = 0; i3 < 1; i3++) {
                for (int l3 = 0; l3 < 9; l3++)
                  if (scoreMove(i, k1, i3, l3) + distanceGrid[i][k1] > l1 && !isPowerPoint(i3, l3))
                    l1 = scoreMove(i, k1, i3, l3) + distanceGrid[i][k1];

              }

              if (l1 <= 47)
                return false;
              for (int j4 = 0; j4 < 1; j4++) {
                for (int i5 = 0; i5 < 9; i5++)
                  if (scoreMove(i, k1, j4, i5) + distanceGrid[i][k1] == l1 && !isPowerPoint(j4, i5)) {
                    bestToRow = j4;
                    bestToCol = i5;
                    bestFromRow = i;
                    bestFromCol = k1;
                    return true;
                  }

              }

              return false;
            }
          } else {
            return false;
          }
        }
        if (boardPieces[i][k1] == 10 || boardPieces[i][k1] == 3 || boardPieces[i][k1] == 6
            || boardPieces[i][k1] == 11) {
          if (dstSlot == 0) {
            // Pieces 10, 3, 6 and 11 move straight down their column to the far row. That cell
            // must belong to currentSide and have a boardState beyond 4 (side 0) or below -4 (side
            // 1).
            if (pieceSide[boardPieces[8][k1]] == currentSide && boardState[8][k1] > 4) {
              bestToRow = 8;
              bestToCol = k1;
              bestFromRow = i;
              bestFromCol = k1;
              return true;
            }
          } else if (pieceSide[boardPieces[0][k1]] == currentSide
              && boardState[0][k1] < -4) {
            bestToRow = 0;
            bestToCol = k1;
            bestFromRow = i;
            bestFromCol = k1;
            return true;
          }
        }
      }
    }
    return false;
  }

  private static boolean planRevive() {
    if (aiPlan[5] != 5)
      return false;
    bestPiece = 20;
    // The chosen piece type must not already be among the own pieces. Side 0 tries 1 and then 4,
    // and side 1 tries 12 and then 16.
    if (dstSlot == 0) {
      bestPiece = 1;
      for (int i = 0; i < ownCount; i++)
        if (boardPieces[ownRows[i]][ownCols[i]] == bestPiece)
          bestPiece = 20;

      if (bestPiece == 20) {
        bestPiece = 4;
        for (int j = 0; j < ownCount; j++)
          if (boardPieces[ownRows[j]][ownCols[j]] == bestPiece)
            bestPiece = 20;

      }
    } else {
      bestPiece = 12;
      for (int k = 0; k < ownCount; k++)
        if (boardPieces[ownRows[k]][ownCols[k]] == bestPiece)
          bestPiece = 20;

      if (bestPiece == 20) {
        bestPiece = 16;
        for (int l = 0; l < ownCount; l++)
          if (boardPieces[ownRows[l]][ownCols[l]] == bestPiece)
            bestPiece = 20;

      }
    }
    if (bestPiece == 20)
      return false;
    int i1 = 0;
    // The bounds cover rows kingRow-1 to kingRow+1 and columns kingCol-1 to kingCol+1, clamped to
    // the board. Only a target scoring above 0 succeeds.
    for (int j1 = Math.max(kingRow - 1, 0); j1 < Math.min(kingRow + 2, 9); j1++) {
      for (int k1 = Math.max(kingCol - 1, 0); k1 < Math.min(kingCol + 2,
          9); k1++)
        if (boardPieces[j1][k1] == 20 && scoreMove(kingRow, kingCol, j1, k1) > i1
            && (dstSlot == 0 && boardState[j1][k1] > 0 || dstSlot == 1 && boardState[j1][k1] < 0)
            && !isPowerPoint(j1, k1)) {
          i1 = scoreMove(kingRow, kingCol, j1, k1);
          kingMoveRow = (byte) j1;
          kingMoveCol = (byte) k1;
        }

    }

    if (i1 < 1)
      return false;
    else
      return true;
  }

  private static boolean planHeal() {
    if (aiPlan[1] != 1)
      return false;
    if (dstSlot == 0) {
      // This returns the first unattacked own piece of a listed type whose rotation is below 60.
      for (int i = 0; i < ownCount; i++)
        if (!isPowerPoint(ownRows[i], ownCols[i])
            && (boardPieces[ownRows[i]][ownCols[i]] == 7
                || boardPieces[ownRows[i]][ownCols[i]] == 1
                || boardPieces[ownRows[i]][ownCols[i]] == 4)
            && boardRot[ownRows[i]][ownCols[i]] < 60) {
          cursorX = ownRows[i];
          cursorY = ownCols[i];
          return true;
        }

      return false;
    }
    for (int j = 0; j < ownCount; j++)
      if (!isPowerPoint(ownRows[j], ownCols[j])
          && (boardPieces[ownRows[j]][ownCols[j]] == 17
              || boardPieces[ownRows[j]][ownCols[j]] == 12)
          && boardRot[ownRows[j]][ownCols[j]] < 60) {
        cursorX = ownRows[j];
        cursorY = ownCols[j];
        return true;
      }

    return false;
  }

  /** Clears the best-move lists and scores every legal move of the listed pieces. */
  private void computeMoveScores() {
    int i = 0;
    for (int j = 0; j < bestScores.length; j++) {
      bestScores[j] = 0;
      bestRow[j] = -1;
      bestCol[j] = -1;
      bestTargetRow[j] = -1;
      bestTargetCol[j] = -1;
    }

    offsetA = 0;
    for (int k = 0; k < ownCount; k++) {
      // The piece on the sel square is never scored.
      if (selCol == ownRows[k] && selRow == ownCols[k])
        continue;
      for (int l = 0; l < 9; l++) {
        for (int k1 = 0; k1 < 9; k1++)
          if (tryMove(ownRows[k], ownCols[k], l, k1, false)
              && (ownRows[k] != l || ownCols[k] != k1)) {
            i = scoreMove(ownRows[k], ownCols[k], l, k1);
            addCandidateMove(ownRows[k], ownCols[k], l, k1, i);
          }

      }

    }

  }

  /**
   * pieceSide, maxHitsPerType and moveType are indexed by piece codes, including the 20 left on
   * cleared squares, so they need at least 21 entries.
   */
  private static int scoreMove(int originCol, int originRow, int targetCol, int targetRow) {
    int i1 = 0;
    // An escape from an attacked square to an unattacked one is scored from the destination's
    // boardState alone. With the state -3, side 1 scores (7+3)/2 = 5 and side 0 scores 4/2 = 2.
    if (endgameMode && isPowerPoint(originCol, originRow) && !isPowerPoint(targetCol, targetRow)) {
      if (dstSlot == 1) {
        i1 = i1 + (7 - boardState[targetCol][targetRow]) / 2;
      } else {
        i1 = i1 + (boardState[targetCol][targetRow] + 7) / 2;
      }
      if (pieceSide[boardPieces[targetCol][targetRow]] == currentSide)
        i1 += pauseLimit;
      return i1;
    }
    i1 = distanceGrid[targetCol][targetRow];
    if (pieceSide[boardPieces[targetCol][targetRow]] == currentSide) {
      i1 += maxHitsPerType[boardPieces[targetCol][targetRow]] - boardRot[targetCol][targetRow];
      if (pieceSide[boardPieces[targetCol][targetRow]] != currentSide)
        i1 -= 5;
      i1 -= materialDiff;
      // When choiceCounter is 2, the destination state weighs half as much: state 5 for side 0
      // adds 12/4 = 3 instead of 12/2 = 6.
      if (Archon.difficultyChoice == 2) {
        if (dstSlot == 1) {
          i1 += (7 - boardState[targetCol][targetRow]) / 4;
        } else {
          i1 += (boardState[targetCol][targetRow] + 7) / 4;
        }
      } else if (dstSlot == 1) {
        i1 += (7 - boardState[targetCol][targetRow]) / 2;
      } else {
        i1 += (boardState[targetCol][targetRow] + 7) / 2;
      }
      i1 += homeSquareBonus(targetCol, targetRow);
      if (hardMode)
        i1 += maxHitsPerType[boardPieces[originCol][originRow]] - maxHitsPerType[boardPieces[targetCol][targetRow]];
    } else if (pieceSide[boardPieces[targetCol][targetRow]] != 20) {
      return 0;
    }
    // The score is the distanceGrid gain from source to destination, plus the bonuses above.
    return i1 -= distanceGrid[originCol][originRow];
  }

    // Collects the pieces of both sides, their leaders and the enemy pieces deep in our half.
    private static void scanBoard() {
        // Leaders stay at -1 when no leader code is found; isAdjacent then rejects them and
        // finishSpellTarget keeps the cursor on the source cell.
        kingRow = -1;
        kingCol = -1;
        enemyKingRow = -1;
        enemyKingCol = -1;
        ownCount = 0;
        enemyCount = 0;
        endgameMode = false;
        hardMode = false;
        int ownOnPower = 0;
        int enemyOnPower = 0;
        candidateCount = 0;
        for (int col = 0; col < 9; col++) {
            for (int row = 0; row < 9; row++) {
                // Own pieces are those on side dstSlot and enemy ones those on currentSide. Cells
                // whose code maps to neither are skipped. ownRows and enemyRowsList receive the
                // column index, the other lists the row. The lists are written without bounds
                // checks, so they must hold every piece one side can have.
                if (pieceSide[boardPieces[col][row]] == dstSlot) {
                    if (boardPieces[col][row] == 7 && dstSlot == 0 || boardPieces[col][row] == 17 && dstSlot == 1) {
                        kingRow = (byte) col;
                        kingCol = (byte) row;
                    }
                    ownRows[ownCount] = col;
                    ownCols[ownCount] = row;
                    ownCount++;
                    if (isPowerPoint(col, row)) {
                        ownOnPower++;
                    }
                } else if (pieceSide[boardPieces[col][row]] == currentSide) {
                    if (boardPieces[col][row] == 7 && currentSide == 0 || boardPieces[col][row] == 17 && currentSide == 1) {
                        enemyKingRow = (byte) col;
                        enemyKingCol = (byte) row;
                    }
                    enemyRowsList[enemyCount] = col;
                    enemyColsList[enemyCount] = row;
                    enemyCount++;
                    if (isPowerPoint(col, row)) {
                        enemyOnPower++;
                    }
                    // Enemy pieces with these codes count only beyond column 4 when we are side 1,
                    // or before it when we are side 0. Column 4 itself never qualifies.
                    if (dstSlot == 1 && col > 4 && (boardPieces[col][row] == 7 || boardPieces[col][row] == 1
                            || boardPieces[col][row] == 4 || boardPieces[col][row] == 6)
                            || dstSlot == 0 && col < 4
                            && (boardPieces[col][row] == 17 || boardPieces[col][row] == 12
                                    || boardPieces[col][row] == 16 || boardPieces[col][row] == 11)) {
                        candidateRows[candidateCount] = (byte) col;
                        candidateCols[candidateCount] = (byte) row;
                        candidateCount++;
                    }
                }
            }
        }
        // More than three pieces of either side on power squares turns on the +12 power-square
        // bonus in computeCellScores; fewer than five pieces on either side sets hardMode.
        if (ownOnPower > 3 || enemyOnPower > 3) {
            endgameMode = true;
        }
        if (enemyCount < 5 || ownCount < 5) {
            hardMode = true;
        }
        materialDiff = ownCount - enemyCount;
    }

    private static void computeCellScores(int side) {
        for (int col = 0; col < 9; col++) {
            for (int row = 0; row < 9; row++) {
                distanceGrid[col][row] = scoreTable[col][row];
                if (Archon.difficultyChoice != 2) {
                    if (side == 1) {
                        // Outside game mode 2 the cell state shifts the score toward one side: a
                        // state of 7 adds 7 for side 0 and 0 for side 1, -7 the reverse, and 0
                        // adds 3 for both.
                        distanceGrid[col][row] += (7 - boardState[col][row]) / 2;
                    } else {
                        distanceGrid[col][row] += (boardState[col][row] + 7) / 2;
                    }
                }
                distanceGrid[col][row] += homeSquareBonus(col, row);
                // States of 7 and -7 get no extra point here. Any other nonzero state adds one for
                // the side it leans toward and takes one from the other; zero changes nothing.
                if (boardState[col][row] != 7 && boardState[col][row] != -7) {
                    if (boardState[col][row] > 0 && side == 0) {
                        distanceGrid[col][row]++;
                    } else if (boardState[col][row] < 0 && side == 0) {
                        distanceGrid[col][row]--;
                    } else if (boardState[col][row] > 0 && side == 1) {
                        distanceGrid[col][row]--;
                    } else if (boardState[col][row] < 0 && side == 1) {
                        distanceGrid[col][row]++;
                    }
                }
                if (endgameMode && isPowerPoint(col, row)) {
                    distanceGrid[col][row] += 12;
                }
                if (pieceSide[boardPieces[col][row]] == side) {
                    // Cells already holding one of the side's own pieces lose 30.
                    distanceGrid[col][row] -= 30;
                }
            }
        }
    }

    // Extra score for the two home squares at (0, 4) and (8, 4).
    private static int homeSquareBonus(int col, int row) {
        int bonus = 0;
        if (Archon.difficultyChoice != 2) {
            if (col == 0 && row == 4) {
                // Each home square is worth 3 minus half the displaced entries, truncated: 4
                // displaced gives 1, 7 gives 0, 8 or more goes negative. In game mode 2 it is only
                // the half count, negative at (0, 4) for side 0 and at (8, 4) for side 1.
                bonus = 3 - countSpentSpells(lineCounterA) / 2;
            } else if (col == 8 && row == 4) {
                bonus = 3 - countSpentSpells(blackCaptured) / 2;
            }
        } else if (col == 0 && row == 4) {
            if (dstSlot == 0) {
                bonus = -countSpentSpells(lineCounterA) / 2;
            } else {
                bonus = countSpentSpells(lineCounterA) / 2;
            }
        } else if (col == 8 && row == 4) {
            if (dstSlot == 1) {
                bonus = -countSpentSpells(blackCaptured) / 2;
            } else {
                bonus = countSpentSpells(blackCaptured) / 2;
            }
        }
        return bonus;
    }

    // Counts the entries that do not hold their own index.
    private static int countSpentSpells(byte[] spellList) {
        int count = 0;
        for (int i = 0; i < spellList.length; i++) {
            if (spellList[i] != i) {
                count++;
            }
        }
        return count;
    }

    // Puts a move into the last slot of the best-moves list and keeps the list sorted by score, highest first.
    private static boolean addCandidateMove(int fromCol, int fromRow, int toCol, int toRow, int score) {
        // The last slot holds the lowest kept score, so anything below it cannot enter, while an
        // equal score still replaces that entry. Scores are stored as bytes, so they must stay
        // within -128..127 or the stored value wraps.
        if (score < bestScores[bestScores.length - 1]) {
            return false;
        }
        bestScores[bestScores.length - 1] = (byte) score;
        bestRow[bestScores.length - 1] = (byte) fromCol;
        bestCol[bestScores.length - 1] = (byte) fromRow;
        bestTargetRow[bestScores.length - 1] = (byte) toCol;
        bestTargetCol[bestScores.length - 1] = (byte) toRow;
        // One insertion-sort pass over the whole list: j always trails i by one, and the shift
        // loop walks back while earlier scores are lower or the entries are still empty (-1).
        // Equal scores keep their order, so a new score that ties an older one ends up behind it,
        // but always ahead of the empty entries, which the first offsetA entries never include.
        int j = 0;
        for (int i = 1; i < bestScores.length; i++) {
            byte entryScore = bestScores[i];
            byte entryFromCol = bestRow[i];
            byte entryFromRow = bestCol[i];
            byte entryToCol = bestTargetRow[i];
            byte entryToRow = bestTargetCol[i];
            if (bestScores[j] < entryScore || bestRow[j] == -1) {
                do {
                    bestScores[j + 1] = bestScores[j];
                    bestRow[j + 1] = bestRow[j];
                    bestCol[j + 1] = bestCol[j];
                    bestTargetRow[j + 1] = bestTargetRow[j];
                    bestTargetCol[j + 1] = bestTargetCol[j];
                } while (--j >= 0 && (bestScores[j] < entryScore || bestRow[j] == -1));
                j++;
                bestScores[j] = entryScore;
                bestRow[j] = entryFromCol;
                bestCol[j] = entryFromRow;
                bestTargetRow[j] = entryToCol;
                bestTargetCol[j] = entryToRow;
            }
            j = i;
        }
        // Counts accepted moves, but never beyond the list length.
        offsetA = Math.min(offsetA + 1, bestScores.length);
        return true;
    }

    private static int pixelToCol(int x) {
        // Rounds to the nearest cell: with boardX 7 and width 18, x = 15 gives 0 and x = 16 gives
        // 1. Division truncates toward zero, so points left of the board down to boardX - 26 still
        // map to column 0.
        return (x - boardX + cellWidth / 2) / cellWidth;
    }

    private static int pixelToRow(int y) {
        return (y - boardY + cellHeight / 2) / cellHeight;
    }

    // Direction from which the enemy is heading at us in a straight line; 20 means none.
    private static int enemyApproachDirection() {
        // Direction codes here and in shoot, lineOfSight and the facing set in updateAi: 1 up, 2
        // left, 5 right, 6 down, so opposite directions add up to 7.
        if (pieceCol == enemyCol) {
            if (enemyDx > 0) {
                if (enemyRow < pieceRow) {
                    return 1;
                }
            } else if (enemyDx < 0 && enemyRow > pieceRow) {
                return 6;
            }
        } else if (pieceRow == enemyRow) {
            if (enemyDy > 0) {
                if (enemyCol < pieceCol) {
                    return 2;
                }
            } else if (enemyDy < 0 && enemyCol > pieceCol) {
                return 5;
            }
        }
        return 20;
    }

    private static void updateAi() {
        if (aiTimer <= 0) {
            moveX = 0;
            moveY = 0;
            return;
        }
        updateCellPositions();
        // Decisions run at most once per thinkInterval milliseconds, while steering and the mode
        // checks below run on every call.
        if (System.currentTimeMillis() - lastThinkTime > thinkInterval) {
            panelSize = enemyApproachDirection();
            // Dodging takes priority over a queued shot. A queued shot is tried on the next think
            // and then cleared whether or not it went off.
            if (panelSize != 20 && lineOfSight(enemyCol, enemyRow, pieceCol, pieceRow) != 20) {
                dodge(panelSize);
                if (Archon.difficultyChoice == 2) {
                    setAiMode(2, true);
                } else {
                    setAiMode(2, false);
                }
            } else if (pendingAction != 20) {
                if (shoot(pendingAction)) {
                    setAiMode(2, true);
                }
                pendingAction = 20;
            }
            lastThinkTime = System.currentTimeMillis();
        }
        steerToTarget();
        switch (aiMode) {
            case 0:
                if (nextAction != 20) {
                    if (energy >= unitMaxEnergy[pieceDst]) {
                        // With a clear line to the goal and full energy, the chance to switch to
                        // mode 1 is aggression * 3 percent per call; without a line it is
                        // aggression percent. A line without full energy sends the piece to a
                        // random cell instead.
                        if (Math.abs(random.nextInt()) % 100 < aggression * 3) {
                            setAiMode(1, true);
                        }
                        break;
                    }
                    setAiMode(2, true);
                    break;
                }
                if (energy >= unitMaxEnergy[pieceDst] && Math.abs(random.nextInt()) % 100 < aggression) {
                    setAiMode(1, true);
                }
                break;
            case 1:
                if (canShoot(nextAction)) {
                    pendingAction = nextAction;
                    break;
                }
                // Reaching the target in mode 1 re-aims at the current goal, because setAiMode
                // retargets even without a mode change.
                if (dstX == targetX && dstY == targetY) {
                    setAiMode(1, true);
                    break;
                }
                if (System.currentTimeMillis() - delayElapsed > currentDelay && Archon.difficultyChoice != 2) {
                    setAiMode(2, true);
                }
                break;
            case 2:
                if (dstX == targetX && dstY == targetY) {
                    setAiMode(0, true);
                    break;
                }
                if (Archon.difficultyChoice == 1 && canShoot(nextAction)) {
                    pendingAction = nextAction;
                }
                break;
            default:
                break;
        }
        if (moveX > 0) {
            dstSize = 5;
        } else if (moveX < 0) {
            dstSize = 2;
        } else if (moveY > 0) {
            dstSize = 6;
        } else if (moveY < 0) {
            dstSize = 1;
        }
        // stuck means the position did not change since the previous call.
        if (dstX == lastPieceX && dstY == lastPieceY) {
            stuck = true;
        } else {
            stuck = false;
        }
        lastPieceX = dstX;
        lastPieceY = dstY;
    }

    private static boolean canShoot(int direction) {
        // Most pieces only need the goal within range along the firing axis. Pieces 4 and 10 need
        // both distances to sum below 32 and 24, and pieces 5 and 13 need the goal within range
        // along one axis and under 4 pixels off it.
        if (energy >= unitMaxEnergy[pieceDst] && direction != 20) {
            int distX = Math.abs(dstX - goalX);
            int distY = Math.abs(dstY - goalY);
            if (direction != 1 && direction != 6 || distY <= unitRange[pieceDst]) {
                if (direction != 2 && direction != 5 || distX <= unitRange[pieceDst]) {
                    if (pieceDst != 4 && pieceDst != 10 && pieceDst != 5 && pieceDst != 13) {
                        return true;
                    }
                    if (pieceDst == 4 && distX + distY < 32 || pieceDst == 10 && distX + distY < 24
                            || pieceDst == 13 && distX < unitRange[13] && distY < 4
                            || pieceDst == 5 && distX < unitRange[5] && distY < 4
                            || pieceDst == 13 && distY < unitRange[13] && distX < 4
                            || pieceDst == 5 && distY < unitRange[5] && distX < 4) {
                        return true;
                    }
                    return false;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    private static boolean shoot(int direction) {
        if (energy >= unitMaxEnergy[pieceDst] && direction != 20) {
            // Facing becomes 8 plus the direction, so 9, 10, 13 or 14. Pieces 10 and 4 get no step
            // vector and only restart leapCounter.
            dstSize = 8 + direction;
            boardChanged = true;
            energy = 0;
            lastX = dstX;
            lastY = dstY;
            moveX = 0;
            moveY = 0;
            if (pieceDst != 10 && pieceDst != 4) {
                switch (direction) {
                    case 1:
                        pairA = 0;
                        pairB = -unitStep[pieceDst];
                        return true;
                    case 2:
                        pairA = -unitStep[pieceDst];
                        pairB = 0;
                        return true;
                    case 5:
                        pairA = unitStep[pieceDst];
                        pairB = 0;
                        return true;
                    case 6:
                        pairA = 0;
                        pairB = unitStep[pieceDst];
                        return true;
                    default:
                        return false;
                }
            }
            leapCounter = 0;
            return true;
        }
        return false;
    }

    private static void setAiMode(int mode, boolean retarget) {
        if (aiMode != mode) {
            aiMode = mode;
            delayElapsed = System.currentTimeMillis();
            // The timer restarts only on a real mode change. The remainder keeps the sign of the
            // random value, so the delay lands within delayJitter - 1 either side of baseDelay;
            // delayJitter must not be 0.
            currentDelay = baseDelay + random.nextInt() % delayJitter;
        }
        if (aiMode == 1 && retarget) {
            targetX = goalX;
            targetY = goalY;
            return;
        }
        if (aiMode == 0) {
            return;
        }
        if (aiMode == 2 && retarget) {
            int tries = 0;
            int col;
            int row;
            do {
                col = Math.abs(random.nextInt()) % boardCols;
                row = Math.abs(random.nextInt()) % boardRows;
                targetX = boardX + col * cellWidth;
                targetY = boardY + row * cellHeight;
                tries++;
            } while (terrain[col][row] < 3 && tries < 6);
            // No free cell found: fall back to a random cell on the border.
            if (terrain[col][row] < 3) {
                switch (Math.abs(random.nextInt()) % 4) {
                    case 0:
                        col = 0;
                        row = Math.abs(random.nextInt()) % boardRows;
                        break;
                    case 1:
                        col = boardCols - 1;
                        row = Math.abs(random.nextInt()) % boardRows;
                        break;
                    case 2:
                        col = Math.abs(random.nextInt()) % boardCols;
                        row = 0;
                        break;
                    case 3:
                        col = Math.abs(random.nextInt()) % boardCols;
                        row = boardRows - 1;
                        break;
                    default:
                        break;
                }
                targetX = boardX + col * cellWidth;
                targetY = boardY + row * cellHeight;
            }
        }
    }

    private static boolean steerToTarget() {
        // Steering runs only while no shot is in flight (boardChanged false and pairA and pairB
        // zero), except that piece 10 always steers and in game mode 1 every piece but 4 does.
        if (!boardChanged && pairA == 0 && pairB == 0 || pieceDst == 10 || Archon.difficultyChoice == 1 && pieceDst != 4) {
            if (dstX < targetX) {
                if (terrain[Math.min(boardCols - 1, pieceCol + 1)][pieceRow] > 2) {
                    // A step is capped by the unit's speed and by the remaining distance, so the
                    // piece never overshoots the target. The neighbour index is clamped to keep
                    // the terrain lookup on the board. If the neighbour is blocked, moveX keeps
                    // its previous value.
                    moveX = Math.min(unitSpeed[pieceDst], targetX - dstX);
                }
            } else if (dstX > targetX) {
                if (terrain[Math.max(0, pieceCol - 1)][pieceRow] > 2) {
                    moveX = Math.max(-unitSpeed[pieceDst], targetX - dstX);
                }
            } else {
                moveX = 0;
            }
            if (dstY < targetY) {
                if (terrain[pieceCol][Math.min(boardRows - 1, pieceRow + 1)] > 2) {
                    moveY = Math.min(unitSpeed[pieceDst], targetY - dstY);
                }
            } else if (dstY > targetY) {
                if (terrain[pieceCol][Math.max(0, pieceRow - 1)] > 2) {
                    moveY = Math.max(-unitSpeed[pieceDst], targetY - dstY);
                }
            } else {
                moveY = 0;
            }
            if (dstX == targetX && dstY == targetY) {
                return false;
            }
            return true;
        }
        return false;
    }

    private static boolean targetLeft() {
        if (pieceCol > 0 && terrain[pieceCol - 1][pieceRow] > 2) {
            targetX = boardX + cellWidth * (pieceCol - 1);
            return true;
        }
        return false;
    }

    private static boolean targetRight() {
        if (pieceCol < boardCols - 1 && terrain[pieceCol + 1][pieceRow] > 2) {
            targetX = boardX + cellWidth * (pieceCol + 1);
            // Caps the target at the left edge of the last column: 169 - 18 = 151, which is boardX
            // + 8 * 18.
            targetX = Math.min(targetX, boardRight - cellWidth);
            return true;
        }
        return false;
    }

    private static boolean targetUp() {
        if (pieceRow > 0 && terrain[pieceCol][pieceRow - 1] > 2) {
            targetY = boardY + cellHeight * (pieceRow - 1);
            return true;
        }
        return false;
    }

    private static boolean targetDown() {
        if (pieceRow < boardRows - 1 && terrain[pieceCol][pieceRow + 1] > 2) {
            targetY = boardY + cellHeight * (pieceRow + 1);
            targetY = Math.min(targetY, boardBottom - cellHeight);
            return true;
        }
        return false;
    }

    // Steps sideways out of the line the enemy is coming along.
    private static void dodge(int direction) {
        switch (direction) {
            case 1:
            case 6:
                {
                    // Steps first to the side away from the enemy, then to the other side. If both
                    // are blocked, the piece moves one cell on along the line, away from the
                    // enemy.
                    if (enemyX > dstX) {
                        if (targetLeft()) {
                            return;
                        }
                        if (targetRight()) {
                            return;
                        }
                    } else {
                        if (targetRight()) {
                            return;
                        }
                        if (targetLeft()) {
                            return;
                        }
                    }
                    if (direction == 1) {
                        targetDown();
                        return;
                    }
                    targetUp();
                    return;
                }
            case 2:
            case 5:
                {
                    if (enemyY > dstY) {
                        if (targetUp()) {
                            return;
                        }
                        if (targetDown()) {
                            return;
                        }
                    } else {
                        if (targetDown()) {
                            return;
                        }
                        if (targetUp()) {
                            return;
                        }
                    }
                    if (direction == 2) {
                        targetRight();
                        return;
                    }
                    targetLeft();
                    return;
                }
            default:
                return;
        }
    }

    // Direction of a free straight line between two cells, or 20 if there is none.
    private static int lineOfSight(int col1, int row1, int col2, int row2) {
        // Both end cells are checked too, so a blocked start or goal also gives 20. Terrain below
        // 3 counts as blocked, matching the "> 2" tests in the steering code. The endpoints are
        // sorted so the loops run upward, and the swap flag records that the second cell lay above
        // or left of the first. Since one coordinate is equal, at most one swap happens. The same
        // cell on open terrain yields 6.
        if (col1 != col2 && row1 != row2) {
            return 20;
        }
        boolean swapped = false;
        if (col1 > col2) {
            int tmp = col1;
            col1 = col2;
            col2 = tmp;
            swapped = true;
        }
        if (row1 > row2) {
            int tmp = row1;
            row1 = row2;
            row2 = tmp;
            swapped = true;
        }
        if (col1 == col2) {
            for (int row = row1; row <= row2; row++) {
                if (terrain[col1][row] < 3) {
                    return 20;
                }
            }
            if (swapped) {
                return 1;
            }
            return 6;
        }
        for (int col = col1; col <= col2; col++) {
            if (terrain[col][row1] < 3) {
                return 20;
            }
        }
        if (swapped) {
            return 2;
        }
        return 5;
    }

    private static void updateCellPositions() {
        goalCol2 = pixelToCol(goalX);
        goalRow2 = pixelToRow(goalY);
        pieceCol = pixelToCol(dstX);
        pieceRow = pixelToRow(dstY);
        enemyCol = pixelToCol(enemyX);
        enemyRow = pixelToRow(enemyY);
        nextAction = lineOfSight(pieceCol, pieceRow, goalCol2, goalRow2);
    }

    private boolean isValidTarget(int col, int row) {
        // Every mode reads the cursor cell, not col and row, which are used only in the final
        // legality check. The flags are tested in a fixed order and the first one set decides.
        // Power squares never qualify in these modes.
        if (castleMode) {
            if (pieceSide[boardPieces[cursorCol][cursorCol2]] != 20 && !isPowerPoint(cursorCol, cursorCol2)) {
                return true;
            }
            return false;
        }
        if (pawnMode) {
            if (pieceSide[boardPieces[cursorCol][cursorCol2]] == dstSlot && !isPowerPoint(cursorCol, cursorCol2)) {
                return true;
            }
            return false;
        }
        if (bishopMode) {
            if (kingInCheck && pieceSide[boardPieces[cursorCol][cursorCol2]] != currentSide
                    && !isPowerPoint(cursorCol, cursorCol2)) {
                return true;
            }
            if (!kingInCheck && pieceSide[boardPieces[cursorCol][cursorCol2]] == currentSide
                    && !isPowerPoint(cursorCol, cursorCol2)) {
                return true;
            }
            return false;
        }
        if (knightMode) {
            // Only pieces still below their maximum hit count qualify.
            if (pieceSide[boardPieces[cursorCol][cursorCol2]] == currentSide && !isPowerPoint(cursorCol, cursorCol2)
                    && boardRot[cursorCol][cursorCol2] < maxHitsPerType[boardPieces[cursorCol][cursorCol2]]) {
                return true;
            }
            return false;
        }
        if (dirty) {
            // Needs a cell whose piece maps to side 20 next to the enemy leader. With no leader
            // isAdjacent gives false, so nothing qualifies.
            if (pieceSide[boardPieces[cursorCol][cursorCol2]] == 20 && !isPowerPoint(cursorCol, cursorCol2)
                    && isAdjacent(cursorCol, cursorCol2, enemyKingRow, enemyKingCol)) {
                return true;
            }
            return false;
        }
        if (flashing) {
            if (pieceSide[boardPieces[cursorCol][cursorCol2]] == dstSlot && !isPowerPoint(cursorCol, cursorCol2)) {
                return true;
            }
            return false;
        }
        if (kingInCheck && (fromCol != col || fromCol2 != row)) {
            return tryMove(fromCol, fromCol2, col, row, false);
        }
        return true;
    }

    private static void finishSpellTarget(boolean done) {
        if (!done) {
            return;
        }
        visited[cursorCol][cursorCol2] = true;
        // The cursor returns to the source cell unless castle or bishop mode is on and an enemy
        // leader exists. In that case it jumps to the leader and both modes end.
        if (!castleMode && !bishopMode || enemyKingRow < 0 || enemyKingCol < 0) {
            cursorCol = (byte) fromCol;
            cursorCol2 = (byte) fromCol2;
        } else {
            cursorCol = enemyKingRow;
            cursorCol2 = enemyKingCol;
            castleMode = false;
            bishopMode = false;
        }
        kingInCheck = false;
        selectorSpeed = 15;
    }

    private static boolean isAdjacent(int col1, int row1, int col2, int row2) {
        // Any coordinate outside 0..8, including the -1 of a missing leader, gives false. Diagonal
        // neighbours count, the cell itself does not.
        if (col1 >= 0 && col1 <= 8 && row1 >= 0 && row1 <= 8 && col2 >= 0 && col2 <= 8 && row2 >= 0 && row2 <= 8) {
            if (Math.abs(col1 - col2) <= 1 && Math.abs(row1 - row2) <= 1 && (col1 != col2 || row1 != row2)) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static void drawLifeInfo(Graphics graphics, int side) {
        if (fontSize == 20 && playerTurn) {
            // Shown only once the cursor has come to rest on its cell. Both axes use cellHeight,
            // which works only while cells stay square.
            if (cursorCol * cellHeight == cursorPixel[0] && cursorCol2 * cellHeight == cursorPixel[1]) {
                if (side == 1) {
                    Archon.drawSprite(graphics, 5, 60, 195);
                } else {
                    Archon.drawSprite(graphics, 4, 60, 195);
                }
                if (boardPieces[cursorCol][cursorCol2] == 16) {
                    Archon.tinyFont.drawCenteredTextById(graphics, 36, 60, 200, 80, 0);
                    return;
                }
                Archon.tinyFont.drawCenteredString(graphics, boardRot[cursorCol][cursorCol2] + "/"
                        + maxHitsPerType[boardPieces[cursorCol][cursorCol2]], 60, 200, 80, 0);
            }
        }
    }

    // Bar colour goes from red over yellow to green; a bar that is not yet full is drawn paler.
    private static void setBarColor(Graphics graphics, int percent) {
        int clamped = Math.min(100, Math.max(0, percent));
        int red;
        int green;
        // Up to 83 only green rises (83 gives 249). Above that red falls by 14 per step, reaching
        // 12 at 100. A bar below 100 is averaged with 150 and gets blue 75, so 50 percent gives
        // 200, 150, 75. The shift covers the whole sum because + binds tighter than >>>.
        if (clamped <= 83) {
            red = 250;
            green = clamped * 3;
        } else {
            red = 250 - (clamped - 83) * 14;
            green = 250;
        }
        if (clamped < 100) {
            graphics.setColor(red + 150 >>> 1, green + 150 >>> 1, 75);
            return;
        }
        graphics.setColor(red, green, 0);
    }

    private static void drawEnergyBar(Graphics graphics, int x, int y, int width, int height, int side) {
        graphics.setColor(115, 100, 100);
        graphics.drawRect(x, y, width + 1, height + 1);
        int filled;
        // Piece code 16 borrows the other piece's maximum. The bar fills from the bottom: a
        // maximum of 100, a value of 40 and height 30 give 12 pixels. unitMaxEnergy must not be 0
        // for the piece shown.
        if (side == currentSide) {
            if (lastPieceB == 16) {
                setBarColor(graphics, Math.min(unitMaxEnergy[pieceDst], damageDealt) * 100 / unitMaxEnergy[pieceDst]);
                filled = Math.min(unitMaxEnergy[pieceDst], damageDealt) * height / unitMaxEnergy[pieceDst];
            } else {
                setBarColor(graphics, Math.min(unitMaxEnergy[lastPieceB], damageDealt) * 100 / unitMaxEnergy[lastPieceB]);
                filled = Math.min(unitMaxEnergy[lastPieceB], damageDealt) * height / unitMaxEnergy[lastPieceB];
            }
        } else if (pieceDst == 16) {
            setBarColor(graphics, Math.min(unitMaxEnergy[lastPieceB], energy) * 100 / unitMaxEnergy[lastPieceB]);
            filled = Math.min(unitMaxEnergy[lastPieceB], energy) * height / unitMaxEnergy[lastPieceB];
        } else {
            setBarColor(graphics, Math.min(unitMaxEnergy[pieceDst], energy) * 100 / unitMaxEnergy[pieceDst]);
            filled = Math.min(unitMaxEnergy[pieceDst], energy) * height / unitMaxEnergy[pieceDst];
        }
        graphics.fillRect(x + 1, y + height + 1 - filled, width, filled);
        graphics.setColor(175, 164, 164);
        graphics.drawLine(x + width + 1, y + 1, x + width + 1, y + height + 1);
        graphics.drawLine(x + 1, y + height + 1, x + width, y + height + 1);
    }
}
