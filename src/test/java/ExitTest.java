import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 14: the exit prompt 192. Its SoftLeft ends the MIDlet, so this class holds a single test. */
public class ExitTest extends MenuHost {

    @Test
    public void softRightReturnsToTheMenuAndSoftLeftEndsTheMidlet() throws Exception {
        toMainMenu();
        choose(MenuScreen.exitButton);
        assertEquals(192, MenuScreen.currentScreenId);
        press(SOFT_RIGHT);
        assertEquals(0, MenuScreen.currentScreenId);

        choose(MenuScreen.exitButton);
        assertEquals(192, MenuScreen.currentScreenId);
        final Archon midlet = StringTable.app;
        assertNotNull(MIDletBridge.getMIDletContext(midlet));
        // The host drops the MIDlet's display with this key, so press would wait in vain for it.
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(SOFT_LEFT);
        display.keyReleased(SOFT_LEFT);
        // notifyDestroyed: the host destroys the MIDlet and drops it; the test JVM lives on.
        waitFor("the host to end the MIDlet", 5000, () -> MIDletBridge.getMIDletContext(midlet) == null);
        // The game thread stops drawing the menus.
        assertTrue(Archon.paused);
    }
}
