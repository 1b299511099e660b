import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class BoardCanvas extends Canvas implements Runnable {
    static boolean paused = false;
    static int moveCount = 0;
    private static long lastFrameTime;
    private static long frameDelay;
    static boolean playerTurn;
    static boolean animating;
    static boolean boardReady;
    static boolean moveAllowed = true;
    static boolean hintsShown;
    static boolean lastCheckTime;
    static boolean hideMarks;
    static boolean kingInCheck;
    static boolean drawnPaths;
    static boolean soundQueued;
    static boolean cursorLocked;
    static boolean showRange;
    static boolean bishopMode;
    static boolean knightMode;
    static boolean kingMode;
    static boolean pawnMode;
    static boolean castleMode;
    static boolean flashing;
    static boolean reviveMode;
    private static boolean pendingBishop;
    private static boolean pendingKnight;
    private static boolean castlingInProgress;
    static int cursorCol;
    static int cursorRow;
    static int boardX = 7;
    static int boardY = 7;
    static int cellWidth = 18;
    static int cellHeight = 18;
    static byte selectedCol;
    static byte selectedRow;
    private static int fromCol;
    private static int fromRow;
    private static int nextCol;
    private static int nextRow;
    private static int destCol;
    private static int destRow;
    static int animFrame;
    private byte pieceType;
    private int curPiece;
    private int curX;
    private int savedX;
    private int curY;
    private int savedY;
    private int facing;
    static int selectedSpell;
    static boolean gameOver = false;
    static int roundNumber;
    static byte lastCaptured;
    static byte homeCol;
    static byte homeRow;
    static byte prevCaptured;
    static byte selCol;
    static byte selRow;
    static int currentSide = 0;
    static int aiLevel = 0;
    static int opponentSide;
    static int idleTicks = 0;
    private static byte[][] targetColors;
    static int state;
    static Graphics bufferGraphics;
    private static int pendingFromCol;
    private static int pendingFromRow;
    private static int pendingToCol;
    private static int pendingToRow;
    private static int pendingPiece;
    private static int pendingTargetPiece;
    private static int exchangeFromCol;
    private static int exchangeFromRow;
    private static int exchangeToCol;
    private static int exchangeToRow;
    static final int[] protectedCols;
    static final int[] protectedRows;
    static byte[][] pieces;
    static int[][] healths;
    static byte[][] boardColors;
    static int[][] distance;
    static int[] healthTable;
    static byte[] moveRange;
    static byte[] moveType;
    static byte[] pieceSide;
    static byte[] lightSpells;
    static byte[] darkSpells;
    static byte[] capturedPieces;
    private static Thread gameThread;
    private static long flushRequestTime;
    private static boolean flushRequested;
    static int punchCount;
    static byte wizardCol;
    static byte wizardRow;
    static byte spellPhase;
    private static boolean[][] dirtyCells;
    private static RecordStore store;
    boolean wasHidden;

    /**
     * Checks a move from src to dst and, for walking types, builds the distance map that
     * animatePiece follows. Returns true only when the move may start. On false it has shown a
     * message, refunded a spell slot, or handed off through state 4.
     */
    private boolean tryMove(int srcCol, int srcRow, int dstCol, int dstRow, boolean restore) {
        // Under flashing or castlingInProgress the moving type is set below to 8 or 18, so the
        // source piece must not set it here.
        if (!flashing && !castlingInProgress) {
            if (pieceSide[pieces[srcCol][srcRow]] == opponentSide) {
                showTextById(0);
            }
            pieceType = pieces[srcCol][srcRow];
        }
        int i1 = 0;
        int i2 = 0;
        // No spell move may target a square listed in protectedCols and protectedRows, which are
        // matched pairwise by index.
        if (flashing || castleMode || bishopMode || castlingInProgress || pendingKnight || pendingBishop) {
            int onProtected = 0;
            for (int i4 = 0; i4 < protectedCols.length; i4++) {
                if (dstCol == protectedCols[i4] && dstRow == protectedRows[i4]) {
                    onProtected = 1;
                }
            }
            if (castleMode || pendingKnight) {
                // The exchange needs an occupied target, and neither end may be the home or sel
                // square. Under castleMode the two ends must also differ. On success it only
                // records both ends and switches to state 4; the board is left unchanged here.
                if (pieces[dstCol][dstRow] != 20 && onProtected == 0 && (srcCol != homeCol || srcRow != homeRow) && (srcCol != selCol || srcRow != selRow)
                        && (dstCol != homeCol || dstRow != homeRow) && (dstCol != selCol || dstRow != selRow) && (!castleMode || srcCol != dstCol || srcRow != dstRow)) {
                    castleMode = false;
                    pendingKnight = false;
                    exchangeFromCol = srcCol;
                    exchangeFromRow = srcRow;
                    exchangeToCol = dstCol;
                    exchangeToRow = dstRow;
                    pendingPiece = pieces[srcCol][srcRow];
                    pendingTargetPiece = pieces[dstCol][dstRow];
                    pendingFromCol = srcCol;
                    pendingFromRow = srcRow;
                    pendingToCol = dstCol;
                    pendingToRow = dstRow;
                    state = 4;
                    return false;
                }
                if (onProtected != 0) {
                    showTextById(123);
                } else if (pieces[dstCol][dstRow] == 20) {
                    showTextById(121);
                } else if (castleMode && srcCol == dstCol && srcRow == dstRow && idleTicks == 0) {
                    showTextById(130);
                } else if (idleTicks == 0) {
                    showTextById(132);
                }
                // Failure refunds the spell: writing its index back into slot 4 undoes the 20 that
                // selectMenuItem stored. castleMode belongs to the current side and pendingKnight
                // to the other, so side 0 with castleMode or side 1 with pendingKnight means the
                // light list.
                if (castleMode && currentSide == 0 || pendingKnight && currentSide == 1) {
                    lightSpells[4] = 4;
                } else {
                    darkSpells[4] = 4;
                }
                finishMove(true);
                pendingKnight = false;
                castleMode = false;
                return false;
            }
            if (flashing || castlingInProgress) {
                // The target must be an occupied square of the other side.
                if (pieces[dstCol][dstRow] != 20 && onProtected == 0 && pieceSide[pieces[srcCol][srcRow]] != pieceSide[pieces[dstCol][dstRow]]) {
                    // The sprite becomes type 8 for the light side or 18 for the dark side, with
                    // that type's health from healthTable.
                    if (flashing && currentSide == 0 || castlingInProgress && currentSide == 1) {
                        pieceType = 8;
                        curPiece = healthTable[8];
                    } else {
                        pieceType = 18;
                        curPiece = healthTable[18];
                    }
                    showTextById(0);
                    castlingInProgress = false;
                    flashing = false;
                    return true;
                }
                if (onProtected != 0) {
                    showTextById(123);
                } else if (pieces[dstCol][dstRow] == 20) {
                    showTextById(121);
                } else {
                    showTextById(129);
                }
                if (flashing && currentSide == 0 || castlingInProgress && currentSide == 1) {
                    lightSpells[6] = 6;
                } else {
                    darkSpells[6] = 6;
                }
                castlingInProgress = false;
                flashing = false;
                finishMove(true);
                return false;
            }
            // If the mover's side does not match the active mode, this branch is skipped and the
            // ordinary rules below apply.
            if (bishopMode && pieceSide[pieces[srcCol][srcRow]] == currentSide || pendingBishop && pieceSide[pieces[srcCol][srcRow]] == opponentSide) {
                if (pieceSide[pieces[dstCol][dstRow]] != currentSide && onProtected == 0 && (srcCol != homeCol || srcRow != homeRow) && (srcCol != selCol || srcRow != selRow)) {
                    return true;
                }
                if (onProtected != 0) {
                    showTextById(123);
                } else if (pieceSide[pieces[dstCol][dstRow]] == currentSide) {
                    showTextById(122);
                } else {
                    showTextById(132);
                }
                if (bishopMode && currentSide == 0 || pendingBishop && currentSide == 1) {
                    lightSpells[2] = 2;
                } else {
                    darkSpells[2] = 2;
                }
                finishMove(true);
                pendingBishop = false;
                bishopMode = false;
                return false;
            }
        }
        // Rejects a target of the same side. Only the current side sees the message, so the other
        // side's attempts stay silent.
        if (pieceSide[pieces[srcCol][srcRow]] == pieceSide[pieces[dstCol][dstRow]]) {
            if (pieceSide[pieces[srcCol][srcRow]] == currentSide) {
                showTextById(133);
            }
            return false;
        }
        // a piece standing on one of these two squares cannot move
        if (srcCol == homeCol && srcRow == homeRow || srcCol == selCol && srcRow == selRow) {
            if (pieceSide[pieces[srcCol][srcRow]] == currentSide) {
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
        if (moveType[pieceType] != 1 && moveType[pieceType] != 2) {
            // No walked path can be shorter than the Manhattan distance, so this rejects early.
            // With range 3, going from (0,0) to (2,2) needs 4 and fails here.
            if (colDistance + rowDistance > moveRange[pieceType]) {
                if (pieceSide[pieces[srcCol][srcRow]] == currentSide) {
                    showTextById(134);
                }
                finishMove(restore);
                return false;
            }
            // seed the distance map: own pieces block, others get their step distance to the target
            for (int col = 0; col < 9; col++) {
                for (int row = 0; row < 9; row++) {
                    if (pieces[col][row] != 20 && (col != srcCol || row != srcRow) && pieceSide[pieces[col][row]] == pieceSide[pieces[srcCol][srcRow]]) {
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
                        if (dx + dy <= moveRange[pieceType]) {
                            if (pieceSide[pieces[col][row]] != 20 && (col != srcCol || row != srcRow)) {
                                distance[col][row] = moveRange[pieceType];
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
            for (int step = 1; step <= moveRange[pieceType]; step++) {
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
            if (distance[srcCol][srcRow] > moveRange[pieceType]) {
                // Only the current side gets the message and the finishMove call here.
                if (pieceSide[pieces[srcCol][srcRow]] == currentSide) {
                    showTextById(135);
                    finishMove(restore);
                }
                return false;
            }
            // from and next both start at the source, so animatePiece picks the first step on its
            // first frame.
            destCol = dstCol;
            destRow = dstRow;
            fromCol = srcCol;
            nextCol = srcCol;
            fromRow = srcRow;
            nextRow = srcRow;
            animating = false;
            showTextById(0);
            return true;
        }
        // Types 1 and 2 move within a square box. With range 2, (0,0) to (2,2) is allowed.
        if (colDistance <= moveRange[pieceType] && rowDistance <= moveRange[pieceType]) {
            return true;
        }
        if (pieceSide[pieces[srcCol][srcRow]] == currentSide) {
            showTextById(134);
        }
        finishMove(restore);
        return false;
    }

    /**
     * Advances the moving piece by one frame. Type 1 glides straight at the target with both axes
     * at once. Other walking types follow the distance map one orthogonal square at a time. Type 2
     * and bishop spells skip the glide and hand off through state 2.
     */
    private void animatePiece(Graphics graphics) {
        if (!playerTurn) {
            state = 20;
        }
        idleTicks++;
        if (moveType[pieceType] != 2 && !bishopMode && !pendingBishop) {
            if (moveType[pieceType] == 1) {
                animating = true;
                // Each frame moves a third of a cell, so an 18-pixel cell takes three frames of 6
                // pixels. An overshoot snaps to the target coordinate.
                if (fromRow < nextRow && curY != savedY) {
                    if (curY < savedY) {
                        curY += cellHeight / 3;
                    } else {
                        curY = savedY;
                    }
                } else if (fromRow > nextRow && curY != savedY) {
                    if (curY > savedY) {
                        curY -= cellHeight / 3;
                    } else {
                        curY = savedY;
                    }
                }
                if (fromCol < nextCol && curX != savedX) {
                    if (curX < savedX) {
                        curX += cellWidth / 3;
                    } else {
                        curX = savedX;
                    }
                } else if (fromCol > nextCol && curX != savedX) {
                    if (curX > savedX) {
                        curX -= cellWidth / 3;
                    } else {
                        curX = savedX;
                    }
                }
            } else if (!animating) {
                // pick the next square along the distance map
                if (fromCol == nextCol && fromRow == nextRow) {
                    // Neighbours are tried right, down, left, up. The first one a step closer to
                    // the target wins, so ties always go that way.
                    if (fromCol < 8 && distance[fromCol + 1][fromRow] == distance[fromCol][fromRow] - 1) {
                        nextCol = (byte) (fromCol + 1);
                        nextRow = fromRow;
                    } else if (fromRow < 8 && distance[fromCol][fromRow + 1] == distance[fromCol][fromRow] - 1) {
                        nextCol = fromCol;
                        nextRow = (byte) (fromRow + 1);
                    } else if (fromCol > 0 && distance[fromCol - 1][fromRow] == distance[fromCol][fromRow] - 1) {
                        nextCol = (byte) (fromCol - 1);
                        nextRow = fromRow;
                    } else if (fromRow > 0 && distance[fromCol][fromRow - 1] == distance[fromCol][fromRow] - 1) {
                        nextCol = fromCol;
                        nextRow = (byte) (fromRow - 1);
                    }
                    curX = boardX + fromCol * cellWidth;
                    curY = boardY + fromRow * cellHeight;
                    savedX = boardX + nextCol * cellWidth;
                    savedY = boardY + nextRow * cellHeight;
                }
                // Walking types change only one axis per frame, since each step goes to an
                // orthogonal neighbour.
                if (fromRow < nextRow && curY != savedY) {
                    if (curY < savedY) {
                        curY += cellHeight / 3;
                    } else {
                        curY = savedY;
                    }
                } else if (fromRow > nextRow && curY != savedY) {
                    if (curY > savedY) {
                        curY -= cellHeight / 3;
                    } else {
                        curY = savedY;
                    }
                } else if (fromCol < nextCol && curX != savedX) {
                    if (curX < savedX) {
                        curX += cellWidth / 3;
                    } else {
                        curX = savedX;
                    }
                } else if (fromCol > nextCol && curX != savedX) {
                    if (curX > savedX) {
                        curX -= cellWidth / 3;
                    } else {
                        curX = savedX;
                    }
                }
            }
        } else {
            pendingFromCol = fromCol;
            pendingFromRow = fromRow;
            pendingToCol = nextCol;
            pendingToRow = nextRow;
            pendingPiece = pieceType;
            state = 2;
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
            int col = columnAt(curX);
            int row = rowAt(curY);
            for (int dirtyCol = Math.max(0, col - 1); dirtyCol < Math.min(9, col + 2); dirtyCol++) {
                for (int dirtyRow = Math.max(0, row - 1); dirtyRow < Math.min(9, row + 2); dirtyRow++) {
                    dirtyCells[dirtyCol][dirtyRow] = true;
                    drawSquare(bufferGraphics, boardColors[col][row], boardX + col * cellWidth, boardY + row * cellHeight);
                    highlightTrap(col, row);
                    if (pieceSide[pieces[col][row]] == 0) {
                        drawTile(graphics, pieces[col][row], boardX + col * cellWidth, boardY + row * cellHeight, 5, 1);
                    } else {
                        drawTile(graphics, pieces[col][row], boardX + col * cellWidth, boardY + row * cellHeight, 2, 1);
                    }
                }
            }
        } else if (animating) {
            animFrame = 1;
            dirtyCells[nextCol][nextRow] = true;
            try {
                Thread.sleep(50L);
            } catch (InterruptedException ex) {}
            drawnPaths = false;
            kingInCheck = false;
            if (pieceSide[pieceType] == 0) {
                facing = 5;
            } else {
                facing = 2;
            }
            // An empty destination takes the piece with its health and passes the turn. An
            // occupied one leaves the board unchanged and instead sets moveAllowed off and
            // hideMarks on.
            if (pieces[nextCol][nextRow] == 20) {
                pieces[nextCol][nextRow] = pieceType;
                healths[nextCol][nextRow] = curPiece;
                playerTurn = !playerTurn;
                updateCell(20);
            } else {
                moveAllowed = false;
                hideMarks = true;
            }
        } else {
            // The current waypoint is reached, and the next frame picks the following step.
            // Reaching dst sets animating so the arrival branch runs next.
            fromCol = nextCol;
            fromRow = nextRow;
            if (nextCol == destCol && nextRow == destRow) {
                showTextById(0);
                animating = true;
            }
        }
        if (!drawnPaths) {
            drawSquare(graphics, boardColors[nextCol][nextRow], boardX + nextCol * cellWidth, boardY + nextRow * cellHeight);
            highlightTrap(nextCol, nextRow);
        }
        drawTile(graphics, pieceType, curX, curY, facing, animFrame);
    }

    /**
     * Game loop. While not paused it runs one throttled frame per pass. When paused it sets
     * redrawBackground and waits on this object until wakeGameThread notifies it. Any Throwable
     * ends the thread.
     */
    public final void run() {
        try {
            while (!Archon.quitting) {
                while (!Archon.paused) {
                    // Garbage is collected whenever less than 70000 bytes are free.
                    if (Runtime.getRuntime().freeMemory() < 70000L) {
                        System.gc();
                    }
                    Archon.checkMusicTimer();
                    if (Archon.currentScreen == 1) {
                        throttleFrame();
                        refreshState();
                        // No turn is handled while moveAllowed and hideMarks are both false, or in
                        // state 20.
                        if (!moveAllowed && !hideMarks || state == 20) {
                            continue;
                        }
                        if (playerTurn) {
                            handleState(currentSide);
                            continue;
                        }
                        handleState(opponentSide);
                        continue;
                    }
                    MenuScreen.update();
                    refreshState();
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
        if (hideMarks && !gameOver && state != 677) {
            if (flushRequested && System.currentTimeMillis() - flushRequestTime > 250L) {
                flushAdvance();
                flushRequested = false;
            }
        } else {
            flushRequested = false;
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
        if (Archon.busyFlag) {
            Archon.syncMusicId();
            if (!Archon.soundEnabled && !gameOver) {
                Archon.playTrack(Archon.currentMusicId);
            }
        } else {
            Archon.busyFlag = true;
        }
        refreshState();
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
                        data[pos] = pieces[col][row];
                    } else if (recordIndex == 1) {
                        data[pos] = boardColors[col][row];
                    } else if (recordIndex == 2) {
                        // Health is kept in tenths so it fits a byte. 87 is saved as 8 and loads
                        // back as 80, and values up to 1279 fit.
                        data[pos] = (byte) (healths[col][row] / 10);
                    }
                    pos++;
                }
            }
            return data;
        }
        if (recordIndex == 3) {
            byte[] data;
            (data = new byte[40])[0] = (byte) Archon.choiceCounter;
            data[1] = (byte) Archon.savedChoiceA;
            data[2] = lastCaptured;
            data[3] = prevCaptured;
            data[4] = homeCol;
            data[5] = homeRow;
            data[6] = selCol;
            data[7] = selRow;
            for (int pos = 8; pos < 15; pos++) {
                data[pos] = lightSpells[pos - 8];
            }
            for (int pos = 15; pos < 22; pos++) {
                data[pos] = darkSpells[pos - 15];
            }
            if (Archon.skipMusic) {
                data[22] = 1;
            } else {
                data[22] = 0;
            }
            if (Archon.soundEnabled) {
                data[23] = 1;
            } else {
                data[23] = 0;
            }
            data[24] = (byte) Archon.savedChoiceB;
            data[25] = (byte) currentSide;
            data[26] = (byte) aiLevel;
            if (playerTurn) {
                data[27] = 1;
            } else {
                data[27] = 0;
            }
            data[28] = selectedCol;
            data[29] = selectedRow;
            // Only the low 8 bits of moveCount and punchCount are kept, and they are read back as
            // signed bytes.
            data[30] = (byte) moveCount;
            data[31] = (byte) punchCount;
            data[32] = spellPhase;
            for (int pos = 0; pos < 6; pos++) {
                data[pos + 33] = capturedPieces[pos];
            }
            // Masked to 8 bits, then read back by loadGame as a signed byte.
            data[39] = (byte) (MenuState.cursor & 0xff);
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
                        pieces[col][row] = record[pos];
                        boardColors[col][row] = record1[pos];
                        healths[col][row] = record2[pos] * 10;
                        pos++;
                    }
                }
                Archon.choiceCounter = record3[0];
                Archon.savedChoiceA = record3[1];
                lastCaptured = record3[2];
                prevCaptured = record3[3];
                homeCol = record3[4];
                homeRow = record3[5];
                selCol = record3[6];
                selRow = record3[7];
                for (int i2 = 8; i2 < 15; i2++) {
                    lightSpells[i2 - 8] = record3[i2];
                }
                for (int i2 = 15; i2 < 22; i2++) {
                    darkSpells[i2 - 15] = record3[i2];
                }
                // Flags are stored as 1 or 0, and any other byte reads as false.
                if (record3[22] == 1) {
                    Archon.skipMusic = true;
                } else {
                    Archon.skipMusic = false;
                }
                if (record3[23] == 1) {
                    Archon.soundEnabled = true;
                } else {
                    Archon.soundEnabled = false;
                }
                Archon.savedChoiceB = record3[24];
                currentSide = record3[25];
                aiLevel = record3[26];
                if (record3[27] == 1) {
                    playerTurn = true;
                } else {
                    playerTurn = false;
                }
                selectedCol = record3[28];
                selectedRow = record3[29];
                moveCount = record3[30];
                punchCount = record3[31];
                spellPhase = record3[32];
                for (int i2 = 0; i2 < 6; i2++) {
                    capturedPieces[i2] = record3[i2 + 33];
                }
                if (record3.length > 39) {
                    MenuState.setCursor(record3[39]);
                }
                return;
            }
            Archon.reloadSoundThread = true;
            if (openStore().getNumRecords() > 0) {
                deleteStore();
            }
            currentSide = 0;
            aiLevel = 0;
            Archon.choiceCounter = 0;
            clearBoard();
            byte[] pieceRecord = buildRecord(0);
            openStore().addRecord(pieceRecord, 0, 81);
            byte[] colorRecord = buildRecord(1);
            openStore().addRecord(colorRecord, 0, 81);
            byte[] healthRecord = buildRecord(2);
            openStore().addRecord(healthRecord, 0, 81);
            byte[] stateRecord = buildRecord(3);
            openStore().addRecord(stateRecord, 0, 40);
        } catch (RecordStoreException ex) {
            Archon.reloadSoundThread = true;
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
            store.getSize();
        } catch (Throwable t) {
            try {
                store = RecordStore.openRecordStore("ArchonDB", true);
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
        }
        return store;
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
     * Casts selectedSpell when the piece at (fromCol, fromRow) is type 7 with its light slot
     * unused, or type 17 with its dark slot unused. The slot is set to 20 as spent before the
     * effect runs.
     */
    final void selectMenuItem() {
        if (pieces[fromCol][fromRow] == 7 && lightSpells[selectedSpell] != 20 || pieces[fromCol][fromRow] == 17 && darkSpells[selectedSpell] != 20) {
            if (pieces[fromCol][fromRow] == 7) {
                lightSpells[selectedSpell] = 20;
            } else {
                darkSpells[selectedSpell] = 20;
            }
            switch (selectedSpell) {
                case 0:
                    showTextById(136);
                    pawnMode = true;
                    lastCheckTime = false;
                    moveAllowed = true;
                    kingInCheck = false;
                    break;
                case 1:
                    showTextById(137);
                    knightMode = true;
                    lastCheckTime = false;
                    moveAllowed = true;
                    kingInCheck = false;
                    break;
                case 2:
                    showTextById(138);
                    bishopMode = true;
                    lastCheckTime = false;
                    moveAllowed = true;
                    kingInCheck = false;
                    break;
                case 3:
                    kingMode = true;
                    lastCheckTime = false;
                    moveAllowed = true;
                    kingInCheck = false;
                    // Starting from a copy lets squares with colour 7 or -7 keep their value.
                    // Every other colour is negated, so 3 becomes -3.
                    Archon.copyBoard(boardColors, targetColors);
                    // invert every square colour except the fixed ones
                    for (int col = 0; col < 9; col++) {
                        for (int row = 0; row < 9; row++) {
                            if (boardColors[col][row] != 7 && boardColors[col][row] != -7) {
                                targetColors[col][row] = (byte) -boardColors[col][row];
                            }
                        }
                    }
                    state = 3;
                    kingMode = false;
                    break;
                case 4:
                    showTextById(139);
                    castleMode = true;
                    lastCheckTime = false;
                    moveAllowed = true;
                    kingInCheck = false;
                    break;
                case 5:
                    // Finds the caster of the current side. If several match, the last one in scan
                    // order wins; if none matches, wizardCol and wizardRow keep their old values.
                    for (byte col = 0; col < 9; col++) {
                        for (byte row = 0; row < 9; row++) {
                            if (currentSide == 0) {
                                if (pieces[col][row] == 7) {
                                    wizardCol = col;
                                    wizardRow = row;
                                }
                            } else if (pieces[col][row] == 17) {
                                wizardCol = col;
                                wizardRow = row;
                            }
                        }
                    }
                    // With nothing captured there is nothing to revive, so the slot is refunded by
                    // writing its index back.
                    if (lastCaptured == 20) {
                        if (currentSide == 0) {
                            lightSpells[5] = 5;
                        } else {
                            darkSpells[5] = 5;
                        }
                        showTextById(142);
                        lastCheckTime = false;
                        moveAllowed = true;
                        kingInCheck = false;
                        break;
                    }
                    showTextById(141);
                    reviveMode = true;
                    lastCheckTime = false;
                    moveAllowed = true;
                    kingInCheck = false;
                    break;
                case 6:
                    showTextById(140);
                    flashing = true;
                    lastCheckTime = false;
                    moveAllowed = true;
                    // Unlike the other cases, this one sets kingInCheck and places the sprite at
                    // the selected square, ready for the flashing branch of tryMove.
                    kingInCheck = true;
                    fromCol = selectedCol;
                    fromRow = selectedRow;
                    curX = boardX + fromCol * cellWidth;
                    curY = boardY + fromRow * cellHeight;
                    break;
                default:
                    break;
            }
            selectSquare(selectedCol, selectedRow);
        }
    }
}
