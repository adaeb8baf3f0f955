package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Singleton drawing facade. Draws on the Graphics that the current canvas installs in
 * {@link #graphics}; images and sprites are held by int id (-1 means none), and text is drawn
 * with the current BitmapFont.
 */
public final class Renderer {
    private static Renderer instance;

    /** The target of every draw; set by the canvas that is painting. */
    public Graphics graphics;

    // Images and sprites share one id space: an entry is an Image or a Sprite.
    private final Vector objects = new Vector();
    private BitmapFont font;
    private int screenWidth;
    private int screenHeight;

    private Renderer() {
        refreshScreenSize();
    }

    public static final synchronized Renderer getInstance() {
        if (instance == null) {
            instance = new Renderer();
        }
        return instance;
    }

    /** Picks up the ScreenConfig size; may run before any Graphics exists. */
    public final void refreshScreenSize() {
        screenWidth = ScreenConfig.getWidth();
        screenHeight = ScreenConfig.getHeight();
    }

    // ---- images and sprites ----

    private synchronized int store(Object o) {
        objects.addElement(o);
        return objects.size() - 1;
    }

    private Object lookup(int id) {
        if (id < 0 || id >= objects.size()) {
            return null;
        }
        return objects.elementAt(id);
    }

    public final int loadImage(String path) throws IOException {
        return store(Image.createImage(path));
    }

    /** Loads a strip of equal frames, laid out along its longer side. */
    public final int loadSprite(String path, int frames) throws IOException {
        Image img = Image.createImage(path);
        int w = img.getWidth();
        int h = img.getHeight();
        if (w >= h) {
            w /= frames;
        } else {
            h /= frames;
        }
        return store(new Sprite(img, w, h));
    }

    /** The Image for id, or null for an unknown id or a sprite. */
    public final Image getImage(int id) {
        Object o = lookup(id);
        return o instanceof Image ? (Image) o : null;
    }

    public final Sprite getSprite(int id) {
        Object o = lookup(id);
        return o instanceof Sprite ? (Sprite) o : null;
    }

    public final Sprite findSprite(int id) {
        return getSprite(id);
    }

    public final void setSpriteFrame(int id, int frame) {
        getSprite(id).setFrame(frame);
    }

    public final void paintSprite(int id, int x, int y) {
        Sprite s = getSprite(id);
        s.setPosition(x, y);
        s.paint(graphics);
    }

    /** Width of an image (or of a sprite frame); 0 for an unknown id. */
    public final int getImageWidth(int id) {
        Object o = lookup(id);
        if (o instanceof Image) {
            return ((Image) o).getWidth();
        }
        if (o instanceof Sprite) {
            return ((Sprite) o).getWidth();
        }
        return 0;
    }

    public final int getImageHeight(int id) {
        Object o = lookup(id);
        if (o instanceof Image) {
            return ((Image) o).getHeight();
        }
        if (o instanceof Sprite) {
            return ((Sprite) o).getHeight();
        }
        return 0;
    }

    public final int[] getImagePixels(int id) {
        Image img = getImage(id);
        int[] argb = new int[img.getWidth() * img.getHeight()];
        img.getRGB(argb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        return argb;
    }

    public final int createImage(int[] argb, int w, int h) {
        return store(Image.createRGBImage(argb, w, h, true));
    }

    public final void drawImage(int id, int x, int y) {
        Image img = getImage(id);
        if (img != null) {
            graphics.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Draws the image and, when clip is set, leaves the clip on its rectangle (callers reset it). */
    public final void drawImageClipped(int id, int x, int y, boolean clip) {
        if (clip) {
            graphics.setClip(x, y, getImageWidth(id), getImageHeight(id));
        }
        drawImage(id, x, y);
    }

    public final void drawImageObject(Image img, int x, int y, boolean unused) {
        graphics.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Blits a region; the smoothing flag has no effect in MIDP. */
    public final void drawImageRegion(int id, int dx, int dy, int sx, int sy, int w, int h, boolean smoothing) {
        Image img = getImage(id);
        if (img != null) {
            graphics.drawRegion(img, sx, sy, w, h, Sprite.TRANS_NONE, dx, dy, Graphics.TOP | Graphics.LEFT);
        }
    }

    // ---- clip ----

    /** A new snapshot each call, because callers nest save/restore pairs. */
    public final GraphicsState getClip() {
        return new GraphicsState(graphics.getClipX(), graphics.getClipY(),
                graphics.getClipWidth(), graphics.getClipHeight());
    }

    public final void setClipRect(GraphicsState r) {
        graphics.setClip(r.x, r.y, r.width, r.height);
    }

    public final void setClipBounds(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    public final void resetClip() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public final GraphicsState saveState() {
        return getClip();
    }

    public final void restoreState(GraphicsState state) {
        setClipRect(state);
    }

    // ---- text ----

    public final void setFont(BitmapFont font) {
        this.font = font;
    }

    /** The font last set; a default is made on first use (not in the constructor, which BitmapFont reaches). */
    public final BitmapFont getFont() {
        if (font == null) {
            font = new BitmapFont(2);
        }
        return font;
    }

    public final void drawText(String s, int x, int y) {
        getFont().drawString(s, x, y);
    }

    public final void drawString(String s, int x, int y) {
        drawText(s, x, y);
    }

    public final void drawString(String s, int x, int y, int anchor) {
        drawText(s, x, y);
    }

    /** Align 128 centres the text horizontally on the screen, whatever x is. */
    public final void drawTextAligned(String s, int x, int y, int align) {
        if (align == 128) {
            x = (screenWidth - getFont().getStringWidth(s)) / 2;
        }
        drawText(s, x, y);
    }

    // ---- fills ----

    public final void setColor(int argb) {
        graphics.setColor(argb & 0xFFFFFF);
    }

    public final void setColor(int r, int g, int b) {
        graphics.setColor(r, g, b);
    }

    public final void setRgbColor(int r, int g, int b) {
        graphics.setColor(r, g, b);
    }

    public final void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    public final void fillScreen(int argb) {
        setColor(argb);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    public final void fillScreenRgb(int r, int g, int b) {
        graphics.setColor(r, g, b);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    public final void clearScreen() {
        fillScreen(0);
    }
}
