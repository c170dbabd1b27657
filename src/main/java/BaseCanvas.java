/*
 * Gives each game screen a full-screen canvas whose size goes into two shared static fields, plus
 * static helpers for top-left image drawing and for digit strings cut from a glyph strip.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseCanvas extends Canvas {
    public static int screenWidth = 240;
    public static int screenHeight = 320;

    protected BaseCanvas() {
        setFullScreenMode(true);
        // The size is read after full-screen mode is set, so it covers the whole display.
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    public static void drawImage(Graphics g, Image img, int x, int y) {
        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // text 画成一串字模: 图中每个字 w 宽, 依次为 0123456789/, anchor 为 0 (左上)
    public static void drawNumber(Graphics g, Image img, String text, int x, int y, int w, int anchor) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int glyph = c == '/' ? 10 : c - '0';
            g.drawRegion(img, glyph * w, 0, w, img.getHeight(), 0, x + i * w, y, anchor);
        }
    }
}
