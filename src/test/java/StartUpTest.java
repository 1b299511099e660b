import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class StartUpTest extends GameHost {

    @Test
    public void firstStartShowsLogosSplashThenSettings() throws Exception {
        startGame();
        // An empty record store holds no save: the settings screen opens first, to pick a language.
        assertEquals(0, Archon.currentScreen);
        assertEquals(216, MenuScreen.currentScreenId);
        assertNotNull(StringTable.getString(1));
    }
}
