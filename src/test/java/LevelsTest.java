/*
 * Loads each of the eleven levels and flies it to its end with infinite lives. On every frame it
 * records the type of each live object in pool 0. Each level must end on the stage-clear menu with
 * the level counter one higher. The recorded set must then contain every kind in the final list.
 */
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LevelsTest {

    @Test
    public void everyLevelLoadsAndIsFlownToItsEndMeetingEveryEnemyKind() throws Exception {
        Phone.startToMainMenu();
        GameCanvas.infiniteLives = true;
        Set<Integer> kinds = new HashSet<>();
        for (int level = 0; level < 11; level++) {
            Phone.play(level);
            assertEquals(level, GameCanvas.loadedLevel);
            Phone.flyUntil(() -> {
                // The check runs inside flyUntil's condition, so it samples every frame, and a
                // kind seen only briefly is still caught.
                for (Enemy enemy : GameCanvas.pools[0]) {
                    if (!enemy.free) {
                        kinds.add(enemy.type);
                    }
                }
                // Enemy bullets live in pool 4, not pool 0, so any live bullet is recorded under
                // the kind 4.
                if (GameCanvas.poolCounts[4] > 0) {
                    kinds.add(4);
                }
                return GameCanvas.gameState != 1;
            });
            assertEquals(5, GameCanvas.gameState);
            assertEquals(6, GameCanvas.menuScreen);
            assertEquals(level + 1, GameCanvas.level);
        }
        // the five flyers, the heavy flyer, turrets, big and small turrets, tanks, decor, rocks, both bosses, enemy bullets
        for (int kind : new int[]{10100, 20100, 30100, 40100, 50100, 60100, 20300, 30300, 40300, 400, 500, 600, 700, 10200, 20200, 4}) {
            assertTrue("kind " + kind + " in " + kinds, kinds.contains(kind));
        }
    }
}
