import java.util.concurrent.Callable;

import static org.junit.Assert.fail;

/**
 * Starts the MIDlet Archon once per test JVM in MicroEmulator's Headless host, with the packaged
 * suite's .jad for its properties and an in-memory record store (with -Drms=file, the host's files
 * under user.home), and drives it as a phone does:
 * key codes go through the host's display, which hands them to Archon.gameScreen.keyPressed on its
 * event thread (as the window's keys do), and keyPressed maps them through mapKey.
 */
abstract class GameHost {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static boolean started;

    /** Starts the game and waits until the logos and the splash are over and the menus show. */
    static synchronized void startGame() throws Exception {
        if (started) {
            return;
        }
        launch();
        waitFor("the menus after the start", 30000, new Callable<Boolean>() {
            public Boolean call() {
                return Archon.gameScreen != null && Archon.currentScreen == 0;
            }
        });
    }

    /** Starts the MIDlet in the host, once per JVM, and returns at once: the logos are still to come. */
    static synchronized void launch() {
        if (started) {
            return;
        }
        started = true;
        final String[] args = {"--rms", System.getProperty("rms", "memory"), "--appclassloader", "system", "Archon",
                "--propertiesjad", System.getProperty("jad", "target/boardbattle.jad")};
        Thread host = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(args);
            }
        };
        host.setDaemon(true);
        host.start();
    }

    /**
     * Presses and releases a key as the phone sends it, waits until the host's event thread has
     * handled both, then lets the game thread run a few frames.
     */
    static void press(int key) throws InterruptedException {
        org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        display.keyReleased(key);
        // The event thread takes the keys and this call in turn, so once it has run the keys are handled.
        final boolean[] handled = {false};
        Archon.display.callSerially(new Runnable() {
            public void run() {
                synchronized (handled) {
                    handled[0] = true;
                    handled.notifyAll();
                }
            }
        });
        synchronized (handled) {
            long end = System.currentTimeMillis() + 10000;
            while (!handled[0] && System.currentTimeMillis() < end) {
                handled.wait(100);
            }
        }
        if (!handled[0]) {
            fail("the host's event thread did not take key " + key);
        }
        Thread.sleep(250);
    }

    static void press(int key, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    static void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
