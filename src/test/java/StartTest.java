/*
 * Starts a fresh phone, waits for state 8, then for state 5 on menu screen 11, and checks the
 * first-run and images-loaded flags.
 */
import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class StartTest {

    @Test
    public void firstStartShowsSplashLoadingThenControlScreen() throws Exception {
        Phone.start();
        Phone.waitFor(() -> GameCanvas.gameState == 8);
        Phone.waitFor(() -> GameCanvas.gameState == 5 && GameCanvas.menuScreen == 11);
        assertTrue(GameCanvas.firstRun);
        assertTrue(GameCanvas.imagesLoaded);
    }
}
