import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import static org.junit.Assert.fail;

// Starts the suite in headless MicroEmulator, with record stores in memory, and drives the game.
class Phone {

    static Graphics screen;

    static void start() throws Exception {
        Thread phone = new Thread(() -> Headless.main(new String[]{"--usesystemclassloader", "GloftSSE1"}));
        phone.setDaemon(true);
        phone.start();
        waitFor(() -> GloftSSE1.canvas != null);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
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
        Display.getDisplay(GloftSSE1.instance).setCurrent(new Form(""));
        waitFor(() -> GameCanvas.hidden);
        press(-5);
        press(-6);
    }

    // One frame, as the game thread runs it: the paint, then a level load it asked for.
    static void frame() throws Exception {
        MainScreen.paintScreen(screen);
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

    // A key pressed for one frame and released in the next.
    static void press(int keyCode) throws Exception {
        GloftSSE1.canvas.keyPressed(keyCode);
        frame();
        GloftSSE1.canvas.keyReleased(keyCode);
        frame();
    }
}
