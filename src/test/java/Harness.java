import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts AppMain in MicroEmulator headless (RMS in files under user.home), stops the canvas's own loop, and then
 * plays the game as its loop and a player would: each turn a queued load or an update of 50 ms
 * and a frame drawn, key presses and releases in between, all on the emulator's event thread.
 */
final class Harness {
    final AppMain midlet;
    final GameCanvas canvas;
    private final Image screen;
    private int heldKey;
    private static Harness current;

    interface Condition {
        boolean holds();
    }

    interface Drawing {
        void draw() throws Exception;
    }

    private Harness(AppMain midlet, GameCanvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
        this.screen = Image.createImage(176, 220);
    }

    /** Starts the MIDlet afresh, with no saved config. */
    static Harness start() throws Exception {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        return restart();
    }

    private static void delete(File file) {
        File[] inside = file.listFiles();
        for (int i = 0; inside != null && i < inside.length; i++) {
            delete(inside[i]);
        }
        file.delete();
    }

    /** Starts the MIDlet again, keeping what it saved. */
    static Harness restart() throws Exception {
        if (current != null && current.canvas.isShown()) {
            // Hidden first, on the event thread: the emulator would otherwise call hideNotify
            // from this thread while a paint waits on the canvas.
            final GameCanvas old = current.canvas;
            Display.getDisplay(current.midlet).setCurrent(new Form(""));
            waitFor(new Condition() {
                public boolean holds() {
                    return !old.isShown();
                }
            });
        }
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "AppMain"});
        AppMain midlet = (AppMain) MIDletBridge.getCurrentMIDlet();
        Field f = AppMain.class.getDeclaredField("controller");
        f.setAccessible(true);
        final GameCanvas canvas = (GameCanvas) f.get(midlet);
        waitFor(new Condition() {
            public boolean holds() {
                return canvas.isShown();
            }
        });
        canvas.paused3 = true;
        Thread.sleep(100);
        current = new Harness(midlet, canvas);
        return current;
    }

    static void waitFor(Condition c) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!c.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Runs work on the emulator's event thread, where the game's own calls run. */
    Object onEventThread(final Callable<Object> work) throws Exception {
        final Object[] result = new Object[2];
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    synchronized (canvas) {
                        result[0] = work.call();
                    }
                } catch (InvocationTargetException e) {
                    result[1] = e.getCause();
                } catch (Throwable e) {
                    result[1] = e;
                } finally {
                    done.countDown();
                }
            }
        });
        assertTrue("event thread stuck", done.await(10, TimeUnit.SECONDS));
        if (result[1] instanceof Exception) {
            throw (Exception) result[1];
        }
        if (result[1] != null) {
            throw (Error) result[1];
        }
        return result[0];
    }

    /** Calls one of the canvas's own private methods. */
    Object call(final String name, final Class<?>[] types, final Object... args) throws Exception {
        final Method m = GameCanvas.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return onEventThread(new Callable<Object>() {
            public Object call() throws Exception {
                return m.invoke(canvas, args);
            }
        });
    }

    /** One turn of the loop: a queued load or an update of ms, then a frame drawn. */
    void step(final int ms) throws Exception {
        if (canvas.deferredMode) {
            call("loadQueuedImage", new Class<?>[0]);
            return;
        }
        call("stepState", new Class<?>[] {int.class}, ms);
        canvas.canvasGraphics = screen.getGraphics();
        try {
            call("drawState", new Class<?>[] {boolean.class}, canvas.redrawRequested);
        } finally {
            canvas.canvasGraphics = null;
        }
    }

    /** The pixels that a drawing paints through the canvas's Graphics into a fresh 176 x 208 frame. */
    int[] drawn(Drawing drawing) throws Exception {
        Image image = Image.createImage(176, 208);
        canvas.canvasGraphics = image.getGraphics();
        try {
            drawing.draw();
        } finally {
            canvas.canvasGraphics = null;
        }
        int[] pixels = new int[176 * 208];
        image.getRGB(pixels, 0, 176, 0, 0, 176, 208);
        return pixels;
    }

    void run(int ms) throws Exception {
        for (int t = 0; t < ms; t += 50) {
            step(50);
        }
    }

    /** Runs until the condition holds, at most ms of game time. */
    void runUntil(Condition c, int ms) throws Exception {
        for (int t = 0; !c.holds(); t += 50) {
            assertTrue("not reached in " + ms + " ms", t < ms);
            step(50);
        }
    }

    void untilState(final int state, int ms) throws Exception {
        runUntil(new Condition() {
            public boolean holds() {
                return canvas.state == state;
            }
        }, ms);
    }

    /** A key press as keyPressed hands it on. */
    void down(int key) throws Exception {
        int mapped = (Integer) call("mapSoftKey", new Class<?>[] {int.class}, key);
        call("stateKeyPressed", new Class<?>[] {int.class, int.class}, mapped, canvas.getGameAction(key));
    }

    void up(int key) throws Exception {
        call("stateKeyReleased", new Class<?>[] {int.class, int.class}, key, canvas.getGameAction(key));
    }

    void tap(int key) throws Exception {
        down(key);
        step(50);
        up(key);
        step(50);
    }

    /** Skips the intro with the select key. */
    void toMenu() throws Exception {
        while (canvas.modeBits == 0x4000) {
            tap(53);
        }
        run(200);
    }

    /** Moves the main-menu cursor to an entry with the right key. */
    void menuTo(int entry) throws Exception {
        for (int i = 0; i < 8 && canvas.mainMenuCursor != entry; i++) {
            tap(54);
        }
        assertTrue("entry " + entry + " not reachable", canvas.mainMenuCursor == entry);
    }

    /** Until the game screen has loaded. */
    void toGame() throws Exception {
        runUntil(new Condition() {
            public boolean holds() {
                return canvas.modeBits == 0x2000 && !canvas.deferredMode;
            }
        }, 30000);
    }

    /** From the main menu: the about screen and its secret keys open the level select. */
    void levelSelect() throws Exception {
        menuTo(5);
        tap(53);
        tap(35);
        tap(52);
        tap(55);
        tap(54);
    }

    /** Stage n from the main menu through the level select. */
    void startStage(int n) throws Exception {
        levelSelect();
        choose(n);
    }

    /** In the level select: stage n, then select. */
    void choose(int n) throws Exception {
        while (canvas.settingsCursor != 0) {
            tap(50);
        }
        for (int i = 0; i < n; i++) {
            tap(54);
        }
        tap(53);
        toGame();
    }

    /** In the level select: turns on the cheat of a row (1 endless daggers, 2 endless health). */
    void cheat(int row) throws Exception {
        while (canvas.settingsCursor != 0) {
            tap(50);
        }
        for (int i = 0; i < row; i++) {
            tap(56);
        }
        tap(54);
    }

    /** From the stage map, or a boss stage's scene, through the start until play. */
    void toPlay() throws Exception {
        if (canvas.state == 16) {
            tap(53);
        }
        for (int t = 0; canvas.state != 3; t += 50) {
            assertTrue("no play, state " + canvas.state, t < 30000);
            if ((canvas.state == 22 || canvas.state == 23) && canvas.stateTime > 800) {
                tap(53);
            }
            step(50);
        }
    }

    void holdKey(int key) throws Exception {
        if (heldKey != key) {
            if (heldKey != 0) {
                up(heldKey);
            }
            if (key != 0) {
                down(key);
            }
            heldKey = key;
        }
    }

    /** Walks right until an enemy stands near, then stands still. */
    void meetEnemy() throws Exception {
        for (int t = 0; nearestEnemy() == null || Math.abs(nearestEnemy().x - canvas.actors[0].x) > 40 << 8; t += 50) {
            assertTrue("no enemy met", t < 60000);
            if (canvas.state == 19) {
                holdKey(0);
                tap(53);
            }
            holdKey(54);
            step(50);
        }
        holdKey(0);
    }

    GameCanvas.Actor nearestEnemy() {
        GameCanvas.Actor p = canvas.actors[0];
        GameCanvas.Actor best = null;
        for (int i = 1; i < 40; i++) {
            GameCanvas.Actor a = canvas.actors[i];
            if (a.kind >= 16 && a.kind <= 28 && a.state != 62 && Math.abs(a.y - p.y) < 24 << 8
                    && (best == null || Math.abs(a.x - p.x) < Math.abs(best.x - p.x))) {
                best = a;
            }
        }
        return best;
    }

    /**
     * Plays as a player would while play lasts, at most ms of game time: walks to the row's
     * exit, turns to and strikes whatever enemy comes near, and moves on at the exit.
     */
    void fight(int ms) throws Exception {
        for (int t = 0; t < ms && (canvas.state == 3 || canvas.state == 19 || canvas.state == 7); t += 50) {
            if (canvas.state == 19) {
                holdKey(0);
                tap(canvas.menuSelection == 20 ? 48 : 53);
                continue;
            }
            if (canvas.state == 7) {
                holdKey(0);
                step(50);
                continue;
            }
            GameCanvas.Actor p = canvas.actors[0];
            GameCanvas.Actor e = nearestEnemy();
            int px = p.x >> 8;
            int target = canvas.levelData[canvas.selected * 6 + 4];
            if (e != null && Math.abs((e.x >> 8) - px) < 90) {
                target = e.x >> 8;
            }
            int dx = target - px;
            if (e != null && Math.abs((e.x >> 8) - px) < 26) {
                int side = e.x > p.x ? 1 : -1;
                holdKey(0);
                if (p.direction != side) {
                    tap(side > 0 ? 54 : 52);
                }
                tap(53);
                run(250);
            } else if (Math.abs(dx) > 6) {
                holdKey(dx > 0 ? 54 : 52);
                step(50);
            } else {
                holdKey(0);
                tap(canvas.stage == 5 ? 56 : 50);
            }
        }
        holdKey(0);
    }
}
