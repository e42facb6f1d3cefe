/*
 * Checks the parts of play one at a time. These cover movement and shot patterns, the charged ray,
 * the bomb, kills and score, items and medals, bosses, banners, losing lives, the object pools and
 * their errors, and the overlap, direction and event-script helpers. Most tests begin with calm,
 * which loads a level through Phone.play and stops its scroll. Each test can then place enemies,
 * bullets and items itself. The helpers flyer, spawned and collect make objects through the game's
 * own spawn methods.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

// Flying a level: each test loads one afresh.
public class PlayTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.startToMainMenu();
    }

    @Test
    public void startGameLoadsLevelZeroScrollsItsBackgroundAndDrawsTheHud() throws Exception {
        // back at the main menu
        GameCanvas.gameState = 5;
        GameCanvas.menuScreen = 0;
        // Opening entry 0 asks for a level load, and Phone.frame runs the load. Three frames are
        // enough to reach play.
        Phone.open(0);
        Phone.frames(3);
        assertEquals(1, GameCanvas.gameState);
        assertEquals(0, GameCanvas.loadedLevel);
        assertEquals(3, GameCanvas.bombs);
        assertEquals(1, GameCanvas.lives);
        assertEquals(0, GameCanvas.score);
        Phone.frames(50);
        // scrollPos shifted right by three is within 2 of 50. That means the scroll adds about 8 a
        // frame here: 50 frames times 8 is 400, and 400 >> 3 is 50.
        assertEquals(50, GameCanvas.scrollPos >> 3, 2);
        // Either the HUD is no longer marked dirty or the score it shows already matches the real
        // one.
        assertFalse(GameCanvas.hudDirty && GameCanvas.shownScore != GameCanvas.score);
        assertEquals(1, GameCanvas.player.state);
    }

    @Test
    public void padMovesTheShipAndFireShootsThePatternOfTheWeaponLevel() throws Exception {
        calm(0);
        int x = GameCanvas.player.x;
        GloftSSE1.canvas.keyPressed(-4);
        Phone.frames(5);
        GloftSSE1.canvas.keyReleased(-4);
        assertTrue(GameCanvas.player.x > x);
        for (int level = 0; level < 3; level++) {
            GameCanvas.weaponLevel = (byte) level;
            // Twenty frames let earlier shots leave pool 5, which holds the ship's shots, so the
            // count after one press is that press alone.
            Phone.frames(20);
            assertEquals(0, GameCanvas.poolCounts[5]);
            GloftSSE1.canvas.keyPressed(53);
            Phone.frame();
            GloftSSE1.canvas.keyReleased(53);
            // A single press fires one volley: as many shots as the pattern has for this ship and
            // weapon level.
            assertEquals(GameCanvas.SHOT_PATTERNS[GameCanvas.ship][level].length, GameCanvas.poolCounts[5]);
        }
    }

    @Test
    public void holdingFireChargesTheMegaRayAndReleasingItHurtsWhatIsAbove() throws Exception {
        calm(0);
        GloftSSE1.canvas.keyPressed(53);
        // Twenty-five frames of held fire charge the ray. The 50-health target is then put
        // straight above the ship before fire is released.
        Phone.frames(25);
        Enemy target = flyer(GameCanvas.player.x, 60, 50);
        GloftSSE1.canvas.keyReleased(53);
        Phone.frame();
        assertTrue(GameCanvas.beamTime > 0);
        Phone.frames(5);
        assertTrue(target.health < 50);
    }

    @Test
    public void megaBombClearsBulletsHurtsEnemiesOnScreenAndShakes() throws Exception {
        calm(0);
        Enemy target = flyer(40, 40, 10);
        for (int i = 0; i < 3; i++) {
            // Three enemy bullets go into pool 4, which the bomb must empty.
            GameCanvas.spawnBullet(120, 20 + i * 10, 0, 0, 0);
        }
        // Key 48 is the 0 key, which drops a bomb.
        GloftSSE1.canvas.keyPressed(48);
        Phone.frame();
        GloftSSE1.canvas.keyReleased(48);
        assertEquals(0, GameCanvas.poolCounts[4]);
        assertEquals(2, GameCanvas.bombs);
        assertTrue(GameCanvas.bombTimer > 0);
        Phone.frames(5);
        assertTrue(target.free);
        // The one flyer the bomb destroyed is worth 10 points and counts as one kill.
        assertEquals(10, GameCanvas.score);
        assertEquals(1, GameCanvas.enemiesKilled);
    }

    @Test
    public void shotsKillEnemiesForScore() throws Exception {
        Phone.play(0);
        GameCanvas.infiniteLives = true;
        GameCanvas.lives = 1;
        // Three kills must bring at least 30 points.
        Phone.flyUntil(() -> GameCanvas.enemiesKilled >= 3);
        assertTrue(GameCanvas.score >= 30);
        assertTrue(GameCanvas.enemiesSpawned >= GameCanvas.enemiesKilled);
    }

    @Test
    public void itemsGiveWeaponLifeBombWingmenAndMedal() throws Exception {
        calm(0);
        GameCanvas.weaponLevel = 0;
        GameCanvas.lives = 1;
        GameCanvas.bombs = 1;
        GameCanvas.medals = 0;
        GameCanvas.score = 0;
        // Each item type has its effect. 401 raises the weapon level, 101 adds a life, 201 adds a
        // bomb, 501 gives a medal worth 100 points, and 301 brings two wingmen into pool 2.
        collect(401);
        assertEquals(1, GameCanvas.weaponLevel);
        collect(101);
        assertEquals(2, GameCanvas.lives);
        collect(201);
        assertEquals(2, GameCanvas.bombs);
        collect(501);
        assertEquals(1, GameCanvas.medals);
        assertEquals(100, GameCanvas.score);
        collect(301);
        assertEquals(2, GameCanvas.poolCounts[2]);
        // the wingmen fire with the player
        int wingmenShots = 0;
        for (int frame = 0; frame < 60; frame++) {
            if (frame % 2 == 0) {
                GloftSSE1.canvas.keyPressed(53);
            } else {
                GloftSSE1.canvas.keyReleased(53);
            }
            Phone.frame();
            for (Enemy shot : GameCanvas.pools[5]) {
                // Any live shot with sideways speed is counted as a wingman's. The count adds up
                // over frames, so a shot seen in several frames counts each time.
                if (!shot.free && shot.vx != 0) {
                    wingmenShots++;
                }
            }
        }
        assertTrue(wingmenShots > 0);
    }

    @Test
    public void maxedItemsBecomeMedalsAndDropBonusPicksByThreshold() throws Exception {
        calm(0);
        // Weapon, lives, bombs and wingmen are all set to their caps. At the caps, items 401, 101,
        // 201 and 301 each spawn as a medal, type 501.
        GameCanvas.weaponLevel = 2;
        GameCanvas.lives = 4;
        GameCanvas.bombs = 4;
        GameCanvas.wingmenActive = true;
        for (int type : new int[]{401, 101, 201, 301}) {
            assertEquals(501, spawned(() -> GameCanvas.spawnItem(type, 80, 40, 0)).type);
        }
        GameCanvas.weaponLevel = 0;
        // With every threshold at 101, dropBonus adds no item. A 0 in the first slot gives the
        // weapon item 401, and all zeros give a medal.
        GameCanvas.bonusThresholds = new byte[]{101, 101, 101, 101, 101};
        int items = GameCanvas.poolCounts[1];
        GameCanvas.dropBonus(80, 40);
        assertEquals(items, GameCanvas.poolCounts[1]);
        GameCanvas.bonusThresholds = new byte[]{0, 101, 101, 101, 101};
        assertEquals(401, spawned(() -> GameCanvas.dropBonus(80, 40)).type);
        GameCanvas.bonusThresholds = new byte[]{0, 0, 0, 0, 0};
        assertEquals(501, spawned(() -> GameCanvas.dropBonus(80, 40)).type);
        // Leaves the thresholds at 70, 75, 80, 85 and 90 for the tests that run after this one.
        GameCanvas.bonusThresholds = new byte[]{70, 75, 80, 85, 90};
    }

    @Test
    public void bossesAreShotDownOnlyOnceTheirGunsAreGoneAndTheirDeathEndsTheLevel() throws Exception {
        GameCanvas.infiniteLives = true;
        GameCanvas.lives = 1;
        for (int level : new int[]{1, 3}) {
            Phone.play(level);
            // Level 1's boss is type 10200 and level 3's is 20200.
            int bossType = level == 1 ? 10200 : 20200;
            Enemy[] boss = new Enemy[1];
            boolean[] dying = new boolean[1];
            Phone.flyUntil(() -> {
                for (Enemy enemy : GameCanvas.pools[0]) {
                    // Keeps the first live enemy of the boss's type and watches that one object
                    // every frame.
                    if (boss[0] == null && !enemy.free && enemy.type == bossType) {
                        boss[0] = enemy;
                    }
                }
                if (boss[0] != null && !dying[0]) {
                    // While the level 1 boss's timer is above zero its health must stay at 40, so
                    // it cannot yet be shot down.
                    if (level == 1 && boss[0].timer > 0) {
                        assertEquals(40, boss[0].health);
                    }
                    // State 10 is taken as the boss going down. Once it is seen, the checks stop.
                    dying[0] = boss[0].state == 10;
                }
                return GameCanvas.gameState != 1;
            });
            assertTrue("boss of level " + level + " shot down", dying[0]);
            assertEquals(6, GameCanvas.menuScreen);
            assertEquals(level + 1, GameCanvas.level);
        }
    }

    @Test
    public void stageBannerAtTheStartAndTheTwoLineBriefingOfLevelOne() throws Exception {
        Phone.play(1);
        // The stage banner shows while inSubSection is on at the start. inSection then covers the
        // briefing.
        Phone.flyUntil(() -> GameCanvas.inSubSection);
        Phone.flyUntil(() -> !GameCanvas.inSubSection);
        Phone.flyUntil(() -> GameCanvas.inSection);
        // briefingLine is 2 when the briefing begins. It ends one past the number of lines in
        // briefingLines[1].
        assertEquals(2, GameCanvas.briefingLine);
        Phone.flyUntil(() -> !GameCanvas.inSection);
        assertEquals(MainScreen.briefingLines[1].length + 1, GameCanvas.briefingLine);
    }

    @Test
    public void aHitLosesALifeAndTheShipComesBackFromBelowThenGameOver() throws Exception {
        calm(0);
        GameCanvas.lives = 1;
        GameCanvas.bombs = 3;
        GameCanvas.weaponLevel = 2;
        GameCanvas.infiniteLives = false;
        Phone.frames(70);
        Phone.hitShip();
        Phone.frame();
        // The hit puts the ship in state 4. Thirty frames later a life is gone, and the ship is in
        // state 5, below y 142, coming back.
        assertEquals(4, GameCanvas.player.state);
        Phone.frames(30);
        assertEquals(0, GameCanvas.lives);
        assertEquals(5, GameCanvas.player.state);
        assertTrue(GameCanvas.player.y > 142);
        Phone.frames(10);
        assertEquals(1, GameCanvas.player.state);
        // The lost life also cost two bombs, 3 to 1, and one weapon level, 2 to 1.
        assertEquals(1, GameCanvas.bombs);
        assertEquals(1, GameCanvas.weaponLevel);
        Phone.frames(70);
        Phone.hitShip();
        Phone.frames(30);
        // With no lives left, the second hit leads to game state 7.
        assertEquals(7, GameCanvas.gameState);
    }

    @Test
    public void poolsFreeChildrenWithTheirOwnerAndAnEmptyPoolShowsTheErrorScreen() throws Exception {
        calm(0);
        int enemies = GameCanvas.poolCounts[0];
        // Two objects from pool 0 are linked, so that freeing the owner also frees the child.
        Enemy owner = GameCanvas.allocate(0);
        Enemy child = GameCanvas.allocate(0);
        GameCanvas.attachChild(owner, child);
        assertEquals(enemies + 2, GameCanvas.poolCounts[0]);
        // a child goes with its owner, never before it
        GameCanvas.free(child);
        // Freeing the child alone shows the error screen, game state 3, with the message
        // free_process.
        assertEquals(3, GameCanvas.gameState);
        assertEquals("free_process", GameCanvas.errorMessage);
        // The test puts play back in state 1 so the owner can be freed normally.
        GameCanvas.gameState = 1;
        GameCanvas.free(owner);
        assertTrue(child.free);
        assertEquals(enemies, GameCanvas.poolCounts[0]);
        // a full effect pool drops the effect, any other shows the error screen
        while (GameCanvas.allocate(106) != null) {
        }
        // Each loop allocates until allocate answers null, which means the pool is full. For pool
        // 106 the state stays at 1.
        assertEquals(1, GameCanvas.gameState);
        while (GameCanvas.allocate(7) != null) {
        }
        assertEquals(3, GameCanvas.gameState);
        assertEquals("proc 7", GameCanvas.errorMessage);
        // so does a full pool of enemy bullets or of the ship's shots, when one more is fired
        while (GameCanvas.allocate(4) != null) {
        }
        GameCanvas.gameState = 1;
        // Pool 4 is full, so this one extra bullet shows the error screen.
        GameCanvas.spawnBullet(80, 40, 0, 0, 0);
        assertEquals(3, GameCanvas.gameState);
        while (GameCanvas.allocate(5) != null) {
        }
        GameCanvas.gameState = 1;
        GameCanvas.spawnPlayerShot(GameCanvas.player, 0, -8, 0, -8);
        assertEquals(3, GameCanvas.gameState);
        // Leaves play in state 1 for the tests after this one.
        GameCanvas.gameState = 1;
    }

    @Test
    public void overlapsCountsTouchingEdgesOnBothAxes() {
        Enemy a = new Enemy();
        Enemy b = new Enemy();
        // a reaches 4 to each side of its centre and b reaches 2. So their x edges touch at b.x 6,
        // since 4 + 2 = 6, and part at 7; in y they part at -7 and touch at -6.
        a.halfWidth = 4;
        a.halfHeight = 4;
        b.halfWidth = 2;
        b.halfHeight = 2;
        b.x = 6;
        assertTrue(GameCanvas.overlaps(a, b));
        assertTrue(GameCanvas.overlaps(b, a));
        b.x = 7;
        assertFalse(GameCanvas.overlaps(a, b));
        b.x = 0;
        b.y = -7;
        assertFalse(GameCanvas.overlaps(a, b));
        b.y = -6;
        assertTrue(GameCanvas.overlaps(a, b));
    }

    @Test
    public void direction8NamesTheEightDirectionsClockwiseFromUp() {
        // Direction 0 is up, with y negative. The rest follow clockwise: up-right, right,
        // down-right, down, down-left, left and up-left.
        int[][] vectors = {{0, -5}, {5, -5}, {5, 0}, {5, 5}, {0, 5}, {-5, 5}, {-5, 0}, {-5, -5}};
        for (int direction = 0; direction < 8; direction++) {
            assertEquals(direction, GameCanvas.direction8(vectors[direction][0], vectors[direction][1]));
        }
        // a steep vector is straight up, a flat one straight across
        assertEquals(0, GameCanvas.direction8(1, -10));
        assertEquals(2, GameCanvas.direction8(10, 1));
    }

    @Test
    public void eventReaderSetsSpeedTogglesAndWaitsForThePlayerAt999() throws Exception {
        calm(0);
        // Slot 2 of an event is its type and slot 9 its value. 100 sets scroll speed 16, 101 with
        // -8 brings it to 8, 104 turns shadows off, 200 and 201 enter the section and sub-section,
        // and 999 is the end.
        short[][] script = {{100, 16}, {101, -8}, {104, 0}, {200, 0}, {201, 0}, {999, 0}};
        for (int ev = 0; ev < script.length; ev++) {
            GameCanvas.events[ev] = new short[16];
            GameCanvas.events[ev][2] = script[ev][0];
            GameCanvas.events[ev][9] = script[ev][1];
        }
        GameCanvas.eventCount = (short) script.length;
        GameCanvas.eventIndex = 0;
        GameCanvas.scrollPos = 0;
        GameCanvas.inSection = false;
        GameCanvas.inSubSection = false;
        // Every updateGame call here takes the next event, as the assert after each one shows.
        GameCanvas.updateGame();
        assertEquals(16, GameCanvas.scrollSpeed);
        GameCanvas.updateGame();
        assertEquals(8, GameCanvas.scrollSpeed);
        GameCanvas.updateGame();
        assertFalse(GameCanvas.shadowsEnabled);
        GameCanvas.updateGame();
        assertTrue(GameCanvas.inSection);
        GameCanvas.updateGame();
        assertTrue(GameCanvas.inSubSection);
        // the end waits while the ship comes back from below
        GameCanvas.player.state = 5;
        GameCanvas.player.y = 250;
        // With the ship in state 5 at y 250, the reader stays on event 5, the 999, and does not
        // move the ship to state 2.
        GameCanvas.updateGame();
        assertEquals(5, GameCanvas.eventIndex);
        assertNotEquals(2, GameCanvas.player.state);
        while (GameCanvas.player.state != 1) {
            GameCanvas.updateGame();
        }
        GameCanvas.updateGame();
        // Once the ship is back in state 1, the next update at the 999 event puts it in state 2.
        assertEquals(2, GameCanvas.player.state);
    }

    // A flyer of the first kind at x, y.
    static Enemy flyer(int x, int y, int health) {
        // spawnEnemy reads the new enemy's health, x and y from slots 5, 6 and 7 of its script.
        short[] script = new short[16];
        script[5] = (short) health;
        script[6] = (short) x;
        script[7] = (short) y;
        return spawned(() -> GameCanvas.spawnEnemy(10100, script));
    }

    // The object that a spawn took from its pool.
    static Enemy spawned(Runnable spawn) {
        // The new object is found by the serial that serialCounter held before the spawn. The
        // method returns null when the spawn took no object.
        int serial = GameCanvas.serialCounter;
        spawn.run();
        for (Enemy[] pool : GameCanvas.pools) {
            for (Enemy enemy : pool) {
                if (!enemy.free && enemy.serial == serial) {
                    return enemy;
                }
            }
        }
        return null;
    }

    // An item put on the ship, and the frames that take it.
    static void collect(int type) throws Exception {
        GameCanvas.spawnItem(type, GameCanvas.player.x, GameCanvas.player.y, 0);
        // Forty frames give the ship time to take the item placed on it.
        Phone.frames(40);
    }

    // Loads a level and stops its scroll, so that no event comes.
    static void calm(int level) throws Exception {
        Phone.play(level);
        // With scrollSpeed 0 the event script never advances, so no scripted enemy or event
        // arrives.
        GameCanvas.scrollSpeed = 0;
    }
}
