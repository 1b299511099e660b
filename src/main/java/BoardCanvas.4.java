import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws the 9x9 board, the info bar below it and the side icons, and maps keys, all from static
 * state. Cells are 18x18 pixels from (7, 7), so the board spans 162 pixels each way.
 */
public final class BoardCanvas
  extends Canvas
  implements Runnable
{
  static boolean started = false;
  static int frameCounter = 0;
  static StringBuffer message = new StringBuffer(64);
  static boolean playerTurn;
  static boolean turnFlag;
  static boolean moveFlag;
  static boolean menuFlag = false;
  static boolean showSelection = true;
  static boolean selectionLocked;
  static boolean hideMarks;
  static boolean animating2;
  static boolean aiFlag;
  static boolean soundFlag;
  static boolean gameEnded;
  static boolean inHelp;
  static boolean boardLocked;
  static boolean bishopMode;
  static boolean knightMode;
  static boolean pawnMode;
  static boolean castleMode;
  static boolean flashing;
  static boolean dirty;
  static int counterA;
  static int counterB;
  static int boardX = 7;
  static int boardY = 7;
  static int cellWidth = 18;
  static int cellHeight = 18;
  /**
   * Worked once at class load: 7 + 18 * 9 = 169. Later changes to boardX, boardY or the cell size
   * do not update these edges.
   */
  private static int boardRight = boardX + cellWidth * 9;
  private static int boardBottom = boardY + cellHeight * 9;
  static byte cursorCol;
  static byte cursorCol2;
  static int drawMode;
  static int enemyDy;
  static int enemyDx;
  static int pairA;
  static int pairB;
  static byte homeCol;
  static byte homeRow;
  static byte selCol;
  static byte selRow;
  static int currentSide = 0;
  static int dstSlot;
  static final String[] labels = new String[StringTable.pieceNameIds.length];
  static int state;
  private static boolean noticePending;
  static boolean useBrightColor;
  private static int spriteHeight;
  static StringBuffer line1;
  static StringBuffer line2;
  static boolean flagC;
  static final int[] dxTable;
  static final int[] dyTable;
  static byte[][] boardPieces;
  static byte[][] boardState;
  static byte[] pieceSide;
  static Image tileSheet;
  static Image[] images;
  static Sprite[] sprites;
  static boolean[] flipped;
  static int[] cursorPixel;
  private static boolean hasPanel;
  static byte enemyKingRow;
  static byte enemyKingCol;
  /**
   * Cells that must be redrawn this frame. The floor pass clears empty cells and the piece pass
   * clears the rest, except the cursor, home and selected cells.
   */
  private static boolean[][] dirtyCells;

  /**
   * Writes the two text lines and the side icon into the strip below the board (y 172, 36 high),
   * then restores the clip to the full canvas.
   */
  private static void drawInfoBar(Graphics paramGraphics)
  {
    if ((boardLocked) || (gameEnded) || (inHelp)) {
      return;
    }
    if ((playerTurn) && (state == 20) && (!hideMarks) && (!animating2)) {
      checkContinueGame(paramGraphics);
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
            showMessageById(StringTable.pieceNameIds[boardPieces[cursorCol][cursorCol2]]);
          }
        }
        if (bishopMode)
        {
          setSubtitleById(69);
          if (hideMarks) {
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
          drawSelectionHint(paramGraphics, pieceSide[boardPieces[cursorCol][cursorCol2]]);
        }
      }
      else if ((playerTurn) && (!hideMarks) && (boardPieces[cursorCol][cursorCol2] != 20))
      {
        if (pieceSide[boardPieces[cursorCol][cursorCol2]] != currentSide)
        {
          showLine(labels[boardPieces[cursorCol][cursorCol2]]);
          drawSelectionHint(paramGraphics, pieceSide[boardPieces[cursorCol][cursorCol2]]);
        }
        else
        {
          showMessageById(StringTable.pieceNameIds[boardPieces[cursorCol][cursorCol2]]);
          drawSelectionHint(paramGraphics, pieceSide[boardPieces[cursorCol][cursorCol2]]);
        }
        // On the selected or home cell the subtitle is always text 73 instead of the piece's info
        // text.
        if (((selCol == cursorCol) && (selRow == cursorCol2)) || ((homeCol == cursorCol) && (homeRow == cursorCol2)))
        {
          setSubtitleById(73);
        }
        else
        {
          i = StringTable.pieceInfoIds[boardPieces[cursorCol][cursorCol2]];
          setSubtitleById(i);
        }
      }
      else if ((playerTurn) && (!hideMarks) && (boardPieces[cursorCol][cursorCol2] == 20))
      {
        if (isSpecialCell(cursorCol, cursorCol2))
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
        flagC = true;
      }
      else if ((hideMarks) && (!animating2))
      {
        if (boardPieces[cursorCol][cursorCol2] != 20)
        {
          if (pieceSide[boardPieces[cursorCol][cursorCol2]] == currentSide) {
            showMessageById(StringTable.pieceNameIds[boardPieces[cursorCol][cursorCol2]]);
          } else {
            showLine(labels[boardPieces[cursorCol][cursorCol2]]);
          }
          i = StringTable.pieceInfoIds[boardPieces[cursorCol][cursorCol2]];
          setSubtitleById(i);
          drawSelectionHint(paramGraphics, pieceSide[boardPieces[cursorCol][cursorCol2]]);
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
    if ((state == 20) && (playerTurn) && (cursorCol * cellHeight == cursorPixel[0]) && (cursorCol2 * cellHeight == cursorPixel[1]))
    {
      // flagC selects the spaced font for the second line; it is set by wrapping or by the
      // empty-cell branch, and is reset after every draw.
      if (flagC)
      {
        Archon.tinyFontSpaced.drawText(paramGraphics, line1.toString(), 0, 178, counterA, 0);
        Archon.tinyFontSpaced.drawText(paramGraphics, line2.toString(), 0, 188, counterA, 0);
      }
      else
      {
        Archon.tinyFontSpaced.drawText(paramGraphics, line1.toString(), 0, 178, counterA, 0);
        Archon.tinyFont.drawText(paramGraphics, line2.toString(), 0, 188, counterA, 0);
      }
      flagC = false;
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
      if ((((state > -1) && (state < 7)) || (noticePending)) && (hasPanel))
      {
        if (noticePending) {
          showMessageById(62);
        } else if (state == 5) {
          showMessageById(67);
        } else if (state == 2) {
          showMessageById(63);
        } else if (state == 3) {
          showMessageById(68);
        } else if (state == 4) {
          showMessageById(64);
        } else if (state == 1) {
          showMessageById(65);
        } else if (state == 0) {
          showMessageById(66);
        }
        setSubtitleById(0);

        Archon.tinyFont.drawText(paramGraphics, line1.toString(), 0, 179, counterA, 0);
      }
    }
    paramGraphics.setClip(0, 0, counterA, counterB);
  }

  private static void showMessageById(int paramInt)
  {
    showLine(StringTable.getString(paramInt));
  }

  /**
   * Only the first line is set here, plus the second when wrapping gives more than two lines.
   * line1 is emptied before the try, so if wrapping throws, or gives fewer than two lines, it
   * stays empty.
   */
  private static void showLine(String paramString)
  {
    Archon.infoDirty = true;
    // delete(0, 64) empties the buffer only while it holds at most 64 characters, so all text
    // written to these buffers is expected to stay within that size.
    line1.delete(0, 64);
    try
    {
      // wraps the text; the lines after the first go to line1 and line2
      Archon.tinyFontSpaced.wrapText(paramString, Layout.infoWidth);
      line1.append(Archon.tinyFontSpaced.lines.elementAt(1));
      if (Archon.tinyFontSpaced.lines.size() > 2)
      {
        line2.delete(0, 64);
        line2.append(Archon.tinyFontSpaced.lines.elementAt(2));
        flagC = true;
      }
    }
    catch (Exception localException) {}
  }

  private static void setSubtitleById(int paramInt)
  {
    String str = StringTable.getString(paramInt);
    Archon.infoDirty = true;
    line2.delete(0, 64);
    line2.append(str);
  }

  static void showTextById(int paramInt)
  {
    setInfoText(StringTable.getString(paramInt));
  }

  /**
   * Ignored unless it is the player's turn; a new message also resets the subtitle to text 0.
   */
  private static void setInfoText(String paramString)
  {
    if (!playerTurn) {
      return;
    }
    message.delete(0, 64);
    message.append(paramString);

    setSubtitleById(0);
  }

  /**
   * Redraws the pieces on dirty cells and frames the home and selected cells. With useBrightColor
   * off, the frame colour fades with drawMode: for example, drawMode 3 gives (222, 0, 92).
   */
  private static void drawHighlights(Graphics paramGraphics)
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
        if (dirtyCells[i][j])
        {
          int m = boardX + i * cellWidth;
          int n = boardY + j * cellHeight;
          // Pieces below 10 are drawn unmirrored (type 5) and the rest mirrored (type 2).
          if (boardPieces[i][j] < 10) {
            drawTile(paramGraphics, boardPieces[i][j], m, n, 5, 1);
          } else {
            drawTile(paramGraphics, boardPieces[i][j], m, n, 2, 1);
          }
          if ((!selectionLocked) && (showSelection) && (((i == homeCol) && (j == homeRow)) || ((i == selCol) && (j == selRow))) && (state != 0))
          {
            paramGraphics.drawRect(m + 1, n + 1, cellWidth - 3, cellHeight - 3);
            paramGraphics.drawRect(m + 6, n + 1, 5, cellHeight - 3);
          }
          // Cursor, home and selected cells stay dirty, so they are repainted every frame.
          if (((i != cursorCol) || (j != cursorCol2)) && ((i != homeCol) || (j != homeRow)) && ((i != selCol) || (j != selRow))) {
            dirtyCells[i][j] = false;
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
  static void drawTile(Graphics paramGraphics, int paramInt1, int xOff, int yOff, int drawType, int drawStyle)
  {
    try
    {
      if ((paramInt1 < 0) || (paramInt1 > 19)) {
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
      // 8, mirrored otherwise.
      if ((state == 2) || (state == 4))
      {
        drawType = 2;
        if (paramInt1 < 8) {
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
      switch (paramInt1)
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
      Sprite localSprite = sprites[paramInt1];
      // flipped caches each sprite's transform, so setTransform is called only when mirroring
      // actually changes. Sprite transform 2 is TRANS_MIRROR.
      if ((drawType == 2) || (drawType == 10))
      {
        if (!flipped[paramInt1])
        {
          localSprite.setTransform(2);
          flipped[paramInt1] = true;
        }
      }
      else if (((drawType == 5) || (drawType == 13)) && (flipped[paramInt1]))
      {
        localSprite.setTransform(0);
        flipped[paramInt1] = false;
      }
      // Keeps the sprite inside the 162x162 board even when the frame is larger than a cell.
      paramGraphics.clipRect(boardX, boardY, 162, 162);
      localSprite.setPosition(xOff - i, yOff - j);

      localSprite.paint(paramGraphics);
    }
    catch (Throwable localThrowable) {}
  }

  /**
   * Paints the overlay image of piece paramInt1 at a pixel position, clipped to the cell and to
   * the board; ids 5 and 13 have none.
   */
  private static void drawOverlay(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, boolean paramBoolean)
  {
    try
    {
      if ((paramInt1 == 5) || (paramInt1 == 13)) {
        return;
      }
      Image localImage = images[paramInt1];
      int i = 0;
      int j = 0;

      paramGraphics.setClip(Math.max(paramInt2, boardX), Math.max(paramInt3, boardY), Math.min(cellWidth, boardRight - paramInt2), Math.min(cellHeight, boardBottom - paramInt3));
      int n;
      int k;
      int m;
      int i5;
      int i4;
      switch (paramInt1)
      {
      case 0:
      case 3:
      case 11:
      case 14:
        // The boolean chooses the pairA/pairB direction over enemyDy/enemyDx. The vertical
        // component is tested first, so the horizontal one matters only when the vertical is zero.
        if (paramBoolean)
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
          paramGraphics.setClip(Math.max(paramInt2, boardX), Math.max(paramInt3, boardY), Math.min(20, boardRight - paramInt2), Math.min(9, boardBottom - paramInt3));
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
        paramGraphics.drawImage(localImage, paramInt2 - n, paramInt3 - i5, 20);
        break;
      default:
        paramGraphics.drawImage(localImage, paramInt2 - 18, paramInt3 - 120, 20);
        break;

      case 10:
      case 4:
        m = 0;
        i5 = 0;
        if (paramInt1 == 4) {
          n = 32;
        } else {
          n = 24;
        }
        // draws the overlay on every cell within the given distance
        for (int i1 = paramInt2 - 5 * cellWidth; i1 < paramInt2 + 5 * cellWidth; i1 += cellWidth) {
          for (int i2 = paramInt3 - 5 * cellHeight; i2 < paramInt3 + 5 * cellHeight; i2 += cellHeight)
          {
            // Manhattan distance in pixels. With 18-pixel cells, a limit of 24 or 32 admits only
            // the centre (0) and its four edge neighbours (18); a diagonal is 36.
            int i3 = paramInt2 > i1 ? paramInt2 - i1 : i1 - paramInt2;
            i4 = paramInt3 > i2 ? paramInt3 - i2 : i2 - paramInt3;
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
      int i = toCol(boardX + cursorPixel[0]);
      int j = toRow(boardY + cursorPixel[1]);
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
          drawArrow(paramGraphics, boardState[i][j], k, m);
          // Occupied cells stay marked so the piece pass still repaints them over the new floor.
          if (boardPieces[i][j] == 20) {
            dirtyCells[i][j] = false;
          }
        }
      }
    }
    drawMarkers(paramGraphics);
  }

  private static void drawMarkers(Graphics paramGraphics)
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
        dirtyCells[dxTable[j]][dyTable[j]] = true;
      }
    }

    paramGraphics.setClip(0, 0, counterA, counterB);
  }

  private static void drawMarker(Graphics paramGraphics, int paramInt)
  {
    int i = drawMode;
    if (drawMode == 3) {
      i = 1;
    }
    int j = i * cellWidth;
    int k = boardX + dxTable[paramInt] * cellWidth;
    int m = boardY + dyTable[paramInt] * cellHeight;
    paramGraphics.setClip(k, m, cellWidth, spriteHeight);
    paramGraphics.drawImage(tileSheet, k - 162, m - j, 20);
    paramGraphics.setClip(0, 0, counterA, counterB);
  }

  /**
   * Maps a boardState value from -7 to 7 to a floor tile in the sheet row at y 36, column (value +
   * 7) / 2 roughly: -7 gives column 0, 7 gives column 8, and -1, 0 and 1 share column 4. Other
   * values draw nothing.
   */
  private static void drawArrow(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3)
  {
    paramGraphics.setClip(paramInt2, paramInt3, cellWidth, spriteHeight);
    switch (paramInt1)
    {
    case -1:
    case 0:
    case 1:
      paramGraphics.drawImage(tileSheet, paramInt2 - 72, paramInt3 - 36, 20);
      break;
    case -2:
    case -3:
      paramGraphics.drawImage(tileSheet, paramInt2 - 54, paramInt3 - 36, 20);
      break;
    case 2:
    case 3:
      paramGraphics.drawImage(tileSheet, paramInt2 - 90, paramInt3 - 36, 20);
      break;
    case -4:
    case -5:
      paramGraphics.drawImage(tileSheet, paramInt2 - 36, paramInt3 - 36, 20);
      break;
    case 4:
    case 5:
      paramGraphics.drawImage(tileSheet, paramInt2 - 108, paramInt3 - 36, 20);
      break;
    case -6:
      paramGraphics.drawImage(tileSheet, paramInt2 - 18, paramInt3 - 36, 20);
      break;
    case 6:
      paramGraphics.drawImage(tileSheet, paramInt2 - 126, paramInt3 - 36, 20);
      break;
    case -7:
      paramGraphics.drawImage(tileSheet, paramInt2, paramInt3 - 36, 20);
      break;
    case 7:
      paramGraphics.drawImage(tileSheet, paramInt2 - 144, paramInt3 - 36, 20);
    }
    paramGraphics.setClip(0, 0, counterA, counterB);
  }

  /**
   * Translates a key code into an action code: soft keys -6 and -7 first, then digits, then game
   * actions. Unmapped codes are returned unchanged.
   */
  private int mapKey(int paramInt)
  {
    if (paramInt == -6) {
      return Archon.stateScores;
    }
    if (paramInt == -7) {
      return Archon.stateIntro;
    }
    int k;
    switch (paramInt)
    {
    // Digits 0, 1, 3, 7 and 9 pass through as their own codes.
    case 48:
    case 49:
    case 51:
    case 55:
    case 57:
      return paramInt;
    case 50:
      return Archon.musicRequest;
    case 52:
      return Archon.stateGame;
    case 54:
      return Archon.stateOptions;
    case 53:
      return Archon.stateHelp;
    case 56:
      return Archon.stateSplash;
    }
    // Digits 2, 4, 5, 6 and 8 above give the same results as the game actions UP, LEFT, FIRE,
    // RIGHT and DOWN, so both input styles agree.
    k = getGameAction(paramInt);
    switch (k)
    {
    case 2:
      return Archon.stateGame;
    case 5:
      return Archon.stateOptions;
    case 6:
      return Archon.stateSplash;
    case 1:
      return Archon.musicRequest;
    case 8:
      return Archon.stateHelp;
    }
    return paramInt;
  }
}
