import javax.microedition.midlet.MIDlet;

// The MIDlet: starts the game canvas and hands the phone's events on to it.
public class GloftSSE1 extends MIDlet {
    static GloftSSE1 instance;
    static GameCanvas canvas;

    public GloftSSE1() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            GameCanvas.detectDevice();
            new GameCanvas();
        } else {
            canvas.restoreDisplay();
        }
    }

    protected void pauseApp() {
        canvas.pauseGame();
    }

    public void destroyApp(boolean unconditional) {
        canvas.stopGame();
        notifyDestroyed();
    }
}
