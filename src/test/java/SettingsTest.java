/*
 * Tests the options screen, the control screen and the score record through the Phone helper, all
 * sharing one phone started once for the class. Each test puts back what it changes (sound, cheat
 * mode, phone model 3, firstRun), because JUnit fixes no test order and a leftover flag would
 * change the next test. Phone.restart returns the stored properties, so reading a key from it
 * checks that a setting survives a restart.
 */
import java.util.Properties;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// Options, the control screen and the record they are saved in.
public class SettingsTest {

    /**
     * Runs once for the class; tests that navigate end by asserting menuScreen 0, so the next one
     * also starts on the main menu.
     */
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.startToMainMenu();
    }

    @Test
    public void optionsSaveAutofireAndSoundAndAutofireIsReadAfterARestart() throws Exception {
        Phone.open(1);
        assertEquals(2, GameCanvas.menuScreen);
        // up to the sound row, switch it; up to the autofire row, switch it; down twice to Back, left to Save
        Phone.press(-1);
        Phone.press(-4);
        Phone.press(-1);
        Phone.press(-4);
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(-3);
        // After the left press the cursor is on entry 0, which the comment above names Save, so
        // the confirm press below saves.
        assertEquals(0, MainScreen.menuIndex);
        Phone.press(-5);
        assertEquals(0, GameCanvas.menuScreen);
        assertTrue(GameCanvas.soundOff);
        assertTrue(GameCanvas.autoFire);
        // Stored values come back as strings, so autoFire is compared with "true".
        assertEquals("true", Phone.restart().getProperty("autoFire"));
        // Sound is switched back on so later tests run with it.
        GameCanvas.soundOff = false;
    }

    @Test
    public void typing1984InOptionsTogglesCheatModeAndFlashesTheScreen() throws Exception {
        Phone.open(1);
        // off the Save and Back row, where any key would choose
        Phone.press(-1);
        // 49, 57, 56 and 52 are the ASCII codes of '1', '9', '8' and '4'.
        for (int key : new int[]{49, 57, 56, 52}) {
            Phone.press(key);
        }
        assertTrue(GameCanvas.cheatsEnabled);
        assertTrue(MainScreen.flashTimer > 0);
        Phone.frames(10);
        // Back
        MainScreen.menuIndex = 1;
        Phone.press(-5);
        assertEquals(0, GameCanvas.menuScreen);
        // Cheat mode is cleared so no later test runs with it.
        GameCanvas.cheatsEnabled = false;
    }

    @Test
    public void controlScreenStoresThePhoneModelAndItIsReadAfterARestart() throws Exception {
        Phone.open(2);
        assertEquals(11, GameCanvas.menuScreen);
        // Entry 3 plus one down press lands on entry 4, giving model 4 and key layout 2.
        MainScreen.menuIndex = 3;
        Phone.press(-2);
        Phone.press(-5);
        assertEquals(0, GameCanvas.menuScreen);
        assertEquals(4, GameCanvas.controlProfile);
        assertEquals(2, GameCanvas.keyLayout);
        assertEquals("4", Phone.restart().getProperty("controlProfile"));
        // Model 3 is put back because it is the one the defaults give, as the damaged-record test
        // checks.
        choose(3);
    }

    @Test
    public void eachPhoneModelSelectsItsKeyLayout() throws Exception {
        // Expected keyLayout by model: model 0 gives 0, models 1 to 3 give 1, and model 4 gives 2.
        int[] layouts = {0, 1, 1, 1, 2};
        for (int model = 0; model < 5; model++) {
            choose(model);
            assertEquals(model, GameCanvas.controlProfile);
            assertEquals(layouts[model], GameCanvas.keyLayout);
        }
        choose(3);
    }

    @Test
    public void controlScreenSixthEntryResetsTheHighScores() throws Exception {
        GameCanvas.highScores[0] = 99999;
        GameCanvas.highScoreNames[0] = "ZZZ";
        choose(5);
        assertArrayEquals(GameCanvas.defaultScores, GameCanvas.highScores);
        assertArrayEquals(GameCanvas.defaultNames, GameCanvas.highScoreNames);
        Properties restarted = Phone.restart();
        // The first stored high score reads back as "UAA 4500" after the reset.
        assertEquals("UAA 4500", restarted.getProperty("highScore0"));
    }

    @Test
    public void damagedScoreRecordFallsBackToTheDefaults() throws Exception {
        // Record 1 is overwritten with three bytes, too short to be read as the saved scores.
        RecordStore store = RecordStore.openRecordStore("SibScores_", true);
        store.setRecord(1, new byte[]{1, 2, 3}, 0, 3);
        store.closeRecordStore();
        // These values differ from the defaults, so the checks below show that loadScores replaced
        // them.
        GameCanvas.highScores[0] = 99999;
        GameCanvas.controlProfile = 0;
        GameCanvas.firstRun = false;
        MainScreen.loadScores();
        assertArrayEquals(GameCanvas.defaultScores, GameCanvas.highScores);
        assertEquals(3, GameCanvas.controlProfile);
        assertTrue(GameCanvas.firstRun);
        // the damaged store is gone: the next start writes the defaults
        MainScreen.loadScores();
        store = RecordStore.openRecordStore("SibScores_", false);
        // The rewritten record is 75 bytes long.
        assertEquals(75, store.getRecord(1).length);
        store.closeRecordStore();
        GameCanvas.firstRun = false;
    }

    // Picks an entry of the control screen and confirms it.
    static void choose(int entry) throws Exception {
        Phone.open(2);
        MainScreen.menuIndex = entry;
        Phone.press(-5);
        assertEquals(0, GameCanvas.menuScreen);
    }
}
