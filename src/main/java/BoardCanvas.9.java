import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class BoardCanvas extends Canvas implements Runnable {
    static boolean paused = false;
    static int moveCount = 0;
    static boolean playerTurn;
    static boolean kingInCheck;
    static boolean animating2;
    static boolean flashing2;
    static boolean humanPromotes;
    static boolean gameEnded;
    static boolean inHelp;
    static boolean boardChanged;
    static boolean bishopMode;
    static boolean knightMode;
    static boolean pawnMode;
    static boolean castleMode;
    static boolean flashing;
    static boolean dirty;
    static int counterB;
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
    private static int fromCol;
    private static int fromCol2;
    static int delayTicks;
    static boolean inputLocked = false;
    static int pendingCount;
    static int goalX;
    static int goalY;
    static int pieceRows;
    static int pieceCols;
    static int pieceTotal;
    static int bonusX;
    static int enemyX;
    static int enemyY;
    static int enemyDy;
    static int enemyDx;
    static int damageDealt;
    static int aiTimer;
    static int dstX;
    static int dstY;
    static int dstSize;
    static int moveX;
    static int moveY;
    static int lastX;
    static int lastY;
    static int pairA;
    static int pairB;
    static int leapCounter;
    static int energy;
    static byte lastPieceB;
    static byte pieceDst;
    static int currentSide = 0;
    static int dstSlot;
    static int state;
    static int boardCols;
    static int boardRows;
    static byte[][] boardPieces;
    static int[][] boardRot;
    static byte[][] boardState;
    static byte[][] terrain;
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
    private static long lastDecision;
    private static int chosenAction;
    static int[] maxHitsPerType;
    static byte[] pieceSide;
    static byte[] unitSpeed;
    static int[] unitRange;
    static byte[] unitStep;
    static int[] unitMaxEnergy;
    static byte[] lineCounterA;
    static byte[] blackCaptured;
    static Random random;
    static int[] cursorPixel;
    private static int pieceFlash;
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
    private static byte[] candidateRows;
    private static byte[] candidateCols;
    private static int candidateCount;
    private static byte[] bestRow;
    private static byte[] bestCol;
    private static byte[] bestTargetRow;
    private static byte[] bestTargetCol;
    private static byte[] bestScores;
    private static int bestCount;
    static byte ownLeaderCol;
    static byte ownLeaderRow;
    static byte enemyLeaderCol;
    static byte enemyLeaderRow;
    private static boolean[][] markedCells;

    // Collects the pieces of both sides, their leaders and the enemy pieces deep in our half.
    private static void scanBoard() {
        // Leaders stay at -1 when no leader code is found; isAdjacent then rejects them and
        // finishSpellTarget keeps the cursor on the source cell.
        ownLeaderCol = -1;
        ownLeaderRow = -1;
        enemyLeaderCol = -1;
        enemyLeaderRow = -1;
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
                        ownLeaderCol = (byte) col;
                        ownLeaderRow = (byte) row;
                    }
                    ownRows[ownCount] = col;
                    ownCols[ownCount] = row;
                    ownCount++;
                    if (isPowerSquare(col, row)) {
                        ownOnPower++;
                    }
                } else if (pieceSide[boardPieces[col][row]] == currentSide) {
                    if (boardPieces[col][row] == 7 && currentSide == 0 || boardPieces[col][row] == 17 && currentSide == 1) {
                        enemyLeaderCol = (byte) col;
                        enemyLeaderRow = (byte) row;
                    }
                    enemyRowsList[enemyCount] = col;
                    enemyColsList[enemyCount] = row;
                    enemyCount++;
                    if (isPowerSquare(col, row)) {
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
                if (Archon.gameMode != 2) {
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
                if (endgameMode && isPowerSquare(col, row)) {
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
        if (Archon.gameMode != 2) {
            if (col == 0 && row == 4) {
                // Each home square is worth 3 minus half the displaced entries, truncated: 4
                // displaced gives 1, 7 gives 0, 8 or more goes negative. In game mode 2 it is only
                // the half count, negative at (0, 4) for side 0 and at (8, 4) for side 1.
                bonus = 3 - countDisplaced(lineCounterA) / 2;
            } else if (col == 8 && row == 4) {
                bonus = 3 - countDisplaced(blackCaptured) / 2;
            }
        } else if (col == 0 && row == 4) {
            if (dstSlot == 0) {
                bonus = -countDisplaced(lineCounterA) / 2;
            } else {
                bonus = countDisplaced(lineCounterA) / 2;
            }
        } else if (col == 8 && row == 4) {
            if (dstSlot == 1) {
                bonus = -countDisplaced(blackCaptured) / 2;
            } else {
                bonus = countDisplaced(blackCaptured) / 2;
            }
        }
        return bonus;
    }

    // Counts the entries that do not hold their own index.
    private static int countDisplaced(byte[] values) {
        int count = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i] != i) {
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
        // loop walks back while earlier scores are lower. Equal scores keep their order, so a new
        // score that ties an older one ends up behind it.
        int j = 0;
        for (int i = 1; i < bestScores.length; i++) {
            byte entryScore = bestScores[i];
            byte entryFromCol = bestRow[i];
            byte entryFromRow = bestCol[i];
            byte entryToCol = bestTargetRow[i];
            byte entryToRow = bestTargetCol[i];
            if (bestScores[j] < entryScore) {
                do {
                    bestScores[j + 1] = bestScores[j];
                    bestRow[j + 1] = bestRow[j];
                    bestCol[j + 1] = bestCol[j];
                    bestTargetRow[j + 1] = bestTargetRow[j];
                    bestTargetCol[j + 1] = bestTargetCol[j];
                } while (--j >= 0 && bestScores[j] < entryScore);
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
        bestCount = Math.min(bestCount + 1, bestScores.length);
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
            chosenAction = enemyApproachDirection();
            // Dodging takes priority over a queued shot. A queued shot is tried on the next think
            // and then cleared whether or not it went off.
            if (chosenAction != 20 && lineOfSight(enemyCol, enemyRow, pieceCol, pieceRow) != 20) {
                dodge(chosenAction);
                if (Archon.gameMode == 2) {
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
                if (System.currentTimeMillis() - lastDecision > currentDelay && Archon.gameMode != 2) {
                    setAiMode(2, true);
                }
                break;
            case 2:
                if (dstX == targetX && dstY == targetY) {
                    setAiMode(0, true);
                    break;
                }
                if (Archon.gameMode == 1 && canShoot(nextAction)) {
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
            lastDecision = System.currentTimeMillis();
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
        if (!boardChanged && pairA == 0 && pairB == 0 || pieceDst == 10 || Archon.gameMode == 1 && pieceDst != 4) {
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
            if (pieceSide[boardPieces[cursorCol][cursorCol2]] != 20 && !isPowerSquare(cursorCol, cursorCol2)) {
                return true;
            }
            return false;
        }
        if (pawnMode) {
            if (pieceSide[boardPieces[cursorCol][cursorCol2]] == dstSlot && !isPowerSquare(cursorCol, cursorCol2)) {
                return true;
            }
            return false;
        }
        if (bishopMode) {
            if (kingInCheck && pieceSide[boardPieces[cursorCol][cursorCol2]] != currentSide
                    && !isPowerSquare(cursorCol, cursorCol2)) {
                return true;
            }
            if (!kingInCheck && pieceSide[boardPieces[cursorCol][cursorCol2]] == currentSide
                    && !isPowerSquare(cursorCol, cursorCol2)) {
                return true;
            }
            return false;
        }
        if (knightMode) {
            // Only pieces still below their maximum hit count qualify.
            if (pieceSide[boardPieces[cursorCol][cursorCol2]] == currentSide && !isPowerSquare(cursorCol, cursorCol2)
                    && boardRot[cursorCol][cursorCol2] < maxHitsPerType[boardPieces[cursorCol][cursorCol2]]) {
                return true;
            }
            return false;
        }
        if (dirty) {
            // Needs a cell whose piece maps to side 20 next to the enemy leader. With no leader
            // isAdjacent gives false, so nothing qualifies.
            if (pieceSide[boardPieces[cursorCol][cursorCol2]] == 20 && !isPowerSquare(cursorCol, cursorCol2)
                    && isAdjacent(cursorCol, cursorCol2, enemyLeaderCol, enemyLeaderRow)) {
                return true;
            }
            return false;
        }
        if (flashing) {
            if (pieceSide[boardPieces[cursorCol][cursorCol2]] == dstSlot && !isPowerSquare(cursorCol, cursorCol2)) {
                return true;
            }
            return false;
        }
        if (kingInCheck && (fromCol != col || fromCol2 != row)) {
            return isLegalMove(fromCol, fromCol2, col, row, false);
        }
        return true;
    }

    private static void finishSpellTarget(boolean done) {
        if (!done) {
            return;
        }
        markedCells[cursorCol][cursorCol2] = true;
        // The cursor returns to the source cell unless castle or bishop mode is on and an enemy
        // leader exists. In that case it jumps to the leader and both modes end.
        if (!castleMode && !bishopMode || enemyLeaderCol < 0 || enemyLeaderRow < 0) {
            cursorCol = (byte) fromCol;
            cursorCol2 = (byte) fromCol2;
        } else {
            cursorCol = enemyLeaderCol;
            cursorCol2 = enemyLeaderRow;
            castleMode = false;
            bishopMode = false;
        }
        kingInCheck = false;
        pieceFlash = 15;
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
        if (state == 20 && playerTurn) {
            // Shown only once the cursor has come to rest on its cell. Both axes use cellHeight,
            // which works only while cells stay square.
            if (cursorCol * cellHeight == cursorPixel[0] && cursorCol2 * cellHeight == cursorPixel[1]) {
                if (side == 1) {
                    Archon.drawIcon(graphics, 5, 60, 195);
                } else {
                    Archon.drawIcon(graphics, 4, 60, 195);
                }
                if (boardPieces[cursorCol][cursorCol2] == 16) {
                    Archon.font.drawText(graphics, 36, 60, 200, 80, 0);
                    return;
                }
                Archon.font.drawString(graphics, boardRot[cursorCol][cursorCol2] + "/"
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
