import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle screen between two pieces on a terrain grid, plus the board end rules in checkWinner.
 * Nearly all state is static, so every instance shares one battle.
 */
public final class BoardCanvas extends Canvas implements Runnable
{

	static boolean paused = false;
	static int moveCount = 0;

	/**
	 * Subtracted from each fighter's maximum energy at round start, so a maximum of 100 starts at
	 * 75.
	 */
	private static int energyOffset = 25;

	// cells covered by the first fighter, checked for obstacles in nudgeGoal()
	private static int goalCellCol1;
	private static int goalCellRow1;
	private static int goalCellCol2;
	private static int goalCellRow2;

	static boolean drawn;
	static boolean aiThinking = false;
	static boolean hideMarks;
	static boolean animating2;
	static boolean flashing2;
	static boolean humanPromotes;
	static boolean gameEnded;
	static boolean gameDrawn;
	static boolean boardChanged;
	static boolean cancelRequested;
	static boolean boardLocked;
	static boolean knightMode;

	static int counterA;
	static int counterB;
	static int boardX = 7;
	static int boardY = 7;
	static int cellWidth = 18;
	static int cellHeight = 18;

	/**
	 * Computed once when the class loads, so later changes to boardX or cellWidth do not move
	 * these edges. With the defaults: 7 + 18 * 9 = 169.
	 */
	private static int boardRight = boardX + cellWidth * 9;
	private static int boardBottom = boardY + cellHeight * 9;

	static byte cursorCol;
	static byte cursorRow;

	private static int moveToRow;
	private static int moveToCol;

	static int drawMode;

	private byte capturedPiece;
	private int capturedPieceValue;

	private static byte savedPieceA;
	private static byte savedPieceB;

	private static int rowOffset;

	static boolean inputLocked = false;
	
	/**
	 * Gray level of the frame around the locked-input text. It rises from 125 by 3 per frame and
	 * stops at 200, so the fade takes 25 frames.
	 */
	private static int fadeLevel2 = 125;

	static int healthU;
	static int goalX;
	static int goalY;
	static int barLeftX;
	static int barLeftPos;
	static int targetDirection;
	static int goalDx;
	static int goalDy;
	static int enemyX;
	static int enemyY;
	static int enemyDx;
	static int enemyDy;
	static int shotFrames;
	static int damageDealt;
	static int dstHealth;
	static int dstX;
	static int dstY;
	static int barRightX;
	static int barRightPos;
	static int pieceDirection;
	static int moveX;
	static int moveY;
	static int lastX;
	static int lastY;
	static int pairA;
	static int pairB;
	static int leapCounter;
	static int energy;

	static byte lastPieceB;
	static byte homeCol;
	static byte homeRow;
	static byte pieceDst;
	static byte selCol;
	static byte selRow;
	static int currentSide = 0;
	static int opposingSide;
	static int state;

	private static boolean forceMenu;

	static boolean useBrightColor;
	static boolean animFlag1;

	static final int[] dxTable;
	static final int[] dyTable;

	static int boardCols;
	static int boardRows;
	static byte boardPieces[][];
	static int boardRot[][];
	static byte boardState[][];
	private static byte cache1[][];
	private static byte cache2[][];
	private static byte cache3[][];
	private static byte cache4[][];
	private static byte cache5[][];
	static byte terrain[][];

	private static long lastTimeMillis;
	private static long blinkStartMillis;
	private static boolean blinking;
	private static int pieceCol, pieceRow;
	private static int targetX, targetY;
	private static boolean stuck;
	private static int lastPieceX, lastPieceY;

	static int[] maxHitsPerType;
	static byte[] attackValues;
	static byte[] moveType;
	static byte[] pieceSide;
	static byte[] speedValues;
	static int[] unitMaxEnergy;
	
	static Random random;

	static Image tileSheet;
	
	static int[] cursorPixel;

	private static int pieceFlash;
	static boolean pieceSelected;
	static int hintCount;

	private static int flashFramesB;
	private static int flashFramesA;

