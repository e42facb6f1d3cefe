import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MoreGamesTest {

    @Test
    public void moreGamesWalksItsPagesLeavesByItsMenuAndOpensAPageUrl() throws Exception {
        Phone.startToMainMenu();
        assertFalse(MainScreen.moreGamesShown);
        Phone.open(7);
        assertEquals(12, GameCanvas.menuScreen);
        // 6 to the next page, 4 back and round to the last
        int[] keys = {54, 52, 52};
        // From page 0, 6 gives 1, 4 gives 0, and another 4 wraps to 3, the last.
        int[] pages = {1, 0, 3};
        for (int i = 0; i < keys.length; i++) {
            Phone.press(keys[i]);
            // The page is read one frame after the key.
            Phone.frame();
            assertEquals(pages[i], MainScreen.titleIndex);
        }
        // the right soft key's menu, its second entry back to the main menu
        Phone.press(-7);
        Phone.press(-2);
        Phone.press(-5);
        assertEquals(0, GameCanvas.menuScreen);
        // the "new" badge stays gone after a restart
        assertTrue(MainScreen.moreGamesShown);
        assertEquals("true", Phone.restart().getProperty("moreGamesShown"));
        // 5 opens the first page's address from the suite's attributes, and the game ends
        Phone.open(7);
        Phone.press(53);
        assertEquals("http://localhost/asphalt2", MainScreen.urls[0]);
        assertEquals(2, GameCanvas.gameState);
        // The suite has ended once the emulator's current MIDlet is another.
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != GloftSSE1.instance);
    }
}
