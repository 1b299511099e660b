import java.util.concurrent.Callable;

import static org.junit.Assert.fail;

/**
 * Starts the MIDlet Archon once per test JVM in MicroEmulator's Headless host, with the packaged
 * suite's .jad for its properties and an in-memory record store, and drives it as a phone does:
 * key codes go through Archon.gameScreen.keyPressed, which maps them through mapKey.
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
        final String[] args = {"--rms", "memory", "--appclassloader", "system", "Archon",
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
     * Presses and releases a key as the phone sends it, then lets the game thread run a few frames.
     * The calls run on the host's event thread, as a phone's keys do: there serviceRepaints paints at
     * once, while from another thread it would wait for a paint that the canvas lock holds back.
     */
    static void press(final int key) throws InterruptedException {
        final Object done = new Object();
        final boolean[] ran = {false};
        Archon.display.callSerially(new Runnable() {
            public void run() {
                try {
                    Archon.gameScreen.keyPressed(key);
                    Archon.gameScreen.keyReleased(key);
                } finally {
                    synchronized (done) {
                        ran[0] = true;
                        done.notifyAll();
                    }
                }
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 10000;
            while (!ran[0] && System.currentTimeMillis() < end) {
                done.wait(100);
            }
        }
        if (!ran[0]) {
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
