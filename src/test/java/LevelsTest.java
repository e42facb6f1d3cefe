import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LevelsTest {

    @Test
    public void everyLevelLoadsAndIsFlownToItsEnd() throws Exception {
        Phone.startToMainMenu();
        GameCanvas.infiniteLives = true;
        for (int level = 0; level < 11; level++) {
            GameCanvas.level = (short) level;
            GameCanvas.menuScreen = 1;
            Phone.frames(3);
            assertEquals(1, GameCanvas.gameState);
            assertEquals(level, GameCanvas.loadedLevel);
            int frame = 0;
            while (GameCanvas.gameState == 1 && frame < 6000) {
                steer(frame++);
                Phone.frame();
            }
            assertEquals(5, GameCanvas.gameState);
            assertEquals(6, GameCanvas.menuScreen);
            assertEquals(level + 1, GameCanvas.level);
        }
    }

    // Fire on every other frame and fly under the lowest enemy that shots can hit.
    static void steer(int frame) {
        Enemy target = null;
        for (Enemy enemy : GameCanvas.pools[0]) {
            if (!enemy.free && enemy.hittable && enemy.y > 0 && enemy.y < 130 && (target == null || enemy.y > target.y)) {
                target = enemy;
            }
        }
        GameCanvas canvas = GloftSSE1.canvas;
        canvas.keyReleased(-3);
        canvas.keyReleased(-4);
        if (target != null && target.x < GameCanvas.player.x - 2) {
            canvas.keyPressed(-3);
        } else if (target != null && target.x > GameCanvas.player.x + 2) {
            canvas.keyPressed(-4);
        }
        if (frame % 2 == 0) {
            canvas.keyPressed(53);
        } else {
            canvas.keyReleased(53);
        }
    }
}
