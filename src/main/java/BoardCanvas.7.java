import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Canvas that draws the board and runs its animations: moving pieces, spells,
// level changes and the shading of the squares.
public final class BoardCanvas extends Canvas implements Runnable {

  // State in which the pieces are laid out on the board.
  static final int PHASE_COLOR = 445;
  static final int PHASE_PLAYER_ANIM = 0;
  static final int PHASE_AI_ANIM = 1;
  static final int PHASE_PIECE_HIT = 2;
  static final int PHASE_CASTLE = 3;

  static boolean paused = false;
  static int moveCount = 0;
  // Timing helpers that pace the animations at about 75 ms per frame.
  private static long lastFrameTime;
  private static long frameDelay;

  static boolean playerTurn;
  static boolean animating;
  static boolean drawn;
  static boolean soundOn = false;
  static boolean moveAllowed = true;
  static boolean vibrationOn;
  static boolean keyPressed;
  static boolean hideMarks;
  static boolean menuVisible;
  static boolean flashing2;
  static boolean humanPromotes;
  static boolean gameEnded;
  static boolean inHelp;
  static boolean boardChanged;
  static boolean cancelRequested;
  static boolean boardLocked;
  static boolean bishopMode;
  static boolean paintPending;
  static boolean gameStarted;
  static boolean repaintPending;
  static boolean aiMoving;
  private static boolean aiBishopMode;

  static int screenWidth;
  static int screenHeight;

  /**
   * The board starts 7 pixels in and spans nine 18-pixel cells, 162 pixels, on each axis.
   */
  static int boardX = 7;
  static int boardY = 7;
  static int cellWidth = 18;
  static int cellHeight = 18;

  static byte cursorCol;
  static byte cursorRow;

  private static int targetCol;
  private static int targetRow;

  static int drawMode;
  private byte capturedPiece;
  private int curX;
  private int nextX;
  private int curY;
  private int nextY;
  private byte heldPieceB;
  private byte heldPieceC;

  static boolean inCheck = false;

  static int goalX;
  static int goalY;
  static int pieceTotal;
  static int bonusX;
  static int bonusY;
  static int dstX;
  static int dstY;
  static int dstSize;
  static int moveX;
  static int moveY;

  static byte bonusA;
  static byte lastPieceB;
  static byte aiTargetCol;
  static byte aiTargetRow;
  static byte aiBestFromCol;
  static byte aiBestFromRow;
  static byte aiBestPiece;
  static byte dstPiece;
  static byte selCol;
  static byte selRow;
  static byte aiCol;
  static byte aiRow;
  static byte aiSwapCol;
  static byte aiSwapRow;

  static int currentSide = 0;
  static int aiLevel = 0;
  static int dstSlot;

  private static byte[][] boardSaved;
  private static byte[][] boardInit;
  private static byte[][] boardLevel0;
  private static byte[][] boardLevel1;
  private static byte[][] boardLevel2;

  static int state;

  private static boolean forceMenu;
  // True while an animation is being played.
  private static boolean inActionBusy;

  static Graphics backBuffer;

  private static boolean drawing;

  // On-board cursor position.
  private static int cursorX;
  private static int cursorY;

  private static Cursor effects;

  // Pieces shown while the board is laid out.
  private static byte[] pieceIds;
  private static int[] pieceX;
  private static int[] pieceY;
  private static int pieceCount;

  // Cells of the move being animated.
  private static int fromCol;
  private static int fromRow;
  private static int toCol;
  private static int toRow;
  private static int stepCount;
  private static int spriteHeight;
  private static int lastFromPiece;
  private static int lastToPiece;
  private static int pendingFromCol;
  private static int pendingFromRow;
  private static int pendingToCol;
  private static int pendingToRow;

  static boolean animFlag1;
  static boolean animFlag2;
  static int lastInput;

  static final int[] powerPointCols;
  static final int[] powerPointRows;

