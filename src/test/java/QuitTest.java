/*
 * Checks the quit entry of the main menu: pressing No keeps the game on the main menu, and
 * pressing Yes sets state 2 and waits until the running MIDlet is no longer the game's instance.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class QuitTest {

    @Test
    public void quitFromTheMainMenuAsksFirstThenEndsTheSuite() throws Exception {
        Phone.startToMainMenu();
        Phone.open(6);
        assertFalse(MainScreen.quitGameDone);
        // No
        Phone.press(-7);
        assertEquals(5, GameCanvas.gameState);
        assertEquals(0, GameCanvas.menuScreen);
        Phone.open(6);
        // Yes
        Phone.press(-6);
        assertEquals(2, GameCanvas.gameState);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != GloftSSE1.instance);
    }
}
