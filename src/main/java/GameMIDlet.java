/*
 * The MIDlet builds the game screen once, shows it, and runs a thread that updates and repaints it
 * about every 50 ms until it is paused or destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet implements Runnable {
    private GameScreen screen;
    private boolean running;

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen();
        }
        Display.getDisplay(this).setCurrent(screen);
        // The flag stops a second loop thread from starting when startApp is called again.
        if (!running) {
            running = true;
            new Thread(this).start();
        }
    }

    protected void pauseApp() {
        running = false;
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
    }

    public void run() {
        while (running) {
            screen.update();
            screen.repaint();
            // This call waits for the paint, so the next update never overlaps drawing.
            screen.serviceRepaints();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
