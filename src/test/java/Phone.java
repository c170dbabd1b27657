/*
 * Starts the game once per JVM in headless MicroEmulator with a 240 by 320 device and in-memory
 * record stores, and hands every test the same GameScreen, so state carries over between tests.
 * press feeds key events and returns once the display thread has run past them; waitFor polls a
 * condition for up to five seconds.
 */
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs 名捕传奇 in MicroEmulator, headless in the test's JVM, and presses its keys. */
final class Phone {
    /**
     * Kept after the first start, so later calls skip the launch.
     */
    private static GameScreen screen;

    static GameScreen start() {
        if (screen == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                    "--resizableDevice", "240", "320", "GameMIDlet"});
            waitFor(() -> MIDletBridge.getCurrentMIDlet() != null
                    && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameScreen);
            screen = (GameScreen) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            // The first update clears dirty after rendering the map, so the screen is ready.
            waitFor(() -> !GameScreen.dirty);
        }
        return screen;
    }

    /** Presses and releases each key, and returns once the phone has handled them. */
    static void press(int... keys) {
        DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
        for (int key : keys) {
            access.keyPressed(key);
            access.keyReleased(key);
        }
        CountDownLatch handled = new CountDownLatch(1);
        // This runnable is queued behind the key events and counts down once the display thread
        // reaches it.
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(handled::countDown);
        try {
            assertTrue(handled.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void pressTimes(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            // Fails the test after five seconds, checking every 10 ms.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
