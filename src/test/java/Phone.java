import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

// Starts the suite in headless MicroEmulator, with its record stores in a home of the test's own,
// and drives the game.
class Phone {

    /**
     * A 176 by 208 offscreen image that the frames paint into, in place of the emulator's display.
     */
    static Graphics screen;

    static void start() throws Exception {
        // Set once per JVM and passed on by restart(), so both starts share one set of record
        // stores.
        if (System.getProperty("phone.home") == null) {
            System.setProperty("phone.home", Files.createTempDirectory(Paths.get("target"), "phone").toString());
        }
        // MicroEmulator's file record stores sit under user.home.
        System.setProperty("user.home", System.getProperty("phone.home"));
        Thread phone = new Thread(() -> Headless.main(new String[]{"--usesystemclassloader", "GloftSSE1",
            "--propertiesjad", "src/main/jad/siberian-strike.jad", "--rms", "file"}));
        // A daemon, so the emulator's thread never keeps the test JVM running.
        phone.setDaemon(true);
        phone.start();
        waitFor(() -> GloftSSE1.canvas != null);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for at most 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out in game state " + GameCanvas.gameState + "/" + GameCanvas.menuScreen);
            }
            Thread.sleep(20);
        }
    }

    // Starts the suite past the first start's screens, then hides the game so that
    // the test steps the frames itself.
    static void startToMainMenu() throws Exception {
        start();
        waitFor(() -> GameCanvas.gameState == 5 && GameCanvas.menuScreen == 11);
        screen = Image.createImage(176, 208).getGraphics();
        // Another displayable hides the canvas, so the game thread stops stepping frames and the
        // test steps them alone.
        Display.getDisplay(GloftSSE1.instance).setCurrent(new Form(""));
        waitFor(() -> GameCanvas.hidden);
        // the game thread ends the frame it was in, then idles
        Thread.sleep(300);
        press(-5);
        // The left soft key, -6, answers Yes to the sound prompt.
        press(-6);
    }

    // One frame, as the game thread runs it: the paint, then a level load it asked for.
    static void frame() throws Exception {
        MainScreen.paintScreen(screen);
        // The load comes after the paint, and the flag is cleared only after the load.
        if (GameCanvas.loadRequested) {
            GloftSSE1.canvas.loadLevel();
            GameCanvas.loadRequested = false;
        }
    }

    static void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    // Opens a main menu entry, as the player does once it is selected.
    static void open(int selection) throws Exception {
        frames(4);
        GameCanvas.menuSelection = selection;
        press(-5);
    }

    // Starts the suite again, in a JVM of its own on this phone's record stores, and answers
    // what that start read from them.
    static Properties restart() throws Exception {
        // Stderr joins stdout, so its lines are parsed as properties too; only the keys printed by
        // main() are looked up.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "-cp", System.getProperty("java.class.path"), "-Djava.awt.headless=true",
            "-Dphone.home=" + System.getProperty("phone.home"), "Phone").redirectErrorStream(true).start();
        Properties read = new Properties();
        read.load(process.getInputStream());
        // Waited for only after all output is read.
        process.waitFor();
        return read;
    }

    // The second start of restart().
    public static void main(String[] args) throws Exception {
        start();
        // What is printed here was read from the record stores at this start.
        waitFor(() -> GameCanvas.gameState == 5);
        System.out.println("controlProfile=" + GameCanvas.controlProfile);
        System.out.println("autoFire=" + GameCanvas.autoFire);
        System.out.println("moreGamesShown=" + MainScreen.moreGamesShown);
        for (int i = 0; i < 8; i++) {
            System.out.println("highScore" + i + "=" + GameCanvas.highScoreNames[i] + " " + GameCanvas.highScores[i]);
        }
        // Ends the JVM, emulator threads and all.
        System.exit(0);
    }

    // Loads a level as the stage-clear screen does, and steps to its first frame of play.
    static void play(int level) throws Exception {
        MainScreen.initialized = true;
        GameCanvas.level = (short) level;
        GameCanvas.gameState = 5;
        // Menu screen 1 in state 5 loads GameCanvas.level, and three frames reach play.
        GameCanvas.menuScreen = 1;
        frames(3);
        assertEquals(1, GameCanvas.gameState);
    }

    // Something hits the ship harder than its armour takes.
    static void hitShip() {
        // One above the armour: an armour of 3 gives 4.
        GameCanvas.player.timer = (short) (GameCanvas.shipArmor[GameCanvas.ship] + 1);
    }

    // Flies, firing, under the lowest enemy that shots can hit, until the condition holds.
    static void flyUntil(BooleanSupplier condition) throws Exception {
        GameCanvas canvas = GloftSSE1.canvas;
        for (int frame = 0; !condition.getAsBoolean(); frame++) {
            if (frame > 6000) {
                fail("flew 6000 frames in game state " + GameCanvas.gameState + "/" + GameCanvas.menuScreen);
            }
            Enemy target = null;
            for (Enemy enemy : GameCanvas.pools[0]) {
                // The target is the lowest live, hittable enemy with y strictly between 0 and 130.
                if (!enemy.free && enemy.hittable && enemy.y > 0 && enemy.y < 130 && (target == null || enemy.y > target.y)) {
                    target = enemy;
                }
            }
            // Both directions are released each frame. Within 2 pixels either side of the target,
            // the ship stays still.
            canvas.keyReleased(-3);
            canvas.keyReleased(-4);
            if (target != null && target.x < GameCanvas.player.x - 2) {
                canvas.keyPressed(-3);
            } else if (target != null && target.x > GameCanvas.player.x + 2) {
                canvas.keyPressed(-4);
            }
            // Fire is pressed and released on alternate frames, since holding it would charge the
            // mega ray.
            if (frame % 2 == 0) {
                canvas.keyPressed(53);
            } else {
                canvas.keyReleased(53);
            }
            frame();
        }
        // Nothing stays held into the next step.
        canvas.keyReleased(-3);
        canvas.keyReleased(-4);
        canvas.keyReleased(53);
    }

    // A key pressed for one frame and released in the next.
    static void press(int keyCode) throws Exception {
        GloftSSE1.canvas.keyPressed(keyCode);
        frame();
        GloftSSE1.canvas.keyReleased(keyCode);
        frame();
    }
}
