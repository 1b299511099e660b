import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardCanvas extends Canvas implements Runnable {
    static boolean paused = false;
    static int moveCount = 0;
    static boolean started = false;
    private static int blinkTick = 0;
    static boolean playerTurn;
    static boolean checkHuman;
    static boolean drawn;
    static boolean checkAI = false;
    static boolean moveAllowed = true;
    static boolean aiThinking;
    static boolean pendingAction2;
    static boolean hideMarks;
    static boolean kingInCheck;
    static boolean animating2;
    static boolean flashing2;
    static boolean animating;
    static boolean gameEnded;
    static boolean inHelp;
    static boolean boardChanged;
    static boolean cancelRequested;
    static boolean boardLocked;
    static boolean bishopMode;
    static boolean knightMode;
    static boolean rebuilding;
    static boolean pawnMode;
    static boolean selected;
    static boolean flashing;
    static boolean boardDirty;
    private static boolean soundPlaying;
    private static boolean musicPlaying;
    private static boolean vibrateOn;
    static int screenWidth;
    static int screenHeight;
    static int boardX = 7;
    static int boardY = 7;
    static int cellSize = 18;
    static int cellHeight = 18;
    static byte cursorX;
    static byte cursorY;
    static byte savedCursorX = 0;
    static byte savedCursorY = 0;
    private static int focusX;
    private static int focusY;
    static int animFrame;
    private byte bestPiece;
    private byte pieceDst;
    static boolean inputLocked = false;
    static int attackerHealth;
    static int bonusX;
    static int bonusY;
    static int enemyX;
    static int enemyY;
    static int enemyDy;
    static int enemyDx;
    static int attackerEnergy;
    static int defenderHealth;
    static int moveX;
    static int moveY;
    static int lastX;
    static int lastY;
    static int pairA;
    static int pairB;
    static int defenderEnergy;
    static byte attackerPick;
    static byte attackerType;
    static byte playerMarkX;
    static byte playerMarkY;
    static byte defenderPick;
    static byte defenderType;
    static byte opponentMarkX;
    static byte opponentMarkY;
    static int player = 0;
    static int startingSide = 0;
    static int opponent;
    private static byte[][] boardElevation;
    private static byte[][] boardSlope;
    private static byte[][] boardTerrain;
    static int state;
    private static boolean castleMode;
    static Graphics backBuffer;
    static boolean blinkPhase;
    private static boolean drawing;
    private static byte[] effectPieces;
    private static int[] effectX;
    private static int[] effectY;
    private static int bestToRow;
    private static int bestToCol;
    static int turnBonus;
    static boolean done;
    // squares that restore the health of the piece standing on them
    static final int[] powerRows;
    static final int[] powerCols;
    static byte[][] boardPieces;
    static int[][] boardHealth;
    static byte[][] squareShade;
    private static int aiRandomness;
    private static int aiAggressionStart;
    private static long aiThinkTime;
    static int[] maxHealth;
    static byte[] attackValues;
    static byte[] pieceBlocking;
    static byte[] pieceCollision;
    static byte[] pieceSides;
    static int[] energyLimits;
    static byte[] pieces0;
    static byte[] pieces1;
    static byte[] enemyPieces;
    static byte[] ownedPieces;
    static byte[] limits;
    static Random random;
    static int[] cursorPixels;
    static boolean limitActive;
    static int actionLimit;
    static byte enemyKingRow;
    static byte enemyKingCol;
    static byte playerKingRow;
    static byte playerKingCol;
    private static boolean[][] dirty;
    private static int visitCount;
    private static long recordTime;
    static Image bufferImage;
    static int offsetX;
    static int offsetY;
    boolean wasHidden;

    final void resetBoard() {
        started = false;
        MenuScreen.listIndex = 0;
        for (int i = 0; i < 6; i++) {
            limits[i] = 20;
        }
        bestPiece = 20;
        pieceDst = 20;
        soundPlaying = false;
        bishopMode = false;
        vibrateOn = false;
        flashing = false;
        boardDirty = false;
        rebuilding = false;
        knightMode = false;
        pawnMode = false;
        boardChanged = false;
        flashing2 = false;
        musicPlaying = false;
        selected = false;
        castleMode = false;
        aiThinking = false;
        animating2 = false;
        kingInCheck = false;
        hideMarks = false;
        moveAllowed = true;
        pendingAction2 = false;
        drawn = true;
        flashing2 = false;
        boardChanged = false;
        cancelRequested = false;
        animating = false;
        inHelp = false;
        gameEnded = false;
        boardLocked = false;
        playerMarkX = -1;
        playerMarkY = -1;
        opponentMarkX = -1;
        opponentMarkY = -1;
        attackerPick = 20;
        defenderPick = 20;
        bonusX = 0;
        bonusY = 0;
        moveX = 0;
        moveY = 0;
        // This parks the marker one cell above and left of the origin, so it is not visible until
        // set.
        enemyX = enemyY = -cellSize;
        enemyDx = 0;
        enemyDy = 0;
        // This parks the marker past the right edge of the screen, so it is not visible until set.
        lastX = lastY = screenWidth + cellSize;
        pairB = 0;
        pairA = 0;

        if (startingSide == player) {
            playerTurn = true;
        } else {
            playerTurn = false;
        }

        if (player == 0) {
            opponent = 1;
            ownedPieces = pieces0;
            enemyPieces = pieces1;
        } else {
            opponent = 0;
            ownedPieces = pieces1;
            enemyPieces = pieces0;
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
                boardHealth[row][col] = 0;
                // Every square starts as a shifting square. The fixed ±7 squares are written over
                // it afterwards.
                squareShade[row][col] = (byte) sign;
                boardElevation[row][col] = 7;
                boardSlope[row][col] = -7;
                boardTerrain[row][col] = -1;
            }
        }

        squareShade[8][7] = -7;
        squareShade[8][4] = -7;
        squareShade[8][1] = -7;
        squareShade[7][8] = -7;
        squareShade[7][5] = -7;
        squareShade[7][3] = -7;
        squareShade[7][0] = -7;
        squareShade[6][6] = -7;
        squareShade[6][2] = -7;
        squareShade[5][7] = -7;
        squareShade[5][5] = -7;
        squareShade[5][3] = -7;
        squareShade[5][1] = -7;
        squareShade[3][6] = -7;
        squareShade[3][2] = -7;
        squareShade[2][8] = -7;
        squareShade[2][5] = -7;
        squareShade[2][3] = -7;
        squareShade[2][0] = -7;
        squareShade[1][7] = -7;
        squareShade[1][1] = -7;
        squareShade[0][8] = -7;
        squareShade[0][6] = -7;
        squareShade[0][2] = -7;
        squareShade[0][0] = -7;

        squareShade[0][7] = 7;
        squareShade[0][4] = 7;
        squareShade[0][1] = 7;
        squareShade[1][8] = 7;
        squareShade[1][5] = 7;
        squareShade[1][3] = 7;
        squareShade[1][0] = 7;
        squareShade[2][6] = 7;
        squareShade[2][2] = 7;
        squareShade[3][7] = 7;
        squareShade[3][5] = 7;
        squareShade[3][3] = 7;
        squareShade[3][1] = 7;
        squareShade[5][6] = 7;
        squareShade[5][2] = 7;
        squareShade[6][8] = 7;
        squareShade[6][5] = 7;
        squareShade[6][3] = 7;
        squareShade[6][0] = 7;
        squareShade[7][7] = 7;
        squareShade[7][1] = 7;
        squareShade[8][8] = 7;
        squareShade[8][6] = 7;
        squareShade[8][2] = 7;
        squareShade[8][0] = 7;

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
                    boardHealth[row][col] = maxHealth[boardPieces[row][col]];
                }
            }
        }

        if (player == 0) {
            playerKingRow = 0;
            enemyKingRow = 8;
        } else {
            playerKingRow = 8;
            enemyKingRow = 0;
        }

        playerKingCol = 4;
        enemyKingCol = 4;
        cursorY = 4;
        savedCursorY = 4;

        if (player == 0) {
            cursorX = 0;
            savedCursorX = 0;
        } else {
            cursorX = 8;
            savedCursorX = 8;
        }

        cursorPixels[0] = cursorX * cellSize;
        cursorPixels[1] = cursorY * cellSize;

        // A musicChoice outside 0 to 2 leaves the previous game's AI settings in place.
        if (Archon.musicChoice == 2) {
            aiRandomness = 7;
            aiAggressionStart = 5;
            aiThinkTime = 600L;
        } else if (Archon.musicChoice == 0) {
            aiRandomness = 5;
            aiAggressionStart = 10;
            aiThinkTime = 300L;
        } else if (Archon.musicChoice == 1) {
            aiRandomness = 3;
            aiAggressionStart = 20;
            aiThinkTime = 25L;
        }

        // The loop index is a byte, so pieces0 can hold at most 127 entries, and pieces1 must be
        // at least as long. Unless musicChoice is 2, only entry 4 of the opponent's list is set to
        // 20. With 2, the opponent's whole list is set to 20.
        for (byte piece = 0; piece < pieces0.length; piece++) {
            if (Archon.musicChoice != 2) {
                if (player != 0) {
                    if (piece == 4) {
                        pieces0[piece] = 20;
                    } else {
                        pieces0[piece] = piece;
                    }
                    pieces1[piece] = piece;
                } else {
                    if (piece == 4) {
                        pieces1[piece] = 20;
                    } else {
                        pieces1[piece] = piece;
                    }
                    pieces0[piece] = piece;
                }
            } else if (Archon.musicChoice == 2 && opponent == 0) {
                pieces0[piece] = 20;
                pieces1[piece] = piece;
            } else if (Archon.musicChoice == 2 && opponent == 1) {
                pieces1[piece] = 20;
                pieces0[piece] = piece;
            }
        }

        moveCount = 0;
        actionLimit = 12;
        limitActive = false;
        // This keeps paused at !playerTurn so renderScene does not read the new game as a turn
        // change and call endTurn at once.
        paused = !playerTurn;
        turnBonus = 0;

        // All 16 effect slots are emptied with code 20 and parked one cell off the top-left
        // corner.
        for (int i = 0; i < 16; i++) {
            effectPieces[i] = 20;
            effectX[i] = -cellSize;
            effectY[i] = -cellHeight;
        }

        state = 445;
    }

    /**
     * This starts a new round on the current board. Pieces, health, shades, cursor, piece lists
     * and moveCount are kept. Only the turn flags, AI settings, king positions and terrain arrays
     * are reset.
     */
    final void resetRound() {
        started = false;
        bestPiece = 20;
        pieceDst = 20;
        castleMode = false;
        aiThinking = false;
        animating2 = false;
        kingInCheck = false;
        hideMarks = false;
        moveAllowed = true;
        pendingAction2 = false;
        drawn = true;
        flashing2 = false;
        boardChanged = false;
        cancelRequested = false;
        animating = false;
        boardLocked = false;
        gameEnded = false;
        inHelp = false;
        bonusX = 0;
        bonusY = 0;
        moveX = 0;
        moveY = 0;
        enemyX = enemyY = -cellSize;
        enemyDx = 0;
        enemyDy = 0;
        lastX = lastY = screenWidth + cellSize;
        pairB = 0;
        pairA = 0;

        if (player == 0) {
            opponent = 1;
            ownedPieces = pieces0;
            enemyPieces = pieces1;
        } else {
            opponent = 0;
            ownedPieces = pieces1;
            enemyPieces = pieces0;
        }

        cursorPixels[0] = cursorX * cellSize;
        cursorPixels[1] = cursorY * cellSize;

        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                boardElevation[row][col] = 7;
                boardSlope[row][col] = -7;
                boardTerrain[row][col] = -1;
            }
        }

        if (Archon.musicChoice == 2) {
            aiRandomness = 7;
            aiAggressionStart = 5;
            aiThinkTime = 600L;
        } else if (Archon.musicChoice == 0) {
            aiRandomness = 5;
            aiAggressionStart = 10;
            aiThinkTime = 300L;
        } else if (Archon.musicChoice == 1) {
            aiRandomness = 3;
            aiAggressionStart = 20;
            aiThinkTime = 25L;
        }

        if (player == 0) {
            playerKingRow = 0;
            enemyKingRow = 8;
        } else {
            playerKingRow = 8;
            enemyKingRow = 0;
        }

        playerKingCol = 4;
        enemyKingCol = 4;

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
            Archon.textFont.drawText(graphics, 96, (getWidth() - Archon.textFont.textWidth(96)) >> 1,
                    (screenHeight - Archon.textFont.lineHeight) >> 1);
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
            graphics.drawImage(bufferImage, offsetX, offsetY, 20);
        } catch (Throwable ignored) {
        }
    }

    private void tick() {
        try {
            if (Archon.currentScreen == 1) {
                if (!inputLocked) {
                    // blinkTick alternates between 0 and 1, so animFrame advances every second
                    // frame through 0 to 3. blinkPhase therefore flips every eighth frame. Nothing
                    // advances while input is locked.
                    blinkTick++;
                }

                if (blinkTick > 1) {
                    blinkTick = 0;
                }

                if (blinkTick == 1 && !inputLocked) {
                    animFrame++;
                    if (animFrame > 3) {
                        animFrame = 0;
                        blinkPhase = !blinkPhase;
                    }
                }

                if (!drawing) {
                    renderScene(backBuffer);
                }
            } else {
                Archon.gameModel.draw(backBuffer);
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
            if (Archon.redrawBackground || state == 1 || state == 0) {
                for (int row = 0; row < 9; row++) {
                    for (int col = 0; col < 9; col++) {
                        dirty[row][col] = true;
                    }
                }
            }

            if (hideMarks) {
                Archon.forceRedraw = true;
            }

            Archon.drawFrame(graphics);

            // The haze frame is drawn around the board while the other side is to move and no
            // overlay is up. In state 445 it is always drawn.
            if (!playerTurn && !hideMarks && !boardLocked && !gameEnded && !inHelp && state != 677 || state == 445) {
                Archon.tileImage(graphics, Archon.hazeImage, 0, 0, screenWidth, 6);
                Archon.tileImage(graphics, Archon.hazeImage, 0, 6, 6, 164);
                Archon.tileImage(graphics, Archon.hazeImage, 170, 6, 6, 164);
                Archon.tileImage(graphics, Archon.hazeImage, 0, 170, 176, 50);
            }

            if (moveAllowed) {
                drawBoard(graphics);

                if (state != 445 && !done) {
                    drawHighlights(graphics);
                    drawInfoBar(graphics);
                } else if (state == 445) {
                    drawPieces();
                }

                if (!boardLocked && !gameEnded && !inHelp || Archon.currentScreen != 1) {
                    if (!playerTurn && !kingInCheck && state == 20) {
                        if (animating2) {
                            animatePiece(graphics);
                            return;
                        }
                        startGame();
                        return;
                    }

                    if (animating2) {
                        animatePiece(graphics);
                    } else if (kingInCheck) {
                        // Here the first board index is the horizontal position. Pixel x comes
                        // from focusX, just as cursorPixels[0] comes from cursorX.
                        int pieceX = boardX + focusX * cellSize;
                        int pieceY = boardY + focusY * cellHeight;

                        drawSquare(graphics, squareShade[focusX][focusY], pieceX, pieceY);
                        drawPieceHighlight(graphics);

                        // Codes below 10 belong to the side on rows 0 and 1 and use tile variant
                        // 5. Higher codes use variant 2.
                        if (boardPieces[focusX][focusY] < 10) {
                            drawTile(graphics, boardPieces[focusX][focusY], pieceX, pieceY, 5, animFrame);
                        } else {
                            drawTile(graphics, boardPieces[focusX][focusY], pieceX, pieceY, 2, animFrame);
                        }
                    }
                } else {
                    // Once the board is locked, the game has ended or help is open on the board
                    // screen, the state is moved to 717 instead of handling moves.
                    state = 717;
                }

                graphics.setClip(0, 0, screenWidth, screenHeight);

                if (playerTurn && state == 20) {
                    Archon.drawTitle(graphics, 3);
                    Archon.drawRightText(graphics, 1);
                }
            } else if (hideMarks) {
                if (!inputLocked) {
                    attackerEnergy++;
                    defenderEnergy++;

                    // Energy past 9999 drops to one above that type's limit. The counter never
                    // overflows, yet it stays over the limit.
                    if (attackerEnergy > 9999) {
                        attackerEnergy = energyLimits[attackerType] + 1;
                    }

                    if (defenderEnergy > 9999) {
                        defenderEnergy = energyLimits[defenderType] + 1;
                    }
                }

                drawBattle(graphics);
            }

            if (pendingAction2 && !playerTurn) {
                drawBoard(graphics);
                drawHighlights(graphics);
                drawInfoBar(graphics);
                startGame();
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
        if (playerTurn && startingSide == player || !playerTurn && startingSide == opponent) {
            advanceBoardStates();
        }

        // The stored pair is written once and then set back to 20, so it is not applied again on
        // the next turn.
        if (bestPiece != 20 && pieceDst != 20) {
            pieceCollision[boardPieces[bestToRow][bestToCol]] = bestPiece;
            pieceBlocking[boardPieces[bestToRow][bestToCol]] = pieceDst;
            bestPiece = 20;
            pieceDst = 20;
        }

        showMessageById(0);
        setSubtitleById(0);

        pieceCollision[0] = 0;
        pieceCollision[1] = 1;
        pieceCollision[2] = 0;
        pieceCollision[3] = 1;
        pieceCollision[4] = 1;
        pieceCollision[5] = 0;
        pieceCollision[6] = 0;
        pieceCollision[7] = 2;
        pieceCollision[18] = 1;
        pieceCollision[10] = 1;
        pieceCollision[11] = 0;
        pieceCollision[12] = 1;
        pieceCollision[13] = 0;
        pieceCollision[14] = 0;
        pieceCollision[15] = 0;
        pieceCollision[16] = 1;
        pieceCollision[17] = 2;
        pieceCollision[8] = 1;

        pieceBlocking[0] = 3;
        pieceBlocking[1] = 4;
        pieceBlocking[2] = 3;
        pieceBlocking[3] = 3;
        pieceBlocking[4] = 5;
        pieceBlocking[5] = 3;
        pieceBlocking[6] = 4;
        pieceBlocking[7] = 3;
        pieceBlocking[18] = 15;
        pieceBlocking[10] = 3;
        pieceBlocking[11] = 3;
        pieceBlocking[12] = 4;
        pieceBlocking[13] = 3;
        pieceBlocking[14] = 3;
        pieceBlocking[15] = 3;
        pieceBlocking[16] = 5;
        pieceBlocking[17] = 3;
        pieceBlocking[8] = 15;

        // moveCount grows only when the turn goes to the non-player side. From the sixth such turn
        // on, turnBonus is 99.
        if (moveCount > 5) {
            turnBonus = 99;
        }

        updateHealth();

        if (limitActive) {
            actionLimit--;
        }

        resetPending(20);

        // Before the first player turn, the saved cursor takes the current position, so the
        // restore below leaves the cursor where it is.
        if (!started) {
            savedCursorX = cursorX;
            savedCursorY = cursorY;
        }

        cursorX = savedCursorX;
        cursorY = savedCursorY;

        if (playerTurn) {
            started = true;
            Archon.skipMusic = true;
            saveGame();
        }

        Archon.redrawBackground = true;
    }

    private static void resolveFight() {
        int attackerPower = attackValues[attackerType];
        int defenderPower = attackValues[defenderType];

        // Types 13 and 5 have their power halved for the odds only. The damage loops below still
        // use the full attack value. This is integer division, so 7 becomes 3.
        if (attackerType == 13 || attackerType == 5) {
            attackerPower /= 2;
        }

        if (defenderType == 13 || defenderType == 5) {
            defenderPower /= 2;
        }

        int attackerLeft = attackerHealth;
        int defenderLeft = defenderHealth;

        // the odds of winning grow with remaining health and attack power
        if ((Math.abs(random.nextInt()) % ((attackerLeft * attackerLeft) + (attackerPower * attackerPower)
                + (defenderLeft * defenderLeft + defenderPower * defenderPower)))
                < ((attackerLeft * attackerLeft) + (attackerPower * attackerPower))) {

            // This runs until the defender is at or below zero, so the attacker type's attack
            // value must be positive or the loop never ends. The winner can be hurt too. On a 1 in
            // 4 draw, types 10 and 4 hit back for a fifth of their attack, which is 0 below 5.
            // Other types hit back in full about half of the time. The attacker's health may also
            // end at or below zero.
            while (defenderHealth > 0) {
                defenderHealth -= attackValues[attackerType];

                if (Math.abs(random.nextInt()) % 4 == 0) {
                    if (defenderType == 10 || defenderType == 4) {
                        attackerHealth -= attackValues[defenderType] / 5;
                    } else if (random.nextInt() < 0) {
                        attackerHealth -= attackValues[defenderType];
                    }
                }
            }

        } else {

            // This mirrors the loop above with the roles swapped, so the same rules apply.
            while (attackerHealth > 0) {
                attackerHealth -= attackValues[defenderType];

                if (Math.abs(random.nextInt()) % 4 == 0) {
                    if (attackerType == 10 || attackerType == 4) {
                        defenderHealth -= attackValues[attackerType] / 5;
                    } else if (random.nextInt() < 0) {
                        defenderHealth -= attackValues[attackerType];
                    }
                }
            }
        }

        finishExchange();
    }

    private static void updateHealth() {
        for (int i = 0; i < powerRows.length; i++) {
            if (boardPieces[powerRows[i]][powerCols[i]] != 20) {
                if (boardHealth[powerRows[i]][powerCols[i]] < maxHealth[boardPieces[powerRows[i]][powerCols[i]]]) {
                    // A power square restores a quarter of maximum health, capped at the maximum.
                    // Because of integer division, a maximum of 18 gives 4 per call.
                    boardHealth[powerRows[i]][powerCols[i]] += maxHealth[boardPieces[powerRows[i]][powerCols[i]]] / 4;
                    if (boardHealth[powerRows[i]][powerCols[i]] > maxHealth[boardPieces[powerRows[i]][powerCols[i]]]) {
                        boardHealth[powerRows[i]][powerCols[i]] = maxHealth[boardPieces[powerRows[i]][powerCols[i]]];
                    }
                }
            }
        }

        // pieces standing on a square of their own shade recover health
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                // Empty squares hold 20, so pieceSides needs an entry at index 20. A side-1 piece
                // heals on a negative shade and a side-0 piece on a positive one. The gain is five
                // per shade step, capped at the maximum: 35 on a ±7 square, 5 on ±1.
                if (pieceSides[boardPieces[row][col]] == 1 && squareShade[row][col] < 0
                        || pieceSides[boardPieces[row][col]] == 0 && squareShade[row][col] > 0) {
                    boardHealth[row][col] = Math.min(maxHealth[boardPieces[row][col]],
                            boardHealth[row][col] + Math.abs(squareShade[row][col]) * 5);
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
                switch (squareShade[row][col]) {
                    case -6:
                        squareShade[row][col] = -4;
                        break;
                    case -5:
                        squareShade[row][col] = -6;
                        break;
                    case -4:
                        squareShade[row][col] = -2;
                        break;
                    case -3:
                        squareShade[row][col] = -5;
                        break;
                    case -2:
                        squareShade[row][col] = 1;
                        break;
                    case -1:
                        squareShade[row][col] = -3;
                        break;
                    case 1:
                        squareShade[row][col] = 3;
                        break;
                    case 2:
                        squareShade[row][col] = -1;
                        break;
                    case 3:
                        squareShade[row][col] = 5;
                        break;
                    case 4:
                        squareShade[row][col] = 2;
                        break;
                    case 5:
                        squareShade[row][col] = 6;
                        break;
                    case 6:
                        squareShade[row][col] = 4;
                        break;
                    default:
                        break;
                }
            }
        }

        clearSelectionIfLost();
    }

    private static void clearSelectionIfLost() {
        // Only the centre square at the peak of its cycle matters. At -6 it clears the marks of
        // side 1, and at 6 those of side 0. The else-if chain clears at most one pair per call.
        if (squareShade[4][4] != 6 && squareShade[4][4] != -6) {
            return;
        }

        if (opponent == 1 && opponentMarkX > -1 && opponentMarkY > -1 && squareShade[4][4] == -6) {
            opponentMarkX = -1;
            opponentMarkY = -1;
        } else if (player == 1 && playerMarkX > -1 && playerMarkY > -1 && squareShade[4][4] == -6) {
            playerMarkX = -1;
            playerMarkY = -1;
        } else if (opponent == 0 && opponentMarkX > -1 && opponentMarkY > -1 && squareShade[4][4] == 6) {
            opponentMarkX = -1;
            opponentMarkY = -1;
        } else if (player == 0 && playerMarkX > -1 && playerMarkY > -1 && squareShade[4][4] == 6) {
            playerMarkX = -1;
            playerMarkY = -1;
        }
    }
}
