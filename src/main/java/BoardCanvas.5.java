import javax.microedition.lcdui.Canvas;

/**
 * Board screen; key handling is chosen by Archon.currentScreen, and every move rule below reads
 * and writes the shared static state.
 */
public final class BoardCanvas extends Canvas implements Runnable {
	static boolean gameStarted = false;
	static int frameCount = 0;
	static boolean soundOn = false;
	private static int boardX;
	private static int boardY;
	private static int cellRowLow;
	private static int cellColLow;
	private static int cellRowHigh;
	private static int cellColHigh;
	static StringBuffer textBuffer = new StringBuffer(64);
	static boolean needsRedraw;
	static boolean animating;
	static boolean drawn;
	static boolean aiThinking = false;
	static boolean moveAllowed = true;
	static boolean dragActive;
	static boolean pendingAction2;
	static boolean hideMarks;
	static boolean kingInCheck;
	static boolean animating2;
	static boolean flashing2;
	static boolean humanPromotes;
	static boolean gameInitialized;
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
	static boolean isCaptured;
	static int boardMarginX = 7;
	static int boardMarginY = 7;
	static int cellWidth = 18;
	static int cellHeight = 18;
	static byte cursorCol;
	static byte cursorDirY;
	static byte lastCursorCol = 0;
	static byte lastCursorRow = 0;
	private static int animStep;
	private static int animTarget;
	private static int cursorRowTarget;
	private static int cursorColTarget;
	static int pieceRow;
	static int pieceCol;
	private byte dragRow;
	private int dragCol;
	private int moveFromRow;
	private int moveFromCol;
	private int moveToRow;
	private int moveToCol;
	static int pendingSteps;
	static boolean debugMode = false;
	private static int fadeLevel2 = 125;
	static int moveEnergy;
	static int redCount;
	static int blueCount;
	static int targetDirection;
	static int x;
	static int y;
	static int gridSize;
	static int boardRows;
	static int boardCols;
	static int leftMargin;
	static int shotFrames;
	static int pieceRangeA;
	static int dropDelay;
	static int pieceYA;
	static int chainCount;
	static int hintCount;
	static int moveDeltaY;
	static int pieceXB;
	static int pieceYB;
	static int bDeltaX;
	static int bDeltaY;
	static byte pieceTypeU;
	static byte selectorColA;
	static byte selectorColB;
	static byte selRow;
	static byte selCol;
	static int pageIndex = 0;
	static int opposingSide;
	static int pageStep = 0;
	static final String[] labels = new String[StringTable.pieceNames.length];
	static int curAction;
	private static int keyLast;
	private static int keyPrev;
	static final int[] dirRowOffsets;
	static final int[] dirColOffsets;
	static int boardCols2;
	static int boardRows2;
	static byte[][] board1;
	static int[][] board1Values;
	static byte[][] cache6;
	private static boolean blinking;
	static int[] healthTable;
	static byte[] noDamageTable;
	static byte[] ownerValues;
	static byte[] moveSpeeds;
	static byte[] healValues;
	static int[] fireDelays;
	static byte[] smallBuffer;
	static byte[] tinyBuffer;
	boolean hasInitialized = false;
	static int[] confirmCell;
	private static long slotTime;
	private static boolean slotFlag;
	static byte selectorRowA;
	static byte selectorRowB;
	private static boolean[][] visited;
	boolean hasFocus;

