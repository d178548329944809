import java.lang.reflect.Method;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.Assert;

/**
 * Starts the real MIDlet once per JVM in MicroEmulator's Headless and drives it by keys, as a
 * user does. Keys, paints and the calls below all run on the emulator's event thread, in order.
 */
class GameHarness {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    interface Condition {
        boolean holds();
    }

    interface Job {
        Object run() throws Exception;
    }

    private static boolean started;

    static boolean waitFor(Condition c, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    static void expect(String what, Condition c) {
        Assert.assertTrue(what, waitFor(c, 5000));
    }

    /** Runs the job on the event thread, between two paints, and returns its result. */
    static Object onEventThread(final Job job) {
        final Object[] out = new Object[3];
        Display.getDisplay(GloftTHM2.instance).callSerially(() -> {
            try {
                out[0] = job.run();
            } catch (Throwable t) {
                out[1] = t;
            }
            synchronized (out) {
                out[2] = Boolean.TRUE;
            }
        });
        Assert.assertTrue("event thread stuck", waitFor(() -> { synchronized (out) { return out[2] != null; } }, 5000));
        if (out[1] != null) {
            throw new AssertionError((Throwable) out[1]);
        }
        return out[0];
    }

    /** Presses a key, waits until a paint has taken it (GameCanvas clears keyMask), releases it. */
    static void press(final int code) {
        onEventThread(() -> { GameCanvas.instance.keyPressed(code); return null; });
        Assert.assertTrue("no paint took key " + code, waitFor(() -> GameCanvas.keyMask == 0, 5000));
        onEventThread(() -> { GameCanvas.instance.keyReleased(code); return null; });
    }

    static boolean atMainMenu() {
        return GameCanvas.gameState2 == 2 && GameCanvas.gameMode2 == 0;
    }

    /** Starts the MIDlet once (sound prompt answered "no", title passed), then returns to the main menu. */
    static synchronized void mainMenu() {
        if (!started) {
            started = true;
            org.microemu.app.Headless.main(new String[] {"--propertiesjad", "midlet.jad", "--resizableDevice", "128", "160",
                    "--rms", "memory", "--appclassloader", "system", "GloftTHM2"});
            Assert.assertTrue("no sound prompt", waitFor(() -> GameCanvas.gameState2 == 8, 20000));
            press(FIRE);
            Assert.assertTrue("no title", waitFor(() -> GameCanvas.gameState2 == 14, 20000));
            press(FIRE);
        }
        for (int i = 0; i < 3 && !atMainMenu(); i++) {
            press(RIGHT_SOFT);
        }
        Assert.assertTrue("not at the main menu", atMainMenu());
    }

    /** Moves the main-menu cursor to a 1-based row with up/down and selects it. */
    static void select(int row) {
        while (GameCanvas.menuRow != row) {
            int before = GameCanvas.menuRow;
            press(GameCanvas.menuRow < row ? DOWN : UP);
            Assert.assertNotEquals("cursor stuck at " + before, before, GameCanvas.menuRow);
        }
        press(FIRE);
    }

    /** Paints one frame into a graphics that keeps the strings drawn, and returns them. */
    static String paintedText() {
        final StringBuffer text = new StringBuffer();
        final Graphics g = new Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                text.append(s).append('\n');
            }
            // The base class only complains for these: nothing is drawn.
            public void setClip(int x, int y, int w, int h) { }
            public void setColor(int rgb) { }
            public int getColor() { return 0; }
            public void setFont(Font font) { }
            public void fillRect(int x, int y, int w, int h) { }
            public void drawLine(int x1, int y1, int x2, int y2) { }
            public void drawRegion(Image src, int x, int y, int w, int h, int t, int dx, int dy, int a) { }
            public void drawImage(Image img, int x, int y, int anchor) { }
        };
        onEventThread(() -> { GameCanvas.needsFullRedraw = true; GameCanvas.instance.paint(g); return null; });
        return text.toString();
    }

    /** Calls one of GameCanvas's private static methods on the event thread. */
    static void call(final String method) {
        onEventThread(() -> {
            Method m = GameCanvas.class.getDeclaredMethod(method);
            m.setAccessible(true);
            return m.invoke(null);
        });
    }

    /** Reads record 1 of a store, or null when the store is empty. */
    static byte[] readRecord(final String store) {
        return (byte[]) onEventThread(() -> {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            try {
                return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
        });
    }

    /** Writes data as record 1 of a store. */
    static void writeRecord(final String store, final byte[] data) {
        onEventThread(() -> {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
            return null;
        });
    }
}
