import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 1 by keys: a key ends the second logo and the splash at once, without their time running out. */
public class StartUpKeyTest extends GameHost {

    @Test
    public void keysLeaveTheSecondLogoAndTheSplash() throws Exception {
        launch();
        waitFor("the first logo", 20000, () -> Archon.currentScreen == -2);
        waitFor("the second logo", 20000, () -> Archon.currentScreen == -3);
        long shown = System.currentTimeMillis();
        press(FIRE);
        assertEquals(-1, Archon.currentScreen);
        press(SOFT_RIGHT);
        // By time the logo stays 2 s and the splash 4 s more; an empty record store opens the settings.
        assertEquals(0, Archon.currentScreen);
        assertEquals(216, MenuScreen.currentScreenId);
        assertTrue(System.currentTimeMillis() - shown < 2000);
    }
}
