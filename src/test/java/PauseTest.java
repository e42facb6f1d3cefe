import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

public class PauseTest {

    @Test
    public void pauseMenuFromThePauseKeyOrHidingContinuesSwitchesAndQuitsAfterAConfirmation() throws Exception {
        Phone.startToMainMenu();
        Phone.open(0);
        Phone.frames(3);
        // The right soft key pauses, giving game state 6.
        Phone.press(-7);
        assertEquals(6, GameCanvas.gameState);
        // sound, then autofire
        boolean sound = GameCanvas.soundOff;
        boolean autofire = GameCanvas.autoFire;
        // Down, then -5, toggles the entry; sound is entry 1 and autofire entry 2.
        Phone.press(-2);
        Phone.press(-5);
        assertNotEquals(sound, GameCanvas.soundOff);
        Phone.press(-2);
        Phone.press(-5);
        assertNotEquals(autofire, GameCanvas.autoFire);
        assertEquals(GameCanvas.autoFire, GameCanvas.autoFireActive);
        // quit to the main menu, then quit the game, each answered No
        for (int entry = 3; entry <= 4; entry++) {
            Phone.press(-2);
            Phone.press(-5);
            assertFalse(MainScreen.quitMenuDone && MainScreen.quitGameDone);
            Phone.press(-7);
            assertEquals(6, GameCanvas.gameState);
        }
        // continue
        GameCanvas.pauseSelection = 0;
        Phone.press(-5);
        assertEquals(1, GameCanvas.gameState);
        // the phone hides the game: play stops under the pause menu until continue
        GloftSSE1.canvas.hideNotify();
        int scroll = GameCanvas.scrollPos;
        Phone.frames(5);
        assertEquals(scroll, GameCanvas.scrollPos);
        Phone.press(-5);
        assertEquals(0, GameCanvas.pauseMenu);
        Phone.frames(5);
        assertNotEquals(scroll, GameCanvas.scrollPos);
        // hidden again, quit to the main menu: Yes
        GloftSSE1.canvas.hideNotify();
        GameCanvas.pauseSelection = 3;
        Phone.press(-5);
        // The left soft key answers Yes.
        Phone.press(-6);
        assertEquals(5, GameCanvas.gameState);
        assertEquals(0, GameCanvas.menuScreen);
        // from a new game's pause menu, quit the game: Yes ends the suite
        Phone.open(0);
        Phone.frames(3);
        Phone.press(-7);
        GameCanvas.pauseSelection = 4;
        Phone.press(-5);
        Phone.press(-6);
        assertEquals(2, GameCanvas.gameState);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != GloftSSE1.instance);
    }
}