	// start the round
	private void render(Graphics graphics) {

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
				cache1 = cache4;
				terrain = cache2;
				forceMenu = false;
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
			if (blinking && state != 677) {

				// code for blinking grid 
				if (terrain == cache2) {
					terrain = cache1;
				} else {
					terrain = cache2;
				}

				// Every 5000 ms a 400 ms blink starts, and each paint in it swaps between cache2
				// and cache1. Afterwards the blinked-to frame stays, and cache1 moves on through
				// cache3, cache4, cache5 and back.
				if (System.currentTimeMillis() - blinkStartMillis > 400L) {
					lastTimeMillis = System.currentTimeMillis();
					blinking = false;
					cache2 = cache1;

					if (cache1 == cache3) {
						cache1 = cache4;
					} else if (cache1 == cache4) {
						cache1 = cache5;
					} else {
						cache1 = cache3;
					}

					terrain = cache2;
				}
				
			} else if (System.currentTimeMillis() - lastTimeMillis > 5000L) {
				blinkStartMillis = System.currentTimeMillis();
				blinking = true;
			}

			// Input and combat state advance only in state 20 and while input is unlocked.
			if (state == 20 && inputLocked == false) {
				updateCombatInput();
				updateCombatState();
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
	private static void nudgeGoal() {
		// Here 5 lowers x while an attack of 13 (5 + 8) hits at larger x, so the push runs against
		// the direction the fighter attacks in.
		if (terrain[goalCellCol2][goalCellRow1] < 3 || terrain[goalCellCol2][goalCellRow2] < 3 || terrain[goalCellCol1][goalCellRow1] < 3 || terrain[goalCellCol1][goalCellRow2] < 3 || terrain[goalCellCol1][goalCellRow2] < 3 || terrain[goalCellCol2][goalCellRow2] < 3 || terrain[goalCellCol1][goalCellRow1] < 3 || terrain[goalCellCol2][goalCellRow1] < 3) {
			if (targetDirection == 6) {
				goalY--;
			} else if (targetDirection == 1) {
				goalY++;
			} else if (targetDirection == 5) {
				goalX--;
			} else if (targetDirection == 2) {
				goalX++;
			}
		}
		return;
	}

	/**
	 * Moves the second fighter along its facing direction by twice its speed
	 * when the cell under it has terrain below 3.
	 */
	private static void advanceCharge() {
		if (terrain[pieceCol][pieceRow] < 3) {
			if (pieceDirection == 6) {
				dstY -= speedValues[pieceDst] * 2;
			} else if (pieceDirection == 1) {
				dstY += speedValues[pieceDst] * 2;
			} else if (pieceDirection == 5) {
				dstX -= speedValues[pieceDst] * 2;
			} else if (pieceDirection == 2) {
				dstX += speedValues[pieceDst] * 2;
			}

			// recompute the cell under the fighter
			pieceCol = toCol(dstX);
			pieceRow = toRow(dstY);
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
				
			damageDealt = unitMaxEnergy[lastPieceB] - energyOffset;
			energy = unitMaxEnergy[pieceDst] - energyOffset;

			flashing2 = false;
			boardChanged = false;

			// reset all the fields
			enemyX  = -cellWidth;
			enemyY = -cellWidth;
			lastX   = counterA;
			lastY   = counterA;    
			enemyDx = 0;  
			enemyDy = 0;  
			pairA   = 0;    
			pairB   = 0;

			// the piece owned by the opposing side becomes the second fighter
			if (pieceSide[capturedPiece] == opposingSide) 
			{
				pieceDst = capturedPiece;
				dstHealth = capturedPieceValue;
				lastPieceB = boardPieces[moveToRow][moveToCol];
				healthU = boardRot[moveToRow][moveToCol];
			} 
			else 
			{
				lastPieceB = capturedPiece;
				healthU = capturedPieceValue;
				pieceDst = boardPieces[moveToRow][moveToCol];
				dstHealth = boardRot[moveToRow][moveToCol];
			}

			savedPieceA = pieceDst;
			savedPieceB = lastPieceB;

			// piece 16 takes on its opponent's piece and health
			if (lastPieceB == 16) 
			{	
				lastPieceB = pieceDst;
				healthU = dstHealth;
				humanPromotes = true;
				cancelRequested = false;
			}
			else if (pieceDst == 16)  
			{	
				pieceDst = lastPieceB;
				dstHealth = healthU;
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
				barLeftPos = 111;
				barLeftX = counterA - 44; 
				barRightX = 32;

				// With the defaults, the fighters start at x 25 and 133 on y 79, that is, columns
				// 1 and 7 of row 4.
				dstX = boardX + cellWidth;
				goalX = boardX + cellWidth * 7;
				goalY = dstY = boardY + cellHeight * 4;

				pieceDirection = 5;
				targetDirection = 2;
			}
			else 
			{
				barRightPos = 111;
				barLeftPos = 38;
				barLeftX = 32;
				barRightX = counterA - 44;
				goalX = boardX + cellWidth;
				dstX = boardX + cellWidth * 7;
				goalY = dstY = boardY + cellHeight * 4;
				targetDirection = 5;
				pieceDirection = 2;
			}

			targetX = dstX;
			targetY = dstY;

			// the square's board state shifts health between the fighters
			if (currentSide == 0) 
			{
				// The two bonuses always add up to 70. A board state of 2 gives the current side's
				// fighter 45 and the other 25.
				healthU += (boardState[moveToRow][moveToCol] + 7) * 5;
				dstHealth += (7 - boardState[moveToRow][moveToCol]) * 5;
			} 
			else 
			{
				dstHealth += (boardState[moveToRow][moveToCol] + 7) * 5;
				healthU += (7 - boardState[moveToRow][moveToCol]) * 5;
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
			damageDealt = unitMaxEnergy[lastPieceB] - energyOffset;
			energy = unitMaxEnergy[pieceDst] - energyOffset;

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
        enemyDx = 0;
        enemyDy = 0;
      }
      else if (flashing2 && ((lastPieceB == 4 && distX + distY < 32) || (lastPieceB == 10 && distX + distY < 24)))
      {
        // close range attack deals a quarter of the attack value
        dstHealth = dstHealth - attackValues[lastPieceB] / 4;
        hitA = 1;
      }
    }
    else if (lastPieceB == 5 || lastPieceB == 13)
    {
      // reach attack: the target must be within one and a half cells in the attack direction
      if (flashing2)
      {
        // With 18 px cells, the target must lie up to 27 px ahead and within 9 px sideways.
        if (targetDirection == 13 && dstX > goalX && dstX <= goalX + 3 * cellWidth / 2 && dstY >= goalY  - cellHeight/2 && dstY <= goalY + cellHeight/2)
        {
          dstHealth = dstHealth - attackValues[lastPieceB];
          hitA = 1;
        }
        else if (targetDirection == 10 && dstX < goalX && dstX >= goalX - 3 * cellWidth / 2 && dstY >= goalY  - cellHeight/2  && dstY <= goalY + cellHeight/2)
        {
          dstHealth = dstHealth - attackValues[lastPieceB];
          hitA = 1;
        }
        else if(targetDirection == 9 && dstY < goalY && dstY >= goalY - 3 * cellHeight / 2 && dstX >= goalX - cellWidth/2 && dstX <= goalX + cellWidth/2)
        {
          dstHealth = dstHealth - attackValues[lastPieceB];
          hitA = 1;
        }
        else if(targetDirection == 14 && dstY > goalY  && dstY <= goalY + 3 * cellHeight / 2 && dstX >= goalX - cellWidth/2 && dstX <= goalX + cellWidth/2)
        {
          dstHealth = dstHealth - attackValues[lastPieceB];
          hitA = 1;
        }
      }
    }
    else if (dstX > enemyX - cellWidth/2 && dstX < enemyX + cellWidth/2 && dstY > enemyY - cellHeight/2 && dstY < enemyY + cellHeight/2)
    {
      // the first fighter's shot reached the second fighter
      dstHealth = dstHealth - attackValues[lastPieceB];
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
        enemyDx = 0;
        enemyDy = 0;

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
        healthU = healthU - attackValues[pieceDst] / 5;
        hitB = 1;
      }

    }
    else if (pieceDst == 5 || pieceDst == 13)
    {
      if (boardChanged)
      {
        healthU = healthU - attackValues[pieceDst];
        hitB = 1;
      }
    }
    else if (goalX > lastX - cellWidth/2 && goalX < lastX + cellWidth/2 && goalY > lastY - cellHeight/2 && goalY < lastY + cellHeight/2)
    {
      // the second fighter's shot reached the first fighter
      healthU = healthU - attackValues[pieceDst];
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
    if (healthU <= 0)
    {
      aiThinking = true;
      goalX = goalX - goalDx;
      goalY = goalY - goalDy;
    }

    if (dstHealth <= 0)
    {
      aiThinking = true;
      dstX = dstX - moveX;
      dstY = dstY - moveY;
    }

    checkCombatOver();
  }

  private static void drawStatus( Graphics graphics) 
  {
    if (inputLocked)
    {
    	Archon.drawRightText(graphics, 5);
    }
    else
    {
    	Archon.drawSprite(graphics, 0, barLeftX, 177);
    	Archon.drawSprite(graphics, 1, barRightX, 177);
      graphics.setClip(0, 0, counterA, counterB);

      if (currentSide == 0) 
      {
        // Both bars go at x 68 and 101. Only their side order follows currentSide.
        drawHealthBar(graphics, 68, 173, 5, 28, currentSide);
        drawHealthBar(graphics, 101, 173, 5, 28, opposingSide);
      }
      else
      {
        drawHealthBar(graphics, 68, 173, 5, 28, opposingSide);
        drawHealthBar(graphics, 101, 173, 5, 28, currentSide);
      }
      // the bar flashes after a hit: drawn only on even frames
      if (flashFramesB % 2 == 0)
      {
        Archon.drawSprite( graphics, 8, barLeftPos, 173);
        if (currentSide == 0) 
        {
          // The bar is 23 px at full health, measured against maxHitsPerType[12]. With 50 as the
          // maximum, health 25 gives 11 px drawn from y 193 up to 204.
          Archon.drawSpriteClipped( graphics, 9, barLeftPos, 173, barLeftPos, 204 - healthU * 23 / maxHitsPerType[12], 27, healthU * 23 / maxHitsPerType[12]);
        }
        else
        {
          Archon.drawSpriteClipped( graphics, 10, barLeftPos, 173, barLeftPos, 204 - healthU * 23 / maxHitsPerType[12], 27, healthU * 23 / maxHitsPerType[12]);
        }
      }

      if (flashFramesA % 2 == 0)
      {
        Archon.drawSprite(graphics, 8, barRightPos, 173);
        if (currentSide == 0) 
        {
          Archon.drawSpriteClipped(graphics, 10, barRightPos, 173, barRightPos, 204 - dstHealth * 23 / maxHitsPerType[12], 27, dstHealth * 23 / maxHitsPerType[12]);
        } 
        else 
        {
          Archon.drawSpriteClipped(graphics, 9, barRightPos, 173, barRightPos, 204 - dstHealth * 23 / maxHitsPerType[12], 27, dstHealth * 23 / maxHitsPerType[12]);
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
      Archon.tinyFont.drawString(graphics, Integer.toString(Math.max(0, healthU)), barLeftPos, 182, 30, 30);
      Archon.tinyFont.drawString(graphics, Integer.toString(Math.max(0, dstHealth)), barRightPos, 182, 30, 30);

      graphics.setClip(0, 0, counterA, counterB);
      if (state != 677)
      {
      	if (!inputLocked)
      	{
      		Archon.drawTitle(graphics, 6);
      		Archon.drawRightText(graphics, 4);
      	}
      	else
      	{
      		Archon.drawRightText(graphics,5);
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
      else if (state != 677)
      {
        graphics.setColor(125, 125, 125);
        graphics.fillRect(boardX, boardY, boardRight - boardX, boardBottom - boardY);

        Archon.smallFont.drawText(graphics, 99, boardX, boardY, boardRight - boardX, boardBottom - boardY);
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
        goalX = goalX + goalDx;
        goalY = goalY + goalDy;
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
          drawTile( graphics, lastPieceB, goalX, goalY, targetDirection, drawMode);
          drawTile( graphics, pieceDst, dstX, dstY, pieceDirection, drawMode);
        }
        else
        {
          drawTile( graphics, pieceDst, dstX, dstY, pieceDirection, drawMode);
          drawTile( graphics, lastPieceB, goalX, goalY, targetDirection, drawMode);
        }
      }
      else
      {
        if (dstY >= goalY)
        {
          // A fighter standing still, unless its moveType is 1, and both fighters in state 677,
          // are drawn in mode 1 instead of drawMode.
          if ((goalDx == 0 && goalDy == 0 && moveType[lastPieceB] != 1) || state == 677)
          {
            drawTile( graphics, lastPieceB, goalX, goalY, targetDirection, 1);
          }
          else
          {
            drawTile( graphics, lastPieceB, goalX, goalY, targetDirection, drawMode);
          }

          if ((stuck && moveType[pieceDst] != 1) || state == 677)
          {
            drawTile( graphics, pieceDst, dstX, dstY, pieceDirection, 1);
          }
          else
          {
            drawTile( graphics, pieceDst, dstX, dstY, pieceDirection, drawMode);
          }
        }
        else
        {
          if ((stuck && moveType[pieceDst] != 1) || state == 677)
          {
            drawTile( graphics, pieceDst, dstX, dstY, pieceDirection, 1);
          }
          else
          {
            drawTile( graphics, pieceDst, dstX, dstY, pieceDirection, drawMode);
          }

          if ((goalDx == 0 && goalDy == 0 && moveType[lastPieceB] != 1) || state == 677)
          {
            drawTile( graphics, lastPieceB, goalX, goalY, targetDirection, 1);
          }
          else
          {
            drawTile( graphics, lastPieceB, goalX, goalY, targetDirection, drawMode);
          }
        }
      }

      // draw the shots
      if (inputLocked) 
      {
        if (lastPieceB != 10 && lastPieceB != 4)
        {
          drawOverlay( graphics, lastPieceB, enemyX, enemyY, false);
        }
        else if (flashing2)
        {
          drawOverlay( graphics, lastPieceB, goalX, goalY, false);
        }

        if (pieceDst != 10 && pieceDst != 4)
        {
          drawOverlay( graphics, pieceDst, lastX, lastY, true);
        }
        else if (boardChanged)
        {
          drawOverlay( graphics, pieceDst, dstX, dstY, true);
        }
      }
      else
      {

        if (state == 20)
        {
          resolveHits();
        }

        // end the attack, or turn the attack direction back into a move direction
        if (flashing2 && lastPieceB != 10 && lastPieceB != 4)
        {
          flashing2 = false;
        }
        else if (targetDirection == 13 || targetDirection == 10 || targetDirection == 9 || targetDirection == 14)
        {
          targetDirection = targetDirection - 8;
        }


        if (boardChanged && pieceDst != 10 && pieceDst != 4)
        {
          boardChanged = false;
        }
        else if (pieceDirection == 13 || pieceDirection == 10 || pieceDirection == 9 || pieceDirection == 14)
        {
          pieceDirection = pieceDirection - 8;
        }

        // remove shots that left the board
        if (enemyX > boardX + (boardCols - 1) * cellWidth || enemyX < boardX || enemyY - 1 > boardY + (boardRows - 1) * cellWidth || enemyY < boardY)
        {
          enemyX = enemyY = -cellWidth;
          enemyDy = 0;
          enemyDx = 0;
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
            drawOverlay( graphics, lastPieceB, goalX, goalY, false);
          }
        }
        else
        {
          // move the shot
          enemyX = enemyX + enemyDx;
          enemyY = enemyY + enemyDy;

          drawOverlay( graphics, lastPieceB, enemyX, enemyY, false);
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
              drawOverlay( graphics, pieceDst, dstX, dstY, true);
            }
          }
        }
        else
        {
          lastX = lastX + pairA;
          lastY = lastY + pairB;

          drawOverlay( graphics, pieceDst, lastX, lastY, true);
        }
      }
    } catch (Throwable e) {}
    return;
  }

  /**
   * Whether the cell is one of the five cells listed in dxTable and dyTable.
   */
  private static boolean isStartCell(int col, int row) 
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
   * gameEnded, boardLocked or gameDrawn.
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
        else if( pieceSide[boardPieces[col][row]] == opposingSide && (selCol != col || selRow != row))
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
    if (countOpp < 1 && countSide > 0 && side != opposingSide)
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
        else if (pieceSide[boardPieces[col][row]] == opposingSide && selCol == col && selRow == row)
        {
          countOpp++;
        }
      }
    }