  static byte[][] pieces;
  static int[][] cellHealth;
  static byte[][] squareShades;
  static int[] baseHealth;
  static byte[] pieceSubState;
  static byte[] pieceState;
  static byte[] pieceSide;

  static Random random;

  // Squares that have to be redrawn.
  private static boolean[][] dirtyCells;

  // Moves each square one step towards the target and marks it for redraw.
  private static byte[][] interpolateBoard(byte[][] src, byte[][] dst) {
    // Returns a new 9 by 9 board and leaves src unchanged, so callers can replace squareShades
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
          dirtyCells[ii][jj] = true;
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
          dirtyCells[ii][jj] = true;
        }
      }
    }
    return result;
  }

  private void animateSettle() {
    byte endLevel[][];

    if (squareShades[4][4] == -6 || squareShades[4][4] == -4 || squareShades[4][4] == -2
        || squareShades[4][4] == 1 || squareShades[4][4] == 3 || squareShades[4][4] == 5) {
      endLevel = boardLevel0;
    } else {
      endLevel = boardLevel1;
    }

    Archon.copyBoard(boardInit, boardSaved);

    while (!Archon.boardsEqual(squareShades, endLevel)) {
      squareShades = interpolateBoard(squareShades, endLevel);
      waitFrames(2);
    }
    waitFrames(8);
    while (!Archon.boardsEqual(squareShades, boardSaved)) {
      squareShades = interpolateBoard(squareShades, boardSaved);
      waitFrames(2);
    }

    Archon.copyBoard(boardSaved, squareShades);
    settleBoard();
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
      renderFrame();
      count--;
    }
  }

  private void handleState(int phase) {
    // Stays true until the action has finished and state is back at 20.
    inActionBusy = true;
    showMessageById(0);
    setSubtitleById(0);

    Archon.redrawBackground = true;

    // Switches on the static state, not on phase; phase only tells the animation which side acts.
    switch (state) {
      case PHASE_PLAYER_ANIM:
        waitFrames(10);
        animateMove(phase);
        waitFrames(15);
        playerTurn = !playerTurn;
        break;

      case PHASE_AI_ANIM:
        waitFrames(10);
        animateMoveAll(phase);
        waitFrames(15);
        playerTurn = !playerTurn;
        break;

      case PHASE_PIECE_HIT:
        waitFrames(10);
        movePiece();
        waitFrames(1);
        // The held values go back to the piece now on the target square only on the player's turn,
        // when not paused, when the captured piece is neither 7 nor 17 and when both values are
        // set. Setting them to 20 marks them empty again. This case does not flip playerTurn.
        if (playerTurn && !paused && capturedPiece != 17 && capturedPiece != 7
            && heldPieceB != 20 && heldPieceC != 20) {
          pieceState[pieces[toCol][toRow]] = heldPieceB;
          pieceSubState[pieces[toCol][toRow]] = heldPieceC;
          heldPieceB = 20;
          heldPieceC = 20;
        }
        break;

      case PHASE_CASTLE:
        waitFrames(8);
        animateSettle();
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
        swapPiece();
        waitFrames(15);
        playerTurn = !playerTurn;
        break;

      case 6:
        forceMenu = true;
        break;

      case PHASE_COLOR:
        waitFrames(10);
        layoutPieces();
        // If state has left PHASE_COLOR during the layout, dropPiece skipped the remaining pieces,
        // and the closing pause is skipped as well.
        if (state == PHASE_COLOR) {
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
        // animateLevelChange flips playerTurn and calls endAction with the side itself, so this
        // case does not flip it.
        animateLevelChange(lastInput);
        lastInput = 20;
        if (!gameEnded && !boardLocked && !inHelp) {
          waitFrames(15);
        }
        break;

      case 717:
        waitFrames(15);
        animateSetup();
        waitFrames(30);
        break;

      default:
        break;
    }

    Archon.redrawBackground = true;
    // Every action leaves state at 20; the setup animation leaves the screen instead of calling
    // endAction.
    if (state == 717) {
      state = 20;
      Archon.leaveScreen(120);
    } else {
      state = 20;
      endAction(20);
    }
    inActionBusy = false;
  }

  private void animateMove(int side) {
    int casterCol = 0;
    int casterRow = 0;

    // Finds the spell caster of the given side.
    for (int ii = 0; ii < 9; ii++) {
      for (int jj = 0; jj < 9; jj++) {
        if (pieceSide[pieces[ii][jj]] == side
            && (pieces[ii][jj] == 7 || pieces[ii][jj] == 17)) {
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
      targetCellCol = aiTargetCol;
      targetCellRow = aiTargetRow;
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
    while (runs < effects.trailLength * 2) {
      runs++;
      drawFrame(backBuffer);
      effects.drawTrail(backBuffer, fromX, fromY, toX, toY, 255, 0, 127, runs, 3);
      waitFrames(2);
    }

    // Shrinking rings around the target.
    waitFrames(9);
    // Facing 5 looks right and 2 looks left; pieces below 8 face right.
    int facing = 2;
    if (pieces[targetCellCol][targetCellRow] < 8) {
      facing = 5;
    }
    while (ring1 > 1) {
      drawFrame(backBuffer);
      ring1--;
      ring2--;
      ring3--;
      // The clip is 162 pixels, nine cells of 18, so the rings stay inside the board.
      backBuffer.setClip(boardX, boardY, 162, 162);
      Cursor.drawRing(backBuffer, toX, toY, 255, 0, 127, ring1);
      Cursor.drawRing(backBuffer, toX, toY, 255, 0, 127, ring2);
      Cursor.drawRing(backBuffer, toX, toY, 255, 0, 127, ring3);
      backBuffer.setClip(0, 0, screenWidth, screenHeight);

      drawTile(backBuffer, pieces[targetCellCol][targetCellRow], toX - cellWidth / 2,
          toY - cellWidth / 2, facing, 1);

      waitFrames(1);
    }
  }

  private void animateMoveAll(int side) {
    int startCol = 0;
    int startRow = 0;
    int frame = 0;

    int centerX = boardX + cursorX * cellWidth + cellWidth / 2;
    int centerY = boardY + cursorY * cellWidth + cellWidth / 2;

    // Sparks fly from the five power points to the cursor cell.
    while (frame < 40) {
      drawFrame(backBuffer);
      frame++;

      for (int ii = 0; ii < 5; ii++) {
        // Adding 9, half of an 18-pixel cell, starts each spark at the centre of its power point.
        int x = boardX + powerPointCols[ii] * cellWidth + 9;
        int y = boardY + powerPointRows[ii] * cellHeight + 9;
        effects.drawSpark(backBuffer, 82, 157, 255, 68, 225, 68,
            x, y, centerX, centerY, frame, 20);
      }
      waitFrames(2);
    }

    // The piece on the cursor square gets back its base health, whichever side acts.
    cellHealth[cursorX][cursorY] = baseHealth[pieces[cursorX][cursorY]];
  }

  private void animateSetup() {
    byte targetB[][];

    // Shades the board towards the level of the side in question.
    if ((gameEnded && currentSide == 0) || (boardLocked && dstSlot == 0)) {
      targetB = boardLevel0;
    } else if ((gameEnded && currentSide == 1) || (boardLocked && dstSlot == 1)) {
      targetB = boardLevel1;
    } else {
      targetB = boardLevel2;
    }

    while (!Archon.boardsEqual(squareShades, targetB)) {
      squareShades = interpolateBoard(squareShades, targetB);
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

  private void animateLevelChange(int side) {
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
      dstPiece = 16;
    }
    if (humanPromotes) {
      lastPieceB = 16;
    }

    int temp = screenWidth;
    temp += 9;

    // Lines sweep in from both edges of the screen.
    while (frame < temp) {
      frame += 9;

      drawFrame(backBuffer);
      backBuffer.setClip(0, 0, screenWidth, screenHeight);

      if (side == 1) {
        backBuffer.setColor(11, 11, 11);
      } else {
        backBuffer.setColor(255, 255, 254);
      }
      // Even rows grow from the left edge and odd rows from the right. With side 20 the right-hand
      // lines are dark and the left ones light.
      for (int ii = 0; ii <= screenHeight; ii += 2) {
        // Java's % keeps the sign, so jitter runs from -12 to 12 and a line may end short of
        // frame.
        int jitter = random.nextInt() % 13;
        backBuffer.drawLine(0, ii, frame + jitter, ii);
      }
      if (side == 20) {
        backBuffer.setColor(11, 11, 11);
      }
      for (int ii = 1; ii <= screenHeight; ii += 2) {
        int jitter = random.nextInt() % 13;
        backBuffer.drawLine(screenWidth, ii, screenWidth - frame - jitter, ii);
      }

      int mode;
      // && binds before ||, so each side is tested against its own piece's state.
      if (side == currentSide && pieceState[lastPieceB] != 1 || humanPromotes
          || side == dstSlot && pieceState[dstPiece] != 1 || cancelRequested || animFlag1) {
        mode = 1;
      } else {
        mode = drawMode;
      }
      if (side == currentSide) {
        drawTile(backBuffer, lastPieceB, goalX, goalY, pieceTotal, mode);
      }
      if (side == dstSlot) {
        drawTile(backBuffer, dstPiece, dstX, dstY, dstSize, mode);
      }

      waitFrames(1);
    }

    Archon.redrawBackground = true;

    if (side != 20) {
      // Shows the piece alone on a cleared screen for one second, whatever the frame rate.
      long start = System.currentTimeMillis();
      while (System.currentTimeMillis() - start < 1000L) {
        drawing = true;
        backBuffer.fillRect(0, 0, screenWidth, screenHeight);

        int mode;
        if (side == currentSide && pieceState[lastPieceB] != 1 || humanPromotes
            || side == dstSlot && pieceState[dstPiece] != 1 || cancelRequested || animFlag1) {
          mode = 1;
        } else {
          mode = drawMode;
        }
        if (side == currentSide) {
          drawTile(backBuffer, lastPieceB, goalX, goalY, pieceTotal, mode);
        }
        if (side == dstSlot) {
          drawTile(backBuffer, dstPiece, dstX, dstY, dstSize, mode);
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
          backBuffer.fillRect(0, 0, screenWidth, screenHeight);

          spriteHeight = cellHeight - ii;

          if (side == currentSide) {
            drawTile(backBuffer, lastPieceB, goalX, goalY + ii, pieceTotal, 1);
          }
          if (side == dstSlot) {
            drawTile(backBuffer, dstPiece, dstX, dstY + ii, dstSize, 1);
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

        Archon.copyBoard(squareShades, boardSaved);

        if (side == 0) {
          // squareShades takes the level array itself. interpolateBoard returns new arrays, so the
          // loop below does not write into the level.
          squareShades = boardLevel0;
        } else if (side == 1) {
          squareShades = boardLevel1;
        } else {
          squareShades = boardLevel2;
        }

        hideMarks = false;
        moveAllowed = true;

        animFlag2 = true;
        while (!Archon.boardsEqual(squareShades, boardSaved)) {
          squareShades = interpolateBoard(squareShades, boardSaved);
          drawFrame(backBuffer);
          waitFrames(2);
        }
        animFlag2 = false;
        Archon.copyBoard(boardSaved, squareShades);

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

        int destX = targetCol * cellWidth + boardX;
        int destY = targetRow * cellHeight + boardY;

        Archon.copyBoard(squareShades, boardSaved);

        if (side == 0) {
          squareShades = boardLevel0;
        } else if (side == 1) {
          squareShades = boardLevel1;
        } else {
          squareShades = boardLevel2;
        }
        hideMarks = false;
        moveAllowed = true;

        animFlag2 = true;
        Archon.redrawBackground = true;

        // The piece walks back to its cell while the board shades back.
        while (x != destX || y != destY || !Archon.boardsEqual(squareShades, boardSaved)) {
          squareShades = interpolateBoard(squareShades, boardSaved);
          drawFrame(backBuffer);

          if (side == currentSide) {
            drawTile(backBuffer, lastPieceB, x, y, facing, drawMode);
          } else if (side == dstSlot) {
            drawTile(backBuffer, dstPiece, x, y, facing, drawMode);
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
          int col = columnAt(x);
          int row = rowAt(y);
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
        // Holds the final pose for 700 ms, facing right for side 0 and left otherwise.
        while (System.currentTimeMillis() - shown < 700L) {
          drawFrame(backBuffer);
          if (side == currentSide) {
            drawTile(backBuffer, lastPieceB, x, y, endFacing, 1);
          }
          if (side == dstSlot) {
            drawTile(backBuffer, dstPiece, x, y, endFacing, 1);
          }
          waitFrames(1);
        }

        animFlag2 = false;
        Archon.copyBoard(boardSaved, squareShades);
      }
    } else {
      // With side 20 no piece is shown; only the board shades back from level 2.
      Archon.copyBoard(squareShades, boardSaved);

      squareShades = boardLevel2;

      hideMarks = false;
      moveAllowed = true;

      animFlag2 = true;
      while (!Archon.boardsEqual(squareShades, boardSaved)) {
        squareShades = interpolateBoard(squareShades, boardSaved);
        drawFrame(backBuffer);
        waitFrames(2);
      }
      animFlag2 = false;
      Archon.copyBoard(boardSaved, squareShades);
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

    // This method flips the turn and calls endAction itself.
    playerTurn = !playerTurn;

    endAction(side);
  }

  private void dropPiece(byte piece, int col, int row) {
    // Outside PHASE_COLOR the piece is neither animated nor recorded, so pieceCount stays below
    // 16.
    if (state != PHASE_COLOR) {
      return;
    }

    // Light pieces come in from the left, dark ones from the right.
    int x = screenWidth + 25 - cellWidth;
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
      drawFrame(backBuffer);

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
    if (state != PHASE_COLOR) {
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

  private void swapPiece() {
    // src holds a column and dst a row.
    byte src, dst;
    int x, y;
    int anim;

    if (playerTurn) {
      src = cursorCol;
      dst = cursorRow;
    } else {
      src = aiCol;
      dst = aiRow;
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
      drawFrame(backBuffer);

      drawArrow(backBuffer, squareShades[src][dst], x, y);

      spriteHeight = cellHeight - s;
      if (playerTurn) {
        drawTile(backBuffer, bonusA, x, y + s, anim, 1);
      } else {
        drawTile(backBuffer, aiBestPiece, x, y + s, anim, 1);
      }
      spriteHeight = cellHeight;

      waitFrames(2);
      s--;
    }
    // The board changes only after the animation, and the new piece starts at its base health.
    if (playerTurn) {
      pieces[cursorCol][cursorRow] = bonusA;
      cellHealth[cursorCol][cursorRow] = baseHealth[bonusA];
    } else {
      pieces[aiCol][aiRow] = aiBestPiece;
      cellHealth[aiCol][aiRow] = baseHealth[aiBestPiece];
    }
  }

  private void movePiece() {
    int fromX = boardX + (cellWidth * fromCol);
    int fromY = boardY + (cellHeight * fromRow);
    int toX = boardX + (cellWidth * toCol);
    int toY = boardY + (cellHeight * toRow);
    // On the player's turn state is set to 20 before the animation; both turns end with state 20.
    if (playerTurn) {
      state = 20;
    }
    drawFrame(backBuffer);

    // 18 steps of two frames each for an 18-pixel cell.
    stepCount = cellHeight;
    while (stepCount > 0) {
      drawFrame(backBuffer);
      drawArrow(backBuffer, squareShades[toCol][toRow], toX, toY);
      highlightTrap(toCol, toRow);
      // 20 marks an empty square, which gets no tile.
      if (pieces[toCol][toRow] != 20) {
        drawTile(backBuffer, pieces[toCol][toRow], toX, toY, 0, 1);
      }

      spriteHeight = cellHeight - stepCount;
      drawTile(backBuffer, lastFromPiece, toX, toY, 0, 1);

      drawArrow(backBuffer, squareShades[fromCol][fromRow], fromX, fromY);
      highlightTrap(fromCol, fromRow);

      spriteHeight = cellHeight;
      waitFrames(2);
      stepCount--;
    }
    spriteHeight = cellHeight;
    if (playerTurn) {
      curX = nextX;
      curY = nextY;
      animating = true;
      if (bishopMode) {
        bishopMode = false;
      }
    } else {
      curX = nextX;
      curY = nextY;
      animating = true;
      if (aiBishopMode) {
        aiBishopMode = false;
      }
      animatePiece(backBuffer);
    }
    waitFrames(1);
    state = 20;
  }

  private void swapTwoPieces() {
    int fromX = boardX + (cellWidth * fromCol);
    int fromY = boardY + (cellHeight * fromRow);
    int toX = boardX + (cellWidth * toCol);
    int toY = boardY + (cellHeight * toRow);

    stepCount = cellHeight;
    while (stepCount > 0) {
      dirtyCells[toCol][toRow] = true;
      dirtyCells[fromCol][fromRow] = true;

      drawFrame(backBuffer);
      drawArrow(backBuffer, squareShades[fromCol][fromRow], fromX, fromY);
      drawArrow(backBuffer, squareShades[toCol][toRow], toX, toY);

      spriteHeight = cellHeight - stepCount;
      drawTile(backBuffer, lastFromPiece, fromX, fromY, 0, 1);
      drawArrow(backBuffer, squareShades[fromCol][fromRow], fromX, fromY);
      highlightTrap(fromCol, fromRow);
      spriteHeight = cellHeight;
      drawTile(backBuffer, lastFromPiece, toX, toY, 0, 1);

      spriteHeight = cellHeight - stepCount;
      drawTile(backBuffer, lastToPiece, fromX, fromY, 0, 1);
      spriteHeight = stepCount;

      drawArrow(backBuffer, squareShades[toCol][toRow], toX, toY);
      highlightTrap(toCol, toRow);

      spriteHeight = cellHeight;
      waitFrames(2);
      stepCount--;
    }

    // The board is swapped only after the animation. The player's swap uses the pending cells and
    // the AI's uses the aiSwap and aiBestFrom cells, not fromCol to toRow. Piece and health move
    // together, so each piece keeps its health.
    if (playerTurn) {
      byte b2 = pieces[pendingFromCol][pendingFromRow];
      int i2 = cellHealth[pendingFromCol][pendingFromRow];
      pieces[pendingFromCol][pendingFromRow] = pieces[pendingToCol][pendingToRow];
      cellHealth[pendingFromCol][pendingFromRow] = cellHealth[pendingToCol][pendingToRow];
      pieces[pendingToCol][pendingToRow] = b2;
      cellHealth[pendingToCol][pendingToRow] = i2;
    } else {
      byte b2 = pieces[aiSwapCol][aiSwapRow];
      int i2 = cellHealth[aiSwapCol][aiSwapRow];
      pieces[aiSwapCol][aiSwapRow] = pieces[aiBestFromCol][aiBestFromRow];
      cellHealth[aiSwapCol][aiSwapRow] = cellHealth[aiBestFromCol][aiBestFromRow];
      pieces[aiBestFromCol][aiBestFromRow] = b2;
      cellHealth[aiBestFromCol][aiBestFromRow] = i2;
    }
    waitFrames(1);
  }

}
