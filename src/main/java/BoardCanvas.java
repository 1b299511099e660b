/*
 * Runs a two-sided game on a 9 by 9 board, plus the real-time duel that starts when a piece moves
 * onto an enemy square. Nearly all state lives in static fields that the paint path, the key
 * handlers and a background thread share. Each paint renders into an offscreen image through tick
 * and renderScene, which draw the board or the duel and, on the computer's turn, choose its move.
 * Key handlers move the cursor, lift pieces, aim spells through mode flags and steer the first
 * fighter, and they hand multi-frame work to the thread by setting actionState. The thread in run
 * paces frames at about 75 ms and calls handleState, which plays that animation, flips the turn
 * where needed and resets actionState to 20. The game is written to a four-record store when the
 * turn passes to the player and when the canvas is hidden, and loadGame reads it back.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * One canvas draws both the board and the duel, and it is also the Runnable that gameThread runs.
 * Game state is static so the static drawing, scoring and AI helpers can reach it without an
 * instance. The moving piece, its step target, the held move values, archon and the flags
 * hasInitialized and wasHidden are instance fields.
 */
public final class BoardCanvas extends Canvas implements Runnable {

    // State in which the pieces are laid out on the board.
    static final int ACTION_LAYOUT = 445;
    /**
     * Values of actionState that handleState turns into animations: 0 imprisons, 1 heals, 2 plays
     * the teleport and 3 shifts the square shades. Values 4, 5, 6, 677 and 717 are handled there
     * as plain numbers. Value 20 is the idle state in which input and the computer's move are
     * processed.
     */
    static final int ACTION_IMPRISON = 0;
    static final int ACTION_HEAL = 1;
    static final int ACTION_TELEPORT = 2;
    static final int ACTION_SHIFT_TIME = 3;

    /**
     * Kept equal to !playerTurn between frames. After playerTurn flips, the two become equal, and
     * renderScene calls endTurn once for that change.
     */
    static boolean wasComputerTurn = false;
    /**
     * Counts turns handed to the computer side. endTurn increments it and, once it passes 5, sets
     * counterA2 to 99. It is saved as one byte.
     */
    static int moveCount = 0;
    /**
     * Once set, endTurn only moves the cursor back to savedCursorCol/savedCursorRow, without first
     * copying the current cursor there. A turn end on the player's side sets it, and resetBoard
     * and resetRound clear it.
     */
    static boolean cursorSaved = false;
    // Timing helpers that pace the animations at about 75 ms per frame.
    private static long lastFrameTime;
    /**
     * Milliseconds that throttleFrame and waitFrames sleep: 75 minus the time since lastFrameTime.
     * throttleFrame clamps it to 5..75, and waitFrames skips the sleep when the value is not
     * positive.
     */
    private static long frameDelay;
    private static int frameParity = 0;
    /**
     * Subtracted from a fighter's halved unitMaxEnergy at the start of a duel. Energy rises by one
     * per duel frame and an attack needs the full maximum, so each fighter waits 25 frames before
     * its first attack. For piece 0 the maximum is 20, so its energy starts at -5.
     */
    private static int startEnergyShortfall = 25;
    /**
     * Written and read only inside updateMovement. It holds the cell under the first fighter's
     * top-left pixel, and later the probe cell of a shot.
     */
    private static int shotLowCol;
    private static int shotLowRow;
    // cells covered by the first fighter, checked for obstacles in pushPlayerFighterOffObstacle()
    private static int lowCol;
    private static int lowRow;
    private static int highCol;
    private static int highRow;
    /**
     * Persistent info text for the player's turn, capacity 64. setInfoText fills it, and while it
     * is not empty drawInfoBar shows it instead of the cursor-based texts.
     */
    static StringBuffer message = new StringBuffer(64);
    /**
     * True while the player side is to move. Flipping it ends a turn: the next renderScene notices
     * the change through wasComputerTurn.
     */
    static boolean playerTurn;
    /**
     * Set when the moving piece is on its last leg. Gliding types set it every frame, and walking
     * types set it when the waypoint equals goalCol/goalRow. animatePiece then places the piece
     * once its pixel position equals the step target.
     */
    static boolean onFinalStep;
    /**
     * Makes the next renderBattle call setupRound. renderBattle clears it, and resetBoard,
     * resetRound and animateBattleEnd set it again so each duel starts fresh.
     */
    static boolean battleSetupPending;
    /**
     * Set by resolveHits when either fighter's health reaches zero. applyBattleResult clears it
     * once no shot or attack is in flight, then writes the result to the board.
     */
    static boolean battleDecided = false;
    /**
     * True while the board takes the cursor keys and is drawn, rather than the duel, the help or
     * the spell menu.
     */
    static boolean boardActive = true;
    static boolean helpOpen;
    static boolean choosingSpell;
    /**
     * True during a duel. renderScene then calls renderBattle, and the direction keys steer the
     * first fighter.
     */
    static boolean inBattle;
    /**
     * A piece is lifted and the cursor chooses its destination; the origin is
     * moveFromCol/moveFromRow.
     */
    static boolean pieceHeld;
    /**
     * The moving piece is animating. renderScene calls animatePiece every frame until it arrives.
     */
    static boolean moveAnimating;
    static boolean playerAttacking;
    /**
     * Set when the first fighter is piece 16 and has taken its opponent's type for this duel.
     * applyBattleResult writes type 16 back to the board, and animateBattleEnd shows the fighter
     * as 16 again.
     */
    static boolean playerIsShapeChanger;
    static boolean playerWon;
    static boolean gameDrawn;
    static boolean computerAttacking;
    static boolean computerIsShapeChanger;
    static boolean playerLost;
    /**
     * Spell modes of the player side. castSpell sets them, and they are cleared once a target is
     * chosen or refused. tryMove, keyPressed and drawInfoBar branch on them.
     */
    static boolean teleportMode;
    static boolean healMode;
    static boolean shiftTimeMode;
    static boolean imprisonMode;
    static boolean exchangeMode;
    static boolean summonMode;
    static boolean reviveMode;
    /**
     * The computer side's counterparts, so tryMove checks a computer spell move with the same
     * rules.
     */
    private static boolean computerTeleportMode;
    private static boolean computerExchangeMode;
    private static boolean computerSummonMode;
    static int canvasWidth;
    static int canvasHeight;
    /**
     * Board geometry in pixels: the 9 by 9 grid starts at (7, 7) and each cell is 18 pixels wide.
     */
    static int boardX = 7;
    static int boardY = 7;
    static int cellWidth = 18;
    static int cellHeight = 18;
    /**
     * Right and bottom edges of the board, computed once when the class loads: 7 + 18 * 9 = 169.
     * Later changes to boardX or cellWidth do not update them.
     */
    private static int boardRight = boardX + cellWidth * 9;
    private static int boardBottom = boardY + cellHeight * 9;
    /**
     * Cursor cell; the first board index is the column. While the cursor frame slides toward this
     * cell, cursorPixel holds where it is drawn.
     */
    static byte cursorCol;
    static byte cursorCellRow;
    /**
     * Cursor cell kept across turns; endTurn moves the cursor back here.
     */
    static byte savedCursorCol = 0;
    static byte savedCursorRow = 0;
    /**
     * Origin of the current move or spell, and the cell the piece walks to next. For walking
     * pieces moveDestCol/moveDestRow is only the next waypoint, and goalCol/goalRow keeps the
     * final cell.
     */
    private static int moveFromCol;
    private static int moveFromRow;
    private static int moveDestCol;
    private static int moveDestRow;
    private static int goalCol;
    private static int goalRow;
    static int helpPiece;
    static int helpPage;
    /**
     * Animation frame 0..3, advanced by tick every second frame. The power-point markers draw
     * frame 3 as frame 1, giving the sequence 0, 1, 2, 1.
     */
    static int drawMode;
    /**
     * Type and health of the piece being moved, copied from the origin square before that square
     * is emptied. The piece exists only in these fields while it travels.
     */
    private byte movingPiece;
    private int movingPieceHealth;
    private static byte computerOriginalPiece;
    private static byte playerOriginalPiece;
    /**
     * Pixel position of the moving piece and of its current step target. animatePiece moves the
     * first toward the second by a third of a cell per frame.
     */
    private int movingPieceX;
    private int stepTargetX;
    private int movingPieceY;
    private int stepTargetY;
    /**
     * Facing used to draw the moving piece: 5 right, 2 left, 1 up, 6 down.
     */
    private int movingPieceFacing;
    /**
     * Index of the spell that castSpell casts, into lightSpells or darkSpells.
     */
    static int chosenSpell;
    /**
     * Vertical offset into the tile sheet for the duel terrain: 0 on a square with a non-negative
     * shade, one cell lower on a negative one.
     */
    private static int terrainSheetOffsetY;
    /**
     * moveType and moveRange of a piece whose values tryComputerSpell overrode for a teleport. 20
     * in both means nothing is held.
     */
    private byte heldMoveType;
    private byte heldMoveRange;
    static boolean battlePaused = false;
    /**
     * Gray level of the frame around the pause text. It rises from 125 by 3 per frame and
     * stops at 200, so the fade takes 25 frames.
     */
    private static int pauseFrameGray = 125;
    /**
     * Duel state of the first fighter: health, pixel position, icon and health-bar x, facing,
     * per-frame step, shot position and velocity, area-attack frame count and energy.
     */
    static int playerHealth;
    static int playerFighterX;
    static int playerFighterY;
    static int playerIconX;
    static int playerHealthBarX;
    static int playerFacing;
    static int playerStepX;
    static int playerStepY;
    static int playerShotX;
    static int playerShotY;
    static int playerShotDx;
    static int playerShotDy;
    static int playerAttackFrames;
    static int playerEnergy;
    /**
     * The same duel state for the second fighter, which updateAi drives.
     */
    static int computerHealth;
    static int spellListOpenCount;
    static int computerFighterX;
    static int computerFighterY;
    static int computerIconX;
    static int computerHealthBarX;
    static int computerFacing;
    static int computerStepX;
    static int computerStepY;
    static int computerShotX;
    static int computerShotY;
    static int computerShotDx;
    static int computerShotDy;
    static int computerAttackFrames;
    static int computerEnergy;
    /**
     * Type each side can bring back with the revive spell, set when that side loses a duel; 20
     * means none.
     */
    static byte playerRevivePiece;
    /**
     * Type the first fighter fights as in this duel.
     */
    static byte playerFighter;
    /**
     * Imprisoned cell of each side, -1 when none. A piece there cannot move, is framed on the
     * board and is left out of the first count in checkWinner.
     */
    static byte imprisonedPlayerCol;
    static byte imprisonedPlayerRow;
    /**
     * Cells that the computer's exchange swaps; swapTwoPieces uses them on the computer's turn.
     */
    static byte computerExchangeToCol;
    static byte computerExchangeToRow;
    /**
     * Target of the computer's summon, chosen by planSummon.
     */
    static byte summonTargetCol;
    static byte summonTargetRow;
    static byte computerRevivePiece;
    static byte computerFighter;
    static byte imprisonedComputerCol;
    static byte imprisonedComputerRow;
    /**
     * Empty cell next to the computer's leader, chosen by planRevive for revivePiece.
     */
    static byte reviveTargetCol;
    static byte reviveTargetRow;
    static byte computerExchangeFromCol;
    static byte computerExchangeFromRow;
    /**
     * Side the player controls (0 or 1), the side that moves first, and the other side. resetBoard
     * and resetRound derive computerSide from playerSide.
     */
    static int playerSide = 0;
    static int firstSide = 0;
    static int computerSide;
    /**
     * Counts confirms while a spell mode is active, and a confirm with no mode zeroes it. tryMove
     * and keyPressed show some hints only while it is 0, or below 2.
     */
    static int idleTicks = 0;
    /**
     * Labels for opposing pieces, indexed by type.
     */
    static final String[] enemyPieceNames = new String[StringTable.typeNameIds.length];
    /**
     * savedShades keeps the shades to return to after an animation, and shiftedShades holds the
     * shades a shift-time spell ends on. The three level arrays are fade targets: all 7, all -7 or
     * all -1.
     */
    private static byte[][] savedShades;
    private static byte[][] shiftedShades;
    private static byte[][] lightShadeLevel;
    private static byte[][] darkShadeLevel;
    private static byte[][] neutralShadeLevel;
    /**
     * Current action. Any value other than 20 makes run call handleState and blocks most input.
     */
    static int actionState;
    /**
     * Set by handleState for state 6. On the computer's turn drawInfoBar then shows text 62.
     */
    private static boolean summonNoticePending;
    // True while an animation is being played.
    private static boolean actionInProgress;
    /**
     * Graphics of offscreenImage. Every drawing method paints here, and paint copies the image to
     * the screen.
     */
    static Graphics backBuffer;
    /**
     * Flips every eighth frame. It selects the pulsing colour of the cursor and of the
     * imprisoned-cell frame.
     */
    static boolean useBrightColor;
    /**
     * Set by renderScene and by the battle-end loops. The tick of the following paint then does
     * not draw over a frame that an animation has just composed.
     */
    private static boolean frameDrawn;
    // Cell of the piece that the heal spell restores.
    private static int healTargetCol;
    private static int healTargetRow;
    /**
     * Line effects used by animateImprison and animateHeal.
     */
    private static ShapeRenderer effects;
    // Pieces shown while the board is laid out.
    private static byte[] droppedPieces;
    private static int[] droppedPieceX;
    private static int[] droppedPieceY;
    /**
     * Number of pieces dropPiece has already placed during the layout.
     */
    private static int droppedPieceCount;
    // Cells of the move being animated.
    private static int animFromCol;
    private static int animFromRow;
    private static int animToCol;
    private static int animToRow;
    /**
     * Countdown of the teleport and swap animations, from cellHeight down to 1, one step every two
     * frames.
     */
    private static int stepCount;
    /**
     * Height of the sprite window that drawTile clips to. Animations shrink it for a moment so a
     * piece can grow or sink, then set it back to cellHeight.
     */
    private static int spriteHeight;
    /**
     * Piece types shown by the teleport and swap animations.
     */
    private static int animFromPiece;
    private static int animToPiece;
    /**
     * Cells that the player's exchange swaps, recorded by tryMove and applied by swapTwoPieces.
     */
    private static int exchangeFromCol;
    private static int exchangeFromRow;
    private static int exchangeToCol;
    private static int exchangeToRow;
    /**
     * Set to 99 by endTurn from the sixth computer turn on.
     */
    static int counterA2;
    /**
     * Set when a summoned piece 8 or 18 wins a duel and leaves the board. animateBattleEnd then
     * lets it sink instead of walking back.
     */
    static boolean elementalVanishes;
    /**
     * True while a finished duel fades the board back. renderScene then draws only the floor,
     * without pieces or the info bar.
     */
    static boolean shadingBack;
    /**
     * Side that won the last duel, or 20 for none; read by handleState for state 677.
     */
    static int battleWinnerSide;
    /**
     * The two text lines of the info bar. showLine and setSubtitleById fill them, and drawInfoBar
     * centres them at y 178 and 188.
     */
    static StringBuffer infoLine1;
    static StringBuffer infoLine2;
    static boolean infoLine2Spaced;
    public Archon archon;
    // squares that restore the health of the piece standing on them
    static final int[] powerPointCols;
    static final int[] powerPointRows;
    /**
     * Board size used by the duel code.
     */
    static int boardCols;
    static int boardRows;
    /**
     * Piece type per cell, 20 when empty. All drawing code treats the first index as the column.
     */
    static byte[][] boardPieces;
    /**
     * Health of the piece on each cell, 0 when empty.
     */
    static int[][] cellHealth;
    /**
     * Shade of each cell, from -7 to 7. Positive values favour side 0 and negative values side 1,
     * both for healing and for the health bonus at the start of a duel.
     */
    static byte[][] squareShades;
    /**
     * Scratch map of step counts to the move target. tryMove builds it and animatePiece reads it
     * to choose the next waypoint.
     */
    static int[][] distance;
    /**
     * Three duel terrain layouts plus the two being shown; terrain points at whichever is on
     * screen. Terrain values below 3 block fighters and shots.
     */
    private static byte[][] nextTerrainFrame;
    private static byte[][] currentTerrainFrame;
    private static byte[][] terrainFrame1;
    private static byte[][] terrainFrame2;
    private static byte[][] terrainFrame3;
    static byte[][] terrain;
    /**
     * Timing of the terrain blink: lastBlinkMillis marks the end of the last blink and
     * blinkStartMillis the start of the current one.
     */
    private static long lastBlinkMillis;
    private static long blinkStartMillis;
    private static boolean blinking;
    /**
     * Modulus for the computer's random move choice; larger values make picks other than the best
     * move likelier. Set per difficulty to 5, 3 or 7.
     */
    private static int aiRandomness;
    /**
     * Cells under the two fighters and under the first fighter's shot, refreshed by
     * updateCellPositions at each AI step.
     */
    private static int playerFighterCol;
    private static int playerFighterRow;
    private static int playerShotCol;
    private static int playerShotRow;
    private static int computerFighterCol;
    private static int computerFighterRow;
    /**
     * Pixel point the second fighter walks toward.
     */
    private static int computerTargetX;
    private static int computerTargetY;
    /**
     * Time of the last AI decision; decisions run at most once per thinkInterval ms.
     */
    private static long lastThinkTime;
    /**
     * Direction of a shot the AI has decided to fire at its next decision, 20 when none.
     */
    private static int queuedShotDirection;
    /**
     * Direction of a clear straight line from the second fighter to the first, from lineOfSight,
     * or 20.
     */
    private static int lineToPlayerDirection;
    /**
     * True when the second fighter did not move since the previous AI step; drawPlayfield then
     * draws its standing frame.
     */
    private static boolean computerStuck;
    private static int computerPrevX;
    private static int computerPrevY;
    /**
     * AI behaviour: 0 idles at its target, 1 chases the first fighter, 2 walks to a random open
     * cell. aiModeStartTime and currentDelay limit how long mode 1 lasts.
     */
    private static int aiMode;
    /**
     * Chance factor for switching to chase mode, in percent: 5, 10 or 20 by difficulty.
     */
    private static int aggression;
    /**
     * Minimum ms between AI decisions: 600, 300 or 25 by difficulty.
     */
    private static long thinkInterval;
    private static long baseDelay;
    private static long delayJitter;
    private static long currentDelay;
    private static long aiModeStartTime;
    /**
     * Direction toward a shot heading at the second fighter, from enemyApproachDirection, or 20.
     */
    private static int incomingShotDirection;
    /**
     * Per-type tables with 21 entries, so the empty value 20 can index them. Types 9 and 19 have
     * zero move range and speed.
     */
    static int maxHealthByType[];
    static byte attackValues[];
    static byte moveRange[];
    static byte moveType[];
    static byte pieceSide[];
    static byte unitSpeed[];
    static int unitRange[];
    static byte shotSpeed[];
    static int unitMaxEnergy[];
    /**
     * Seven spell slots per side. A slot holds its own index while the spell is available and 20
     * once it is spent.
     */
    static byte lightSpells[];
    static byte darkSpells[];
    /**
     * Depending on playerSide, computerSpells and playerSpells refer to the same arrays as
     * lightSpells or darkSpells.
     */
    static byte computerSpells[];
    static byte playerSpells[];
    /**
     * Types the player side lost in duels, up to six, with 20 marking an empty slot. addCaptured
     * records each type once.
     */
    static byte capturedPieces[];
    /**
     * One random source for the board shades, the duel terrain, the fight odds and the AI.
     */
    static Random random;
    private static Thread gameThread;
    /**
     * The tile sheet holds floors, terrain and markers. images and sprites hold one image per
     * piece type, with index 9 left empty.
     */
    static Image tileSheet;
    static Image images[];
    static Sprite sprites[];
    /**
     * Records whether each sprite currently has the mirror transform, so drawTile changes the
     * transform only when needed.
     */
    static boolean flipped[];
    boolean hasInitialized;
    /**
     * Pixel offset of the cursor frame from the board corner while it slides; stepRectToward
     * returns the next value.
     */
    static int cursorPixel[];
    /**
     * Pixels per frame the cursor frame slides. finishSpellTarget raises it to 15 for a jump, and
     * drawCursor sets it back to 5 on arrival.
     */
    private static int selectorSpeed;
    /**
     * Quick decide: a left soft key press in a duel records the time, and throttleFrame resolves
     * the fight 250 ms later unless the request is dropped.
     */
    private static long quickDecidePressTime;
    private static boolean quickDecidePending;
    /**
     * Draw countdown: checkWinner starts it when both sides have fewer than five pieces, endTurn
     * decrements it, and a decided duel resets it to 12.
     */
    static boolean drawCountdownActive;
    static int drawCountdown;
    /**
     * Fixed value of each cell for the computer; the five power points score highest, at 45 or 46.
     */
    private static int[][] cellBaseScores;
    /**
     * cellBaseScores adjusted by computeCellScores for the current shades and pieces.
     */
    private static int[][] cellScores;
    /**
     * Cells of the computer's own pieces and of the player's pieces found by scanBoard, 18 entries
     * each.
     */
    private static int[] ownPieceCols;
    private static int[] ownPieceRows;
    private static int[] enemyPieceCols;
    private static int[] enemyPieceRows;
    private static int ownCount;
    private static int enemyCount;
    /**
     * ownCount minus enemyCount from scanBoard; scoreMove subtracts it when scoring an attack.
     */
    private static int materialDiff;
    /**
     * More than three pieces of one side stand on power points.
     */
    private static boolean manyOnPowerPoints;
    /**
     * Either side has fewer than five pieces.
     */
    private static boolean fewPiecesLeft;
    /**
     * Set while a computer spell plan is being tried; drawInfoBar shows the computer's status
     * texts only then.
     */
    private static boolean planMoveActive;
    /**
     * Player pieces of the types scanBoard looks for that stand in the computer's half, at most
     * five.
     */
    private static byte[] candidateTargetCols;
    private static byte[] candidateTargetRows;
    private static int candidateCount;
    /**
     * The 16 best computer moves, sorted by score with the highest first; empty entries have
     * origin -1.
     */
    private static byte[] topMoveFromCols;
    private static byte[] topMoveFromRows;
    private static byte[] topMoveToCols;
    private static byte[] topMoveToRows;
    private static byte[] topMoveScores;
    private static int topMoveCount;
    /**
     * Cells of each side's leader (type 7 for side 0, 17 for side 1), -1 when it is gone.
     */
    static byte computerLeaderCol = -1;
    static byte computerLeaderRow = -1;
    static byte playerLeaderCol = -1;
    static byte playerLeaderRow = -1;
    /**
     * Frames a health bar keeps flashing after a hit.
     */
    private static int playerBarFlashFrames;
    private static int computerBarFlashFrames;
    /**
     * Saved as byte 32 of the state record and restored by loadGame.
     */
    static byte toggle = 0;
    /**
     * Cells that must be redrawn this frame. The floor pass clears empty cells and the piece pass
     * clears the rest, except the cursor and imprisoned cells.
     */
    // Squares that have to be redrawn.
    private static boolean[][] dirtyCells;
    /**
     * Frame counter, reset once per second in tick.
     */
    private static int framesThisSecond;
    private static long frameCountStart;
    /**
     * Handle of the ArchonDB store; openStore reopens it when it is not usable.
     */
    private static RecordStore recordStore;
    /**
     * Image that all drawing goes to; offsetX/offsetY centre it on the screen.
     */
    static Image offscreenImage;
    static int offsetX;
    static int offsetY;
    /**
     * Set by hideNotify. paint then shows a resume text, and the next key press resumes the game.
     */
    boolean wasHidden;

    static {
        // One buffer is reused for every label and emptied after each one, so each label holds
        // only the getString(170) prefix plus its own key's text, with nothing carried over from
        // earlier labels.
        StringBuffer stringbuffer = new StringBuffer(24);
        for (int j = 0; j < enemyPieceNames.length; j++) {
            stringbuffer.append(StringTable.getString(170));
            stringbuffer.append(StringTable.getString(StringTable.typeNameIds[j]));
            enemyPieceNames[j] = stringbuffer.toString();
            stringbuffer.delete(0, stringbuffer.length());
        }

        savedShades = new byte[9][9];
        shiftedShades = new byte[9][9];
        lightShadeLevel = new byte[9][9];
        darkShadeLevel = new byte[9][9];
        neutralShadeLevel = new byte[9][9];
        // The game starts idle; 20 is the state in which input and the computer's move are
        // handled.
        actionState = 20;
        summonNoticePending = false;
        actionInProgress = false;
        backBuffer = null;
        useBrightColor = false;
        frameDrawn = false;
        healTargetCol = -1;
        healTargetRow = -1;
        effects = new ShapeRenderer(0, 3, 21, 0, 0, 0);
        droppedPieces = new byte[32];
        droppedPieceX = new int[32];
        droppedPieceY = new int[32];
        droppedPieceCount = 0;
        animFromCol = -1;
        animFromRow = -1;
        animToCol = -1;
        animToRow = -1;
        stepCount = 0;
        animFromPiece = 20;
        animToPiece = 20;
        counterA2 = 0;
        elementalVanishes = false;
        shadingBack = false;
        battleWinnerSide = 0;
        infoLine1 = new StringBuffer(64);
        infoLine2 = new StringBuffer(64);
        infoLine2Spaced = false;
        // Power points as column/row pairs: (0,4), (4,0), (4,4), (4,8) and (8,4).
        powerPointCols = (new int[]{
                0, 4, 4, 4, 8
        });
        powerPointRows = (new int[]{
                4, 0, 4, 8, 4
        });
        boardCols = 9;
        boardRows = 9;
        boardPieces = new byte[9][9];
        cellHealth = new int[9][9];
        squareShades = new byte[9][9];
        distance = new int[9][9];
        lastBlinkMillis = 0L;
        blinkStartMillis = 0L;
        blinking = false;
        // AI settings for difficulty 0; resetBoard and resetRound set them again per difficulty.
        aiRandomness = 5;
        lastThinkTime = 0L;
        queuedShotDirection = 20;
        lineToPlayerDirection = 20;
        computerStuck = true;
        computerPrevX = 0;
        computerPrevY = 0;
        aiMode = 0;
        aggression = 10;
        thinkInterval = 300L;
        baseDelay = 2000L;
        delayJitter = 1000L;
        currentDelay = baseDelay;
        aiModeStartTime = 0L;
        incomingShotDirection = 20;
        maxHealthByType = new int[21];
        attackValues = new byte[21];
        moveRange = new byte[21];
        moveType = new byte[21];
        pieceSide = new byte[21];
        unitSpeed = new byte[21];
        unitRange = new int[21];
        shotSpeed = new byte[21];
        unitMaxEnergy = new int[21];
        lightSpells = new byte[7];
        darkSpells = new byte[7];
        // Six empty captured slots.
        capturedPieces = new byte[]{20, 20, 20, 20, 20, 20};
        random = new Random(System.currentTimeMillis());
        gameThread = null;
        images = new Image[19];
        sprites = new Sprite[19];
        flipped = new boolean[]{false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false};
        cursorPixel = new int[]{0, 0, 0, 0};
        selectorSpeed = 5;
        quickDecidePressTime = 0L;
        quickDecidePending = false;
        drawCountdownActive = false;
        drawCountdown = 12;
        // Indexed like the board, first index first. The power points hold 45 or 46, and most
        // other cells hold 38 to 42.
        cellBaseScores = new int[][]{{40, 39, 40, 41, 45, 41, 40, 39, 40}, {38, 40, 40, 41, 42, 41, 40, 40, 38},
                {40, 40, 40, 41, 42, 41, 40, 40, 40}, {40, 40, 41, 41, 42, 41, 41, 40, 40},
                {46, 40, 40, 41, 45, 41, 40, 40, 46}, {40, 40, 41, 41, 42, 41, 41, 40, 40},
                {40, 40, 40, 41, 42, 41, 40, 40, 40}, {38, 40, 40, 41, 42, 41, 40, 40, 38},
                {40, 39, 40, 41, 45, 41, 40, 39, 40}};
        cellScores = new int[9][9];
        ownPieceCols = new int[18];
        ownPieceRows = new int[18];
        enemyPieceCols = new int[18];
        enemyPieceRows = new int[18];
        ownCount = 0;
        enemyCount = 0;
        materialDiff = 0;
        manyOnPowerPoints = false;
        fewPiecesLeft = false;
        planMoveActive = false;
        candidateTargetCols = new byte[5];
        candidateTargetRows = new byte[5];
        candidateCount = 0;
        topMoveFromCols = new byte[16];
        topMoveFromRows = new byte[16];
        topMoveToCols = new byte[16];
        topMoveToRows = new byte[16];
        topMoveScores = new byte[16];
        topMoveCount = 0;
        playerBarFlashFrames = 0;
        computerBarFlashFrames = 0;
        dirtyCells = new boolean[9][9];
        framesThisSecond = 0;
        frameCountStart = 0L;
    }

