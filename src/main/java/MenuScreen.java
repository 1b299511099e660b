/*
 * Runs the MIDlet's menu layer: the logo and splash screens, main menu, new-game options,
 * settings, help pages, credits, the end-of-game summary, the in-game spell list and two
 * confirmation screens. All state is static and is shared with Archon and BoardCanvas. setScreen
 * switches the screen id, rebuilds the items vector and picks a selectable row. update advances
 * timers and animation on each call, paint draws the frame and then the current screen's content
 * and buttons, and handleKey routes keys first by screen and then to common navigation. The
 * constructor has to run first, because it builds the buttons and then opens screen 0.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class MenuScreen {

	/**
	 * Pixel width passed to wrapTextById when wrapHelpBody lays out a help page body.
	 */
	static int wrapWidth = 148;
	/**
	 * Screen ids used here are 0, 24, 48, 72, 96, 120, 192, 216, 240 and 444. 999 is only a
	 * command to setScreen and is never kept here after setScreen returns.
	 */
	static int currentScreenId = 0;
	/**
	 * Set by setScreen to the screen being left. SoftRight on screens without their own back
	 * target returns to it, so help opened from the spell list goes back to the spell list.
	 */
	static int previousScreenId = 0;
	/**
	 * Index into items, not a button id. Row meaning therefore depends on the order in which
	 * setScreen added the buttons.
	 */
	static int selectedIndex = 0;
	/**
	 * Spell-list row restored when screen 24 is re-entered from help (96). The exit row 7 is never
	 * stored in it by handleSpellMenuKey.
	 */
	static int lastSelectedIndex = 0;
	/**
	 * Buttons of the current screen, in draw and navigation order. setScreen empties it on every
	 * real screen change, so screens without a case (96, 192, 240) have no rows.
	 */
	static Vector items = new Vector();

	static int screenWidth;
	static int screenHeight;
	static Archon mainApp;

	/**
	 * Toggled on each screen change and each option change. paint uses it to pick sprite 11 or 12
	 * below the panel, so the sprite swaps on every such action.
	 */
	static boolean flipped = false;
	/**
	 * While true, the spell list shows the captured-piece picker, and Left, Right and Fire work on
	 * revivePickIndex instead of the rows.
	 */
	static boolean revivePickerOpen = false;
	static int revivePickIndex = 0;

	/**
	 * Positions of the "?" marks shown for the random side choice. They are allocated by
	 * randomizeQuestionMarks and set to null when another side is picked.
	 */
	static int[] questionMarkX;
	static int[] questionMarkY;

	/**
	 * frameNum counts 0, 1, 2, and animFrame counts 0 to 3, one step per full frameNum cycle.
	 */
	static int frameNum = 0;
	static int animFrame = 0;

	/**
	 * splashDuration is in milliseconds. Screen -3 lasts half of it (2000 ms) and screen -1 the
	 * full 4000 ms, counted from the reset made on leaving -3.
	 */
	static long splashStartTime;
	static long splashDuration = 4000;

	/**
	 * Pixel offset shared by the credits (72) and summary (120) scrollers. setScreen sets it to
	 * zero for both, and tickAnimation raises it.
	 */
	static int creditsScroll;
	/**
	 * Set by drawCredits or drawSummaryText once the content has scrolled past its end. update
	 * then leaves screen 120 for 0, while screen 72 just stops scrolling.
	 */
	static boolean creditsFinished = false;
	static long lastScrollTime = 0;
	/**
	 * Height returned by wrapText for the summary, used by drawSummaryText to find where scrolling
	 * ends.
	 */
	static int summaryTextHeight;

	/**
	 * Each button is built once in initButtons and reused across screens, so its index and
	 * disabled flag carry over between visits until updateButtonStates or setScreen resets them.
	 */
	static MenuButton creditsButton;
	static MenuButton helpButton;
	static MenuButton settingsButton;
	static MenuButton languageButton;
	static MenuButton exitButton;
	static MenuButton sideButton;
	static MenuButton firstMoveButton;
	static MenuButton soundButton;
	static MenuButton startGameButton;
	static MenuButton difficultyButton;
	static MenuButton continueButton;
	static MenuButton newGameButton;
	static MenuButton summonButton;
	static MenuButton teleportButton;
	static MenuButton exchangeButton;
	static MenuButton shiftTimeButton;
	static MenuButton reviveButton;
	static MenuButton healButton;
	static MenuButton imprisonButton;
	static MenuButton spellCancelButton;

	/**
	 * Text ids for the end-of-game summary, indexed [row][side][style] as chosen in
	 * buildSummaryComment. Every cell is set below.
	 */
	static final int[][][] summaryCommentIds = new int[3][2][3];

	/**
	 * "name vversion" built from the MIDlet's application properties and shown at the top of the
	 * credits.
	 */
	static String appTitle;

	static {
		// The 18 cells take the ids 213 to 230, one each. They are written out of index order, so
		// each id belongs to its stated cell and not to its position in the list.
		summaryCommentIds[0][0][2] = 213;
		summaryCommentIds[0][0][0] = 214;
		summaryCommentIds[0][0][1] = 215;
		summaryCommentIds[1][0][2] = 216;
		summaryCommentIds[1][0][0] = 217;
		summaryCommentIds[1][0][1] = 218;
		summaryCommentIds[1][1][2] = 219;
		summaryCommentIds[1][1][0] = 220;
		summaryCommentIds[1][1][1] = 221;
		summaryCommentIds[0][1][2] = 222;
		summaryCommentIds[0][1][0] = 223;
		summaryCommentIds[0][1][1] = 224;
		summaryCommentIds[2][0][2] = 225;
		summaryCommentIds[2][0][0] = 226;
		summaryCommentIds[2][0][1] = 227;
		summaryCommentIds[2][1][2] = 228;
		summaryCommentIds[2][1][0] = 229;
		summaryCommentIds[2][1][1] = 230;
	}

	// ==========================================
	// Constructor
	// ==========================================

	public MenuScreen(MIDlet midlet) {
		// The cast needs the MIDlet to be an Archon. Every later use of mainApp relies on this.
		mainApp = (Archon) midlet;
		initButtons();
		screenWidth = Archon.screenWidth;
		screenHeight = Archon.screenHeight;
		// If a property is missing, string concatenation writes the text "null" in its place.
		appTitle = new String(midlet.getAppProperty("MIDlet-Name") + " v" + midlet.getAppProperty("MIDlet-Version"));
	}

	/**
	 * The second argument steps by 23 for the stacked rows (44, 67, 90, 113, 136). Buttons on
	 * different screens reuse the same values because only one screen's buttons are drawn at a
	 * time.
	 */
	private static void initButtons() {
		// The options screen buttons sit at x 28, which leaves the column to the right free for
		// drawOptionIcons.
		sideButton = new MenuButton(28, 52, 70, 19, 13, Archon.tinyFontCondensed);
		firstMoveButton = new MenuButton(28, 93, 70, 19, 13, Archon.tinyFontCondensed);
		difficultyButton = new MenuButton(28, 131, 70, 19, 17, Archon.tinyFontCondensed);
		startGameButton = new MenuButton(124, 144, 38, 19, 16, Archon.tinyFontCondensed);
		continueButton = new MenuButton(33, 44, 110, 19, 18, Archon.tinyFontCondensed);
		newGameButton = new MenuButton(33, 67, 110, 19, 19, Archon.tinyFontCondensed);
		helpButton = new MenuButton(33, 90, 110, 19, 3, Archon.tinyFontCondensed);
		settingsButton = new MenuButton(33, 113, 110, 19, 54, Archon.tinyFontCondensed);
		exitButton = new MenuButton(48, 136, 80, 19, 12, Archon.tinyFontCondensed);
		languageButton = new MenuButton(33, 44, 110, 19, 191, Archon.tinyFontCondensed);
		creditsButton = new MenuButton(33, 67, 110, 19, 11, Archon.tinyFontCondensed);
		soundButton = new MenuButton(33, 90, 110, 19, 14, Archon.tinyFontCondensed);
		new MenuButton(48, 113, 80, 19, 2, Archon.tinyFontCondensed);

		// languageButton holds text ids 191 to 194. Its index follows StringTable.language, so
		// that index is expected to stay within 0 to 3.
		for (int i = 1; i < 4; i++) {
			languageButton.addItem(191 + i);
		}

		languageButton.setIndex(StringTable.language);

		// The spell buttons use smallFont and share the values 66, 88 and 110 in pairs, which
		// gives two columns. handleSpellMenuKey's Left and Right moves rely on that layout.
		spellCancelButton = new MenuButton(110, 146, 53, 18, 25, Archon.smallFont);
		summonButton = new MenuButton(14, 44, 148, 18, 55, Archon.smallFont);
		imprisonButton = new MenuButton(14, 66, 88, 18, 56, Archon.smallFont);
		reviveButton = new MenuButton(14, 110, 60, 18, 60, Archon.smallFont);
		teleportButton = new MenuButton(14, 88, 77, 18, 58, Archon.smallFont);
		healButton = new MenuButton(106, 66, 56, 18, 57, Archon.smallFont);
		exchangeButton = new MenuButton(95, 88, 67, 18, 59, Archon.smallFont);
		shiftTimeButton = new MenuButton(79, 110, 82, 18, 61, Archon.smallFont);

		// addItem appends further text ids, so each index selects a text. soundButton gets indexes
		// 0 and 1, the side, first-move and difficulty buttons get 0 to 2, and startGameButton
		// gets 0 and 1.
		soundButton.addItem(15);
		sideButton.addItem(20);
		sideButton.addItem(21);
		firstMoveButton.addItem(20);
		firstMoveButton.addItem(21);
		difficultyButton.addItem(22);
		difficultyButton.addItem(23);
		startGameButton.addItem(24);

		// The language index is applied before this call. setScreen(0) then fills items and runs
		// updateButtonStates.
		setScreen(0);
	}

	// ==========================================
	// Update
	// ==========================================

	private static void updateButtonStates() {
		// The first main-menu row is unselectable whenever gameInProgress is false.
		continueButton.disabled = !Archon.gameInProgress;

		// Keeps the button in step with the stored flag each time a screen is built, whatever the
		// button's index was before.
		if (Archon.soundMuted) {
			// Index 0 pairs with soundMuted true; activateSettingsItem advances this button and
			// flips the flag together.
			soundButton.setIndex(0);
		} else {
			soundButton.setIndex(1);
		}

		// Copies the stored choices into the option buttons, so the options screen opens on the
		// last values picked.
		sideButton.setIndex(Archon.sideChoice);
		firstMoveButton.setIndex(Archon.firstMoveChoice);
		difficultyButton.setIndex(Archon.difficultyChoice);

		// A spell row is disabled when its counter slot holds 20. playerSide 0 reads lightSpells
		// and any other side reads darkSpells. Slots: imprison 0, heal 1, teleport 2, shift time
		// 3, exchange 4, revive 5, summon 6.
		if (BoardCanvas.playerSide == 0) {
			if (BoardCanvas.lightSpells[5] == 20) {
				reviveButton.disabled = true;
			} else {
				reviveButton.disabled = false;
			}
			if (BoardCanvas.lightSpells[2] == 20) {
				teleportButton.disabled = true;
			} else {
				teleportButton.disabled = false;
			}
			if (BoardCanvas.lightSpells[4] == 20) {
				exchangeButton.disabled = true;
			} else {
				exchangeButton.disabled = false;
			}
			if (BoardCanvas.lightSpells[3] == 20) {
				shiftTimeButton.disabled = true;
			} else {
				shiftTimeButton.disabled = false;
			}
			if (BoardCanvas.lightSpells[1] == 20) {
				healButton.disabled = true;
			} else {
				healButton.disabled = false;
			}
			if (BoardCanvas.lightSpells[6] == 20) {
				summonButton.disabled = true;
			} else {
				summonButton.disabled = false;
			}
			if (BoardCanvas.lightSpells[0] == 20) {
				imprisonButton.disabled = true;
			} else {
				imprisonButton.disabled = false;
			}

		} else {
			// Same slot mapping as the light branch, read from the dark side's array.
			if (BoardCanvas.darkSpells[5] == 20) {
				reviveButton.disabled = true;
			} else {
				reviveButton.disabled = false;
			}
			if (BoardCanvas.darkSpells[2] == 20) {
				teleportButton.disabled = true;
			} else {
				teleportButton.disabled = false;
			}
			if (BoardCanvas.darkSpells[4] == 20) {
				exchangeButton.disabled = true;
			} else {
				exchangeButton.disabled = false;
			}
			if (BoardCanvas.darkSpells[3] == 20) {
				shiftTimeButton.disabled = true;
			} else {
				shiftTimeButton.disabled = false;
			}
			if (BoardCanvas.darkSpells[1] == 20) {
				healButton.disabled = true;
			} else {
				healButton.disabled = false;
			}
			if (BoardCanvas.darkSpells[6] == 20) {
				summonButton.disabled = true;
			} else {
				summonButton.disabled = false;
			}
			if (BoardCanvas.darkSpells[0] == 20) {
				imprisonButton.disabled = true;
			} else {
				imprisonButton.disabled = false;
			}
		}
	}

	/**
	 * Each call first advances the splash timers and then the animation. Worked: 2000 ms after
	 * splashStartTime, screen -3 becomes -1 and the timer restarts, so -1 becomes 0 4000 ms later.
	 */
	static void update() {
		try {
			if (Archon.currentScreen == -3) {
				if (System.currentTimeMillis() - splashStartTime > splashDuration / 2) {
					// Resetting the start time here is what makes the -1 check below measure from
					// the switch and not from the first logo.
					splashStartTime = System.currentTimeMillis();
					Archon.setScreen(-1);
					Archon.scheduleMusic(0, 0, true);
				}
			} else if (Archon.currentScreen == -1 && System.currentTimeMillis() - splashStartTime > splashDuration) {
				Archon.setScreen(0);
			}
			
			// While paused, no animation runs and the summary does not close itself, although
			// splash timing above still advances.
			if (!Archon.paused) {
				tickAnimation();
				if (currentScreenId == 120 && creditsFinished) {
					setScreen(0);
				}
			}

			// The credits screen skips the 40 ms sleep. Its scroll speed still stays at the
			// time-based rate set in tickAnimation.
			if (currentScreenId != 72) {
				Thread.yield();
				Thread.sleep(40);
			}
		} catch (Exception ex) {
		}
	}

	private static void tickAnimation() {
		if ((currentScreenId == 72 || currentScreenId == 120) && !creditsFinished) {
			long now = System.currentTimeMillis();
			// The scroll advances by at most one pixel per call and only after 100 ms, so the
			// speed is capped at 10 pixels a second however often update runs.
			if (now - lastScrollTime >= 100) {
				creditsScroll++;
				lastScrollTime = now;
			}
		}
		// Worked: useBrightColor flips when animFrame wraps from 3 to 0, which happens once every
		// 12 calls (4 animFrame steps times 3 calls).
		frameNum++;
		if (frameNum > 2) {
			frameNum = 0;
		}
		if (frameNum == 2) {
			animFrame++;
			if (animFrame > 3) {
				animFrame = 0;
				BoardCanvas.useBrightColor = !BoardCanvas.useBrightColor;
			}
		}
	}

	// ==========================================
	// Paint
	// ==========================================

	public final void paint(Graphics g) {
		// Drawing branches on Archon.currentScreen first. Negative values are full-screen images,
		// and only the remaining values reach the panel and drawScreen.
		g.setClip(0, 0, screenWidth, screenHeight);

		if (Archon.currentScreen == -2) {
			// Logo on a dark brown background
			g.setColor(0x574027);
			g.fillRect(0, 0, screenWidth, screenHeight);
			// Anchor 3 is Graphics.HCENTER | VCENTER, so the logo centres on the screen midpoint.
			g.drawImage(Archon.implogoImage, screenWidth / 2, screenHeight / 2, 3);
			return;
		}

		if (Archon.currentScreen == -3) {
			// Logo on a black background
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(Archon.gfLogoImage, screenWidth / 2, screenHeight / 2, 3);
			return;
		}

		if (Archon.currentScreen == -1) {
			// Anchor 20 is Graphics.TOP | LEFT, so the splash image fills from the top-left
			// corner.
			g.drawImage(Archon.splashImage, 0, 0, 20);
			return;
		}

		// Every regular screen shares the frame, the 162-pixel bevelled panel at 7,7 and the
		// sprite below it that flipped selects.
		Archon.drawFrame(g);
		drawPanel(g, 7, 7);

		if (flipped) {
			Archon.drawSprite(g, 12, 48, 181);
		} else {
			Archon.drawSprite(g, 11, 48, 181);
		}

		// Screen 444 starts a new game from inside paint and draws nothing more here.
		if (currentScreenId == 444) {
			Archon.beginNewGame();
			return;
		}

		drawScreen(g);
	}

	/**
	 * Draws a 162-by-162 bevel: two light lines along the top and left, two dark lines along the
	 * bottom and right, and a 158 square fill inset by 2. Worked for x 7: the fill spans 9 to 166.
	 */
	private static void drawPanel(Graphics g, int x, int y) {
		g.setColor(148, 142, 140);
		g.fillRect(x + 2, y + 2, 158, 158);
		g.setColor(218, 210, 210);
		g.drawLine(x, y, x + 161, y);
		g.drawLine(x + 1, y + 1, x + 160, y + 1);
		g.drawLine(x, y + 1, x, y + 161);
		g.drawLine(x + 1, y + 2, x + 1, y + 160);
		g.setColor(94, 90, 102);
		g.drawLine(x + 2, y + 160, x + 161, y + 160);
		g.drawLine(x + 1, y + 161, x + 161, y + 161);
		g.drawLine(x + 161, y + 159, x + 161, y + 1);
		g.drawLine(x + 160, y + 161, x + 160, y + 2);
	}

	/**
	 * Each branch draws one screen. Several branches set screenWidth to 176 to centre text, and
	 * that width must be restored before buttons are drawn, which the shared code after the
	 * branches does.
	 */
	private void drawScreen(Graphics g) {
		if (currentScreenId == 72) {
			Archon.tinyFontCondensed.drawCenteredTextById(g, 49, -Archon.offsetX, 15, screenWidth, 24);
			g.setClip(0, 0, screenWidth, screenHeight);
			drawCredits(g);
			Archon.drawRightSoftLabel(g, 2);
		} else if (currentScreenId == 0) {
			// savedWidth holds the real width while the decorations are placed against 176.
			// Worked: screenWidth - 33 + 4 gives x 147.
			int savedWidth = screenWidth;
			screenWidth = 176;
			int active = 0;
			// Only the row under the cursor gets a decoration pair on each side. The exit row (4)
			// gets none.
			switch (selectedIndex) {
			case 0:
				BoardCanvas.drawTile(g, 7, 12, 44, 5, animFrame);
				BoardCanvas.drawTile(g, 17, screenWidth - 33 + 4, 44, 2, animFrame);
				break;
			case 1:
				Archon.drawSprite(g, 0, 14, 70);
				Archon.drawSprite(g, 1, screenWidth - 30 + 4, 70);
				break;
			case 2:
				Archon.drawSprite(g, 2, 14, 93);
				Archon.drawSprite(g, 3, screenWidth - 31 + 4, 93);
				break;
			case 3:
				// Index 1 is the unmuted state, as set by updateButtonStates, so each state shows
				// its own pair of icons.
				if (soundButton.index == 1) {
					Archon.drawSprite(g, 13, 14, 117);
					Archon.drawSprite(g, 14, screenWidth - 30 + 4, 117);
				} else {
					Archon.drawSprite(g, 15, 14, 117);
					Archon.drawSprite(g, 16, screenWidth - 29 + 4, 117);
				}
				break;
			}
			Archon.drawLeftSoftLabel(g, 16);
			screenWidth = savedWidth;
		} else if (currentScreenId == 216) {
			// The settings rows are language, credits and sound, so the sound pair is drawn here
			// for index 2 instead of 3.
			int savedWidth = screenWidth;
			screenWidth = 176;
			int active = 0;
			switch (selectedIndex) {
			case 0:
				Archon.drawSprite(g, 0, 14, 44);
				Archon.drawSprite(g, 1, screenWidth - 30 + 4, 44);
				break;
			case 1:
				Archon.drawSprite(g, 2, 14, 70);
				Archon.drawSprite(g, 3, screenWidth - 31 + 4, 70);
				break;
			case 2:
				if (soundButton.index == 1) {
					Archon.drawSprite(g, 13, 14, 93);
					Archon.drawSprite(g, 14, screenWidth - 30 + 4, 93);
				} else {
					Archon.drawSprite(g, 15, 14, 93);
					Archon.drawSprite(g, 16, screenWidth - 29 + 4, 93);
				}
				break;
			}
			Archon.drawLeftSoftLabel(g, 16);
			screenWidth = savedWidth;
		} else if (currentScreenId == 96) {
			// The width is restored to Archon.screenWidth at the end of this branch, not to a
			// saved value.
			screenWidth = 176;
			// helpPage picks the help page: 0 to 19 are item pages (helpPiece mirrors it), 20
			// to 25 are code pages, and 26 to 29 are fixed text pages. Items 9 and 19 show no stat
			// block.
			if (BoardCanvas.helpPage <= 19) {
				BoardCanvas.helpPiece = BoardCanvas.helpPage;
				// The body drawn below was wrapped in advance by wrapHelpBody. A page shows only
				// the text that setScreen(96) or the Left and Right keys last wrapped.
				Archon.smallFont.drawCenteredTextById(g, StringTable.typeNameIds[BoardCanvas.helpPiece], 12, 27, screenWidth, 0);
				Archon.drawSeparator(g, 40);
				Archon.tinyFont.drawWrappedLines(g, 15, 35, false);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0xFFFFFF);
				Archon.drawArrowLeft(g, 16, 21);
				Archon.drawArrowRight(g, 43, 21);
				// The clip limits the tile to the 18-pixel box between the two arrows.
				g.setClip(22, 16, 18, 18);
				BoardCanvas.drawTile(g, BoardCanvas.helpPiece, 22, 16, 5, animFrame);
				if (BoardCanvas.helpPiece != 9 && BoardCanvas.helpPiece != 19) {
					Archon.tinyFont.drawTextById(g, StringTable.helpMoveIds[BoardCanvas.helpPiece], 68, 118);
					Archon.smallFont.drawTextById(g, 26, 15, 118);
					Archon.smallFont.drawTextById(g, 27, 15, 129);
					Archon.smallFont.drawTextById(g, 28, 15, 140);
					Archon.smallFont.drawTextById(g, 29, 15, 151);
					// Health label: piece 16 uses text 30, a maximum below 80 uses 31, below 110
					// uses 32, and any other value uses 33. Worked: a maximum of 90 gives text 32.
					if (BoardCanvas.helpPiece == 16) {
						Archon.tinyFont.drawTextById(g, 30, 68, 129);
					} else if (BoardCanvas.maxHealthByType[BoardCanvas.helpPiece] < 80) {
						Archon.tinyFont.drawTextById(g, 31, 68, 129);
					} else if (BoardCanvas.maxHealthByType[BoardCanvas.helpPiece] < 110) {
						Archon.tinyFont.drawTextById(g, 32, 68, 129);
					} else {
						Archon.tinyFont.drawTextById(g, 33, 68, 129);
					}
					if (BoardCanvas.helpPiece == 13 || BoardCanvas.helpPiece == 5) {
						Archon.tinyFont.drawTextById(g, 37, 68, 140);
					} else if (BoardCanvas.helpPiece == 4 || BoardCanvas.helpPiece == 10) {
						Archon.tinyFont.drawTextById(g, 38, 68, 140);
					} else if (BoardCanvas.helpPiece == 16) {
						Archon.tinyFont.drawTextById(g, 30, 68, 140);
					} else {
						Archon.tinyFont.drawTextById(g, 40, 68, 140);
					}
					// Pieces 0 to 7 get text 34 and 10 to 17 get text 35. Pieces 8, 9, 18 and 19
					// get neither line.
					if (BoardCanvas.helpPiece >= 0 && BoardCanvas.helpPiece <= 7) {
						Archon.tinyFont.drawTextById(g, 34, 68, 151);
					}
					if (BoardCanvas.helpPiece >= 10 && BoardCanvas.helpPiece <= 17) {
						Archon.tinyFont.drawTextById(g, 35, 68, 151);
					}
				}
			} else if (BoardCanvas.helpPage <= 25) {
				// lastSelectedIndex is also the row screen 24 restores on return from 96, so this
				// write moves that selection. Worked: helpPage 20 gives 0, and 25 gives 5.
				lastSelectedIndex = BoardCanvas.helpPage - 19 - 1;
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(255, 255, 255);
				Archon.drawArrowLeft(g, 16, 22);
				Archon.drawArrowRight(g, 157, 22);
				screenWidth = 176;
				Archon.smallFont.drawCenteredTextById(g, Archon.spellNameIds[lastSelectedIndex], 0, 27, screenWidth, 0);
				Archon.drawSeparator(g, 40);
				Archon.tinyFont.drawWrappedLines(g, 15, 35, false);
			} else {
				// The default 52 applies to any page above 29. Pages 26 to 29 each have their own
				// title id.
				int textId = 52;
				switch (BoardCanvas.helpPage) {
				case 26:
					textId = 195;
					break;
				case 27:
					textId = 52;
					break;
				case 28:
					textId = 197;
					break;
				case 29:
					textId = 199;
					break;
				default:
					break;
				}
				Archon.smallFont.drawCenteredTextById(g, textId, 0, 27, screenWidth, 0);
				g.setColor(255, 255, 255);
				Archon.drawArrowLeft(g, 16, 22);
				Archon.drawArrowRight(g, 157, 22);
				Archon.drawSeparator(g, 40);
				Archon.tinyFont.drawWrappedLines(g, 15, 35, false);
			}
			Archon.drawRightSoftLabel(g, 2);
			screenWidth = Archon.screenWidth;
		} else if (currentScreenId == 48) {
			Archon.smallFont.drawTextById(g, 41, 14, 40);
			Archon.smallFont.drawTextById(g, 42, 14, 81);
			Archon.smallFont.drawTextById(g, 43, 14, 120);
			Archon.drawLeftSoftLabel(g, 16);
			drawOptionIcons(g);
		} else if (currentScreenId == 24) {
			// The picker's tile uses style 5 for side 0 and style 2 otherwise, the same pairing as
			// the side icons on the options screen.
			if (revivePickerOpen) {
				if (BoardCanvas.playerSide == 0) {
					BoardCanvas.drawTile(g, BoardCanvas.capturedPieces[revivePickIndex], 45, 133, 5, animFrame);
				} else {
					BoardCanvas.drawTile(g, BoardCanvas.capturedPieces[revivePickIndex], 45, 133, 2, animFrame);
				}
				g.setColor(255, 255, 255);
				Archon.drawArrowLeft(g, 39, 139);
				Archon.drawArrowRight(g, 67, 139);
				Archon.tinyFont.drawCenteredTextById(g, StringTable.typeNameIds[BoardCanvas.capturedPieces[revivePickIndex]], 17, 150, 77, 13);
			}
		} else if (currentScreenId == 192) {
			screenWidth = 176;
			Archon.tinyFontCondensed.drawCenteredTextById(g, 50, 0, 27, screenWidth, 0);
			Archon.drawSeparator(g, 40);
			Archon.tinyFont.drawCenteredTextById(g, 44, 0, 80, screenWidth, 10);
			Archon.tinyFont.drawCenteredTextById(g, 45, 0, 100, screenWidth, 10);
			Archon.drawLeftSoftLabel(g, 7);
			Archon.drawRightSoftLabel(g, 8);
			return;
		} else if (currentScreenId == 240) {
			screenWidth = 176;
			Archon.tinyFontCondensed.drawCenteredTextById(g, 46, 0, 27, screenWidth, 0);
			Archon.drawSeparator(g, 40);
			Archon.tinyFont.drawCenteredTextById(g, 103, 0, 80, screenWidth, 10);
			Archon.tinyFont.drawCenteredTextById(g, 104, 0, 100, screenWidth, 10);
			Archon.drawLeftSoftLabel(g, 7);
			Archon.drawRightSoftLabel(g, 8);
			return;
		}

		// Each of the screens 48, 24, 0 and 216 gets its own title id centred in the top strip.
		// Screen 120 draws its header and scrolling text instead.
		if (currentScreenId != 120) {
			screenWidth = Archon.screenWidth;
			if (currentScreenId == 48) {
				Archon.tinyFontCondensed.drawCenteredTextById(g, 46, -Archon.offsetX, 15, screenWidth, 24);
			} else if (currentScreenId == 24) {
				Archon.tinyFontCondensed.drawCenteredTextById(g, 47, -Archon.offsetX, 15, screenWidth, 24);
			} else if (currentScreenId == 0) {
				Archon.tinyFontCondensed.drawCenteredTextById(g, 48, -Archon.offsetX, 15, screenWidth, 24);
			} else if (currentScreenId == 216) {
				Archon.tinyFontCondensed.drawCenteredTextById(g, 54, -Archon.offsetX, 15, screenWidth, 24);
			}
			g.setClip(0, 0, screenWidth, screenHeight);
		} else {
			Archon.drawRightSoftLabel(g, 1);
			drawSummaryHeader(g);
			drawSummaryText(g);
		}

		if (currentScreenId == 72) {
			return;
		}

		// Screens with no buttons, such as help (96), return here, so no selection box is drawn on
		// them.
		int size = items.size();
		if (size == 0) {
			return;
		}

		for (int i = 0; i < size; i++) {
			MenuButton btn = (MenuButton) items.elementAt(i);
			btn.draw(g);
			g.setClip(0, 0, screenWidth, screenHeight);
		}

		// selectedIndex must be within items here, which setScreen and the navigation methods
		// keep.
		MenuButton selected = (MenuButton) items.elementAt(selectedIndex);

		// Selection box colour follows the side on these screens and sideChoice elsewhere. When
		// bright, it dims with animFrame: yellow drops from 200 to 140 at frame 3.
		if (currentScreenId == 24 || currentScreenId == 96) {
			if (BoardCanvas.playerSide == 0) {
				if (BoardCanvas.useBrightColor) {
					g.setColor(200 - 20 * animFrame, 200 - 20 * animFrame, 0);
				} else {
					g.setColor(200, 200, 0);
				}
			} else if (BoardCanvas.playerSide == 1) {
				if (BoardCanvas.useBrightColor) {
					g.setColor(230 - 23 * animFrame, 20 - 2 * animFrame, 230 - 23 * animFrame);
				} else {
					g.setColor(230, 20, 230); // purple
				}
			} else {
				if (BoardCanvas.useBrightColor) {
					// Third palette for any side value other than 0 or 1. Worked at animFrame 3:
					// 58, 112, 180.
					g.setColor(82 - 8 * animFrame, 157 - 15 * animFrame, 255 - 25 * animFrame);
				} else {
					g.setColor(82, 157, 255);
				}
			}
		} else if (Archon.sideChoice == 0) {
			if (BoardCanvas.useBrightColor) {
				g.setColor(200 - 20 * animFrame, 200 - 20 * animFrame, 0);
			} else {
				g.setColor(200, 200, 0);
			}
		} else if (Archon.sideChoice == 1) {
			if (BoardCanvas.useBrightColor) {
				g.setColor(230 - 23 * animFrame, 20 - 2 * animFrame, 230 - 23 * animFrame);
			} else {
				g.setColor(230, 20, 230); // purple
			}
		} else {
			if (BoardCanvas.useBrightColor) {
				g.setColor(82 - 8 * animFrame, 157 - 15 * animFrame, 255 - 25 * animFrame);
			} else {
				g.setColor(82, 157, 255); // blue
			}
		}
		// The rectangle lies one pixel outside the button on every side. drawRect with width w + 1
		// covers x - 1 to x + w.
		g.drawRect(selected.x - 1, selected.y - 1, selected.width + 1, selected.height + 1);

		// The main menu and both confirmation screens draw their own soft labels or none, so they
		// are excluded here.
		if (currentScreenId != 0 && currentScreenId != 999 && currentScreenId != 192 && currentScreenId != 240) {
			// The label is hidden on the exit row, matching handleSpellMenuKey, where SoftLeft does
			// nothing on the last row.
			if (currentScreenId == 24 && selectedIndex < items.size() - 1) {
				Archon.drawLeftSoftLabel(g, 3);
			}
			Archon.drawRightSoftLabel(g, 2);
		}
	}

	/**
	 * Widens the condensed font's spacing by 3 for the header and restores it at the end, so every
	 * path must reach that last line.
	 */
	private static void drawSummaryHeader(Graphics g) {
		Archon.tinyFontCondensed.charSpacing += 3;

		// A win or a loss decides which side's ending image is drawn and where. Texts 85 and 86
		// are the two outcome lines beneath text 82.
		if (BoardCanvas.playerWon && BoardCanvas.playerSide == 0) {
			Archon.drawEndingImage(g, 93, 17, 0);
			Archon.drawSprite(g, 6, 40, 84);
			Archon.tinyFontCondensed.drawCenteredTextById(g, 82, 17, 23, 65, 31);
			Archon.tinyFontCondensed.drawCenteredTextById(g, 85, 17, 42, 65, 31);
		} else if (BoardCanvas.playerWon && BoardCanvas.playerSide == 1) {
			Archon.drawEndingImage(g, 17, 17, 1);
			Archon.drawSprite(g, 7, 40, 84);
			Archon.tinyFontCondensed.drawCenteredTextById(g, 82, 93, 23, 65, 31);
			Archon.tinyFontCondensed.drawCenteredTextById(g, 85, 93, 42, 65, 31);
		} else if (BoardCanvas.playerLost && BoardCanvas.computerSide == 0) {
			Archon.drawEndingImage(g, 98, 17, 0);
			Archon.drawSprite(g, 6, 40, 84);
			Archon.tinyFontCondensed.drawCenteredTextById(g, 82, 20, 23, 65, 31);
			Archon.tinyFontCondensed.drawCenteredTextById(g, 86, 20, 42, 65, 31);
		} else if (BoardCanvas.playerLost && BoardCanvas.computerSide == 1) {
			Archon.drawEndingImage(g, 12, 17, 1);
			Archon.drawSprite(g, 7, 40, 84);
			Archon.tinyFontCondensed.drawCenteredTextById(g, 82, 90, 23, 65, 31);
			Archon.tinyFontCondensed.drawCenteredTextById(g, 86, 90, 42, 65, 31);
		} else if (BoardCanvas.battleSetupPending) {
			Archon.drawEndingImage(g, 58, 17, 2);
			Archon.tinyFontCondensed.drawCenteredTextById(g, 87, 0, 82, 182, 18);

			if ((BoardCanvas.playerSide == 0 && BoardCanvas.playerLeaderCol > -1
					&& BoardCanvas.playerLeaderRow > -1)
					|| (BoardCanvas.playerSide != 0 && BoardCanvas.computerLeaderCol > -1
							&& BoardCanvas.computerLeaderRow > -1)) {
				BoardCanvas.drawTile(g, 7, 25, 36, 13, 1);
			}

			if ((BoardCanvas.playerSide == 1 && BoardCanvas.playerLeaderCol > -1
					&& BoardCanvas.playerLeaderRow > -1)
					|| (BoardCanvas.playerSide != 1 && BoardCanvas.computerLeaderCol > -1
							&& BoardCanvas.computerLeaderRow > -1)) {
				BoardCanvas.drawTile(g, 17, screenWidth - 47, 36, 10, 1);
			}
		}

		Archon.tinyFontCondensed.charSpacing -= 3;
	}

	private static void wrapHelpBody(int pageIndex) {
		// The middle branch reads BoardCanvas.helpPage, not pageIndex, so callers must pass
		// BoardCanvas.helpPage. Every call here does. Values above 29 wrap nothing, so the previous help
		// text stays.
		if (pageIndex <= 19) {
			BoardCanvas.helpPiece = pageIndex;
			// Pages 0 to 19 also set helpPiece here, so drawScreen and this body agree on the
			// piece.
			Archon.tinyFont.wrapTextById(StringTable.typeHelpIds[pageIndex], wrapWidth);
			return;
		} else if (BoardCanvas.helpPage <= 25) {
			// Same formula drawScreen uses. Worked: page 23 gives spell index 3.
			lastSelectedIndex = BoardCanvas.helpPage - 19 - 1;
			Archon.tinyFont.wrapTextById(StringTable.spellHelpIds[lastSelectedIndex], wrapWidth);
			return;
		} else {
			switch (pageIndex) {
			case 26:
				Archon.tinyFont.wrapTextById(196, wrapWidth);
				return;
			case 27:
				Archon.tinyFont.wrapTextById(53, wrapWidth);
				return;
			case 28:
				Archon.tinyFont.wrapTextById(198, wrapWidth);
				return;
			case 29:
				Archon.tinyFont.wrapTextById(200, wrapWidth);
				return;
			}
		}
	}

	static void setScreen(int newScreen) {
		// setScreen does nothing until initButtons has created startGameButton, which is why
		// initButtons calls setScreen(0) last.
		if (null == startGameButton) {
			return;
		}

		// Every real change clears the revive picker, so it never stays open across screens.
		Archon.redrawBackground = true;
		revivePickerOpen = false;
		revivePickIndex = 0;
		// This is written before the 999 check. The 999 path overwrites it again when no game
		// resumes.
		previousScreenId = currentScreenId;
		currentScreenId = newScreen;

		// 999 is not a screen. When a game is active, it resumes the game, also from the main
		// menu. Otherwise it undoes the switch: currentScreenId returns to the screen
		// just left and previousScreenId becomes 999, which case 0 checks for.
		if (newScreen == 999) {
			if (Archon.boardResumable) {
				Archon.resumeGame();
				return;
			} else {
				currentScreenId = previousScreenId;
				previousScreenId = 999;
				return;
			}
		}

		// Only real screen changes flip the sprite and reset the rows. The 999 path returns above
		// and keeps both.
		flipped = !flipped;
		items.removeAllElements();
		selectedIndex = 0;

		switch (newScreen) {
		case 0:
			items.addElement(continueButton);
			items.addElement(newGameButton);
			items.addElement(helpButton);
			items.addElement(settingsButton);
			items.addElement(exitButton);
			// Coming back from options puts the cursor on the new-game row.
			if (previousScreenId == 48) {
				selectedIndex = indexOfItem(newGameButton);
			}
			// Leaving the credits or the summary restarts track 0 after 600. After a 999 that did
			// not resume, nextMusicId is set to 0.
			if (previousScreenId == 72 || previousScreenId == 120) {
				Archon.scheduleMusic(0, 600, true);
			} else if (previousScreenId == 999) {
				Archon.nextMusicId = 0;
			}
			break;

		case 24:
			// Counts every opening of the spell list, including returns from help.
			BoardCanvas.spellListOpenCount++;
			// Order fixes the row indices handleSpellMenuKey relies on. The rows form two columns:
			// summon alone, imprison/heal, teleport/exchange, revive/shift time, then exit.
			items.addElement(summonButton);
			items.addElement(imprisonButton);
			items.addElement(healButton);
			items.addElement(teleportButton);
			items.addElement(exchangeButton);
			items.addElement(reviveButton);
			items.addElement(shiftTimeButton);
			items.addElement(spellCancelButton);
			if (previousScreenId != 96) {
				selectedIndex = 0;
				lastSelectedIndex = 0;
			} else {
				selectedIndex = lastSelectedIndex;
			}
			break;

		case 48:
			items.addElement(sideButton);
			items.addElement(firstMoveButton);
			items.addElement(difficultyButton);
			// Index 1 shows text 24 on the start button each time the options screen opens.
			startGameButton.setIndex(1);
			items.addElement(startGameButton);
			if (Archon.sideChoice == 2) {
				randomizeQuestionMarks();
			}
			// The options screen opens with the start row selected.
			selectedIndex = indexOfItem(startGameButton);
			break;

		case 72:
			// Credits always start from the bottom edge with the end flag cleared, and play track
			// 2.
			creditsScroll = 0;
			creditsFinished = false;
			Archon.scheduleMusic(2, 0, true);
			break;

		case 96:
			// Help has no rows, so only the body for the current helpPage is prepared here.
			wrapHelpBody(BoardCanvas.helpPage);
			break;

		case 120:
			creditsScroll = 0;
			creditsFinished = false;
			// The summary reads text 78, 79 or 80 (won, lost or neither), then the move count,
			// text 81 and the comment chosen by buildSummaryComment.
			String moveStr = "" + BoardCanvas.moveCount;
			int saveWidth = screenWidth;
			screenWidth = 176;
			if (BoardCanvas.playerWon) {
				// Wrapped at width 146 (176 - 30). wrap's return value becomes the scroll end used
				// by drawSummaryText.
				summaryTextHeight = Archon.tinyFont.wrapText(StringTable.getString(78) + moveStr + StringTable.getString(81) + buildSummaryComment(), screenWidth - 30);
			} else if (BoardCanvas.playerLost) {
				summaryTextHeight = Archon.tinyFont.wrapText(StringTable.getString(79) + moveStr + StringTable.getString(81) + buildSummaryComment(), screenWidth - 30);
			} else {
				summaryTextHeight = Archon.tinyFont.wrapText(StringTable.getString(80) + moveStr + StringTable.getString(81) + buildSummaryComment(), screenWidth - 30);
			}
			screenWidth = saveWidth;
			// Music is scheduled after 1500, while the summary text starts scrolling straight
			// away.
			Archon.scheduleMusic(2, 1500, true);
			break;

		case 216:
			items.addElement(languageButton);
			items.addElement(creditsButton);
			items.addElement(soundButton);
			// Re-reads the language in case it changed elsewhere, and puts the cursor on the
			// language row.
			languageButton.setIndex(StringTable.language);
			selectedIndex = indexOfItem(languageButton);
			break;
		}

		// Disabled flags must be current before the skip loop below, or a stale flag could let a
		// disabled spell row be selected.
		updateButtonStates();

		if (items.size() != 0) {
			// At least one entry must be enabled. selectNext gives up after one lap, but
			// this loop would call it again.
			while (((MenuButton) items.elementAt(selectedIndex)).disabled) {
				selectNext();
			}
		}
	}

	private static String buildSummaryComment() {
		int resultRow;
		if (BoardCanvas.playerWon) {
			resultRow = BoardCanvas.playerSide;
		} else if (BoardCanvas.playerLost) {
			resultRow = BoardCanvas.computerSide;
		} else {
			resultRow = 2;
		}
		// Rows: the winning side, playerSide when the player won and computerSide when the player lost, otherwise
		// 2. Worked: won on side 1, style 2 reads summaryCommentIds[1][1][2] = 219. playerSide must
		// be 0 or 1 and difficultyChoice 0 to 2.
		return StringTable.getString(summaryCommentIds[resultRow][BoardCanvas.playerSide][Archon.difficultyChoice]);
	}

	/**
	 * The text scrolls inside a band 61 pixels tall, from y 102 to 163 and 156 pixels wide at x 9,
	 * using the shared creditsScroll.
	 */
	private static void drawSummaryText(Graphics g) {
		screenWidth = 176;
		int scrollBottom;
		int yPos = (scrollBottom = 163) - creditsScroll;
		g.setClip(9, scrollBottom - 61, screenWidth - 20, 61);
		// BitmapFont keeps its own clip, which must match the Graphics clip and be reset
		// afterwards, as done below.
		BitmapFont.setClipRect(9, scrollBottom - 61, screenWidth - 20, 61);

		// The summary text starts at y 163 and scrolls up one pixel per tick. Worked:
		// summaryTextHeight 200 ends it once yPos is below -118, at creditsScroll 282.
		if (yPos < -(summaryTextHeight - (scrollBottom - 61) + 20)) {
			creditsFinished = true;
		}

		Archon.tinyFont.drawWrappedLines(g, 17, yPos, true);
		g.setClip(0, 0, screenWidth, screenHeight);
		BitmapFont.setClipRect(0, 0, Archon.screenWidth, Archon.screenHeight);
		screenWidth = Archon.screenWidth;
	}

	/**
	 * Credits lines are 10 pixels apart with 20-pixel gaps between groups, starting 10 below 163 -
	 * creditsScroll and clipped to the area from y 45 to 163.
	 */
	private static void drawCredits(Graphics g) {
		screenWidth = 176;
		int scrollBottom;
		int yPos = (scrollBottom = 163) - creditsScroll;

		Archon.drawSeparator(g, 40);
		g.setClip(10, 45, screenWidth - 20, 118);
		BitmapFont.setClipRect(10, 45, screenWidth - 20, 118);
		// The extra spacing applies to the tiny-font lines only and is removed before the closing
		// sprite.
		Archon.tinyFont.charSpacing++;

		Archon.smallFont.drawCenteredString(g, appTitle, 0, yPos += 10, screenWidth, 0);
		yPos += 20;
		Archon.smallFont.drawCenteredString(g, "Developed by:", 0, yPos += 10, screenWidth, 0);
		Archon.tinyFont.drawCenteredString(g, "Example Studio", 0, yPos += 10, screenWidth, 0);
		yPos += 20;
		Archon.smallFont.drawCenteredString(g, "Published by:", 0, yPos += 10, screenWidth, 0);
		Archon.tinyFont.drawCenteredString(g, "Sample Publisher", 0, yPos += 10, screenWidth, 0);
		yPos += 20;
		Archon.smallFont.drawCenteredString(g, "Contact:", 0, yPos += 10, screenWidth, 0);
		Archon.tinyFont.drawCenteredString(g, "contact@publisher.example", 0, yPos += 10, screenWidth, 0);
		yPos += 20;
		Archon.smallFont.drawCenteredString(g, "More information at:", 0, yPos += 10, screenWidth, 0);
		Archon.tinyFont.drawCenteredString(g, "www.studio.example", 0, yPos += 10, screenWidth, 0);
		Archon.tinyFont.drawCenteredString(g, "www.publisher.example", 0, yPos += 10, screenWidth, 0);
		yPos += 20;
		Archon.smallFont.drawCenteredTextById(g, 88, 0, yPos += 10, screenWidth, 0);
		Archon.tinyFont.drawCenteredString(g, "Alex Rowan", 0, yPos += 10, screenWidth, 0);
		Archon.tinyFont.drawCenteredString(g, "Blake Carter", 0, yPos += 10, screenWidth, 0);
		yPos += 20;
		Archon.smallFont.drawCenteredTextById(g, 89, 0, yPos += 10, screenWidth, 0);
		Archon.tinyFont.drawCenteredString(g, "Casey Dunmore", 0, yPos += 10, screenWidth, 0);
		Archon.tinyFont.drawCenteredString(g, "Dana Ellison", 0, yPos += 10, screenWidth, 0);
		yPos += 20;
		Archon.smallFont.drawCenteredTextById(g, 90, 0, yPos += 10, screenWidth, 0);
		Archon.tinyFont.drawCenteredString(g, "Eli Fairbanks", 0, yPos += 10, screenWidth, 0);
		yPos += 20;
		Archon.smallFont.drawCenteredTextById(g, 91, 0, yPos += 10, screenWidth, 0);
		Archon.tinyFont.drawCenteredString(g, "Frankie Gale", 0, yPos += 10, screenWidth, 0);
		Archon.tinyFont.drawCenteredString(g, "Glen Hartley", 0, yPos += 10, screenWidth, 0);
		Archon.tinyFont.drawCenteredString(g, "Harper Ives", 0, yPos += 10, screenWidth, 0);
		Archon.tinyFont.drawCenteredString(g, "Indy Jarvis", 0, yPos += 10, screenWidth, 0);
		Archon.tinyFont.drawCenteredString(g, "Eli Fairbanks", 0, yPos += 10, screenWidth, 0);
		Archon.tinyFont.drawCenteredString(g, "Jamie Kendrick", 0, yPos += 10, screenWidth, 0);
		Archon.tinyFont.drawCenteredString(g, "Blake Carter", 0, yPos += 10, screenWidth, 0);
		Archon.tinyFont.drawCenteredString(g, "Kelly Lark", 0, yPos += 10, screenWidth, 0);
		yPos += 20;
		Archon.smallFont.drawCenteredTextById(g, 92, 0, yPos += 10, screenWidth, 0);
		Archon.tinyFont.drawCenteredString(g, "Logan Mercer", 0, yPos += 10, screenWidth, 0);
		yPos += 20;
		Archon.smallFont.drawCenteredTextById(g, 93, 0, yPos += 10, screenWidth, 0);
		Archon.tinyFont.drawCenteredString(g, "Morgan Nash", 0, yPos += 10, screenWidth, 0);
		Archon.tinyFont.drawCenteredString(g, "Noel Osgood", 0, yPos += 10, screenWidth, 0);
		Archon.tinyFont.drawCenteredString(g, "Parker Quinn", 0, yPos += 10, screenWidth, 0);
		Archon.tinyFont.drawCenteredString(g, "Quincy Reed", 0, yPos += 10, screenWidth, 0);
		Archon.tinyFont.drawCenteredString(g, "Kelly Lark", 0, yPos += 10, screenWidth, 0);
		Archon.tinyFont.drawCenteredString(g, "Riley Stone", 0, yPos += 10, screenWidth, 0);
		yPos += 20;
		Archon.smallFont.drawCenteredTextById(g, 94, 0, yPos += 10, screenWidth, 0);
		Archon.tinyFont.drawCenteredString(g, "Sam Thornton", 0, yPos += 10, screenWidth, 0);
		Archon.tinyFont.drawCenteredString(g, "Taylor Upton", 0, yPos += 10, screenWidth, 0);
		Archon.tinyFont.drawCenteredString(g, "Val Whitby", 0, yPos += 10, screenWidth, 0);
		Archon.tinyFont.drawCenteredString(g, "Wren Yardley", 0, yPos += 10, screenWidth, 0);
		yPos += 40;
		Archon.tinyFont.drawCenteredString(g, "2007 \u00a9 Example Studio", 0, yPos += 10, screenWidth, 0);
		Archon.tinyFont.drawCenteredString(g, "www.studio.example", 0, yPos += 10, screenWidth, 0);
		Archon.tinyFont.charSpacing--;
		Archon.drawClippedSprite(g, 17, 12, yPos += 30, 0, 45, screenWidth, 118);

		// The final yPos adds up to 927 - creditsScroll, so the credits end once it is below 148,
		// at creditsScroll 780. At 10 pixels a second that takes about 78 seconds.
		if ((yPos += 44) < 148) {
			creditsFinished = true;
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		BitmapFont.setClipRect(0, 0, Archon.screenWidth, Archon.screenHeight);
		screenWidth = Archon.screenWidth;
	}

	/**
	 * Draws eight piece tiles in a diamond layout: columns at x 117 and 135, with single tiles at
	 * x 126 for the top and bottom rows. Side 0 uses style 5 and side 1 uses style 2.
	 */
	private static void drawOptionIcons(Graphics g) {
		int tileType = animFrame;
		int x = 0;
		if (Archon.sideChoice == 0) {
			BoardCanvas.drawTile(g, 7, 126, 45, 5, tileType);
			BoardCanvas.drawTile(g, 1, 117, 63, 5, tileType);
			BoardCanvas.drawTile(g, 4, 135, 63, 5, tileType);
			BoardCanvas.drawTile(g, 2, 117, 81, 5, tileType);
			BoardCanvas.drawTile(g, 6, 135, 81, 5, tileType);
			BoardCanvas.drawTile(g, 0, 117, 99, 5, tileType);
			BoardCanvas.drawTile(g, 3, 135, 99, 5, tileType);
			BoardCanvas.drawTile(g, 5, 126, 117, 5, tileType);
		} else if (Archon.sideChoice == 1) {
			BoardCanvas.drawTile(g, 17, 126, 45, 2, tileType);
			BoardCanvas.drawTile(g, 12, 117, 63, 2, tileType);
			BoardCanvas.drawTile(g, 16, 135, 63, 2, tileType);
			BoardCanvas.drawTile(g, 11, 117, 81, 2, tileType);
			BoardCanvas.drawTile(g, 15, 135, 81, 2, tileType);
			BoardCanvas.drawTile(g, 14, 117, 99, 2, tileType);
			BoardCanvas.drawTile(g, 10, 135, 99, 2, tileType);
			BoardCanvas.drawTile(g, 13, 126, 117, 2, tileType);
		} else if (sideButton.index == 2) {
			for (int i = 0; i < questionMarkX.length; i++) {
				Archon.tinyFont.drawString(g, "?", questionMarkX[i], questionMarkY[i]);
			}
		}
	}

	// ==========================================
	// Input Handling
	// ==========================================

	protected final void handleKey(int key) {

		// On both splash screens, Fire or either soft key skips ahead. From -3 the key goes to -1
		// and starts the timer and the music, as update would.
		if (Archon.currentScreen == -3) {
			if (key == Archon.keySoftRight || key == Archon.keySoftLeft || key == Archon.keyFire) {
				splashStartTime = System.currentTimeMillis();
				Archon.setScreen(-1);
				Archon.scheduleMusic(0, 0, true);
				Archon.gameScreen.repaintNow();
				return;
			}
		} else if (Archon.currentScreen == -1) {
			if (key == Archon.keySoftRight || key == Archon.keySoftLeft || key == Archon.keyFire) {
				Archon.setScreen(0);
				Archon.gameScreen.repaintNow();
				return;
			}
		} else {
			// The credits only respond to SoftRight, which goes back to settings.
			if (currentScreenId == 72) {
				if (key == Archon.keySoftRight) {
					setScreen(216);
					Archon.gameScreen.repaintNow();
				}
				return;
			} else if (currentScreenId == 24) {
				handleSpellMenuKey(key);
				return;
			} else if (currentScreenId == 120) {
				if (key == Archon.keySoftRight) {
					// Leaving the summary resets and saves the game and clears gameInProgress, which
					// makes the first main-menu row selectable again.
					Archon.gameScreen.resetBoard();
					Archon.gameScreen.saveGame();
					Archon.gameInProgress = false;
					setScreen(0);
					Archon.gameScreen.repaintNow();
				}
				return;
			} else if (currentScreenId == 192) {
				// SoftLeft pauses and then asks the platform to destroy the MIDlet. Nothing else
				// on this screen runs afterwards.
				if (key == Archon.keySoftLeft) {
					Archon.paused = true;
					((MIDlet) mainApp).notifyDestroyed();
					return;
				} else if (key == Archon.keySoftRight) {
					setScreen(0);
					Archon.gameScreen.repaintNow();
					return;
				}
			} else if (currentScreenId == 240) {
				if (key == Archon.keySoftLeft) {
					setScreen(48);
					Archon.gameScreen.repaintNow();
					return;
				} else if (key == Archon.keySoftRight) {
					setScreen(0);
					Archon.gameScreen.repaintNow();
					return;
				}
			}
		}

		// The screens that have no handler of their own, and keys that 192 and 240 leave
		// unhandled, use these common moves.
		if (key == Archon.keyDown) {
			selectNext();
		} else if (key == Archon.keyUp) {
			selectPrevious();
		} else if (key == Archon.keySoftRight) {
			// SoftRight on the main menu is the 999 command, which resumes a resumable game and
			// otherwise leaves the menu as it is.
			if (currentScreenId == 0) {
				setScreen(999);
			} else if (currentScreenId == 48) {
				setScreen(0);
			} else if (currentScreenId == 216) {
				setScreen(0);
			} else {
				// For any other screen SoftRight goes back to previousScreenId. Worked: help
				// opened from the spell list returns to 24.
				setScreen(previousScreenId);
			}
		} else if (key == Archon.keyFire || key == Archon.keySoftLeft) {
			switch (currentScreenId) {
			case 0:
				activateMenuItem();
				break;
			case 48:
				activateOption();
				break;
			case 216:
				activateSettingsItem();
				break;
			}
		} else if (key == Archon.keyLeft) {
			if (currentScreenId == 96) {
				// Left steps back and wraps from 0 to 29, landing on 7 instead of 8 and on 17
				// instead of 18. Worked: from 9, Left gives 7.
				if (BoardCanvas.helpPage > 0) {
					BoardCanvas.helpPage--;
				} else {
					BoardCanvas.helpPage = 29;
				}
				if (BoardCanvas.helpPage == 8) {
					BoardCanvas.helpPage = 7;
				}
				if (BoardCanvas.helpPage == 18) {
					BoardCanvas.helpPage = 17;
				}
				wrapHelpBody(BoardCanvas.helpPage);
			} else if (currentScreenId == 48 && selectedIndex == 3) {
				selectedIndex--;
			}
		} else if (key == Archon.keyRight) {
			if (currentScreenId == 96) {
				// Right wraps from 29 to 0 and jumps over 8 and 18 to 9 and 19, so pages 8 and 18
				// are never shown.
				if (BoardCanvas.helpPage <= 28) {
					BoardCanvas.helpPage++;
				} else {
					BoardCanvas.helpPage = 0;
				}
				if (BoardCanvas.helpPage == 8) {
					BoardCanvas.helpPage = 9;
				}
				if (BoardCanvas.helpPage == 18) {
					BoardCanvas.helpPage = 19;
				}
				wrapHelpBody(BoardCanvas.helpPage);
			} else if (currentScreenId == 48) {
				selectedIndex = indexOfItem(startGameButton);
			}
		}

		// Repaints after every key that reaches here, even when nothing changed.
		Archon.gameScreen.repaintNow();
	}

	private static void activateMenuItem() {
		// The cases follow the order setScreen(0) adds rows: continue, new game, help, settings,
		// exit.
		switch (selectedIndex) {
		case 0:
			Archon.resumeGame();
			break;
		case 1:
			if (Archon.gameInProgress) {
				// While gameInProgress is set, options goes through confirmation screen 240, whose
				// SoftLeft then opens 48.
				setScreen(240);
				break;
			} else {
				setScreen(48);
				break;
			}
		case 2:
			// Help from the main menu opens on page 26, the first fixed text page.
			BoardCanvas.helpPage = 26;
			setScreen(96);
			break;
		case 3:
			setScreen(216);
			break;
		case 4:
			setScreen(192);
			break;
		}
	}

	private static void activateSettingsItem() {
		switch (selectedIndex) {
		case 0:
			// Loads the next language, reads the resulting index back into the button and saves
			// it.
			StringTable.loadLanguage(StringTable.language + 1);
			languageButton.setIndex(StringTable.language);
			Archon.gameScreen.saveGame();
			break;
		case 1:
			setScreen(72);
			break;
		case 2:
			// Both the button index and soundMuted flip here, which keeps the 0 = muted pairing
			// that updateButtonStates applies.
			soundButton.advance();
			Archon.soundMuted = !Archon.soundMuted;
			Archon.gameScreen.saveGame();
			if (!Archon.soundMuted) {
				Archon.syncMusicId();
				Archon.playTrack(0);
			} else {
				Archon.stopMusic();
				Archon.releaseMusic();
			}
			flipped = !flipped;
			break;
		case 3:
			setScreen(0);
			break;
		}
	}

	private static void handleSpellMenuKey(int key) {
		// rowStep collects an up, down, left or right move, which is applied at the end unless a
		// branch has already set selectedIndex or returned.
		MenuButton selectedItem = (MenuButton) items.elementAt(selectedIndex);
		int rowStep = 0;

		if (key == Archon.keyDown) {
			if (revivePickerOpen) {
				revivePickerOpen = false;
			}
			if (selectedItem == summonButton || selectedItem == shiftTimeButton) {
				rowStep = 1;
			} else if (selectedItem == spellCancelButton) {
				selectedIndex = 0;
			} else {
				rowStep = 2;
			}
		} else if (key == Archon.keyUp) {
			if (revivePickerOpen) {
				revivePickerOpen = false;
			}
			if (selectedItem == summonButton) {
				// Up from summon wraps to the exit row 7.
				selectedIndex = 7;
			} else if (selectedItem == spellCancelButton || selectedItem == imprisonButton) {
				rowStep = -1;
			} else {
				rowStep = -2;
			}
		} else if (key == Archon.keyLeft) {
			if (!revivePickerOpen) {
				// Left moves from the right column (heal 2, exchange 4, shift time 6) and from
				// exit 7 to the previous index. Right moves from the left column rows 1, 3 and 5.
				if (selectedIndex == 2 || selectedIndex == 4 || selectedIndex == 6 || selectedIndex == 7) {
					rowStep = -1;
				}
			} else if (revivePickIndex <= 0) {
				// Wrapping left starts at the last entry and steps back past entries holding 20,
				// which mark empty slots.
				revivePickIndex = BoardCanvas.capturedPieces.length - 1;
				while (BoardCanvas.capturedPieces[revivePickIndex] == 20) {
					revivePickIndex--;
				}
			} else {
				// Steps left at least once and keeps going while the entry is 20.
				do {
					revivePickIndex--;
				} while (BoardCanvas.capturedPieces[revivePickIndex] == 20);
			}
		} else if (key == Archon.keyRight) {
			if (!revivePickerOpen) {
				if (selectedIndex == 1 || selectedIndex == 3 || selectedIndex == 5) {
					rowStep = 1;
				}
			} else if (revivePickIndex >= BoardCanvas.capturedPieces.length - 1) {
				// Wrapping right starts at 0 and steps forward past any leading 20 entries.
				revivePickIndex = 0;
				while (BoardCanvas.capturedPieces[revivePickIndex] == 20) {
					revivePickIndex++;
				}
			} else {
				// Moving right onto an entry holding 20 returns the pick to index 0.
				revivePickIndex++;
				if (BoardCanvas.capturedPieces[revivePickIndex] == 20) {
					revivePickIndex = 0;
				}
			}
		} else if (key == Archon.keyFire) {
			if (revivePickerOpen) {
				// The picked piece goes to BoardCanvas.playerRevivePiece and slot 5 is sent, the same slot updateButtonStates
				// reads for the hint row.
				BoardCanvas.playerRevivePiece = BoardCanvas.capturedPieces[revivePickIndex];
				BoardCanvas.chosenSpell = 5;
				BoardCanvas.choosingSpell = true;
				setScreen(999);
				BoardCanvas.choosingSpell = false;
				Archon.gameScreen.castSpell();
				return;
			}

			// The exit row closes the menu without choosing a spell and hands control back to the
			// board.
			if ((MenuButton) items.elementAt(selectedIndex) == spellCancelButton) {
				BoardCanvas.choosingSpell = false;
				BoardCanvas.boardActive = true;
				BoardCanvas.pieceHeld = false;
				setScreen(999);
				return;
			} else if (!((MenuButton) items.elementAt(selectedIndex)).disabled) {
				BoardCanvas.chosenSpell = 20;
				// Each row stores the counter slot that updateButtonStates reads for its toggle (summon
				// 6, imprison 0, heal 1, teleport 2, exchange 4, shift time 3). The preset 20 means nothing was
				// chosen, so no action is sent below.
				switch (selectedIndex) {
				case 0:
					BoardCanvas.chosenSpell = 6;
					break;
				case 1:
					BoardCanvas.chosenSpell = 0;
					break;
				case 2:
					BoardCanvas.chosenSpell = 1;
					break;
				case 3:
					BoardCanvas.chosenSpell = 2;
					break;
				case 4:
					BoardCanvas.chosenSpell = 4;
					break;
				case 5:
					// With playerRevivePiece set, the hint row switches between the rows and the
					// captured-piece picker. Without it, the menu closes and shows text 143.
					if (BoardCanvas.playerRevivePiece != 20) {
						revivePickerOpen = !revivePickerOpen;
					} else {
						BoardCanvas.helpOpen = false;
						BoardCanvas.choosingSpell = false;
						BoardCanvas.boardActive = true;
						BoardCanvas.pieceHeld = false;
						BoardCanvas.showTextById(143);
						setScreen(999);
					}
					break;
				case 6:
					BoardCanvas.chosenSpell = 3;
					break;
				}

				if (BoardCanvas.chosenSpell != 20) {
					// BoardCanvas.choosingSpell is true only while setScreen(999) runs, so only code reached
					// from Archon.resumeGame sees it set.
					BoardCanvas.choosingSpell = true;
					setScreen(999);
					BoardCanvas.choosingSpell = false;
					Archon.gameScreen.castSpell();
					return;
				}
			}
		} else if (key == Archon.keySoftRight) {
			// SoftRight closes the spell list the same way as the exit row and also clears
			// helpOpen.
			BoardCanvas.helpOpen = false;
			BoardCanvas.choosingSpell = false;
			BoardCanvas.boardActive = true;
			BoardCanvas.pieceHeld = false;
			setScreen(999);
			return;
		} else if (key == Archon.keySoftLeft) {
			// SoftLeft opens help at page 20, the first spell page, from any row except exit,
			// matching the label that drawScreen hides there.
			if (selectedIndex < items.size() - 1) {
				BoardCanvas.pieceHeld = false;
				BoardCanvas.helpPage = 20;
				setScreen(96);
				return;
			} else {
				return;
			}
		}

		// Applies the row move chosen above. Worked on the eight rows (0 summon, 1 imprison, 2 heal,
		// 3 teleport, 4 exchange, 5 revive, 6 shift time, 7 exit): Down from 0 gives 1, from 6 gives 7, from 7
		// gives 0, from the rest +2. Up from 0 gives 7, from 1 or 7 gives -1, from the rest -2.
		if (rowStep != 0) {
			selectedIndex += rowStep;
		}

		// Remembers every row but exit, so returning from help lands on a spell row.
		if (selectedIndex != 7) {
			lastSelectedIndex = selectedIndex;
		}

		Archon.gameScreen.repaintNow();
	}

	private static void activateOption() {
		switch (selectedIndex) {
		case 0:
			// Each option row advances its button and copies the new index into the matching
			// Archon choice that new games read.
			sideButton.advance();
			Archon.sideChoice = sideButton.index;
			flipped = !flipped;
			// Marks are made when the random side (index 2) is chosen and dropped otherwise, so
			// drawOptionIcons only reads them when they exist.
			if (sideButton.index == 2) {
				randomizeQuestionMarks();
			} else {
				questionMarkX = null;
				questionMarkY = null;
			}
			break;
		case 1:
			firstMoveButton.advance();
			Archon.firstMoveChoice = firstMoveButton.index;
			flipped = !flipped;
			break;
		case 2:
			difficultyButton.advance();
			Archon.difficultyChoice = difficultyButton.index;
			flipped = !flipped;
			break;
		// Fire on the back row calls beginNewGame rather than leaving; SoftRight leaves.
		case 3:
			Archon.beginNewGame();
			break;
		}
	}

	private static void selectPrevious() {
		if (items.size() == 0) {
			return;
		}
		int attempts = 0;
		while (true) {
			// Moves up and wraps from 0 to the last row. Worked on five rows: 0 becomes 4.
			if (selectedIndex > 0) {
				selectedIndex--;
			} else {
				selectedIndex = items.size() - 1;
			}
			attempts++;
			// attempts bounds the search to one lap. If every entry is disabled, the selection
			// ends on a disabled one.
			if (((MenuButton) items.elementAt(selectedIndex)).disabled && attempts <= items.size()) {
				continue;
			}
			return;
		}
	}

	private static void selectNext() {
		if (items.size() == 0) {
			return;
		}
		int attempts = 0;
		while (true) {
			// Moves down and wraps from the last row to 0, skipping disabled rows for at most one
			// lap, like selectPrevious.
			if (selectedIndex < items.size() - 1) {
				selectedIndex++;
			} else {
				selectedIndex = 0;
			}
			attempts++;
			if (((MenuButton) items.elementAt(selectedIndex)).disabled && attempts <= items.size()) {
				continue;
			}
			break;
		}
		// On the spell list this keeps the row to restore after help in step with keyboard moves.
		if (currentScreenId == 24) {
			lastSelectedIndex = selectedIndex;
		}
	}

	private static int indexOfItem(MenuButton target) {
		// indexOf returns -1 when the button is not in items, which becomes row 0.
		return Math.max(0, items.indexOf(target));
	}

	private static void randomizeQuestionMarks() {
		// Draws 4 or 5 marks. x is 132 + (0 to 19), so 132 to 151, and y is 43 + (0 to 84), so 43
		// to 127.
		int count = 4 + Math.abs(BoardCanvas.random.nextInt()) % 2;
		questionMarkX = new int[count];
		questionMarkY = new int[count];

		for (int i = 0; i < count; i++) {
			questionMarkX[i] = 132 + Math.abs(BoardCanvas.random.nextInt()) % 20;
			questionMarkY[i] = 43 + Math.abs(BoardCanvas.random.nextInt()) % 85;
		}
	}
}
