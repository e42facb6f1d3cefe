/*
 * Runs a vertical-scrolling shooter on a Nokia UI full-screen canvas. A background thread loads
 * ten sound clips, then loops: it repaints through MainScreen.paintScreen, paces frames to fps,
 * and calls loadLevel whenever loadRequested is set. Key callbacks fold key codes into rawKeys
 * bits, which updateKeys turns into held, pressed and released masks once per frame. updateGame
 * scrolls the 160x160 field and walks the events table, turning entries into spawners or global
 * changes, then updates player, wingmen, shots, spawners, enemies, effects, bullets and items in
 * that order over shared static state. Every object is an Enemy taken by allocate from fixed pools
 * indexed by type % 100 and, except spawners, placed in one of ten layers by its slot; free undoes
 * both.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends FullCanvas implements Runnable {

    long magic = 62558113L;
    static boolean debugFlag = false;
    static boolean debugToggle = false;
    /**
     * When set, the destroyed state skips the lives decrement; the cheat shortcuts in updateGame
     * toggle it.
     */
    static boolean infiniteLives = false;
    /**
     * Enables the keypad shortcuts in updateGame; while on, pressing bit 0x40000 ('*') does not
     * also drop a bomb.
     */
    static boolean cheatsEnabled = false;
    static boolean skipEnabled = false;
    /**
     * Set by holding '*' with cheats on; while set, updateGame skips the whole frame and waits for
     * a shortcut key.
     */
    static boolean cheatKeyArmed = false;
    /**
     * Set together with gameState 3 by allocate, free, addToLayer, attachChild, loadImage and the
     * level loader when something fails.
     */
    static String errorMessage = "";
    static String debugText = "";
    /**
     * Vertical shift that drawImagePart adds only while gameState is 5; resetGame zeroes it.
     */
    static int screenOffsetY;
    static int viewY;
    static int viewX;
    // key masks per control scheme
    static final int[] upKeys = new int[]{
        1, 0x200 | 1, 0x200 | 1
    };
    /**
     * Each mask array is indexed by keyLayout and holds bits from keyMask. In layout 0 only the
     * single bits 1, 2, 4 and 8 steer; layouts 1 and 2 also accept the digit keys that keyMask
     * maps to 512, 32768, 2048 and 8192, that is '2', '8', '4' and '6'.
     */
    static final int[] downKeys = new int[]{
        2, 0x8002, 0x8002
    };
    static final int[] leftKeys = new int[]{
        0x1 << 2, 4 | 0x800, 4 | 0x800
    };
    static final int[] rightKeys = new int[]{
        0x1 << 3, 8 | 0x2000, 8 | 0x2000
    };
    /**
     * Layout 0 bombs with '*' or '#' (262144 | 524288); layout 1 with '0' (131072) or the key
     * mapped to 16; layout 2 with '7' (16384) or that same key.
     */
    static final int[] KEYS_BOMB = new int[]{
        786432, 131088, 16400
    };
    /**
     * Layout 0 fires with any digit key, because 261888 covers every bit from 256 to 131072;
     * layouts 1 and 2 fire with '5' (4096) or the 1048576 bit that key codes -5 and 32 share.
     */
    static final int[] KEYS_FIRE = new int[]{
        261888, 1052672, 1052672
    };
    /**
     * Checked against keysPressed in updatePlayer, so pausing needs a fresh press; layout 0
     * accepts bit 16 or 32, the others only 32.
     */
    static final int[] KEYS_PAUSE = new int[]{
        0x3 << 4, 32, 32
    };
    /**
     * Image cache indexed like the resource names /0.png to /66.png; a file that fails to load
     * leaves its slot null.
     */
    static Image[] images = new Image[67];
    private static Command exitCommand = new Command("Exit", 7, 20);
    static boolean exitPending = false;
    /**
     * Bits from keyMask that are currently down, copied from rawKeys by updateKeys.
     */
    static long keysHeld = 0L;
    /**
     * Bits that went down since the previous updateKeys call, so a held key counts as pressed for
     * exactly one frame.
     */
    static long keysPressed = 0L;
    /**
     * keysHeld of the previous frame; updatePlayer checks it with keysHeld to tell a continued
     * hold (charging) from a new press.
     */
    static long keysPrev = 0L;
    static long keysPrevSnapshot = 0L;
    static long keysReleased = 0L;
    /**
     * Written only by the key callbacks and read by updateKeys, so the masks used during a frame
     * do not change mid-frame.
     */
    private static int rawKeys = 0;
    /**
     * Values used here: 2 ends the run loop, 3 is the error state paired with errorMessage, 5 is
     * the menu and interlude state steered by menuScreen, 7 starts after the last life is lost;
     * resetGame leaves state 9 alone.
     */
    static int gameState = 0; //Main Game State
    static boolean stateChanged = false;
    /**
     * playSound returns at once while this is true; it starts true.
     */
    static boolean soundOff = true;
    /**
     * Byte boundaries of the ten clips packed into /ott.dat: clip i spans SOUND_OFFSETS[i] up to
     * SOUND_OFFSETS[i+1], so clip 0 is 28 bytes and clip 1 is 90, and the last entry, 532, is the
     * total read.
     */
    static final short[] SOUND_OFFSETS = new short[]{
        0, 28, 118, 171, 202, 242, 300, 368, 395, 447, 532
    };
    static Sound[] sounds;
    static boolean[] soundPlaying;
    static byte[][] soundData;
    /**
     * Target frame rate for the pacing in run; 20 gives a 50 ms budget per frame, and the cheat
     * key '0' raises it in steps of 5 up to 60 before wrapping back to 20.
     */
    static int fps = 20;
    /**
     * The four default arrays are parallel: entry i of each describes rank i, and resetHighScores
     * copies them into the live tables below.
     */
    static final int[] defaultScores = new int[]{
        4500, 4000, 3500, 3000, 2500, 2000, 1500, 1000
    };
    static final int[] defaultStages = new int[]{
        3, 3, 3, 2, 2, 1, 1, 0
    };
    static final int[] defaultPilots = new int[]{
        0, 2, 1, 2, 2, 0, 1, 0
    };
    static final String[] defaultNames = new String[]{
        "UAA", "TAA", "TAA", "TAA", "TAZ", "UAA", "TAZ", "UAA"
    };
    static final int[] highScores = new int[8];
    static final int[] highScoreStages = new int[8];
    static final int[] highScorePilots = new int[8];
    static final String[] highScoreNames = new String[8];
    static boolean hudDirty = true;
    /**
     * Event 104 toggles this and loadLevel turns it back on. Flyers and wingmen only get a shadow
     * sprite if it is on when they spawn.
     */
    static boolean shadowsEnabled;
    /**
     * Offset of every shadow from its owner in pixels; event 104 mode 1 replaces it and mode 2
     * restores 20, 20.
     */
    static int shadowOffsetX = 20;
    static int shadowOffsetY = 20;
    static int scrollPos;
    /**
     * Whole pixels the view moved this frame; map-bound objects add it to y so they stay fixed to
     * the ground.
     */
    static int scrollDelta;
    static int prevScroll;
    /**
     * Next entry of events waiting to trigger; updateGame advances it by at most one per frame.
     */
    static short eventIndex;
    static short currentSpawnId;
    static short levelStartScreen;
    /**
     * Number of 160-pixel screens that have fully scrolled past; compared with field 0 of each
     * event.
     */
    static short screenIndex;
    static short prevScreenIndex;
    static short level;
    /**
     * -1 until loadLevel finishes, then the level whose data is in place.
     */
    static short loadedLevel = -1;
    /**
     * Added to scrollPos every frame, in eighths of a pixel; events 100 and 101 set and adjust it.
     */
    static short scrollSpeed;
    /**
     * Off-screen 160x160 image into which loadLevel draws the first screen's background.
     */
    static Image mapBuffer = Image.createImage(160, 160);
    /**
     * True for levels 0 to 8, whose backgrounds come from a tile grid; higher levels mirror image
     * 1 instead.
     */
    static boolean tiledBackground;
    /**
     * Row is signIndex(vy) and column signIndex(vx), giving a DIRECTIONS index: vy > 0 with vx < 0
     * picks 5 (down-left), vy < 0 with vx = 0 picks 0 (up), and a still object gets 4.
     */
    static final byte[][] DIRECTION_GRID = new byte[][]{
        {
            3, 4, 5
        }, {
            2, 4, 6
        }, {
            1, 0, 7
        }
    };
    /**
     * Unit steps for eight directions, 0 pointing up (y grows downward) and going clockwise, so 2
     * is right, 4 down and 6 left.
     */
    static final short[][] DIRECTIONS = new short[][]{
        {
            0, -1
        }, {
            1, -1
        }, {
            1, 0
        }, {
            1, 1
        }, {
            0, 1
        }, {
            -1, 1
        }, {
            -1, 0
        }, {
            -1, -1
        }
    };
    /**
     * 32 offsets on a circle of radius 16, starting straight up and going clockwise: entry 8
     * points right and 16 down. Turrets use an entry as a bullet step, and index / 4 gives the
     * matching DIRECTIONS sector.
     */
    static final short[][] CIRCLE_32 = new short[][]{
        {
            0, -16
        }, {
            3, -15
        }, {
            6, -14
        }, {
            8, -13
        }, {
            11, -11
        }, {
            13, -8
        }, {
            14, -6
        }, {
            15, -3
        }, {
            16, 0
        }, {
            15, 3
        }, {
            14, 6
        }, {
            13, 8
        }, {
            11, 11
        }, {
            8, 13
        }, {
            6, 14
        }, {
            3, 15
        }, {
            0, 16
        }, {
            -3, 15
        }, {
            -6, 14
        }, {
            -8, 13
        }, {
            -11, 11
        }, {
            -13, 8
        }, {
            -14, 6
        }, {
            -15, 3
        }, {
            -16, 0
        }, {
            -15, -3
        }, {
            -14, -6
        }, {
            -13, -8
        }, {
            -11, -11
        }, {
            -8, -13
        }, {
            -6, -14
        }, {
            -3, -15
        }
    };
    static final int[] shakeTable = new int[]{
        20, 19, 19, 17, 16, 14, 11, 9, 6, 3, 0, -3, -6, -9, -11, -14, -16, -17, -19, -19, -19, -19, -19, -17, -16, -14, -11, -9, -6, -3, 0, 3, 6, 9, 11, 14, 16, 17, 19, 19
    };
    static final int[][] stageInfo = new int[][]{
        {
            1, 1
        }, {
            1, 2
        }, {
            2, 1
        }, {
            2, 2
        }, {
            3, 0
        }, {
            4, 1
        }, {
            4, 2
        }, {
            5, 1
        }, {
            5, 2
        }, {
            6, 1
        }, {
            6, 2
        }
    };
    /**
     * images index of each tileset's tile sheet.
     */
    static final int[] TILESET_IMAGES = new int[]{
        55, 57, 56, 58, 58, 1
    };
    /**
     * Tileset number for each screen id found in a level's screens list; -1 marks ids without one.
     */
    static final int[] SCREEN_TILESETS = new int[]{
        0, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, -1, -1, 5, 5
    };
    /**
     * grids slot for each level 0 to 10. Levels 9 and 10 map to slot 4, which has no GRID_OFFSETS
     * entry, but loadLevel only reads the grid file when tiledBackground is set, and it is not for
     * levels above 8.
     */
    static final int[] LEVEL_GRIDS = new int[]{
        0, 0, 1, 1, 1, 2, 2, 3, 3, 4, 4
    };
    /**
     * First screen id of each tileset; loadLevel subtracts it to find how far up that tileset's
     * grid a screen sits.
     */
    static final int[] TILESET_FIRST_SCREEN = new int[]{
        0, 1, 4, 11, 19
    };
    /**
     * Byte offset of each grid's header inside /grid_epA.dat.
     */
    static final short[] GRID_OFFSETS = new short[]{
        0, 267, 1046, 1046
    };
    static final boolean[] stageFlags = new boolean[5];
    static int tilesetImage;
    /**
     * Per-grid caches: once a grid has been read it stays in grids, so loading the same level
     * again does not reread the file.
     */
    static int[] gridTileCounts = new int[5];
    static short[][][] grids = new short[5][][];
    static int[] gridWidths = new int[5];
    static int[] gridHeights = new int[5];
    /**
     * The grid in use, chosen from the tileset of the level's first screen.
     */
    static int gridWidth;
    static int gridHeight;
    static short[][] grid;
    static int tileWidth;
    static int tileHeight;
    static int tilesPerRow;
    /**
     * Image, width and height for decor kinds 0 and 1 (script[4] of a kind-600 object); any larger
     * kind uses a 256x96 region of image 6.
     */
    static byte[] DECOR_IMAGES = {24, 21};
    static byte[] DECOR_WIDTHS = {32, 32};
    static byte[] DECOR_HEIGHTS = {32, 32};
    static String levelFile = "/level_editor.dat";
    static short levelCount;
    /**
     * Capacity of screens, so a level's screen list must fit in 50 entries.
     */
    static short maxScreens = 50;
    static short screenCount;
    static short[] screens = new short[maxScreens];
    static short eventCount;
    /**
     * Up to 200 events of 16 fields for the loaded level. As used here: 0 screen, 1 pixel offset
     * in it, 2 kind (below 100 creates a spawner, 100 and above are control codes), 3 spawn count,
     * 4 subtype, 5 health, 6 and 7 position, 8 and 9 velocity, 10 frames between spawns, 11 to 15
     * kind-specific.
     */
    static short[][] events = new short[200][16];
    /**
     * Capacity of each pool, the pool being type % 100: 0 enemies and turrets, 1 items, 2 wingmen,
     * 3 player, 4 enemy bullets, 5 player shots, 6 effects, 7 spawners, 8 shadows.
     */
    static final byte[] POOL_SIZES = {50, 30, 2, 1, 50, 70, 20, 30, 20};
    static Enemy[][] pools;
    /**
     * Live objects per pool; every update loop stops once it has visited this many live entries.
     */
    static short[] poolCounts;
    static byte[] layerCounts;
    /**
     * Ten layers of 80 entries indexed by an object's slot; free nulls the object's entry, so a
     * layer can have gaps.
     */
    static Enemy[][] layers;
    static int serialCounter = 0;
    /**
     * Always pools[3][0]; it stays allocated across level loads.
     */
    static Enemy player;
    static short lastPlayerVx;
    /**
     * Frames the ship has kept moving the same horizontal way; past 10 the banking animation may
     * roll beyond its normal range.
     */
    static short sameDirFrames;
    /**
     * Milliseconds between the last two loop passes, set to 100 when over 3000; some wreck code
     * frees an object outright when a frame took over 500 ms.
     */
    static long frameTime = 0L;
    /**
     * Indexed [ship][weaponLevel]: each inner pair is a shot's start offset from the ship. Ship 0
     * at level 0 fires two shots at (-2, -13) and (2, -13); the widest volley, ship 2 at level 2,
     * has five.
     */
    static final byte[][][][] SHOT_PATTERNS = {{{{-2, -13}, {2, -13}}, {{-8, -6}, {8, -6}}, {{-9, -8}, {0, -21}, {9, -8}}},
            {{{-2, -16}, {2, -16}}, {{-5, -16}, {0, -16}, {5, -16}}, {{-9, -9}, {-4, -16}, {4, -16}, {9, -9}}},
            {{{-2, -16}, {2, -16}}, {{-9, -9}, {-4, -16}, {4, -16}, {9, -9}},
            {{-9, -9}, {-4, -16}, {0, -16}, {4, -16}, {9, -9}}}};
    /**
     * Enemy bullet speed along its longer axis in 1/42 pixels per frame, with the level number
     * added; 98 is about 2.3 pixels.
     */
    static byte bulletSpeed = 98;
    // velocity limits per ship: min vx, max vx, min vy, max vy
    static final byte[][] SHIP_LIMITS = {{-25, 25, -13, 20}, {-18, 18, -16, 20}, {-12, 12, -12, 18}};
    /**
     * True on frames when the fire logic wants a volley; cleared at the start of each
     * normal-flight update.
     */
    static boolean firing = false;
    static boolean autoFire;
    /**
     * Copied from autoFire at each level load, except level 4 where it is forced off.
     */
    static boolean autoFireActive;
    /**
     * A fresh fire press keeps firing true for 8 frames.
     */
    static int fireTimer;
    /**
     * Beam strength gathered while fire stays held after the 12-frame charge-up; capped at 19 when
     * released.
     */
    static int chargeLevel;
    /**
     * Frames fire has been held without a break, counting up to 12.
     */
    static int chargeTime;
    /**
     * Both take the released charge; while beamTime is positive updateEnemies damages anything in
     * a column of half-width beamWidth / 4 above the ship.
     */
    static int beamTime;
    static int beamWidth;
    static Random random = new Random(System.currentTimeMillis());
    /**
     * Ascending roll thresholds for dropBonus; event 120 replaces all five.
     */
    static byte[] bonusThresholds = {70, 75, 80, 85, 90};
    /**
     * Selected ship 0 to 2; indexes SHIP_LIMITS, SHOT_PATTERNS, shipArmor and the sprite row.
     */
    static byte ship;
    static byte weaponLevel;
    static int score;
    static int shownScore;
    static int bonusCounter;
    /**
     * Item pickups cap this at 4; respawning resets it to 1.
     */
    static int bombs;
    static int bombTimer;
    /**
     * Game over happens when a death takes this below 0.
     */
    static int lives;
    /**
     * Medals collected in this level; added to rankPoints when the level is finished.
     */
    static int medals;
    static int enemiesSpawned;
    static int enemiesKilled;
    static short playerCounter;
    static short rankPoints;
    static short levelCounter;
    static int runCounter;
    static short levelTimer;
    static short respawnCounter;
    static short shotCooldown;
    /**
     * Hits each ship survives: the player is destroyed once player.timer exceeds its ship's entry,
     * so the default 0 means the first hit kills. Event 110 sets all three.
     */
    static short[] shipArmor = new short[3];
    /**
     * Horizontal velocity forced onto the player, moving one step toward 0 per frame; rock
     * collisions set it to plus or minus 6.
     */
    static short knockback;
    /**
     * Frames of blinking invulnerability after spawning (63), reused as the hidden delay after the
     * ship is destroyed (26).
     */
    static short invulnTimer;
    static int wingmenCount = 0;
    static boolean wingmenActive = false;
    /**
     * images indexes of the digit font (0) and text font (1) used by drawText.
     */
    static final int[] FONT_IMAGES = new int[]{
        65, 12
    };
    static int menuScreen = 0;
    static int menuSelection = 0;
    static int arrowPhase = 0;
    static int menuBlink = 0;
    static int menuScroll = 0;
    static int endTimer;
    static final int[] MENU_ITEMS = new int[]{
        1, 2, 11, 10, 4, 3, -1, 12
    };
    static final int menuItemCount = MENU_ITEMS.length;
    static int pauseSelection = 0;
    /**
     * Device profile from detectDevice; profile 2 clips through a screen-sized clip plus clipRect
     * and plays clip 9 at a fixed gain.
     */
    static int controlProfile = 3;
    static boolean firstRun = false;
    /**
     * Index into the key mask arrays.
     */
    static int keyLayout = 1;
    static int optionIndex = 0;
    static boolean loading = true;
    static boolean painting = false;
    static boolean levelSelected = false;
    /**
     * Set to make the run loop call loadLevel on the game thread; cleared only after a load
     * succeeds.
     */
    static boolean loadRequested = false;
    static int loadProgress = 0;
    /**
     * inSection and inSubSection are flipped by events 200 and 201.
     */
    static boolean inSection;
    static boolean sectionPending;
    static boolean inSubSection;
    static int briefingLine;
    static int sectionLength;
    static int briefingTimer;
    static Image briefingImage = Image.createImage(160, 24);
    /**
     * updatePlayer sets 2 when pause is pressed; loadLevel resets it to 0.
     */
    static int pauseRequest = 0;
    static int pauseMenu = 0;
    /**
     * Makes run refuse a second execution; a second start destroys the app instead.
     */
    static boolean started = false;
    /**
     * Set by hideNotify and cleared by showNotify or restoreDisplay; the run loop skips frames
     * while it is true.
     */
    static boolean hidden = false;
    static boolean imagesLoaded = false;

    /**
     * Registers this canvas as GloftSSE1.canvas, shows it and starts the game thread; canvas is
     * set before the thread starts because run reaches loadAllImages, which repaints through
     * GloftSSE1.canvas.
     */
    GameCanvas() {
        GloftSSE1.canvas = this;
        Display.getDisplay(GloftSSE1.instance).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Loads every image while showing progress, clears stage flags and view offsets, loads the
     * score table the first time, and, unless gameState is 9, enters menu state 5 at menu screen
     * 11 on a first run or 0 otherwise. It always returns 1.
     */
    public static int resetGame() {
        loadProgress = 0;
        loadAllImages();
        loadProgress = 0;
        for (int i = 0; i < 5; i++) {
            stageFlags[i] = false;
        }
        loading = true;
        viewY = 24;
        viewX = 8;
        screenOffsetY = 0;
        // MainScreen.initialized makes the score table load only once per run of the app.
        if (!MainScreen.initialized) {
            MainScreen.loadScores();
        }
        MainScreen.initialized = true;
        loadedLevel = -1;
        loadProgress = 0;
        if (gameState != 9) {
            loadProgress = 0;
            MainScreen.menuState = 1;
            if (firstRun) {
                menuScreen = 11;
            } else {
                menuScreen = 0;
            }
            gameState = 5;
        }
        return 1;
    }

    // little-endian 16-bit value
    short readShort(InputStream stream) throws IOException {
        // The low byte is masked to 0..255 while the high byte keeps its sign, so bytes 0x34, 0x12
        // give 0x1234 and 0xFF, 0xFF give -1.
        byte[] bytes = new byte[2];
        stream.read(bytes);
        return (short) (bytes[0] & 255 | bytes[1] << 8);
    }

    /**
     * Returns the byte sign-extended, so 0xFF reads as -1; callers wanting 0..255 mask with 255.
     */
    short readByte(InputStream stream) throws IOException {
        byte[] bytes = new byte[1];
        stream.read(bytes);
        return bytes[0];
    }

    /**
     * Rebuilds play state for level: sets up or clears the pools, reads the level's screens and
     * events from levelFile, reads and caches its tile grid, draws the first background screen
     * into mapBuffer, measures the marked section and resets per-level counters. It runs on the
     * game thread when loadRequested is set, and any exception it throws makes run switch to error
     * state 3.
     */
    void loadLevel() throws Exception {
        loading = true;
        loadProgress = 0;
        // Repaint before the slow reads so the loading screen shows with loadProgress at 0.
        repaint();
        serviceRepaints();
        // Pools are built on the first load only; pool 3 holds one entry, so createPlayer's
        // allocate returns pools[3][0], which becomes player with its shadow and layer 8.
        if (pools == null) {
            pools = new Enemy[POOL_SIZES.length][];
            for (int pool = 0; pool < POOL_SIZES.length; pool++) {
                pools[pool] = new Enemy[POOL_SIZES[pool]];
                for (int i = 0; i < POOL_SIZES[pool]; i++) {
                    pools[pool][i] = new Enemy();
                }
            }
            poolCounts = new short[POOL_SIZES.length];
            layers = new Enemy[10][];
            for (int i = 0; i < 10; i++) {
                layers[i] = new Enemy[80];
            }
            layerCounts = new byte[10];
            player = pools[3][0];
            createPlayer(3);
        } else {
            // Later loads mark every pool except the player's free and empty every layer, so the
            // player is put back into its layer and gets a new shadow, its old shadow's pool-8
            // entry having just been cleared.
            for (int pool = 0; pool < POOL_SIZES.length; pool++) {
                if (pool != 3) {
                    poolCounts[pool] = 0;
                    for (int i = 0; i < POOL_SIZES[pool]; i++) {
                        pools[pool][i].free = true;
                    }
                }
            }
            for (int layer = 0; layer < 10; layer++) {
                layerCounts[layer] = 0;
                for (int i = 0; i < layers[layer].length; i++) {
                    layers[layer][i] = null;
                }
            }
            addToLayer(player);
            player.childSprite = createShadow(player, 16, 16, 54);
        }
        // Level file layout: a level count, then per level a screen count and that many screen
        // ids, an event count, and 34 bytes per event. Levels before the wanted one are read only
        // to step past them.
        InputStream stream = getClass().getResourceAsStream(levelFile);
        levelCount = readShort(stream);
        for (int lvl = 0; lvl <= level; lvl++) {
            screenCount = readShort(stream);
            for (int i = 0; i < screenCount; i++) {
                screens[i] = readShort(stream);
            }
            eventCount = readShort(stream);
            int pos = 0;
            if (lvl == level) {
                // Each 34-byte event record is 17 little-endian shorts; the first is skipped (pos
                // += 2) and the other 16 become events[ev][0..15].
                byte[] data = new byte[eventCount * 17 * 2];
                for (int i = 0; i < eventCount * 17 * 2; i++) {
                    data[i] = (byte) readByte(stream);
                }
                for (int ev = 0; ev < eventCount; ev++) {
                    pos += 2;
                    for (int field = 0; field < 16; field++) {
                        events[ev][field] = (short) (data[pos] & 255 | data[pos + 1] << 8);
                        pos += 2;
                    }
                }
            } else {
                stream.skip(eventCount * 17 * 2);
            }
        }
        stream.close();
        loadProgress = 100;
        repaint();
        serviceRepaints();
        if (level > 8) {
            tiledBackground = false;
        } else {
            tiledBackground = true;
        }
        // Grid header as read: one skipped byte, tile width, tile height, a 16-bit tile count,
        // another skipped byte, then 16-bit width and height, all little-endian; the cells follow
        // row by row.
        int gridIndex = LEVEL_GRIDS[level];
        if (tiledBackground && grids[gridIndex] == null) {
            InputStream gridStream = getClass().getResourceAsStream("/grid_epA.dat");
            if (GRID_OFFSETS[gridIndex] > 0) {
                gridStream.skip(GRID_OFFSETS[gridIndex]);
            }
            gridStream.skip(1L);
            tileWidth = readByte(gridStream);
            tileHeight = readByte(gridStream);
            gridTileCounts[gridIndex] = readByte(gridStream) & 255;
            gridTileCounts[gridIndex] |= (readByte(gridStream) & 255) << 8;
            gridStream.skip(1L);
            gridWidths[gridIndex] = readByte(gridStream) & 255;
            gridWidths[gridIndex] |= (readByte(gridStream) & 255) << 8;
            gridHeights[gridIndex] = readByte(gridStream) & 255;
            gridHeights[gridIndex] |= (readByte(gridStream) & 255) << 8;
            tilesPerRow = 32;
            grids[gridIndex] = new short[gridHeights[gridIndex]][gridWidths[gridIndex]];
            int pos = 0;
            // Grids with fewer than 256 tiles store one unsigned byte per cell, larger ones two
            // bytes little-endian.
            if (gridTileCounts[gridIndex] < 256) {
                byte[] data = new byte[gridHeights[gridIndex] * gridWidths[gridIndex]];
                for (int i = 0; i < gridHeights[gridIndex] * gridWidths[gridIndex]; i++) {
                    data[i] = (byte) readByte(gridStream);
                }
                for (int row = 0; row < gridHeights[gridIndex]; row++) {
                    for (int col = 0; col < gridWidths[gridIndex]; col++) {
                        grids[gridIndex][row][col] = (short) (data[pos] & 255);
                        pos++;
                    }
                }
            } else {
                byte[] data = new byte[gridHeights[gridIndex] * gridWidths[gridIndex] * 2];
                for (int i = 0; i < gridHeights[gridIndex] * gridWidths[gridIndex] * 2; i++) {
                    data[i] = (byte) readByte(gridStream);
                }
                for (int row = 0; row < gridHeights[gridIndex]; row++) {
                    for (int col = 0; col < gridWidths[gridIndex]; col++) {
                        grids[gridIndex][row][col] = (short) (data[pos] & 255 | (data[pos + 1] & 255) << 8);
                        pos += 2;
                    }
                }
            }
            gridStream.close();
        }
        // Draws the first screen's slice of the grid into mapBuffer, one clipped tile at a time.
        if (tiledBackground) {
            int tileset = SCREEN_TILESETS[screens[0]];
            tilesetImage = TILESET_IMAGES[tileset];
            debugText = "" + tilesetImage;
            gridWidth = gridWidths[tileset];
            gridHeight = gridHeights[tileset];
            grid = grids[tileset];
            Graphics graphics = mapBuffer.getGraphics();
            Image image = images[tilesetImage];
            if (image == null) {
                debugText = debugText + " is null";
            }
            // Screens stack upward from the bottom of the grid. With 16-pixel tiles rows is 10,
            // and for a grid 40 rows high whose tileset starts at this screen, gridRow = row + 40
            // - 10, so the bottom ten rows are drawn.
            int rows = 160 / tileHeight;
            for (int row = 0; row < rows; row++) {
                int gridRow = row + gridHeight - (screens[0] - TILESET_FIRST_SCREEN[tileset] + 1) * rows;
                for (int col = 0; col < gridWidth; col++) {
                    if (controlProfile == 2) {
                        graphics.setClip(0, 0, 176, 208);
                        graphics.clipRect(col * tileWidth, row * tileHeight, tileWidth, tileHeight);
                    } else {
                        graphics.setClip(col * tileWidth, row * tileHeight, tileWidth, tileHeight);
                    }
                    short tile = grid[gridRow][col];
                    // Tiles are numbered row-major on a sheet 32 tiles wide: tile 35 with 16-pixel
                    // tiles comes from (48, 16). Drawing the whole sheet shifted by that amount
                    // through a tile-sized clip copies just that tile.
                    int srcX = tile % tilesPerRow * tileWidth;
                    int srcY = tile / tilesPerRow * tileHeight;
                    graphics.drawImage(image, col * tileWidth - srcX, row * tileHeight - srcY, 0);
                }
            }
        } else {
            // Non-tiled levels fill the buffer with image 1 twice: the left 80 columns get it
            // flipped (manipulation 8192 is DirectGraphics.FLIP_HORIZONTAL) drawn at x -80, the
            // right 80 columns get it as is at x 80.
            Graphics graphics = mapBuffer.getGraphics();
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
            graphics.setClip(0, 0, 176, 208);
            graphics.clipRect(0, 0, 80, 160);
            directGraphics.drawImage(images[1], -80, 0, 0, 8192);
            graphics.setClip(0, 0, 176, 208);
            graphics.clipRect(80, 0, 80, 160);
            directGraphics.drawImage(images[1], 80, 0, 0, 0);
        }
        // sectionLength is the scrolled distance in pixels between the first and last kind-200
        // events: first at screen 2 offset 40 and last at screen 4 offset 10 give 2 * 160 + 10 -
        // 40 = 290. Without such events it stays 0.
        sectionLength = 0;
        int first = -1;
        int last = -1;
        for (int ev = 0; ev < eventCount; ev++) {
            if (events[ev][2] == 200) {
                if (first == -1) {
                    first = ev;
                }
                last = ev;
            }
        }
        if (first != -1 && last != -1) {
            sectionLength = (events[last][0] - events[first][0]) * 160 + events[last][1] - events[first][1];
        }
        // Everything per-level starts fresh here; player.state 0 makes the next updatePlayer run
        // the full reset.
        MainScreen.levelTimer = 0;
        eventIndex = 0;
        screenIndex = 0;
        prevScreenIndex = 0;
        levelStartScreen = screens[0];
        scrollPos = 0;
        prevScroll = 0;
        scrollDelta = 0;
        wingmenCount = 0;
        briefingLine = 0;
        briefingTimer = 0;
        wingmenActive = false;
        pauseRequest = 0;
        shadowsEnabled = true;
        loading = false;
        bombTimer = 0;
        player.state = 0;
        inSection = false;
        inSubSection = false;
        sectionPending = true;
        enemiesSpawned = 0;
        enemiesKilled = 0;
        medals = 0;
        if (level == 4) {
            autoFireActive = false;
        } else {
            autoFireActive = autoFire;
        }
        // Adding 1 or 2 modulo 3 always picks one of the two ships other than ship.
        MainScreen.portraitFrame = (ship + randomRange(1, 2)) % 3;
        // Set last, so loadedLevel only names a level once all of its data is in place.
        loadedLevel = level;
    }

    /**
     * Sets the key's bit in rawKeys; in menu state 5, except menu screen 12, it also repaints at
     * once instead of waiting for the loop.
     */
    protected void keyPressed(int keyCode) {
        rawKeys |= keyMask(keyCode);
        if (gameState == 5 && menuScreen != 12) {
            repaint();
            serviceRepaints();
        }
    }

    /**
     * A repeat only re-sets a bit that is already set, so it never produces a new press.
     */
    protected void keyRepeated(int keyCode) {
        rawKeys |= keyMask(keyCode);
    }

    protected void keyReleased(int keyCode) {
        rawKeys &= ~keyMask(keyCode);
    }

    /**
     * Maps a key code to one mask bit; unknown codes give 0 and are ignored. Digit characters '1'
     * to '9' map to 256 through 65536, each twice the last, '0' to 131072, '*' to 262144, '#' to
     * 524288, and codes -5 and 32 share 1048576, so both act as one key.
     */
    private long keyMask(int keyCode) {
        switch (keyCode) {

            default:
                return 0;

            case -1:
                return 1;

            case -2:
                return 2;

            case -3:
                return 4;

            case -4:
                return 8;

            case -5:
                return 1048576;

            case -6:
                return 16;

            case -7:
                return 32;

            case 49:
                return 256;

            case 50:
                return 512;

            case 51:
                return 1024;

            case 52:
                return 2048;

            case 53:
                return 4096;

            case 54:
                return 8192;

            case 55:
                return 16384;

            case 56:
                return 32768;

            case 57:
                return 65536;

            case 35:
                return 524288;

            case 42:
                return 262144;

            case 32:
                return 1048576;

            case 48:
                return 131072;
        }
    }

    /* once per frame, keep input bitfield up to date.  */
    public static void updateKeys() {
        // Press and release are edges between the previous snapshot and rawKeys, so a second call
        // within the same frame would report nothing as pressed.
        keysPrev = keysHeld;
        keysPressed = ~keysHeld & rawKeys;
        keysReleased = keysHeld & ~rawKeys;
        keysHeld = rawKeys;
    }

    public void restoreDisplay() {
        // Only puts the canvas back on the display if hideNotify marked it hidden.
        if (hidden) {
            hidden = false;
            Display.getDisplay(GloftSSE1.instance).setCurrent(this);
        }
    }

    public void pauseGame() {
    }

    // Draw image from resources at position x,y with source offset srcX,srcY and a window of width,height
    public static void drawSprite(Graphics graphics, int imageIndex, int x, int y, int srcX, int srcY, int width, int height) {
        drawImagePart(graphics, images[imageIndex], x, y, srcX, srcY, width, height);
    }

    // Draw image at position x,y with source offset srcX,srcY and a window of width,height
    public static void drawImagePart(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height) {
        // A sub-rectangle is copied by clipping to the destination and drawing the whole image so
        // that (srcX, srcY) lands on (x, y). In gameState 5 everything moves down by
        // screenOffsetY; profile 2 resets the clip to the 176x208 screen and intersects instead of
        // setting it directly.
        if (gameState == 5) {
            if (controlProfile == 2) {
                graphics.setClip(0, 0, 176, 208);
                graphics.clipRect(x, y + screenOffsetY, width, height);
            } else {
                graphics.setClip(x, y + screenOffsetY, width, height);
            }
            graphics.drawImage(image, x - srcX, y - srcY + screenOffsetY, 0);
        } else {
            if (controlProfile == 2) {
                graphics.setClip(0, 0, 176, 208);
                graphics.clipRect(x, y, width, height);
            } else {
                graphics.setClip(x, y, width, height);
            }
            graphics.drawImage(image, x - srcX, y - srcY, 0);
        }
    }

    // font 0 draws digits only, font 1 draws proportional text
    public static void drawText(Graphics graphics, String text, int x, int y, int font) {
        // Font 0 has 8x8 digit glyphs stacked vertically; any other character is clamped by code
        // to '0' or '9', so a space (32) prints as 0. Font 1 glyphs are 8x12, stacked from the
        // space character, and the pen advances by MainScreen.charWidths; '!' on menu screen 12 is
        // drawn and advanced only 3 pixels wide.
        int cursor = x;
        for (int i = 0; i < text.length(); i++) {
            int ch = text.charAt(i);
            if (font == 0) {
                int digit = clamp(ch, 48, 57) - 48;
                drawSprite(graphics, FONT_IMAGES[font], x + i * 8, y, 0, digit * 8, 8, 8);
            } else if (font == 1) {
                ch -= 32;
                if (ch == 1 && gameState == 5 && menuScreen == 12) {
                    drawSprite(graphics, FONT_IMAGES[font], cursor, y, 0, ch * 12, 3, 12);
                    cursor += 3;
                } else {
                    drawSprite(graphics, FONT_IMAGES[font], cursor, y, 0, ch * 12, 8, 12);
                    cursor += MainScreen.charWidths[ch];
                }
            }
        }
    }

    public void paint(Graphics graphics) {
        // All drawing, and whatever per-frame work MainScreen does there, goes through
        // MainScreen.paintScreen.
        MainScreen.paintScreen(graphics);
    }

    /**
     * Game thread: loads sounds once, runs resetGame, then loops until gameState becomes 2,
     * repainting each frame, pacing to fps, measuring frameTime and servicing level-load requests,
     * and finally destroys the app.
     */
    public void run() {
        if (started) {
            GloftSSE1.instance.destroyApp(true);
            return;
        }
        started = true;
        if (sounds == null) {
            sounds = new Sound[10];
            soundData = new byte[10][];
            soundPlaying = new boolean[10];
            // A failed read is swallowed and leaves the rest of data zero; the clips are still cut
            // and built from it.
            byte[] data = new byte[SOUND_OFFSETS[10]];
            try {
                InputStream stream = getClass().getResourceAsStream("/ott.dat");
                for (int i = 0; i < SOUND_OFFSETS[10]; i++) {
                    data[i] = (byte) readByte(stream);
                }
                stream.close();
            } catch (Exception e) {
            }
            // Clip i is the slice between consecutive SOUND_OFFSETS entries, copied into its own
            // array for the Sound object.
            for (int i = 0; i < 10; i++) {
                soundData[i] = new byte[SOUND_OFFSETS[i + 1] - SOUND_OFFSETS[i]];
                System.arraycopy(data, SOUND_OFFSETS[i], soundData[i], 0, SOUND_OFFSETS[i + 1] - SOUND_OFFSETS[i]);
                sounds[i] = new Sound(soundData[i], 1);
                soundPlaying[i] = false;
            }
        }

        long lastFrame = 0L;
        long lastTick = 0L;
        int lastState = -1;
        int lastSubState = -1;
        repaint();
        serviceRepaints();
        resetGame();
        if (!firstRun) {
            playSound(9);
        }
        while (gameState != 2) {
            Thread.yield();
            // While hidden the loop only yields, with no repaint or update.
            if (hidden) {
                continue;
            }
            repaint();
            serviceRepaints();
            try {
                // limit the frame rate while the state is unchanged
                if (lastState == gameState && lastSubState == menuScreen) {
                    // With fps 20 the budget is 50 ms, so a frame whose work took 35 ms sleeps 15.
                    // A clock jump can make the wait huge, so waits over 3 s become 100 ms. The
                    // first frame after a state or menu change is not delayed at all.
                    long wait = 1000 / fps - (System.currentTimeMillis() - lastFrame);
                    if (wait > 3000L) {
                        wait = 100L;
                    }
                    if (wait > 0L) {
                        Thread.sleep(wait);
                    }
                }
                lastFrame = System.currentTimeMillis();
                lastState = gameState;
                lastSubState = menuScreen;
            } catch (Exception e) {
            }
            frameTime = System.currentTimeMillis() - lastTick;
            lastTick = System.currentTimeMillis();
            if (frameTime > 3000L) {
                frameTime = 100L;
            }
            // Levels load here on the game thread between frames; an exception switches to error
            // state 3 with an "ld:" message.
            if (loadRequested) {
                try {
                    loadLevel();
                    loadRequested = false;
                    playSound(8);
                } catch (Exception e) {
                    gameState = 3;
                    errorMessage = "ld: " + e.getMessage();
                }
            }
        }
        GloftSSE1.instance.destroyApp(true);
    }

    public void stopGame() {
    }

    /**
     * Inclusive range: a non-negative draw modulo (max - min + 1), shifted by min. randomRange(1,
     * 2) gives 1 or 2, randomRange(-24, 24) one of 49 values.
     */
    public static int randomRange(int min, int max) {
        int value = random.nextInt();
        if (value < 0) value = -value;
        return value % (max - min + 1) + min;
    }

    // 0 for positive, 1 for zero, 2 for negative
    public static int signIndex(int value) {
        // Serves as a row or column index into DIRECTION_GRID; callers also use 1 - signIndex(v)
        // to get +1, 0 or -1.
        if (value > 0) {
            return 0;
        }
        if (value == 0) {
            return 1;
        }
        return 2;
    }

    /**
     * Bounds are inclusive; a value below min returns min before max is even checked.
     */
    public static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    // back to the eight default high scores
    public static void resetHighScores() {
        for (int i = 0; i < 8; i++) {
            highScores[i] = defaultScores[i];
            highScoreStages[i] = defaultStages[i];
            highScorePilots[i] = defaultPilots[i];
            highScoreNames[i] = defaultNames[i];
        }
    }

    // one of 8 directions (0 = up, clockwise) for the vector dx,dy
    public static byte direction8(int dx, int dy) {
        // The angle is first bucketed by |dy| * 8 / |dx|: 19 or more (steeper than about 2.4 to 1)
        // is vertical 0, 3 to 18 diagonal 1, below 3 horizontal 2, with dx 0 counted as vertical.
        // The signs then mirror it into the right quadrant.
        byte direction;
        if (dx == 0) {
            direction = 0;
        } else {
            int slope = Math.abs(dy) * 8 / Math.abs(dx);
            if (slope >= 19) {
                direction = 0;
            } else if (slope < 19 && slope >= 3) {
                direction = 1;
            } else {
                direction = 2;
            }
        }
        // signX and signY are +1, 0 or -1. Traces: (10, -10) keeps 1, up-right; (10, 10) becomes 4
        // - 1 = 3; (-10, 10) becomes 1 + 4 = 5; (-10, -10) becomes (8 - 1) % 8 = 7; (-10, 0)
        // becomes 6; (0, 5) becomes 4, down.
        int signX = 1 - signIndex(dx);
        int signY = 1 - signIndex(dy);
        if (signX < 0) {
            if (signY > 0) {
                direction += 4;
            } else {
                direction = (byte) ((8 - direction) % 8);
            }
        } else if (signY > 0) {
            direction = (byte) (4 - direction);
        }
        return direction;
    }

    /**
     * Plays clip id once unless sound is off. Clips 1, 8 and 9 are stopped if playing (state 0 is
     * the library's playing state), but any other clip still playing makes this request be
     * dropped. Clip 9 plays at gain 96 on profile 2 and at clip 0's gain otherwise.
     */
    public static void playSound(int id) {
        if (soundOff) {
            return;
        }
        for (int i = 0; i < 10; ++i) {
            if (sounds[i].getState() == 0) {
                if (i != 9 && i != 8 && i != 1) {
                    return;
                }
                sounds[i].stop();
            }
        }
        if (id == 9) {
            if (controlProfile == 2) {
                sounds[id].setGain(96);
            } else {
                sounds[id].setGain(sounds[0].getGain());
            }
        }
        sounds[id].play(1);
    }

    /**
     * Chooses controlProfile from the prefix of the microedition.platform property; a missing
     * property gives 3 and an unmatched prefix keeps the current value. For one prefix a
     * zero-length vibration call decides: IllegalStateException gives 0, success or any other
     * exception gives 4.
     */
    public static void detectDevice() {
        String platform = System.getProperty("microedition.platform");
        if (platform != null) {
            if (platform.startsWith("Nokia7650")) {
                controlProfile = 3;
            } else if (platform.startsWith("NokiaN-Gage")) {
                controlProfile = 4;
            } else if (platform.startsWith("Nokia3650")) {
                try {
                    DeviceControl.startVibra(0, 0L);
                    controlProfile = 4;
                } catch (IllegalStateException e) {
                    controlProfile = 0;
                } catch (Exception e) {
                    controlProfile = 4;
                }
            } else if (platform.startsWith("Nokia6600")) {
                controlProfile = 2;
            } else if (platform.startsWith("Nokia3660")) {
                controlProfile = 1;
            }
        } else {
            controlProfile = 3;
        }
    }

    /**
     * Boxes centred on (x, y) with half extents; edges that just touch count. Hit boxes can be
     * smaller than sprites, as with the player's 8x10 half extents on a 32x32 image.
     */
    public static boolean overlaps(Enemy a, Enemy b) {
        return a.y + a.halfHeight >= b.y - b.halfHeight && b.y + b.halfHeight >= a.y - a.halfHeight && a.x + a.halfWidth >= b.x - b.halfWidth && b.x + b.halfWidth >= a.x - a.halfWidth;
    }

    /**
     * One frame of play: optional cheat shortcuts, scrolling, at most one event, then the per-kind
     * updates in a fixed order, each reading the state the earlier ones left this frame.
     */
    public static void updateGame() {
        // With skipEnabled, holding '*' ends the level through the fly-off state.
        if (skipEnabled && (keysHeld & 0x40000L) != 0L) {
            player.state = 2;
        }
        // Once armed, the whole update is skipped and a held key picks an action: '1' to '6' load
        // levels 0, 2, 4, 5, 7 and 9, '7' toggles infinite lives, '8' jumps to stage end 6 for
        // level 5, '9' finishes the level, '#' cycles the weapon level, '0' raises fps, bits 16
        // and 32 toggle debug or refill bombs. With no such key it stays armed.
        if (cheatsEnabled) {
            if (cheatKeyArmed) {
                cheatKeyArmed = false;
                if ((keysHeld & 0x100L) != 0L) {
                    level = 0;
                    loadRequested = true;
                    menuScreen = 5;
                    levelSelected = true;
                    gameState = 5;
                } else if ((keysHeld & 512L) != 0L) {
                    level = 2;
                    loadRequested = true;
                    menuScreen = 5;
                    levelSelected = true;
                    gameState = 5;
                } else if ((keysHeld & 1024L) != 0L) {
                    level = 4;
                    loadRequested = true;
                    menuScreen = 5;
                    levelSelected = true;
                    gameState = 5;
                } else if ((keysHeld & 2048L) != 0L) {
                    level = 5;
                    loadRequested = true;
                    menuScreen = 5;
                    levelSelected = true;
                    gameState = 5;
                } else if ((keysHeld & 4096L) != 0L) {
                    level = 7;
                    loadRequested = true;
                    menuScreen = 5;
                    levelSelected = true;
                    gameState = 5;
                } else if ((keysHeld & 8192L) != 0L) {
                    level = 9;
                    loadRequested = true;
                    menuScreen = 5;
                    levelSelected = true;
                    gameState = 5;
                } else if ((keysHeld & 16384L) != 0L) {
                    infiniteLives = !infiniteLives;
                } else if ((keysHeld & 32768L) != 0L) {
                    level = 5;
                    MainScreen.stageEndCount = 0;
                    gameState = 5;
                    menuScreen = 6;
                } else if ((keysHeld & 65536L) != 0L) {
                    player.state = 2;
                } else if ((keysHeld & 0x80000L) != 0L) {
                    weaponLevel = (byte) ((weaponLevel + 1) % 3);
                } else if ((keysHeld & 0x20000L) != 0L) {
                    fps += 5;
                    if (fps > 60) {
                        fps = 20;
                    }
                } else if ((keysHeld & 16L) != 0L) {
                    debugToggle = !debugToggle;
                } else if ((keysHeld & 0x20L) != 0L) {
                    bombs = 4;
                } else {
                    cheatKeyArmed = true;
                }
                return;
            }
            if ((keysHeld & 0x40000L) != 0L) {
                cheatKeyArmed = true;
            }
        }
        // scroll position is kept in 1/8 pixels
        prevScroll = scrollPos >> 3;
        // With scrollSpeed 8 the view moves one pixel per frame; 12 moves 1 and 2 pixels
        // alternately. Once the pixel position passes 160 a whole screen (1280 eighths) is removed
        // and screenIndex advances, keeping scrollPos >> 3 near 0..160.
        scrollPos += scrollSpeed;
        scrollDelta = (scrollPos >> 3) - prevScroll;
        if (scrollPos >> 3 > 160) {
            scrollPos -= 1280;
            prevScreenIndex = screenIndex;
            screenIndex++;
        }
        // An event fires once its screen is reached and the scroll has passed its offset, or once
        // a later screen is reached; only one is consumed per frame, so a backlog drains in file
        // order.
        if (eventIndex < eventCount && (screenIndex == events[eventIndex][0] && scrollPos >> 3 >= events[eventIndex][1] || screenIndex > events[eventIndex][0])) {
            // Kinds below 100 become spawners, which keep a reference to this events row rather
            // than a copy.
            if (events[eventIndex][2] < 100) {
                createSpawner(events[eventIndex]);
            } else {
                switch (events[eventIndex][2]) {
                    case 100:
                        // Field 9 sets (100) or adjusts (101) the scroll speed in eighths of a
                        // pixel per frame.
                        scrollSpeed = events[eventIndex][9];
                        break;
                    case 101:
                        scrollSpeed += events[eventIndex][9];
                        break;
                    // Field 10 chooses the shadow mode: 0 off, 1 on with offsets from fields 8 and
                    // 9, 2 on with the default 20, 20.
                    case 104:
                        if (events[eventIndex][10] == 0) {
                            shadowsEnabled = false;
                            break;
                        }
                        if (events[eventIndex][10] == 1) {
                            shadowsEnabled = true;
                            shadowOffsetX = events[eventIndex][8];
                            shadowOffsetY = events[eventIndex][9];
                            break;
                        }
                        if (events[eventIndex][10] == 2) {
                            shadowsEnabled = true;
                            shadowOffsetX = 20;
                            shadowOffsetY = 20;
                        }
                        break;
                    // Fields 10 to 12 set the armor of ships 0 to 2; fields 10 to 14 of kind 120
                    // replace the bonus thresholds.
                    case 110:
                        shipArmor[0] = events[eventIndex][10];
                        shipArmor[1] = events[eventIndex][11];
                        shipArmor[2] = events[eventIndex][12];
                        break;
                    case 120:
                        bonusThresholds[0] = (byte) events[eventIndex][10];
                        bonusThresholds[1] = (byte) events[eventIndex][11];
                        bonusThresholds[2] = (byte) events[eventIndex][12];
                        bonusThresholds[3] = (byte) events[eventIndex][13];
                        bonusThresholds[4] = (byte) events[eventIndex][14];
                        break;
                    // Paired 200 events mark the start and end of a section, whose length
                    // loadLevel measured.
                    case 200:
                        inSection = !inSection;
                        break;
                    case 201:
                        inSubSection = !inSubSection;
                        break;
                    case 999:
                        // wait here until the player finishes the level
                        if (player.state == 1) {
                            player.state = 2;
                            break;
                        }
                        // Stepping back cancels the increment below, so this event is tested again
                        // next frame, until the player is in normal flight and gets switched to
                        // the fly-off state.
                        eventIndex--;
                        break;
                    default:
                        break;
                }
            }
            eventIndex++;
        }
        // updatePlayer runs first so firing and shotCooldown are already current when
        // updateWingmen reads them.
        updatePlayer();
        updateWingmen();
        updatePlayerShots();
        updateSpawners();
        updateEnemies();
        updateEffects();
        updateBullets();
        updateItems();
    }

    /**
     * Player state machine: 0 full reset, 6 level reset and 7 position reset fall through one
     * another into 1, normal flight with input, bombs, charge beam and shooting; 2 flies off after
     * the level, 3 parks the ship while a boss sinks, 4 destroyed, 5 respawning. Afterwards it
     * picks the banking frame, counts down bombTimer and places the shadow.
     */
    public static void updatePlayer() {
        // Pause is checked before the state switch, so it works in every state.
        if ((keysPressed & KEYS_PAUSE[keyLayout]) != 0L) {
            hudDirty = true;
            pauseSelection = 0;
            pauseRequest = 2;
        }
        switch (player.state) {
            case 0:
                player.health = 3;
                playerCounter = 0;
                shotCooldown = 0;
                sameDirFrames = 0;
                knockback = 0;
                player.frame = 0;
                firing = false;
                fireTimer = 0;
                chargeLevel = 0;
                chargeTime = 0;
                beamTime = 0;
                // falls through
            case 6:
                // Entering 7 at the end of the chain always puts the ship at (80, 142) with 63
                // invulnerable frames and returns it to state 1.
                levelCounter = 0;
                levelTimer = 0;
                medals = 0;
                wingmenActive = false;
                // falls through
            case 7:
                player.y = 142;
                player.x = 80;
                player.frame = 0;
                player.vx = 0;
                player.vy = 0;
                invulnTimer = 63;
                player.timer = 0;
                respawnCounter = 0;
                player.state = 1;
                break;
            case 1:
                // During invulnerability player.timer, the hit count, is held at 0, and the sprite
                // alternates hidden (-1) and image 6 each frame, ending visible when the timer
                // reaches 0.
                if (invulnTimer > 0) {
                    invulnTimer--;
                    player.timer = 0;
                    if (player.imageIndex != -1 && invulnTimer != 0) {
                        player.imageIndex = -1;
                    } else {
                        player.imageIndex = 6;
                    }
                } else {
                    player.imageIndex = 6;
                    // Exceeding this ship's armor destroys it: an explosion, a 26-frame hidden
                    // delay in state 4, then the life is taken.
                    if (player.timer > shipArmor[ship]) {
                        spawnExplosion(player.x, player.y);
                        invulnTimer = 26;
                        player.imageIndex = -1;
                        player.state = 4;
                        playSound(7);
                        break;
                    }
                }
                // A bomb needs no bomb still running, a fresh bomb press, at least one bomb and,
                // with cheats on, no '*' press, since '*' is both a layout-0 bomb key and the
                // cheat arm key. It clears every enemy bullet (pool 4) and player shot (pool 5).
                if (bombTimer == 0 && (keysPressed & KEYS_BOMB[keyLayout]) != 0L && (!cheatsEnabled || (keysPressed & 0x40000L) == 0L) && bombs != 0) {
                    short bulletCount = poolCounts[4];
                    int freed = 0;
                    // Counting freed entries against the live count lets the scan stop early
                    // instead of walking the whole pool.
                    for (int i = 0; i < pools[4].length && freed < bulletCount; i++) {
                        if (!pools[4][i].free) {
                            free(pools[4][i]);
                            freed++;
                        }
                    }
                    short shotCount = poolCounts[5];
                    int freedShots = 0;
                    for (int i = 0; i < pools[5].length && freedShots < shotCount; i++) {
                        if (!pools[5][i].free) {
                            free(pools[5][i]);
                            freedShots++;
                        }
                    }
                    bombTimer = 15;
                    bombs--;
                    hudDirty = true;
                }
                // For each of the 15 frames bombTimer is positive (it starts at 15 and drops at
                // the end of this method), every hittable enemy within its own size of the field
                // loses 3 health, 45 in total, and one explosion appears at a random point.
                if (bombTimer > 0) {
                    int seen = 0;
                    for (int i = 0; i < pools[0].length && seen < poolCounts[0]; i++) {
                        if (!pools[0][i].free) {
                            Enemy enemy = pools[0][i];
                            if (enemy.x <= 160 + enemy.width && enemy.y <= 160 + enemy.height && enemy.x >= -enemy.width && enemy.y >= -enemy.height && enemy.hittable) {
                                enemy.health -= 3;
                            }
                            seen++;
                        }
                    }
                    explode(randomRange(0, 160), randomRange(0, 160));
                }
                // Knockback overrides steering: it is written to vx and moves one step toward 0
                // per frame, so 6 lasts six frames.
                if (knockback != 0) {
                    player.vx = knockback;
                    if (knockback > 0) {
                        knockback--;
                    } else if (knockback < 0) {
                        knockback++;
                    }
                } else {
                    // Holding a direction adds 5 per frame, restarting at 5 when reversing; with
                    // no key, velocity decays to 40 percent, 20 becoming 8, 3, 1 and 0. The limits
                    // below then keep it in the ship's range.
                    if ((keysHeld & leftKeys[keyLayout]) != 0L) {
                        if (player.vx < 0) {
                            player.vx -= 5;
                        } else {
                            player.vx = -5;
                        }
                    } else if ((keysHeld & rightKeys[keyLayout]) != 0L) {
                        if (player.vx > 0) {
                            player.vx += 5;
                        } else {
                            player.vx = 5;
                        }
                    } else {
                        player.vx = (short) (player.vx * 4 / 10);
                    }
                    if ((keysHeld & upKeys[keyLayout]) != 0L) {
                        if (player.vy < 0) {
                            player.vy -= 5;
                        } else {
                            player.vy = -5;
                        }
                    } else if ((keysHeld & downKeys[keyLayout]) != 0L) {
                        if (player.vy > 0) {
                            player.vy += 5;
                        } else {
                            player.vy = 5;
                        }
                    } else {
                        player.vy = (short) (player.vy * 4 / 10);
                    }
                }
                player.vx = (short) clamp(player.vx, SHIP_LIMITS[ship][0], SHIP_LIMITS[ship][1]);
                player.vy = (short) clamp(player.vy, SHIP_LIMITS[ship][2], SHIP_LIMITS[ship][3]);
                firing = false;
                // No new shot or charge starts while a beam is active. A fresh press fires for 8
                // frames; 12 frames of unbroken hold arm a charge of 6 with a sound; further
                // holding adds 1 per frame; release fires a beam of min(chargeLevel, 19), so ten
                // more held frames give a beam of 16.
                if (beamTime == 0) {
                    if (chargeTime < 12) {
                        if ((keysPrev & KEYS_FIRE[keyLayout]) != 0L && (keysHeld & KEYS_FIRE[keyLayout]) != 0L) {
                            chargeTime++;
                        }
                        // Resetting when fire was up last frame makes the count restart with each
                        // new press.
                        if ((keysPrev & KEYS_FIRE[keyLayout]) == 0L) {
                            chargeTime = 0;
                        }
                        if (chargeTime == 12) {
                            chargeLevel = 6;
                        }
                        if (chargeTime == 12) {
                            playSound(6);
                        }
                        // With autofire on, firing is continuous and presses do not set the
                        // 8-frame timer.
                        if ((keysPressed & KEYS_FIRE[keyLayout]) != 0L && !autoFireActive) {
                            fireTimer = 8;
                        }
                        if (fireTimer > 0 || autoFireActive) {
                            firing = true;
                            fireTimer--;
                        }
                    } else if ((keysPrev & KEYS_FIRE[keyLayout]) != 0L && (keysHeld & KEYS_FIRE[keyLayout]) != 0L) {
                        chargeLevel++;
                    } else {
                        // release a charged beam
                        if (chargeLevel > 19) {
                            chargeLevel = 19;
                        }
                        beamTime = chargeLevel;
                        beamWidth = chargeLevel;
                        chargeLevel = 0;
                        chargeTime = 0;
                        playSound(5);
                    }
                }
                keysPrevSnapshot = keysPrev;
                // A volley needs shotCooldown below 0 and resets it to 1; the next two frames
                // count it to 0 and -1, so holding fire gives one volley every 3 frames.
                if (shotCooldown < 0) {
                    if (firing) {
                        for (int i = 0; i < SHOT_PATTERNS[ship][weaponLevel].length; i++) {
                            spawnPlayerShot(player, SHOT_PATTERNS[ship][weaponLevel][i][0], SHOT_PATTERNS[ship][weaponLevel][i][1], 0, 0);
                        }
                        shotCooldown = 1;
                    }
                } else {
                    shotCooldown--;
                }
                // Position moves by about a third of velocity: x 80 with vx 25 gives (240 + 25 +
                // 1) / 3 = 88. y stays between 12 and 160 minus half the ship's width, 144 for a
                // 32-pixel ship.
                player.x = (short) ((player.x * 3 + player.vx + 1) / 3);
                player.y = (short) ((player.y * 3 + player.vy + 1) / 3);
                player.x = (short) clamp(player.x, 12, 148);
                player.y = (short) clamp(player.y, 12, 160 - player.width / 2);
                break;
            case 2:
                // level finished, fly off the top
                beamTime = 0;
                chargeLevel = 0;
                chargeTime = 0;
                player.imageIndex = 6;
                // Above y -20 the level counter advances, the menu shows stage-end screen 6, and
                // this level's medals go into rankPoints.
                if (player.y < -20) {
                    level++;
                    menuScreen = 6;
                    MainScreen.stageEndCount = 0;
                    gameState = 5;
                    rankPoints += medals;
                    break;
                }
                // Until then the ship eases toward x 80 and accelerates upward by 1 pixel per
                // frame each frame.
                if (player.x < 80) {
                    player.vx += 2;
                } else if (player.x > 80) {
                    player.vx -= 2;
                } else {
                    player.vx = 0;
                }
                player.vx = (short) clamp(player.vx, SHIP_LIMITS[0][0], SHIP_LIMITS[0][1]);
                player.x = (short) ((player.x * 3 + player.vx + 1) / 3);
                if (player.vy > 0) {
                    player.vy = -1;
                }
                player.vy--;
                player.y += player.vy;
                break;
            case 3:
                // boss dying, move back to the start position
                player.imageIndex = 6;
                shotCooldown = 0;
                respawnCounter = 0;
                beamTime = 0;
                chargeLevel = 0;
                chargeTime = 0;
                // Moves 3 pixels per frame toward x 80 while more than 8 away, then 1; y
                // approaches 142 by 4 and then 1 in the same way.
                if (Math.abs(80 - player.x) > 8) {
                    if (player.x < 80) {
                        player.x += 3;
                    } else if (player.x > 80) {
                        player.x -= 3;
                    }
                    player.vx = 0;
                } else {
                    if (player.x < 80) {
                        player.x++;
                    } else if (player.x > 80) {
                        player.x--;
                    }
                    player.vx = 0;
                }
                if (Math.abs(142 - player.y) > 8) {
                    if (player.y < 142) {
                        player.y += 4;
                    } else if (player.y > 142) {
                        player.y -= 4;
                    }
                    player.vy = 0;
                    break;
                }
                if (player.y < 142) {
                    player.y++;
                } else if (player.y > 142) {
                    player.y--;
                }
                player.vy = 0;
                break;
            case 4:
                // destroyed
                chargeLevel = 0;
                chargeTime = 0;
                beamTime = 0;
                // The ship stays hidden for invulnTimer frames, then loses a life unless
                // infiniteLives. With lives still 0 or more it restarts below the field at y 172;
                // otherwise gameState 7 starts with endTimer 0.
                if (invulnTimer > 0) {
                    invulnTimer--;
                    player.imageIndex = -1;
                    break;
                }
                if (!infiniteLives) {
                    lives--;
                }
                if (lives >= 0) {
                    player.x = 80;
                    player.vy = 24;
                    player.y = 172;
                    player.state = 5;
                    break;
                }
                gameState = 7;
                endTimer = 0;
                playSound(4);
                break;
            case 5:
                // respawning from below the screen
                chargeLevel = 0;
                chargeTime = 0;
                beamTime = 0;
                // Rises 6 pixels per frame while blinking: from 172 through 166, 160 down to 136,
                // then snaps to 142, gets 1 bomb, drops one weapon level and goes to state 7,
                // which next frame grants 63 invulnerable frames. The return skips the animation
                // code for this frame.
                if (player.y >= 142) {
                    player.y -= 6;
                    if (player.imageIndex == -1) {
                        player.imageIndex = 6;
                        break;
                    }
                    player.imageIndex = -1;
                    break;
                }
                player.y = 142;
                bombs = 1;
                hudDirty = true;
                player.imageIndex = 6;
                if (weaponLevel > 0) {
                    weaponLevel--;
                }
                player.state = 7;
                return;
            default:
                break;
        }

        // Banking: frame steps toward vx's sign and back toward 0 when idle, held to -2..2 until
        // the ship has moved the same way for 11 frames; after that it keeps going and wraps 8 to
        // -6 and -6 to 8, rolling the ship. The fly-off state always rolls.
        if (player.state != 2) {
            if (player.vx * lastPlayerVx > 0) {
                sameDirFrames++;
            } else {
                sameDirFrames = 0;
            }
            lastPlayerVx = player.vx;
            if (player.vx == 0) {
                if (player.frame > 0) {
                    player.frame--;
                } else if (player.frame < 0) {
                    player.frame++;
                }
            } else if (player.vx < 0) {
                player.frame--;
            } else {
                player.frame++;
            }
            if (sameDirFrames < 11) {
                player.frame = (short) clamp(player.frame, -2, 2);
            }
            if (player.frame > 8) {
                player.frame = -6;
            }
            if (player.frame < -6) {
                player.frame = 8;
            }
        } else {
            player.frame++;
            if (player.frame > 8) {
                player.frame = -6;
            }
        }

        // frame / 2 rounds toward zero, so frames -6..8 map to sprite columns 0..7 and the resting
        // frame to column 3; frame -3 gives -1 + 3 = 2. The row is the ship number.
        player.srcX = (short) ((player.frame / 2 + 3) * player.width);
        player.srcY = (short) (ship * player.height);

        if (bombTimer > 0) {
            bombTimer--;
        }

        // The shadow sheet holds 8 columns of 16 pixels per ship in reverse order, so column c of
        // ship s starts at s * 128 + (7 - c) * 16.
        if (player.imageIndex != -1 && shadowsEnabled) {
            player.childSprite.imageIndex = 54;
            player.childSprite.x = (short) (player.x + shadowOffsetX);
            player.childSprite.y = (short) (player.y + shadowOffsetY);
            player.childSprite.srcX = (short) (8 * ship * 16 + (7 - (player.frame / 2 + 3)) * player.childSprite.width);
        } else {
            player.childSprite.imageIndex = -1;
        }
    }

    /**
     * Moves wingmen through three states: 0 flies in toward a station beside the player, 1 follows
     * for 80 frames, 2 flies away and frees itself once outside -16..176. Whenever the player is
     * not in normal flight, a wingman in state 0 or 1 heads for state 2.
     */
    public static void updateWingmen() {
        short count = poolCounts[2];
        int seen = 0;
        for (int i = 0; i < pools[2].length && seen < count; i++) {
            Enemy wingman = pools[2][i];
            if (!wingman.free) {
                seen++;
                switch (wingman.state) {
                    case 0:
                        if (player.state != 1) {
                            wingman.state = 2;
                            break;
                        }
                        // timer starts at 11 and holds two flags: 10 is subtracted when x is
                        // inside the band around the station, and 11 becomes 10 or 1 becomes 0
                        // when y is. When both are settled timer is 0 and the wingman switches to
                        // state 1 with 80 frames. The band edges come from SHIP_LIMITS row
                        // player.shipType.
                        if (wingman.timer != 0) {
                            if (wingman.x < player.x + wingman.offsetX + SHIP_LIMITS[player.shipType][0]) {
                                wingman.vx++;
                            } else if (wingman.x > player.x + wingman.offsetX + SHIP_LIMITS[player.shipType][1]) {
                                wingman.vx--;
                            } else {
                                wingman.vx *= 4;
                                wingman.vx /= 5;
                                if (wingman.timer == 10 || wingman.timer == 11) {
                                    wingman.timer -= 10;
                                }
                            }
                            if (wingman.vx > 0) {
                                wingman.frame = 4;
                            } else {
                                wingman.frame = 2;
                            }
                            if (wingman.y < player.y + wingman.offsetY + SHIP_LIMITS[player.shipType][2]) {
                                wingman.vy++;
                            } else if (wingman.y > player.y + wingman.offsetY + SHIP_LIMITS[player.shipType][3]) {
                                wingman.vy--;
                            } else {
                                wingman.vy *= 4;
                                wingman.vy /= 5;
                                if (wingman.timer == 11) {
                                    wingman.timer = 10;
                                } else if (wingman.timer == 1) {
                                    wingman.timer = 0;
                                }
                            }
                            wingman.vx = (short) clamp(wingman.vx, SHIP_LIMITS[player.shipType][0], SHIP_LIMITS[player.shipType][1]);
                            wingman.vy = (short) clamp(wingman.vy, SHIP_LIMITS[player.shipType][2], SHIP_LIMITS[player.shipType][3]);
                            // Same one-third easing of position as the player uses.
                            wingman.x = (short) ((wingman.x * 3 + wingman.vx + 1) / 3);
                            wingman.y = (short) ((wingman.y * 3 + wingman.vy + 1) / 3);
                            break;
                        }
                        wingman.timer = 80;
                        wingman.state++;
                        break;
                    case 1:
                        // The new velocity is three quarters of the old plus a quarter of the
                        // remaining gap, so a 40-pixel gap from rest gives a 10-pixel step.
                        if (wingman.timer > 0 && player.state == 1) {
                            wingman.vx *= 3;
                            wingman.vx += player.x + wingman.offsetX - wingman.x;
                            wingman.vx /= 4;
                            wingman.vy *= 3;
                            wingman.vy += player.y + wingman.offsetY - wingman.y;
                            wingman.vy /= 4;
                            wingman.x += wingman.vx;
                            wingman.y += wingman.vy;
                            wingman.frame = player.frame;
                            if (firing && shotCooldown < 0) {
                                spawnPlayerShot(wingman, -2, -14, wingman.counter, -2);
                                spawnPlayerShot(wingman, 2, -14, wingman.counter, -2);
                            }
                            wingman.timer--;
                            break;
                        }
                        wingman.vy = 0;
                        wingman.vx = 0;
                        wingman.state++;
                        break;
                    case 2:
                        // Accelerates upward and away from the player's side; freeing the last one
                        // clears wingmenActive so another pair can be collected.
                        wingman.vy--;
                        wingman.y += wingman.vy;
                        if (wingman.x > player.x) {
                            wingman.vx++;
                            wingman.frame = 4;
                        } else {
                            wingman.vx--;
                            wingman.frame = 2;
                        }
                        wingman.x += wingman.vx;
                        if (wingman.x >= -16 && wingman.x <= 176 && wingman.y >= -16 && wingman.y <= 176) {
                            break;
                        }
                        free(wingman);
                        wingmenCount--;
                        if (wingmenCount == 0) {
                            wingmenActive = false;
                        }
                        break;
                    default:
                        break;
                }
                // The sprite column is 3, moved one left or right by the sign of vx; the shadow
                // uses the mirrored column like the player's.
                int column = 3;
                wingman.srcX = (short) (3 * wingman.width);
                if (wingman.vx < 0) {
                    wingman.srcX -= wingman.width;
                    column--;
                } else if (wingman.vx > 0) {
                    wingman.srcX += wingman.width;
                    column++;
                }
                if (wingman.childSprite != null) {
                    if (wingman.imageIndex != -1) {
                        wingman.childSprite.imageIndex = 54;
                        wingman.childSprite.x = (short) (wingman.x + shadowOffsetX);
                        wingman.childSprite.y = (short) (wingman.y + shadowOffsetY);
                        wingman.childSprite.srcX = (short) (8 * wingman.shipType * 16 + (7 - column) * wingman.childSprite.width);
                    } else {
                        wingman.childSprite.imageIndex = -1;
                    }
                }
            }
        }
    }

    /**
     * Player shots leave 10 pixels up per frame plus their vx; those past the top or either side
     * are freed.
     */
    public static void updatePlayerShots() {
        short count = poolCounts[5];
        int seen = 0;
        for (int i = 0; i < pools[5].length && seen < count; i++) {
            Enemy shot = pools[5][i];
            if (!shot.free) {
                seen++;
                if (shot.y < 0 || shot.x < 0 || shot.x > 160) {
                    free(shot);
                }
                shot.y -= 10;
                shot.x += shot.vx;
            }
        }
    }

    /**
     * Each spawner counts frame down to 0, then creates one object of the kind in script[2], uses
     * up one of its script[3] spawns, and waits script[10] frames before the next; after its last
     * spawn it is freed. currentSpawnId is set first so the new object records the event that
     * created it.
     */
    public static void updateSpawners() {
        short count = poolCounts[7];
        int seen = 0;
        for (int i = 0; i < pools[7].length && seen < count; i++) {
            Enemy spawner = pools[7][i];
            if (!spawner.free) {
                seen++;
                if (spawner.frame == 0) {
                    currentSpawnId = spawner.spawnId;
                    // Kinds 0 to 4 map to flyer types 10100 to 50100, 51 to 55 to the 10200 family
                    // handled as kind 200, 31 and 32 to the two tank types, 20 to 22 to turrets,
                    // 60 to an item, 70 to decor 600 and 80 to rock 700.
                    switch (spawner.script[2]) {
                        case 0:
                            spawnEnemy(10100, spawner.script);
                            break;
                        case 1:
                            spawnEnemy(20100, spawner.script);
                            break;
                        case 2:
                            spawnEnemy(30100, spawner.script);
                            break;
                        case 3:
                            spawnEnemy(40100, spawner.script);
                            break;
                        case 4:
                            spawnEnemy(50100, spawner.script);
                            break;
                        case 10:
                            spawnEnemy(800, spawner.script);
                            break;
                        case 20:
                            spawnTurret(null, (short) 0, (short) 0, spawner.script);
                            break;
                        case 21:
                            spawnBigTurret(spawner.script);
                            break;
                        case 22:
                            spawnSmallTurret(spawner.script);
                            break;
                        case 31:
                            spawnEnemy(500, spawner.script);
                            break;
                        case 32:
                            spawnEnemy(400, spawner.script);
                            break;
                        case 40:
                            spawnEnemy(60100, spawner.script);
                            break;
                        case 41:
                            spawnEnemy(900, spawner.script);
                            break;
                        case 51:
                            spawnEnemy(10200, spawner.script);
                            break;
                        case 52:
                            spawnEnemy(20200, spawner.script);
                            break;
                        case 53:
                            spawnEnemy(30200, spawner.script);
                            break;
                        case 54:
                            spawnEnemy(40200, spawner.script);
                            break;
                        case 55:
                            spawnEnemy(50200, spawner.script);
                            break;
                        case 60: {
                            // script[4] 0 to 4 picks weapon (401), life (101), wingmen (301), bomb
                            // (201) or medal (501); fields 6, 7 and 9 give position and fall
                            // speed.
                            short itemKind = spawner.script[4];
                            int itemType = 0;
                            switch (itemKind) {
                                case 0:
                                    itemType = 401;
                                    break;
                                case 1:
                                    itemType = 101;
                                    break;
                                case 2:
                                    itemType = 301;
                                    break;
                                case 3:
                                    itemType = 201;
                                    break;
                                case 4:
                                    itemType = 501;
                                    break;
                                default:
                                    break;
                            }
                            spawnItem(itemType, spawner.script[6], spawner.script[7], spawner.script[9]);
                            break;
                        }
                        case 70:
                            spawnEnemy(600, spawner.script);
                            break;
                        case 80:
                            spawnEnemy(700, spawner.script);
                            break;
                        default:
                            break;
                    }
                    spawner.timer--;
                    if (spawner.timer <= 0) {
                        free(spawner);
                    }
                    spawner.frame = spawner.script[10];
                } else {
                    spawner.frame--;
                }
            }
        }
    }

    /**
     * Updates pool 0 (enemies, turrets, decor, rocks) by type % 10000, then culls those far off
     * screen and resolves contact with the player, shot and beam damage, scoring and destruction.
     */
    public static void updateEnemies() {
        short count = poolCounts[0];
        int seen = 0;
        for (int i = 0; i < pools[0].length && seen < count; i++) {
            Enemy enemy = pools[0][i];
            if (!enemy.free) {
                seen++;
                if (enemy.spawnGrace > 0) {
                    enemy.spawnGrace--;
                }
                // kind is the last four digits of type: 20100 gives 100, a flyer; 10200 gives 200,
                // a boss. Kinds 800 and 900 have no movement branch here.
                short kind = (short) (enemy.type % 10000);
                if (kind == 100) {
                    updateFlyer(enemy);
                } else if (kind == 300) {
                    updateTurret(enemy);
                } else if (kind == 400) {
                    updateTank(enemy);
                } else if (kind == 500) {
                    updateTankWithTurret(enemy);
                } else if (kind == 600) {
                    enemy.y += scrollDelta;
                } else if (kind == 700) {
                    updateRock(enemy);
                } else if (kind == 200) {
                    if (enemy.type == 10200) {
                        updateBomber(enemy);
                    }
                    if (enemy.type == 20200) {
                        updateUBoat(enemy);
                    }
                }
                // Culling waits until spawnGrace has run out, so objects can enter from outside,
                // and until the object is more than its own size outside the field.
                if (enemy.offscreenKill && enemy.spawnGrace <= 0 && (enemy.x > 160 + enemy.width || enemy.y > 160 + enemy.height || enemy.x < -enemy.width || enemy.y < -enemy.height)) {
                    free(enemy);
                }
                // Objects in layers 0 and 1 and rocks never hurt the player here (rocks are
                // handled in updateRock); on level 8, once eventIndex is 55 or more, contact is
                // also ignored while the player is above y 22. Each contact adds one hit to
                // player.timer, and objects with destroyedOnContact die with it.
                if (player.state != 4 && overlaps(enemy, player) && enemy.slot > 1 && enemy.type != 700 && (level != 8 || eventIndex < 55 || player.y >= 22)) {
                    explode((player.x + enemy.x) / 2, (player.y + enemy.y) / 2);
                    if (player.state == 1 && player.timer >= 0) {
                        player.timer++;
                    }
                    if (enemy.destroyedOnContact) {
                        free(enemy);
                    }
                }
                int hit = 0;
                // Only hittable objects inside the field take damage. A shot hits when its point
                // lies inside the box; each hitting shot deals its health (1 for player shots) and
                // is freed, but only the first makes an explosion.
                if (!enemy.free && enemy.hittable && enemy.x >= 0 && enemy.x <= 160 && enemy.y >= 0 && enemy.y <= 160) {
                    short shotCount = poolCounts[5];
                    int shotsSeen = 0;
                    for (int j = 0; j < pools[5].length && shotsSeen < shotCount; j++) {
                        Enemy shot = pools[5][j];
                        if (!shot.free) {
                            if (enemy.y + enemy.halfHeight >= shot.y && shot.y >= enemy.y - enemy.halfHeight && enemy.x + enemy.halfWidth >= shot.x && shot.x >= enemy.x - enemy.halfWidth) {
                                enemy.health -= shot.health;
                                int hitX = (shot.x + enemy.x) / 2;
                                int hitY = (shot.y + enemy.y) / 2;
                                if (hit == 0) {
                                    explode(hitX, hitY);
                                }
                                hit = 1;
                                free(shot);
                            }
                            shotsSeen++;
                        }
                    }
                    // The beam is a column of half-width beamWidth / 4 centred on the ship that
                    // hits only objects above it, for 2 per frame; beamWidth 19 gives half-width
                    // 4.
                    if (beamTime > 0) {
                        int halfBeam = beamWidth / 2 / 2;
                        if (enemy.x + enemy.halfWidth >= player.x - halfBeam && player.x + halfBeam >= enemy.x - enemy.halfWidth && enemy.y < player.y) {
                            if (hit == 0) {
                                explode(enemy.x, enemy.y);
                            }
                            enemy.health -= 2;
                        }
                    }
                }
                // Zeroing score once paid stops an object that lingers at zero health, such as a
                // turret wreck, from scoring again.
                if (enemy.health <= 0 && enemy.score > 0) {
                    score += enemy.score;
                    enemy.score = 0;
                    enemiesKilled++;
                }
                // Only objects with dropsLoot are freed here; decor of kind 600 always leaves a
                // weapon item, others roll dropBonus.
                if (enemy.health <= 0 && enemy.dropsLoot) {
                    if (enemy.type == 600) {
                        spawnItem(401, enemy.x, enemy.y, 0);
                    } else {
                        dropBonus(enemy.x, enemy.y);
                    }
                    spawnExplosion(enemy.x, enemy.y);
                    free(enemy);
                }
            }
        }
    }

    /**
     * Boss 10200: state 0 moves it inside a box and opens its three turrets in turn, and it
     * becomes hittable only once timer, its count of live turrets, is 0. At zero health, state 10
     * sinks it amid explosions while holding the player in state 3, and after 50 frames frees it
     * and starts the player's fly-off.
     */
    public static void updateBomber(Enemy boss) {
        // Cleared every frame so the boss is hittable only on frames where the code below allows
        // it.
        boss.hittable = false;
        switch (boss.state) {
            case 0:
                if (boss.health > 0) {
                    // only vulnerable once all turrets are gone
                    if (boss.timer == 0) {
                        boss.hittable = true;
                    } else if (boss.counter <= 0) {
                        if (!boss.children[boss.frame].free) {
                            boss.children[boss.frame].counter = -1;
                            boss.children[boss.frame].duration = (short) (boss.rate * 2);
                            boss.children[boss.frame].timer = -1;
                        }
                        boss.frame++;
                        if (boss.frame > 2) {
                            boss.frame = 0;
                        }
                        boss.counter = boss.rate;
                    } else {
                        boss.counter--;
                    }
                    // y reverses outside 32..60 and x outside 53..106.
                    boss.x += boss.vx;
                    boss.y += boss.vy;
                    if (boss.y > 60 && boss.vy > 0) {
                        boss.vy *= -1;
                    } else if (boss.y < 32 && boss.vy < 0) {
                        boss.vy *= -1;
                    }
                    if (boss.x > 106 && boss.vx > 0) {
                        boss.vx *= -1;
                        break;
                    }
                    if (boss.x < 53 && boss.vx < 0) {
                        boss.vx *= -1;
                    }
                    break;
                }
                boss.vy = 0;
                boss.state = 10;
                break;
            case 10:
                boss.hittable = false;
                // vy only counts here: it grows by 2 per frame while the boss rises 1 pixel, so it
                // passes 99 after 50 frames.
                boss.y--;
                boss.vy += 2;
                explode(boss.x + randomRange(-24, 24), boss.y + randomRange(-24, 24));
                explode(boss.x + randomRange(-48, 48), boss.y + randomRange(-48, 48));
                player.y--;
                if (boss.vy > 99) {
                    player.state = 2;
                    free(boss);
                    break;
                }
                player.state = 3;
                break;
            default:
                break;
        }
    }

    /**
     * Boss 20200, carrying ten mounted turrets (children 0 to 9) and two rotating ones (10 and
     * 11), with timer as the live count. State 0, while more than two live, opens turret pairs in
     * turn and drifts; state 1 parks near (80, 60) and drives the rotating pair; state 9, with
     * every child gone, makes the hull hittable and bobs it; state 10 is the same sinking finale
     * as the bomber.
     */
    public static void updateUBoat(Enemy boss) {
        switch (boss.state) {
            case 0:
                if (boss.timer > 2) {
                    // Every reload + 1 frames (8 with reload 7) the pair children[frame*2] and
                    // [frame*2+1] opens for 20 frames and fires once; frame cycles 0..4, covering
                    // all ten mounted turrets.
                    if (boss.reloadTimer <= 0) {
                        boss.children[boss.frame * 2].duration = 20;
                        boss.children[boss.frame * 2].timer = -1;
                        boss.children[boss.frame * 2 + 1].duration = 20;
                        boss.children[boss.frame * 2 + 1].timer = -1;
                        boss.frame++;
                        if (boss.frame > 4) {
                            boss.frame = 0;
                        }
                        boss.reloadTimer = boss.reload;
                    } else {
                        boss.reloadTimer--;
                    }
                    if (boss.y > 60 && boss.vy > 0) {
                        boss.vy *= -1;
                    } else if (boss.y < 29 && boss.vy < 0) {
                        boss.vy *= -1;
                    }
                    if (boss.x > 100 && boss.vx > 0) {
                        boss.vx *= -1;
                    } else if (boss.x < 45 && boss.vx < 0) {
                        boss.vx *= -1;
                    }
                    // Position moves by velocity / 30, rounded: with vx 16, x 50 becomes (1500 +
                    // 31) / 30 = 51; with vx -16 it becomes (1500 - 1) / 30 = 49, one pixel per
                    // frame either way.
                    boss.x = (short) ((boss.x * 30 + boss.vx + 15) / 30);
                    boss.y = (short) ((boss.y * 30 + boss.vy + 15) / 30);
                    break;
                }
                // With only the rotating pair left, state 1 starts with new timings; counter 0
                // means the hull must first glide into place.
                boss.reload = 160;
                boss.reloadTimer = 5;
                boss.frame = 0;
                boss.vx = 1;
                boss.vy = 1;
                boss.counter = 0;
                boss.state++;
                break;
            case 1:
                if (boss.timer > 0) {
                    // counter -1 marks arrival; before it the hull steps one pixel per frame
                    // toward x 80 and down to y 60, arriving once both velocities have been
                    // zeroed.
                    if (boss.counter == -1) {
                        // Every 192 frames the other rotating turret gets a fresh 160-frame firing
                        // run. Between runs a live turret's counter advances and every fifth frame
                        // it is told to fire; once that turret is dead (facing 4) reloadTimer
                        // halves each frame, bringing the next turn sooner.
                        if (boss.reloadTimer <= 0) {
                            if (boss.frame != 10) {
                                boss.frame = 10;
                            } else {
                                boss.frame = 11;
                            }
                            boss.children[boss.frame].frame = 3;
                            boss.children[boss.frame].counter = 16;
                            boss.children[boss.frame].duration = boss.reload;
                            boss.children[boss.frame].timer = -1;
                            boss.reloadTimer = 192;
                        } else {
                            if (boss.children[boss.frame].facing < 4) {
                                boss.children[boss.frame].counter++;
                                if (boss.reloadTimer % 5 == 0) {
                                    boss.children[boss.frame].duration--;
                                    boss.children[boss.frame].timer = -1;
                                }
                            } else {
                                boss.reloadTimer /= 2;
                            }
                            boss.reloadTimer--;
                        }
                        if (boss.y > 58 && boss.vy > 0) {
                            boss.vy = -1;
                        } else if (boss.y < 52 && boss.vy < 0) {
                            boss.vy = 1;
                        }
                        if (boss.x > 86 && boss.vx > 0) {
                            boss.vx = -2;
                        } else if (boss.x < 74 && boss.vx < 0) {
                            boss.vx = 2;
                        }
                        // While the player flies normally the hull also drifts against the
                        // player's horizontal velocity: vx 2 against player vx 25 gives (30x - 8)
                        // / 30, one pixel left.
                        if (player.state == 1) {
                            boss.x = (short) ((boss.x * 30 + boss.vx - player.vx + 15) / 30);
                        } else {
                            boss.x = (short) ((boss.x * 30 + boss.vx + 15) / 30);
                        }
                        boss.y += boss.vy;
                        break;
                    }
                    if (boss.y < 60) {
                        boss.y++;
                    } else {
                        boss.vy = 0;
                    }
                    if (boss.x > 80) {
                        boss.x--;
                    } else if (boss.x < 80) {
                        boss.x++;
                    } else {
                        boss.vx = 0;
                    }
                    if (boss.vx == 0 && boss.vy == 0) {
                        boss.vx = 1;
                        boss.vy = 1;
                        boss.counter = -1;
                    }
                    break;
                }
                boss.vy = 0;
                boss.state = 9;
                boss.hittable = true;
                break;
            case 9:
                // Uses the selected ship's limits to clamp its vy; y is eased by thirds and
                // reverses outside -9..60, and x steps by 1, reversing outside 58..102.
                if (boss.health > 0) {
                    boss.vy++;
                    boss.vy = (short) clamp(boss.vy, SHIP_LIMITS[ship][2], SHIP_LIMITS[ship][3]);
                    boss.y = (short) ((boss.y * 3 + boss.vy + 1) / 3);
                    if (boss.y > 60 && boss.vy > 0) {
                        boss.vy *= -1;
                    } else if (boss.y < -9 && boss.vy < 0) {
                        boss.vy *= -1;
                    }
                    if (boss.x > 102 && boss.vx > 0) {
                        boss.vx = -1;
                    } else if (boss.x < 58 && boss.vx < 0) {
                        boss.vx = 1;
                    }
                    boss.x += boss.vx;
                    break;
                }
                boss.vy = 0;
                boss.state = 10;
                boss.hittable = false;
                break;
            case 10:
                boss.y--;
                boss.vy += 2;
                explode(boss.x + randomRange(-24, 24), boss.y + randomRange(-24, 24));
                explode(boss.x + randomRange(-48, 48), boss.y + randomRange(-48, 48));
                player.y--;
                if (boss.vy > 99) {
                    player.state = 2;
                    free(boss);
                    break;
                }
                player.state = 3;
                break;
            default:
                break;
        }
    }

    // a rock that can be pushed around by shots, tanks and the player
    public static void updateRock(Enemy rock) {
        // Only state 1 moves: counter and rate are horizontal and vertical push, clamped to 32 and
        // 48 either way and fading by 1 per frame. Each 17 units add a pixel per frame, so a push
        // of 32 moves 1 pixel per frame for 16 frames and the rest no longer moves it. Rocks in
        // state 0 stay still.
        switch (rock.state) {
            case 1: {
                rock.counter = (short) clamp(rock.counter, -32, 32);
                rock.rate = (short) clamp(rock.rate, -48, 48);
                rock.x = (short) ((rock.x * 12 + rock.vx + 6) / 12 + rock.counter / 17);
                rock.y = (short) ((rock.y * 5 + rock.vy) / 5 + rock.rate / 17 + scrollDelta);
                int moving;
                if (rock.counter == 0 && rock.rate == 0) {
                    moving = 0;
                } else {
                    moving = 1;
                    if (rock.counter > 0) {
                        rock.counter--;
                    }
                    if (rock.counter < 0) {
                        rock.counter++;
                    }
                    if (rock.rate > 0) {
                        rock.rate--;
                    }
                    if (rock.rate < 0) {
                        rock.rate++;
                    }
                }
                // Collisions are only checked once the rock's lower half has reached the field.
                if (rock.y + rock.height / 2 > 0) {
                    short count = poolCounts[0];
                    int seen = 0;
                    for (int i = 0; i < pools[0].length && seen < count; i++) {
                        Enemy other = pools[0][i];
                        if (!other.free) {
                            if (rock != other) {
                                // A tank touching the rock loses 1 health per frame and shoves it
                                // away from their midpoint: 9 sideways, 6 up when the tank is
                                // below, 8 down otherwise.
                                if (other.type == 400 && overlaps(rock, other)) {
                                    int midX = (other.x + rock.x) / 2;
                                    int midY = (other.y + rock.y) / 2;
                                    other.health--;
                                    if (midX > rock.x) {
                                        rock.counter -= 9;
                                    } else {
                                        rock.counter += 9;
                                    }
                                    if (midY > rock.y) {
                                        rock.rate -= 6;
                                    } else {
                                        rock.rate += 8;
                                    }
                                } else if (moving != 0 && other.type == 700 && other.state == 1 && overlaps(rock, other)) {
                                    other.counter += rock.counter;
                                    other.rate += rock.rate;
                                    if (other.x > rock.x) {
                                        if (rock.counter > 0) {
                                            rock.counter *= -1;
                                        }
                                        rock.counter -= 5;
                                        if (other.counter < 0) {
                                            other.counter *= -1;
                                        }
                                        other.counter++;
                                    } else {
                                        if (rock.counter < 0) {
                                            rock.counter *= -1;
                                        }
                                        rock.counter += 5;
                                        if (other.counter > 0) {
                                            other.counter *= -1;
                                        }
                                        other.counter--;
                                    }
                                    if (other.y > rock.y) {
                                        if (rock.rate > 0) {
                                            rock.rate *= -1;
                                        }
                                        rock.rate -= 5;
                                        if (other.rate < 0) {
                                            other.rate *= -1;
                                        }
                                        other.rate++;
                                    } else {
                                        if (rock.rate < 0) {
                                            rock.rate *= -1;
                                        }
                                        rock.rate += 5;
                                        if (other.rate > 0) {
                                            other.rate *= -1;
                                        }
                                        other.rate--;
                                    }
                                    moving = 0;
                                }
                            }
                            seen++;
                        }
                    }
                    short shotCount = poolCounts[5];
                    int index = 0;
                    int shotsSeen = 0;
                    while (true) {
                        // the first overlapping shot pushes the rock
                        if (index < pools[5].length && shotsSeen < shotCount) {
                            Enemy shot = pools[5][index];
                            if (shot.free) {
                                index++;
                                continue;
                            }
                            if (!overlaps(rock, shot)) {
                                shotsSeen++;
                                index++;
                                continue;
                            }
                            // The shot pushes the rock 9 away on each axis and is not consumed;
                            // only the first overlapping shot counts because the loop then ends.
                            explode((shot.x + rock.x) / 2, (shot.y + rock.y) / 2);
                            if (shot.x < rock.x) {
                                rock.counter += 9;
                            } else {
                                rock.counter -= 9;
                            }
                            if (shot.y > rock.y) {
                                rock.rate -= 9;
                            } else {
                                rock.rate += 9;
                            }
                        }
                        // The player check runs exactly once, after the shot search ends either
                        // way. Touching costs a hit, knocks the player 6 sideways through
                        // knockback and 40 vertically through vy, and pushes the rock the opposite
                        // way by 6.
                        if (player.state == 1 && invulnTimer <= 0 && overlaps(player, rock)) {
                            if (player.timer >= 0) {
                                player.timer++;
                            }
                            if (player.x > rock.x) {
                                if (rock.counter > 0) {
                                    rock.counter *= -1;
                                }
                                rock.counter -= 6;
                                knockback = 6;
                            } else {
                                if (rock.counter < 0) {
                                    rock.counter *= -1;
                                }
                                rock.counter += 6;
                                knockback = -6;
                            }
                            if (player.y > rock.y) {
                                if (rock.rate > 0) {
                                    rock.rate *= -1;
                                }
                                rock.rate -= 6;
                                player.vy += 40;
                                break;
                            }
                            if (rock.rate < 0) {
                                rock.rate *= -1;
                            }
                            rock.rate += 6;
                            player.vy -= 40;
                        }
                        break;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Moves one flyer by its movement type, picks a sprite column from its heading, and keeps its
     * shadow at the shadow offset. Each type reads different fields that spawnEnemy stored on the
     * object.
     */
    public static void updateFlyer(Enemy flyer) {
        switch (flyer.type) {
            case 10100:
                // Straight line; the column comes from DIRECTION_GRID, so vx 2, vy 3 gives
                // direction 3, down-right.
                flyer.x += flyer.vx;
                flyer.y += flyer.vy;
                flyer.frame = DIRECTION_GRID[signIndex(flyer.vy)][signIndex(flyer.vx)];
                break;
            case 20100:
                // timer holds a turning y: once passed in the direction of travel it is zeroed and
                // sideways motion starts, either homing by at most vx per frame toward the player
                // or accelerating outward by 1 per frame. facing is +1, 0 or -1 and shifts the
                // column from 12 (moving down) or 9 (moving up).
                if (flyer.vy < 0 && flyer.y <= flyer.timer || flyer.vy > 0 && flyer.y >= flyer.timer) {
                    flyer.timer = 0;
                }
                if (flyer.timer == 0) {
                    if (flyer.homing) {
                        int step = clamp(player.x - flyer.x, -flyer.vx, flyer.vx);
                        flyer.facing = (byte) (1 - signIndex(step));
                        flyer.x += step;
                    } else {
                        flyer.x += flyer.vx;
                        if (flyer.vx > 0) {
                            flyer.facing = 1;
                            flyer.vx++;
                        } else if (flyer.vx < 0) {
                            flyer.facing = -1;
                            flyer.vx--;
                        } else {
                            flyer.facing = 0;
                        }
                    }
                }
                flyer.y += flyer.vy;
                if (flyer.vy > 0) {
                    flyer.frame = 12;
                } else {
                    flyer.frame = 9;
                }
                flyer.frame += flyer.facing;
                break;
            case 30100:
                // facing counts 16 half-directions and turns by turnRate * 2 every delay + 2
                // frames (every 5 frames for delay 3), wrapping within 0..15; motion and column
                // use facing / 2.
                if (flyer.timer > flyer.delay) {
                    flyer.facing += flyer.turnRate * 2;
                    if (flyer.facing < 0) {
                        flyer.facing += 16;
                    }
                    if (flyer.facing > 15) {
                        flyer.facing -= 16;
                    }
                    flyer.timer = 0;
                } else {
                    flyer.timer++;
                }
                flyer.x += flyer.vx * DIRECTIONS[flyer.facing / 2][0];
                flyer.y += flyer.vy * DIRECTIONS[flyer.facing / 2][1];
                flyer.frame = (short) (flyer.facing / 2);
                break;
            case 40100:
                // State 0 descends to a stop y (timer, or the player's y when timer is -1); an
                // explicit stop y sets counter -1, which later allows one shot. Stopped, it rides
                // the scroll at double speed and raises facing every interval + 1 frames; at
                // facing 3 it fires one bullet straight down (step 0, 1) if allowed and switches
                // to state 1, climbing away.
                if (flyer.state == 0) {
                    if (flyer.timer == 0) {
                        flyer.y += scrollDelta * 2;
                        if (flyer.duration == 0) {
                            flyer.facing++;
                            flyer.duration = flyer.interval;
                        } else {
                            flyer.duration--;
                        }
                        if (flyer.facing == 3) {
                            if (flyer.counter < 0) {
                                spawnBullet(flyer.x, flyer.y, 0, 1, 0);
                            }
                            flyer.state++;
                        }
                    } else {
                        flyer.x += flyer.vx;
                        short stopY;
                        if (flyer.timer == -1) {
                            stopY = player.y;
                        } else {
                            stopY = flyer.timer;
                            flyer.counter = -1;
                        }
                        if (flyer.y >= stopY) {
                            flyer.timer = 0;
                        }
                        flyer.y += flyer.vy;
                    }
                } else {
                    flyer.x += flyer.vx;
                    flyer.y -= flyer.vy;
                }
                if (flyer.facing == 0) {
                    flyer.frame = 12;
                    break;
                }
                flyer.frame = (short) (13 + flyer.facing);
                break;
            case 50100:
                // State 0 bleeds vx to 0 while moving vertically, state 1 travels distance pixels
                // vertically, state 2 steers vx toward targetSpeed by 1 per frame and moves
                // vertically twice per frame.
                switch (flyer.state) {
                    case 0:
                        if (flyer.vx != 0) {
                            flyer.x += flyer.vx;
                            if (flyer.vx > 0) {
                                flyer.vx--;
                            } else {
                                flyer.vx++;
                            }
                        } else {
                            flyer.state++;
                        }
                        flyer.y += flyer.vy;
                        break;
                    case 1:
                        flyer.y += flyer.vy;
                        if (flyer.vy > 0) {
                            flyer.distance -= flyer.vy;
                        } else {
                            flyer.distance += flyer.vy;
                        }
                        if (flyer.distance <= 0) {
                            flyer.state++;
                        }
                        break;
                    case 2:
                        flyer.x += flyer.vx;
                        flyer.y += flyer.vy;
                        if (flyer.vx < flyer.targetSpeed) {
                            flyer.vx++;
                        } else if (flyer.vx > flyer.targetSpeed) {
                            flyer.vx--;
                        }
                        flyer.y += flyer.vy;
                        break;
                    default:
                        break;
                }
                // Column 9 climbing or 12 descending, shifted by the sign of vx except while in
                // the straight vertical run of state 1.
                if (flyer.vy < 0) {
                    flyer.frame = 9;
                    if (flyer.state != 1) {
                        if (flyer.vx > 0) {
                            flyer.frame++;
                            break;
                        }
                        if (flyer.vx < 0) {
                            flyer.frame--;
                        }
                    }
                    break;
                }
                flyer.frame = 12;
                if (flyer.state != 1) {
                    if (flyer.vx > 0) {
                        flyer.frame++;
                        break;
                    }
                    if (flyer.vx < 0) {
                        flyer.frame--;
                    }
                }
                break;
            case 60100:
                // Until it passes the y in timer it sinks with vy growing by 1 per frame (moving
                // vy / 6 plus scroll); after that vy shrinks by 1 per frame (moving vy / 5), so it
                // slows and climbs while moving sideways by homing or accelerating outward.
                switch (flyer.state) {
                    case 0:
                        if (flyer.vy < 0 && flyer.y <= flyer.timer || flyer.vy > 0 && flyer.y >= flyer.timer) {
                            flyer.timer = 0;
                        }
                        if (flyer.timer == 0) {
                            flyer.y += flyer.vy / 5 + scrollDelta;
                            flyer.vy--;
                            if (flyer.homing) {
                                flyer.x += clamp(player.x - flyer.x, -flyer.vx, flyer.vx);
                            } else {
                                if (flyer.vx > 0) {
                                    flyer.vx++;
                                } else if (flyer.vx < 0) {
                                    flyer.vx--;
                                }
                                flyer.x += flyer.vx;
                            }
                        } else {
                            flyer.y += flyer.vy / 6 + scrollDelta;
                            flyer.vy++;
                        }
                        // Every duration + 1 frames (21 for the default 20) it fires three bullets
                        // with steps (-1, ±2), (0, ±2) and (1, ±2), which spawnBullet scales into
                        // a spread; frame -2 keeps them from drifting with the scroll.
                        if (flyer.counter <= 0) {
                            // three-way spread aimed up or down at the player
                            if (player.y < flyer.y) {
                                short shotX = (short) (flyer.x + flyer.vx);
                                short shotY = (short) (flyer.y + flyer.vy / 5 + scrollDelta);
                                spawnBullet(shotX, shotY, -1, -2, -2);
                                spawnBullet(shotX, shotY, 0, -2, -2);
                                spawnBullet(shotX, shotY, 1, -2, -2);
                            } else {
                                short shotX = (short) (flyer.x + flyer.vx);
                                short shotY = (short) (flyer.y + flyer.vy / 5 + scrollDelta);
                                spawnBullet(shotX, shotY, -1, 2, -2);
                                spawnBullet(shotX, shotY, 0, 2, -2);
                                spawnBullet(shotX, shotY, 1, 2, -2);
                            }
                            flyer.counter = flyer.duration;
                            break;
                        }
                        flyer.counter--;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Type 60100 keeps srcX 0, and so does its shadow.
        if (flyer.type != 60100) {
            flyer.srcX = (short) (flyer.frame * flyer.width);
        }
        if (flyer.childSprite != null) {
            flyer.childSprite.x = (short) (flyer.x + shadowOffsetX);
            flyer.childSprite.y = (short) (flyer.y + shadowOffsetY);
            if (flyer.type != 60100) {
                flyer.childSprite.srcX = (short) (flyer.frame * flyer.childSprite.width);
            } else {
                flyer.childSprite.srcX = 0;
            }
        }
    }

    /**
     * Runs five turret types: 10300 rides a tank, 20300 is standalone from a script (state 0) or
     * mounted on a boss (state 100), 30300 and 40300 are ground turrets, 50300 is the rotating
     * turret. facing doubles as the sprite column, 8 to 10 being wreck or closed frames.
     */
    public static void updateTurret(Enemy turret) {
        if (turret.type == 10300) {
            // Sits at the tank plus offset vx, vy and fires an aimed bullet whenever timer drops
            // below 0; with duration 10 that is every 12 frames (fire, count 10 down to -1, fire).
            turret.x = (short) (turret.parent.x + turret.vx);
            turret.y = (short) (turret.parent.y + turret.vy);
            if (turret.health > 0) {
                turret.facing = direction8(player.x - turret.x, player.y - turret.y);
                if (turret.timer < 0) {
                    spawnBullet(turret.x + DIRECTIONS[turret.facing][0] * turret.halfWidth, turret.y + DIRECTIONS[turret.facing][1] * turret.halfHeight, 0, 0, -2);
                    turret.timer = turret.duration;
                } else {
                    turret.timer--;
                }
            } else if (turret.facing < 8) {
                turret.parent.timer--;
                turret.parent.duration = -1;
                turret.facing = 8;
            } else if (turret.facing == 8) {
                turret.facing = 9;
            } else {
                turret.facing = 8;
            }
        } else if (turret.type == 20300) {
            // Open phase (frame 0): a static turret re-aims at the player every frame, a moving
            // one fires along its velocity, and it fires every duration + 1 frames; with
            // burstCount above 0 it closes after burstCount frames by setting frame 8. Closed, it
            // is hidden and unhittable for param frames and then reopens.
            switch (turret.state) {
                case 0:
                    turret.y += scrollDelta;
                    if (turret.health > 0) {
                        if (turret.frame == 0) {
                            if (turret.vx == 0 && turret.vy == 0) {
                                turret.facing = direction8((player.x - turret.x) * 8, (player.y - turret.y) * 8);
                            }
                            if (turret.burstCount > 0) {
                                if (turret.counter < turret.burstCount) {
                                    turret.counter++;
                                } else {
                                    turret.counter = 0;
                                    turret.frame = 8;
                                }
                            }
                            if (turret.timer <= 0) {
                                if (turret.vx == 0 && turret.vy == 0) {
                                    spawnBullet(turret.x + DIRECTIONS[turret.facing][0] * turret.halfWidth, turret.y + DIRECTIONS[turret.facing][1] * turret.halfHeight, 0, 0, 1);
                                } else {
                                    spawnBullet(turret.x + DIRECTIONS[turret.facing][0] * turret.halfWidth, turret.y + DIRECTIONS[turret.facing][1] * turret.halfHeight, turret.vx, turret.vy, 1);
                                }
                                turret.timer = turret.duration;
                            } else {
                                turret.timer--;
                            }
                            turret.imageIndex = 61;
                            turret.hittable = true;
                            break;
                        }
                        if (turret.counter < turret.param) {
                            turret.counter++;
                            turret.frame = (short) (8 - turret.facing);
                        } else {
                            turret.counter = 0;
                            turret.frame = 0;
                        }
                        turret.imageIndex = -1;
                        turret.hittable = false;
                        break;
                    }
                    turret.hittable = false;
                    if (turret.facing == 10) {
                        turret.facing = 9;
                        break;
                    }
                    turret.facing = 10;
                    break;
                // Mounted turret run by its owner: while duration is positive it is open and
                // hittable, aimed at the player when counter is -1, else at a fixed heading. The
                // owner sets timer -1 to ask for a shot and firing sets it back to 1, so each
                // request gives one bullet. With duration used up it shows closed column 8.
                case 100:
                    if (turret.parent != null) {
                        turret.x = (short) (turret.parent.x + turret.vx);
                        turret.y = (short) (turret.parent.y + turret.vy);
                    }
                    if (turret.health > 0) {
                        if (turret.duration > 0) {
                            if (turret.counter == -1) {
                                turret.facing = direction8(player.x - turret.x, player.y - turret.y);
                            } else if (turret.counter <= 16) {
                                // counter 0..16 maps to facings by quarters and higher values
                                // round through (counter + 2) / 4: 16 gives 4, down, and 18 gives
                                // 5.
                                turret.facing = (byte) (turret.counter / 4);
                            } else {
                                turret.facing = (byte) ((turret.counter + 2) / 4);
                            }
                            if (turret.timer < 0) {
                                if (turret.counter == -1) {
                                    spawnBullet(turret.x + DIRECTIONS[turret.facing][0] * turret.halfWidth, turret.y + DIRECTIONS[turret.facing][1] * turret.halfHeight, 0, 0, -2);
                                } else {
                                    spawnBullet(turret.x + DIRECTIONS[turret.facing][0] * turret.halfWidth, turret.y + DIRECTIONS[turret.facing][1] * turret.halfHeight, CIRCLE_32[turret.counter][0], CIRCLE_32[turret.counter][1], -2);
                                }
                                turret.timer = 1;
                            }
                            turret.duration--;
                            turret.hittable = true;
                            break;
                        }
                        turret.facing = 8;
                        turret.hittable = false;
                        break;
                    }
                    // hittable is only true while open, so the parent's live-child count drops
                    // once, on the first dead frame.
                    if (turret.hittable) {
                        turret.parent.timer--;
                        turret.hittable = false;
                    }
                    if (turret.facing == 10) {
                        turret.facing = 9;
                        break;
                    }
                    turret.facing = 10;
                    break;
                default:
                    break;
            }
        } else if (turret.type == 30300) {
            // Ground turret riding the scroll, aiming and firing every duration + 1 frames. On its
            // first dead frame it is freed at once if that frame took over 500 ms; otherwise it
            // turns into an unhittable wreck alternating columns 9 and 8.
            turret.y += scrollDelta;
            if (turret.health > 0) {
                turret.facing = direction8(player.x - turret.x, player.y - turret.y);
                if (turret.timer <= 0) {
                    spawnBullet(turret.x + DIRECTIONS[turret.facing][0] * turret.halfWidth, turret.y + DIRECTIONS[turret.facing][1] * turret.halfHeight, 0, 0, -2);
                    turret.timer = turret.duration;
                } else {
                    turret.timer--;
                }
            } else if (turret.hittable && frameTime > 500L) {
                free(turret);
            } else {
                turret.hittable = false;
                if (turret.facing == 9) {
                    turret.facing = 8;
                } else {
                    turret.facing = 9;
                }
            }
        } else if (turret.type == 40300) {
            turret.y += scrollDelta;
            if (turret.health > 0) {
                turret.facing = direction8(player.x - turret.x, player.y - turret.y);
                if (turret.timer <= 0) {
                    spawnBullet(turret.x + DIRECTIONS[turret.facing][0] * turret.halfWidth, turret.y + DIRECTIONS[turret.facing][1] * turret.halfHeight, 0, 0, -2);
                    turret.timer = turret.duration;
                } else {
                    turret.timer--;
                }
            } else if (turret.hittable && frameTime > 500L) {
                free(turret);
            } else {
                turret.hittable = false;
                if (turret.facing == 8) {
                    turret.facing = 9;
                } else {
                    turret.facing = 8;
                }
            }
        } else if (turret.type == 50300) {
            // When frame is positive it fires along CIRCLE_32, advancing counter by rate per shot
            // and wrapping above 24, until frame passes burstCount; frame then goes to -param and
            // climbs back through 0 as a rest. facing cycles 2 and 3 while active and falls toward
            // 0 at rest. The first dead frame reports to the parent.
            switch (turret.state) {
                case 0:
                case 1:
                    if (turret.health > 0) {
                        if (turret.parent != null) {
                            turret.x = (short) (turret.parent.x + turret.vx);
                            turret.y = (short) (turret.parent.y + turret.vy);
                        } else {
                            turret.y += scrollDelta;
                        }
                        if (turret.frame > 0) {
                            if (turret.timer <= 0) {
                                turret.counter += turret.rate;
                                while (turret.counter > 24) {
                                    turret.counter -= 24;
                                }
                                spawnBullet(turret.x + DIRECTIONS[turret.counter / 4][0] * turret.halfWidth, turret.y + DIRECTIONS[turret.counter / 4][1] * turret.halfHeight, CIRCLE_32[turret.counter][0], CIRCLE_32[turret.counter][1], -2);
                                turret.timer = turret.duration;
                            } else {
                                turret.timer--;
                            }
                            if (turret.frame > turret.burstCount) {
                                turret.frame = (short) -turret.param;
                            } else {
                                turret.frame++;
                            }
                            turret.facing++;
                            if (turret.facing == 4) {
                                turret.facing = 2;
                            }
                            turret.hittable = true;
                            break;
                        }
                        turret.hittable = false;
                        if (turret.facing > 0) {
                            turret.facing--;
                        }
                        turret.frame++;
                        break;
                    }
                    if (turret.facing < 4) {
                        turret.parent.timer--;
                        turret.parent.duration = -1;
                        turret.hittable = false;
                        turret.imageIndex = -1;
                        turret.facing = 4;
                    }
                    break;
                // While duration is non-negative it is hittable and, when timer is below 0, steps
                // counter and fires along CIRCLE_32[counter / frame], so frame divides the
                // rotation: with frame 3 the heading advances every third step and counter wraps
                // at 96. Shots come only when the owner sets timer to -1.
                case 100:
                    if (turret.health > 0) {
                        turret.x = (short) (turret.parent.x + turret.vx);
                        turret.y = (short) (turret.parent.y + turret.vy);
                        if (turret.duration >= 0) {
                            turret.hittable = true;
                            if (turret.timer < 0) {
                                turret.counter++;
                                if (turret.counter >= 32 * turret.frame) {
                                    turret.counter = 0;
                                }
                                spawnBullet(turret.x + DIRECTIONS[turret.counter / turret.frame / 4][0] * turret.halfWidth, turret.y + DIRECTIONS[turret.counter / turret.frame / 4][1] * turret.halfHeight,
                                        CIRCLE_32[turret.counter / turret.frame][0], CIRCLE_32[turret.counter / turret.frame][1], -2);
                                turret.timer = 1;
                            }
                            turret.duration--;
                            turret.facing++;
                            if (turret.facing == 4) {
                                turret.facing = 2;
                            }
                            break;
                        }
                        turret.hittable = false;
                        if (turret.facing > 0) {
                            turret.facing--;
                        }
                        break;
                    }
                    if (turret.parent != null && turret.facing < 4) {
                        turret.parent.timer--;
                        turret.imageIndex = -1;
                        turret.facing = 4;
                        turret.hittable = false;
                    }
                    break;
                default:
                    break;
            }
        }
        // The sprite column is facing, so wreck states show their own frames.
        turret.srcX = (short) (turret.width * turret.facing);
    }

    /**
     * A tank drives along DIRECTIONS[facing] for delay + 1 frames, pauses one, then turns by
     * turnRate (wrapping 0..7) and starts again. A shielded tank turns only if armored, then loses
     * its turnRate and keeps frame above delay, so it stops driving and only rides the scroll. It
     * becomes hittable once timer, its live turret count, reaches 0.
     */
    public static void updateTank(Enemy tank) {
        if (tank.duration < 0) {
            tank.duration = 0;
        }
        if (tank.health > 0) {
            if (tank.frame > tank.delay) {
                if (tank.turnRate != 0 && (tank.shielded && tank.armored || !tank.shielded)) {
                    tank.facing += tank.turnRate;
                    if (tank.facing < 0) {
                        tank.facing += 8;
                    }
                    if (tank.facing > 7) {
                        tank.facing -= 8;
                    }
                }
                if (!tank.shielded) {
                    tank.frame = 0;
                } else {
                    tank.turnRate = 0;
                }
            } else {
                tank.frame++;
            }
            if (tank.frame <= tank.delay) {
                // Speed on each axis is vx or vy times the DIRECTIONS step, plus the scroll.
                tank.x += tank.vx * DIRECTIONS[tank.facing][0];
                tank.y += tank.vy * DIRECTIONS[tank.facing][1] + scrollDelta;
            } else {
                tank.y += scrollDelta;
            }
            if (tank.timer <= 0) {
                tank.hittable = true;
            }
        }
        tank.srcX = (short) (tank.facing * tank.width);
    }

    /**
     * Same driving rules as updateTank, plus seating the turret for each heading and handling its
     * own death and drop.
     */
    public static void updateTankWithTurret(Enemy tank) {
        if (tank.duration < 0) {
            tank.duration = 0;
        }
        if (tank.health > 0) {
            if (tank.frame > tank.delay) {
                if (tank.turnRate != 0 && (tank.shielded && tank.armored || !tank.shielded)) {
                    tank.facing += tank.turnRate;
                    if (tank.facing < 0) {
                        tank.facing += 8;
                    }
                    if (tank.facing > 7) {
                        tank.facing -= 8;
                    }
                }
                if (!tank.shielded) {
                    tank.frame = 0;
                } else {
                    tank.turnRate = 0;
                }
            } else {
                tank.frame++;
            }
            if (tank.frame <= tank.delay) {
                tank.x += tank.vx * DIRECTIONS[tank.facing][0];
                tank.y += tank.vy * DIRECTIONS[tank.facing][1] + scrollDelta;
            } else {
                tank.y += scrollDelta;
            }
            if (tank.timer <= 0) {
                tank.hittable = true;
            }
            // place the turret on the hull for the current heading
            Enemy turret = tank.children[0];
            // Offsets per heading 0..7; updateTurret adds them to the tank's position every frame.
            switch (tank.facing) {
                case 0:
                    turret.vx = 0;
                    turret.vy = -5;
                    break;
                case 1:
                    turret.vx = -1;
                    turret.vy = -5;
                    break;
                case 2:
                    turret.vx = 0;
                    turret.vy = -5;
                    break;
                case 3:
                    turret.vx = 2;
                    turret.vy = -3;
                    break;
                case 4:
                    turret.vx = 0;
                    turret.vy = -1;
                    break;
                case 5:
                    turret.vx = -2;
                    turret.vy = -3;
                    break;
                case 6:
                    turret.vx = 0;
                    turret.vy = -5;
                    break;
                case 7:
                    turret.vx = 1;
                    turret.vy = -5;
                    break;
                default:
                    break;
            }
        } else {
            // On the first dead frame the turret is hidden and made unhittable and a bonus drops;
            // the hull is freed at once only if that frame took over 500 ms. This type has
            // dropsLoot false, so updateEnemies leaves the drop to this code.
            if (tank.hittable) {
                tank.hittable = false;
                tank.children[0].imageIndex = -1;
                tank.children[0].hittable = false;
                dropBonus(tank.x, tank.y);
                if (frameTime > 500L) {
                    free(tank);
                }
            }
            tank.y += scrollDelta;
            if (tank.facing == 8) {
                tank.facing = 9;
            } else {
                tank.facing = 8;
            }
        }
        tank.srcX = (short) (tank.width * tank.facing);
    }

    /**
     * Moves enemy bullets and resolves hits on the player. A hit pushes the ship away by four
     * times the offset between centres plus four times the bullet velocity, adds a hit to
     * player.timer and frees the bullet; the next updatePlayer clamps the resulting velocity.
     */
    public static void updateBullets() {
        short count = poolCounts[4];
        int seen = 0;
        for (int i = 0; i < pools[4].length && seen < count; i++) {
            Enemy bullet = pools[4][i];
            if (!bullet.free) {
                seen++;
                if (player.state == 1 && invulnTimer <= 0 && overlaps(bullet, player)) {
                    player.vx += (player.x - bullet.x) * 4;
                    player.vy += (player.y - bullet.y) * 4;
                    player.vx += bullet.vx * 4;
                    player.vy += bullet.vy * 4;
                    free(bullet);
                    if (player.timer >= 0) {
                        player.timer++;
                    }
                } else {
                    // positions are kept in 1/42 pixels
                    bullet.fixedX += bullet.stepX;
                    bullet.fixedY += bullet.stepY;
                    // Bullets spawned with frame above -2 also drift with the scroll (scrollDelta
                    // * 42 in fixed point); those with -2 keep their screen path. Adding 21 before
                    // dividing by 42 rounds to the nearest pixel.
                    if (bullet.frame > -2) {
                        bullet.fixedY += scrollDelta * 42;
                    }
                    bullet.x = (short) ((bullet.fixedX + 21) / 42);
                    bullet.y = (short) ((bullet.fixedY + 21) / 42);
                    if (bullet.y < 0 || bullet.y > 160 || bullet.x < 0 || bullet.x > 160) {
                        free(bullet);
                    }
                    // Alternates between the first two columns for a two-frame animation.
                    if (bullet.srcX == 0) {
                        bullet.srcX = bullet.width;
                    } else {
                        bullet.srcX = 0;
                    }
                }
            }
        }
    }

    /**
     * Effects start at frame -1, so an explosion with rate 6 shows frames 0 to 5 and is freed on
     * its seventh update. Effects marked stickToPlayer loop instead, following their parent when
     * one is set, and any effect leaving the field is freed.
     */
    public static void updateEffects() {
        short count = poolCounts[6];
        int seen = 0;
        for (int i = 0; i < pools[6].length && seen < count; i++) {
            Enemy effect = pools[6][i];
            if (!effect.free) {
                seen++;
                effect.frame++;
                if (effect.frame == effect.rate && !effect.stickToPlayer) {
                    free(effect);
                } else {
                    if (effect.parent != null) {
                        effect.x = (short) (effect.offsetX + effect.parent.x);
                        effect.y = (short) (effect.offsetY + effect.parent.y);
                    }
                    effect.frame %= effect.rate;
                    if (effect.x <= 160 + effect.width && effect.y <= 160 + effect.height && effect.x >= -effect.width && effect.y >= -effect.height) {
                        effect.srcX = (short) (effect.frame * effect.width);
                    } else {
                        free(effect);
                    }
                }
            }
        }
    }

    // Update bonus items
    public static void updateItems() {
        // Moves bonus items, handles pickup by the player in normal flight, and delivers pending
        // lives and bombs when collected items leave the field.
        short count = poolCounts[1];
        int seen = 0;
        for (int i = 0; i < pools[1].length && seen < count; i++) {
            Enemy item = pools[1][i];
            if (!item.free) {
                seen++;
                // Items blink between an even column and the next; the base is (type / 100 - 1) *
                // 2, so a life (101) uses 0 and 1 and a medal (501) 8 and 9.
                if (item.frame % 2 == 0) {
                    item.frame++;
                } else {
                    item.frame--;
                }
                item.srcX = (short) (item.frame * item.width);
                // Once collected (timer 1) the item flies by velocity / 128 per frame; otherwise
                // it falls with the scroll plus its own speed.
                if (item.timer == 1) {
                    // collected, flying to the HUD
                    item.x += item.vx / 128;
                    item.y += item.vy / 128;
                } else {
                    item.y += scrollDelta + item.vy;
                    if (item.timer != 1 && player.state == 1 && overlaps(item, player)) {
                        switch (item.type) {
                            case 101:
                                // A life heads for (100, 0) within five frames: velocity is
                                // (target - position) * 128 / 5, so from x 60 it moves 8 pixels
                                // per frame. If that flight goes right and up the life is granted
                                // when the item leaves the field, otherwise at once; at 4 lives
                                // the item just vanishes.
                                item.vx = (short) ((100 - item.x) * 128 / 5);
                                item.vy = (short) ((0 - item.y) * 128 / 5);
                                if (lives >= 4) {
                                    free(item);
                                    break;
                                }
                                if (item.vx > 0 && item.vy < 0 || lives >= 4) {
                                    break;
                                }
                                lives++;
                                hudDirty = true;
                                free(item);
                                break;
                            case 201:
                                // A bomb heads for (140, 160) the same way, and is granted on
                                // leaving the field when that flight goes right and down.
                                item.vx = (short) ((140 - item.x) * 128 / 5);
                                item.vy = (short) ((160 - item.y) * 128 / 5);
                                if (bombs >= 4) {
                                    free(item);
                                    break;
                                }
                                if (item.vx > 0 && item.vy > 0 || bombs >= 4) {
                                    break;
                                }
                                bombs++;
                                hudDirty = true;
                                free(item);
                                break;
                            case 301:
                                if (!wingmenActive) {
                                    spawnWingman(true);
                                    spawnWingman(false);
                                }
                                free(item);
                                break;
                            case 401:
                                if (weaponLevel < 2) {
                                    weaponLevel++;
                                }
                                free(item);
                                break;
                            case 501:
                                // A medal scores 100 and counts at once, then flies off at 10
                                // pixels per frame up and left (-1280 / 128).
                                item.vx = -1280;
                                item.vy = -1280;
                                score += 100;
                                medals++;
                                break;
                            default:
                                break;
                        }
                        item.timer = 1;
                        playSound(0);
                    }
                }
                // A collected item leaving the field delivers its pending life or bomb, still
                // capped at 4; every item outside is then freed.
                if (!item.free && (item.y > 160 + item.height || item.y < -item.height || item.x > 160 + item.width || item.x < -item.width)) {
                    if (item.timer == 1) {
                        switch (item.type) {
                            case 101:
                                if (lives < 4) {
                                    lives++;
                                    hudDirty = true;
                                }
                                break;
                            case 201:
                                if (bombs < 4) {
                                    bombs++;
                                    hudDirty = true;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    free(item);
                }
            }
        }
    }

    /**
     * Returns an object to its pool and removes it from its layer, then frees its children and
     * shadow. Freeing a child whose parent is still live is an error (gameState 3); marking the
     * object free before the recursive calls lets its children pass that check. Freeing an object
     * already free does nothing, so counts drop once.
     */
    public static void free(Enemy enemy) {
        if (enemy.parent != null && !enemy.parent.free) {
            gameState = 3;
            errorMessage = "free_process";
        } else if (!enemy.free) {
            enemy.free = true;
            poolCounts[enemy.type % 100]--;
            if (enemy.slot != -1) {
                layers[enemy.slot][enemy.slotIndex] = null;
                layerCounts[enemy.slot]--;
            }
            for (int i = 0; i < enemy.childCount; i++) {
                free(enemy.children[i]);
            }
            if (enemy.childSprite != null) {
                free(enemy.childSprite);
            }
        }
    }

    // takes a free object from the pool selected by type % 100
    public static Enemy allocate(int type) {
        // Takes the first free entry of pool type % 100. Running out is an error state except for
        // type 106, explosions, which are dropped; callers that can hit that case check for null.
        Enemy found = null;
        short pool = (short) (type % 100);
        for (int i = 0; i < pools[pool].length && found == null; i++) {
            if (pools[pool][i].free) {
                found = pools[pool][i];
            }
        }
        if (found == null) {
            if (type != 106) {
                gameState = 3;
                errorMessage = "proc " + type;
            }
            return null;
        }
        // enemiesSpawned counts every pool-0 allocation, turrets and decor included.
        if (pool == 0) {
            enemiesSpawned++;
        }
        // Only this shared bookkeeping is reset; every other field keeps what the previous user
        // left, so each spawn function sets what its update code reads.
        found.spawnId = -1;
        found.serial = serialCounter++;
        found.free = false;
        found.type = type;
        found.parent = null;
        found.childCount = 0;
        found.slot = -1;
        found.spawnGrace = 0;
        found.score = 0;
        found.childSprite = null;
        poolCounts[pool]++;
        return found;
    }

    /**
     * Puts the object in the first empty entry of layer slot and remembers the index so free can
     * clear it. slot must be set beforehand (allocate leaves -1); a full layer of 80 is an error
     * state and leaves the object out.
     */
    public static void addToLayer(Enemy enemy) {
        int index;
        for (index = 0; index < layers[enemy.slot].length && layers[enemy.slot][index] != null; index++) {
        }
        if (index == layers[enemy.slot].length) {
            gameState = 3;
            errorMessage = "no more depth proc for " + enemy.slot;
            return;
        }
        layers[enemy.slot][index] = enemy;
        enemy.slotIndex = (byte) index;
        layerCounts[enemy.slot]++;
    }

    /**
     * Creates the player from pool type (3) with a 32x32 sprite but a 16x20 hit box, a shadow and
     * layer 8; state 0 makes its first update run the full reset.
     */
    public static void createPlayer(int type) {
        Enemy created = allocate(type);
        created.imageIndex = 6;
        created.frame = -1;
        created.srcY = 0;
        created.width = 32;
        created.height = 32;
        created.halfWidth = 8;
        created.halfHeight = 10;
        created.state = 0;
        created.childSprite = createShadow(created, 16, 16, 54);
        created.slot = 8;
        addToLayer(created);
    }

    /**
     * A 2x6 shot with a 2x2 hit box starting at the shooter plus the pattern offset; health 1 is
     * the damage it deals. A full pool skips the shot.
     */
    public static void spawnPlayerShot(Enemy shooter, int offsetX, int offsetY, int vx, int vy) {
        Enemy shot = allocate(5);
        if (shot == null) {
            return;
        }
        shot.x = (short) (offsetX + shooter.x);
        shot.y = (short) (offsetY + shooter.y);
        shot.vx = (short) vx;
        shot.vy = (short) vy;
        shot.imageIndex = 22;
        shot.health = 1;
        shot.halfWidth = 1;
        shot.halfHeight = 1;
        shot.srcX = 0;
        shot.srcY = 0;
        shot.width = 2;
        shot.height = 6;
        shot.slot = 9;
        addToLayer(shot);
    }

    //Spawn generic enemy
    public static void spawnEnemy(int type, short[] script) {
        // Reads health, position and velocity from script fields 5 to 9, then sets up the family
        // chosen by type % 10000: flyers (100), decor (600), rocks (700), bosses (200), tanks (400
        // and 500). Defaults set first are overridden per family.
        Enemy enemy = allocate(type);
        enemy.spawnId = currentSpawnId;
        short kind = (short) (type % 10000);
        enemy.hittable = true;
        enemy.dropsLoot = true;
        enemy.offscreenKill = true;
        enemy.destroyedOnContact = true;
        enemy.x = script[6];
        enemy.y = script[7];
        enemy.vx = script[8];
        enemy.vy = script[9];
        enemy.health = script[5];
        if (kind == 100) {
            enemy.slot = 3;
            enemy.imageIndex = 2;
            enemy.script = script;
            enemy.width = 32;
            enemy.height = 32;
            enemy.halfWidth = 17;
            enemy.halfHeight = 17;
            enemy.facing = 0;
            enemy.hittable = true;
            enemy.spawnGrace = 10;
            enemy.score = 10;
            enemy.frame = 0;
            enemy.timer = 0;
            enemy.state = 0;
            // Extra flyer fields: 20100 takes turning y and homing from 11 and 12; 30100 delay,
            // turn rate, start heading and a flip flag from 11 to 14; 40100 stop y and interval;
            // 50100 distance, target speed and flip; 60100 turning y, homing and shot interval.
            switch (type) {
                case 20100:
                    enemy.timer = script[11];
                    enemy.homing = script[12] != 0;
                    break;
                case 30100:
                    enemy.delay = script[11];
                    enemy.turnRate = script[12];
                    enemy.facing = (byte) (script[13] * 2);
                    enemy.flipped = script[14] != 0;
                    enemy.timer = 0;
                    break;
                case 40100:
                    enemy.timer = script[11];
                    enemy.interval = script[12];
                    enemy.duration = enemy.interval;
                    // A stop y of zero or less becomes -1, meaning stop at the player's height.
                    if (enemy.timer <= 0) {
                        enemy.timer = -1;
                    }
                    enemy.state = 0;
                    enemy.counter = 0;
                    break;
                case 50100:
                    enemy.distance = script[11];
                    enemy.targetSpeed = script[12];
                    enemy.flipped = script[13] != 0;
                    break;
                case 60100:
                    enemy.score = 100;
                    enemy.timer = script[11];
                    enemy.homing = script[12] != 0;
                    enemy.duration = script[13];
                    if (enemy.duration == 0) {
                        enemy.duration = 20;
                    }
                    enemy.counter = enemy.duration;
                    enemy.imageIndex = 5;
                    enemy.state = 0;
                    enemy.srcX = 0;
                    enemy.srcY = 0;
                    enemy.width = 64;
                    enemy.height = 50;
                    enemy.halfWidth = 8;
                    enemy.halfHeight = 12;
                    enemy.destroyedOnContact = false;
                    break;
                default:
                    break;
            }
            // Only created when shadows are on at spawn time; updateFlyer checks childSprite for
            // null.
            if (shadowsEnabled) {
                if (type == 60100) {
                    enemy.childSprite = createShadow(enemy, 31, 24, 53);
                } else {
                    enemy.childSprite = createShadow(enemy, 17, 13, 51);
                }
            }
        } else if (kind != 400 && kind != 500) {
            if (kind == 600) {
                // script[4] picks decor 0 or 1 from the DECOR tables; larger values use a 256x96
                // region of image 6. Decor 1 goes into layer 6 instead of 0 on level 8 once
                // eventIndex has reached 40.
                short decor = script[4];
                enemy.score = 40;
                if (decor >= DECOR_IMAGES.length) {
                    enemy.imageIndex = 6;
                    enemy.srcX = 0;
                    enemy.srcY = 100;
                    enemy.width = 256;
                    enemy.height = 96;
                    enemy.slot = 0;
                } else {
                    enemy.spawnGrace = 15;
                    enemy.imageIndex = DECOR_IMAGES[decor];
                    if (enemy.imageIndex == 21 && level == 8 && eventIndex >= 40) {
                        enemy.slot = 6;
                    } else {
                        enemy.slot = 0;
                    }
                    enemy.width = DECOR_WIDTHS[decor];
                    enemy.height = DECOR_HEIGHTS[decor];
                    enemy.srcX = 0;
                    enemy.srcY = 0;
                }
                enemy.destroyedOnContact = false;
                enemy.halfWidth = (short) (enemy.width / 2);
                enemy.halfHeight = (short) (enemy.height / 2);
            } else if (kind == 700) {
                // script[4] 0 makes a pushable 32x32 rock in state 1; other values make a still
                // one sized from its image and left in state 0.
                enemy.spawnGrace = 15;
                if (script[4] == 0) {
                    enemy.imageIndex = 33;
                    enemy.counter = 0;
                    enemy.rate = 0;
                    enemy.state = 1;
                    enemy.slot = 2;
                    enemy.width = 32;
                    enemy.height = 32;
                } else {
                    enemy.slot = 0;
                    enemy.state = 0;
                    enemy.width = (short) images[enemy.imageIndex].getWidth();
                    enemy.height = (short) images[enemy.imageIndex].getHeight();
                }
                enemy.srcX = 0;
                enemy.srcY = 0;
                enemy.halfWidth = 12;
                enemy.halfHeight = 12;
                enemy.dropsLoot = false;
                enemy.hittable = false;
            } else if (kind == 200) {
                enemy.slot = 4;
                enemy.dropsLoot = false;
                enemy.destroyedOnContact = false;
                // Each of the three turrets increments enemy.timer, leaving it at 3; counter 5
                // sets how soon the first turret opens.
                if (type == 10200) {
                    enemy.score = 1000;
                    enemy.frame = 0;
                    enemy.srcX = 0;
                    enemy.srcY = 0;
                    enemy.rate = 8;
                    enemy.counter = 5;
                    enemy.halfWidth = 26;
                    enemy.halfHeight = 40;
                    enemy.health = 40;
                    enemy.imageIndex = 4;
                    enemy.width = 120;
                    enemy.height = 78;
                    enemy.timer = 0;
                    enemy.childCount = 0;
                    spawnTurret(enemy, (short) 0, (short) 8, null);
                    spawnTurret(enemy, (short) 40, (short) -10, null);
                    spawnTurret(enemy, (short) -40, (short) -10, null);
                } else if (type == 20200) {
                    enemy.slot = 0;
                    enemy.score = 1500;
                    enemy.x = 80;
                    enemy.y = script[7];
                    enemy.frame = 0;
                    enemy.vx = 16;
                    enemy.vy = 16;
                    enemy.counter = 1;
                    enemy.health = 40;
                    enemy.reload = 7;
                    enemy.reloadTimer = enemy.reload;
                    enemy.imageIndex = 18;
                    enemy.srcX = 0;
                    enemy.srcY = 0;
                    enemy.width = 88;
                    enemy.height = 129;
                    enemy.state = 0;
                    enemy.timer = 0;
                    spawnTurret(enemy, (short) -24, (short) -34, null);
                    spawnTurret(enemy, (short) 24, (short) -34, null);
                    spawnTurret(enemy, (short) -30, (short) -22, null);
                    spawnTurret(enemy, (short) 30, (short) -22, null);
                    spawnTurret(enemy, (short) -24, (short) -10, null);
                    spawnTurret(enemy, (short) 24, (short) -10, null);
                    spawnTurret(enemy, (short) -30, (short) 2, null);
                    spawnTurret(enemy, (short) 30, (short) 2, null);
                    spawnTurret(enemy, (short) -24, (short) 13, null);
                    spawnTurret(enemy, (short) 24, (short) 13, null);
                    spawnRotatingTurret(enemy, (short) 0, (short) 0);
                    spawnRotatingTurret(enemy, (short) 0, (short) 26);
                    enemy.halfWidth = 26;
                    enemy.halfHeight = 40;
                    enemy.hittable = false;
                }
            }
        } else {
            // Tank fields: 4 armored, 11 delay, 12 turnRate, 13 start heading, 15 shielded (only
            // value 1). The turret takes script[14] as its fire interval and script[5] as health;
            // the hull gets half that health.
            enemy.score = 10;
            enemy.slot = 0;
            enemy.hittable = false;
            enemy.armored = script[4] != 0;
            enemy.delay = script[11];
            enemy.turnRate = script[12];
            enemy.facing = (byte) script[13];
            enemy.shielded = script[15] == 1;
            enemy.timer = 0;
            enemy.frame = 0;
            Enemy turret = spawnTankTurret(enemy);
            turret.duration = script[14];
            turret.health = script[5];
            enemy.health = (short) (turret.health / 2);
            enemy.srcY = 0;
            if (kind == 500) {
                enemy.imageIndex = 11;
                enemy.width = 30;
                enemy.height = 30;
                enemy.dropsLoot = false;
            } else {
                enemy.imageIndex = 14;
                enemy.width = 32;
                enemy.height = 32;
            }
            enemy.halfWidth = (short) (enemy.width / 2);
            enemy.halfHeight = (short) (enemy.height / 2);
        }
        addToLayer(enemy);
    }

    // standalone turret from a script, or one attached to an owner at offset vx,vy
    public static void spawnTurret(Enemy owner, short vx, short vy, short[] script) {
        // Standalone turrets take fields 10 to 13 as fire interval, rest length, burst length and
        // facing. Velocity signs are then forced to agree with facing: facing 0 (up) makes vy
        // non-positive and vx non-negative.
        Enemy turret = allocate(20300);
        if (owner == null) {
            turret.spawnId = currentSpawnId;
            turret.x = script[6];
            turret.y = script[7];
            turret.vx = script[8];
            turret.vy = script[9];
            turret.health = script[5];
            turret.duration = script[10];
            turret.param = script[11];
            turret.burstCount = script[12];
            turret.facing = (byte) script[13];
            turret.frame = 0;
            turret.counter = 0;
            turret.timer = turret.duration;
            if ((turret.facing > 6 || turret.facing < 2) && turret.vy > 0) {
                turret.vy *= -1;
            }
            if (turret.facing > 2 && turret.facing < 6 && turret.vy < 0) {
                turret.vy *= -1;
            }
            if (turret.facing < 4 && turret.vx < 0) {
                turret.vx *= -1;
            }
            if (turret.facing > 4 && turret.vx > 0) {
                turret.vx *= -1;
            }
            turret.state = 0;
            turret.slot = 1;
        } else {
            // Mounted turrets follow the owner at offset vx, vy, increment its live-child count,
            // start closed (duration -1) with 12 health, and sit in layer 5 on a layer-4 owner,
            // otherwise layer 1.
            attachChild(owner, turret);
            turret.vx = vx;
            turret.vy = vy;
            owner.timer++;
            turret.dropsLoot = false;
            turret.offscreenKill = false;
            turret.state = 100;
            turret.timer = 1;
            turret.duration = -1;
            turret.health = 12;
            if (owner.slot == 4) {
                turret.slot = 5;
            } else {
                turret.slot = 1;
            }
            turret.frame = 1;
            turret.counter = 16;
        }
        turret.destroyedOnContact = false;
        turret.score = 10;
        turret.imageIndex = 61;
        turret.srcY = 0;
        turret.width = 10;
        turret.height = 10;
        turret.halfWidth = 9;
        turret.halfHeight = 9;
        addToLayer(turret);
    }

    /**
     * A 32x32 ground turret from script: field 5 health, 6 and 7 position, 10 fire interval; worth
     * 20 and drops nothing.
     */
    public static void spawnBigTurret(short[] script) {
        Enemy turret = allocate(30300);
        turret.spawnId = currentSpawnId;
        turret.score = 20;
        turret.x = script[6];
        turret.y = script[7];
        turret.health = script[5];
        turret.duration = script[10];
        turret.timer = turret.duration;
        turret.imageIndex = 31;
        turret.srcY = 0;
        turret.width = 32;
        turret.height = 32;
        turret.halfWidth = (short) (turret.width / 2);
        turret.halfHeight = (short) (turret.height / 2);
        turret.hittable = true;
        turret.offscreenKill = true;
        turret.dropsLoot = false;
        turret.slot = 1;
        addToLayer(turret);
    }

    /**
     * Same as spawnBigTurret with a 20x20 sprite from image 62.
     */
    public static void spawnSmallTurret(short[] script) {
        Enemy turret = allocate(40300);
        turret.spawnId = currentSpawnId;
        turret.score = 20;
        turret.x = script[6];
        turret.y = script[7];
        turret.health = script[5];
        turret.duration = script[10];
        turret.timer = turret.duration;
        turret.imageIndex = 62;
        turret.srcY = 0;
        turret.width = 20;
        turret.height = 20;
        turret.halfWidth = (short) (turret.width / 2);
        turret.halfHeight = (short) (turret.height / 2);
        turret.hittable = true;
        turret.offscreenKill = true;
        turret.dropsLoot = false;
        turret.slot = 1;
        addToLayer(turret);
    }

    /**
     * Mounted rotating turret with 22 health, unhittable until its owner gives it a firing run;
     * frame 1 is its heading divisor.
     */
    public static void spawnRotatingTurret(Enemy owner, short vx, short vy) {
        Enemy turret = allocate(50300);
        attachChild(owner, turret);
        owner.timer++;
        turret.score = 20;
        turret.imageIndex = 60;
        turret.srcY = 0;
        turret.width = 20;
        turret.height = 20;
        turret.halfWidth = (short) (turret.width / 2);
        turret.halfHeight = (short) (turret.height / 2);
        turret.hittable = false;
        turret.offscreenKill = false;
        turret.dropsLoot = false;
        turret.timer = 0;
        turret.vx = vx;
        turret.vy = vy;
        turret.frame = 1;
        turret.health = 22;
        turret.counter = -1;
        turret.duration = -1;
        turret.state = 100;
        turret.slot = 1;
        addToLayer(turret);
    }

    /**
     * Creates the tank's turret as child 0, raising the tank's timer to 1 so the hull stays
     * unhittable until the turret dies; spawnEnemy uses the return value to set interval and
     * health.
     */
    public static Enemy spawnTankTurret(Enemy owner) {
        Enemy turret = allocate(10300);
        attachChild(owner, turret);
        owner.timer++;
        turret.score = 10;
        turret.x = owner.x;
        turret.y = owner.y;
        turret.vx = 0;
        turret.vy = 0;
        turret.timer = 0;
        turret.imageIndex = 62;
        turret.width = 20;
        turret.height = 20;
        turret.halfWidth = (short) (turret.width / 2);
        turret.halfHeight = (short) (turret.height / 2);
        turret.dropsLoot = false;
        turret.hittable = true;
        turret.offscreenKill = false;
        turret.spawnGrace = 10;
        turret.slot = 1;
        addToLayer(turret);
        return turret;
    }

    /**
     * Both names lead to the same explosion, which also plays clip 3.
     */
    public static void explode(int x, int y) {
        spawnExplosion(x, y);
    }

    public static void spawnExplosion(int x, int y) {
        playSound(3);
        spawnEffect(106, x, y, null, false);
    }

    //Create shadow image for an object
    public static Enemy createShadow(Enemy owner, int width, int height, int imageIndex) {
        // Shadows live in pool 8 and layer 7 and start at the owner's position plus the shadow
        // offset; the owner's update moves them afterwards.
        Enemy shadow = allocate(8);
        shadow.slot = 7;
        shadow.srcX = 0;
        shadow.srcY = 0;
        shadow.width = (short) width;
        shadow.height = (short) height;
        shadow.x = (short) (owner.x + shadowOffsetX);
        shadow.y = (short) (owner.y + shadowOffsetY);
        shadow.imageIndex = (short) imageIndex;
        addToLayer(shadow);
        return shadow;
    }

    /**
     * Only type 106 sets rate and image here; frame width is the image width divided by rate,
     * cutting the sheet into equal columns. With a parent, x and y are kept as an offset from it.
     */
    public static void spawnEffect(int type, int x, int y, Enemy parent, boolean stickToPlayer) {
        Enemy effect = allocate(type);
        if (effect == null) {
            return;
        }
        if (type == 106) {
            effect.rate = 6;
            effect.imageIndex = 27;
        }
        effect.parent = parent;
        effect.stickToPlayer = stickToPlayer;
        if (parent != null) {
            effect.offsetX = (short) x;
            effect.offsetY = (short) y;
        } else {
            effect.x = (short) x;
            effect.y = (short) y;
        }
        effect.frame = -1;
        effect.srcY = 0;
        effect.width = (short) (images[effect.imageIndex].getWidth() / effect.rate);
        effect.height = (short) images[effect.imageIndex].getHeight();
        effect.slot = 9;
        addToLayer(effect);
    }

    // enemy bullet; a zero step aims at the player
    public static void spawnBullet(int x, int y, int stepX, int stepY, int frame) {
        // The step is scaled so its longer axis equals bulletSpeed + level in 1/42 pixels,
        // rounding by half the length. Aimed at a player 30 right and 40 below at level 0: length
        // 40, stepX = (30 * 98 + 20) / 40 = 74, stepY = 98, about 1.8 and 2.3 pixels per frame.
        Enemy bullet = allocate(4);
        if (bullet == null) {
            return;
        }
        bullet.x = (short) x;
        bullet.y = (short) y;
        bullet.frame = (short) frame;
        if (stepX == 0 && stepY == 0) {
            bullet.stepX = player.x - bullet.x;
            bullet.stepY = player.y - bullet.y;
        } else {
            bullet.stepX = stepX;
            bullet.stepY = stepY;
        }
        int length = Math.abs(bullet.stepX);
        if (length < Math.abs(bullet.stepY)) {
            length = Math.abs(bullet.stepY);
        }
        int half = length / 2;
        if (length > 0) {
            bullet.stepX = (bullet.stepX * (bulletSpeed + level) + half) / length;
            bullet.stepY = (bullet.stepY * (bulletSpeed + level) + half) / length;
            bullet.vx = (short) (bullet.stepX / 42);
            bullet.vy = (short) (bullet.stepY / 42);
            bullet.fixedX = bullet.x * 42;
            bullet.fixedY = bullet.y * 42;
            bullet.halfWidth = 2;
            bullet.halfHeight = 2;
        }
        bullet.imageIndex = 28;
        bullet.srcX = 0;
        bullet.srcY = 0;
        bullet.width = 6;
        bullet.height = 6;
        bullet.slot = 9;
        addToLayer(bullet);
    }

    /**
     * A spawner is a pool-7 object with no layer: it keeps the event row as script, spawns on its
     * first update (frame 0), repeats script[3] times and tags what it creates with eventIndex +
     * 1.
     */
    public static void createSpawner(short[] script) {
        Enemy spawner = allocate(7);
        spawner.script = script;
        spawner.frame = 0;
        spawner.timer = script[3];
        spawner.spawnId = (short) (eventIndex + 1);
    }

    /**
     * Rolls randomRange(needs * 40 / 3, maxRoll), where needs counts which of lives, weapon level
     * and bombs are 0; a zero weapon level also lowers the top to 95. With default thresholds,
     * below 70 drops nothing, 70-74 weapon, 75-79 life, 80-84 wingmen, 85-89 bomb, 90 and up
     * medal. Three needs give 40..95. Items fall at level / 3 + 1 pixels per frame.
     */
    public static void dropBonus(int x, int y) {
        int needs = 0;
        int maxRoll = 100;
        if (lives == 0) {
            needs++;
        }
        if (weaponLevel == 0) {
            needs++;
            maxRoll -= 5;
        }
        if (bombs == 0) {
            needs++;
        }
        int roll = randomRange(needs * 40 / 3, maxRoll);
        int itemType = -1;
        if (roll >= bonusThresholds[0]) {
            if (roll >= bonusThresholds[4]) {
                itemType = 501;
            } else if (roll >= bonusThresholds[3]) {
                itemType = 201;
            } else if (roll >= bonusThresholds[2]) {
                itemType = 301;
            } else if (roll >= bonusThresholds[1]) {
                itemType = 101;
            } else {
                itemType = 401;
            }
        }
        if (itemType != -1) {
            spawnItem(itemType, x, y, level / 3 + 1);
        }
    }

    public static void spawnItem(int type, int x, int y, int vy) {
        int itemType = type;
        // items that are maxed out become medals
        if (itemType == 401 && weaponLevel == 2) {
            itemType = 501;
        }
        if (itemType == 101 && lives >= 4) {
            itemType = 501;
        }
        if (itemType == 201 && bombs >= 4) {
            itemType = 501;
        }
        if (itemType == 301 && wingmenActive) {
            itemType = 501;
        }
        // Position is clamped to 8..152 so the 16x16 item starts fully on the field; vy is its
        // fall speed.
        Enemy item = allocate(itemType);
        if (x < 8) {
            x = 8;
        } else if (x > 152) {
            x = 152;
        }
        if (y < 8) {
            y = 8;
        } else if (y > 152) {
            y = 152;
        }
        item.x = (short) x;
        item.y = (short) y;
        item.imageIndex = 17;
        item.srcY = 0;
        item.width = 16;
        item.height = 16;
        item.halfWidth = 8;
        item.halfHeight = 8;
        item.timer = 0;
        item.vy = (short) vy;
        item.frame = (short) ((itemType / 100 - 1) * 2);
        item.slot = 6;
        addToLayer(item);
    }

    /**
     * The fromLeft wingman enters from x -12 below the field and holds station one ship width
     * right of the player with shot spread 1; the other enters from the lower right and holds one
     * width left with spread -1. Each flies one of the two ships the player is not using.
     */
    public static void spawnWingman(boolean fromLeft) {
        Enemy wingman = allocate(2);
        wingman.imageIndex = 6;
        wingman.timer = 11;
        if (!fromLeft) {
            wingman.x = (short) (160 + player.width / 2);
            wingman.y = (short) (160 + player.height / 2);
            wingman.offsetX = (short) -player.width;
            wingman.counter = -1;
            wingman.shipType = (byte) ((ship + 1) % 3);
        } else {
            wingman.x = -12;
            wingman.y = (short) (160 + player.height / 2);
            wingman.offsetX = player.width;
            wingman.counter = 1;
            wingman.shipType = (byte) ((ship + 2) % 3);
        }
        wingman.state = 0;
        wingman.offsetY = 8;
        wingman.width = player.width;
        wingman.height = player.height;
        wingman.srcY = (short) (player.height * wingman.shipType);
        wingman.offscreenKill = false;
        wingmenActive = true;
        wingmenCount++;
        if (shadowsEnabled) {
            wingman.childSprite = createShadow(wingman, 16, 16, 54);
        } else {
            wingman.childSprite = null;
        }
        wingman.slot = 8;
        addToLayer(wingman);
    }

    /**
     * Links member into parent's children; more than 18 existing children sets the error state.
     * Members are exempt from off-screen culling since they move with their parent.
     */
    public static void attachChild(Enemy parent, Enemy member) {
        if (parent.childCount > 18) {
            gameState = 3;
            errorMessage = "Trop de member dans un " + parent.type + " pour un " + member.type;
        }
        member.offscreenKill = false;
        member.parent = parent;
        parent.children[parent.childCount] = member;
        parent.childCount++;
    }

    public void refresh() {
        repaint();
        serviceRepaints();
    }

    /**
     * Loads images 0 to 66 once, repainting after each so progress shows; progress is i * 100 /
     * 66, reaching 100 at the last image. A failed image leaves its slot null. Needs
     * GloftSSE1.canvas to be set.
     */
    public static void loadAllImages() {
        if (!imagesLoaded) {
            for (int i = 0; i < 67; i++) {
                if (images[i] == null) {
                    try {
                        images[i] = Image.createImage("/" + i + ".png");
                    } catch (Exception e) {
                    }
                }
                loadProgress = i * 100 / 66;
                GloftSSE1.canvas.refresh();
            }
            imagesLoaded = true;
        }
    }

    // action 0 loads the image, action 1 releases it
    public static void loadImage(int index, int action) {
        // A load failure sets error state 3 with the message and puts the failing index in
        // debugText.
        if (images == null) {
            images = new Image[67];
        }
        switch (action) {
            case 0:
                if (images[index] == null) {
                    try {
                        images[index] = Image.createImage("/" + index + ".png");
                    } catch (Exception e) {
                        gameState = 3;
                        errorMessage = "lim: " + e.getMessage();
                        debugText = "" + index;
                    }
                }
                break;
            case 1:
                images[index] = null;
                break;
            default:
                break;
        }
    }

    // Pause the game and stop sounds when hidden
    protected void hideNotify() {
        // When gameState is 1 it also opens pause menu 5. All key masks are cleared so nothing
        // stays held while hidden, and playing clips are stopped.
        hidden = true;
        if (gameState == 1) {
            hudDirty = true;
            pauseSelection = 0;
            pauseMenu = 5;
        }
        MainScreen.animFrame = 0;
        keysPrev = 0L;
        keysPressed = 0L;
        keysReleased = 0L;
        keysHeld = 0L;
        rawKeys = 0;
        for (int i = 0; i < 10; i++) {
            if (sounds[i].getState() == 0) {
                sounds[i].stop();
            }
        }
    }

    /**
     * Keys still down from before are reported released once, and the live mask starts empty so
     * only new presses count.
     */
    protected void showNotify() {
        hidden = false;
        keysPrev = 0L;
        keysPressed = 0L;
        keysReleased = rawKeys;
        keysHeld = 0L;
        rawKeys = 0;
    }

}