    /**
     * Builds the offscreen buffer, loads the images and fills the per-type tables. It does not set
     * up the board; resetBoard or loadGame does that.
     */
    public BoardCanvas(Archon archon) {
        int[] area = {0, 0, 9, 9};
        hasInitialized = false;
        wasHidden = false;

        setFullScreenMode(true);
        this.archon = archon;
        // The offscreen image has the game's fixed size and is centred in whatever size the canvas
        // reports.
        offscreenImage = Image.createImage(Archon.screenWidth, Archon.screenHeight);
        backBuffer = offscreenImage.getGraphics();
        offsetX = (getWidth() - offscreenImage.getWidth()) / 2;
        offsetY = (getHeight() - offscreenImage.getHeight()) / 2;
        spriteHeight = cellHeight;
        terrainFrame1 = new byte[boardCols][boardRows];
        terrainFrame2 = new byte[boardCols][boardRows];
        terrainFrame3 = new byte[boardCols][boardRows];
        terrain = new byte[boardCols][boardRows];
        canvasWidth = Archon.screenWidth;
        canvasHeight = Archon.screenHeight;
        // Every cell starts dirty, so the first frame paints the whole board.
        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < 9; x++) {
                dirtyCells[y][x] = true;
            }
        }

        loadSprites();

        // Maximum health by type. Types 9 and 19 stay at 0, and 20 is the empty marker.
        maxHealthByType[0] = 50;
        maxHealthByType[1] = 150;
        maxHealthByType[2] = 150;
        maxHealthByType[3] = 80;
        maxHealthByType[4] = 120;
        maxHealthByType[5] = 50;
        maxHealthByType[6] = 90;
        maxHealthByType[7] = 100;
        maxHealthByType[18] = 140;
        maxHealthByType[10] = 80;
        maxHealthByType[11] = 60;
        maxHealthByType[12] = 170;
        maxHealthByType[13] = 50;
        maxHealthByType[14] = 80;
        maxHealthByType[15] = 140;
        maxHealthByType[16] = 100;
        maxHealthByType[17] = 100;
        maxHealthByType[8] = 100;

        // Move range in cells. Types 8 and 18 get 15, which covers the whole board.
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

        // Damage per hit in the duel, also used for the quick-decide odds.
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

        // Attack reach in pixels. Most types reach 6 to 8 cells, types 5 and 13 one cell, types 4
        // and 10 only 20 pixels, and type 16 none.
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

        // How each type moves on the board: 0 walks along a path, 1 glides in a straight line, 2
        // appears at the target through state 2. tryMove and animatePiece branch on it.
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

        // Raw shot speed, divided by 3 below: 24 becomes 8 pixels per frame.
        shotSpeed[0] = 24;
        shotSpeed[1] = 30;
        shotSpeed[2] = 18;
        shotSpeed[3] = 18;
        shotSpeed[6] = 39;
        shotSpeed[7] = 30;
        shotSpeed[18] = 18;
        shotSpeed[11] = 39;
        shotSpeed[12] = 24;
        shotSpeed[14] = 20;
        shotSpeed[15] = 16;
        shotSpeed[16] = 0;
        shotSpeed[17] = 36;
        shotSpeed[8] = 30;

        // Raw energy needed to attack, halved below: 40 becomes 20 frames.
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

        // Raw walking speed, rescaled below to value / 3 + 1: 8 becomes 3 pixels per frame.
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

        // Rescales all 21 entries once. Types with no raw speed end at 1, and types 9 and 19 are
        // set to 0 right after.
        for (int i = 0; i < unitSpeed.length; i++) {
            unitSpeed[i] = (byte) (unitSpeed[i] / 3 + 1);
            shotSpeed[i] = (byte) (shotSpeed[i] / 3);
            unitMaxEnergy[i] = unitMaxEnergy[i] / 2;
        }

        // Types 15 and 2 started at 6, which rescales to 3 like the others, so they are slowed
        // here to 2 pixels per frame.
        unitSpeed[15] -= 1;
        unitSpeed[2] -= 1;

        unitSpeed[9] = 0;
        unitSpeed[19] = 0;

        // Side of each type: 0 to 8 are side 0, 10 to 19 side 1, and 9 and the empty value 20 map
        // to 20, which is neither side.
        for (int i = 0; i < pieceSide.length; i++) {
            if (i < 9) {
                pieceSide[i] = 0;
            } else if (i > 9 && i < 20) {
                pieceSide[i] = 1;
            } else {
                pieceSide[i] = 20;
            }
        }
        // Starts the frame timer used by throttleFrame.
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Loads the tile sheet and one image per piece type, from /light/ for types below 10 and from
     * /dark/ for the rest. Any failure is swallowed, so later images stay null; drawTile and
     * drawAttack catch the errors that null entries cause.
     */
    private static void loadSprites() {
        try {
            tileSheet = Image.createImage("/squares.png");

            for (int i = 0; i < images.length; i++) {
                // index 9 has no image
                if (i != 9) {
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

    /**
     * Starts a new game. It clears every mode flag, sets sides and spell lists from playerSide and
     * the difficulty, and lays out the shades and the 36 starting pieces. It puts the cursor on
     * the player's leader and switches to ACTION_LAYOUT so the thread plays the opening animation.
     */
    final void resetBoard() {
        cursorSaved = false;
        MenuScreen.revivePickIndex = 0;
        // Empty captured list and no held move values.
        for (int i = 0; i < 6; i++) {
            capturedPieces[i] = 20;
        }
        heldMoveType = 20;
        heldMoveRange = 20;
        computerTeleportMode = false;
        teleportMode = false;
        computerSummonMode = false;
        summonMode = false;
        reviveMode = false;
        shiftTimeMode = false;
        healMode = false;
        imprisonMode = false;
        computerAttacking = false;
        playerAttacking = false;
        computerExchangeMode = false;
        exchangeMode = false;
        summonNoticePending = false;
        helpOpen = false;
        moveAnimating = false;
        pieceHeld = false;
        inBattle = false;
        boardActive = true;
        choosingSpell = false;
        battleSetupPending = true;
        playerAttacking = false;
        computerAttacking = false;
        computerIsShapeChanger = false;
        playerIsShapeChanger = false;
        gameDrawn = false;
        playerWon = false;
        playerLost = false;
        imprisonedPlayerCol = -1;
        imprisonedPlayerRow = -1;
        imprisonedComputerCol = -1;
        imprisonedComputerRow = -1;
        playerRevivePiece = 20;
        computerRevivePiece = 20;
        playerStepX = 0;
        playerStepY = 0;
        computerStepX = 0;
        computerStepY = 0;
        playerShotX = playerShotY = -cellWidth;
        playerShotDy = 0;
        playerShotDx = 0;
        computerShotX = computerShotY = canvasWidth + cellWidth;
        computerShotDy = 0;
        computerShotDx = 0;

        // The side chosen to start moves first.
        if (firstSide == playerSide) {
            playerTurn = true;
        } else {
            playerTurn = false;
        }

        // playerSpells and computerSpells are the same arrays as lightSpells/darkSpells, so
        // spending a slot under one name spends it under the other.
        if (playerSide == 0) {
            computerSide = 1;
            playerSpells = lightSpells;
            computerSpells = darkSpells;
        } else {
            computerSide = 0;
            playerSpells = darkSpells;
            computerSpells = lightSpells;
        }

        // One random shade, 1 or -1, shared by every cell not set to ±7 below.
        int sign;
        if (random.nextInt() < 0) {
            sign = 1;
        } else {
            sign = -1;
        }

        // Empty board with the random neutral shade, and the fade targets used by the end
        // animations.
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                boardPieces[row][col] = 20;
                cellHealth[row][col] = 0;
                squareShades[row][col] = (byte) sign;
                lightShadeLevel[row][col] = 7;
                darkShadeLevel[row][col] = -7;
                neutralShadeLevel[row][col] = -1;
            }
        }

        // Fixed dark (-7) and light (7) cells. advanceBoardStates leaves ±7 unchanged.
        squareShades[8][7] = -7;
        squareShades[8][4] = -7;
        squareShades[8][1] = -7;
        squareShades[7][8] = -7;
        squareShades[7][5] = -7;
        squareShades[7][3] = -7;
        squareShades[7][0] = -7;
        squareShades[6][6] = -7;
        squareShades[6][2] = -7;
        squareShades[5][7] = -7;
        squareShades[5][5] = -7;
        squareShades[5][3] = -7;
        squareShades[5][1] = -7;
        squareShades[3][6] = -7;
        squareShades[3][2] = -7;
        squareShades[2][8] = -7;
        squareShades[2][5] = -7;
        squareShades[2][3] = -7;
        squareShades[2][0] = -7;
        squareShades[1][7] = -7;
        squareShades[1][1] = -7;
        squareShades[0][8] = -7;
        squareShades[0][6] = -7;
        squareShades[0][2] = -7;
        squareShades[0][0] = -7;

        squareShades[0][7] = 7;
        squareShades[0][4] = 7;
        squareShades[0][1] = 7;
        squareShades[1][8] = 7;
        squareShades[1][5] = 7;
        squareShades[1][3] = 7;
        squareShades[1][0] = 7;
        squareShades[2][6] = 7;
        squareShades[2][2] = 7;
        squareShades[3][7] = 7;
        squareShades[3][5] = 7;
        squareShades[3][3] = 7;
        squareShades[3][1] = 7;
        squareShades[5][6] = 7;
        squareShades[5][2] = 7;
        squareShades[6][8] = 7;
        squareShades[6][5] = 7;
        squareShades[6][3] = 7;
        squareShades[6][0] = 7;
        squareShades[7][7] = 7;
        squareShades[7][1] = 7;
        squareShades[8][8] = 7;
        squareShades[8][6] = 7;
        squareShades[8][2] = 7;
        squareShades[8][0] = 7;

        // Side 0 pieces go at first index 0 and 1, side 1 pieces at 7 and 8. Type 7 stands at
        // (0,4) and 17 at (8,4), matching the leader cells set below.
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

        // Each piece starts at its type's maximum health.
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                if (boardPieces[row][col] != 20) {
                    cellHealth[row][col] = maxHealthByType[boardPieces[row][col]];
                }
            }
        }

        // Leader cells; the cursor starts on the player's.
        if (playerSide == 0) {
            playerLeaderCol = 0;
            computerLeaderCol = 8;
        } else {
            playerLeaderCol = 8;
            computerLeaderCol = 0;
        }

        playerLeaderRow = 4;
        computerLeaderRow = 4;
        cursorCellRow = 4;
        savedCursorRow = 4;

        if (playerSide == 0) {
            cursorCol = 0;
            savedCursorCol = 0;
        } else {
            cursorCol = 8;
            savedCursorCol = 8;
        }

        // The cursor frame starts exactly on the cursor cell, so no slide is shown.
        cursorPixel[0] = cursorCol * cellWidth;
        cursorPixel[1] = cursorCellRow * cellWidth;

        // A difficultyChoice outside 0 to 2 leaves the previous game's AI settings in place.
        if (Archon.difficultyChoice == 2) {
            aiRandomness = 7;
            aggression = 5;
            thinkInterval = 600L;
        } else if (Archon.difficultyChoice == 0) {
            aiRandomness = 5;
            aggression = 10;
            thinkInterval = 300L;
        } else if (Archon.difficultyChoice == 1) {
            aiRandomness = 3;
            aggression = 20;
            thinkInterval = 25L;
        }

        // The loop index is a byte, so lightSpells can hold at most 127 entries, and darkSpells must be
        // at least as long. Unless difficultyChoice is 2, only entry 4 of the opponent's list is set to
        // 20. With 2, the opponent's whole list is set to 20.
        for (byte piece = 0; piece < lightSpells.length; piece++) {
            if (Archon.difficultyChoice != 2) {
                if (playerSide != 0) {
                    if (piece == 4) {
                        lightSpells[piece] = 20;
                    } else {
                        lightSpells[piece] = piece;
                    }
                    darkSpells[piece] = piece;
                } else {
                    if (piece == 4) {
                        darkSpells[piece] = 20;
                    } else {
                        darkSpells[piece] = piece;
                    }
                    lightSpells[piece] = piece;
                }
            } else if (Archon.difficultyChoice == 2 && computerSide == 0) {
                lightSpells[piece] = 20;
                darkSpells[piece] = piece;
            } else if (Archon.difficultyChoice == 2 && computerSide == 1) {
                darkSpells[piece] = 20;
                lightSpells[piece] = piece;
            }
        }

        // Counters of the new game.
        moveCount = 0;
        drawCountdown = 12;
        drawCountdownActive = false;
        // This keeps wasComputerTurn at !playerTurn so renderScene does not read the new game as a turn
        // change and call endTurn at once.
        wasComputerTurn = !playerTurn;
        counterA2 = 0;

        // Clears the first 16 layout slots; layoutPieces clears all 32 again before it drops
        // pieces.
        for (int i = 0; i < 16; i++) {
            droppedPieces[i] = 20;
            droppedPieceX[i] = -cellWidth;
            droppedPieceY[i] = -cellHeight;
        }

        // The thread sees a state other than 20 and plays layoutPieces through handleState.
        actionState = ACTION_LAYOUT;
    }

    /**
     * Resets the transient flags, the duel state, the spell aliases, the fade targets, the
     * difficulty settings and the leader cells. Pieces, shades, health, spell slots and imprisoned
     * cells are left as they are.
     */
    final void resetRound() {
        cursorSaved = false;
        heldMoveType = 20;
        heldMoveRange = 20;
        summonNoticePending = false;
        helpOpen = false;
        moveAnimating = false;
        pieceHeld = false;
        inBattle = false;
        boardActive = true;
        choosingSpell = false;
        battleSetupPending = true;
        playerAttacking = false;
        computerAttacking = false;
        computerIsShapeChanger = false;
        playerIsShapeChanger = false;
        playerLost = false;
        playerWon = false;
        gameDrawn = false;
        playerStepX = 0;
        playerStepY = 0;
        computerStepX = 0;
        computerStepY = 0;
        playerShotX = playerShotY = -cellWidth;
        playerShotDy = 0;
        playerShotDx = 0;
        computerShotX = computerShotY = canvasWidth + cellWidth;
        computerShotDy = 0;
        computerShotDx = 0;

        if (playerSide == 0) {
            computerSide = 1;
            playerSpells = lightSpells;
            computerSpells = darkSpells;
        } else {
            computerSide = 0;
            playerSpells = darkSpells;
            computerSpells = lightSpells;
        }

        cursorPixel[0] = cursorCol * cellWidth;
        cursorPixel[1] = cursorCellRow * cellWidth;

        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                lightShadeLevel[row][col] = 7;
                darkShadeLevel[row][col] = -7;
                neutralShadeLevel[row][col] = -1;
            }
        }

        if (Archon.difficultyChoice == 2) {
            aiRandomness = 7;
            aggression = 5;
            thinkInterval = 600L;
        } else if (Archon.difficultyChoice == 0) {
            aiRandomness = 5;
            aggression = 10;
            thinkInterval = 300L;
        } else if (Archon.difficultyChoice == 1) {
            aiRandomness = 3;
            aggression = 20;
            thinkInterval = 25L;
        }

        if (playerSide == 0) {
            playerLeaderCol = 0;
            computerLeaderCol = 8;
        } else {
            playerLeaderCol = 8;
            computerLeaderCol = 0;
        }

        playerLeaderRow = 4;
        computerLeaderRow = 4;

        // Keeps the turn-change detector in step with playerTurn.
        wasComputerTurn = !playerTurn;
    }

    /**
     * Requests a repaint and blocks in serviceRepaints until it has run, so an animation step is
     * on screen before its loop continues. Platform errors are swallowed.
     */
    final void repaintNow() {
        try {
            repaint();
            serviceRepaints();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Synchronized with the key handlers, so a key press never runs while a frame is being built.
     */
    public final synchronized void paint(Graphics graphics) {
        // While hidden, only a black screen with text 96 is shown; the game image is not updated.
        if (wasHidden) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            Archon.mediumFont.drawTextById(graphics, 96, (getWidth() - Archon.mediumFont.textWidthById(96)) >> 1,
                    (canvasHeight - Archon.mediumFont.lineHeight) >> 1);
            return;
        }

        try {
            // tick renders the frame into offscreenImage. The area outside the image is filled
            // with a fixed colour, and the image is copied with anchor 20, which is TOP | LEFT.
            tick();
            graphics.setColor(8682355);
            graphics.setClip(0, 0, 999, 999);
            graphics.fillRect(0, 0, 999, 999);
            graphics.drawImage(offscreenImage, offsetX, offsetY, 20);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Advances the animation counters once per paint, renders the board screen or the menu into
     * backBuffer, and keeps a frames-per-second count.
     */
    private void tick() {
        try {
            // Screen 1 is the game; the menu draws every other screen.
            if (Archon.currentScreen == 1) {
                if (!battlePaused) {
                    // frameParity alternates between 0 and 1, so drawMode advances every second
                    // frame through 0 to 3. useBrightColor therefore flips every eighth frame. Nothing
                    // advances while the battle is paused.
                    frameParity++;
                }

                if (frameParity > 1) {
                    frameParity = 0;
                }

                if (frameParity == 1 && !battlePaused) {
                    drawMode++;
                    if (drawMode > 3) {
                        drawMode = 0;
                        useBrightColor = !useBrightColor;
                    }
                }

                // Skipped when an animation has already composed this frame with renderScene.
                if (!frameDrawn) {
                    renderScene(backBuffer);
                }
            } else {
                Archon.menuScreen.paint(backBuffer);
            }

            framesThisSecond++;

            if (System.currentTimeMillis() - frameCountStart > 1000L) {
                framesThisSecond = 0;
                frameCountStart = System.currentTimeMillis();
            }

            // Cleared every frame, so the next paint renders again unless another animation frame
            // sets it.
            frameDrawn = false;
        } catch (Throwable ignored) {
        }
    }

    /**
     * Builds one frame of the game screen and drives the board flow: turn-change handling, floor
     * and pieces, the computer's move on its turn, the player's held or moving piece, and the
     * duel. Animation loops also call it to draw the board under their effects. Any Throwable ends
     * the frame silently.
     */
    private void renderScene(Graphics graphics) {
        try {
            frameDrawn = true;

            // the turn has changed since the last frame
            if (wasComputerTurn == playerTurn) {
                // wasComputerTurn is kept equal to !playerTurn, so a flip of playerTurn makes the two equal
                // exactly once. Restoring it here means endTurn runs once per change.
                wasComputerTurn = !playerTurn;
                endTurn();
            }

            // A full redraw is forced when the background changed, and during the imprison and
            // heal actions, whose effects cover many cells.
            if (Archon.redrawBackground || actionState == 1 || actionState == 0) {
                for (int row = 0; row < 9; row++) {
                    for (int col = 0; col < 9; col++) {
                        dirtyCells[row][col] = true;
                    }
                }
            }

            // The duel repaints the whole background every frame.
            if (inBattle) {
                Archon.redrawBackground = true;
            }

            Archon.drawFrame(graphics);

            // The haze frame is drawn around the board while the other side is to move and no
            // overlay is up. In state ACTION_LAYOUT it is always drawn.
            if (!playerTurn && !inBattle && !playerLost && !playerWon && !gameDrawn && actionState != 677 || actionState == ACTION_LAYOUT) {
                // Four strips of the haze image frame the board: top, left edge, right edge and
                // the area below.
                Archon.tileImage(graphics, Archon.hazeImage, 0, 0, canvasWidth, 6);
                Archon.tileImage(graphics, Archon.hazeImage, 0, 6, 6, 164);
                Archon.tileImage(graphics, Archon.hazeImage, 170, 6, 6, 164);
                Archon.tileImage(graphics, Archon.hazeImage, 0, 170, 176, 50);
            }

            // Board mode: the floor first, then either the pieces and info bar or, during the
            // layout, the pieces dropped so far. While shading back only the floor is drawn.
            if (boardActive) {
                drawBoard(graphics);

                if (actionState != ACTION_LAYOUT && !shadingBack) {
                    drawBoardPieces(graphics);
                    drawInfoBar(graphics);
                } else if (actionState == ACTION_LAYOUT) {
                    drawPieces();
                }

                if (!playerLost && !playerWon && !gameDrawn || Archon.currentScreen != 1) {
                    // On the computer's turn in the idle state, the frame either animates the
                    // chosen move or chooses one. playComputerTurn sleeps 750 ms on the calling
                    // thread. The return skips the soft labels.
                    if (!playerTurn && !pieceHeld && actionState == 20) {
                        if (moveAnimating) {
                            animatePiece(graphics);
                            return;
                        }
                        playComputerTurn();
                        return;
                    }

                    // On the player's turn a moving piece is animated, or a lifted piece is
                    // redrawn on its cell with the cursor over it.
                    if (moveAnimating) {
                        animatePiece(graphics);
                    } else if (pieceHeld) {
                        // Here the first board index is the horizontal position. Pixel x comes
                        // from moveFromCol, just as cursorPixel[0] comes from cursorCol.
                        int heldPieceX = boardX + moveFromCol * cellWidth;
                        int heldPieceY = boardY + moveFromRow * cellHeight;

                        // The floor is repainted and the cursor drawn before the piece, so the
                        // piece stays on top.
                        drawSquareShade(graphics, squareShades[moveFromCol][moveFromRow], heldPieceX, heldPieceY);
                        drawCursor(graphics);

                        if (boardPieces[moveFromCol][moveFromRow] < 10) {
                            // Types below 10 (side 0) use the unmirrored frame and the others the
                            // mirrored one.
                            drawTile(graphics, boardPieces[moveFromCol][moveFromRow], heldPieceX, heldPieceY, 5, drawMode);
                        } else {
                            drawTile(graphics, boardPieces[moveFromCol][moveFromRow], heldPieceX, heldPieceY, 2, drawMode);
                        }
                    }
                } else {
                    // Once the player has lost, won or drawn the game on the board
                    // screen, the state is moved to 717 instead of handling moves.
                    actionState = 717;
                }

                graphics.setClip(0, 0, canvasWidth, canvasHeight);

                if (playerTurn && actionState == 20) {
                    // Soft key labels 3 and 1 appear only while the player can act.
                    Archon.drawLeftSoftLabel(graphics, 3);
                    Archon.drawRightSoftLabel(graphics, 1);
                }
            } else if (inBattle) {
                if (!battlePaused) {
                    playerEnergy++;
                    computerEnergy++;

                    if (playerEnergy > 9999) {
                        playerEnergy = unitMaxEnergy[playerFighter] + 1;
                    }

                    if (computerEnergy > 9999) {
                        computerEnergy = unitMaxEnergy[computerFighter] + 1;
                    }
                }

                renderBattle(graphics);
            }

            // While the computer side has a spell menu open, the board is drawn and its move
            // continues.
            if (choosingSpell && !playerTurn) {
                drawBoard(graphics);
                drawBoardPieces(graphics);
                drawInfoBar(graphics);
                playComputerTurn();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Runs once per change of playerTurn, from renderScene. It advances the shades once per full
     * round, writes back any teleport override, resets the move tables and heals pieces. It then
     * counts down a draw, checks for a winner, restores the cursor, and saves when the player is
     * to move.
     */
    private void endTurn() {
        if (!playerTurn) {
            // playerTurn already holds the new value, so this counts turns handed to the computer.
            moveCount++;
        }

        // True only when the turn returns to the side that moved first, so the shades advance once
        // per pair of turns.
        if (playerTurn && firstSide == playerSide || !playerTurn && firstSide == computerSide) {
            advanceBoardStates();
        }

        // A teleport override still held is written back to the type now standing on the last
        // animated target cell.
        if (heldMoveType != 20 && heldMoveRange != 20) {
            moveType[boardPieces[animToCol][animToRow]] = heldMoveType;
            moveRange[boardPieces[animToCol][animToRow]] = heldMoveRange;
            heldMoveType = 20;
            heldMoveRange = 20;
        }

        // Clears both info lines for the new turn.
        showMessageById(0);
        setSubtitleById(0);

        // Restores every type's default moveType and moveRange. A computer teleport sets its mover
        // to type 2 with range 8 for a single move.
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

        if (drawCountdownActive) {
            drawCountdown--;
        }

        // Side 20 matches neither side, so both all-gone tests can fire.
        checkWinner(20);

        // The first turn end after a reset copies the current cursor; later ones only restore it.
        if (!cursorSaved) {
            savedCursorCol = cursorCol;
            savedCursorRow = cursorCellRow;
        }

        cursorCol = savedCursorCol;
        cursorCellRow = savedCursorRow;

        // Marks the game in progress and writes all four records.
        if (playerTurn) {
            cursorSaved = true;
            Archon.gameInProgress = true;
            saveGame();
        }

        Archon.redrawBackground = true;
    }

    /**
     * Decides the duel at once for the quick-decide key. It picks a winner with odds weighted by
     * health and attack, then drains the loser's health in hit-sized steps while the winner takes
     * occasional counter hits. The result goes to applyBattleResult.
     */
    private static void resolveFight() {
        int attackerPower = attackValues[playerFighter];
        int defenderPower = attackValues[computerFighter];

        // Types 13 and 5 count half their attack for the odds only; the draining loops below use
        // the full value.
        if (playerFighter == 13 || playerFighter == 5) {
            attackerPower /= 2;
        }

        if (computerFighter == 13 || computerFighter == 5) {
            defenderPower /= 2;
        }

        // Worked odds: first fighter with health 100 and attack 70, second with health 50 and
        // attack 50, gives 10000 + 4900 against 2500 + 2500. The first wins when the roll mod
        // 19900 falls below 14900, about three times in four.
        int attackerLeft = playerHealth;
        int defenderLeft = computerHealth;

        // the odds of winning grow with remaining health and attack power
        if ((Math.abs(random.nextInt()) % ((attackerLeft * attackerLeft) + (attackerPower * attackerPower)
                + (defenderLeft * defenderLeft + defenderPower * defenderPower)))
                < ((attackerLeft * attackerLeft) + (attackerPower * attackerPower))) {

            // Each pass deals one full hit to the loser. One pass in four the loser strikes back:
            // types 10 and 4 for a fifth of their attack, the others for their full attack half of
            // the time. The winner can also fall to zero or below.
            while (computerHealth > 0) {
                computerHealth -= attackValues[playerFighter];

                if (Math.abs(random.nextInt()) % 4 == 0) {
                    if (computerFighter == 10 || computerFighter == 4) {
                        playerHealth -= attackValues[computerFighter] / 5;
                    } else if (random.nextInt() < 0) {
                        playerHealth -= attackValues[computerFighter];
                    }
                }
            }

        } else {

            while (playerHealth > 0) {
                playerHealth -= attackValues[computerFighter];

                if (Math.abs(random.nextInt()) % 4 == 0) {
                    if (playerFighter == 10 || playerFighter == 4) {
                        computerHealth -= attackValues[playerFighter] / 5;
                    } else if (random.nextInt() < 0) {
                        computerHealth -= attackValues[playerFighter];
                    }
                }
            }
        }

        // applyBattleResult acts only if battleDecided is already set. Otherwise the next
        // resolveHits sees health at or below zero, sets it and calls applyBattleResult itself.
        applyBattleResult();
    }

    /**
     * Heals at each turn end. Pieces on power points gain a quarter of their maximum, then pieces
     * on cells of their own shade gain five per shade step.
     */
    private static void updateHealth() {
        for (int i = 0; i < powerPointCols.length; i++) {
            if (boardPieces[powerPointCols[i]][powerPointRows[i]] != 20) {
                // Example: a piece with maximum 150 at health 100 gains 37 and reaches 137; at 140
                // it would reach 177 and is capped at 150.
                if (cellHealth[powerPointCols[i]][powerPointRows[i]] < maxHealthByType[boardPieces[powerPointCols[i]][powerPointRows[i]]]) {
                    cellHealth[powerPointCols[i]][powerPointRows[i]] += maxHealthByType[boardPieces[powerPointCols[i]][powerPointRows[i]]] / 4;
                    if (cellHealth[powerPointCols[i]][powerPointRows[i]] > maxHealthByType[boardPieces[powerPointCols[i]][powerPointRows[i]]]) {
                        cellHealth[powerPointCols[i]][powerPointRows[i]] = maxHealthByType[boardPieces[powerPointCols[i]][powerPointRows[i]]];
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
                if (pieceSide[boardPieces[row][col]] == 1 && squareShades[row][col] < 0
                        || pieceSide[boardPieces[row][col]] == 0 && squareShades[row][col] > 0) {
                    cellHealth[row][col] = Math.min(maxHealthByType[boardPieces[row][col]],
                            cellHealth[row][col] + Math.abs(squareShades[row][col]) * 5);
                }
            }
        }
    }

    // moves every shifting square one step through its shade cycle
    private void advanceBoardStates() {
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                // The cycle is 1, 3, 5, 6, 4, 2, -1, -3, -5, -6, -4, -2 and back to 1, twelve
                // steps; 0 and ±7 stay as they are.
                switch (squareShades[row][col]) {
                    case -6:
                        squareShades[row][col] = -4;
                        break;
                    case -5:
                        squareShades[row][col] = -6;
                        break;
                    case -4:
                        squareShades[row][col] = -2;
                        break;
                    case -3:
                        squareShades[row][col] = -5;
                        break;
                    case -2:
                        squareShades[row][col] = 1;
                        break;
                    case -1:
                        squareShades[row][col] = -3;
                        break;
                    case 1:
                        squareShades[row][col] = 3;
                        break;
                    case 2:
                        squareShades[row][col] = -1;
                        break;
                    case 3:
                        squareShades[row][col] = 5;
                        break;
                    case 4:
                        squareShades[row][col] = 2;
                        break;
                    case 5:
                        squareShades[row][col] = 6;
                        break;
                    case 6:
                        squareShades[row][col] = 4;
                        break;
                    default:
                        break;
                }
            }
        }

        // The centre cell may now be at ±6, which frees an imprisoned piece.
        releaseImprisonedPiece();
    }

    /**
     * Frees at most one prisoner per call. The centre cell (4,4) at -6 frees a side-1 prisoner and
     * at 6 a side-0 prisoner, with the computer's prisoner checked before the player's.
     */
    private static void releaseImprisonedPiece() {
        if (squareShades[4][4] != 6 && squareShades[4][4] != -6) {
            return;
        }

        if (computerSide == 1 && imprisonedComputerCol > -1 && imprisonedComputerRow > -1 && squareShades[4][4] == -6) {
            imprisonedComputerCol = -1;
            imprisonedComputerRow = -1;
        } else if (playerSide == 1 && imprisonedPlayerCol > -1 && imprisonedPlayerRow > -1 && squareShades[4][4] == -6) {
            imprisonedPlayerCol = -1;
            imprisonedPlayerRow = -1;
        } else if (computerSide == 0 && imprisonedComputerCol > -1 && imprisonedComputerRow > -1 && squareShades[4][4] == 6) {
            imprisonedComputerCol = -1;
            imprisonedComputerRow = -1;
        } else if (playerSide == 0 && imprisonedPlayerCol > -1 && imprisonedPlayerRow > -1 && squareShades[4][4] == 6) {
            imprisonedPlayerCol = -1;
            imprisonedPlayerRow = -1;
        }
    }


	// start the round
	private void renderBattle(Graphics graphics) {

		// A round is set up on the first call after battleSetupPending is set. Any Throwable is swallowed and
		// the frame just ends.
		try {

			// if the current round has just begun this is true
			if (battleSetupPending) {

				// initialize a new round with random play conditions
				setupRound();

				// Cleared only after setupRound has run, so each duel is set up once.
				battleSetupPending = false;
				battleDecided = false;

				// reset the variables for the blinking game grid
				lastBlinkMillis = System.currentTimeMillis();
				blinking = false;
				// The round shows terrainFrame1 first, with terrainFrame2 queued as the frame the next blink
				// flips to.
				currentTerrainFrame = terrainFrame1;
				nextTerrainFrame = terrainFrame2;
				terrain = currentTerrainFrame;
				summonNoticePending = false;
				elementalVanishes = false;
				battlePaused = false;

				// The AI starts marked as stuck at its start position, in mode 2 with a random
				// open target.
				computerPrevX = computerFighterX;
				computerPrevY = computerFighterY;
				computerStuck = true;

				setAiMode(2, true);

				// reset the health bar flashing
				playerBarFlashFrames = 0;
				computerBarFlashFrames = 0;

				Archon.redrawBackground = true;

			}

			// this is the blinking game grid
			if (blinking && actionState != 677) {

				// code for blinking grid 
				if (terrain == currentTerrainFrame) {
					terrain = nextTerrainFrame;
				} else {
					terrain = currentTerrainFrame;
				}

				// Every 5000 ms a 400 ms blink starts, and each paint in it swaps between currentTerrainFrame
				// and nextTerrainFrame. Afterwards the blinked-to frame stays, and nextTerrainFrame moves on through
				// terrainFrame1, terrainFrame2, terrainFrame3 and back.
				if (System.currentTimeMillis() - blinkStartMillis > 400L) {
					lastBlinkMillis = System.currentTimeMillis();
					blinking = false;
					currentTerrainFrame = nextTerrainFrame;

					if (nextTerrainFrame == terrainFrame1) {
						nextTerrainFrame = terrainFrame2;
					} else if (nextTerrainFrame == terrainFrame2) {
						nextTerrainFrame = terrainFrame3;
					} else {
						nextTerrainFrame = terrainFrame1;
					}

					terrain = currentTerrainFrame;
				}
				
			} else if (System.currentTimeMillis() - lastBlinkMillis > 5000L) {
				blinkStartMillis = System.currentTimeMillis();
				blinking = true;
			}

			// Input and combat state advance only in state 20 and while the battle is not paused.
			if (actionState == 20 && battlePaused == false) {
				// updateMovement applies terrain blocking to the steps from the keys and the AI,
				// and updateAi chooses the second fighter's steps and shots for this frame.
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
		if (terrain[highCol][lowRow] < 3 || terrain[highCol][highRow] < 3 || terrain[lowCol][lowRow] < 3 || terrain[lowCol][highRow] < 3 || terrain[lowCol][highRow] < 3 || terrain[highCol][highRow] < 3 || terrain[lowCol][lowRow] < 3 || terrain[highCol][lowRow] < 3) {
			// Facings come from the step signs in updateMovement (6 down, 1 up, 5 right, 2 left),
			// so each branch moves the fighter one pixel against its facing, back out of the
			// blocked cell.
			if (playerFacing == 6) {
				playerFighterY--;
			} else if (playerFacing == 1) {
				playerFighterY++;
			} else if (playerFacing == 5) {
				playerFighterX--;
			} else if (playerFacing == 2) {
				playerFighterX++;
			}
		}
		return;
	}

	/**
	 * Moves the second fighter along its facing direction by twice its speed
	 * when the cell under it has terrain below 3.
	 */
	private static void pushComputerFighterOffObstacle() {
		if (terrain[computerFighterCol][computerFighterRow] < 3) {
			// As for the first fighter, each branch moves against the facing, here by twice the
			// unit speed, which is 6 pixels for speed 3.
			if (computerFacing == 6) {
				computerFighterY -= unitSpeed[computerFighter] * 2;
			} else if (computerFacing == 1) {
				computerFighterY += unitSpeed[computerFighter] * 2;
			} else if (computerFacing == 5) {
				computerFighterX -= unitSpeed[computerFighter] * 2;
			} else if (computerFacing == 2) {
				computerFighterX += unitSpeed[computerFighter] * 2;
			}

			// recompute the cell under the fighter
			computerFighterCol = pixelToCol(computerFighterX);
			computerFighterRow = pixelToRow(computerFighterY);
			computerTargetX = computerFighterX;
			computerTargetY = computerFighterY;

			// Reset the move
			computerStepX = 0;
			computerStepY = 0;

			// A new random target replaces the one that led into the obstacle.
			setAiMode(2, true);
		}
	}


	/**
	 * Starts a duel from the board move. It decides which piece fights as which fighter, lets type
	 * 16 copy its opponent, places both fighters and their bars, adds health bonuses from the
	 * square's shade and builds the three terrain frames. Any Throwable is swallowed, leaving the
	 * duel partly set up.
	 */
	private void setupRound() {

		try {
				
			// playerFighter and computerFighter still hold the previous duel's types here; the
			// energies are computed again at the end.
			playerEnergy = unitMaxEnergy[playerFighter] - startEnergyShortfall;
			computerEnergy = unitMaxEnergy[computerFighter] - startEnergyShortfall;

			playerAttacking = false;
			computerAttacking = false;

			// reset all the fields
			playerShotX  = -cellWidth;
			playerShotY = -cellWidth;
			computerShotX   = canvasWidth;
			computerShotY   = canvasWidth;    
			playerShotDx = 0;  
			playerShotDy = 0;  
			computerShotDx   = 0;    
			computerShotDy   = 0;

			// the piece owned by the opposing side becomes the second fighter
			if (pieceSide[movingPiece] == computerSide) 
			{
				computerFighter = movingPiece;
				computerHealth = movingPieceHealth;
				// The defender is read from the destination square, which still holds it.
				playerFighter = boardPieces[moveDestCol][moveDestRow];
				playerHealth = cellHealth[moveDestCol][moveDestRow];
			} 
			else 
			{
				playerFighter = movingPiece;
				playerHealth = movingPieceHealth;
				computerFighter = boardPieces[moveDestCol][moveDestRow];
				computerHealth = cellHealth[moveDestCol][moveDestRow];
			}

			// Kept so applyBattleResult can put the real type back on the board after type 16 has
			// fought as a copy.
			computerOriginalPiece = computerFighter;
			playerOriginalPiece = playerFighter;

			// piece 16 takes on its opponent's piece and health
			if (playerFighter == 16) 
			{	
				// Type 16 takes the opponent's type and health for this duel.
				playerFighter = computerFighter;
				playerHealth = computerHealth;
				playerIsShapeChanger = true;
				computerIsShapeChanger = false;
			}
			else if (computerFighter == 16)  
			{	
				computerFighter = playerFighter;
				computerHealth = playerHealth;
				computerIsShapeChanger = true;  
				playerIsShapeChanger = false;
			} 
			else 
			{
				computerIsShapeChanger = false;
				playerIsShapeChanger = false;
			}

			// place the fighters and the health bars by the second fighter's side
			if (pieceSide[computerFighter] == 0 && computerIsShapeChanger == false) 
			{
				// When the second fighter is a side-0 type that is not a copy, it starts at column
				// 1 facing right (5), and the first fighter starts at column 7 facing left.
				// Otherwise the two positions are swapped.
				computerHealthBarX = 38;
				playerHealthBarX = 111;
				playerIconX = canvasWidth - 44; 
				computerIconX = 32;

				computerFighterX = boardX + cellWidth;
				playerFighterX = boardX + cellWidth * 7;
				playerFighterY = computerFighterY = boardY + cellHeight * 4;

				computerFacing = 5;
				playerFacing = 2;
			}
			else 
			{
				computerHealthBarX = 111;
				playerHealthBarX = 38;
				playerIconX = 32;
				computerIconX = canvasWidth - 44;
				playerFighterX = boardX + cellWidth;
				computerFighterX = boardX + cellWidth * 7;
				playerFighterY = computerFighterY = boardY + cellHeight * 4;
				playerFacing = 5;
				computerFacing = 2;
			}

			// The AI target starts at its own position, so it does not move before its first
			// decision.
			computerTargetX = computerFighterX;
			computerTargetY = computerFighterY;

			// the square's board state shifts health between the fighters
			if (playerSide == 0) 
			{
				playerHealth += (squareShades[moveDestCol][moveDestRow] + 7) * 5;
				computerHealth += (7 - squareShades[moveDestCol][moveDestRow]) * 5;
			} 
			else 
			{
				computerHealth += (squareShades[moveDestCol][moveDestRow] + 7) * 5;
				playerHealth += (7 - squareShades[moveDestCol][moveDestRow]) * 5;
			}

			// a negative board state selects the second row of the tile sheet
			if (squareShades[moveDestCol][moveDestRow] < 0) 
			{
				terrainSheetOffsetY = cellHeight;
			}
			else
			{
				terrainSheetOffsetY = 0;
			}

			// Create a new terrain
			byte[][] newBoard = new byte[boardCols][boardRows];

			byte r;

			for (int col = 0; col < boardCols; col++) 
			{
				for (int row = 0; row < boardRows; row++) 
				{
					// Plain terrain 3 to 7 for every cell: a roll above 60 gives 3 (39 in 100),
					// 21..60 gives 4, 11..20 gives 5, 6..10 gives 6 and 0..5 gives 7. All are
					// passable, since blocking starts below 3.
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
					terrainFrame1[col][row] = newBoard[col][row];
					terrainFrame2[col][row] = newBoard[col][row];
					terrainFrame3[col][row] = newBoard[col][row];

					// inner cells may get obstacle terrain (0 to 2)
					if (col > 0 && col < boardCols - 1 && row > 0 && row < boardRows - 1) {
						
						// Blocking terrain 0 to 2 for about 9 in 100 inner cells per frame. Frame
						// 2 blocks only cells open in frame 1, and frame 3 only cells open in
						// both, so each cell blocks in at most one of the three frames.
						if ((r = (byte)(Math.abs(random.nextInt()) % 100)) <= 8 && r > 5) 
						{
							terrainFrame1[col][row] = 0;
						} 
						else if (r <= 5 && r > 2) 
						{
							terrainFrame1[col][row] = 1;
						} 
						else if (r <= 2) 
						{
							terrainFrame1[col][row] = 2;
						}
						// second frame
						if ((r = (byte)(Math.abs(random.nextInt()) % 100)) <= 8 && r > 5 && terrainFrame1[col][row] > 2) 
						{
							terrainFrame2[col][row] = 0;
						} 
						else if (r <= 5 && r > 2 && terrainFrame1[col][row] > 2) 
						{
							terrainFrame2[col][row] = 1;
						} 
						else if (r <= 2 && terrainFrame1[col][row] > 2) 
						{
							terrainFrame2[col][row] = 2;
						}
						// third frame
						if ((r = (byte)(Math.abs(random.nextInt()) % 100)) <= 8 && r > 5 && terrainFrame1[col][row] > 2 && terrainFrame2[col][row] > 2) 
						{
							terrainFrame3[col][row] = 0;
						} 
						else if (r <= 5 && r > 2 && terrainFrame1[col][row] > 2 && terrainFrame2[col][row] > 2) 
						{
							terrainFrame3[col][row] = 1;
						} 
						else if (r <= 2 && terrainFrame1[col][row] > 2 && terrainFrame2[col][row] > 2) 
						{
							terrainFrame3[col][row] = 2;
						}
					}

					// the cells [1][4] and [7][4] always get plain terrain (3 to 7)
					r = (byte)(Math.abs(random.nextInt()) % 5 + 3);
					// These are the fighters' start cells, columns 1 and 7 of row 4, as placed
					// above.
					terrainFrame1[1][4] = r;
					terrainFrame2[1][4] = r;
					terrainFrame3[1][4] = r;

					r = (byte)(Math.abs(random.nextInt()) % 5 + 3);
					terrainFrame3[7][4] = r;
					terrainFrame1[7][4] = r;
					terrainFrame2[7][4] = r;

					// show the first frame
					terrain = terrainFrame1;
				}
			}

			// Recomputed now that playerFighter and computerFighter hold the fighters chosen above.
			playerEnergy = unitMaxEnergy[playerFighter] - startEnergyShortfall;
			computerEnergy = unitMaxEnergy[computerFighter] - startEnergyShortfall;

			playerAttacking = false;
			computerAttacking = false;

		} catch (Throwable e) {}
		return;
	}

  /**
   * Applies one frame of hits in both directions. Area attackers (types 10 and 4) hurt by
   * distance, reach fighters (5 and 13) by the target's position along their attack facing, and
   * all others when their shot box overlaps the target. A hit adds flashing frames and removes the
   * shot, and health at zero marks the duel decided.
   */
  private static void resolveHits() 
  {
    int hitA = 0;
    int spare = 0;
    int spare2 =0;
    int distX, distY;
    
    // distance between the two fighters
    if(playerFighterX > computerFighterX)
    	distX = playerFighterX - computerFighterX;
    else
    	distX = computerFighterX - playerFighterX;
    if(playerFighterY > computerFighterY)
    	distY = playerFighterY - computerFighterY;
    else
    	distY = computerFighterY - playerFighterY;
    
    // hits by the first fighter on the second
    if (playerFighter == 10 || playerFighter == 4 || (computerFighter == 4 && computerAttacking))
    {
      if (computerFighter == 4 && computerAttacking)
      {
        // the second fighter's attack cancels the first fighter's shot
        playerShotX = -cellWidth;
        playerShotY = -cellHeight;
        playerShotDx = 0;
        playerShotDy = 0;
      }
      else if (playerAttacking && ((playerFighter == 4 && distX + distY < 32) || (playerFighter == 10 && distX + distY < 24)))
      {
        // close range attack deals a quarter of the attack value
        computerHealth = computerHealth - attackValues[playerFighter] / 4;
        hitA = 1;
      }
    }
    else if (playerFighter == 5 || playerFighter == 13)
    {
      // reach attack: the target must be within one and a half cells in the attack direction
      if (playerAttacking)
      {
        // Facings 13, 10, 9 and 14 are 8 plus right, left, up and down, set when the attack
        // starts. The target must lie up to 27 pixels ahead and within 9 pixels of that line.
        if (playerFacing == 13 && computerFighterX > playerFighterX && computerFighterX <= playerFighterX + 3 * cellWidth / 2 && computerFighterY >= playerFighterY  - cellHeight/2 && computerFighterY <= playerFighterY + cellHeight/2)
        {
          computerHealth = computerHealth - attackValues[playerFighter];
          hitA = 1;
        }
        else if (playerFacing == 10 && computerFighterX < playerFighterX && computerFighterX >= playerFighterX - 3 * cellWidth / 2 && computerFighterY >= playerFighterY  - cellHeight/2  && computerFighterY <= playerFighterY + cellHeight/2)
        {
          computerHealth = computerHealth - attackValues[playerFighter];
          hitA = 1;
        }
        else if(playerFacing == 9 && computerFighterY < playerFighterY && computerFighterY >= playerFighterY - 3 * cellHeight / 2 && computerFighterX >= playerFighterX - cellWidth/2 && computerFighterX <= playerFighterX + cellWidth/2)
        {
          computerHealth = computerHealth - attackValues[playerFighter];
          hitA = 1;
        }
        else if(playerFacing == 14 && computerFighterY > playerFighterY  && computerFighterY <= playerFighterY + 3 * cellHeight / 2 && computerFighterX >= playerFighterX - cellWidth/2 && computerFighterX <= playerFighterX + cellWidth/2)
        {
          computerHealth = computerHealth - attackValues[playerFighter];
          hitA = 1;
        }
      }
    }
    else if (computerFighterX > playerShotX - cellWidth/2 && computerFighterX < playerShotX + cellWidth/2 && computerFighterY > playerShotY - cellHeight/2 && computerFighterY < playerShotY + cellHeight/2)
    {
      // the first fighter's shot reached the second fighter
      computerHealth = computerHealth - attackValues[playerFighter];
      hitA = 1;
    }


    // If it did a hit
    if (hitA != 0)
    {
      if (playerFighter != 4 && playerFighter != 10)
      {
        // move the shot off the board
        playerShotX = -cellWidth;
        playerShotY = -cellHeight;
        playerShotDx = 0;
        playerShotDy = 0;

        // Hit flash: a shot or reach hit adds attack / 5 frames, so 70 gives 14. An area hit adds
        // attack / 20 on each frame it lands, so type 4's 50 gives 2.
        computerBarFlashFrames = computerBarFlashFrames + attackValues[playerFighter] / 5;
      }
      else
      {
        computerBarFlashFrames = computerBarFlashFrames + attackValues[playerFighter] / 20;
      }
    }


    // Reset the hitValue
    int hitB = 0;

    // hits by the second fighter on the first
    if (computerFighter == 10 || computerFighter == 4 || (playerFighter == 4 && playerAttacking))
    {
      if (playerFighter == 4 && playerAttacking)
      {
        // the first fighter's attack cancels the second fighter's shot
        computerShotX = canvasWidth + cellWidth;
        computerShotY = canvasHeight + cellHeight;
        computerShotDy = 0;
        computerShotDx = 0;
      }
      else if (computerAttacking && ((computerFighter == 4 && distX + distY < 32) || (computerFighter == 10 && distX + distY < 24)))
      {
        // close range attack deals a fifth of the attack value
        playerHealth = playerHealth - attackValues[computerFighter] / 5;
        hitB = 1;
      }

    }
    else if (computerFighter == 5 || computerFighter == 13)
    {
      // reach attack: the target must be within one and a half cells along a row or a column
      // and half a cell off it. The facing is not checked: on Hard the fighter steers on while it
      // strikes, and computerFacing takes the walking direction before the blow lands.
      if (computerAttacking && (distX <= 3 * cellWidth / 2 && distY <= cellHeight/2 || distY <= 3 * cellHeight / 2 && distX <= cellWidth/2))
      {
        playerHealth = playerHealth - attackValues[computerFighter];
        hitB = 1;
      }
    }
    else if (playerFighterX > computerShotX - cellWidth/2 && playerFighterX < computerShotX + cellWidth/2 && playerFighterY > computerShotY - cellHeight/2 && playerFighterY < computerShotY + cellHeight/2)
    {
      // the second fighter's shot reached the first fighter
      playerHealth = playerHealth - attackValues[computerFighter];
      hitB = 1;
    }


    // If it did a hit
    if (hitB != 0)
    {
      if (computerFighter != 4 && computerFighter != 10)
      {
        // move the shot off the board
        computerShotX = canvasWidth + cellWidth;
        computerShotY = canvasHeight + cellHeight;
        computerShotDy = 0;
        computerShotDx = 0;

        playerBarFlashFrames = playerBarFlashFrames + attackValues[computerFighter] / 5;
      }
      else
      {
        playerBarFlashFrames = playerBarFlashFrames + attackValues[computerFighter] / 20;
      }
    }

    // a fighter without health steps back
    if (playerHealth <= 0)
    {
      battleDecided = true;
      playerFighterX = playerFighterX - playerStepX;
      playerFighterY = playerFighterY - playerStepY;
    }

    if (computerHealth <= 0)
    {
      battleDecided = true;
      computerFighterX = computerFighterX - computerStepX;
      computerFighterY = computerFighterY - computerStepY;
    }

    // Settles the duel once nothing is in flight.
    applyBattleResult();
  }

  /**
   * Draws the duel's bottom bar: icons, energy bars, flashing health bars, health numbers and soft
   * key labels. While paused only the resume label is drawn.
   */
  private static void drawStatus( Graphics graphics) 
  {
    if (battlePaused)
    {
    	Archon.drawRightSoftLabel(graphics, 5);
    }
    else
    {
    	Archon.drawSprite(graphics, 0, playerIconX, 177);
    	Archon.drawSprite(graphics, 1, computerIconX, 177);
      graphics.setClip(0, 0, canvasWidth, canvasHeight);

      if (playerSide == 0) 
      {
        // Both bars go at x 68 and 101. Only their side order follows playerSide.
        drawEnergyBar(graphics, 68, 173, 5, 28, playerSide);
        drawEnergyBar(graphics, 101, 173, 5, 28, computerSide);
      }
      else
      {
        drawEnergyBar(graphics, 68, 173, 5, 28, computerSide);
        drawEnergyBar(graphics, 101, 173, 5, 28, playerSide);
      }
      // the bar flashes after a hit: drawn only on even frames
      if (playerBarFlashFrames % 2 == 0)
      {
        // Sprite 8 is the bar frame. The fill uses sprite 9 for side 0's fighter and 10 for side
        // 1's, chosen by playerSide.
        Archon.drawSprite( graphics, 8, playerHealthBarX, 173);
        if (playerSide == 0) 
        {
          // The bar is 23 px at full health, measured against maxHealthByType[12]. With 50 as the
          // maximum, health 25 gives 11 px drawn from y 193 up to 204.
          Archon.drawClippedSprite( graphics, 9, playerHealthBarX, 173, playerHealthBarX, 204 - playerHealth * 23 / maxHealthByType[12], 27, playerHealth * 23 / maxHealthByType[12]);
        }
        else
        {
          Archon.drawClippedSprite( graphics, 10, playerHealthBarX, 173, playerHealthBarX, 204 - playerHealth * 23 / maxHealthByType[12], 27, playerHealth * 23 / maxHealthByType[12]);
        }
      }

      if (computerBarFlashFrames % 2 == 0)
      {
        Archon.drawSprite(graphics, 8, computerHealthBarX, 173);
        if (playerSide == 0) 
        {
          Archon.drawClippedSprite(graphics, 10, computerHealthBarX, 173, computerHealthBarX, 204 - computerHealth * 23 / maxHealthByType[12], 27, computerHealth * 23 / maxHealthByType[12]);
        } 
        else 
        {
          Archon.drawClippedSprite(graphics, 9, computerHealthBarX, 173, computerHealthBarX, 204 - computerHealth * 23 / maxHealthByType[12], 27, computerHealth * 23 / maxHealthByType[12]);
        }
      }

      // Each drawn frame uses up one flash frame, so the bars blink on alternate frames until the
      // count runs out.
      if (playerBarFlashFrames > 0)
      {
        playerBarFlashFrames--;
      }

      if (computerBarFlashFrames > 0) 
      {
        computerBarFlashFrames--;
      }

      // health values as text, never below zero
      Archon.tinyFont.drawCenteredString(graphics, Integer.toString(Math.max(0, playerHealth)), playerHealthBarX, 182, 30, 30);
      Archon.tinyFont.drawCenteredString(graphics, Integer.toString(Math.max(0, computerHealth)), computerHealthBarX, 182, 30, 30);

      graphics.setClip(0, 0, canvasWidth, canvasHeight);
      // Labels 6 and 4 show in a live duel, label 5 while paused, and none during the battle end
      // (677).
      if (actionState != 677)
      {
      	if (!battlePaused)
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
   * Paints the battle screen: the terrain (or a gray panel while the battle is paused),
   * the status bar, both fighters and their shots, and moves the fighters and shots.
   */
  private static void drawPlayfield( Graphics graphics) 
  {

    try 
    {
      if (!battlePaused) 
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
            // Terrain values pick columns of the tile sheet, and terrainSheetOffsetY picks the row. With
            // terrain 4 and 18 px cells, the sheet is drawn 72 px left so the clip shows that
            // tile. Anchor 20 is TOP | LEFT.
            graphics.drawImage(tileSheet, posXX - terrain[col][row] * cellWidth, posYY - terrainSheetOffsetY, 20);
          }
        }
      }
      else if (actionState != 677)
      {
        // Paused: a gray panel with text 99 replaces the terrain, with a frame that fades in from
        // gray 125.
        graphics.setColor(125, 125, 125);
        graphics.fillRect(boardX, boardY, boardRight - boardX, boardBottom - boardY);

        Archon.smallFont.drawCenteredTextById(graphics, 99, boardX, boardY, boardRight - boardX, boardBottom - boardY);
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        
        if (pauseFrameGray  < 200) 
        {
          // fade in the frame
          pauseFrameGray  += 3;
        }

        graphics.setColor(pauseFrameGray, pauseFrameGray, pauseFrameGray);

        graphics.drawRect(38, 75, canvasWidth - 76, 25);
      }

      // Draw the status messages
      drawStatus( graphics);

      if (!battlePaused)
      {
        // update the fighters' positions
        playerFighterX = playerFighterX + playerStepX;
        playerFighterY = playerFighterY + playerStepY;
        computerFighterX = computerFighterX + computerStepX;
        computerFighterY = computerFighterY + computerStepY;

        // keep the fighters on the board
        if (computerFighterX < boardX)
        {
          computerFighterX = boardX;
        }

        if (computerFighterX > boardRight - cellWidth) 
        {
          computerFighterX = boardRight - cellWidth;
        }

        if (computerFighterY < boardY)
        {
          computerFighterY = boardY;
        }

        if (computerFighterY > boardBottom - cellHeight) 
        {
          computerFighterY = boardBottom - cellHeight;
        }

        if (playerFighterX < boardX) 
        {
          playerFighterX = boardX;
        }

        if (playerFighterX > boardRight - cellWidth) 
        {
          playerFighterX = boardRight - cellWidth;
        }

        if (playerFighterY < boardY)
        {
          playerFighterY = boardY;
        }

        if (playerFighterY > boardBottom - cellHeight) 
        {
          playerFighterY = boardBottom - cellHeight;
        }
      }

      // the lower fighter is drawn last
      if (battlePaused)
      {
        // Paused frames draw both fighters in the current animation frame, the lower one last.
        if (computerFighterY >= playerFighterY)
        {
          drawTile( graphics, playerFighter, playerFighterX, playerFighterY, playerFacing, drawMode);
          drawTile( graphics, computerFighter, computerFighterX, computerFighterY, computerFacing, drawMode);
        }
        else
        {
          drawTile( graphics, computerFighter, computerFighterX, computerFighterY, computerFacing, drawMode);
          drawTile( graphics, playerFighter, playerFighterX, playerFighterY, playerFacing, drawMode);
        }
      }
      else
      {
        if (computerFighterY >= playerFighterY)
        {
          // Frame 1 (standing) when the fighter has no step, except for type-1 movers, which
          // always animate. The battle end (677) also uses the standing frame.
          if ((playerStepX == 0 && playerStepY == 0 && moveType[playerFighter] != 1) || actionState == 677)
          {
            drawTile( graphics, playerFighter, playerFighterX, playerFighterY, playerFacing, 1);
          }
          else
          {
            drawTile( graphics, playerFighter, playerFighterX, playerFighterY, playerFacing, drawMode);
          }

          // The second fighter's stillness comes from computerStuck instead of its step.
          if ((computerStuck && moveType[computerFighter] != 1) || actionState == 677)
          {
            drawTile( graphics, computerFighter, computerFighterX, computerFighterY, computerFacing, 1);
          }
          else
          {
            drawTile( graphics, computerFighter, computerFighterX, computerFighterY, computerFacing, drawMode);
          }
        }
        else
        {
          if ((computerStuck && moveType[computerFighter] != 1) || actionState == 677)
          {
            drawTile( graphics, computerFighter, computerFighterX, computerFighterY, computerFacing, 1);
          }
          else
          {
            drawTile( graphics, computerFighter, computerFighterX, computerFighterY, computerFacing, drawMode);
          }

          if ((playerStepX == 0 && playerStepY == 0 && moveType[playerFighter] != 1) || actionState == 677)
          {
            drawTile( graphics, playerFighter, playerFighterX, playerFighterY, playerFacing, 1);
          }
          else
          {
            drawTile( graphics, playerFighter, playerFighterX, playerFighterY, playerFacing, drawMode);
          }
        }
      }

      // draw the shots
      if (battlePaused) 
      {
        // While paused, shots are drawn where they are without moving.
        if (playerFighter != 10 && playerFighter != 4)
        {
          drawAttack( graphics, playerFighter, playerShotX, playerShotY, false);
        }
        else if (playerAttacking)
        {
          drawAttack( graphics, playerFighter, playerFighterX, playerFighterY, false);
        }

        if (computerFighter != 10 && computerFighter != 4)
        {
          drawAttack( graphics, computerFighter, computerShotX, computerShotY, true);
        }
        else if (computerAttacking)
        {
          drawAttack( graphics, computerFighter, computerFighterX, computerFighterY, true);
        }
      }
      else
      {

        // Hits are resolved only while the duel is live.
        if (actionState == 20)
        {
          resolveHits();
        }

        // end the attack, or turn the attack direction back into a move direction
        if (playerAttacking && playerFighter != 10 && playerFighter != 4)
        {
          playerAttacking = false;
        }
        else if (playerFacing == 13 || playerFacing == 10 || playerFacing == 9 || playerFacing == 14)
        {
          // Attack facings revert: 13 to 5, 10 to 2, 9 to 1, 14 to 6.
          playerFacing = playerFacing - 8;
        }


        if (computerAttacking && computerFighter != 10 && computerFighter != 4)
        {
          computerAttacking = false;
        }
        else if (computerFacing == 13 || computerFacing == 10 || computerFacing == 9 || computerFacing == 14)
        {
          computerFacing = computerFacing - 8;
        }

        // remove shots that left the board
        if (playerShotX > boardX + (boardCols - 1) * cellWidth || playerShotX < boardX || playerShotY - 1 > boardY + (boardRows - 1) * cellWidth || playerShotY < boardY)
        {
          playerShotX = playerShotY = -cellWidth;
          playerShotDy = 0;
          playerShotDx = 0;
        }

        if (computerShotX > boardX + (boardCols - 1) * cellWidth || computerShotX < boardX || computerShotY > boardY + (boardRows - 1) * cellWidth || computerShotY < boardY)
        {
          // The second fighter's shot is parked beyond the right edge at canvasWidth + cellWidth
          // instead.
          computerShotX = computerShotY = canvasWidth + cellWidth;
          computerShotDy = 0;    
          computerShotDx = 0;
        }

        // first fighter's attack
        if (playerFighter == 10 || playerFighter == 4)
        {
          // The counter rises every frame. After an attack starts at 0 it is drawn on the next
          // five frames and ends on the sixth.
          playerAttackFrames++;
          if (playerAttackFrames > 5)
          {
            playerAttackFrames = 0;
            playerAttacking = false;
          }
          else if (playerAttacking)
          {
            drawAttack( graphics, playerFighter, playerFighterX, playerFighterY, false);
          }
        }
        else
        {
          // move the shot
          playerShotX = playerShotX + playerShotDx;
          playerShotY = playerShotY + playerShotDy;

          drawAttack( graphics, playerFighter, playerShotX, playerShotY, false);
        }

        // second fighter's attack
        if (computerFighter == 10 || computerFighter == 4)
        {
          computerAttackFrames++;
          if (computerAttackFrames > 5)
          {
            computerAttackFrames = 0;
            computerAttacking = false;
          }
          else
          {
            if (computerAttacking)
            {
              drawAttack( graphics, computerFighter, computerFighterX, computerFighterY, true);
            }
          }
        }
        else
        {
          computerShotX = computerShotX + computerShotDx;
          computerShotY = computerShotY + computerShotDy;

          drawAttack( graphics, computerFighter, computerShotX, computerShotY, true);
        }
      }
    } catch (Throwable e) {}
    return;
  }

  /**
   * Whether the cell is one of the five cells listed in powerPointCols and powerPointRows.
   */
  private static boolean isPowerPoint(int col, int row) 
  {
    for (int startCell = 0; startCell < 5; startCell++) 
    {
      if (col == powerPointCols[startCell] && row == powerPointRows[startCell]) 
      {
        return true;
      }
    }

    return false;
  }

  
  /**
   * Evaluates the win/lose/draw conditions after a move and sets
   * playerWon, playerLost or gameDrawn.
   *
   * @param side the side that just moved
   */
  private static void checkWinner(int side) 
  {
    int countSide = 0, countOpp = 0;
    int col, row;
    
    // count the pieces of each side, leaving out the imprisoned cells
    for (col = 0; col < 9; col++) 
    {
      for (row = 0; row < 9; row++) 
      {
        // The first pass leaves out the imprisoned cell of the player's side and the one of
        // the computer's side. Pieces there still count only for the all-gone test through
        // animating2 and inBattle.
        if( pieceSide[boardPieces[col][row]] == playerSide && (imprisonedPlayerCol != col || imprisonedPlayerRow != row))
        {
          countSide++;
        }
        else if( pieceSide[boardPieces[col][row]] == computerSide && (imprisonedComputerCol != col || imprisonedComputerRow != row))
        {
          countOpp++;
        }
      }
    }


    // The moving piece is off the board while it animates, so one extra piece is counted for the
    // computer's side.
    if (moveAnimating)
    {
      countOpp++;
    }

    // During a duel one piece is added to each side.
    if (inBattle)
    {
      countOpp++;
      countSide++;
    }

    
    // one side has no pieces left
    if (countOpp < 1 && countSide > 0 && side != computerSide)
    {
      playerWon = true;
      playerLost = false;
      return;
    }
    else if (countSide < 1 && countOpp > 0 && side != playerSide)
    {
      playerLost = true;
      playerWon = false;
      return;
    }


    // add the pieces on the imprisoned cells
    for (col = 0; col < 9; col++) 
    {
      for (row = 0; row < 9; row++) 
      {
        if(pieceSide[boardPieces[col][row]] == playerSide && imprisonedPlayerCol == col && imprisonedPlayerRow == row)
        {
          countSide++;
        }
        else if (pieceSide[boardPieces[col][row]] == computerSide && imprisonedComputerCol == col && imprisonedComputerRow == row)
        {
          countOpp++;
        }
      }
    }

    // Once both sides are under five pieces, a countdown text shows drawCountdown, and the game is
    // drawn when it runs out or both sides are empty.
    if ((countSide < 5 && countOpp < 5) )
    {
      setInfoText(StringTable.getString(76)+ drawCountdown + StringTable.getString(77));
      drawCountdownActive = true;
    }

    // The game is drawn when the countdown has run out or no piece of either side remains.
    if((drawCountdownActive && drawCountdown < 1) || (countSide < 1 && countOpp < 1) )
    {
      playerLost = false;
      playerWon = false;
      gameDrawn = true;
      return;
    }


    // a side holding all five listed cells wins
    int countSideCells = 0;
    int countOppCells = 0;
    for (int k = 0; k < powerPointCols.length; k++) 
    {
      if (pieceSide[boardPieces[powerPointCols[k]][powerPointRows[k]]] == playerSide) 
      {
        countSideCells++;
      } 
      else if (pieceSide[boardPieces[powerPointCols[k]][powerPointRows[k]]] == computerSide) 
      {
        countOppCells++;
      }
    }
    // Holding all five power points wins. The one-second sleep blocks the calling thread before
    // returning.
    if (countSideCells == 5) 
    {
      playerWon = true;
      playerLost = false;
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {}
      return;
    }
    else if (countOppCells == 5) 
    {
      playerLost = true;
      playerWon = false;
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
    // Side 0 draws the cursor in yellow and side 1 in magenta. While useBrightColor is set the
    // colour darkens by 25 per drawMode step, down to 180 at step 3.
    if (playerSide == 0) 
    {
      if (useBrightColor)
      {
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
    cursorPixel = Archon.stepRectToward( cursorPixel[0], cursorPixel[1], cellWidth, cellHeight, cursorCol * cellWidth, cursorCellRow * cellHeight, cellWidth, cellHeight, selectorSpeed);

    // Back on its cell, the slide speed returns to 5 after a fast jump.
    if (cursorPixel[0] == cursorCol * cellWidth && cursorPixel[1] == cursorCellRow * cellHeight) 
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
   * Chooses and draws the two info lines and the side icon under the board. A stored message comes
   * first. Otherwise the text follows the spell mode, the hovered piece, an empty cell or the held
   * piece, and on the computer's turn a status text may replace it.
   */
  private static void drawInfoBar(Graphics graphics)
  {
    if ((playerLost) || (playerWon) || (gameDrawn)) {
      return;
    }
    // The cursor is drawn only while the player can act.
    if ((playerTurn) && (actionState == 20) && (!pieceHeld) && (!moveAnimating)) {
      drawCursor(graphics);
    }
    // Clip to the info area below the board.
    graphics.setClip(0, 172, 176, 36);
    if (message.length() != 0)
    {
      // While a message is set, a spell mode changes only the second line, to that mode's hint.
      showLine(message.toString());
      if ((teleportMode) || (healMode) || (imprisonMode) || (exchangeMode) || (summonMode) || (reviveMode))
      {
        if (teleportMode) {
          setSubtitleById(69);
        } else if (exchangeMode) {
          setSubtitleById(70);
        } else if (healMode) {
          setSubtitleById(71);
        } else if (imprisonMode) {
          setSubtitleById(72);
        } else if (summonMode) {
          setSubtitleById(74);
        } else if (reviveMode) {
          setSubtitleById(75);
        }
      }
    }
    else
    {
      int i;
      if ((teleportMode) || (healMode) || (imprisonMode) || (exchangeMode) || (summonMode) || (reviveMode))
      {
        // Spell modes name the hovered piece, then set the mode's hint as the second line. For
        // some wrong targets they also replace the first line with a warning.
        if (boardPieces[cursorCol][cursorCellRow] != 20)
        {
          if (pieceSide[boardPieces[cursorCol][cursorCellRow]] != playerSide) {
            showLine(enemyPieceNames[boardPieces[cursorCol][cursorCellRow]]);
          } else {
            showMessageById(StringTable.typeNameIds[boardPieces[cursorCol][cursorCellRow]]);
          }
        }
        if (teleportMode)
        {
          setSubtitleById(69);
          if (pieceHeld) {
            showMessageById(109);
          } else if (pieceSide[boardPieces[cursorCol][cursorCellRow]] != playerSide) {
            showMessageById(110);
          }
        }
        else if (exchangeMode)
        {
          setSubtitleById(70);
          if (boardPieces[cursorCol][cursorCellRow] == 20) {
            showMessageById(115);
          }
        }
        else if (healMode)
        {
          setSubtitleById(71);
          if (pieceSide[boardPieces[cursorCol][cursorCellRow]] != playerSide) {
            showMessageById(110);
          }
        }
        else if (imprisonMode)
        {
          setSubtitleById(72);
          if (pieceSide[boardPieces[cursorCol][cursorCellRow]] != computerSide) {
            showMessageById(113);
          }
        }
        else if (summonMode)
        {
          setSubtitleById(74);
          if (pieceSide[boardPieces[cursorCol][cursorCellRow]] != computerSide) {
            showMessageById(113);
          }
        }
        else if (reviveMode)
        {
          setSubtitleById(75);
          if (boardPieces[cursorCol][cursorCellRow] != 20) {
            showMessageById(116);
          } else {
            showMessageById(118);
          }
        }
        if (boardPieces[cursorCol][cursorCellRow] != 20) {
          drawLifeInfo(graphics, pieceSide[boardPieces[cursorCol][cursorCellRow]]);
        }
      }
      else if ((playerTurn) && (!pieceHeld) && (boardPieces[cursorCol][cursorCellRow] != 20))
      {
        // Plain hover on the player's idle turn: the piece's name, its health and either its move
        // text or, on an imprisoned cell, text 73.
        if (pieceSide[boardPieces[cursorCol][cursorCellRow]] != playerSide)
        {
          showLine(enemyPieceNames[boardPieces[cursorCol][cursorCellRow]]);
          drawLifeInfo(graphics, pieceSide[boardPieces[cursorCol][cursorCellRow]]);
        }
        else
        {
          showMessageById(StringTable.typeNameIds[boardPieces[cursorCol][cursorCellRow]]);
          drawLifeInfo(graphics, pieceSide[boardPieces[cursorCol][cursorCellRow]]);
        }
        // On an imprisoned cell the subtitle is always text 73 instead of the piece's info
        // text.
        if (((imprisonedComputerCol == cursorCol) && (imprisonedComputerRow == cursorCellRow)) || ((imprisonedPlayerCol == cursorCol) && (imprisonedPlayerRow == cursorCellRow)))
        {
          setSubtitleById(73);
        }
        else
        {
          i = StringTable.infoBarMoveIds[boardPieces[cursorCol][cursorCellRow]];
          setSubtitleById(i);
        }
      }
      else if ((playerTurn) && (!pieceHeld) && (boardPieces[cursorCol][cursorCellRow] == 20))
      {
        // Empty cells show the power-point text, or, while the player's leader is alive and free,
        // a text for the player's side. infoLine2Spaced then selects the condensed font.
        if (isPowerPoint(cursorCol, cursorCellRow))
        {
          showMessageById(101);
          setSubtitleById(102);
        }
        else if ((playerLeaderCol > -1) && (playerLeaderRow > -1) && ((imprisonedPlayerCol != playerLeaderCol) || (imprisonedPlayerRow != playerLeaderRow)))
        {
          if (playerSide == 0)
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
        infoLine2Spaced = true;
      }
      else if ((pieceHeld) && (!moveAnimating))
      {
        // While a piece is held, the hovered piece is described in the same way as on a plain
        // hover.
        if (boardPieces[cursorCol][cursorCellRow] != 20)
        {
          if (pieceSide[boardPieces[cursorCol][cursorCellRow]] == playerSide) {
            showMessageById(StringTable.typeNameIds[boardPieces[cursorCol][cursorCellRow]]);
          } else {
            showLine(enemyPieceNames[boardPieces[cursorCol][cursorCellRow]]);
          }
          i = StringTable.infoBarMoveIds[boardPieces[cursorCol][cursorCellRow]];
          setSubtitleById(i);
          drawLifeInfo(graphics, pieceSide[boardPieces[cursorCol][cursorCellRow]]);
        }
        else
        {
          setSubtitleById(0);
          showMessageById(0);
        }
      }
    }
    // Text is drawn only once the cursor frame has settled on its cell, as in drawLifeInfo.
    if ((actionState == 20) && (playerTurn) && (cursorCol * cellHeight == cursorPixel[0]) && (cursorCellRow * cellHeight == cursorPixel[1]))
    {
      // infoLine2Spaced selects the spaced font for the second line; it is set by wrapping or by the
      // empty-cell branch, and is reset after every draw.
      if (infoLine2Spaced)
      {
        Archon.tinyFontCondensed.drawCenteredString(graphics, infoLine1.toString(), 0, 178, canvasWidth, 0);
        Archon.tinyFontCondensed.drawCenteredString(graphics, infoLine2.toString(), 0, 188, canvasWidth, 0);
      }
      else
      {
        Archon.tinyFontCondensed.drawCenteredString(graphics, infoLine1.toString(), 0, 178, canvasWidth, 0);
        Archon.tinyFont.drawCenteredString(graphics, infoLine2.toString(), 0, 188, canvasWidth, 0);
      }
      infoLine2Spaced = false;
    }
    if (playerTurn)
    {
      // Side icon: sprite 0 on the player's turn and sprite 1 on the computer's, drawn at the
      // side-0 edge (x 21) or the side-1 edge (x 146).
      if (playerSide == 0) {
        Archon.drawSprite(graphics, 0, 21, 173);
      } else {
        Archon.drawSprite(graphics, 0, 146, 173);
      }
    }
    else
    {
      if (playerSide != 0) {
        Archon.drawSprite(graphics, 1, 21, 173);
      } else {
        Archon.drawSprite(graphics, 1, 146, 173);
      }
      // States 0 to 6 and a pending notice each pick a status text, shown only when planMoveActive is
      // set.
      if ((((actionState > -1) && (actionState < 7)) || (summonNoticePending)) && (planMoveActive))
      {
        if (summonNoticePending) {
          showMessageById(62);
        } else if (actionState == 5) {
          showMessageById(67);
        } else if (actionState == 2) {
          showMessageById(63);
        } else if (actionState == 3) {
          showMessageById(68);
        } else if (actionState == 4) {
          showMessageById(64);
        } else if (actionState == 1) {
          showMessageById(65);
        } else if (actionState == 0) {
          showMessageById(66);
        }
        setSubtitleById(0);

        // Computer status line, drawn in the regular tiny font at y 179.
        Archon.tinyFont.drawCenteredString(graphics, infoLine1.toString(), 0, 179, canvasWidth, 0);
      }
    }
    graphics.setClip(0, 0, canvasWidth, canvasHeight);
  }

  /**
   * Shows string messageTextId in the first line through showLine.
   */
  private static void showMessageById(int messageTextId)
  {
    showLine(StringTable.getString(messageTextId));
  }

  /**
   * Only the first line is set here, plus the second when wrapping gives more than two lines.
   * infoLine1 is emptied before the try, so if wrapping throws, or gives fewer than two lines, it
   * stays empty.
   */
  private static void showLine(String lineText)
  {
    Archon.redrawBottom = true;
    infoLine1.delete(0, 64);
    try
    {
      // wraps the text; the lines after the first go to infoLine1 and infoLine2
      Archon.tinyFontCondensed.wrapText(lineText, MenuScreen.wrapWidth);
      infoLine1.append(Archon.tinyFontCondensed.lines.elementAt(1));
      if (Archon.tinyFontCondensed.lines.size() > 2)
      {
        infoLine2.delete(0, 64);
        infoLine2.append(Archon.tinyFontCondensed.lines.elementAt(2));
        infoLine2Spaced = true;
      }
    }
    catch (Exception localException) {}
  }

  /**
   * Replaces the second line with string subtitleTextId and marks the bottom area for redraw.
   */
  private static void setSubtitleById(int subtitleTextId)
  {
    String str = StringTable.getString(subtitleTextId);
    Archon.redrawBottom = true;
    infoLine2.delete(0, 64);
    infoLine2.append(str);
  }

  /**
   * Sets the persistent message to string infoTextId, on the player's turn only.
   */
  static void showTextById(int infoTextId)
  {
    setInfoText(StringTable.getString(infoTextId));
  }

  /**
   * Ignored on the computer's turn, so computer moves leave no message behind; it also resets the
   * subtitle.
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
   * Redraws the pieces on dirty cells and frames the imprisoned cells. With useBrightColor
   * off, the frame colour fades with drawMode: for example, drawMode 3 gives (222, 0, 92).
   */
  private static void drawBoardPieces(Graphics graphics)
  {
    int i;
    int j;
    if (useBrightColor) {
      graphics.setColor(255, 0, 125);
    } else {
      graphics.setColor(255 - 11 * drawMode, 0, 125 - 11 * drawMode);
    }
    for (i = 0; i < 9; i++) {
      for (j = 0; j < 9; j++) {
        if (dirtyCells[i][j])
        {
          int cellX = boardX + i * cellWidth;
          int cellY = boardY + j * cellHeight;
          // Side-0 types (below 10) use the unmirrored facing and the others the mirrored one,
          // both in standing frame 1.
          if (boardPieces[i][j] < 10) {
            drawTile(graphics, boardPieces[i][j], cellX, cellY, 5, 1);
          } else {
            drawTile(graphics, boardPieces[i][j], cellX, cellY, 2, 1);
          }
          // Imprisoned cells get an outline with a thin inner bar, except under help, away from
          // the board and during the imprison animation (state 0).
          if ((!helpOpen) && (boardActive) && (((i == imprisonedPlayerCol) && (j == imprisonedPlayerRow)) || ((i == imprisonedComputerCol) && (j == imprisonedComputerRow))) && (actionState != 0))
          {
            graphics.drawRect(cellX + 1, cellY + 1, cellWidth - 3, cellHeight - 3);
            graphics.drawRect(cellX + 6, cellY + 1, 5, cellHeight - 3);
          }
          // Cursor and imprisoned cells stay dirty, so they are repainted every frame.
          if (((i != cursorCol) || (j != cursorCellRow)) && ((i != imprisonedPlayerCol) || (j != imprisonedPlayerRow)) && ((i != imprisonedComputerCol) || (j != imprisonedComputerRow))) {
            dirtyCells[i][j] = false;
          }
        }
      }
    }
    graphics.setClip(0, 0, canvasWidth, canvasHeight);
  }

  /**
   * Draws one piece type at a pixel position. drawType picks the frame row and mirroring: 5 and 2
   * use row 0 unmirrored and mirrored, 1 uses row 1, 6 row 2, and 9, 10, 13 and 14 are attack
   * poses. drawStyle picks the frame column. Types outside 0..19 draw nothing, and types 9 and 19
   * come from the tile sheet instead of a sprite.
   */
  static void drawTile(Graphics graphics, int pieceType, int xOff, int yOff, int drawType, int drawStyle)
  {
    try
    {
      if ((pieceType < 0) || (pieceType > 19)) {
        return;
      }
      // Clip to one cell, shortened by spriteHeight during grow and sink animations and cut at the
      // right canvas edge.
      graphics.setClip(xOff, yOff, Math.min(cellWidth, canvasWidth - xOff), spriteHeight);
      int i = 0;
      int j = 0;
      // Style 3 is shown as frame 1.
      if (drawStyle == 3) {
        drawStyle = 1;
      }
      // In states 2 and 4 every piece is forced into its standing frame: unmirrored for ids below
      // 10, mirrored otherwise.
      if ((actionState == 2) || (actionState == 4))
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
        // The mirrored image has its columns reversed, so frame drawStyle is counted back from
        // column 2: style 0 is found 36 pixels in, style 2 at 0.
        i = cellWidth * 2 - drawStyle * cellWidth;
        j = 0;
        break;
      case 9:
        drawStyle = 1;
        // Attack poses use a larger 27 by 22 clip with a fixed sheet position; the left-facing
        // pose (10) is shifted 9 pixels left.
        graphics.setClip(xOff - 5, yOff - 4, Math.min(27, canvasWidth - xOff), 22);
        i = 32;
        j = 80;
        break;
      case 14:
        drawStyle = 1;
        graphics.setClip(xOff - 5, yOff - 4, Math.min(27, canvasWidth - xOff), 22);
        i = 32;
        j = 102;
        break;
      case 10:
        drawStyle = 1;
        graphics.setClip(xOff - 9, yOff - 4, Math.min(27, canvasWidth - xOff), 22);
        i = 9;
        j = 58;
        break;
      case 13:
        drawStyle = 1;
        graphics.setClip(xOff, yOff - 4, Math.min(27, canvasWidth - xOff), 22);
        i = 27;
        j = 58;
      }
      switch (pieceType)
      {
      // Type 9 comes from tile-sheet column 9 at row drawStyle, and type 19 from columns 5 to 7 of
      // row 2.
      case 9:
        k = drawStyle * cellHeight;
        graphics.drawImage(tileSheet, xOff - 9 * cellWidth, yOff - k, 20);
        return;
      case 19:
        k = 5 + drawStyle;
        graphics.drawImage(tileSheet, xOff - k * cellWidth, yOff - cellHeight * 2, 20);
        return;
      }
      Sprite localSprite = sprites[pieceType];
      // Mirroring is set for drawTypes 2 and 10 and removed for 5 and 13; other types keep the
      // sprite's current transform. Transform 2 is Sprite.TRANS_MIRROR and 0 is TRANS_NONE.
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
      // Pieces never draw outside the 162-pixel board.
      graphics.clipRect(boardX, boardY, 162, 162);
      localSprite.setPosition(xOff - i, yOff - j);

      localSprite.paint(graphics);
    }
    catch (Throwable localThrowable) {}
  }

  /**
   * Paints the overlay image of piece attackPiece at a pixel position, clipped to the cell and to
   * the board; ids 5 and 13 have none.
   */
  private static void drawAttack(Graphics graphics, int attackPiece, int attackX, int attackY, boolean byComputer)
  {
    try
    {
      if ((attackPiece == 5) || (attackPiece == 13)) {
        return;
      }
      Image localImage = images[attackPiece];
      int i = 0;
      int j = 0;

      // Clip to one cell at the given position, cut at the board's right and bottom edges.
      graphics.setClip(Math.max(attackX, boardX), Math.max(attackY, boardY), Math.min(cellWidth, boardRight - attackX), Math.min(cellHeight, boardBottom - attackY));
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
        // The boolean chooses the computerShotDx/computerShotDy direction over playerShotDx/playerShotDy. The vertical
        // component is tested first, so the horizontal one matters only when the vertical is zero.
        if (byComputer)
        {
          k = computerShotDx;
          m = computerShotDy;
        }
        else
        {
          k = playerShotDx;
          m = playerShotDy;
        }
        n = 0;
        i5 = 0;
        // Shot frames in the piece image: right at x 5, row 129; left at x 5, row 120 with a 20 by
        // 9 clip; down at x 25 and up at x 39, both at row 120.
        if (k > 0)
        {
          n = 5;
          i5 = 129;
        }
        else if (k < 0)
        {
          n = 5;
          i5 = 120;
          graphics.setClip(Math.max(attackX, boardX), Math.max(attackY, boardY), Math.min(20, boardRight - attackX), Math.min(9, boardBottom - attackY));
        }
        else if (m > 0)
        {
          n = 25;
          i5 = 120;
        }
        else
        {
          n = 24 + 15;
          i5 = 120;
        }
        graphics.drawImage(localImage, attackX - n, attackY - i5, 20);
        break;
      default:
        // Other shooters show a single frame at (18, 120).
        graphics.drawImage(localImage, attackX - 18, attackY - 120, 20);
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
            int i3 = attackX > i1 ? attackX - i1 : i1 - attackX;
            i4 = attackY > i2 ? attackY - i2 : i2 - attackY;
            if (i3 + i4 < n)
            {
              graphics.setClip(Math.max(i1, boardX), Math.max(i2, boardY), Math.min(cellWidth, boardRight - i1), Math.min(cellHeight, boardBottom - i2));
              graphics.drawImage(localImage, i1 - 18, i2 - 120, 20);
            }
          }
        }
      }
      graphics.setClip(0, 0, canvasWidth, canvasHeight);
    }
    catch (Throwable localThrowable) {}
  }

  /**
   * Repaints the floor of every dirty cell, then the power-point markers. Cells that are empty are
   * cleaned here; occupied ones stay dirty for drawBoardPieces.
   */
  private static void drawBoard(Graphics graphics)
  {
    // While the cursor slides, the 3 by 3 cells around its current position are marked dirty so
    // its old position gets painted over.
    if ((cursorCol * cellHeight != cursorPixel[0]) || (cursorCellRow * cellHeight != cursorPixel[1]))
    {
      int k;
      int m;
      int i = pixelToCol(boardX + cursorPixel[0]);
      int j = pixelToRow(boardY + cursorPixel[1]);
      for (k = Math.max(0, i - 1); k < Math.min(9, i + 2); k++) {
        for (m = Math.max(0, j - 1); m < Math.min(9, j + 2); m++) {
          dirtyCells[k][m] = true;
        }
      }
    }
    for (int i = 0; i < 9; i++) {
      for (int j = 0; j < 9; j++) {
        if (dirtyCells[i][j])
        {
          int k = boardX + i * cellWidth;
          int m = boardY + j * cellHeight;
          drawSquareShade(graphics, squareShades[i][j], k, m);
          if (boardPieces[i][j] == 20) {
            dirtyCells[i][j] = false;
          }
        }
      }
    }
    drawPowerPoints(graphics);
  }

  /**
   * Draws all five markers. Occupied power points are marked dirty, so their piece is redrawn over
   * the marker in the same frame.
   */
  private static void drawPowerPoints(Graphics graphics)
  {
    int i;
    int j;
    int k;
    int m;
    i = drawMode;
    // drawMode 0, 1, 2, 3 becomes marker frame 0, 1, 2, 1.
    if (drawMode == 3) {
      i = 1;
    }
    int n = i * cellWidth;
    // powerPointCols and powerPointRows are parallel; powerPointRows must be at least as long as powerPointCols. Markers come
    // from tile column 9 (x 162).
    for (j = 0; j < powerPointCols.length; j++)
    {
      k = boardX + powerPointCols[j] * cellWidth;
      m = boardY + powerPointRows[j] * cellHeight;

      graphics.setClip(k, m, cellWidth, cellHeight);
      graphics.drawImage(tileSheet, k - 162, m - n, 20);
      if (boardPieces[powerPointCols[j]][powerPointRows[j]] != 20) {
        dirtyCells[powerPointCols[j]][powerPointRows[j]] = true;
      }
    }

    graphics.setClip(0, 0, canvasWidth, canvasHeight);
  }

  /**
   * Draws one marker, clipped to spriteHeight, for the animation helpers.
   */
  private static void drawPowerPoint(Graphics graphics, int powerPointIndex)
  {
    int i = drawMode;
    if (drawMode == 3) {
      i = 1;
    }
    int j = i * cellWidth;
    int k = boardX + powerPointCols[powerPointIndex] * cellWidth;
    int m = boardY + powerPointRows[powerPointIndex] * cellHeight;
    graphics.setClip(k, m, cellWidth, spriteHeight);
    graphics.drawImage(tileSheet, k - 162, m - j, 20);
    graphics.setClip(0, 0, canvasWidth, canvasHeight);
  }

  /**
   * Maps a squareShades value from -7 to 7 to a floor tile in the sheet row at y 36, column (value +
   * 7) / 2 roughly: -7 gives column 0, 7 gives column 8, and -1, 0 and 1 share column 4. Other
   * values draw nothing.
   */
  private static void drawSquareShade(Graphics graphics, int squareShade, int squareX, int squareY)
  {
    graphics.setClip(squareX, squareY, cellWidth, spriteHeight);
    switch (squareShade)
    {
    case -1:
    case 0:
    case 1:
      graphics.drawImage(tileSheet, squareX - 72, squareY - 36, 20);
      break;
    case -2:
    case -3:
      graphics.drawImage(tileSheet, squareX - 54, squareY - 36, 20);
      break;
    case 2:
    case 3:
      graphics.drawImage(tileSheet, squareX - 90, squareY - 36, 20);
      break;
    case -4:
    case -5:
      graphics.drawImage(tileSheet, squareX - 36, squareY - 36, 20);
      break;
    case 4:
    case 5:
      graphics.drawImage(tileSheet, squareX - 108, squareY - 36, 20);
      break;
    case -6:
      graphics.drawImage(tileSheet, squareX - 18, squareY - 36, 20);
      break;
    case 6:
      graphics.drawImage(tileSheet, squareX - 126, squareY - 36, 20);
      break;
    case -7:
      graphics.drawImage(tileSheet, squareX, squareY - 36, 20);
      break;
    case 7:
      graphics.drawImage(tileSheet, squareX - 144, squareY - 36, 20);
    }
    graphics.setClip(0, 0, canvasWidth, canvasHeight);
  }

  /**
   * Turns a raw key code into the game's codes: first the soft keys, then digits 2, 4, 5, 6 and 8
   * as directions and fire, then the platform's game actions. Digits 0, 1, 3, 7 and 9 and unknown
   * codes pass through unchanged, so callers compare the diagonals with the KEY_NUM constants.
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
		// Menu, splash and intro screens take the key, and the game logic does not run.
		if(Archon.currentScreen == 0) {
			Archon.menuScreen.handleKey(j);
			return;
		}
		// Screen -3 moves to -1 and starts track 0; screen -1 moves to the menu.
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
			// Any game key clears the persistent message.
			showTextById(0);
			if(moveAnimating || hasInitialized)
				return;
			// Only actions 20 and ACTION_LAYOUT accept input. ACTION_LAYOUT is turned into 20, and that key is
			// consumed.
			if(actionState != 20 && actionState != ACTION_LAYOUT)
				return;
			if(actionState == ACTION_LAYOUT) {
				actionState = 20;
				return;
			}
			// Left soft key: from the board it opens help on the hovered piece, and in a live duel
			// it requests a quick decision.
			if(j == Archon.keySoftLeft) {
				if(boardActive) {
					boardActive = false;
					helpOpen = true;
					// Negative cells count as piece 0. The value 20 is what the move code writes
					// into a vacated square. On such a square helpPiece becomes 19, or 9 when the
					// cursor is on one of the first five offset pairs.
					helpPiece = boardPieces[cursorCol][cursorCellRow];
					if(helpPiece < 0)
						helpPiece = 0;
					if(helpPiece == 20) {
						helpPiece = 19;
						for(int i2 = 0; i2 < 5; i2++)
							if(cursorCol == powerPointCols[i2] && cursorCellRow == powerPointRows[i2])
								helpPiece = 9;

					}
					// The help starts on the hovered piece's page, and screen 96 shows it.
					helpPage = helpPiece;
					Archon.leaveBoardTo(96);
				} else if(inBattle && !battlePaused) {
					// throttleFrame acts on the request once 250 ms have passed.
					quickDecidePressTime = System.currentTimeMillis();
					quickDecidePending = true;
				}
			} else
			if(j == Archon.keySoftRight) {
				// With inBattle set, this key toggles battlePaused. Music is stopped when entering
				// and resumed when leaving, and only while Archon.soundMuted is false.
				if(!boardActive) {
					helpOpen = false;
					choosingSpell = false;
					if(!inBattle) {
						boardActive = true;
						return;
					}
					if(!battlePaused) {
						if(!Archon.soundMuted)
							Archon.stopMusic();
					} else
					if(!Archon.soundMuted)
						Archon.playTrack(Archon.currentMusicId);
					battlePaused = !battlePaused;
					// The pause frame fades in again each time.
					pauseFrameGray = 125;
					return;
				}
				// From the board, right soft leaves to screen 0, first starting a fresh board if
				// the game has ended.
				if(playerWon || playerLost || gameDrawn)
					resetBoard();
				Archon.leaveBoardTo(0);
				return;
			}
			// Cursor and confirm keys do nothing unless playerTurn, inBattle or helpOpen is
			// set.
			if(!playerTurn && !inBattle && !helpOpen)
				return;
			// Board keys: 2/4/6/8 move the cursor, and 1, 3, 7 and 9 move it diagonally through
			// two single steps, each clamped on its own.
			if(boardActive) {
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
					if(cursorCol * cellHeight != cursorPixel[0] || cursorCellRow * cellHeight != cursorPixel[1])
						return;
					boolean flag = false;
					// idleTicks restarts at 0 when no mode is active, otherwise it counts confirms.
					// Values below 2 show a one-time hint at 357.
					if(!healMode && !imprisonMode && !exchangeMode && !shiftTimeMode && !summonMode && !teleportMode)
						idleTicks = 0;
					else
						idleTicks++;
					showTextById(0);
					// The confirmed cell becomes the cursor position kept across turns.
					savedCursorCol = cursorCol;
					savedCursorRow = cursorCellRow;
					// flag marks a power-point cursor cell; spell targets may not be power points.
					for(int j2 = 0; j2 < powerPointCols.length; j2++)
						if(cursorCol == powerPointCols[j2] && cursorCellRow == powerPointRows[j2])
							flag = true;

					// The action fails when a mode targets one of the offset squares, or when
					// teleportMode or exchangeMode involves square value 20.
					if(flag && (healMode || imprisonMode || summonMode || exchangeMode || teleportMode) ||
					   (teleportMode && !pieceHeld || exchangeMode) && (boardPieces[cursorCol][cursorCellRow] == 20 || boardPieces[moveFromCol][moveFromRow] == 20 && message.toString() != StringTable.getString(119))) {
						// Text 121 when an end of the exchange or teleport is empty, otherwise 123
						// for a power-point target.
						if((teleportMode && !pieceHeld || exchangeMode) && (boardPieces[cursorCol][cursorCellRow] == 20 || boardPieces[moveFromCol][moveFromRow] == 20))
							showTextById(121);
						else
							showTextById(123);
						// Side 0 uses lightSpells and side 1 uses darkSpells. Writing a slot's own
						// index back keeps it available. Writing 20 marks it used, as at 313.
						if(playerSide == 0) {
							if(healMode)
								lightSpells[1] = 1;
							else if(imprisonMode) {
								lightSpells[0] = 0;
							} else if(summonMode)
								lightSpells[6] = 6;
							else if(exchangeMode)
								lightSpells[4] = 4;
							else if(teleportMode)
								lightSpells[2] = 2;
						} else if(healMode)
							darkSpells[1] = 1;
						else if(imprisonMode) {
							darkSpells[0] = 0;
						} else if(summonMode)
							darkSpells[6] = 6;
						else if(exchangeMode)
							darkSpells[4] = 4;
						else if(teleportMode)
							darkSpells[2] = 2;
						// Every spell mode ends, and the cursor returns to the origin or jumps to
						// the player's leader.
						finishSpellTarget(true);
						teleportMode = false;
						exchangeMode = false;
						summonMode = false;
						imprisonMode = false;
						healMode = false;
						pieceHeld = false;
						moveAnimating = false;
						choosingSpell = false;
					} else
					if(healMode) {
						// This only restores the piece's value to its maxHealthByType maximum. The
						// piece must belong to the current side, be below that maximum and not be
						// piece 16. healTargetCol and healTargetRow keep the square for action 1.
						if(pieceSide[boardPieces[cursorCol][cursorCellRow]] == playerSide && cellHealth[cursorCol][cursorCellRow] < maxHealthByType[boardPieces[cursorCol][cursorCellRow]] && boardPieces[cursorCol][cursorCellRow] != 16) {
							healMode = false;
							cellHealth[cursorCol][cursorCellRow] = maxHealthByType[boardPieces[cursorCol][cursorCellRow]];
							healTargetCol = cursorCol;
							healTargetRow = cursorCellRow;
							actionState = 1;
						} else {
							healMode = false;
							if(playerSide == 0)
								lightSpells[1] = 1;
							else
								darkSpells[1] = 1;
							// Text 124 when the target is not the player's, 125 when it is at full
							// health or is type 16.
							if(pieceSide[boardPieces[cursorCol][cursorCellRow]] != playerSide)
								showTextById(124);
							else
								showTextById(125);
							finishSpellTarget(true);
							return;
						}
					} else
					if(reviveMode) {
						// the target must lie next to the marked square
						boolean flag1 = false;
						for(int k2 = playerLeaderCol - 1; k2 <= playerLeaderCol + 1; k2++)
						for(int l2 = playerLeaderRow - 1; l2 <= playerLeaderRow + 1; l2++)
							if(cursorCol == k2 && cursorCellRow == l2)
								flag1 = true;

						// Success spends the revive slot (20) and hands the rise animation to
						// state 5.
						if(!flag && boardPieces[cursorCol][cursorCellRow] == 20 && flag1) {
							choosingSpell = false;
							boardActive = true;
							pieceHeld = false;
							reviveMode = false;
							if(playerSide == 0)
								lightSpells[5] = 20;
							else
								darkSpells[5] = 20;
							actionState = 5;
							return;
						}
						// Failure: 126 when the cell is not next to the leader, 127 when it is
						// occupied, 123 for a power point; the slot is written back as 5.
						if(!flag1)
							showTextById(126);
						else
						if(boardPieces[cursorCol][cursorCellRow] != 20)
							showTextById(127);
						else
							showTextById(123);
						if(playerSide == 0)
							lightSpells[5] = 5;
						else
							darkSpells[5] = 5;
						reviveMode = false;
						pieceHeld = false;
						moveAnimating = false;
						choosingSpell = false;
						finishSpellTarget(true);
					} else
					if(imprisonMode) {
						// The target must belong to computerSide. imprisonedComputerCol and imprisonedComputerRow carry it into
						// action 0.
						if(pieceSide[boardPieces[cursorCol][cursorCellRow]] == computerSide) {
							// The target is kept as the computer's imprisoned cell, and state 0
							// plays the effect.
							imprisonedComputerCol = cursorCol;
							imprisonedComputerRow = cursorCellRow;
							actionState = 0;
							imprisonMode = false;
						} else {
							imprisonMode = false;
							if(playerSide == 0) {
								lightSpells[0] = 0;
							} else {
								darkSpells[0] = 0;
							}
							// Failure refunds the slot, with text 128 for the player's own piece
							// and 121 otherwise.
							if(pieceSide[boardPieces[cursorCol][cursorCellRow]] == playerSide)
								showTextById(128);
							else
								showTextById(121);
							finishSpellTarget(true);
							return;
						}
					} else {
						// Setting idleTicks to 12 stops the hint from repeating until idleTicks is
						// reset.
						if(teleportMode && idleTicks < 2) {
							showTextById(119);
							idleTicks = 12;
						} else
						if(exchangeMode && idleTicks < 2) {
							showTextById(120);
							idleTicks = 12;
						}
						// Opponent pieces only show their label. Own pieces, or any piece in
						// exchangeMode, become the move origin, but not the square at
						// imprisonedPlayerCol/imprisonedPlayerRow.
						if(!pieceHeld && boardPieces[cursorCol][cursorCellRow] >= 0 && pieceSide[boardPieces[cursorCol][cursorCellRow]] != playerSide)
							setInfoText(enemyPieceNames[boardPieces[cursorCol][cursorCellRow]]);
						if(!pieceHeld && boardPieces[cursorCol][cursorCellRow] >= 0 && (pieceSide[boardPieces[cursorCol][cursorCellRow]] == playerSide || exchangeMode) && (cursorCol != imprisonedPlayerCol || cursorCellRow != imprisonedPlayerRow)) {
							try {
								// Brief pause before the piece is lifted.
								Thread.sleep(50L);
							} catch (InterruptedException interruptedexception) { }
							// The lifted piece stays on its cell until tryMove accepts a
							// destination.
							pieceHeld = true;
							moveFromCol = cursorCol;
							moveFromRow = cursorCellRow;
							movingPieceX = boardX + moveFromCol * cellWidth;
							movingPieceY = boardY + moveFromRow * cellHeight;
						} else
						if(pieceHeld) {
							// Choosing a different own piece cancels the pending move and returns
							// the teleport or summon slot.
							if(!exchangeMode && pieceSide[boardPieces[cursorCol][cursorCellRow]] == playerSide && (cursorCol != moveFromCol || cursorCellRow != moveFromRow)) {
								showTextById(129);
								if(teleportMode) {
									if(playerSide == 0)
										lightSpells[2] = 2;
									else
										darkSpells[2] = 2;
									teleportMode = false;
								} else
								if(summonMode) {
									if(playerSide == 0)
										lightSpells[6] = 6;
									else
										darkSpells[6] = 6;
									summonMode = false;
								}
								pieceHeld = false;
								moveAnimating = false;
								choosingSpell = false;
								finishSpellTarget(true);
								return;
							}
							// Confirming on the lifted piece itself shows hint 130, except on the
							// leader's cell.
							if(cursorCol == moveFromCol && cursorCellRow == moveFromRow && idleTicks == 0 && (cursorCol != playerLeaderCol || cursorCellRow != playerLeaderRow))
								showTextById(130);
							// Moving onto a same-side piece only works for a mover whose
							// moveType entry is 2. At least one slot of the side must still
							// be unused, and then play switches to screen 24 on the game thread.
							if(boardPieces[cursorCol][cursorCellRow] != 20 && pieceSide[boardPieces[cursorCol][cursorCellRow]] == pieceSide[boardPieces[moveFromCol][moveFromRow]] && !exchangeMode) {
								if(pieceSide[boardPieces[cursorCol][cursorCellRow]] == pieceSide[boardPieces[moveFromCol][moveFromRow]] && moveType[boardPieces[moveFromCol][moveFromRow]] == 2) {
									boolean flag2 = false;
									// The loop is bounded by lightSpells.length but also reads
									// darkSpells, so darkSpells must be at least as long.
									for(int i3 = 0; i3 < lightSpells.length; i3++) {
										if(playerSide == 0 && lightSpells[i3] != 20)
											flag2 = true;
										if(playerSide == 1 && darkSpells[i3] != 20)
											flag2 = true;
										if(flag2)
											break;
									}

									// With a slot left, the spell menu (screen 24) opens and the
									// thread is started or woken.
									if(flag2) {
										chosenSpell = 0;
										choosingSpell = true;
										boardActive = false;
										cursorSaved = true;
										Archon.gameInProgress = true;
										startGameThread();
										Archon.leaveBoardTo(24);
									} else {
										// All slots spent: text 131 and the piece is dropped.
										showTextById(131);
										pieceHeld = false;
										moveAnimating = false;
									}
								} else {
									pieceHeld = false;
									moveAnimating = false;
								}
							} else {
								// Any other destination goes to tryMove. For walking types tryMove
								// resets moveDest to the origin and keeps the real target in
								// goalCol/goalRow.
								moveDestCol = cursorCol;
								moveDestRow = cursorCellRow;
								stepTargetX = boardX + moveDestCol * cellWidth;
								stepTargetY = boardY + moveDestRow * cellHeight;
								// While summonMode is set, movingPiece and movingPieceHealth keep the values from the
								// earlier selection.
								if(!summonMode) {
									movingPiece = boardPieces[moveFromCol][moveFromRow];
									movingPieceHealth = cellHealth[moveFromCol][moveFromRow];
								}
								// Accepted: the origin is emptied and the animation starts. A
								// summon, whose mover is type 18 or 8, leaves the caster in place
								// and ends summonMode.
								if(tryMove(moveFromCol, moveFromRow, moveDestCol, moveDestRow, true)) {
									moveAnimating = true;
									if(movingPiece == 18 || movingPiece == 8) {
										summonMode = false;
									} else {
										boardPieces[moveFromCol][moveFromRow] = 20;
										cellHealth[moveFromCol][moveFromRow] = 0;
									}
									// The cursor cell is repainted after the move starts.
									dirtyCells[cursorCol][cursorCellRow] = true;
									showMessageById(0);
									setSubtitleById(0);
								} else {
									// Refused: the piece is dropped, and tryMove has already shown
									// why.
									pieceHeld = false;
								}
							}
						} else
						if(cursorCol == imprisonedPlayerCol && cursorCellRow == imprisonedPlayerRow && !isPowerPoint(cursorCol, cursorCellRow)) {
							// Lifting from the player's own imprisoned cell is refused with text
							// 132.
							showTextById(132);
							pieceHeld = false;
							moveAnimating = false;
						}
					}
				}
				if(j != Archon.keyFire)
					isValidTarget(cursorCol, cursorCellRow);
			} else if(inBattle)
				if(playerHealth <= 0) {
					playerStepX = playerStepY = 0;
				} else if(j == Archon.keyRight) {
					// Duel keys set the first fighter's step to its speed on each axis. Facing
					// follows only when not paused, and diagonals face left or right.
					playerStepX = unitSpeed[playerFighter];
					if(!battlePaused)
						playerFacing = 5;
				} else if(j == Archon.keyLeft) {
					playerStepX = -unitSpeed[playerFighter];
					if(!battlePaused)
						playerFacing = 2;
				} else if(j == Archon.keyDown) {
					playerStepY = unitSpeed[playerFighter];
					if(!battlePaused)
						playerFacing = 6;
				} else if(j == Archon.keyUp) {
					playerStepY = -unitSpeed[playerFighter];
					if(!battlePaused)
						playerFacing = 1;
				} else if(j == KEY_NUM1) {
					playerStepY = -unitSpeed[playerFighter];
					playerStepX = -unitSpeed[playerFighter];
					if(!battlePaused)
						playerFacing = 2;
				} else if(j == KEY_NUM3) {
					playerStepY = -unitSpeed[playerFighter];
					playerStepX = unitSpeed[playerFighter];
					if(!battlePaused)
						playerFacing = 5;
				} else if(j == KEY_NUM7) {
					playerStepY = unitSpeed[playerFighter];
					playerStepX = -unitSpeed[playerFighter];
					if(!battlePaused)
						playerFacing = 2;
				} else if(j == KEY_NUM9) {
					playerStepY = unitSpeed[playerFighter];
					playerStepX = unitSpeed[playerFighter];
					if(!battlePaused)
						playerFacing = 5;
				} else if(!battlePaused) {
					if(j == Archon.keyFire)
						startPlayerAttack();
				}
		} catch(Throwable throwable1) { }
	}

	/**
	 * Codes 1 and 6 change cursorCellRow, and 2 and 5 change cursorCol. Both stay within 0..8. Any
	 * other code is ignored.
	 */
	private static void moveCursor(int cursorDirection) {
		if(cursorDirection == 1 && cursorCellRow > 0)
			cursorCellRow--;
		else if(cursorDirection == 6 && cursorCellRow < 8)
			cursorCellRow++;
		else if(cursorDirection == 2 && cursorCol > 0)
			cursorCol--;
		else if(cursorDirection == 5 && cursorCol < 8)
			cursorCol++;
	}

	/**
	 * Fires only once playerEnergy has reached unitMaxEnergy[playerFighter], and firing resets it.
	 * Horizontal facing is overridden when the vertical gap is larger. For example, with playerFighterX
	 * 50, computerFighterX 20, playerFighterY 40 and computerFighterY 100, the gaps are 30 and 60, so the facing
	 * becomes 6. Piece type 10 keeps moving while it fires.
	 */
	private static void startPlayerAttack() {
		if(playerEnergy < unitMaxEnergy[playerFighter])
			return;
		playerEnergy = 0;
		// The fighter first turns toward the opponent horizontally.
		if(computerFighterX < playerFighterX)
			playerFacing = 2;
		else
			playerFacing = 5;
		if(Math.abs(playerFighterY - computerFighterY) > Math.abs(playerFighterX - computerFighterX))
			if(computerFighterY < playerFighterY)
				playerFacing = 1;
			else
				playerFacing = 6;
		// Type 10 keeps its step while attacking; every other type stops.
		if(playerFighter != 10) {
			playerStepX = 0;
			playerStepY = 0;
		}
		playerShotX = playerFighterX;
		playerShotY = playerFighterY;
		// The shot starts at the fighter and flies along the facing at shotSpeed pixels per frame,
		// 8 for type 0.
		if(playerFacing == 5) {
			playerShotDx = shotSpeed[playerFighter];
			playerShotDy = 0;
		} else
		if(playerFacing == 2) {
			playerShotDx = -shotSpeed[playerFighter];
			playerShotDy = 0;
		} else
		if(playerFacing == 6) {
			playerShotDx = 0;
			playerShotDy = shotSpeed[playerFighter];
		} else
		if(playerFacing == 1) {
			playerShotDx = 0;
			playerShotDy = -shotSpeed[playerFighter];
		}
		// Attack facings are 8 plus the move facing (13, 10, 14, 9); drawPlayfield turns them back
		// after the frame.
		playerFacing = 8 + playerFacing;
		playerAttacking = true;
		playerAttackFrames = 0;
	}

	/**
	 * Probes the cells under the sprite's corners with a 3-pixel inset. With margin 7, cell 18 and
	 * playerFighterX 40, the low column is (43-7)/18 = 2 and the high column is (55-7)/18 = 2. Only the
	 * high indices are clamped, so positions must stay at or above the margin. A terrain value
	 * below 3 blocks: the sprite steps back one pixel and that axis stops.
	 */
	private static void updateMovement() {
		shotLowCol = (playerFighterX - boardX) / cellWidth;
		shotLowRow = (playerFighterY - boardY) / cellHeight;
		lowCol = (playerFighterX + 3 - boardX) / cellWidth;
		lowRow = (playerFighterY + 3 - boardY) / cellHeight;
		highCol = (playerFighterX - 3 + cellWidth - boardX) / cellWidth;
		highRow = (playerFighterY - 3 + cellHeight - boardY) / cellHeight;
		if(highCol > boardCols - 1)
			highCol = boardCols - 1;
		if(highRow > boardRows - 1)
			highRow = boardRows - 1;
		// A blocked step is undone by one pixel and that axis stops until its key is pressed
		// again.
		if(playerStepY < 0) {
			if(terrain[lowCol][lowRow] < 3 || terrain[highCol][lowRow] < 3) {
				playerFighterY++;
				playerStepY = 0;
			}
		} else if(playerStepY > 0)
			if(terrain[lowCol][highRow] < 3 || terrain[highCol][highRow] < 3) {
				playerFighterY--;
				playerStepY = 0;
			}
		if(playerStepX < 0) {
			if(terrain[lowCol][lowRow] < 3 || terrain[lowCol][highRow] < 3) {
				playerFighterX++;
				playerStepX = 0;
			}
		} else if(playerStepX > 0)
			if(terrain[highCol][lowRow] < 3 || terrain[highCol][highRow] < 3) {
				playerFighterX--;
				playerStepX = 0;
			}
		// Facing follows the surviving step, horizontal first.
		if(playerStepX > 0)
			playerFacing = 5;
		else if(playerStepX < 0)
			playerFacing = 2;
		else if(playerStepY > 0)
			playerFacing = 6;
		else if(playerStepY < 0)
			playerFacing = 1;
		// A fighter with no step that still overlaps an obstacle, for example after the terrain
		// blinked under it, is nudged out.
		if(playerStepX == 0 && playerStepY == 0)
			pushPlayerFighterOffObstacle();
		// computerFacing facing prefers vertical over horizontal.
		if(computerStepY > 0)
			computerFacing = 6;
		else if(computerStepY < 0)
			computerFacing = 1;
		else if(computerStepX > 0)
			computerFacing = 5;
		else if(computerStepX < 0)
			computerFacing = 2;
		// The second fighter is checked every frame against the cell under its position.
		pushComputerFighterOffObstacle();
		// first shot: stop or bounce when it reaches a blocked cell
		if(playerShotX > 0 && playerShotY > 0) {
			// Shots are probed with a box from a third to two thirds of a cell; positive
			// coordinates mean the shot is in flight. During a blink a blocked shot steps back by
			// its velocity, which drawPlayfield then adds again, so it holds its place until the
			// blink ends. Otherwise it is parked off the board.
			shotLowCol = (playerShotX + cellWidth / 3 - boardX) / cellWidth;
			shotLowRow = (playerShotY + cellHeight / 3 - boardY) / cellHeight;
			highCol = (playerShotX + 2 * cellWidth / 3 - boardX) / cellWidth;
			highRow = (playerShotY + 2 * cellHeight / 3 - boardY) / cellHeight;
			if(highCol > boardCols - 1)
				highCol = boardCols - 1;
			if(highRow > boardRows - 1)
				highRow = boardRows - 1;
			if(playerShotDy < 0) {
				if(terrain[shotLowCol][shotLowRow] < 3 || terrain[highCol][shotLowRow] < 3)
					if(blinking) {
						playerShotX -= playerShotDx;
						playerShotY -= playerShotDy;
					} else {
						playerShotX = -cellWidth;
						playerShotY = -cellHeight;
						playerShotDy = 0;
						playerShotDx = 0;
					}
			} else if(playerShotDy > 0)
				if(terrain[shotLowCol][highRow] < 3 || terrain[highCol][highRow] < 3)
					if(blinking) {
						playerShotX -= playerShotDx;
						playerShotY -= playerShotDy;
					} else {
						playerShotX = -cellWidth;
						playerShotY = -cellHeight;
						playerShotDy = 0;
						playerShotDx = 0;
					}
			if(playerShotDx < 0) {
				if(terrain[shotLowCol][shotLowRow] < 3 || terrain[shotLowCol][highRow] < 3)
					if(blinking) {
						playerShotX -= playerShotDx;
						playerShotY -= playerShotDy;
					} else {
						playerShotX = -cellWidth;
						playerShotY = -cellHeight;
						playerShotDy = 0;
						playerShotDx = 0;
					}
			} else if(playerShotDx > 0)
				if(terrain[highCol][shotLowRow] < 3 || terrain[highCol][highRow] < 3)
					if(blinking) {
						playerShotX -= playerShotDx;
						playerShotY -= playerShotDy;
					} else {
						playerShotX = -cellWidth;
						playerShotY = -cellHeight;
						playerShotDy = 0;
						playerShotDx = 0;
					}
		}
		// second shot: same checks
		if(computerShotX > 0 && computerShotY > 0) {
			shotLowCol = (computerShotX + cellWidth / 3 - boardX) / cellWidth;
			shotLowRow = (computerShotY + cellHeight / 3 - boardY) / cellHeight;
			highCol = (computerShotX + 2 * cellWidth / 3 - boardX) / cellWidth;
			highRow = (computerShotY + 2 * cellHeight / 3 - boardY) / cellHeight;
			if(highCol > boardCols - 1)
				highCol = boardCols - 1;
			if(highRow > boardRows - 1)
				highRow = boardRows - 1;
			if(computerShotDy < 0) {
				if(terrain[shotLowCol][shotLowRow] < 3 || terrain[highCol][shotLowRow] < 3)
					if(blinking) {
						computerShotX -= computerShotDx;
						computerShotY -= computerShotDy;
					} else {
						// Blocked second-fighter shots are parked at the negative corner here. The
						// positive test above then skips them, as it does for shots parked beyond
						// the right edge by drawPlayfield.
						computerShotX = -cellWidth;
						computerShotY = -cellHeight;
						computerShotDy = 0;
						computerShotDx = 0;
					}
			} else if(computerShotDy > 0)
				if(terrain[shotLowCol][highRow] < 3 || terrain[highCol][highRow] < 3)
					if(blinking) {
						computerShotX -= computerShotDx;
						computerShotY -= computerShotDy;
					} else {
						computerShotX = -cellWidth;
						computerShotY = -cellHeight;
						computerShotDy = 0;
						computerShotDx = 0;
					}
			if(computerShotDx < 0) {
				if(terrain[shotLowCol][shotLowRow] < 3 || terrain[shotLowCol][highRow] < 3) {
					if(blinking) {
						computerShotX -= computerShotDx;
						computerShotY -= computerShotDy;
					} else {
						computerShotX = -cellWidth;
						computerShotY = -cellHeight;
						computerShotDy = 0;
						computerShotDx = 0;
					}
					return;
				}
			} else if(computerShotDx > 0 && (terrain[highCol][shotLowRow] < 3 || terrain[highCol][highRow] < 3)) {
				if(blinking) {
					computerShotX -= computerShotDx;
					computerShotY -= computerShotDy;
					return;
				}
				computerShotX = -cellWidth;
				computerShotY = -cellHeight;
				computerShotDy = 0;
				computerShotDx = 0;
			}
		}
	}

	/**
	 * Stops the first fighter on the axis whose key was released; diagonals stop both axes.
	 * Releasing right soft cancels a quick-decide request, while releasing left soft leaves it to
	 * fire.
	 */
	protected final synchronized void keyReleased(int i) {
		int j = mapKey(i);
		if(Archon.currentScreen == 0)
			return;
		try {
			if(j == Archon.keySoftRight)
				quickDecidePending = false;
			if(j == Archon.keyLeft)
				playerStepX = 0;
			if(j == Archon.keyRight)
				playerStepX = 0;
			if(j == Archon.keyUp)
				playerStepY = 0;
			if(j == Archon.keyDown)
				playerStepY = 0;
			if(j == KEY_NUM1 || j == KEY_NUM3 || j == KEY_NUM7 || j == KEY_NUM9) {
				playerStepY = 0;
				playerStepX = 0;
			}
			return;
		}
		catch(Exception exception) {
			return;
		}
	}

    /**
     * Checks a move or spell target from (srcCol, srcRow) to (dstCol, dstRow) and prepares its
     * animation. Spell modes come first: a bad target refunds the slot and returns false, and a
     * valid exchange also returns false because state 4 does the swap. Ordinary moves may not land
     * on an own piece, start on an imprisoned cell or exceed the type's range, and walking types
     * also need a path through the distance map. restore decides whether finishSpellTarget resets
     * the cursor after a refused range check.
     */
    private boolean tryMove(int srcCol, int srcRow, int dstCol, int dstRow, boolean restore) {
        // Under summonMode or computerSummonMode the moving type is set below to 8 or 18, so the
        // source piece must not set it here.
        if (!summonMode && !computerSummonMode) {
            if (pieceSide[boardPieces[srcCol][srcRow]] == computerSide) {
                showTextById(0);
            }
            movingPiece = boardPieces[srcCol][srcRow];
        }
        int i1 = 0;
        int i2 = 0;
        // No spell move may target a square listed in powerPointCols and powerPointRows, which are
        // matched pairwise by index.
        if (summonMode || exchangeMode || teleportMode || computerSummonMode || computerExchangeMode || computerTeleportMode) {
            // onProtected marks a power-point destination.
            int onProtected = 0;
            for (int i4 = 0; i4 < powerPointCols.length; i4++) {
                if (dstCol == powerPointCols[i4] && dstRow == powerPointRows[i4]) {
                    onProtected = 1;
                }
            }
            if (exchangeMode || computerExchangeMode) {
                // The exchange needs an occupied target, and neither end may be the home or sel
                // square. Under exchangeMode the two ends must also differ. On success it only
                // records both ends and switches to state 4; the board is left unchanged here.
                if (boardPieces[dstCol][dstRow] != 20 && onProtected == 0 && (srcCol != imprisonedPlayerCol || srcRow != imprisonedPlayerRow) && (srcCol != imprisonedComputerCol || srcRow != imprisonedComputerRow)
                        && (dstCol != imprisonedPlayerCol || dstRow != imprisonedPlayerRow) && (dstCol != imprisonedComputerCol || dstRow != imprisonedComputerRow) && (!exchangeMode || srcCol != dstCol || srcRow != dstRow)) {
                    exchangeMode = false;
                    computerExchangeMode = false;
                    exchangeFromCol = srcCol;
                    exchangeFromRow = srcRow;
                    exchangeToCol = dstCol;
                    exchangeToRow = dstRow;
                    animFromPiece = boardPieces[srcCol][srcRow];
                    animToPiece = boardPieces[dstCol][dstRow];
                    animFromCol = srcCol;
                    animFromRow = srcRow;
                    animToCol = dstCol;
                    animToRow = dstRow;
                    actionState = 4;
                    return false;
                }
                // Exchange failure: 123 for a power point, 121 for an empty target, 130 for the
                // same cell on the first try, otherwise 132.
                if (onProtected != 0) {
                    showTextById(123);
                } else if (boardPieces[dstCol][dstRow] == 20) {
                    showTextById(121);
                } else if (exchangeMode && srcCol == dstCol && srcRow == dstRow && idleTicks == 0) {
                    showTextById(130);
                } else if (idleTicks == 0) {
                    showTextById(132);
                }
                // Failure refunds the spell: writing its index back into slot 4 undoes the 20 that
                // castSpell stored. exchangeMode belongs to the current side and computerExchangeMode
                // to the other, so side 0 with exchangeMode or side 1 with computerExchangeMode means the
                // light list.
                if (exchangeMode && playerSide == 0 || computerExchangeMode && playerSide == 1) {
                    lightSpells[4] = 4;
                } else {
                    darkSpells[4] = 4;
                }
                finishSpellTarget(true);
                computerExchangeMode = false;
                exchangeMode = false;
                return false;
            }
            if (summonMode || computerSummonMode) {
                // A summon needs an occupied, non-power-point target on the side opposite the
                // origin's piece.
                if (boardPieces[dstCol][dstRow] != 20 && onProtected == 0 && pieceSide[boardPieces[srcCol][srcRow]] != pieceSide[boardPieces[dstCol][dstRow]]) {
                    // The sprite becomes type 8 for the light side or 18 for the dark side, with
                    // that type's health from maxHealthByType.
                    if (summonMode && playerSide == 0 || computerSummonMode && playerSide == 1) {
                        movingPiece = 8;
                        movingPieceHealth = maxHealthByType[8];
                    } else {
                        movingPiece = 18;
                        movingPieceHealth = maxHealthByType[18];
                    }
                    showTextById(0);
                    computerSummonMode = false;
                    summonMode = false;
                    return true;
                }
                // Summon failure: 123 for a power point, 121 for an empty target, otherwise 129.
                if (onProtected != 0) {
                    showTextById(123);
                } else if (boardPieces[dstCol][dstRow] == 20) {
                    showTextById(121);
                } else {
                    showTextById(129);
                }
                if (summonMode && playerSide == 0 || computerSummonMode && playerSide == 1) {
                    lightSpells[6] = 6;
                } else {
                    darkSpells[6] = 6;
                }
                computerSummonMode = false;
                summonMode = false;
                finishSpellTarget(true);
                return false;
            }
            // Teleport: the mover must belong to the acting side, and any destination without a
            // player-side piece is allowed unless it is a power point or the origin is imprisoned.
            if (teleportMode && pieceSide[boardPieces[srcCol][srcRow]] == playerSide || computerTeleportMode && pieceSide[boardPieces[srcCol][srcRow]] == computerSide) {
                if (pieceSide[boardPieces[dstCol][dstRow]] != playerSide && onProtected == 0 && (srcCol != imprisonedPlayerCol || srcRow != imprisonedPlayerRow) && (srcCol != imprisonedComputerCol || srcRow != imprisonedComputerRow)) {
                    return true;
                }
                if (onProtected != 0) {
                    showTextById(123);
                } else if (pieceSide[boardPieces[dstCol][dstRow]] == playerSide) {
                    showTextById(122);
                } else {
                    showTextById(132);
                }
                if (teleportMode && playerSide == 0 || computerTeleportMode && playerSide == 1) {
                    lightSpells[2] = 2;
                } else {
                    darkSpells[2] = 2;
                }
                finishSpellTarget(true);
                computerTeleportMode = false;
                teleportMode = false;
                return false;
            }
        }
        // An empty origin with an empty destination also matches here (both side 20) and is
        // refused.
        if (pieceSide[boardPieces[srcCol][srcRow]] == pieceSide[boardPieces[dstCol][dstRow]]) {
            if (pieceSide[boardPieces[srcCol][srcRow]] == playerSide) {
                showTextById(133);
            }
            return false;
        }
        // a piece standing on one of these two squares cannot move
        if (srcCol == imprisonedPlayerCol && srcRow == imprisonedPlayerRow || srcCol == imprisonedComputerCol && srcRow == imprisonedComputerRow) {
            if (pieceSide[boardPieces[srcCol][srcRow]] == playerSide) {
                showTextById(132);
            }
            return false;
        }
        // Distances on both axes, for the range tests below.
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
        // Walking types (moveType 0) check Manhattan distance first: 2 columns and 2 rows is 4,
        // which range 3 refuses.
        if (moveType[movingPiece] != 1 && moveType[movingPiece] != 2) {
            if (colDistance + rowDistance > moveRange[movingPiece]) {
                if (pieceSide[boardPieces[srcCol][srcRow]] == playerSide) {
                    showTextById(134);
                }
                finishSpellTarget(restore);
                return false;
            }
            // seed the distance map: own pieces block, others get their step distance to the target
            for (int col = 0; col < 9; col++) {
                for (int row = 0; row < 9; row++) {
                    if (boardPieces[col][row] != 20 && (col != srcCol || row != srcRow) && pieceSide[boardPieces[col][row]] == pieceSide[boardPieces[srcCol][srcRow]]) {
                        // Own pieces get 9 and out-of-range cells 10, above every walking range,
                        // so they never join a path. Other occupied cells in range get the full
                        // range value, which no shorter path can pass through, so they act as
                        // obstacles too.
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
                        if (dx + dy <= moveRange[movingPiece]) {
                            if (pieceSide[boardPieces[col][row]] != 20 && (col != srcCol || row != srcRow)) {
                                distance[col][row] = moveRange[movingPiece];
                            } else {
                                distance[col][row] = (byte) (dx + dy);
                            }
                        } else {
                            distance[col][row] = 10;
                        }
                    }
                }
            }
            // The target is the zero of the map, even when a piece stands there.
            distance[dstCol][dstRow] = 0;
            // keep a distance only where a neighbour is one step closer to the target
            for (int step = 1; step <= moveRange[movingPiece]; step++) {
                for (int col = 0; col < 9; col++) {
                    for (int row = 0; row < 9; row++) {
                        // Cells are handled in step order. A cell at distance step keeps it only
                        // next to a step-1 cell; otherwise it becomes step+1 and is checked again
                        // in the next pass. Example: a cell two steps away whose only closer
                        // neighbours are own pieces becomes 3 and needs a detour.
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
            if (distance[srcCol][srcRow] > moveRange[movingPiece]) {
                // Only the current side gets the message and the finishSpellTarget call here.
                if (pieceSide[boardPieces[srcCol][srcRow]] == playerSide) {
                    showTextById(135);
                    finishSpellTarget(restore);
                }
                return false;
            }
            // Path found: the first waypoint is the origin itself, and animatePiece walks toward
            // goalCol/goalRow.
            goalCol = dstCol;
            goalRow = dstRow;
            moveFromCol = srcCol;
            moveDestCol = srcCol;
            moveFromRow = srcRow;
            moveDestRow = srcRow;
            onFinalStep = false;
            showTextById(0);
            return true;
        }
        // Gliding and jumping types only need both axis distances within range, for example 3
        // columns and 4 rows for range 4.
        if (colDistance <= moveRange[movingPiece] && rowDistance <= moveRange[movingPiece]) {
            return true;
        }
        if (pieceSide[boardPieces[srcCol][srcRow]] == playerSide) {
            showTextById(134);
        }
        finishSpellTarget(restore);
        return false;
    }

    /**
     * Advances the moving piece by one frame. Type 1 glides straight at the target with both axes
     * at once. Other walking types follow the distance map one orthogonal square at a time. Type 2
     * and the teleport spell skip the glide and hand off through state 2.
     */
    private void animatePiece(Graphics graphics) {
        // On the computer's turn the state is forced back to idle on every frame of the move.
        if (!playerTurn) {
            actionState = 20;
        }
        idleTicks++;
        // Type 2 movers and teleports skip the animation here and hand over to state 2.
        if (moveType[movingPiece] != 2 && !teleportMode && !computerTeleportMode) {
            if (moveType[movingPiece] == 1) {
                onFinalStep = true;
                // Type 1 glides on both axes at cellHeight / 3 = 6 pixels per frame, three frames
                // per cell, and snaps to the target instead of overshooting.
                if (moveFromRow < moveDestRow && movingPieceY != stepTargetY) {
                    if (movingPieceY < stepTargetY) {
                        movingPieceY += cellHeight / 3;
                    } else {
                        movingPieceY = stepTargetY;
                    }
                } else if (moveFromRow > moveDestRow && movingPieceY != stepTargetY) {
                    if (movingPieceY > stepTargetY) {
                        movingPieceY -= cellHeight / 3;
                    } else {
                        movingPieceY = stepTargetY;
                    }
                }
                if (moveFromCol < moveDestCol && movingPieceX != stepTargetX) {
                    if (movingPieceX < stepTargetX) {
                        movingPieceX += cellWidth / 3;
                    } else {
                        movingPieceX = stepTargetX;
                    }
                } else if (moveFromCol > moveDestCol && movingPieceX != stepTargetX) {
                    if (movingPieceX > stepTargetX) {
                        movingPieceX -= cellWidth / 3;
                    } else {
                        movingPieceX = stepTargetX;
                    }
                }
            } else if (!onFinalStep) {
                // pick the next square along the distance map
                if (moveFromCol == moveDestCol && moveFromRow == moveDestRow) {
                    // At a waypoint the next cell is the neighbour whose distance is one lower,
                    // tried right, down, left and up in that order.
                    if (moveFromCol < 8 && distance[moveFromCol + 1][moveFromRow] == distance[moveFromCol][moveFromRow] - 1) {
                        moveDestCol = (byte) (moveFromCol + 1);
                        moveDestRow = moveFromRow;
                    } else if (moveFromRow < 8 && distance[moveFromCol][moveFromRow + 1] == distance[moveFromCol][moveFromRow] - 1) {
                        moveDestCol = moveFromCol;
                        moveDestRow = (byte) (moveFromRow + 1);
                    } else if (moveFromCol > 0 && distance[moveFromCol - 1][moveFromRow] == distance[moveFromCol][moveFromRow] - 1) {
                        moveDestCol = (byte) (moveFromCol - 1);
                        moveDestRow = moveFromRow;
                    } else if (moveFromRow > 0 && distance[moveFromCol][moveFromRow - 1] == distance[moveFromCol][moveFromRow] - 1) {
                        moveDestCol = moveFromCol;
                        moveDestRow = (byte) (moveFromRow - 1);
                    }
                    movingPieceX = boardX + moveFromCol * cellWidth;
                    movingPieceY = boardY + moveFromRow * cellHeight;
                    stepTargetX = boardX + moveDestCol * cellWidth;
                    stepTargetY = boardY + moveDestRow * cellHeight;
                }
                // Walking steps move on one axis at a time, vertical first.
                if (moveFromRow < moveDestRow && movingPieceY != stepTargetY) {
                    if (movingPieceY < stepTargetY) {
                        movingPieceY += cellHeight / 3;
                    } else {
                        movingPieceY = stepTargetY;
                    }
                } else if (moveFromRow > moveDestRow && movingPieceY != stepTargetY) {
                    if (movingPieceY > stepTargetY) {
                        movingPieceY -= cellHeight / 3;
                    } else {
                        movingPieceY = stepTargetY;
                    }
                } else if (moveFromCol < moveDestCol && movingPieceX != stepTargetX) {
                    if (movingPieceX < stepTargetX) {
                        movingPieceX += cellWidth / 3;
                    } else {
                        movingPieceX = stepTargetX;
                    }
                } else if (moveFromCol > moveDestCol && movingPieceX != stepTargetX) {
                    if (movingPieceX > stepTargetX) {
                        movingPieceX -= cellWidth / 3;
                    } else {
                        movingPieceX = stepTargetX;
                    }
                }
            }
        } else {
            // The teleport animation in state 2 takes over from these cells.
            animFromCol = moveFromCol;
            animFromRow = moveFromRow;
            animToCol = moveDestCol;
            animToRow = moveDestRow;
            animFromPiece = movingPiece;
            actionState = 2;
        }
        // While travelling, the facing follows the remaining gap, and the 3 by 3 cells around the
        // piece are marked dirty and redrawn beneath it.
        if (movingPieceX != stepTargetX || movingPieceY != stepTargetY) {
            if (movingPieceX < stepTargetX) {
                movingPieceFacing = 5;
            } else if (movingPieceX > stepTargetX) {
                movingPieceFacing = 2;
            } else if (movingPieceY > stepTargetY) {
                movingPieceFacing = 1;
            } else if (movingPieceY < stepTargetY) {
                movingPieceFacing = 6;
            }
            int col = pixelToCol(movingPieceX);
            int row = pixelToRow(movingPieceY);
            for (int dirtyCol = Math.max(0, col - 1); dirtyCol < Math.min(9, col + 2); dirtyCol++) {
                for (int dirtyRow = Math.max(0, row - 1); dirtyRow < Math.min(9, row + 2); dirtyRow++) {
                    dirtyCells[dirtyCol][dirtyRow] = true;
                    drawSquareShade(backBuffer, squareShades[col][row], boardX + col * cellWidth, boardY + row * cellHeight);
                    drawPowerPointAt(col, row);
                    if (pieceSide[boardPieces[col][row]] == 0) {
                        drawTile(graphics, boardPieces[col][row], boardX + col * cellWidth, boardY + row * cellHeight, 5, 1);
                    } else {
                        drawTile(graphics, boardPieces[col][row], boardX + col * cellWidth, boardY + row * cellHeight, 2, 1);
                    }
                }
            }
        } else if (onFinalStep) {
            // Arrived: the piece is shown in standing frame 1 and turns to face its side's
            // direction.
            drawMode = 1;
            dirtyCells[moveDestCol][moveDestRow] = true;
            try {
                Thread.sleep(50L);
            } catch (InterruptedException ex) {}
            moveAnimating = false;
            pieceHeld = false;
            if (pieceSide[movingPiece] == 0) {
                movingPieceFacing = 5;
            } else {
                movingPieceFacing = 2;
            }
            // An empty destination takes the piece with its health and passes the turn. An
            // occupied one leaves the board unchanged and instead sets boardActive off and
            // inBattle on.
            if (boardPieces[moveDestCol][moveDestRow] == 20) {
                boardPieces[moveDestCol][moveDestRow] = movingPiece;
                cellHealth[moveDestCol][moveDestRow] = movingPieceHealth;
                // Placing the piece ends the turn, and checkWinner runs at once.
                playerTurn = !playerTurn;
                checkWinner(20);
            } else {
                // The destination's piece stays on the board and fights in the duel.
                boardActive = false;
                inBattle = true;
            }
        } else {
            // The current waypoint is reached, and the next frame picks the following step.
            // Reaching dst sets onFinalStep so the arrival branch runs next.
            moveFromCol = moveDestCol;
            moveFromRow = moveDestRow;
            if (moveDestCol == goalCol && moveDestRow == goalRow) {
                showTextById(0);
                onFinalStep = true;
            }
        }
        // The destination's floor and marker are redrawn once the move is over, before the piece
        // is drawn on top.
        if (!moveAnimating) {
            drawSquareShade(graphics, squareShades[moveDestCol][moveDestRow], boardX + moveDestCol * cellWidth, boardY + moveDestRow * cellHeight);
            drawPowerPointAt(moveDestCol, moveDestRow);
        }
        drawTile(graphics, movingPiece, movingPieceX, movingPieceY, movingPieceFacing, drawMode);
    }

    /**
     * Body of gameThread. While not paused it paces frames at about 75 ms and repaints. On the
     * game screen it passes any non-idle actionState to handleState with the side to move, and on
     * other screens it updates the menu. When paused it waits on this object until startGameThread
     * notifies it, and it ends once Archon.interruptedFlag is set.
     */
    public final void run() {
        try {
            while (!Archon.interruptedFlag) {
                while (!Archon.paused) {
                    // A collection is forced when free memory drops below 70000 bytes.
                    if (Runtime.getRuntime().freeMemory() < 70000L) {
                        System.gc();
                    }
                    Archon.checkMusicTimer();
                    if (Archon.currentScreen == 1) {
                        throttleFrame();
                        repaintNow();
                        // No turn is handled while boardActive and inBattle are both false, or in
                        // state 20.
                        if (!boardActive && !inBattle || actionState == 20) {
                            continue;
                        }
                        // handleState gets the side whose turn it is.
                        if (playerTurn) {
                            handleState(playerSide);
                            continue;
                        }
                        handleState(computerSide);
                        continue;
                    }
                    MenuScreen.update();
                    repaintNow();
                }
                synchronized (this) {
                    try {
                        Archon.redrawBackground = true;
                        // Waits here until startGameThread calls notify.
                        this.wait();
                    } catch (InterruptedException ex) {}
                }
            }
        } catch (Throwable t) {}
        System.gc();
    }

    /**
     * Wakes run from its wait while holding this object's lock, as notify requires.
     */
    private void wakeGameThread() {
        synchronized (this) {
            this.notify();
        }
    }

    /**
     * Sleeps for the rest of a 75 ms frame, at least 5 ms. Example: 30 ms after the last frame it
     * sleeps 45 ms, and after 90 ms it still sleeps 5.
     */
    private static void throttleFrame() {
        try {
            Thread.yield();
        } catch (Throwable t) {}
        frameDelay = 75L - (System.currentTimeMillis() - lastFrameTime);
        // A pending flush runs only once 250 ms have passed since the request, while inBattle is
        // set, the game is not over and state is not 677. Otherwise the request is dropped.
        if (inBattle && !battlePaused && actionState != 677) {
            if (quickDecidePending && System.currentTimeMillis() - quickDecidePressTime > 250L) {
                resolveFight();
                quickDecidePending = false;
            }
        } else {
            quickDecidePending = false;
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
     * Unpauses, starts the thread the first time and only wakes it afterwards, so one game thread
     * serves the whole run.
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
     * Platform callback when the canvas is hidden: it saves, stops and releases the music, and
     * pauses the thread. Meanwhile paint shows the resume text.
     */
    protected final void hideNotify() {
        saveGame();
        Archon.stopMusic();
        Archon.releaseMusic();
        wasHidden = true;
        Archon.paused = true;
    }

    /**
     * While wasHidden is still set, only the resume screen is repainted; keyPressed clears the
     * flag and calls this again to resume. On a real resume the music restarts unless muted or
     * paused, and the thread is started or woken.
     */
    protected final void showNotify() {
        if (wasHidden) {
            repaint();
            serviceRepaints();
            return;
        }
        // The first show only records that it happened.
        if (Archon.shownBefore) {
            Archon.syncMusicId();
            if (!Archon.soundMuted && !battlePaused) {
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
                        data[pos] = squareShades[col][row];
                    } else if (recordIndex == 2) {
                        // Health is stored in tens, so 137 is saved as 13 and loaded back as 130.
                        data[pos] = (byte) (cellHealth[col][row] / 10);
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
            data[2] = playerRevivePiece;
            data[3] = computerRevivePiece;
            data[4] = imprisonedPlayerCol;
            data[5] = imprisonedPlayerRow;
            data[6] = imprisonedComputerCol;
            data[7] = imprisonedComputerRow;
            for (int pos = 8; pos < 15; pos++) {
                data[pos] = lightSpells[pos - 8];
            }
            for (int pos = 15; pos < 22; pos++) {
                data[pos] = darkSpells[pos - 15];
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
            data[25] = (byte) playerSide;
            data[26] = (byte) firstSide;
            if (playerTurn) {
                data[27] = 1;
            } else {
                data[27] = 0;
            }
            data[28] = cursorCol;
            data[29] = cursorCellRow;
            // Only the low 8 bits of moveCount and drawCountdown are kept, and they are read back as
            // signed bytes.
            data[30] = (byte) moveCount;
            data[31] = (byte) drawCountdown;
            data[32] = toggle;
            for (int pos = 0; pos < 6; pos++) {
                data[pos + 33] = capturedPieces[pos];
            }
            data[39] = (byte) (StringTable.language & 0xff);
            return data;
        }
        // Indexes above 3 have no record.
        return null;
    }

    /**
     * Restores a saved game when the store holds exactly four records; otherwise it starts over
     * with a fresh board and writes that. A store error sets Archon.pendingReset and deletes the
     * store.
     */
    final void loadGame() {
        try {
            if (openStore().getNumRecords() == 4) {
                // Record ids 1 to 4 follow the order in which saveGame adds them, since the store
                // is always recreated first.
                byte[] record = openStore().getRecord(1);
                byte[] record1 = openStore().getRecord(2);
                byte[] record2 = openStore().getRecord(3);
                byte[] record3 = openStore().getRecord(4);
                int pos = 0;
                // Each board record holds 81 cells with the first index outermost, as buildRecord
                // wrote them.
                for (int col = 0; col < 9; col++) {
                    for (int row = 0; row < 9; row++) {
                        boardPieces[col][row] = record[pos];
                        squareShades[col][row] = record1[pos];
                        cellHealth[col][row] = record2[pos] * 10;
                        pos++;
                    }
                }
                Archon.difficultyChoice = record3[0];
                Archon.sideChoice = record3[1];
                playerRevivePiece = record3[2];
                computerRevivePiece = record3[3];
                imprisonedPlayerCol = record3[4];
                imprisonedPlayerRow = record3[5];
                imprisonedComputerCol = record3[6];
                imprisonedComputerRow = record3[7];
                for (int i2 = 8; i2 < 15; i2++) {
                    lightSpells[i2 - 8] = record3[i2];
                }
                for (int i2 = 15; i2 < 22; i2++) {
                    darkSpells[i2 - 15] = record3[i2];
                }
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
                playerSide = record3[25];
                firstSide = record3[26];
                if (record3[27] == 1) {
                    playerTurn = true;
                } else {
                    playerTurn = false;
                }
                cursorCol = record3[28];
                cursorCellRow = record3[29];
                moveCount = record3[30];
                drawCountdown = record3[31];
                toggle = record3[32];
                for (int i2 = 0; i2 < 6; i2++) {
                    capturedPieces[i2] = record3[i2 + 33];
                }
                // A state record of 39 bytes or fewer keeps the current language.
                if (record3.length > 39) {
                    StringTable.loadLanguage(record3[39]);
                }
                return;
            }
            // Any record count other than four: the store is cleared and a new default game is
            // saved, with player side 0, side 0 first and difficulty 0.
            Archon.pendingReset = true;
            if (openStore().getNumRecords() > 0) {
                deleteStore();
            }
            playerSide = 0;
            firstSide = 0;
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
     * Rewrites the whole store: delete it, then add the piece, shade, health and state records in
     * that order, so their ids are 1 to 4. Any store error abandons the save.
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
     * Returns the open store. When getSize fails because the handle is null or closed, it opens
     * ArchonDB, creating it if needed. It can return null if opening fails.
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

    /**
     * Closes and deletes the store; errors are printed and otherwise ignored.
     */
    private static void deleteStore() {
        try {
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
     * Adds a type to the first free captured slot unless it is already listed. Summoned types 8
     * and 18 are not recorded, and a full list ignores the type.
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
     * Casts chosenSpell when the piece at (moveFromCol, moveFromRow) is type 7 with its light slot
     * unused, or type 17 with its dark slot unused. The slot is set to 20 as spent before the
     * effect runs.
     */
    final void castSpell() {
        if (boardPieces[moveFromCol][moveFromRow] == 7 && lightSpells[chosenSpell] != 20 || boardPieces[moveFromCol][moveFromRow] == 17 && darkSpells[chosenSpell] != 20) {
            if (boardPieces[moveFromCol][moveFromRow] == 7) {
                lightSpells[chosenSpell] = 20;
            } else {
                darkSpells[chosenSpell] = 20;
            }
            // Most spells only switch on a targeting mode for the next confirm. Shift time (3)
            // starts its animation at once, and summon (6) lifts a piece at the cursor.
            switch (chosenSpell) {
                case 0:
                    showTextById(136);
                    imprisonMode = true;
                    choosingSpell = false;
                    boardActive = true;
                    pieceHeld = false;
                    break;
                case 1:
                    showTextById(137);
                    healMode = true;
                    choosingSpell = false;
                    boardActive = true;
                    pieceHeld = false;
                    break;
                case 2:
                    showTextById(138);
                    teleportMode = true;
                    choosingSpell = false;
                    boardActive = true;
                    pieceHeld = false;
                    break;
                case 3:
                    shiftTimeMode = true;
                    choosingSpell = false;
                    boardActive = true;
                    pieceHeld = false;
                    // shiftedShades starts as a copy, so the ±7 cells keep their value.
                    Archon.copyBoard(squareShades, shiftedShades);
                    // invert every square colour except the fixed ones
                    for (int col = 0; col < 9; col++) {
                        for (int row = 0; row < 9; row++) {
                            if (squareShades[col][row] != 7 && squareShades[col][row] != -7) {
                                shiftedShades[col][row] = (byte) -squareShades[col][row];
                            }
                        }
                    }
                    // State 3 makes the thread play animateShiftTime toward shiftedShades.
                    actionState = 3;
                    shiftTimeMode = false;
                    break;
                case 4:
                    showTextById(139);
                    exchangeMode = true;
                    choosingSpell = false;
                    boardActive = true;
                    pieceHeld = false;
                    break;
                case 5:
                    // Finds the caster of the current side. If several match, the last one in scan
                    // order wins; if none matches, playerLeaderCol and playerLeaderRow keep their old values.
                    for (byte col = 0; col < 9; col++) {
                        for (byte row = 0; row < 9; row++) {
                            if (playerSide == 0) {
                                if (boardPieces[col][row] == 7) {
                                    playerLeaderCol = col;
                                    playerLeaderRow = row;
                                }
                            } else if (boardPieces[col][row] == 17) {
                                playerLeaderCol = col;
                                playerLeaderRow = row;
                            }
                        }
                    }
                    // Nothing to revive: the slot is refunded and text 142 is shown.
                    if (playerRevivePiece == 20) {
                        if (playerSide == 0) {
                            lightSpells[5] = 5;
                        } else {
                            darkSpells[5] = 5;
                        }
                        showTextById(142);
                        choosingSpell = false;
                        boardActive = true;
                        pieceHeld = false;
                        break;
                    }
                    showTextById(141);
                    reviveMode = true;
                    choosingSpell = false;
                    boardActive = true;
                    pieceHeld = false;
                    break;
                case 6:
                    showTextById(140);
                    summonMode = true;
                    choosingSpell = false;
                    boardActive = true;
                    // Unlike the other cases, this one sets pieceHeld and places the sprite at
                    // the selected square, ready for the summonMode branch of tryMove.
                    pieceHeld = true;
                    moveFromCol = cursorCol;
                    moveFromRow = cursorCellRow;
                    movingPieceX = boardX + moveFromCol * cellWidth;
                    movingPieceY = boardY + moveFromRow * cellHeight;
                    break;
                default:
                    break;
            }
            // Refreshes the hover feedback for the new mode.
            isValidTarget(cursorCol, cursorCellRow);
        }
    }

  // Canvas that draws the board and runs its animations: moving pieces, spells,
  // level changes and the shading of the squares.

  // Moves each square one step towards the target and marks it for redraw.
  private static byte[][] interpolateBoard(byte[][] src, byte[][] dst) {
    // A new array is returned, and src is left unchanged.
    byte result[][] = new byte[9][9];
    Archon.copyBoard(src, result);

    for (int ii = 0; ii < 9; ii++) {
      for (int jj = 0; jj < 9; jj++) {
        // Rising, -1, -3 and -5 are skipped unless the target is 1, -2 or -4; falling, 1, 3 and 5
        // are skipped unless it is -1, 2 or 4. From -7 toward 7 the path is -6, -4, -2, 0, 1, 2,
        // 3, 4, 5, 6, 7.
        if (src[ii][jj] < dst[ii][jj]) {
          result[ii][jj]++;
          if (result[ii][jj] == -1 && dst[ii][jj] != 1) {
            result[ii][jj]++;
          } else if (result[ii][jj] == -3 && dst[ii][jj] != -2) {
            result[ii][jj]++;
          } else if (result[ii][jj] == -5 && dst[ii][jj] != -4) {
            result[ii][jj]++;
          }
          // Only changed cells are marked for redraw.
          dirtyCells[ii][jj] = true;
        } else if (src[ii][jj] > dst[ii][jj]) {
          result[ii][jj]--;
          if (result[ii][jj] == 1 && dst[ii][jj] != -1) {
            result[ii][jj]--;
          } else if (result[ii][jj] == 3 && dst[ii][jj] != 2) {
            result[ii][jj]--;
          } else if (result[ii][jj] == 5 && dst[ii][jj] != 4) {
            result[ii][jj]--;
          }
          dirtyCells[ii][jj] = true;
        }
      }
    }
    return result;
  }

  /**
   * Fades the board to the full level of one side, holds it, then fades to the shifted shades and
   * makes them current. A prisoner is freed if the new centre value allows it.
   */
  private void animateShiftTime() {
    byte endLevel[][];

    // Centre values -6, -4, -2, 1, 3 and 5 pick the all-7 level; any other value picks the
    // all-minus-7 level.
    if (squareShades[4][4] == -6 || squareShades[4][4] == -4 || squareShades[4][4] == -2
        || squareShades[4][4] == 1 || squareShades[4][4] == 3 || squareShades[4][4] == 5) {
      endLevel = lightShadeLevel;
    } else {
      endLevel = darkShadeLevel;
    }

    Archon.copyBoard(shiftedShades, savedShades);

    while (!Archon.boardsEqual(squareShades, endLevel)) {
      squareShades = interpolateBoard(squareShades, endLevel);
      waitFrames(2);
    }
    waitFrames(8);
    while (!Archon.boardsEqual(squareShades, savedShades)) {
      squareShades = interpolateBoard(squareShades, savedShades);
      waitFrames(2);
    }

    Archon.copyBoard(savedShades, squareShades);
    releaseImprisonedPiece();
  }

  private void waitFrames(int count) {
    while (count > 0) {
      try {
        Thread.yield();
      } catch (Throwable ignored) {
      }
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
    actionInProgress = true;
    showMessageById(0);
    setSubtitleById(0);

    Archon.redrawBackground = true;

    switch (actionState) {
      case ACTION_IMPRISON:
        waitFrames(10);
        animateImprison(actingSide);
        waitFrames(15);
        playerTurn = !playerTurn;
        break;

      case ACTION_HEAL:
        waitFrames(10);
        animateHeal(actingSide);
        waitFrames(15);
        playerTurn = !playerTurn;
        break;

      case ACTION_TELEPORT:
        waitFrames(10);
        teleportPiece();
        waitFrames(1);
        // The held values go back to the piece now on the target square only on the player's turn,
        // when wasComputerTurn is clear, when the moving piece is neither 7 nor 17 and when both values are
        // set. Setting them to 20 marks them empty again. This case does not flip playerTurn.
        if (playerTurn && !wasComputerTurn && movingPiece != 17 && movingPiece != 7
            && heldMoveType != 20 && heldMoveRange != 20) {
          moveType[boardPieces[animToCol][animToRow]] = heldMoveType;
          moveRange[boardPieces[animToCol][animToRow]] = heldMoveRange;
          heldMoveType = 20;
          heldMoveRange = 20;
        }
        break;

      case ACTION_SHIFT_TIME:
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
        summonNoticePending = true;
        break;

      case ACTION_LAYOUT:
        waitFrames(10);
        layoutPieces();
        // If state has left ACTION_LAYOUT during the layout, dropPiece skipped the remaining pieces,
        // and the closing pause is skipped as well.
        if (actionState == ACTION_LAYOUT) {
          waitFrames(20);
        }
        for (int ii = 0; ii < 16; ii++) {
          droppedPieces[ii] = 20;
          droppedPieceX[ii] = -cellWidth;
          droppedPieceY[ii] = -cellHeight;
        }
        break;

      case 677:
        // animateBattleEnd flips playerTurn and calls checkWinner with the side itself, so this
        // case does not flip it.
        animateBattleEnd(battleWinnerSide);
        battleWinnerSide = 20;
        if (!playerWon && !playerLost && !gameDrawn) {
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
    if (actionState == 717) {
      actionState = 20;
      Archon.leaveBoardTo(120);
    } else {
      actionState = 20;
      checkWinner(20);
    }
    actionInProgress = false;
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
      targetCellCol = imprisonedComputerCol;
      targetCellRow = imprisonedComputerRow;
    } else {
      targetCellCol = imprisonedPlayerCol;
      targetCellRow = imprisonedPlayerRow;
    }

    int fromX = boardX + casterCol * cellWidth + cellWidth / 2;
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
    int facing = 2;
    if (boardPieces[targetCellCol][targetCellRow] < 8) {
      facing = 5;
    }
    while (ring1 > 1) {
      renderScene(backBuffer);
      ring1--;
      ring2--;
      ring3--;
      backBuffer.setClip(boardX, boardY, 162, 162);
      ShapeRenderer.drawEllipseOutline(backBuffer, toX, toY, 255, 0, 127, ring1);
      ShapeRenderer.drawEllipseOutline(backBuffer, toX, toY, 255, 0, 127, ring2);
      ShapeRenderer.drawEllipseOutline(backBuffer, toX, toY, 255, 0, 127, ring3);
      backBuffer.setClip(0, 0, canvasWidth, canvasHeight);

      drawTile(backBuffer, boardPieces[targetCellCol][targetCellRow], toX - cellWidth / 2,
          toY - cellWidth / 2, facing, 1);

      waitFrames(1);
    }
  }

  private void animateHeal(int side) {
    int startCol = 0;
    int startRow = 0;
    int frame = 0;

    int centerX = boardX + healTargetCol * cellWidth + cellWidth / 2;
    int centerY = boardY + healTargetRow * cellWidth + cellWidth / 2;

    // Sparks fly from the five power points to the cursor cell.
    while (frame < 40) {
      renderScene(backBuffer);
      frame++;

      for (int ii = 0; ii < 5; ii++) {
        int x = boardX + powerPointCols[ii] * cellWidth + 9;
        int y = boardY + powerPointRows[ii] * cellHeight + 9;
        effects.drawThickLine(backBuffer, 82, 157, 255, 68, 225, 68,
            x, y, centerX, centerY, frame, 20);
      }
      waitFrames(2);
    }

    cellHealth[healTargetCol][healTargetRow] = maxHealthByType[boardPieces[healTargetCol][healTargetRow]];
  }

  private void animateGameOver() {
    byte targetB[][];

    // Shades the board towards the level of the side in question.
    if ((playerWon && playerSide == 0) || (playerLost && computerSide == 0)) {
      targetB = lightShadeLevel;
    } else if ((playerWon && playerSide == 1) || (playerLost && computerSide == 1)) {
      targetB = darkShadeLevel;
    } else {
      targetB = neutralShadeLevel;
    }

    while (!Archon.boardsEqual(squareShades, targetB)) {
      squareShades = interpolateBoard(squareShades, targetB);
      waitFrames(2);
    }
  }

  private void layoutPieces() {
    int jj;

    droppedPieceCount = 0;

    for (jj = 0; jj < 32; jj++) {
      droppedPieces[jj] = 20;
      droppedPieceX[jj] = -cellWidth;
      droppedPieceY[jj] = -cellHeight;
    }

    // The same 16 pieces are dropped either way. At firstSide 0 each light piece (below 8) comes
    // before its dark partner; otherwise the dark one comes first.
    if (firstSide == 0) {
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

    playerStepX = 0;
    playerStepY = 0;
    computerStepX = 0;
    computerStepY = 0;

    computerAttacking = false;
    playerAttacking = false;

    if (computerIsShapeChanger) {
      computerFighter = 16;
    }
    if (playerIsShapeChanger) {
      playerFighter = 16;
    }

    int temp = canvasWidth;
    temp += 9;

    // Lines sweep in from both edges of the screen.
    while (frame < temp) {
      frame += 9;

      renderScene(backBuffer);
      backBuffer.setClip(0, 0, canvasWidth, canvasHeight);

      if (side == 1) {
        backBuffer.setColor(11, 11, 11);
      } else {
        backBuffer.setColor(255, 255, 254);
      }
      for (int ii = 0; ii <= canvasHeight; ii += 2) {
        int jitter = random.nextInt() % 13;
        backBuffer.drawLine(0, ii, frame + jitter, ii);
      }
      if (side == 20) {
        backBuffer.setColor(11, 11, 11);
      }
      for (int ii = 1; ii <= canvasHeight; ii += 2) {
        int jitter = random.nextInt() % 13;
        backBuffer.drawLine(canvasWidth, ii, canvasWidth - frame - jitter, ii);
      }

      int mode;
      if (side == playerSide && moveType[playerFighter] != 1 || playerIsShapeChanger
          || side == computerSide && moveType[computerFighter] != 1 || computerIsShapeChanger || elementalVanishes) {
        mode = 1;
      } else {
        mode = drawMode;
      }
      if (side == playerSide) {
        drawTile(backBuffer, playerFighter, playerFighterX, playerFighterY, playerFacing, mode);
      }
      if (side == computerSide) {
        drawTile(backBuffer, computerFighter, computerFighterX, computerFighterY, computerFacing, mode);
      }

      waitFrames(1);
    }

    Archon.redrawBackground = true;

    if (side != 20) {
      long start = System.currentTimeMillis();
      while (System.currentTimeMillis() - start < 1000L) {
        frameDrawn = true;
        backBuffer.fillRect(0, 0, canvasWidth, canvasHeight);

        int mode;
        if (side == playerSide && moveType[playerFighter] != 1 || playerIsShapeChanger
            || side == computerSide && moveType[computerFighter] != 1 || computerIsShapeChanger || elementalVanishes) {
          mode = 1;
        } else {
          mode = drawMode;
        }
        if (side == playerSide) {
          drawTile(backBuffer, playerFighter, playerFighterX, playerFighterY, playerFacing, mode);
        }
        if (side == computerSide) {
          drawTile(backBuffer, computerFighter, computerFighterX, computerFighterY, computerFacing, mode);
        }

        waitFrames(1);
      }

      if (elementalVanishes) {
        // The piece sinks out of sight, one pixel every second frame.
        int flip = 0;
        int ii = 0;
        while (ii < cellHeight) {
          frameDrawn = true;

          if (side == 1) {
            backBuffer.setColor(11, 11, 11);
          } else if (side == 0) {
            backBuffer.setColor(255, 255, 254);
          }
          backBuffer.fillRect(0, 0, canvasWidth, canvasHeight);

          spriteHeight = cellHeight - ii;

          if (side == playerSide) {
            drawTile(backBuffer, playerFighter, playerFighterX, playerFighterY + ii, playerFacing, 1);
          }
          if (side == computerSide) {
            drawTile(backBuffer, computerFighter, computerFighterX, computerFighterY + ii, computerFacing, 1);
          }

          waitFrames(1);

          if (flip != 0) {
            ii++;
          }
          flip = flip == 0 ? 1 : 0;
        }
        spriteHeight = cellHeight;
        elementalVanishes = false;

        Archon.copyBoard(squareShades, savedShades);

        if (side == 0) {
          squareShades = lightShadeLevel;
        } else if (side == 1) {
          squareShades = darkShadeLevel;
        } else {
          squareShades = neutralShadeLevel;
        }

        inBattle = false;
        boardActive = true;

        shadingBack = true;
        while (!Archon.boardsEqual(squareShades, savedShades)) {
          squareShades = interpolateBoard(squareShades, savedShades);
          renderScene(backBuffer);
          waitFrames(2);
        }
        shadingBack = false;
        Archon.copyBoard(savedShades, squareShades);

      } else {
        int facing;
        if (side == playerSide) {
          facing = playerFacing;
        } else {
          facing = computerFacing;
        }

        int x;
        int y;
        if (side == playerSide) {
          x = playerFighterX;
          y = playerFighterY;
        } else {
          x = computerFighterX;
          y = computerFighterY;
        }

        int destX = moveDestCol * cellWidth + boardX;
        int destY = moveDestRow * cellHeight + boardY;

        Archon.copyBoard(squareShades, savedShades);

        if (side == 0) {
          squareShades = lightShadeLevel;
        } else if (side == 1) {
          squareShades = darkShadeLevel;
        } else {
          squareShades = neutralShadeLevel;
        }
        inBattle = false;
        boardActive = true;

        shadingBack = true;
        Archon.redrawBackground = true;

        // The piece walks back to its cell while the board shades back.
        while (x != destX || y != destY || !Archon.boardsEqual(squareShades, savedShades)) {
          squareShades = interpolateBoard(squareShades, savedShades);
          renderScene(backBuffer);

          if (side == playerSide) {
            drawTile(backBuffer, playerFighter, x, y, facing, drawMode);
          } else if (side == computerSide) {
            drawTile(backBuffer, computerFighter, x, y, facing, drawMode);
          }

          waitFrames(1);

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

          int col = pixelToCol(x);
          int row = pixelToRow(y);
          for (int vX = Math.max(0, col - 1); vX < Math.min(9, col + 2); vX++) {
            for (int vY = Math.max(0, row - 1); vY < Math.min(9, row + 2); vY++) {
              dirtyCells[vX][vY] = true;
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
        while (System.currentTimeMillis() - shown < 700L) {
          renderScene(backBuffer);
          if (side == playerSide) {
            drawTile(backBuffer, playerFighter, x, y, endFacing, 1);
          }
          if (side == computerSide) {
            drawTile(backBuffer, computerFighter, x, y, endFacing, 1);
          }
          waitFrames(1);
        }

        shadingBack = false;
        Archon.copyBoard(savedShades, squareShades);
      }
    } else {
      Archon.copyBoard(squareShades, savedShades);

      squareShades = neutralShadeLevel;

      inBattle = false;
      boardActive = true;

      shadingBack = true;
      while (!Archon.boardsEqual(squareShades, savedShades)) {
        squareShades = interpolateBoard(squareShades, savedShades);
        renderScene(backBuffer);
        waitFrames(2);
      }
      shadingBack = false;
      Archon.copyBoard(savedShades, squareShades);
    }

    if (computerIsShapeChanger) {
      computerIsShapeChanger = false;
    }
    if (playerIsShapeChanger) {
      playerIsShapeChanger = false;
    }

    inBattle = false;
    boardActive = true;
    battleSetupPending = true;

    // This method flips the turn and calls checkWinner itself.
    playerTurn = !playerTurn;

    checkWinner(side);
  }

  private void dropPiece(byte piece, int col, int row) {
    // Outside ACTION_LAYOUT the piece is neither animated nor recorded, so droppedPieceCount stays below
    // 16.
    if (actionState != ACTION_LAYOUT) {
      return;
    }

    // Light pieces come in from the left, dark ones from the right.
    int x = canvasWidth + 25 - cellWidth;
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

    droppedPieces[droppedPieceCount] = piece;
    droppedPieceX[droppedPieceCount] = x;
    droppedPieceY[droppedPieceCount] = y;
    droppedPieceCount++;
  }

  private static void drawPieces() {
    int startCol = 0;
    int startRow = 0;

    for (int jj = 0; jj < 16; jj++) {
      if (droppedPieces[jj] != 20) {
        byte piece = droppedPieces[jj];
        int x = droppedPieceX[jj];
        int y = droppedPieceY[jj];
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
    // Draws nothing outside ACTION_LAYOUT.
    if (actionState != ACTION_LAYOUT) {
      return;
    }
    drawTile(backBuffer, piece, x, y, anim, mode);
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
    byte src, dst;
    int x, y;
    int anim;

    if (playerTurn) {
      src = cursorCol;
      dst = cursorCellRow;
    } else {
      src = reviveTargetCol;
      dst = reviveTargetRow;
    }

    x = boardX + (cellWidth * src);
    y = boardY + (cellHeight * dst);

    if (playerTurn) {
      if (playerSide == 0) {
        anim = 5;
      } else {
        anim = 2;
      }
    } else {
      if (computerSide == 0) {
        anim = 5;
      } else {
        anim = 2;
      }
    }

    // The new piece rises out of its square.
    int s = spriteHeight;
    while (s >= 0) {
      renderScene(backBuffer);

      drawSquareShade(backBuffer, squareShades[src][dst], x, y);

      spriteHeight = cellHeight - s;
      if (playerTurn) {
        drawTile(backBuffer, playerRevivePiece, x, y + s, anim, 1);
      } else {
        drawTile(backBuffer, computerRevivePiece, x, y + s, anim, 1);
      }
      spriteHeight = cellHeight;

      waitFrames(2);
      s--;
    }
    if (playerTurn) {
      boardPieces[cursorCol][cursorCellRow] = playerRevivePiece;
      cellHealth[cursorCol][cursorCellRow] = maxHealthByType[playerRevivePiece];
    } else {
      boardPieces[reviveTargetCol][reviveTargetRow] = computerRevivePiece;
      cellHealth[reviveTargetCol][reviveTargetRow] = maxHealthByType[computerRevivePiece];
    }
  }

  private void teleportPiece() {
    int fromX = boardX + (cellWidth * animFromCol);
    int fromY = boardY + (cellHeight * animFromRow);
    int toX = boardX + (cellWidth * animToCol);
    int toY = boardY + (cellHeight * animToRow);
    if (playerTurn) {
      actionState = 20;
    }
    renderScene(backBuffer);

    stepCount = cellHeight;
    while (stepCount > 0) {
      renderScene(backBuffer);
      drawSquareShade(backBuffer, squareShades[animToCol][animToRow], toX, toY);
      drawPowerPointAt(animToCol, animToRow);
      if (boardPieces[animToCol][animToRow] != 20) {
        drawTile(backBuffer, boardPieces[animToCol][animToRow], toX, toY, 0, 1);
      }

      spriteHeight = cellHeight - stepCount;
      drawTile(backBuffer, animFromPiece, toX, toY, 0, 1);

      drawSquareShade(backBuffer, squareShades[animFromCol][animFromRow], fromX, fromY);
      drawPowerPointAt(animFromCol, animFromRow);

      spriteHeight = cellHeight;
      waitFrames(2);
      stepCount--;
    }
    spriteHeight = cellHeight;
    if (playerTurn) {
      movingPieceX = stepTargetX;
      movingPieceY = stepTargetY;
      onFinalStep = true;
      if (teleportMode) {
        teleportMode = false;
      }
    } else {
      movingPieceX = stepTargetX;
      movingPieceY = stepTargetY;
      onFinalStep = true;
      if (computerTeleportMode) {
        computerTeleportMode = false;
      }
      animatePiece(backBuffer);
    }
    waitFrames(1);
    actionState = 20;
  }

  private void swapTwoPieces() {
    int fromX = boardX + (cellWidth * animFromCol);
    int fromY = boardY + (cellHeight * animFromRow);
    int toX = boardX + (cellWidth * animToCol);
    int toY = boardY + (cellHeight * animToRow);

    stepCount = cellHeight;
    while (stepCount > 0) {
      dirtyCells[animToCol][animToRow] = true;
      dirtyCells[animFromCol][animFromRow] = true;

      renderScene(backBuffer);
      drawSquareShade(backBuffer, squareShades[animFromCol][animFromRow], fromX, fromY);
      drawSquareShade(backBuffer, squareShades[animToCol][animToRow], toX, toY);

      spriteHeight = cellHeight - stepCount;
      drawTile(backBuffer, animFromPiece, fromX, fromY, 0, 1);
      drawSquareShade(backBuffer, squareShades[animFromCol][animFromRow], fromX, fromY);
      drawPowerPointAt(animFromCol, animFromRow);
      spriteHeight = cellHeight;
      drawTile(backBuffer, animFromPiece, toX, toY, 0, 1);

      spriteHeight = cellHeight - stepCount;
      drawTile(backBuffer, animToPiece, fromX, fromY, 0, 1);
      spriteHeight = stepCount;

      drawSquareShade(backBuffer, squareShades[animToCol][animToRow], toX, toY);
      drawPowerPointAt(animToCol, animToRow);

      spriteHeight = cellHeight;
      waitFrames(2);
      stepCount--;
    }

    // The board is swapped only after the animation. The player's swap uses the pending cells and
    // the AI's uses the computerExchangeFromCol/computerExchangeFromRow and computerExchangeToCol/computerExchangeToRow cells, not animFromCol to animToRow. Piece and health move
    // together, so each piece keeps its health.
    if (playerTurn) {
      byte swappedPiece = boardPieces[exchangeFromCol][exchangeFromRow];
      int swappedHealth = cellHealth[exchangeFromCol][exchangeFromRow];
      boardPieces[exchangeFromCol][exchangeFromRow] = boardPieces[exchangeToCol][exchangeToRow];
      cellHealth[exchangeFromCol][exchangeFromRow] = cellHealth[exchangeToCol][exchangeToRow];
      boardPieces[exchangeToCol][exchangeToRow] = swappedPiece;
      cellHealth[exchangeToCol][exchangeToRow] = swappedHealth;
    } else {
      byte swappedPiece = boardPieces[computerExchangeFromCol][computerExchangeFromRow];
      int swappedHealth = cellHealth[computerExchangeFromCol][computerExchangeFromRow];
      boardPieces[computerExchangeFromCol][computerExchangeFromRow] = boardPieces[computerExchangeToCol][computerExchangeToRow];
      cellHealth[computerExchangeFromCol][computerExchangeFromRow] = cellHealth[computerExchangeToCol][computerExchangeToRow];
      boardPieces[computerExchangeToCol][computerExchangeToRow] = swappedPiece;
      cellHealth[computerExchangeToCol][computerExchangeToRow] = swappedHealth;
    }
    waitFrames(1);
  }

  /**
   * Only the first five entries of powerPointCols and powerPointRows are checked. The first entry matching both
   * squareCol and squareRow gets its marker drawn, and the method returns true right away, so at most one marker
   * is drawn per call.
   */
  private static boolean drawPowerPointAt(int squareCol, int squareRow) {
    for (int i = 0; i < 5; i++) {
      if (powerPointCols[i] == squareCol && powerPointRows[i] == squareRow) {
        drawPowerPoint(BoardCanvas.backBuffer, i);
        return true;
      }
    }
    return false;
  }

  /** Fills the counter array that belongs to piece 7 or 17 with 20. */
  private static void forfeitLeaderSpells(int loserPiece) {
    if (loserPiece == 7) {
      for (int i = 0; i < lightSpells.length; i++)
        lightSpells[i] = 20;
    } else if (loserPiece == 17) {
      for (int i = 0; i < darkSpells.length; i++)
        darkSpells[i] = 20;
    }
  }

  private static void applyBattleResult() {
    // This runs only once nothing is pending: every counter is zero and no flash or board change
    // is active. Clearing battleDecided first makes the pending move apply exactly once.
    if (battleDecided && playerShotDx == 0 && playerShotDy == 0 && computerShotDx == 0 && computerShotDy == 0 && !playerAttacking && !computerAttacking) {
      battleDecided = false;
      // battleWinnerSide starts at 20 so the branches below decide it. If it is still 20 at the end, the
      // destination cell is emptied.
      battleWinnerSide = 20;

      // Both this branch and the computerHealth branch can run in the same call. The computerHealth branch runs
      // second, so its writes to the destination cell win.
      if (playerHealth <= 0) {
        if (battleWinnerSide == playerSide)
          battleWinnerSide = 20;
        else
          battleWinnerSide = computerSide;
        drawCountdownActive = false;
        drawCountdown = 12;

        if (computerFighter != 8 && computerFighter != 18 || computerIsShapeChanger)
          boardPieces[moveDestCol][moveDestRow] = computerOriginalPiece;
        else
          boardPieces[moveDestCol][moveDestRow] = computerFighter;

        forfeitLeaderSpells(playerOriginalPiece);

        if ((computerFighter == 18 || computerFighter == 8) && computerOriginalPiece != 16) {
          boardPieces[moveDestCol][moveDestRow] = 20;
          cellHealth[moveDestCol][moveDestRow] = 0;
          elementalVanishes = true;
        }

        if (computerIsShapeChanger) {
          cellHealth[moveDestCol][moveDestRow] = maxHealthByType[16];
          boardPieces[moveDestCol][moveDestRow] = 16;
        } else {
          // The value written is capped at the piece type's maximum: computerHealth 70 against a maximum
          // of 50 stores 50.
          cellHealth[moveDestCol][moveDestRow] = (computerHealth > maxHealthByType[computerFighter])
              ? maxHealthByType[computerFighter] : computerHealth;
        }

        if (playerFighter != 8 && playerFighter != 18) {
          if (playerIsShapeChanger)
            playerRevivePiece = 16;
          else
            playerRevivePiece = playerFighter;
        }

        if (playerIsShapeChanger)
          addCaptured((byte) 16);
        else
          addCaptured(playerFighter);

        if (imprisonedPlayerCol == moveDestCol && imprisonedPlayerRow == moveDestRow) {
          imprisonedPlayerCol = -1;
          imprisonedPlayerRow = -1;
        }
        if (playerFighter == 7 || playerFighter == 17) {
          playerLeaderCol = -1;
          playerLeaderRow = -1;
        }
      }

      if (computerHealth <= 0) {
        if (battleWinnerSide == computerSide)
          battleWinnerSide = 20;
        else
          battleWinnerSide = playerSide;
        drawCountdownActive = false;
        drawCountdown = 12;

        if (playerFighter != 8 && playerFighter != 18 || playerIsShapeChanger)
          boardPieces[moveDestCol][moveDestRow] = playerOriginalPiece;
        else
          boardPieces[moveDestCol][moveDestRow] = playerFighter;

        forfeitLeaderSpells(computerOriginalPiece);

        if ((playerFighter == 18 || playerFighter == 8) && playerOriginalPiece != 16) {
          boardPieces[moveDestCol][moveDestRow] = 20;
          cellHealth[moveDestCol][moveDestRow] = 0;
          elementalVanishes = true;
        }
        if (playerIsShapeChanger) {
          cellHealth[moveDestCol][moveDestRow] = maxHealthByType[16];
          boardPieces[moveDestCol][moveDestRow] = 16;
        } else {
          // This is the same cap, applied to playerHealth for playerFighter.
          cellHealth[moveDestCol][moveDestRow] = (playerHealth > maxHealthByType[playerFighter])
              ? maxHealthByType[playerFighter] : playerHealth;
        }

        if ((computerFighter != 8 && computerFighter != 18))
          if (computerIsShapeChanger)
            computerRevivePiece = 16;
          else
            computerRevivePiece = computerFighter;

        if (imprisonedComputerCol == moveDestCol && imprisonedComputerRow == moveDestRow) {
          imprisonedComputerCol = -1;
          imprisonedComputerRow = -1;
        }
        if (computerFighter == 7 || computerFighter == 17) {
          computerLeaderCol = -1;
          computerLeaderRow = -1;
        }
      }

      if (playerFighter != 18 && computerFighter != 18) {
        if (playerFighter == 8 || computerFighter == 8)
          boardPieces[moveFromCol][moveFromRow] = 7;
      } else
        boardPieces[moveFromCol][moveFromRow] = 17;

      if (boardPieces[moveDestCol][moveDestRow] == 18 || boardPieces[moveDestCol][moveDestRow] == 8) {
        boardPieces[moveDestCol][moveDestRow] = 20;
        cellHealth[moveDestCol][moveDestRow] = 0;
      }

      actionState = 677;
      if (battleWinnerSide == 20) {
        boardPieces[moveDestCol][moveDestRow] = 20;
        cellHealth[moveDestCol][moveDestRow] = 0;
      }
    }
  }

  private void playComputerTurn() {
    if (playerWon || playerLost || gameDrawn || actionInProgress)
      return;

    try {
      Thread.sleep(750L);
    } catch (Throwable e) {
    }

    scanBoard();
    planMoveActive = true;

    // A plan move from tryComputerSpell replaces the scored move for this turn.
    if (tryComputerSpell())
      return;

    planMoveActive = false;
    computeCellScores(computerSide);
    computeMoveScores();

    // Without a scored move (no piece may move, or every move scores below 0) the turn passes.
    if (topMoveCount == 0) {
      playerTurn = !playerTurn;
      return;
    }

    // Usually takes one of the two best moves, otherwise a random one from the list.
    int pick;
    // aiRandomness must be positive. A wider score gap makes the top move likelier: with
    // aiRandomness 10 and scores 30 and 24, a roll of 0..9 must be at most 6, which gives 7 chances
    // in 10.
    if (Math.abs(random.nextInt()) % aiRandomness <= topMoveScores[0] - topMoveScores[1]) {
      pick = 0;
    } else if (topMoveCount > 1 && Math.abs(random.nextInt()) % aiRandomness <= topMoveScores[1] - topMoveScores[2]) {
      pick = 1;
    } else {
      // The remainder is 0..aiRandomness-1 and is capped at topMoveCount-1, so it never indexes past
      // the filled entries.
      pick = Math.min(Math.abs(random.nextInt() % aiRandomness), topMoveCount - 1);
    }

    moveFromCol = topMoveFromCols[pick];
    moveFromRow = topMoveFromRows[pick];
    moveDestCol = goalCol = topMoveToCols[pick];
    moveDestRow = goalRow = topMoveToRows[pick];
    movingPiece = boardPieces[moveFromCol][moveFromRow];
    movingPieceHealth = cellHealth[moveFromCol][moveFromRow];
    tryMove(moveFromCol, moveFromRow, moveDestCol, moveDestRow, false);

    boardPieces[moveFromCol][moveFromRow] = 20;
    cellHealth[moveFromCol][moveFromRow] = 0;

    movingPieceX = boardX + moveFromCol * cellWidth;
    movingPieceY = boardY + moveFromRow * cellHeight;
    stepTargetX = boardX + moveDestCol * cellWidth;
    stepTargetY = boardY + moveDestRow * cellHeight;

    moveAnimating = true;
    onFinalStep = false;
  }

  private boolean tryComputerSpell() {
    int i;
    int j;
    // Without a king position (-1 marks none), no plan is tried, and playComputerTurn falls back to
    // scored moves.
    if (computerLeaderCol < 0 || computerLeaderRow < 0 || imprisonedComputerCol == computerLeaderCol && imprisonedComputerRow == computerLeaderRow)
      return false;
    // The finders are tried in priority order and the first that succeeds wins. Writing 20 into
    // its computerSpells slot makes that finder's guard fail afterwards, so each plan fires once until
    // computerSpells is reset.
    if (planImprison()) {
      actionState = 0;
      computerSpells[0] = (byte) 20;
      return true;
    }
    if (planShiftTime()) {
      // shiftedShades ends up with every squareShades value negated, except cells holding 7 or -7.
      Archon.copyBoard(squareShades, shiftedShades);
      for (i = 0; i < 9; i++) {
        for (j = 0; j < 9; j++)
          if (squareShades[i][j] != 7 && squareShades[i][j] != -7)
            shiftedShades[i][j] = (byte) -squareShades[i][j];

      }
      actionState = 3;
      computerSpells[3] = (byte) 20;
      return true;
    }
    if (planSummon()) {
      actionState = 6;
      computerSpells[6] = (byte) 20;
      computerSummonMode = true;
      pieceHeld = true;
      moveFromCol = computerLeaderCol;
      moveFromRow = computerLeaderRow;
      movingPieceX = boardX + moveFromCol * cellWidth;
      movingPieceY = boardY + moveFromRow * cellHeight;
      moveDestCol = summonTargetCol;
      moveDestRow = summonTargetRow;
      stepTargetX = boardX + moveDestCol * cellWidth;
      stepTargetY = boardY + moveDestRow * cellHeight;
      // A move accepted by tryMove turns computerSummonMode off. A rejected one clears pieceHeld instead.
      if (tryMove(moveFromCol, moveFromRow, moveDestCol, moveDestRow, false))
        computerSummonMode = false;
      else
        pieceHeld = false;
      moveAnimating = true;
      return true;
    }
    if (planTeleport()) {
      actionState = 2;
      computerSpells[2] = (byte) 20;
      moveFromCol = (byte) animFromCol;
      moveFromRow = (byte) animFromRow;
      moveDestCol = goalCol = (byte) animToCol;
      moveDestRow = goalRow = (byte) animToRow;
      movingPiece = boardPieces[animFromCol][animFromRow];
      movingPieceHealth = cellHealth[animFromCol][animFromRow];
      // The piece type's moveType and moveRange are kept in heldMoveType/heldMoveRange before being
      // overwritten with 2 and 8 for this move.
      heldMoveType = moveType[movingPiece];
      heldMoveRange = moveRange[movingPiece];
      moveType[movingPiece] = 2;
      moveRange[movingPiece] = 8;
      tryMove(animFromCol, animFromRow, animToCol, animToRow, false);
      boardPieces[animFromCol][animFromRow] = 20;
      cellHealth[animFromCol][animFromRow] = 0;
      movingPieceX = boardX + animFromCol * cellWidth;
      movingPieceY = boardY + animFromRow * cellHeight;
      stepTargetX = boardX + animToCol * cellWidth;
      stepTargetY = boardY + animToRow * cellHeight;
      moveAnimating = true;
      onFinalStep = false;
      return true;
    }
    if (planRevive()) {
      actionState = 5;
      computerSpells[5] = (byte) 20;
      return true;
    }
    if (planHeal()) {
      actionState = 1;
      computerSpells[1] = (byte) 20;
      return true;
    } else {
      return false;
    }
  }

  private static boolean planImprison() {
    if (computerSpells[0] != 0)
      return false;
    // The centre cell's value decides whether this plan applies: side 0 needs -4, -2, 1, 3 or 5,
    // and side 1 needs -5, -3, -1, 2 or 4. planShiftTime uses the two sets swapped.
    if (computerSide == 0 && (squareShades[4][4] == -4 ||
        squareShades[4][4] == -2 || squareShades[4][4] == 1 ||
        squareShades[4][4] == 3 || squareShades[4][4] == 5) ||
        computerSide == 1 && (squareShades[4][4] == -5 ||
        squareShades[4][4] == -3 || squareShades[4][4] == -1 ||
        squareShades[4][4] == 2 || squareShades[4][4] == 4)) {
      if (isPowerPoint(playerLeaderCol, playerLeaderRow) || playerLeaderCol <= -1 || playerLeaderRow <= -1) {
        if (playerSpells[3] != 3 || computerSpells[3] == 3) {
          if (Math.abs(random.nextInt()) % 4 + 1 > candidateCount) {
            if (Math.abs(random.nextInt()) % 4 == 0)
              if (random.nextInt() < 0) {
                for (int i = 8; i >= 0; i--) {
                  for (int l = 8; l >= 0; l--)
                    if (((boardPieces[i][l] == 12 || boardPieces[i][l] == 16) && computerSide == 0
                        && (squareShades[i][l] == 7 || squareShades[i][l] == 6 || squareShades[i][l] == squareShades[4][4])
                        || computerSide == 1
                            && (squareShades[i][l] == -7 || squareShades[i][l] == -6
                                || squareShades[i][l] == squareShades[4][4])
                            && (boardPieces[i][l] == 1 || boardPieces[i][l] == 4))
                        && !isPowerPoint(i, l)) {
                      imprisonedPlayerCol = (byte) i;
                      imprisonedPlayerRow = (byte) l;
                      return true;
                    }

                }

                return false;
              } else {
                for (int j = 0; j < 9; j++) {
                  for (int i1 = 0; i1 < 9; i1++)
                    if (((boardPieces[j][i1] == 12 || boardPieces[j][i1] == 16) && computerSide == 0
                        && (squareShades[j][i1] == 7 || squareShades[j][i1] == 6 || squareShades[j][i1] == squareShades[4][4])
                        || computerSide == 1
                            && (squareShades[j][i1] == -7 || squareShades[j][i1] == -6
                                || squareShades[j][i1] == squareShades[4][4])
                            && (boardPieces[j][i1] == 1 || boardPieces[j][i1] == 4))
                        && !isPowerPoint(j, i1)) {
                      imprisonedPlayerCol = (byte) j;
                      imprisonedPlayerRow = (byte) i1;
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
            // This picks the unattacked candidate with the highest maxHealthByType, and ties keep
            // the earlier one. If none qualifies, i2 stays 0 and the first candidate is returned.
            for (int k2 = 0; k2 < candidateCount; k2++)
              if (maxHealthByType[boardPieces[candidateTargetCols[k2]][candidateTargetRows[k2]]] > k1
                  && !isPowerPoint(candidateTargetCols[k2], candidateTargetRows[k2])) {
                k1 = maxHealthByType[boardPieces[candidateTargetCols[k2]][candidateTargetRows[k2]]];
                i2 = k2;
              }

            imprisonedPlayerCol = candidateTargetCols[i2];
            imprisonedPlayerRow = candidateTargetRows[i2];
            return true;
          }
        } else {
          return false;
        }
      } else {
        imprisonedPlayerCol = playerLeaderCol;
        imprisonedPlayerRow = playerLeaderRow;
        return true;
      }
    } else {
      return false;
    }
  }

  private static boolean planShiftTime() {
    if (computerSpells[3] != 3)
      return false;
    if (computerSide == 0 && squareShades[4][4] == -6 || computerSide == 1 && squareShades[4][4] == 6) {
      if (imprisonedComputerCol >= 0 && imprisonedComputerRow >= 0)
        return true;
      return false;
    }
    if (computerSide == 0 && (squareShades[4][4] == -5 ||
        squareShades[4][4] == -3 || squareShades[4][4] == -1 ||
        squareShades[4][4] == 2 || squareShades[4][4] == 4) ||
        computerSide == 1 && (squareShades[4][4] == -4 ||
        squareShades[4][4] == -2 || squareShades[4][4] == 1 ||
        squareShades[4][4] == 3 || squareShades[4][4] == 5)) {
      if (imprisonedComputerCol >= 0 && imprisonedComputerRow >= 0)
        if (playerSpells[3] == 3)
          return false;
        else
          return true;
      if (imprisonedPlayerCol > -1 && imprisonedPlayerRow > -1)
        return true;
      if (computerSpells[0] == 0)
        return false;
      return playerSpells[0] != 0 && playerSpells[3] != 3;
    } else {
      return false;
    }
  }

  private static boolean planSummon() {
    if (computerSpells[6] != 6)
      return false;
    if (!isPowerPoint(playerLeaderCol, playerLeaderRow) && playerLeaderCol > -1 && playerLeaderRow > -1) {
      if (playerLeaderCol == imprisonedPlayerCol && playerLeaderRow == imprisonedPlayerRow) {
        if (playerSide == 0 && squareShades[playerLeaderCol][playerLeaderRow] < -3
            || playerSide == 1 && squareShades[playerLeaderCol][playerLeaderRow] > 3) {
          summonTargetCol = playerLeaderCol;
          summonTargetRow = playerLeaderRow;
          return true;
        } else {
          return false;
        }
      } else {
        summonTargetCol = playerLeaderCol;
        summonTargetRow = playerLeaderRow;
        return true;
      }
    } else if (Math.abs(random.nextInt()) % 4 + 1 > candidateCount) {
      if (Math.abs(random.nextInt()) % 4 == 0) {
        for (int i = 0; i < 9; i++) {
          for (int j = 0; j < 9; j++)
            if ((computerSide == 0 && squareShades[i][j] > 3 && (boardPieces[i][j] == 16 || boardPieces[i][j] == 12)
                || computerSide == 1 && squareShades[i][j] < -3
                    && (boardPieces[i][j] == 1 || boardPieces[i][j] == 4))
                && !isPowerPoint(i, j)
                && (i != imprisonedPlayerCol || j != imprisonedPlayerRow)) {
              summonTargetCol = (byte) i;
              summonTargetRow = (byte) j;
              return true;
            }

        }

        return false;
      } else {
        return false;
      }
    } else {
      // This returns the first candidate whose squareShades is below -3 for side 0 or above 3 for
      // side 1.
      for (int k = 0; k < candidateCount; k++)
        if (playerSide == 0 && squareShades[candidateTargetCols[k]][candidateTargetRows[k]] < -3
            || playerSide == 1 && squareShades[candidateTargetCols[k]][candidateTargetRows[k]] > 3) {
          summonTargetCol = candidateTargetCols[k];
          summonTargetRow = candidateTargetRows[k];
          return true;
        }

      return false;
    }
  }

  private boolean planTeleport() {
    if (computerSpells[2] != 2)
      return false;
    int j = 0;
    int k = 0;
    if (!isPowerPoint(playerLeaderCol, playerLeaderRow) && playerLeaderCol > -1 && playerLeaderRow > -1
        && (imprisonedPlayerCol != playerLeaderCol || imprisonedPlayerRow != playerLeaderRow || playerSide == 0 && squareShades[playerLeaderCol][playerLeaderRow] < -3
            || playerSide == 1 && squareShades[playerLeaderCol][playerLeaderRow] > 3)) {
      for (int l = 0; l < ownCount; l++)
        if ((boardPieces[ownPieceCols[l]][ownPieceRows[l]] == 3 || boardPieces[ownPieceCols[l]][ownPieceRows[l]] == 2
            || boardPieces[ownPieceCols[l]][ownPieceRows[l]] == 1 || boardPieces[ownPieceCols[l]][ownPieceRows[l]] == 4
            || boardPieces[ownPieceCols[l]][ownPieceRows[l]] == 6 ||
                 boardPieces[ownPieceCols[l]][ownPieceRows[l]] == 10 ||
                 boardPieces[ownPieceCols[l]][ownPieceRows[l]] == 16 ||
                 boardPieces[ownPieceCols[l]][ownPieceRows[l]] == 12 ||
                 boardPieces[ownPieceCols[l]][ownPieceRows[l]] == 15
                 ||
                 boardPieces[ownPieceCols[l]][ownPieceRows[l]] == 11
                ) && !isPowerPoint(ownPieceCols[l], ownPieceRows[l])
            && !tryMove(ownPieceCols[l], ownPieceRows[l], playerLeaderCol, playerLeaderRow,
                    false)) {
          if (computerSide == 0)
            k -= squareShades[ownPieceCols[l]][ownPieceRows[l]] * 10;
          else
            k += squareShades[ownPieceCols[l]][ownPieceRows[l]] * 10;
          if (Math.abs(random.nextInt()) % 100 < k) {
            animToCol = playerLeaderCol;
            animToRow = playerLeaderRow;
            animFromCol = ownPieceCols[l];
            animFromRow = ownPieceRows[l];
            return true;
          }
          k += 10;
        }

    }
    if (Math.abs(random.nextInt()) % 4 == 0) {
      int i;
      if (computerSide == 0)
        i = 0;
      else
        i = 8;
      int k1 = Math.abs(random.nextInt()) % 9;
      if (boardPieces[i][k1] == 20)
        return false;
      if (pieceSide[boardPieces[i][k1]] == computerSide && !isPowerPoint(i, k1)) {
        if (boardPieces[i][k1] == 15 || boardPieces[i][k1] == 2) {
          if (random.nextInt() < 0) {
            int l1 = 0;
            if (computerSide == 0) {
              for (int k2 = 7; k2 < 9; k2++) {
                for (int j3 = 0; j3 < 9; j3++)
                  if (scoreMove(i, k1, k2, j3) + cellScores[i][k1] > l1 && !isPowerPoint(k2, j3))
                    l1 = scoreMove(i, k1, k2, j3) + cellScores[i][k1];

              }

              // The best score plus the source's cellScores value must exceed 47.
              if (l1 <= 47)
                return false;
              for (int l2 = 7; l2 < 9; l2++) {
                for (int k3 = 0; k3 < 9; k3++)
                  if (scoreMove(i, k1, l2, k3) + cellScores[i][k1] == l1 && !isPowerPoint(l2, k3)) {
                    animToCol = l2;
                    animToRow = k3;
                    animFromCol = i;
                    animFromRow = k1;
                    return true;
                  }

              }

              return false;
            } else {
              for (int i3 = 0; i3 < 1; i3++) {
                for (int l3 = 0; l3 < 9; l3++)
                  if (scoreMove(i, k1, i3, l3) + cellScores[i][k1] > l1 && !isPowerPoint(i3, l3))
                    l1 = scoreMove(i, k1, i3, l3) + cellScores[i][k1];

              }

              if (l1 <= 47)
                return false;
              for (int j4 = 0; j4 < 1; j4++) {
                for (int i5 = 0; i5 < 9; i5++)
                  if (scoreMove(i, k1, j4, i5) + cellScores[i][k1] == l1 && !isPowerPoint(j4, i5)) {
                    animToCol = j4;
                    animToRow = i5;
                    animFromCol = i;
                    animFromRow = k1;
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
          if (computerSide == 0) {
            // Pieces 10, 3, 6 and 11 move straight down their column to the far row. That cell
            // must belong to playerSide and have a squareShades beyond 4 (side 0) or below -4 (side
            // 1).
            if (pieceSide[boardPieces[8][k1]] == playerSide && squareShades[8][k1] > 4) {
              animToCol = 8;
              animToRow = k1;
              animFromCol = i;
              animFromRow = k1;
              return true;
            }
          } else if (pieceSide[boardPieces[0][k1]] == playerSide
              && squareShades[0][k1] < -4) {
            animToCol = 0;
            animToRow = k1;
            animFromCol = i;
            animFromRow = k1;
            return true;
          }
        }
      }
    }
    return false;
  }

  private static boolean planRevive() {
    if (computerSpells[5] != 5)
      return false;
    computerRevivePiece = 20;
    if (computerSide == 0) {
      computerRevivePiece = 1;
      for (int i = 0; i < ownCount; i++)
        if (boardPieces[ownPieceCols[i]][ownPieceRows[i]] == computerRevivePiece)
          computerRevivePiece = 20;

      if (computerRevivePiece == 20) {
        computerRevivePiece = 4;
        for (int j = 0; j < ownCount; j++)
          if (boardPieces[ownPieceCols[j]][ownPieceRows[j]] == computerRevivePiece)
            computerRevivePiece = 20;

      }
    } else {
      computerRevivePiece = 12;
      for (int k = 0; k < ownCount; k++)
        if (boardPieces[ownPieceCols[k]][ownPieceRows[k]] == computerRevivePiece)
          computerRevivePiece = 20;

      if (computerRevivePiece == 20) {
        computerRevivePiece = 16;
        for (int l = 0; l < ownCount; l++)
          if (boardPieces[ownPieceCols[l]][ownPieceRows[l]] == computerRevivePiece)
            computerRevivePiece = 20;

      }
    }
    if (computerRevivePiece == 20)
      return false;
    int i1 = 0;
    // The bounds cover columns computerLeaderCol-1 to computerLeaderCol+1 and rows computerLeaderRow-1 to computerLeaderRow+1, clamped to
    // the board. Only a target scoring above 0 succeeds.
    for (int j1 = Math.max(computerLeaderCol - 1, 0); j1 < Math.min(computerLeaderCol + 2, 9); j1++) {
      for (int k1 = Math.max(computerLeaderRow - 1, 0); k1 < Math.min(computerLeaderRow + 2,
          9); k1++)
        if (boardPieces[j1][k1] == 20 && scoreMove(computerLeaderCol, computerLeaderRow, j1, k1) > i1
            && (computerSide == 0 && squareShades[j1][k1] > 0 || computerSide == 1 && squareShades[j1][k1] < 0)
            && !isPowerPoint(j1, k1)) {
          i1 = scoreMove(computerLeaderCol, computerLeaderRow, j1, k1);
          reviveTargetCol = (byte) j1;
          reviveTargetRow = (byte) k1;
        }

    }

    if (i1 < 1)
      return false;
    else
      return true;
  }

  private static boolean planHeal() {
    if (computerSpells[1] != 1)
      return false;
    if (computerSide == 0) {
      for (int i = 0; i < ownCount; i++)
        if (!isPowerPoint(ownPieceCols[i], ownPieceRows[i])
            && (boardPieces[ownPieceCols[i]][ownPieceRows[i]] == 7
                || boardPieces[ownPieceCols[i]][ownPieceRows[i]] == 1
                || boardPieces[ownPieceCols[i]][ownPieceRows[i]] == 4)
            && cellHealth[ownPieceCols[i]][ownPieceRows[i]] < 60) {
          healTargetCol = ownPieceCols[i];
          healTargetRow = ownPieceRows[i];
          return true;
        }

      return false;
    }
    for (int j = 0; j < ownCount; j++)
      if (!isPowerPoint(ownPieceCols[j], ownPieceRows[j])
          && (boardPieces[ownPieceCols[j]][ownPieceRows[j]] == 17
              || boardPieces[ownPieceCols[j]][ownPieceRows[j]] == 12)
          && cellHealth[ownPieceCols[j]][ownPieceRows[j]] < 60) {
        healTargetCol = ownPieceCols[j];
        healTargetRow = ownPieceRows[j];
        return true;
      }

    return false;
  }

  /** Clears the best-move lists and scores every legal move of the listed pieces. */
  private void computeMoveScores() {
    int i = 0;
    for (int j = 0; j < topMoveScores.length; j++) {
      topMoveScores[j] = 0;
      topMoveFromCols[j] = -1;
      topMoveFromRows[j] = -1;
      topMoveToCols[j] = -1;
      topMoveToRows[j] = -1;
    }

    topMoveCount = 0;
    for (int k = 0; k < ownCount; k++) {
      if (imprisonedComputerCol == ownPieceCols[k] && imprisonedComputerRow == ownPieceRows[k])
        continue;
      for (int l = 0; l < 9; l++) {
        for (int k1 = 0; k1 < 9; k1++)
          if (tryMove(ownPieceCols[k], ownPieceRows[k], l, k1, false)
              && (ownPieceCols[k] != l || ownPieceRows[k] != k1)) {
            i = scoreMove(ownPieceCols[k], ownPieceRows[k], l, k1);
            addCandidateMove(ownPieceCols[k], ownPieceRows[k], l, k1, i);
          }

      }

    }

  }

  /**
   * pieceSide, maxHealthByType and moveType are indexed by piece codes, including the 20 left on
   * cleared squares, so they need at least 21 entries.
   */
  private static int scoreMove(int originCol, int originRow, int targetCol, int targetRow) {
    int i1 = 0;
    // An escape from an attacked square to an unattacked one is scored from the destination's
    // squareShades alone. With the state -3, side 1 scores (7+3)/2 = 5 and side 0 scores 4/2 = 2.
    if (manyOnPowerPoints && isPowerPoint(originCol, originRow) && !isPowerPoint(targetCol, targetRow)) {
      if (computerSide == 1) {
        i1 = i1 + (7 - squareShades[targetCol][targetRow]) / 2;
      } else {
        i1 = i1 + (squareShades[targetCol][targetRow] + 7) / 2;
      }
      if (pieceSide[boardPieces[targetCol][targetRow]] == playerSide)
        i1 += aiRandomness;
      return i1;
    }
    i1 = cellScores[targetCol][targetRow];
    if (pieceSide[boardPieces[targetCol][targetRow]] == playerSide) {
      i1 += maxHealthByType[boardPieces[targetCol][targetRow]] - cellHealth[targetCol][targetRow];
      if (pieceSide[boardPieces[targetCol][targetRow]] != playerSide)
        i1 -= 5;
      i1 -= materialDiff;
      // When difficultyChoice is 2, the destination state weighs half as much: state 5 for side 0
      // adds 12/4 = 3 instead of 12/2 = 6.
      if (Archon.difficultyChoice == 2) {
        if (computerSide == 1) {
          i1 += (7 - squareShades[targetCol][targetRow]) / 4;
        } else {
          i1 += (squareShades[targetCol][targetRow] + 7) / 4;
        }
      } else if (computerSide == 1) {
        i1 += (7 - squareShades[targetCol][targetRow]) / 2;
      } else {
        i1 += (squareShades[targetCol][targetRow] + 7) / 2;
      }
      i1 += homeSquareBonus(targetCol, targetRow);
      if (fewPiecesLeft)
        i1 += maxHealthByType[boardPieces[originCol][originRow]] - maxHealthByType[boardPieces[targetCol][targetRow]];
    } else if (pieceSide[boardPieces[targetCol][targetRow]] != 20) {
      return 0;
    }
    // The score is the cellScores gain from source to destination, plus the bonuses above.
    return i1 -= cellScores[originCol][originRow];
  }

    // Collects the pieces of both sides, their leaders and the enemy pieces deep in our half.
    private static void scanBoard() {
        computerLeaderCol = -1;
        computerLeaderRow = -1;
        playerLeaderCol = -1;
        playerLeaderRow = -1;
        ownCount = 0;
        enemyCount = 0;
        manyOnPowerPoints = false;
        fewPiecesLeft = false;
        int ownOnPower = 0;
        int enemyOnPower = 0;
        candidateCount = 0;
        for (int col = 0; col < 9; col++) {
            for (int row = 0; row < 9; row++) {
                // Own pieces are those on side computerSide and enemy ones those on playerSide. Cells
                // whose code maps to neither are skipped. ownPieceCols and enemyPieceCols receive the
                // column index, the other lists the row. The lists are written without bounds
                // checks, so they must hold every piece one side can have.
                if (pieceSide[boardPieces[col][row]] == computerSide) {
                    if (boardPieces[col][row] == 7 && computerSide == 0 || boardPieces[col][row] == 17 && computerSide == 1) {
                        computerLeaderCol = (byte) col;
                        computerLeaderRow = (byte) row;
                    }
                    ownPieceCols[ownCount] = col;
                    ownPieceRows[ownCount] = row;
                    ownCount++;
                    if (isPowerPoint(col, row)) {
                        ownOnPower++;
                    }
                } else if (pieceSide[boardPieces[col][row]] == playerSide) {
                    if (boardPieces[col][row] == 7 && playerSide == 0 || boardPieces[col][row] == 17 && playerSide == 1) {
                        playerLeaderCol = (byte) col;
                        playerLeaderRow = (byte) row;
                    }
                    enemyPieceCols[enemyCount] = col;
                    enemyPieceRows[enemyCount] = row;
                    enemyCount++;
                    if (isPowerPoint(col, row)) {
                        enemyOnPower++;
                    }
                    if (computerSide == 1 && col > 4 && (boardPieces[col][row] == 7 || boardPieces[col][row] == 1
                            || boardPieces[col][row] == 4 || boardPieces[col][row] == 6)
                            || computerSide == 0 && col < 4
                            && (boardPieces[col][row] == 17 || boardPieces[col][row] == 12
                                    || boardPieces[col][row] == 16 || boardPieces[col][row] == 11)) {
                        candidateTargetCols[candidateCount] = (byte) col;
                        candidateTargetRows[candidateCount] = (byte) row;
                        candidateCount++;
                    }
                }
            }
        }
        // More than three pieces of either side on power squares turns on the +12 power-square
        // bonus in computeCellScores; fewer than five pieces on either side sets fewPiecesLeft.
        if (ownOnPower > 3 || enemyOnPower > 3) {
            manyOnPowerPoints = true;
        }
        if (enemyCount < 5 || ownCount < 5) {
            fewPiecesLeft = true;
        }
        materialDiff = ownCount - enemyCount;
    }

    private static void computeCellScores(int side) {
        for (int col = 0; col < 9; col++) {
            for (int row = 0; row < 9; row++) {
                cellScores[col][row] = cellBaseScores[col][row];
                if (Archon.difficultyChoice != 2) {
                    if (side == 1) {
                        cellScores[col][row] += (7 - squareShades[col][row]) / 2;
                    } else {
                        cellScores[col][row] += (squareShades[col][row] + 7) / 2;
                    }
                }
                cellScores[col][row] += homeSquareBonus(col, row);
                if (squareShades[col][row] != 7 && squareShades[col][row] != -7) {
                    if (squareShades[col][row] > 0 && side == 0) {
                        cellScores[col][row]++;
                    } else if (squareShades[col][row] < 0 && side == 0) {
                        cellScores[col][row]--;
                    } else if (squareShades[col][row] > 0 && side == 1) {
                        cellScores[col][row]--;
                    } else if (squareShades[col][row] < 0 && side == 1) {
                        cellScores[col][row]++;
                    }
                }
                if (manyOnPowerPoints && isPowerPoint(col, row)) {
                    cellScores[col][row] += 12;
                }
                if (pieceSide[boardPieces[col][row]] == side) {
                    cellScores[col][row] -= 30;
                }
            }
        }
    }

    // Extra score for the two home squares at (0, 4) and (8, 4).
    private static int homeSquareBonus(int col, int row) {
        int bonus = 0;
        if (Archon.difficultyChoice != 2) {
            if (col == 0 && row == 4) {
                bonus = 3 - countSpentSpells(lightSpells) / 2;
            } else if (col == 8 && row == 4) {
                bonus = 3 - countSpentSpells(darkSpells) / 2;
            }
        } else if (col == 0 && row == 4) {
            if (computerSide == 0) {
                bonus = -countSpentSpells(lightSpells) / 2;
            } else {
                bonus = countSpentSpells(lightSpells) / 2;
            }
        } else if (col == 8 && row == 4) {
            if (computerSide == 1) {
                bonus = -countSpentSpells(darkSpells) / 2;
            } else {
                bonus = countSpentSpells(darkSpells) / 2;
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
    private static boolean addCandidateMove(int moveFromCol, int fromRow, int toCol, int toRow, int score) {
        if (score < topMoveScores[topMoveScores.length - 1]) {
            return false;
        }
        topMoveScores[topMoveScores.length - 1] = (byte) score;
        topMoveFromCols[topMoveScores.length - 1] = (byte) moveFromCol;
        topMoveFromRows[topMoveScores.length - 1] = (byte) fromRow;
        topMoveToCols[topMoveScores.length - 1] = (byte) toCol;
        topMoveToRows[topMoveScores.length - 1] = (byte) toRow;
        // One insertion-sort pass over the whole list: j always trails i by one, and the shift
        // loop walks back while earlier scores are lower or the entries are still empty (-1).
        // Equal scores keep their order, so a new score that ties an older one ends up behind it,
        // but always ahead of the empty entries, which the first topMoveCount entries never include.
        int j = 0;
        for (int i = 1; i < topMoveScores.length; i++) {
            byte entryScore = topMoveScores[i];
            byte entryFromCol = topMoveFromCols[i];
            byte entryFromRow = topMoveFromRows[i];
            byte entryToCol = topMoveToCols[i];
            byte entryToRow = topMoveToRows[i];
            if (topMoveScores[j] < entryScore || topMoveFromCols[j] == -1) {
                do {
                    topMoveScores[j + 1] = topMoveScores[j];
                    topMoveFromCols[j + 1] = topMoveFromCols[j];
                    topMoveFromRows[j + 1] = topMoveFromRows[j];
                    topMoveToCols[j + 1] = topMoveToCols[j];
                    topMoveToRows[j + 1] = topMoveToRows[j];
                } while (--j >= 0 && (topMoveScores[j] < entryScore || topMoveFromCols[j] == -1));
                j++;
                topMoveScores[j] = entryScore;
                topMoveFromCols[j] = entryFromCol;
                topMoveFromRows[j] = entryFromRow;
                topMoveToCols[j] = entryToCol;
                topMoveToRows[j] = entryToRow;
            }
            j = i;
        }
        topMoveCount = Math.min(topMoveCount + 1, topMoveScores.length);
        return true;
    }

    private static int pixelToCol(int x) {
        return (x - boardX + cellWidth / 2) / cellWidth;
    }

    private static int pixelToRow(int y) {
        return (y - boardY + cellHeight / 2) / cellHeight;
    }

    // Direction from which the enemy is heading at us in a straight line; 20 means none.
    private static int enemyApproachDirection() {
        if (computerFighterCol == playerShotCol) {
            if (playerShotDy > 0) {
                if (playerShotRow < computerFighterRow) {
                    return 1;
                }
            } else if (playerShotDy < 0 && playerShotRow > computerFighterRow) {
                return 6;
            }
        } else if (computerFighterRow == playerShotRow) {
            if (playerShotDx > 0) {
                if (playerShotCol < computerFighterCol) {
                    return 2;
                }
            } else if (playerShotDx < 0 && playerShotCol > computerFighterCol) {
                return 5;
            }
        }
        return 20;
    }

    private static void updateAi() {
        if (computerHealth <= 0) {
            computerStepX = 0;
            computerStepY = 0;
            return;
        }
        updateCellPositions();
        if (System.currentTimeMillis() - lastThinkTime > thinkInterval) {
            incomingShotDirection = enemyApproachDirection();
            if (incomingShotDirection != 20 && lineOfSight(playerShotCol, playerShotRow, computerFighterCol, computerFighterRow) != 20) {
                dodge(incomingShotDirection);
                if (Archon.difficultyChoice == 2) {
                    setAiMode(2, true);
                } else {
                    setAiMode(2, false);
                }
            } else if (queuedShotDirection != 20) {
                if (shoot(queuedShotDirection)) {
                    setAiMode(2, true);
                }
                queuedShotDirection = 20;
            }
            lastThinkTime = System.currentTimeMillis();
        }
        steerToTarget();
        switch (aiMode) {
            case 0:
                if (lineToPlayerDirection != 20) {
                    if (computerEnergy >= unitMaxEnergy[computerFighter]) {
                        if (Math.abs(random.nextInt()) % 100 < aggression * 3) {
                            setAiMode(1, true);
                        }
                        break;
                    }
                    setAiMode(2, true);
                    break;
                }
                if (computerEnergy >= unitMaxEnergy[computerFighter] && Math.abs(random.nextInt()) % 100 < aggression) {
                    setAiMode(1, true);
                }
                break;
            case 1:
                if (canShoot(lineToPlayerDirection)) {
                    queuedShotDirection = lineToPlayerDirection;
                    break;
                }
                if (computerFighterX == computerTargetX && computerFighterY == computerTargetY) {
                    setAiMode(1, true);
                    break;
                }
                if (System.currentTimeMillis() - aiModeStartTime > currentDelay && Archon.difficultyChoice != 2) {
                    setAiMode(2, true);
                }
                break;
            case 2:
                if (computerFighterX == computerTargetX && computerFighterY == computerTargetY) {
                    setAiMode(0, true);
                    break;
                }
                if (Archon.difficultyChoice == 1 && canShoot(lineToPlayerDirection)) {
                    queuedShotDirection = lineToPlayerDirection;
                }
                break;
            default:
                break;
        }
        if (computerStepX > 0) {
            computerFacing = 5;
        } else if (computerStepX < 0) {
            computerFacing = 2;
        } else if (computerStepY > 0) {
            computerFacing = 6;
        } else if (computerStepY < 0) {
            computerFacing = 1;
        }
        // computerStuck means the position did not change since the previous call.
        if (computerFighterX == computerPrevX && computerFighterY == computerPrevY) {
            computerStuck = true;
        } else {
            computerStuck = false;
        }
        computerPrevX = computerFighterX;
        computerPrevY = computerFighterY;
    }

    private static boolean canShoot(int direction) {
        if (computerEnergy >= unitMaxEnergy[computerFighter] && direction != 20) {
            int distX = Math.abs(computerFighterX - playerFighterX);
            int distY = Math.abs(computerFighterY - playerFighterY);
            if (direction != 1 && direction != 6 || distY <= unitRange[computerFighter]) {
                if (direction != 2 && direction != 5 || distX <= unitRange[computerFighter]) {
                    if (computerFighter != 4 && computerFighter != 10 && computerFighter != 5 && computerFighter != 13) {
                        return true;
                    }
                    if (computerFighter == 4 && distX + distY < 32 || computerFighter == 10 && distX + distY < 24
                            || computerFighter == 13 && distX < unitRange[13] && distY < 4
                            || computerFighter == 5 && distX < unitRange[5] && distY < 4
                            || computerFighter == 13 && distY < unitRange[13] && distX < 4
                            || computerFighter == 5 && distY < unitRange[5] && distX < 4) {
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
        if (computerEnergy >= unitMaxEnergy[computerFighter] && direction != 20) {
            // Facing becomes 8 plus the direction, so 9, 10, 13 or 14. Pieces 10 and 4 get no step
            // vector and only restart computerAttackFrames.
            computerFacing = 8 + direction;
            computerAttacking = true;
            computerEnergy = 0;
            computerShotX = computerFighterX;
            computerShotY = computerFighterY;
            computerStepX = 0;
            computerStepY = 0;
            if (computerFighter != 10 && computerFighter != 4) {
                switch (direction) {
                    case 1:
                        computerShotDx = 0;
                        computerShotDy = -shotSpeed[computerFighter];
                        return true;
                    case 2:
                        computerShotDx = -shotSpeed[computerFighter];
                        computerShotDy = 0;
                        return true;
                    case 5:
                        computerShotDx = shotSpeed[computerFighter];
                        computerShotDy = 0;
                        return true;
                    case 6:
                        computerShotDx = 0;
                        computerShotDy = shotSpeed[computerFighter];
                        return true;
                    default:
                        return false;
                }
            }
            computerAttackFrames = 0;
            return true;
        }
        return false;
    }

    private static void setAiMode(int mode, boolean retarget) {
        if (aiMode != mode) {
            aiMode = mode;
            aiModeStartTime = System.currentTimeMillis();
            currentDelay = baseDelay + random.nextInt() % delayJitter;
        }
        if (aiMode == 1 && retarget) {
            computerTargetX = playerFighterX;
            computerTargetY = playerFighterY;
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
                computerTargetX = boardX + col * cellWidth;
                computerTargetY = boardY + row * cellHeight;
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
                computerTargetX = boardX + col * cellWidth;
                computerTargetY = boardY + row * cellHeight;
            }
        }
    }

    private static boolean steerToTarget() {
        // Steering runs only while no shot is in flight (computerAttacking false and computerShotDx and computerShotDy
        // zero), except that piece 10 always steers and in game mode 1 every piece but 4 does.
        if (!computerAttacking && computerShotDx == 0 && computerShotDy == 0 || computerFighter == 10 || Archon.difficultyChoice == 1 && computerFighter != 4) {
            if (computerFighterX < computerTargetX) {
                if (terrain[Math.min(boardCols - 1, computerFighterCol + 1)][computerFighterRow] > 2) {
                    // A step is capped by the unit's speed and by the remaining distance, so the
                    // piece never overshoots the target. The neighbour index is clamped to keep
                    // the terrain lookup on the board. If the neighbour is blocked, computerStepX keeps
                    // its previous value.
                    computerStepX = Math.min(unitSpeed[computerFighter], computerTargetX - computerFighterX);
                }
            } else if (computerFighterX > computerTargetX) {
                if (terrain[Math.max(0, computerFighterCol - 1)][computerFighterRow] > 2) {
                    computerStepX = Math.max(-unitSpeed[computerFighter], computerTargetX - computerFighterX);
                }
            } else {
                computerStepX = 0;
            }
            if (computerFighterY < computerTargetY) {
                if (terrain[computerFighterCol][Math.min(boardRows - 1, computerFighterRow + 1)] > 2) {
                    computerStepY = Math.min(unitSpeed[computerFighter], computerTargetY - computerFighterY);
                }
            } else if (computerFighterY > computerTargetY) {
                if (terrain[computerFighterCol][Math.max(0, computerFighterRow - 1)] > 2) {
                    computerStepY = Math.max(-unitSpeed[computerFighter], computerTargetY - computerFighterY);
                }
            } else {
                computerStepY = 0;
            }
            if (computerFighterX == computerTargetX && computerFighterY == computerTargetY) {
                return false;
            }
            return true;
        }
        return false;
    }

    private static boolean targetLeft() {
        if (computerFighterCol > 0 && terrain[computerFighterCol - 1][computerFighterRow] > 2) {
            computerTargetX = boardX + cellWidth * (computerFighterCol - 1);
            return true;
        }
        return false;
    }

    private static boolean targetRight() {
        if (computerFighterCol < boardCols - 1 && terrain[computerFighterCol + 1][computerFighterRow] > 2) {
            computerTargetX = boardX + cellWidth * (computerFighterCol + 1);
            computerTargetX = Math.min(computerTargetX, boardRight - cellWidth);
            return true;
        }
        return false;
    }

    private static boolean targetUp() {
        if (computerFighterRow > 0 && terrain[computerFighterCol][computerFighterRow - 1] > 2) {
            computerTargetY = boardY + cellHeight * (computerFighterRow - 1);
            return true;
        }
        return false;
    }

    private static boolean targetDown() {
        if (computerFighterRow < boardRows - 1 && terrain[computerFighterCol][computerFighterRow + 1] > 2) {
            computerTargetY = boardY + cellHeight * (computerFighterRow + 1);
            computerTargetY = Math.min(computerTargetY, boardBottom - cellHeight);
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
                    if (playerShotX > computerFighterX) {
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
                    if (playerShotY > computerFighterY) {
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
        playerFighterCol = pixelToCol(playerFighterX);
        playerFighterRow = pixelToRow(playerFighterY);
        computerFighterCol = pixelToCol(computerFighterX);
        computerFighterRow = pixelToRow(computerFighterY);
        playerShotCol = pixelToCol(playerShotX);
        playerShotRow = pixelToRow(playerShotY);
        lineToPlayerDirection = lineOfSight(computerFighterCol, computerFighterRow, playerFighterCol, playerFighterRow);
    }

    private boolean isValidTarget(int col, int row) {
        if (exchangeMode) {
            if (pieceSide[boardPieces[cursorCol][cursorCellRow]] != 20 && !isPowerPoint(cursorCol, cursorCellRow)) {
                return true;
            }
            return false;
        }
        if (imprisonMode) {
            if (pieceSide[boardPieces[cursorCol][cursorCellRow]] == computerSide && !isPowerPoint(cursorCol, cursorCellRow)) {
                return true;
            }
            return false;
        }
        if (teleportMode) {
            if (pieceHeld && pieceSide[boardPieces[cursorCol][cursorCellRow]] != playerSide
                    && !isPowerPoint(cursorCol, cursorCellRow)) {
                return true;
            }
            if (!pieceHeld && pieceSide[boardPieces[cursorCol][cursorCellRow]] == playerSide
                    && !isPowerPoint(cursorCol, cursorCellRow)) {
                return true;
            }
            return false;
        }
        if (healMode) {
            if (pieceSide[boardPieces[cursorCol][cursorCellRow]] == playerSide && !isPowerPoint(cursorCol, cursorCellRow)
                    && cellHealth[cursorCol][cursorCellRow] < maxHealthByType[boardPieces[cursorCol][cursorCellRow]]) {
                return true;
            }
            return false;
        }
        if (reviveMode) {
            if (pieceSide[boardPieces[cursorCol][cursorCellRow]] == 20 && !isPowerPoint(cursorCol, cursorCellRow)
                    && isAdjacent(cursorCol, cursorCellRow, playerLeaderCol, playerLeaderRow)) {
                return true;
            }
            return false;
        }
        if (summonMode) {
            if (pieceSide[boardPieces[cursorCol][cursorCellRow]] == computerSide && !isPowerPoint(cursorCol, cursorCellRow)) {
                return true;
            }
            return false;
        }
        if (pieceHeld && (moveFromCol != col || moveFromRow != row)) {
            return tryMove(moveFromCol, moveFromRow, col, row, false);
        }
        return true;
    }

    private static void finishSpellTarget(boolean done) {
        if (!done) {
            return;
        }
        dirtyCells[cursorCol][cursorCellRow] = true;
        // The cursor returns to the source cell unless exchangeMode or teleportMode is on and an enemy
        // leader exists. In that case it jumps to the leader and both modes end.
        if (!exchangeMode && !teleportMode || playerLeaderCol < 0 || playerLeaderRow < 0) {
            cursorCol = (byte) moveFromCol;
            cursorCellRow = (byte) moveFromRow;
        } else {
            cursorCol = playerLeaderCol;
            cursorCellRow = playerLeaderRow;
            exchangeMode = false;
            teleportMode = false;
        }
        pieceHeld = false;
        selectorSpeed = 15;
    }

    private static boolean isAdjacent(int col1, int row1, int col2, int row2) {
        if (col1 >= 0 && col1 <= 8 && row1 >= 0 && row1 <= 8 && col2 >= 0 && col2 <= 8 && row2 >= 0 && row2 <= 8) {
            if (Math.abs(col1 - col2) <= 1 && Math.abs(row1 - row2) <= 1 && (col1 != col2 || row1 != row2)) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static void drawLifeInfo(Graphics graphics, int side) {
        if (actionState == 20 && playerTurn) {
            if (cursorCol * cellHeight == cursorPixel[0] && cursorCellRow * cellHeight == cursorPixel[1]) {
                if (side == 1) {
                    Archon.drawSprite(graphics, 5, 60, 195);
                } else {
                    Archon.drawSprite(graphics, 4, 60, 195);
                }
                if (boardPieces[cursorCol][cursorCellRow] == 16) {
                    Archon.tinyFont.drawCenteredTextById(graphics, 36, 60, 200, 80, 0);
                    return;
                }
                Archon.tinyFont.drawCenteredString(graphics, cellHealth[cursorCol][cursorCellRow] + "/"
                        + maxHealthByType[boardPieces[cursorCol][cursorCellRow]], 60, 200, 80, 0);
            }
        }
    }

    // Bar colour goes from red over yellow to green; a bar that is not yet full is drawn paler.
    private static void setBarColor(Graphics graphics, int percent) {
        int clamped = Math.min(100, Math.max(0, percent));
        int red;
        int green;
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
        if (side == playerSide) {
            if (playerFighter == 16) {
                setBarColor(graphics, Math.min(unitMaxEnergy[computerFighter], playerEnergy) * 100 / unitMaxEnergy[computerFighter]);
                filled = Math.min(unitMaxEnergy[computerFighter], playerEnergy) * height / unitMaxEnergy[computerFighter];
            } else {
                setBarColor(graphics, Math.min(unitMaxEnergy[playerFighter], playerEnergy) * 100 / unitMaxEnergy[playerFighter]);
                filled = Math.min(unitMaxEnergy[playerFighter], playerEnergy) * height / unitMaxEnergy[playerFighter];
            }
        } else if (computerFighter == 16) {
            setBarColor(graphics, Math.min(unitMaxEnergy[playerFighter], computerEnergy) * 100 / unitMaxEnergy[playerFighter]);
            filled = Math.min(unitMaxEnergy[playerFighter], computerEnergy) * height / unitMaxEnergy[playerFighter];
        } else {
            setBarColor(graphics, Math.min(unitMaxEnergy[computerFighter], computerEnergy) * 100 / unitMaxEnergy[computerFighter]);
            filled = Math.min(unitMaxEnergy[computerFighter], computerEnergy) * height / unitMaxEnergy[computerFighter];
        }
        graphics.fillRect(x + 1, y + height + 1 - filled, width, filled);
        graphics.setColor(175, 164, 164);
        graphics.drawLine(x + width + 1, y + 1, x + width + 1, y + height + 1);
        graphics.drawLine(x + 1, y + height + 1, x + width, y + height + 1);
    }
}
