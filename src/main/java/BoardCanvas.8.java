import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class BoardCanvas extends Canvas implements Runnable {
  static boolean paused = false;
  static int historySize = 0;
  static boolean animating;
  static boolean aiThinking = false;
  static boolean eventMove;
  static boolean animating2;
  static boolean flashing2;
  static boolean humanPromotes;
  static boolean gameEnded;
  static boolean inHelp;
  static boolean boardChanged;
  static boolean cancelRequested;
  static boolean boardLocked;
  private static boolean vibrateOn;
  static int boardX = 7;
  static int boardY = 7;
  static int cellWidth = 18;
  static int cellHeight = 18;
  static byte markCol;
  static byte markRow;
  static byte cursorCol = 0;
  static byte cursorRow = 0;
  private static int animStep;
  private static int animTarget;
  private static int fadeLevel;
  private static int idleTicks;
  private static int menuIndex;
  private static int levelIndex;
  static int enemyDx;
  static int enemyDy;
  static int drawMode;
  private byte capturedPiece;
  private int capturedPieceValue;
  private static byte savedPieceA;
  private static byte savedPieceB;
  private int curX;
  private int savedX;
  private int curY;
  private int savedY;
  static int selectedIndex;
  private byte heldPieceB;
  private byte heldPieceC;
  static int remainingDamage;
  static int delayTicks;
  static int pairA;
  static int aiTimer;
  static int pairB;
  static int pairC;
  static byte bonusA;
  static byte lastPieceB;
  static byte homeCol;
  static byte homeRow;
  static byte secondTargetRow;
  static byte secondTargetCol;
  static byte bestPiece;
  static byte pieceDst;
  static byte selCol;
  static byte selRow;
  static byte kingMoveRow;
  static byte kingMoveCol;
  static int currentSide = 0;
  static int dstSlot;
  private static byte[][] boardInit;
  static int state;
  private static boolean inActionBusy;
  static Graphics backBuffer;
  private static int cursorX;
  private static int cursorY;
  private static int bestFromRow;
  private static int bestFromCol;
  private static int bestToRow;
  private static int bestToCol;
  static boolean cellCleared;
  static int lastInput;
  static final int[] dxTable;
  static final int[] dyTable;
  static byte[][] boardPieces;
  static int[][] boardRot;
  static byte[][] boardState;
  private static int randomRange;
  static int[] maxHitsPerType;
  static byte[] moveRange;
  static byte[] moveType;
  static byte[] pieceSide;
  static byte[] lineCounterA;
  static byte[] blackCaptured;
  static byte[] aiPlan;
  static byte[] lastPlan;
  static Random random;
  static boolean pieceSelected;
  static int hintCount;
  private static int[][] distanceGrid;
  private static int[] ownRows;
  private static int[] ownCols;
  private static int ownCount;
  private static int materialDiff;
  private static boolean endgameMode;
  private static boolean hardMode;
  private static boolean planningMove;
  private static byte[] candidateRows;
  private static byte[] candidateCols;
  private static int candidateCount;
  private static byte[] bestRow;
  private static byte[] bestCol;
  private static byte[] bestTargetRow;
  private static byte[] bestTargetCol;
  private static byte[] bestScores;
  private static int bestCount;
  static byte kingRow;
  static byte kingCol;
  static byte enemyKingRow;
  static byte enemyKingCol;

  /**
   * Only the first five entries of dxTable and dyTable are checked. The first entry matching both
   * x and y gets its marker drawn, and the method returns true right away, so at most one marker
   * is drawn per call.
   */
  private static boolean highlightTrap(int x, int y) {
    for (int i = 0; i < 5; i++) {
      if (dxTable[i] == x && dyTable[i] == y) {
        drawMarker(BoardCanvas.backBuffer, i);
        return true;
      }
    }
    return false;
  }

  /** Fills the counter array that belongs to piece 7 or 17 with 20. */
  private static void resetLineCounters(int slot) {
    if (slot == 7) {
      for (int i = 0; i < lineCounterA.length; i++)
        lineCounterA[i] = 20;
    } else if (slot == 17) {
      for (int i = 0; i < blackCaptured.length; i++)
        blackCaptured[i] = 20;
    }
  }

  private static void applyPendingMove() {
    // This runs only once nothing is pending: every counter is zero and no flash or board change
    // is active. Clearing aiThinking first makes the pending move apply exactly once.
    if (aiThinking && delayTicks == 0 && pairA == 0 && pairB == 0 && pairC == 0 && !flashing2 && !boardChanged) {
      aiThinking = false;
      // lastInput starts at 20 so the branches below decide it. If it is still 20 at the end, the
      // destination cell is emptied.
      lastInput = 20;

      // Both this branch and the aiTimer branch can run in the same call. The aiTimer branch runs
      // second, so its writes to the destination cell win.
      if (remainingDamage <= 0) {
        if (lastInput == currentSide)
          lastInput = 20;
        else
          lastInput = dstSlot;
        pieceSelected = false;
        hintCount = 0xC;

        if (pieceDst != 8 && pieceDst != 18 || cancelRequested)
          boardPieces[fadeLevel][idleTicks] = savedPieceA;
        else
          boardPieces[fadeLevel][idleTicks] = pieceDst;

        resetLineCounters(savedPieceB);

        if ((pieceDst == 18 || pieceDst == 8) && savedPieceA != 16) {
          boardPieces[fadeLevel][idleTicks] = 20;
          boardRot[fadeLevel][idleTicks] = 0;
          cellCleared = true;
        }

        if (cancelRequested) {
          boardRot[fadeLevel][idleTicks] = maxHitsPerType[16];
          boardPieces[fadeLevel][idleTicks] = 16;
        } else {
          // The value written is capped at the piece type's maximum: aiTimer 70 against a maximum
          // of 50 stores 50.
          boardRot[fadeLevel][idleTicks] = (aiTimer > maxHitsPerType[pieceDst])
              ? maxHitsPerType[pieceDst] : aiTimer;
        }

        if (lastPieceB != 8 && lastPieceB != 18) {
          if (humanPromotes)
            bonusA = 16;
          else
            bonusA = lastPieceB;
        }

        if (humanPromotes)
          addCaptured(16);
        else
          addCaptured(lastPieceB);

        if (homeCol == fadeLevel && homeRow == idleTicks) {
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
          boardPieces[fadeLevel][idleTicks] = savedPieceB;
        else
          boardPieces[fadeLevel][idleTicks] = lastPieceB;

        resetLineCounters(savedPieceA);

        if ((lastPieceB == 18 || lastPieceB == 8) && savedPieceB != 16) {
          boardPieces[fadeLevel][idleTicks] = 20;
          boardRot[fadeLevel][idleTicks] = 0;
          cellCleared = true;
        }
        if (humanPromotes) {
          boardRot[fadeLevel][idleTicks] = maxHitsPerType[16];
          boardPieces[fadeLevel][idleTicks] = 16;
        } else {
          // This is the same cap, applied to remainingDamage for lastPieceB.
          boardRot[fadeLevel][idleTicks] = (remainingDamage > maxHitsPerType[lastPieceB])
              ? maxHitsPerType[lastPieceB] : remainingDamage;
        }

        if ((pieceDst != 8 && pieceDst != 18))
          if (cancelRequested)
            bestPiece = 16;
          else
            bestPiece = pieceDst;

        if (selCol == fadeLevel && selRow == idleTicks) {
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
          boardPieces[animStep][animTarget] = 7;
      } else
        boardPieces[animStep][animTarget] = 17;

      // A destination still holding 8 or 18 after the branches above is reset to 20 with rotation
      // 0.
      if (boardPieces[fadeLevel][idleTicks] == 18 || boardPieces[fadeLevel][idleTicks] == 8) {
        boardPieces[fadeLevel][idleTicks] = 20;
        boardRot[fadeLevel][idleTicks] = 0;
      }

      state = 0x2A5;
      if (lastInput == 20) {
        boardPieces[fadeLevel][idleTicks] = 20;
        boardRot[fadeLevel][idleTicks] = 0;
      }
    }
  }

  private void startGame() {
    if (gameEnded || boardLocked || inHelp || inActionBusy)
      return;

    try {
      // This sleeps 750 ms on the calling thread. Interruptions and any other Throwable are
      // swallowed.
      Thread.sleep(750L);
    } catch (Throwable e) {
    }

    scanBoard();
    planningMove = true;

    // A plan move from computerTurn replaces the scored move for this turn.
    if (computerTurn())
      return;

    planningMove = false;
    scoreBoard(dstSlot);
    computeMoveScores();

    // Usually takes one of the two best moves, otherwise a random one from the list.
    int pick;
    // randomRange must be positive. A wider score gap makes the top move likelier: with
    // randomRange 10 and scores 30 and 24, a roll of 0..9 must be at most 6, which gives 7 chances
    // in 10.
    if (Math.abs(random.nextInt()) % randomRange <= bestScores[0] - bestScores[1]) {
      pick = 0;
    } else if (Math.abs(random.nextInt()) % randomRange <= bestScores[1] - bestScores[2]) {
      pick = 1;
    } else {
      // The remainder is 0..randomRange-1 and is capped at bestCount-1, so it never indexes past
      // the filled entries.
      pick = Math.min(Math.abs(random.nextInt() % randomRange), bestCount - 1);
    }

    animStep = bestRow[pick];
    animTarget = bestCol[pick];
    fadeLevel = menuIndex = bestTargetRow[pick];
    idleTicks = levelIndex = bestTargetCol[pick];
    // The moving piece and its rotation are read before the source square is overwritten below.
    capturedPiece = boardPieces[animStep][animTarget];
    capturedPieceValue = boardRot[animStep][animTarget];
    tryMove(animStep, animTarget, fadeLevel, idleTicks, false);

    // The source square is cleared only after tryMove has been given the move.
    boardPieces[animStep][animTarget] = 20;
    boardRot[animStep][animTarget] = 0;

    // The first board index maps to x and the second to y: with boardX 7 and cellWidth 18, index 3
    // gives x = 61.
    curX = boardX + animStep * cellWidth;
    curY = boardY + animTarget * cellHeight;
    savedX = boardX + fadeLevel * cellWidth;
    savedY = boardY + idleTicks * cellHeight;

    animating2 = true;
    animating = false;
  }

  private boolean computerTurn() {
    int i;
    int j;
    // Without a king position (-1 marks none), no plan is tried, and startGame falls back to
    // scored moves.
    if (kingRow < 0 || kingCol < 0 || selCol == kingRow && selRow == kingCol)
      return false;
    // The finders are tried in priority order and the first that succeeds wins. Writing 20 into
    // its aiPlan slot makes that finder's guard fail afterwards, so each plan fires once until
    // aiPlan is reset.
    if (findBestCapture()) {
      state = 0;
      aiPlan[0] = (byte) 20;
      return true;
    }
    if (findDefenseMove()) {
      // boardInit ends up with every boardState value negated, except cells holding 7 or -7.
      Archon.copyBoard(boardState, boardInit);
      for (i = 0; i < 9; i++) {
        for (j = 0; j < 9; j++)
          if (boardState[i][j] != 7 && boardState[i][j] != -7)
            boardInit[i][j] = (byte) -boardState[i][j];

      }
      state = 3;
      aiPlan[3] = (byte) 20;
      return true;
    }
    if (findKingMove()) {
      state = 6;
      aiPlan[6] = (byte) 20;
      vibrateOn = true;
      eventMove = true;
      animStep = kingRow;
      animTarget = kingCol;
      curX = boardX + animStep * cellWidth;
      curY = boardY + animTarget * cellHeight;
      fadeLevel = secondTargetRow;
      idleTicks = secondTargetCol;
      savedX = boardX + fadeLevel * cellWidth;
      savedY = boardY + idleTicks * cellHeight;
      // A move accepted by tryMove turns vibration off. A rejected one clears eventMove instead.
      if (tryMove(animStep, animTarget, fadeLevel, idleTicks, false))
        vibrateOn = false;
      else
        eventMove = false;
      animating2 = true;
      return true;
    }
    if (findDevelopMove()) {
      state = 2;
      aiPlan[2] = (byte) 20;
      animStep = (byte) bestFromRow;
      animTarget = (byte) bestFromCol;
      fadeLevel = menuIndex = (byte) bestToRow;
      idleTicks = levelIndex = (byte) bestToCol;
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
    if (findPromotionMove()) {
      state = 5;
      aiPlan[5] = (byte) 20;
      return true;
    }
    if (findAttackMove()) {
      state = 1;
      aiPlan[1] = (byte) 20;
      return true;
    } else {
      return false;
    }
  }

  private static boolean findBestCapture() {
    if (aiPlan[0] != 0)
      return false;
    // The centre cell's value decides whether this plan applies: side 0 needs -4, -2, 1, 3 or 5,
    // and side 1 needs -5, -3, -1, 2 or 4. findDefenseMove uses the two sets swapped.
    if (dstSlot == 0 && (boardState[4][4] == -4 ||
        boardState[4][4] == -2 || boardState[4][4] == 1 ||
        boardState[4][4] == 3 || boardState[4][4] == 5) ||
        dstSlot == 1 && (boardState[4][4] == -5 ||
        boardState[4][4] == -3 || boardState[4][4] == -1 ||
        boardState[4][4] == 2 || boardState[4][4] == 4)) {
      if (isAttacked(enemyKingRow, enemyKingCol) || enemyKingRow <= -1 || enemyKingCol <= -1) {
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
                        && !isAttacked(i, l)) {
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
                        && !isAttacked(j, i1)) {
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
                  && !isAttacked(candidateRows[k2], candidateCols[k2])) {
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

  private static boolean findDefenseMove() {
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

  private static boolean findKingMove() {
    if (aiPlan[6] != 6)
      return false;
    if (!isAttacked(enemyKingRow, enemyKingCol) && (enemyKingRow != homeCol || enemyKingCol != homeRow)
        && enemyKingRow > -1 && enemyKingCol > -1) {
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
                && !isAttacked(i, j)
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

  private boolean findDevelopMove() {
    if (aiPlan[2] != 2)
      return false;
    int j = 0;
    int k = 0;
    if (!isAttacked(enemyKingRow, enemyKingCol) && enemyKingRow > -1 && enemyKingCol > -1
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
                ) && !isAttacked(ownRows[l], ownCols[l])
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
      if (pieceSide[boardPieces[i][k1]] == dstSlot && !isAttacked(i, k1)) {
        if (boardPieces[i][k1] == 15 || boardPieces[i][k1] == 2) {
          if (random.nextInt() < 0) {
            int l1 = 0;
            if (dstSlot == 0) {
              // Side 0 searches target rows 7 and 8, and side 1 searches only row 0.
              for (int k2 = 7; k2 < 9; k2++) {
                for (int j3 = 0; j3 < 9; j3++)
                  if (scoreMove(i, k1, k2, j3) + distanceGrid[i][k1] > l1 && !isAttacked(k2, j3))
                    l1 = scoreMove(i, k1, k2, j3) + distanceGrid[i][k1];

              }

              // The best score plus the source's distanceGrid value must exceed 47.
              if (l1 <= 47)
                return false;
              for (int l2 = 7; l2 < 9; l2++) {
                for (int k3 = 0; k3 < 9; k3++)
                  if (scoreMove(i, k1, l2, k3) == l1 && !isAttacked(l2, k3)) {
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
                  if (scoreMove(i, k1, i3, l3) + distanceGrid[i][k1] > l1 && !isAttacked(i3, l3))
                    l1 = scoreMove(i, k1, i3, l3) + distanceGrid[i][k1];

              }

              if (l1 <= 47)
                return false;
              for (int j4 = 0; j4 < 1; j4++) {
                for (int i5 = 0; i5 < 9; i5++)
                  if (scoreMove(i, k1, j4, i5) == l1 && !isAttacked(j4, i5)) {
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

  private static boolean findPromotionMove() {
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
    // The bounds cover rows kingRow-1 to kingRow and columns kingCol-1 to kingCol, clamped at 0.
    // Only a target scoring above 0 succeeds.
    for (int j1 = Math.max(kingRow - 1, 0); j1 < Math.min(kingRow + 1, 9); j1++) {
      for (int k1 = Math.max(kingCol - 1, 0); k1 < Math.min(kingCol + 1,
          9); k1++)
        if (boardPieces[j1][k1] == 20 && scoreMove(kingRow, kingCol, j1, k1) > i1
            && (dstSlot == 0 && boardState[j1][k1] > 0 || dstSlot == 1 && boardState[j1][k1] < 0)
            && !isAttacked(j1, k1)) {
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

  private static boolean findAttackMove() {
    if (aiPlan[1] != 1)
      return false;
    if (dstSlot == 0) {
      // This returns the first unattacked own piece of a listed type whose rotation is below 60.
      for (int i = 0; i < ownCount; i++)
        if (!isAttacked(ownRows[i], ownCols[i])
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
      if (!isAttacked(ownRows[j], ownCols[j])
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

    bestCount = 0;
    for (int k = 0; k < ownCount; k++) {
      // The piece on the sel square is never scored.
      if (selCol == ownRows[k] && selRow == ownCols[k])
        continue;
      for (int l = 0; l < 9; l++) {
        for (int k1 = 0; k1 < 9; k1++)
          if (tryMove(ownRows[k], ownCols[k], l, k1, false)
              && (ownRows[k] != l || ownCols[k] != k1)) {
            i = scoreMove(ownRows[k], ownCols[k], l, k1);
            insertTopMove(ownRows[k], ownCols[k], l, k1, i);
          }

      }

    }

  }

  /**
   * pieceSide, maxHitsPerType and moveType are indexed by piece codes, including the 20 left on
   * cleared squares, so they need at least 21 entries.
   */
  private static int scoreMove(int i, int j, int k, int l) {
    int i1 = 0;
    // An escape from an attacked square to an unattacked one is scored from the destination's
    // boardState alone. With the state -3, side 1 scores (7+3)/2 = 5 and side 0 scores 4/2 = 2.
    if (endgameMode && isAttacked(i, j) && !isAttacked(k, l)) {
      if (dstSlot == 1) {
        i1 = i1 + (7 - boardState[k][l]) / 2;
      } else {
        i1 = i1 + (boardState[k][l] + 7) / 2;
      }
      if (pieceSide[boardPieces[k][l]] == currentSide)
        i1 += randomRange;
      return i1;
    }
    i1 = distanceGrid[k][l];
    if (pieceSide[boardPieces[k][l]] == currentSide) {
      i1 += maxHitsPerType[boardPieces[k][l]] - boardRot[k][l];
      if (pieceSide[boardPieces[k][l]] != currentSide)
        i1 -= 5;
      i1 -= materialDiff;
      // When choiceCounter is 2, the destination state weighs half as much: state 5 for side 0
      // adds 12/4 = 3 instead of 12/2 = 6.
      if (Archon.choiceCounter == 2) {
        if (dstSlot == 1) {
          i1 += (7 - boardState[k][l]) / 4;
        } else {
          i1 += (boardState[k][l] + 7) / 4;
        }
      } else if (dstSlot == 1) {
        i1 += (7 - boardState[k][l]) / 2;
      } else {
        i1 += (boardState[k][l] + 7) / 2;
      }
      i1 += castleBonus(k, l);
      if (hardMode)
        i1 += maxHitsPerType[boardPieces[i][j]] - maxHitsPerType[boardPieces[k][l]];
    } else if (pieceSide[boardPieces[k][l]] != 20) {
      return 0;
    }
    // The score is the distanceGrid gain from source to destination, plus the bonuses above.
    return i1 -= distanceGrid[i][j];
  }

}
