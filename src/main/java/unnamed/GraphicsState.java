package unnamed;

/**
 * A rectangle: a saved clip (Renderer.getClip/saveState) or a glyph's place in a font strip
 * (BitmapFont glyph tables).
 */
public final class GraphicsState {
    public int x;
    public int y;
    public int width;
    public int height;

    public GraphicsState(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
