/*
 * Drives the sound prompt and the main menu by key codes on a phone started once. Each test steps
 * frames by hand through Phone. The tests read the game's selection and screen fields: -4 and -3
 * move the selection, -5 opens the selected entry, and the 5 key, code 53, closes the help,
 * high-score and about screens. Most tests first set the selection to a known entry, because the
 * previous test may have left it elsewhere.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// The sound prompt and the main menu's screens; each test leaves the phone at the main menu.
public class MenuTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.startToMainMenu();
    }

    @Test
    public void soundPromptYesTurnsSoundOnAndNoLeavesItOff() throws Exception {
        // startToMainMenu answered Yes with the left soft key
        assertFalse(GameCanvas.soundOff);
        Phone.frames(4);
        // Clearing soundDialogDone brings the prompt back. The right soft key, -7, answers No.
        MainScreen.soundDialogDone = false;
        Phone.press(-7);
        assertTrue(GameCanvas.soundOff);
        // the answering key opens no entry
        assertEquals(0, GameCanvas.menuScreen);
        GameCanvas.soundOff = false;
    }

    @Test
    public void mainMenuRightKeySelectsTheNextEntryAndAnotherKeyOpensIt() throws Exception {
        Phone.frames(4);
        GameCanvas.menuSelection = 0;
        Phone.press(-4);
        assertEquals(1, GameCanvas.menuSelection);
        Phone.press(53);
        assertEquals(2, GameCanvas.menuScreen);
        Phone.press(-5);
        assertEquals(0, GameCanvas.menuScreen);
    }

    @Test
    public void mainMenuWrapsAroundWithMoreGamesBetweenHelpAndHighScores() throws Exception {
        Phone.frames(4);
        GameCanvas.menuSelection = 0;
        // Starting from 0, eight presses right pass through every entry and come back to 0. Going
        // left then visits 6, 5, 4, 7, 3, 2 and 1, and one more press reaches 0.
        int[] walk = {1, 2, 3, 7, 4, 5, 6, 0};
        for (int entry : walk) {
            Phone.press(-4);
            assertEquals(entry, GameCanvas.menuSelection);
        }
        for (int i = walk.length - 2; i >= 0; i--) {
            Phone.press(-3);
            assertEquals(walk[i], GameCanvas.menuSelection);
        }
        Phone.press(-3);
        assertEquals(0, GameCanvas.menuSelection);
    }

    @Test
    public void helpShowsTheControlsUntilAKey() throws Exception {
        // Entry 3 is help, which opens screen 10.
        Phone.open(3);
        assertEquals(10, GameCanvas.menuScreen);
        Phone.frames(5);
        assertEquals(10, GameCanvas.menuScreen);
        Phone.press(53);
        assertEquals(0, GameCanvas.menuScreen);
    }

    @Test
    public void highScoresShowTheTableUntilAKey() throws Exception {
        Phone.open(4);
        assertEquals(4, GameCanvas.menuScreen);
        // With no score just entered, no row of the table is highlighted.
        assertEquals(-1, MainScreen.highlightIndex);
        // Ninety frames with no key show that the table stays up without a timeout.
        Phone.frames(90);
        assertEquals(4, GameCanvas.menuScreen);
        Phone.press(53);
        assertEquals(0, GameCanvas.menuScreen);
    }

    @Test
    public void aboutShowsTheSuiteVersionUntilAKey() throws Exception {
        Phone.open(5);
        assertEquals(3, GameCanvas.menuScreen);
        // The second line of the about screen carries the suite's version.
        assertEquals("version 1.0.0", MainScreen.aboutLines[1]);
        Phone.frames(5);
        assertEquals(3, GameCanvas.menuScreen);
        Phone.press(53);
        assertEquals(0, GameCanvas.menuScreen);
    }
}
