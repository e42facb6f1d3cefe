/*
 * Checks the cheats that the * key opens during play. cheat presses * and then a second key on a
 * running level, and the test reads the game's static fields to see what each one changed. The
 * last steps finish the level by cheat and then jump to a later level from the next level's
 * opening frames.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CheatTest {

    @Test
    public void inCheatModeStarThenAKeyUsesACheat() throws Exception {
        Phone.startToMainMenu();
        GameCanvas.cheatsEnabled = true;
        Phone.open(0);
        Phone.frames(3);
        // Infinite lives is a toggle, so the test keeps its old value and expects the opposite
        // after the 7 key.
        boolean endless = GameCanvas.infiniteLives;
        cheat(55);
        assertEquals(!endless, GameCanvas.infiniteLives);
        cheat(35);
        assertEquals(1, GameCanvas.weaponLevel);
        cheat(-7);
        assertEquals(4, GameCanvas.bombs);
        cheat(48);
        assertEquals(25, GameCanvas.fps);
        cheat(-6);
        assertTrue(GameCanvas.debugToggle);
        // finish the level
        cheat(57);
        Phone.frames(40);
        assertEquals(7, GameCanvas.menuScreen);
        assertEquals(1, GameCanvas.level);
        // level select, from the next level's first frames
        Phone.press(53);
        Phone.frames(2);
        // The 3 key, pressed in the first frames after 5 loads the next level, makes the game load
        // level 4 instead.
        cheat(51);
        Phone.frames(2);
        assertEquals(1, GameCanvas.gameState);
        assertEquals(4, GameCanvas.loadedLevel);
    }

    // * pressed, then the key.
    static void cheat(int keyCode) throws Exception {
        Phone.press(42);
        Phone.press(keyCode);
    }
}
