import static org.junit.Assert.assertEquals;

/** Ways through the menus that several menu tests take, each by the keys a player presses. */
abstract class MenuHost extends GameHost {

    /** Goes back to the main menu 0: from the board by its SoftRight, from the other menus by theirs. */
    static void toMainMenu() throws Exception {
        startGame();
        if (Archon.currentScreen == 1) {
            leaveBoard();
        }
        for (int i = 0; i < 4 && MenuScreen.currentScreenId != 0; i++) {
            press(SOFT_RIGHT);
        }
        assertEquals(0, MenuScreen.currentScreenId);
    }

    /** Moves the selection down to a row of the current menu and presses Fire on it. */
    static void choose(MenuButton row) throws Exception {
        for (int i = 0; i < MenuScreen.items.size() && MenuScreen.items.elementAt(MenuScreen.selectedIndex) != row; i++) {
            press(DOWN);
        }
        assertEquals(row, MenuScreen.items.elementAt(MenuScreen.selectedIndex));
        press(FIRE);
    }

    /** Opens the new-game options 48 from the main menu, through the prompt 240 when a game is saved. */
    static void openOptions() throws Exception {
        toMainMenu();
        choose(MenuScreen.newGameButton);
        if (MenuScreen.currentScreenId == 240) {
            press(SOFT_LEFT);
        }
        assertEquals(48, MenuScreen.currentScreenId);
    }

    /** Leaves the board for the main menu by SoftRight once the board takes keys; the game is saved. */
    static void leaveBoard() throws Exception {
        for (int i = 0; i < 3 && Archon.currentScreen == 1; i++) {
            // The first key during the layout (state 445) only ends the layout.
            waitFor("the board to take keys", 30000, () -> !BoardCanvas.moveAnimating
                    && (BoardCanvas.actionState == 20 || BoardCanvas.actionState == BoardCanvas.ACTION_LAYOUT));
            press(SOFT_RIGHT);
        }
        waitFor("the main menu", 5000, () -> Archon.currentScreen == 0 && MenuScreen.currentScreenId == 0);
    }

    /** Starts a game with the options as they stand and leaves it for the main menu, which saves it. */
    static void playAndLeaveAGame() throws Exception {
        openOptions();
        press(FIRE);
        waitFor("the board", 5000, () -> Archon.currentScreen == 1);
        leaveBoard();
    }

    /** Counts the pixels of one colour (0xRRGGBB) in a rectangle of the frame the game last drew for the screen. */
    static int pixels(int rgb, int x, int y, int width, int height) {
        int[] frame = new int[width * height];
        BoardCanvas.offscreenImage.getRGB(frame, 0, width, x, y, width, height);
        int count = 0;
        for (int i = 0; i < frame.length; i++) {
            if ((frame[i] & 0xFFFFFF) == rgb) {
                count++;
            }
        }
        return count;
    }
}