    // Once both sides are under five pieces, a countdown text shows hintCount, and the game is
    // drawn when it runs out or both sides are empty.
    if ((countSide < 5 && countOpp < 5) )
    {
      setInfoText(Texts.get(76)+ hintCount + Texts.get(77));
      pieceSelected = true;
    }

    if((pieceSelected && hintCount < 1) || (countSide < 1 && countOpp < 1) )
    {
      boardLocked = false;
      gameEnded = false;
      gameDrawn = true;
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
      else if (pieceSide[boardPieces[dxTable[k]][dyTable[k]]] == opposingSide) 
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
    cursorPixel = Archon.clampRect( cursorPixel[0], cursorPixel[1], cellWidth, cellHeight, cursorCol * cellWidth, cursorRow * cellHeight, cellWidth, cellHeight, pieceFlash);

    if (cursorPixel[0] == cursorCol * cellWidth && cursorPixel[1] == cursorRow * cellHeight) 
    {
      pieceFlash = 5;
    }

    // colored frame between two dark frames
    graphics.drawRect(boardX + cursorPixel[0] + 1, boardY + cursorPixel[1] + 1, cellWidth - 3, cellHeight - 3);

    graphics.setColor(40, 40, 40);
    graphics.drawRect(boardX + cursorPixel[0], boardY + cursorPixel[1], cellWidth - 1, cellHeight - 1);
    graphics.drawRect(boardX + cursorPixel[0] + 2, boardY + cursorPixel[1] + 2, cellWidth - 5, cellHeight - 5);
  }
}
