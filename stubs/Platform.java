import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the handset/operator service that the game asks about its two extra menu entries,
 * feeds keys to, and hands the screen to in scene 30. The real service is not part of the
 * project. This one plays nothing and shows a plain page; the user leaves it with select or back.
 */
public final class Platform {

    private static int width = 128;
    private static int height = 160;
    private static String message;

    static void init(Object midlet, GameCanvas canvas, int w, int h) {
        width = w;
        height = h;
    }

    // Nothing waits to be shown, so the game goes on to its own screen after a finished career.
    static boolean isPending() {
        return false;
    }

    // Both answers are yes, so the menu shows both service entries.
    static boolean isSoundOn() {
        return true;
    }

    static boolean isCompact() {
        return true;
    }

    // 0: the first entry keeps its default text.
    static int getLayout() {
        return 0;
    }

    /**
     * Takes the game's key code (0 none, 21 up, 32 down, 23 left, 24 right, 25 select, 26 back)
     * and answers true once the user leaves the page.
     */
    static boolean selectMusic(int key) {
        return key == 25 || key == 26;
    }

    static void showMessage(String text, int kind) {
        message = text;
    }

    static void releaseAll() {
        message = null;
    }

    static void setMode(int mode) {
    }

    static void draw(Graphics g) {
        paint(g);
    }

    static void paint(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString("Service", width / 2, 8, Graphics.TOP | Graphics.HCENTER);
        if (message != null) {
            g.drawString(message, width / 2, height / 2, Graphics.BASELINE | Graphics.HCENTER);
        }
        g.drawString("5: back", width / 2, height - 4, Graphics.BOTTOM | Graphics.HCENTER);
    }

    static boolean drawImage(Graphics g, Image image, int x, int y, int anchor) {
        if (image == null) {
            return false;
        }
        g.drawImage(image, x, y, anchor);
        return true;
    }
}
