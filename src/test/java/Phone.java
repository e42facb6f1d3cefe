import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import static org.junit.Assert.fail;

// Starts the suite in headless MicroEmulator, with record stores in memory, and waits on the game.
class Phone {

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
}
