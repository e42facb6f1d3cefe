/*
 * Plays to three kinds of ending. One clears a level and checks its figures screen. One plays past
 * the last stage, where the ending scrolls and then the score table shows. One reaches game over
 * with a top score, enters its three letters and reads the table back from a second start on the
 * same record stores. The phone starts once at the main menu with infinite lives. Only the
 * game-over test turns them off, and it turns them back on at its end.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// The end of a level, of the episode and of a game.
public class EndTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.startToMainMenu();
        GameCanvas.lives = 1;
        GameCanvas.infiniteLives = true;
    }

    @Test
    public void stageClearShowsItsFiguresAndAKeyLoadsTheNextLevel() throws Exception {
        Phone.play(0);
        // flyUntil fires and steers under enemies until play leaves game state 1, so it returns
        // when the level ends.
        Phone.flyUntil(() -> GameCanvas.gameState != 1);
        Phone.frame();
        assertEquals(7, GameCanvas.menuScreen);
        assertEquals(1, GameCanvas.level);
        // Kills can only come from spawned enemies, so the spawned count is at least the kill
        // count.
        assertTrue(GameCanvas.enemiesKilled > 0);
        assertTrue(GameCanvas.enemiesSpawned >= GameCanvas.enemiesKilled);
        Phone.frames(5);
        assertEquals(7, GameCanvas.menuScreen);
        Phone.press(53);
        Phone.frames(2);
        assertEquals(1, GameCanvas.gameState);
        assertEquals(1, GameCanvas.loadedLevel);
    }

    @Test
    public void afterTheLastStageTheEndingScrollsThenTheScoreIsRanked() throws Exception {
        Phone.play(4);
        Phone.flyUntil(() -> GameCanvas.gameState != 1);
        // The score is zeroed before the ending, so it can take no row in the table.
        GameCanvas.score = 0;
        Phone.frame();
        Phone.press(53);
        assertEquals(9, GameCanvas.menuScreen);
        // The ending is over once endingLine becomes -1. The 3000-frame limit makes a stuck ending
        // fail instead of hanging.
        for (int frame = 0; MainScreen.endingLine != -1; frame++) {
            assertTrue(frame < 3000);
            Phone.frame();
        }
        Phone.press(53);
        Phone.frame();
        // no place in the table: it is shown as it is
        assertEquals(5, GameCanvas.gameState);
        assertEquals(4, GameCanvas.menuScreen);
        assertEquals(-1, MainScreen.highlightIndex);
    }

    @Test
    public void aTopScoreAtGameOverTakesThreeLettersAndIsInTheTableAfterARestart() throws Exception {
        Phone.play(0);
        GameCanvas.infiniteLives = false;
        GameCanvas.lives = 0;
        GameCanvas.score = 5000;
        Phone.frames(70);
        // There are no lives left and lives are not infinite, so this hit ends the game. The loop
        // allows 300 frames and reports the state, error message and ship state if it times out.
        Phone.hitShip();
        for (int frame = 0; GameCanvas.gameState != 5; frame++) {
            assertTrue(GameCanvas.gameState + " " + GameCanvas.errorMessage + " p" + GameCanvas.player.state, frame < 300);
            Phone.frame();
        }
        assertEquals(8, GameCanvas.menuScreen);
        assertEquals(0, MainScreen.highlightIndex);
        // The name starts as UAA. Up steps U to V, right moves to the second letter, and down
        // steps A round to Z, giving VZA.
        assertEquals("UAA", GameCanvas.highScoreNames[0]);
        // up, right, down, then confirm the last two letters
        for (int key : new int[]{-1, -4, -2, 53, 53}) {
            Phone.press(key);
        }
        assertEquals(4, GameCanvas.menuScreen);
        assertEquals("VZA", GameCanvas.highScoreNames[0]);
        // Row 1 holds 4500 once the new 5000 takes row 0.
        assertEquals(4500, GameCanvas.highScores[1]);
        // restart reads the table in a separate JVM from the record stores, so this shows the name
        // and score were saved.
        assertEquals("VZA 5000", Phone.restart().getProperty("highScore0"));
        GameCanvas.infiniteLives = true;
        GameCanvas.lives = 1;
    }
}