	/**
	 * Synchronized so a key press never interleaves with another key handler on this canvas. When
	 * hasFocus is set, the first key only calls showNotify and is consumed. The catch below
	 * swallows any Throwable, including index errors from cursor or piece lookups, so a bad key
	 * never reaches the platform.
	 */
	protected final synchronized void keyPressed(int i) {
		int j = mapKey(i);
		if(hasFocus) {
			hasFocus = false;
			showNotify();
			return;
		}
		if(Archon.currentScreen == 0) {
			Archon.gameModel.handleKey(j);
			return;
		}
		if(Archon.currentScreen == -3) {
			MenuScreen.splashStartTime = System.currentTimeMillis();
			Archon.setScreen(-1);
			Archon.playMusic(0, 0L, true);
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
			// Only actions 20 and 445 accept input. Action 445 is turned into 20, and that key is
			// consumed.
			if(curAction != 20 && curAction != 445)
				return;
			if(curAction == 445) {
				curAction = 20;
				return;
			}
			if(j == Archon.stateScores) {
				if(moveAllowed) {
					moveAllowed = false;
					dragActive = true;
					// Negative cells count as piece 0. The value 20 is what the move code writes
					// into a vacated square. On such a square pieceRow becomes 19, or 9 when the
					// cursor is on one of the first five offset pairs.
					pieceRow = board1[cursorCol][cursorDirY];
					if(pieceRow < 0)
						pieceRow = 0;
					if(pieceRow == 20) {
						pieceRow = 19;
						for(int i2 = 0; i2 < 5; i2++)
							if(cursorCol == dirRowOffsets[i2] && cursorDirY == dirColOffsets[i2])
								pieceRow = 9;

					}
					pieceCol = pieceRow;
					Archon.leaveScreen(96);
				} else if(hideMarks && !debugMode) {
					slotTime = System.currentTimeMillis();
					slotFlag = true;
				}
			} else
			if(j == Archon.stateIntro) {
				// With hideMarks set, this key toggles debugMode. Music is stopped when entering
				// and resumed when leaving, and only while Archon.soundEnabled is false.
				if(!moveAllowed) {
					dragActive = false;
					pendingAction2 = false;
					if(!hideMarks) {
						moveAllowed = true;
						return;
					}
					if(!debugMode) {
						if(!Archon.soundEnabled)
							Archon.stopMusic();
					} else
					if(!Archon.soundEnabled)
						Archon.playTrack(Archon.currentMusicId);
					debugMode = !debugMode;
					fadeLevel2 = 125;
					return;
				}
				if(gameInitialized || boardLocked || inHelp)
					resetState();
				Archon.leaveScreen(0);
				return;
			}
			// Cursor and confirm keys do nothing unless needsRedraw, hideMarks or dragActive is
			// set.
			if(!needsRedraw && !hideMarks && !dragActive)
				return;
			if(moveAllowed) {
				if(j == Archon.stateOptions)
					moveCursor(5);
				else
				if(j == Archon.stateGame)
					moveCursor(2);
				else
				if(j == Archon.stateSplash)
					moveCursor(6);
				else
				if(j == Archon.musicRequest)
					moveCursor(1);
				else
				if(j == 55) {
					// Keys 7, 9, 3 and 1 (codes 55, 57, 51, 49) move diagonally as two single
					// steps. Each step is clamped on its own, so at an edge only one axis moves.
					moveCursor(6);
					moveCursor(2);
				} else
				if(j == 57) {
					moveCursor(6);
					moveCursor(5);
				} else
				if(j == 51) {
					moveCursor(1);
					moveCursor(5);
				} else
				if(j == 49) {
					moveCursor(1);
					moveCursor(2);
				} else
				if(j == Archon.stateHelp) {
					// Confirm only works when both cursor coordinates, scaled by cellHeight, equal
					// confirmCell.
					if(cursorCol * cellHeight != confirmCell[0] || cursorDirY * cellHeight != confirmCell[1])
						return;
					boolean flag = false;
					// pageStep restarts at 0 when no mode is active, otherwise it counts confirms.
					// Values below 2 show a one-time hint at 357.
					if(!knightMode && !pawnMode && !castleMode && !rebuilding && !flashing && !bishopMode)
						pageStep = 0;
					else
						pageStep++;
					showTextById(0);
					lastCursorCol = cursorCol;
					lastCursorRow = cursorDirY;
					for(int j2 = 0; j2 < dirRowOffsets.length; j2++)
						if(cursorCol == dirRowOffsets[j2] && cursorDirY == dirColOffsets[j2])
							flag = true;

					// The action fails when a mode targets one of the offset squares, or when
					// bishop or castle mode involves square value 20.
					if(flag && (knightMode || pawnMode || flashing || castleMode || bishopMode) ||
					   (bishopMode && !kingInCheck || castleMode) && (board1[cursorCol][cursorDirY] == 20 || board1[animStep][animTarget] == 20 && textBuffer.toString() != StringTable.get(119))) {
						if((bishopMode && !kingInCheck || castleMode) && (board1[cursorCol][cursorDirY] == 20 || board1[animStep][animTarget] == 20))
							showTextById(121);
						else
							showTextById(123);
						// Side 0 uses smallBuffer and side 1 uses tinyBuffer. Writing a slot's own
						// index back keeps it available. Writing 20 marks it used, as at 313.
						if(pageIndex == 0) {
							if(knightMode)
								smallBuffer[1] = 1;
							else if(pawnMode) {
								smallBuffer[0] = 0;
							} else if(flashing)
								smallBuffer[6] = 6;
							else if(castleMode)
								smallBuffer[4] = 4;
							else if(bishopMode)
								smallBuffer[2] = 2;
						} else if(knightMode)
							tinyBuffer[1] = 1;
						else if(pawnMode) {
							tinyBuffer[0] = 0;
						} else if(flashing)
							tinyBuffer[6] = 6;
						else if(castleMode)
							tinyBuffer[4] = 4;
						else if(bishopMode)
							tinyBuffer[2] = 2;
						finishMove(true);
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
						// This only restores the piece's value to its healthTable maximum. The
						// piece must belong to the current side, be below that maximum and not be
						// piece 16. keyLast and keyPrev keep the square for action 1.
						if(ownerValues[board1[cursorCol][cursorDirY]] == pageIndex && board1Values[cursorCol][cursorDirY] < healthTable[board1[cursorCol][cursorDirY]] && board1[cursorCol][cursorDirY] != 16) {
							knightMode = false;
							board1Values[cursorCol][cursorDirY] = healthTable[board1[cursorCol][cursorDirY]];
							keyLast = cursorCol;
							keyPrev = cursorDirY;
							curAction = 1;
						} else {
							knightMode = false;
							if(pageIndex == 0)
								smallBuffer[1] = 1;
							else
								tinyBuffer[1] = 1;
							if(ownerValues[board1[cursorCol][cursorDirY]] != pageIndex)
								showTextById(124);
							else
								showTextById(125);
							finishMove(true);
							return;
						}
					} else
					if(isCaptured) {
						// the target must lie next to the marked square
						boolean flag1 = false;
						// Adjacency covers the 3x3 block around the marked square, including the
						// square itself.
						for(int k2 = selectorRowA - 1; k2 <= selectorRowA + 1; k2++)
						for(int l2 = selectorRowB - 1; l2 <= selectorRowB + 1; l2++)
							if(cursorCol == k2 && cursorDirY == l2)
								flag1 = true;

						// Success needs an empty (20) square next to the mark that is not one of
						// the offset squares. It uses slot 5 and hands control to action 5.
						if(!flag && board1[cursorCol][cursorDirY] == 20 && flag1) {
							pendingAction2 = false;
							moveAllowed = true;
							kingInCheck = false;
							isCaptured = false;
							if(pageIndex == 0)
								smallBuffer[5] = 20;
							else
								tinyBuffer[5] = 20;
							curAction = 5;
							return;
						}
						if(!flag1)
							showTextById(126);
						else
						if(board1[cursorCol][cursorDirY] != 20)
							showTextById(127);
						else
							showTextById(123);
						if(pageIndex == 0)
							smallBuffer[5] = 5;
						else
							tinyBuffer[5] = 5;
						isCaptured = false;
						kingInCheck = false;
						animating2 = false;
						pendingAction2 = false;
						finishMove(true);
					} else
					if(pawnMode) {
						// The target must belong to opposingSide. selRow and selCol carry it into
						// action 0.
						if(ownerValues[board1[cursorCol][cursorDirY]] == opposingSide) {
							selRow = cursorCol;
							selCol = cursorDirY;
							curAction = 0;
							pawnMode = false;
						} else {
							pawnMode = false;
							if(pageIndex == 0) {
								smallBuffer[0] = 0;
							} else {
								tinyBuffer[0] = 0;
							}
							if(ownerValues[board1[cursorCol][cursorDirY]] == pageIndex)
								showTextById(128);
							else
								showTextById(121);
							finishMove(true);
							return;
						}
					} else {
						// Setting pageStep to 12 stops the hint from repeating until pageStep is
						// reset.
						if(bishopMode && pageStep < 2) {
							showTextById(119);
							pageStep = 12;
						} else
						if(castleMode && pageStep < 2) {
							showTextById(120);
							pageStep = 12;
						}
						// Opponent pieces only show their label. Own pieces, or any piece in
						// castle mode, become the move origin, but not the square at
						// selectorColA/B.
						if(!kingInCheck && board1[cursorCol][cursorDirY] >= 0 && ownerValues[board1[cursorCol][cursorDirY]] != pageIndex)
							setInfoText(labels[board1[cursorCol][cursorDirY]]);
						if(!kingInCheck && board1[cursorCol][cursorDirY] >= 0 && (ownerValues[board1[cursorCol][cursorDirY]] == pageIndex || castleMode) && (cursorCol != selectorColA || cursorDirY != selectorColB)) {
							try {
								Thread.sleep(50L);
							} catch (InterruptedException interruptedexception) { }
							kingInCheck = true;
							animStep = cursorCol;
							animTarget = cursorDirY;
							moveFromRow = boardMarginX + animStep * cellWidth;
							moveToRow = boardMarginY + animTarget * cellHeight;
						} else
						if(kingInCheck) {
							// Choosing a different own piece cancels the pending move and returns
							// the bishop or flashing slot.
							if(!castleMode && ownerValues[board1[cursorCol][cursorDirY]] == pageIndex && (cursorCol != animStep || cursorDirY != animTarget)) {
								showTextById(129);
								if(bishopMode) {
									if(pageIndex == 0)
										smallBuffer[2] = 2;
									else
										tinyBuffer[2] = 2;
									bishopMode = false;
								} else
								if(flashing) {
									if(pageIndex == 0)
										smallBuffer[6] = 6;
									else
										tinyBuffer[6] = 6;
									flashing = false;
								}
								kingInCheck = false;
								animating2 = false;
								pendingAction2 = false;
								finishMove(true);
								return;
							}
							if(cursorCol == animStep && cursorDirY == animTarget && pageStep == 0 && (cursorCol != selectorRowA || cursorDirY != selectorRowB))
								showTextById(130);
							// Moving onto a same-side piece only works for a mover whose
							// noDamageTable entry is 2. At least one slot of the side must still
							// be unused, and then play switches to screen 24 on the game thread.
							if(board1[cursorCol][cursorDirY] != 20 && ownerValues[board1[cursorCol][cursorDirY]] == ownerValues[board1[animStep][animTarget]] && !castleMode) {
								if(ownerValues[board1[cursorCol][cursorDirY]] == ownerValues[board1[animStep][animTarget]] && noDamageTable[board1[animStep][animTarget]] == 2) {
									boolean flag2 = false;
									// The loop is bounded by smallBuffer.length but also reads
									// tinyBuffer, so tinyBuffer must be at least as long.
									for(int i3 = 0; i3 < smallBuffer.length; i3++) {
										if(pageIndex == 0 && smallBuffer[i3] != 20)
											flag2 = true;
										if(pageIndex == 1 && tinyBuffer[i3] != 20)
											flag2 = true;
										if(flag2)
											break;
									}

									if(flag2) {
										pendingSteps = 0;
										pendingAction2 = true;
										moveAllowed = false;
										soundOn = true;
										Archon.skipMusic = true;
										startGameThread();
										Archon.leaveScreen(24);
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
								cursorRowTarget = cursorCol;
								cursorColTarget = cursorDirY;
								moveFromCol = boardMarginX + cursorRowTarget * cellWidth;
								moveToCol = boardMarginY + cursorColTarget * cellHeight;
								// While flashing, dragRow and dragCol keep the values from the
								// earlier selection.
								if(!flashing) {
									dragRow = board1[animStep][animTarget];
									dragCol = board1Values[animStep][animTarget];
								}
								if(tryMove(animStep, animTarget, cursorRowTarget, cursorColTarget, true)) {
									animating2 = true;
									// Pieces 18 and 8 leave their origin square occupied. Any
									// other piece vacates it as value 20 with value 0.
									if(dragRow == 18 || dragRow == 8) {
										flashing = false;
									} else {
										board1[animStep][animTarget] = 20;
										board1Values[animStep][animTarget] = 0;
									}
									visited[cursorCol][cursorDirY] = true;
									showMessageById(0);
									setSubtitleById(0);
								} else {
									kingInCheck = false;
								}
							}
						} else
						if(cursorCol == selectorColA && cursorDirY == selectorColB && !canStep(cursorCol, cursorDirY)) {
							showTextById(132);
							kingInCheck = false;
							animating2 = false;
						}
					}
				}
				// Every key except confirm refreshes the move check under the cursor.
				if(j != Archon.stateHelp)
					canMoveTo(cursorCol, cursorDirY);
			} else if(hideMarks)
				if(moveEnergy <= 0) {
					x = y = 0;
				} else if(j == Archon.stateOptions) {
					x = moveSpeeds[pieceTypeU];
					if(!debugMode)
						targetDirection = 5;
				} else if(j == Archon.stateGame) {
					x = -moveSpeeds[pieceTypeU];
					if(!debugMode)
						targetDirection = 2;
				} else if(j == Archon.stateSplash) {
					y = moveSpeeds[pieceTypeU];
					if(!debugMode)
						targetDirection = 6;
				} else if(j == Archon.musicRequest) {
					y = -moveSpeeds[pieceTypeU];
					if(!debugMode)
						targetDirection = 1;
				} else if(j == 49) {
					y = -moveSpeeds[pieceTypeU];
					x = -moveSpeeds[pieceTypeU];
					if(!debugMode)
						targetDirection = 2;
				} else if(j == 51) {
					y = -moveSpeeds[pieceTypeU];
					x = moveSpeeds[pieceTypeU];
					if(!debugMode)
						targetDirection = 5;
				} else if(j == 55) {
					y = moveSpeeds[pieceTypeU];
					x = -moveSpeeds[pieceTypeU];
					if(!debugMode)
						targetDirection = 2;
				} else if(j == 57) {
					y = moveSpeeds[pieceTypeU];
					x = moveSpeeds[pieceTypeU];
					if(!debugMode)
						targetDirection = 5;
				} else if(!debugMode) {
					if(j == Archon.stateHelp)
						aimAtTarget();
				}
		} catch(Throwable throwable1) { }
	}

	/**
	 * Codes 1 and 6 change cursorDirY, and 2 and 5 change cursorCol. Both stay within 0..8. Any
	 * other code is ignored.
	 */
	private static void moveCursor(int i) {
		if(i == 1 && cursorDirY > 0)
			cursorDirY--;
		else if(i == 6 && cursorDirY < 8)
			cursorDirY++;
		else if(i == 2 && cursorCol > 0)
			cursorCol--;
		else if(i == 5 && cursorCol < 8)
			cursorCol++;
	}

	/**
	 * Fires only once pieceRangeA has reached fireDelays[pieceTypeU], and firing resets it.
	 * Horizontal facing is overridden when the vertical gap is larger. For example, with redCount
	 * 50, dropDelay 20, blueCount 40 and pieceYA 100, the gaps are 30 and 60, so the facing
	 * becomes 6. Piece type 10 keeps moving while it fires.
	 */
	private static void aimAtTarget() {
		if(pieceRangeA < fireDelays[pieceTypeU])
			return;
		pieceRangeA = 0;
		if(dropDelay < redCount)
			targetDirection = 2;
		else
			targetDirection = 5;
		if(Math.abs(blueCount - pieceYA) > Math.abs(redCount - dropDelay))
			if(pieceYA < blueCount)
				targetDirection = 1;
			else
				targetDirection = 6;
		if(pieceTypeU != 10) {
			x = 0;
			y = 0;
		}
		gridSize = redCount;
		boardRows = blueCount;
		if(targetDirection == 5) {
			boardCols = healValues[pieceTypeU];
			leftMargin = 0;
		} else
		if(targetDirection == 2) {
			boardCols = -healValues[pieceTypeU];
			leftMargin = 0;
		} else
		if(targetDirection == 6) {
			boardCols = 0;
			leftMargin = healValues[pieceTypeU];
		} else
		if(targetDirection == 1) {
			boardCols = 0;
			leftMargin = -healValues[pieceTypeU];
		}
		// Adding 8 gives the firing facings 9, 10, 13 and 14, which stay apart from the walking
		// facings.
		targetDirection = 8 + targetDirection;
		flashing2 = true;
		shotFrames = 0;
	}

	/**
	 * Probes the cells under the sprite's corners with a 3-pixel inset. With margin 7, cell 18 and
	 * redCount 40, the low column is (43-7)/18 = 2 and the high column is (55-7)/18 = 2. Only the
	 * high indices are clamped, so positions must stay at or above the margin. A cache6 value
	 * below 3 blocks: the sprite steps back one pixel and that axis stops.
	 */
	private static void updateMovement() {
		boardX = (redCount - boardMarginX) / cellWidth;
		boardY = (blueCount - boardMarginY) / cellHeight;
		cellRowLow = (redCount + 3 - boardMarginX) / cellWidth;
		cellColLow = (blueCount + 3 - boardMarginY) / cellHeight;
		cellRowHigh = (redCount - 3 + cellWidth - boardMarginX) / cellWidth;
		cellColHigh = (blueCount - 3 + cellHeight - boardMarginY) / cellHeight;
		if(cellRowHigh > boardCols2 - 1)
			cellRowHigh = boardCols2 - 1;
		if(cellColHigh > boardRows2 - 1)
			cellColHigh = boardRows2 - 1;
		if(y < 0) {
			if(cache6[cellRowLow][cellColLow] < 3 || cache6[cellRowHigh][cellColLow] < 3) {
				blueCount++;
				y = 0;
			}
		} else if(y > 0)
			if(cache6[cellRowLow][cellColHigh] < 3 || cache6[cellRowHigh][cellColHigh] < 3) {
				blueCount--;
				y = 0;
			}
		if(x < 0) {
			if(cache6[cellRowLow][cellColLow] < 3 || cache6[cellRowLow][cellColHigh] < 3) {
				redCount++;
				x = 0;
			}
		} else if(x > 0)
			if(cache6[cellRowHigh][cellColLow] < 3 || cache6[cellRowHigh][cellColHigh] < 3) {
				redCount--;
				x = 0;
			}
		if(x > 0)
			targetDirection = 5;
		else if(x < 0)
			targetDirection = 2;
		else if(y > 0)
			targetDirection = 6;
		else if(y < 0)
			targetDirection = 1;
		if(x == 0 && y == 0)
			stopMotion();
		// chainCount facing prefers vertical over horizontal.
		if(moveDeltaY > 0)
			chainCount = 6;
		else if(moveDeltaY < 0)
			chainCount = 1;
		else if(hintCount > 0)
			chainCount = 5;
		else if(hintCount < 0)
			chainCount = 2;
		clampPosition();
		// first shot: stop or bounce when it reaches a blocked cell
		if(gridSize > 0 && boardRows > 0) {
			boardX = (gridSize + cellWidth / 3 - boardMarginX) / cellWidth;
			boardY = (boardRows + cellHeight / 3 - boardMarginY) / cellHeight;
			cellRowHigh = (gridSize + 2 * cellWidth / 3 - boardMarginX) / cellWidth;
			cellColHigh = (boardRows + 2 * cellHeight / 3 - boardMarginY) / cellHeight;
			if(cellRowHigh > boardCols2 - 1)
				cellRowHigh = boardCols2 - 1;
			if(cellColHigh > boardRows2 - 1)
				cellColHigh = boardRows2 - 1;
			if(leftMargin < 0) {
				if(cache6[boardX][boardY] < 3 || cache6[cellRowHigh][boardY] < 3)
					if(blinking) {
						gridSize -= boardCols;
						boardRows -= leftMargin;
					} else {
						gridSize = -cellWidth;
						boardRows = -cellHeight;
						leftMargin = 0;
						boardCols = 0;
					}
			} else if(leftMargin > 0)
				if(cache6[boardX][cellColHigh] < 3 || cache6[cellRowHigh][cellColHigh] < 3)
					if(blinking) {
						gridSize -= boardCols;
						boardRows -= leftMargin;
					} else {
						gridSize = -cellWidth;
						boardRows = -cellHeight;
						leftMargin = 0;
						boardCols = 0;
					}
			if(boardCols < 0) {
				if(cache6[boardX][boardY] < 3 || cache6[boardX][cellColHigh] < 3)
					if(blinking) {
						gridSize -= boardCols;
						boardRows -= leftMargin;
					} else {
						gridSize = -cellWidth;
						boardRows = -cellHeight;
						leftMargin = 0;
						boardCols = 0;
					}
			} else if(boardCols > 0)
				if(cache6[cellRowHigh][boardY] < 3 || cache6[cellRowHigh][cellColHigh] < 3)
					if(blinking) {
						gridSize -= boardCols;
						boardRows -= leftMargin;
					} else {
						gridSize = -cellWidth;
						boardRows = -cellHeight;
						leftMargin = 0;
						boardCols = 0;
					}
		}
		// second shot: same checks
		if(pieceXB > 0 && pieceYB > 0) {
			boardX = (pieceXB + cellWidth / 3 - boardMarginX) / cellWidth;
			boardY = (pieceYB + cellHeight / 3 - boardMarginY) / cellHeight;
			cellRowHigh = (pieceXB + 2 * cellWidth / 3 - boardMarginX) / cellWidth;
			cellColHigh = (pieceYB + 2 * cellHeight / 3 - boardMarginY) / cellHeight;
			if(cellRowHigh > boardCols2 - 1)
				cellRowHigh = boardCols2 - 1;
			if(cellColHigh > boardRows2 - 1)
				cellColHigh = boardRows2 - 1;
			if(bDeltaY < 0) {
				if(cache6[boardX][boardY] < 3 || cache6[cellRowHigh][boardY] < 3)
					if(blinking) {
						pieceXB -= bDeltaX;
						pieceYB -= bDeltaY;
					} else {
						pieceXB = -cellWidth;
						pieceYB = -cellHeight;
						bDeltaY = 0;
						bDeltaX = 0;
					}
			} else if(bDeltaY > 0)
				if(cache6[boardX][cellColHigh] < 3 || cache6[cellRowHigh][cellColHigh] < 3)
					if(blinking) {
						pieceXB -= bDeltaX;
						pieceYB -= bDeltaY;
					} else {
						pieceXB = -cellWidth;
						pieceYB = -cellHeight;
						bDeltaY = 0;
						bDeltaX = 0;
					}
			if(bDeltaX < 0) {
				if(cache6[boardX][boardY] < 3 || cache6[boardX][cellColHigh] < 3) {
					if(blinking) {
						pieceXB -= bDeltaX;
						pieceYB -= bDeltaY;
					} else {
						pieceXB = -cellWidth;
						pieceYB = -cellHeight;
						bDeltaY = 0;
						bDeltaX = 0;
					}
					return;
				}
			} else if(bDeltaX > 0 && (cache6[cellRowHigh][boardY] < 3 || cache6[cellRowHigh][cellColHigh] < 3)) {
				if(blinking) {
					pieceXB -= bDeltaX;
					pieceYB -= bDeltaY;
					return;
				}
				pieceXB = -cellWidth;
				pieceYB = -cellHeight;
				bDeltaY = 0;
				bDeltaX = 0;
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
			if(j == Archon.stateIntro)
				slotFlag = false;
			if(j == Archon.stateGame)
				x = 0;
			if(j == Archon.stateOptions)
				x = 0;
			if(j == Archon.musicRequest)
				y = 0;
			if(j == Archon.stateSplash)
				y = 0;
			if(j == 49 || j == 51 || j == 55 || j == 57) {
				y = 0;
				x = 0;
			}
			return;
		}
		catch(Exception exception) {
			return;
		}
	}
}
