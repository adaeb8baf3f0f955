/*
 * Draws text by copying character rectangles out of preloaded strip images, in either opaque black
 * or opaque white. Three static glyph tables map each character to its x, y, width and height in
 * the small, big or giant strip, and three static caches map a color key to an image handle;
 * loadImages fills both once for all instances. Each constructor sets the size, which rebuilds the
 * per-instance attribute table, then the color, which triggers the static loading, reduces the
 * color to black or white and stores the matching image handle as attribute 1. drawString walks
 * the characters, draws each glyph through the Renderer and advances by glyph width plus the
 * attribute spacings; getStringWidth and getStringHeight add up the same values without drawing.
 * Size 3 is held as size 4 with attribute 6 set, and drawString then switches the instance between
 * sizes 4 and 2 for each character, so the attribute table is mutable state that changes across
 * calls.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Bitmap font drawn from preloaded glyph images, in black or white.
 * See {@link #hasGlyph(char)}.
 */
public final class BitmapFont {

    /**
     * Image handles returned by Renderer.loadImage; each stays -1 until loaded, and stays -1 if an
     * earlier load in loadImages throws.
     */
    private static int smallImage = -1, bigImage = -1, giantImage = -1;
    private static int bigWhiteImage = -1, smallWhiteImage = -1, giantWhiteImage = -1;
    /**
     * Set to true only at the end of loadImages, even when image loading threw, so loading is
     * never retried.
     */
    private static boolean initialized = false;

    /**
     * Each cache maps an Integer color key to an Integer image handle; loadImages stores keys
     * -16777216 (opaque black) and -1 (opaque white), and cacheColor can add keys that are
     * missing.
     */
    private static Hashtable bigImageCache, smallImageCache, giantImageCache;
    /**
     * Each table maps an upper-case Character to a GraphicsState giving the glyph's x column and y
     * row in its strip plus its width and height; size 1 reads smallGlyphs, size 2 mediumGlyphs
     * and size 4 largeGlyphs.
     */
    private static Hashtable mediumGlyphs, smallGlyphs, largeGlyphs;
    /**
     * Running x cursor, used only while a table is being built; each builder resets it to 0.
     */
    private static int glyphOffset;

    // Attribute tags: 1 glyph image, 2 space between characters, 3 space width,
    // 4 tab width, 5 line height, 6 mixed case mode (giant upper case, big lower case)
    private Hashtable attributes;
    /**
     * Passed as the last argument of every drawImageRegion call in drawString.
     */
    public boolean smoothing = false;

    // 1 small, 2 big, 3 giant with big lower case, 4 giant
    private int size = -1;
    /**
     * Last color given to setColor after contrastColor, so either -16777216 or -1; drawString
     * feeds it back to setColor and uses it as the cache key.
     */
    private int currentColor = 0;

    /**
     * Create a font to draw with in black.
     *
     * @param size the font size (1 small, 2 big, 3 mixed, 4 giant)
     */
    public BitmapFont (int size) {
        // setSize runs first because it replaces the attribute table; setColor then writes
        // attribute 1 into the new table. -16777216 is 0xFF000000, opaque black.
        setSize(size);
        setColor(-16777216);
    }

    /**
     * Create a font to draw with in the given color,
     * contrasted to black or white automatically.
     *
     * @param size the font size (1 small, 2 big, 3 mixed, 4 giant)
     * @param color the RGB triplet of the color to apply
     */
    public BitmapFont (int size, int color) {
        setSize(size);
        // setColor applies contrastColor again, which changes nothing, since opaque black and
        // opaque white each map to themselves.
        setColor(contrastColor(color));
    }

    /**
     * Create a font to draw with in the given color.
     * (Color is contrasted to black or white automatically.)
     *
     * @param size the font size (1 small, 2 big, 3 mixed, 4 giant)
     * @param color the RGB triplet of the color to apply
     * @param smoothing passed on when the glyphs are drawn
     */
    public BitmapFont (int size, int color, boolean smoothing) {
        this(size, color);
        this.smoothing = smoothing;
    }

    /**
     * Create a font to draw with in the specified color.
     *
     * @param size the font size (1 small, 2 big, 3 mixed, 4 giant)
     * @param red the red component of the color
     * @param green the green component of the color
     * @param blue the blue component of the color
     */
    public BitmapFont (int size, int red, int green, int blue) {
        setSize(size);
        // setRgb fills in alpha 255, the only alpha for which contrastColor compares by gray
        // level.
        setRgb(red, green, blue);
    }

    /**
     * Boxes both tag and value; a second call with the same tag replaces the earlier value.
     */
    public final void setAttribute(short tag, int val){
        attributes.put(new Short(tag), new Integer(val));
    }

    public final void setAttribute(short tag, Integer i){
        // A null Integer throws NullPointerException here; setColor and drawString pass cache
        // lookups that are null when a color key is missing.
        setAttribute(tag, i.intValue());
    }

    /**
     * A tag that was never set reads as 0, so sizes other than 1, 2 and 4 get zero for glyph
     * image, space and tab width and mixed mode.
     */
    public final int getAttribute(short tag){
        Integer val;

        if ((val = (Integer)attributes.get(new Short(tag))) == null){
            return 0;
        }

        return val.intValue();
    }

    /**
     * Tests for space, tab, newline and carriage return; getStringWidth adds width for space and
     * tab only.
     */
    private boolean isWhitespace(char c){
        if (c == ' '){
            return true;
        }

        if (c == '\t'){
            return true;
        }

        if (c == '\n'){
            return true;
        }

        if (c == '\r'){
            return true;
        }

        return false;
    }

    /**
     * Same test as isWhitespace on one array element; the caller keeps i within the array.
     */
    private boolean isWhitespaceAt(char[] s, int i){
        if (s[i] == ' '){
            return true;
        }

        if (s[i] == '\t'){
            return true;
        }

        if (s[i] == '\n'){
            return true;
        }

        if (s[i] == '\r'){
            return true;
        }

        return false;
    }
    
    /**
     * Load the font images (black and white, in the big, small and giant sizes)
     * and build the glyph tables. Does nothing once done.
     * <p>
     * Image names are the image path, the locale and a suffix such as "_big.png".
     */
    public static final void loadImages() {
    	// Path and locale are read before the initialized check, so every call reads them, even
    	// when it then returns.
    	String prefix = ScreenConfig.getImagePath();
    	String locale = ScreenConfig.getLocale();
    	
        if (initialized){
            return;
        }

        // Caches are recreated before any load, so a failed load leaves empty maps rather than
        // null ones.
        bigImageCache = new Hashtable();
        smallImageCache = new Hashtable();
        giantImageCache = new Hashtable();

        // Each black image is loaded, then all three are stored under the black key, then the same
        // for white; an exception anywhere skips the rest of the block without notice, leaving
        // later handles at -1 and their keys absent.
        try {
        	String       bigImageName = prefix + locale + "_big.png";
            bigImage    = Renderer.getInstance().loadImage(bigImageName);
            String     smallImageName = prefix + locale + "_small.png";
            smallImage  = Renderer.getInstance().loadImage(smallImageName);
            String     giantImageName = prefix + locale + "_giant.png";            
            giantImage  = Renderer.getInstance().loadImage(giantImageName);

            // Opaque black, the same value contrastColor returns for dark colors, so cache lookups
            // with its result hit this key.
            Integer key = new Integer(-16777216);

            bigImageCache.put(key, new Integer(bigImage));
            smallImageCache.put(key, new Integer(smallImage));
            giantImageCache.put(key, new Integer(giantImage));

            String bigWhiteName = prefix + locale + "_big_white.png";
            bigWhiteImage = Renderer.getInstance().loadImage(bigWhiteName);

            String smallWhiteName = prefix + locale + "_small_white.png";            
            smallWhiteImage = Renderer.getInstance().loadImage(smallWhiteName);

            String giantWhiteName = prefix + locale + "_giant_white.png";            
            giantWhiteImage = Renderer.getInstance().loadImage(giantWhiteName);

            // -1 is opaque white (all 32 bits set), matching contrastColor's white result.
            key = new Integer(-1);

            bigImageCache.put(key, new Integer(bigWhiteImage));
            smallImageCache.put(key, new Integer(smallWhiteImage));
            giantImageCache.put(key, new Integer(giantWhiteImage));
        } catch (Exception e){
        }

        // Each builder restarts glyphOffset at 0, so every table's x values count from the left
        // edge of its own strip; the tables are built even if image loading failed.
        buildMediumGlyphs();
        buildSmallGlyphs();
        buildLargeGlyphs();

        initialized = true;
    }

    /**
     * Build and cache the glyph image of the given size, recolored to the
     * black or white that suits the given color.
     */
    public static final void cacheColor(int color, int size){
        // Can be called on the class before any instance exists; the first call does the whole
        // static load.
        if (initialized == false){
            loadImages();
        }

        // After this the key is -16777216 or -1, whatever color was passed.
        color = contrastColor(color);
        
        Integer colorKey = new Integer(color);
        // Size 1 reads the small strip and size 4 the giant one; size 3 or any other value uses
        // the big strip and big cache, matching tableFor.
        Hashtable cache = tableFor(size);
        int source = bigImage;
        
        if (size == 1) {
        	source = smallImage;
        }
        
        if (size == 4) {
            source = giantImage;
        }

        // An existing entry for this key ends the call, so no image is built when the key is
        // already cached.
        if (cache.containsKey(colorKey)){
            return;
        }

        try {
            int width = Renderer.getInstance().getImageWidth(source);
            int height = Renderer.getInstance().getImageHeight(source);
            int[] pixels = Renderer.getInstance().getImagePixels(source);
            int firstPixel = pixels[0];

            // The first pixel's color is the background
            for (int i = 0; i < pixels.length; i++){
                // Every pixel equal to the top-left one becomes 0, which has zero alpha, and every
                // other pixel takes the full color; a strip with a white corner thus gives a
                // solid-colored glyph on a transparent background, and intermediate shades become
                // solid too.
                if (pixels[i] == firstPixel){
                    pixels[i] = 0;
                } else {
                    pixels[i] = color;
                }
            }

            // The new handle is stored under the color key; any exception, such as pixels[0] on an
            // empty array, is swallowed and nothing is cached.
            int image = Renderer.getInstance().createImage(pixels, width, height);

            cache.put(colorKey, new Integer(image));
        } catch (Exception e){
        }
    }

    /**
     * Weights red 30%, green 59% and blue 11% with integer division per channel and keeps alpha;
     * opaque white gives 76 + 150 + 28 = 254 in each channel, so the result is 0xFFFEFEFE.
     */
    private static int grayscale(int c){
        int[] rgb = toComponents(c);

        rgb[0] = 30 * rgb[0] / 100;
        rgb[2] = 11 * rgb[2] / 100;
        rgb[1] = 59 * rgb[1] / 100;

        int gray = rgb[0] + rgb[1] + rgb[2];

        rgb[0] = gray;
        rgb[2] = gray;
        rgb[1] = gray;

        return fromComponents(rgb);
    }

    /**
     * Returns {red, green, blue, alpha}; alpha is last even though it sits in the top byte.
     */
    private static int[] toComponents(int rgb){
        int[] ret = new int[4];

        ret[0] = ((rgb >> 16) & 0x000000FF);
        ret[1] = ((rgb >> 8) & 0x000000FF);
        ret[2] = (rgb & 0x000000FF);
        ret[3] = ((rgb >> 24) & 0x000000FF);

        return ret;
    }

    private static int fromComponents(int[] components){
        // Adding is the same as OR-ing here because each component is within 0..255; an alpha of
        // 128 or more lands in bit 31 and makes the result negative, which contrastColor's signed
        // comparison depends on.
        return (components[3] << 24) + (components[0] << 16) + (components[1] << 8) + components[2];
    }

    /**
     * Only makes sure the image for this font's size is cached; it does not change attribute 1 or
     * currentColor.
     */
    public final void applyColor(int color){
        cacheColor(color, size);
    }

    /**
     * Set the color of this font. The color is reduced to black or white.
     *
     * @param r the red component of the color
     * @param g the green component of the color
     * @param b the blue component of the color
     * @param a the alpha component of the color
     */
    public final void setArgb(int r, int g, int b, int a) {
        // Components are not masked, so a value above 255 or below 0 spills into the neighboring
        // bytes.
        setColor( (a << 24) | (r << 16) | (g << 8) | b );
    }

    /**
     * Set the color of this font. The color is reduced to black or white.
     *
     * @param r the red component of the color
     * @param g the green component of the color
     * @param b the blue component of the color
     */
    public final void setRgb(int r, int g, int b) {
        setArgb(r, g, b, 255);
    }

    /**
     * Set the color used to draw this font. The color is reduced to black or white.
     *
     * @param color the RGB triplet of the color to apply
     */
    public final void setColor(int color) {
    	// The base black handle set here is replaced at the end by the cached handle for the final
    	// color; size 3 never matches because setSize stores it as 4.
    	if (size == 1) {
            setAttribute((short) 1, smallImage);
    	} else if (size == 2) {
            setAttribute((short) 1, bigImage);
    	} else if (size == 4) {
            setAttribute((short) 1, giantImage);
        }
        
        color = contrastColor(color);

        // All three sizes are cached, not just this one, because drawString in mixed mode reads
        // both the giant and the big cache with the same key.
        cacheColor(color, 1);
        cacheColor(color, 2);
        cacheColor(color, 4);

        applyColor(color);

        Integer intColor = new Integer(color);

        // A missing cache entry reaches the Integer overload as null and throws
        // NullPointerException.
        setAttribute((short) 1, (Integer)tableFor(size).get(intColor));

        currentColor = color;
    }
    
    /**
     * Set the size of this font and reset its attributes.
     * <p>
     * Size is:
     * <ul>
     * <li>1 small
     * <li>2 big
     * <li>3 giant upper case and digits, big for the rest
     * <li>4 giant
     * </ul>
     *
     * @param s the new size
     */
    public final void setSize(int s){
        size = s;

        // A fresh table drops every earlier value, including the glyph image set by setColor, so a
        // color must be set again afterwards; the constructors and drawString both do so.
        attributes = new Hashtable();

        // One pixel between glyphs for every size.
        setAttribute((short) 2, 1);

        // Line height is 9 for size 1 and 14 for every other size, including unknown ones.
        if (size == 1) {
            setAttribute((short) 5, 9);
        } else {
            setAttribute((short) 5, 14);
        }

        if (size == 1){
            setAttribute((short) 1, smallImage);
            setAttribute((short) 3, 2);
            setAttribute((short) 4, 8);
            setAttribute((short) 6, 0);
        	
        }else if (size == 2){
            setAttribute((short) 1, bigImage);
            setAttribute((short) 3, 6);
            setAttribute((short) 4, 24);
            setAttribute((short) 6, 0);
        }else if (size == 4){
            setAttribute((short) 1, giantImage);
            setAttribute((short) 3, 8);
            setAttribute((short) 4, 30);
            setAttribute((short) 6, 0);
        }else if(size == 3){
        	// The recursive call rebuilds the table and stores size 4, and attribute 6 is written
        	// after it so it is not erased; after setSize(3) the size field holds 4, not 3.
        	setSize(4);
        	setAttribute((short) 6, 1);
        }
    }

    /**
     * Test for glyph presence.
     */
    public final boolean hasGlyph(char c){
        // Upper-case letters and digits are looked up in mediumGlyphs and everything else by its
        // upper-case form in smallGlyphs, whatever this font's size. The static tables are filled
        // by loadImages, which every constructor reaches through setColor.
        if (Character.isUpperCase(c) || Character.isDigit(c)) {
        	Object glyphData = mediumGlyphs.get(new Character(c));
	    	return glyphData != null;
        }
        
        Object glyphData = smallGlyphs.get(new Character(Character.toUpperCase(c)));
        return glyphData != null;
    }

    private static void buildLargeGlyphs() {
        largeGlyphs = new Hashtable();

		glyphOffset = 0;

        // The first glyph sits at x 0 and each next one at the previous x plus width plus 1: A at
        // 0 with width 9 puts B at 10 and C at 20.
        putGlyph(largeGlyphs, 'A', 1, 9, 10);
        putGlyph(largeGlyphs, 'B', 1, 9, 10);
        putGlyph(largeGlyphs, 'C', 1, 9, 10);
        putGlyph(largeGlyphs, 'D', 1, 9, 10);
        putGlyph(largeGlyphs, 'E', 1, 9, 10);
        putGlyph(largeGlyphs, 'F', 1, 10, 10);
        putGlyph(largeGlyphs, 'G', 1, 9, 10);
        putGlyph(largeGlyphs, 'H', 1, 9, 10);
        putGlyph(largeGlyphs, 'I', 1, 3, 10);
        putGlyph(largeGlyphs, 'J', 1, 7, 10);
        putGlyph(largeGlyphs, 'K', 1, 9, 10);
        putGlyph(largeGlyphs, 'L', 1, 9, 10);
        putGlyph(largeGlyphs, 'M', 1, 10, 10);
        putGlyph(largeGlyphs, 'N', 1, 10, 10);
        putGlyph(largeGlyphs, 'O', 1, 9, 10);
        putGlyph(largeGlyphs, 'P', 1, 9, 10);
        putGlyph(largeGlyphs, 'Q', 1, 9, 10);
        putGlyph(largeGlyphs, 'R', 1, 9, 10);
        putGlyph(largeGlyphs, 'S', 1, 9, 10);
        putGlyph(largeGlyphs, 'T', 1, 9, 10);
        putGlyph(largeGlyphs, 'U', 1, 9, 10);
        putGlyph(largeGlyphs, 'V', 1, 9, 10);
        putGlyph(largeGlyphs, 'W', 1, 11, 10);
        putGlyph(largeGlyphs, 'X', 1, 9, 10);
        putGlyph(largeGlyphs, 'Y', 1, 9, 10);
        putGlyph(largeGlyphs, 'Z', 1, 8, 10);
        putGlyph(largeGlyphs, '1', 1, 5, 10);
        putGlyph(largeGlyphs, '2', 1, 9, 10);
        putGlyph(largeGlyphs, '3', 1, 9, 10);
        putGlyph(largeGlyphs, '4', 1, 9, 10);
        putGlyph(largeGlyphs, '5', 1, 9, 10);
        putGlyph(largeGlyphs, '6', 1, 9, 10);
        putGlyph(largeGlyphs, '7', 1, 9, 10);
        putGlyph(largeGlyphs, '8', 1, 9, 10);
        putGlyph(largeGlyphs, '9', 1, 9, 10);
        putGlyph(largeGlyphs, '0', 1, 9, 10);
        // y is both the glyph's row within the strip and its drop below the line top when drawn;
        // '-' with y 6 and height 2 lands near mid-height of the 10-pixel capitals.
        putGlyph(largeGlyphs, '-', 6, 8, 2);
        putGlyph(largeGlyphs, '+', 3, 9, 8);
        putGlyph(largeGlyphs, ',', 6, 5, 5);
        putGlyph(largeGlyphs, '.', 9, 3, 2);
        putGlyph(largeGlyphs, '?', 1, 9, 10);
        putGlyph(largeGlyphs, ';', 3, 5, 8);
        putGlyph(largeGlyphs, '\'', 1, 5, 6);
        putGlyph(largeGlyphs, ':', 3, 3, 8);
        putGlyph(largeGlyphs, '"', 2, 9, 9);
        putGlyph(largeGlyphs, '!', 1, 3, 10);
        putGlyph(largeGlyphs, '@', 1, 11, 10);
        putGlyph(largeGlyphs, '#', 2, 11, 9);
        putGlyph(largeGlyphs, '$', 0, 9, 11);
        putGlyph(largeGlyphs, '%', 2, 11, 9);
        putGlyph(largeGlyphs, '&', 2, 15, 9);
        putGlyph(largeGlyphs, '(', 2, 6, 9);
        putGlyph(largeGlyphs, ')', 2, 6, 9);
        putGlyph(largeGlyphs, '\u00a3', 2, 11, 9);
        putGlyph(largeGlyphs, '*', 2, 10, 8);
        putGlyph(largeGlyphs, '_', 9, 8, 2);
        putGlyph(largeGlyphs, '\u00a9', 0, 11, 11);
        putGlyph(largeGlyphs, '/', 0, 4, 11);
        putGlyph(largeGlyphs, '<', 2, 7, 10);
        putGlyph(largeGlyphs, '=', 3, 7, 5);
        putGlyph(largeGlyphs, '>', 2, 7, 7);
        putGlyph(largeGlyphs, '[', 0, 4, 11);
        putGlyph(largeGlyphs, '\\', 0, 4, 11);
        putGlyph(largeGlyphs, ']', 0, 5, 11);
        putGlyph(largeGlyphs, '^', 0, 8, 5);
        putGlyph(largeGlyphs, '`', 0, 5, 3);
        putGlyph(largeGlyphs, '{', 0, 6, 11);
        putGlyph(largeGlyphs, '|', 0, 3, 11);
        putGlyph(largeGlyphs, '}', 0, 6, 11);
        putGlyph(largeGlyphs, '~', 2, 9, 4);

		// Accented letters
		putGlyph(largeGlyphs, '\u00c1', 0,  9, 11);
		putGlyph(largeGlyphs, '\u00c0', 0,  9, 11);
		putGlyph(largeGlyphs, '\u00c2', 0,  9, 11);
		putGlyph(largeGlyphs, '\u00c4', 0,  9, 11);
		putGlyph(largeGlyphs, '\u00c9', 0,  9, 11);
		putGlyph(largeGlyphs, '\u00c8', 0,  9, 11);
		putGlyph(largeGlyphs, '\u00ca', 0,  9, 11);
		putGlyph(largeGlyphs, '\u00cb', 0,  9, 11);
		putGlyph(largeGlyphs, '\u00cd', 0,  3, 11);
		putGlyph(largeGlyphs, '\u00cc', 0,  3, 11);
		putGlyph(largeGlyphs, '\u00ce', 0,  3, 11);
		putGlyph(largeGlyphs, '\u00d3', 0,  9, 11);
		putGlyph(largeGlyphs, '\u00d2', 0,  9, 11);
		putGlyph(largeGlyphs, '\u00d4', 0,  9, 11);
		putGlyph(largeGlyphs, '\u00d6', 0,  9, 11);
		putGlyph(largeGlyphs, '\u00da', 0,  9, 11);
		putGlyph(largeGlyphs, '\u00d9', 0,  9, 11);
		putGlyph(largeGlyphs, '\u00db', 0,  9, 11);
		putGlyph(largeGlyphs, '\u00dc', 0,  9, 11);
		putGlyph(largeGlyphs, '\u00d1', 0, 10, 11);

        putGlyph(largeGlyphs, '\u00c7', 3,  9, 11);
        putGlyph(largeGlyphs, '\u00bf', 1,  9, 10);
        putGlyph(largeGlyphs, '\u00a1', 1,  3, 10);
        putGlyph(largeGlyphs, '\u20ac', 0,  8, 12);

        putGlyph(largeGlyphs, '\u00c3', 0,  9, 11);
        putGlyph(largeGlyphs, '\u00d5', 0,  9, 11);
    }

    private static void putGlyph(Hashtable h, char c, int y, int width, int height) {
    	// Stores the current cursor as the glyph's x; drawString reads the fields x, y, width and
    	// height back from this object.
    	h.put(new Character(c), new GraphicsState(glyphOffset, y, width, height));
		// The +1 leaves a one-pixel column between neighboring glyphs in the strip.
		glyphOffset += width + 1;
    }

    /**
     * Draw a string at the specified coordinates using color
     *
     * @param data the string to draw
     * @param x the x position (left upper corner)
     * @param y the y position (left upper corner)
     */
    public final void drawString(String data, int x, int y) {
		// Attribute 6 is 1 only after setSize(3); the per-character switches below clear it and
		// the end of each iteration sets it again.
		boolean mixedCase = 
			getAttribute((short) 6) == 1 ? true : false;
		
        char[] chars;

        if (data == null){
            return;
        }
        
        // Outside mixed mode the text is upper-cased, so lower-case input draws with upper-case
        // glyphs; mixed mode keeps the case because the case picks the table.
        chars = data.toUpperCase().toCharArray();
        if (mixedCase) {
        	chars = data.toCharArray();
        }
        
        // In mixed mode the size is 4, so this starts as largeGlyphs and is replaced for each
        // character.
        Hashtable table = currentTable();

        int internalX = x;
        int internalY = y;
        
        Integer colorKey = new Integer(currentColor);
        // Re-applying the stored color puts the colored handle back into attribute 1, because a
        // previous mixed-mode call ends with setSize, which leaves only the base giant handle.
        setColor(colorKey.intValue());
        
        for (int i = 0; i < chars.length; i++){
        	char ch = chars[i];
			
			// Mixed case mode: giant glyphs for upper case and digits, big ones for the rest
			int offsetY = 0;
			if (mixedCase) {
				// setSize replaces the whole attribute table, so the spacing, space, tab and line
				// values used below belong to the chosen size: a space is not upper case, so it
				// takes size 2 and advances 6.
				if (Character.isUpperCase(ch) || Character.isDigit(ch)) {
					table = largeGlyphs;
					setSize(4);
					
					// Colored giant handle for currentColor; null here throws NullPointerException
					// in the Integer overload.
					setAttribute((short) 1, (Integer)tableFor(4).get(colorKey));
				} else {
					table = mediumGlyphs;
					setSize(2);
					
					setAttribute((short) 1, (Integer)tableFor(2).get(colorKey));
					// Characters from the big strip are drawn 4 pixels lower than giant ones.
					offsetY += 4;
				}
			}
			
            if ( ! isWhitespaceAt(chars, i)){
            	// Character 0x80 is drawn with the euro sign glyph.
            	if (ch == (char)0x80) {
            		ch = '\u20AC';
            	}

                // Looked up by its upper-case form; a character with no entry draws nothing and
                // does not move the cursor.
                GraphicsState glyphData = (GraphicsState)table.get(new Character(Character.toUpperCase(ch)));
                if (glyphData != null) {
                    // Copies the glyph's strip rectangle and adds its y to the destination, so
                    // each glyph keeps the vertical position it has in the strip.
                    Renderer.getInstance().drawImageRegion(getAttribute((short) 1),
                                            internalX,
                                            internalY + glyphData.y + offsetY,
                                            glyphData.x,
                                            glyphData.y,
                                            glyphData.width,
                                            glyphData.height,
                                            smoothing);
                  // Spacing is added after every glyph, the last one included, unlike
                  // getStringWidth.
                  internalX += glyphData.width + getAttribute((short) 2);
                }
            }else{
                // Carriage return matches none of these branches, so it neither draws nor moves.
                if (ch == ' '){
                    internalX += getAttribute((short) 3);
                } else if (ch == '\t'){
					internalX += getAttribute((short) 4);
				} else if (ch == '\n'){
                    // A newline returns to the starting x, not to 0.
                    internalX = x;
                    internalY += getAttribute((short) 5);
				}
			}
			
	    	if (mixedCase) {
	    		// Restores mixed mode (size 4 with attribute 6) for the next character and for
	    		// later calls; attribute 1 stays at the base giant handle until the next iteration
	    		// or setColor replaces it.
	    		setSize(3);
	    	}
        }
    }

	public final int getLineSpacing() {
		return getAttribute((short) 5);
	}

    /**
     * Measure the total height needed to draw the specified string using default config.
     *
     * @param data the string to measure
     * @return the total height
     */
    public final int getStringHeight(String data){
        char[] chars;

        if (data == null){
            return 0;
        }

        chars = data.toUpperCase().toCharArray();

        // Starts with one line height, so an empty string still measures one line; "A\nB" at size
        // 1 gives 9 + 9 = 18.
        int height = getLineSpacing();

        for (int i = 0; i < chars.length; i++){
            if (chars[i] == '\n'){
                height += getAttribute((short) 5);
            }
        }

        return height;
    }
    
    /**
     * Measure the total width needed to draw the specified string using default config.
     *
     * @param data the string to measure
     * @return the total width
     */
    public final int getStringWidth(String data){
        char[] chars;

        if (data == null){
            return 0;
        }
        
		boolean mixedCase = 
			getAttribute((short) 6) == 1 ? true : false;
            
        int width = 0;
        char ch;

        Hashtable table = currentTable();
        
        chars = data.toUpperCase().toCharArray();
        if (mixedCase) {
        	chars = data.toCharArray();
        }
        
        for (int i = 0; i < chars.length; i++){
            ch = chars[i];

			// Mixed case mode: giant glyphs for upper case and digits, big ones for the rest
			if (mixedCase) {
				// The table changes per character, but no setSize happens here, so in mixed mode
				// spacing, space and tab come from the size-4 values (1, 8, 30).
				if (Character.isUpperCase(ch) || Character.isDigit(ch)) {
					table = largeGlyphs;
				} else {
					table = mediumGlyphs;
				}
			}
			
            if ( ! isWhitespace(ch)){
                GraphicsState glyphData = (GraphicsState)table.get(new Character(Character.toUpperCase(ch)));

				if (glyphData != null) {
					width += glyphData.width;
					// Spacing is added between glyphs but not after the last one or before a
					// newline: "AB" at size 2 gives 6 + 1 + 6 = 13. Newlines do not reset the
					// total, so the widths of all lines are added together.
					if (i < chars.length - 1 && chars[i + 1] != '\n') {
						width += getAttribute((short) 2);
					}
				}
            } else if (ch == ' '){
                width += getAttribute((short) 3);
            } else if (ch == '\t'){
				width += getAttribute((short) 4);
            }
        }

        return width;
    }

    /**
     * Size 2 reads mediumGlyphs and size 4 largeGlyphs; size 3 is never stored, and any other
     * value falls to mediumGlyphs.
     */
    private Hashtable currentTable() {
    	if (size == 1) {
    		return smallGlyphs;
    	} else if (size == 2) {
    		return mediumGlyphs;
    	} else if (size == 4) {
    		return largeGlyphs;
    	}
        
        // Unknown font size
        return mediumGlyphs;
    }

    /**
     * Image caches chosen by the same size values as the glyph tables: 1 small, 2 big, 4 giant,
     * anything else big.
     */
    private static Hashtable tableFor(int size) {
    	if (size == 1) {
    		return smallImageCache;
    	} else if (size == 2) {
    		return bigImageCache;
    	} else if (size == 4) {
    		return giantImageCache;
    	}
        
        // Unknown font size
        return bigImageCache;
    }

    private static void buildSmallGlyphs(){
        smallGlyphs = new Hashtable();

        // Uppercases

        glyphOffset = 0;

        putGlyph(smallGlyphs, 'A', 2, 4, 5);
        putGlyph(smallGlyphs, 'B', 2, 4, 5);
        putGlyph(smallGlyphs, 'C', 2, 4, 5);
        putGlyph(smallGlyphs, 'D', 2, 4, 5);
        putGlyph(smallGlyphs, 'E', 2, 4, 5);
        putGlyph(smallGlyphs, 'F', 2, 4, 5);
        putGlyph(smallGlyphs, 'G', 2, 4, 5);
        putGlyph(smallGlyphs, 'H', 2, 4, 5);
        putGlyph(smallGlyphs, 'I', 2, 1, 5);
        putGlyph(smallGlyphs, 'J', 2, 3, 5);
        putGlyph(smallGlyphs, 'K', 2, 4, 5);
        putGlyph(smallGlyphs, 'L', 2, 4, 5);
        putGlyph(smallGlyphs, 'M', 2, 5, 5);
        putGlyph(smallGlyphs, 'N', 2, 4, 5);
        putGlyph(smallGlyphs, 'O', 2, 4, 5);
        putGlyph(smallGlyphs, 'P', 2, 4, 5);
        putGlyph(smallGlyphs, 'Q', 2, 4, 5);
        putGlyph(smallGlyphs, 'R', 2, 4, 5);
        putGlyph(smallGlyphs, 'S', 2, 4, 5);
        putGlyph(smallGlyphs, 'T', 2, 3, 5);
        putGlyph(smallGlyphs, 'U', 2, 4, 5);
        putGlyph(smallGlyphs, 'V', 2, 4, 5);
        putGlyph(smallGlyphs, 'W', 2, 5, 5);
        putGlyph(smallGlyphs, 'X', 2, 4, 5);
        putGlyph(smallGlyphs, 'Y', 2, 4, 5);
        putGlyph(smallGlyphs, 'Z', 2, 4, 5);
        putGlyph(smallGlyphs, '1', 2, 2, 5);
        putGlyph(smallGlyphs, '2', 2, 4, 5);
        putGlyph(smallGlyphs, '3', 2, 4, 5);
        putGlyph(smallGlyphs, '4', 2, 5, 5);
        putGlyph(smallGlyphs, '5', 2, 4, 5);
        putGlyph(smallGlyphs, '6', 2, 4, 5);
        putGlyph(smallGlyphs, '7', 2, 4, 5);
        putGlyph(smallGlyphs, '8', 2, 4, 5);
        putGlyph(smallGlyphs, '9', 2, 4, 5);
        putGlyph(smallGlyphs, '0', 2, 4, 5);
        putGlyph(smallGlyphs, '-', 4, 3, 1);
        putGlyph(smallGlyphs, '+', 2, 5, 5);
        putGlyph(smallGlyphs, ',', 2, 2, 5);
        putGlyph(smallGlyphs, '.', 2, 1, 5);
        putGlyph(smallGlyphs, '?', 2, 4, 5);
        putGlyph(smallGlyphs, ';', 2, 2, 5);
        putGlyph(smallGlyphs, '\'', 2, 2, 5);
        putGlyph(smallGlyphs, ':', 2, 1, 5);
        putGlyph(smallGlyphs, '"', 2, 4, 5);
        putGlyph(smallGlyphs, '!', 2, 1, 5);
        putGlyph(smallGlyphs, '@', 1, 7, 6);
        putGlyph(smallGlyphs, '#', 1, 5, 5);
        putGlyph(smallGlyphs, '$', 1, 4, 7);

        // One extra pixel is skipped, so '%' starts two columns after '$' instead of one.
        glyphOffset++;
        putGlyph(smallGlyphs, '%', 2, 5, 5);
        putGlyph(smallGlyphs, '&', 2, 5, 7);
        putGlyph(smallGlyphs, '(', 2, 2, 5);
        putGlyph(smallGlyphs, ')', 2, 2, 5);
        putGlyph(smallGlyphs, '\u00a3', 2, 5, 5);
        putGlyph(smallGlyphs, '*', 2, 5, 5);
        putGlyph(smallGlyphs, '_', 6, 4, 1);
        putGlyph(smallGlyphs, '\u00a9', 1, 7, 7);
        putGlyph(smallGlyphs, '/', 1, 3, 7);

        putGlyph(smallGlyphs, '<', 2, 4, 5);
        putGlyph(smallGlyphs, '=', 3, 3, 3);
        putGlyph(smallGlyphs, '>', 2, 4, 5);
        putGlyph(smallGlyphs, '[', 1, 2, 7);
        putGlyph(smallGlyphs, '\\', 1, 3, 7);
        putGlyph(smallGlyphs, ']', 1, 2, 7);
        putGlyph(smallGlyphs, '^', 1, 5, 3);
        putGlyph(smallGlyphs, '`', 1, 2, 2);
        putGlyph(smallGlyphs, '{', 1, 4, 7);
        putGlyph(smallGlyphs, '|', 1, 1, 7);
        putGlyph(smallGlyphs, '}', 1, 4, 7);
        putGlyph(smallGlyphs, '~', 2, 6, 2);

		// Accented letters
		putGlyph(smallGlyphs, '\u00c1', 0,  4, 7);
		putGlyph(smallGlyphs, '\u00c0', 0,  4, 7);
		putGlyph(smallGlyphs, '\u00c2', 0,  4, 7);
		putGlyph(smallGlyphs, '\u00c4', 0,  4, 7);
		putGlyph(smallGlyphs, '\u00c9', 0,  4, 7);
		putGlyph(smallGlyphs, '\u00c8', 0,  4, 7);
		putGlyph(smallGlyphs, '\u00ca', 0,  4, 7);
		putGlyph(smallGlyphs, '\u00cb', 0,  4, 7);
		putGlyph(smallGlyphs, '\u00cd', 0,  2, 7);
		putGlyph(smallGlyphs, '\u00cc', 0,  2, 7);
		putGlyph(smallGlyphs, '\u00ce', 0,  3, 7);
		putGlyph(smallGlyphs, '\u00d3', 0,  4, 7);
		putGlyph(smallGlyphs, '\u00d2', 0,  4, 7);
		putGlyph(smallGlyphs, '\u00d4', 0,  4, 7);
		putGlyph(smallGlyphs, '\u00d6', 0,  4, 7);
		putGlyph(smallGlyphs, '\u00da', 0,  4, 7);
		putGlyph(smallGlyphs, '\u00d9', 0,  4, 7);
		putGlyph(smallGlyphs, '\u00db', 0,  4, 7);
		putGlyph(smallGlyphs, '\u00dc', 0,  4, 7);
		putGlyph(smallGlyphs, '\u00d1', 0,  4, 7);

        putGlyph(smallGlyphs, '\u00c7', 2,  4, 7);
        putGlyph(smallGlyphs, '\u00bf', 2,  4, 5);
        putGlyph(smallGlyphs, '\u00a1', 2,  1, 5);
        putGlyph(smallGlyphs, '\u20ac', 1,  6, 7);
        putGlyph(smallGlyphs, '\u00c3', 0,  4, 7);
        putGlyph(smallGlyphs, '\u00d5', 0,  4, 7);
    }

    private static void buildMediumGlyphs(){
        mediumGlyphs = new Hashtable();

        // Uppercases

		glyphOffset = 0;

        putGlyph(mediumGlyphs, 'A', 1, 6, 6);
        putGlyph(mediumGlyphs, 'B', 1, 6, 6);
        putGlyph(mediumGlyphs, 'C', 1, 6, 6);
        putGlyph(mediumGlyphs, 'D', 1, 6, 6);
        putGlyph(mediumGlyphs, 'E', 1, 6, 6);
        putGlyph(mediumGlyphs, 'F', 1, 6, 6);
        putGlyph(mediumGlyphs, 'G', 1, 6, 6);
        putGlyph(mediumGlyphs, 'H', 1, 6, 6);
        putGlyph(mediumGlyphs, 'I', 1, 2, 6);
        putGlyph(mediumGlyphs, 'J', 1, 5, 6);
        putGlyph(mediumGlyphs, 'K', 1, 6, 6);
        putGlyph(mediumGlyphs, 'L', 1, 6, 6);
        putGlyph(mediumGlyphs, 'M', 1, 7, 6);
        putGlyph(mediumGlyphs, 'N', 1, 7, 6);
        putGlyph(mediumGlyphs, 'O', 1, 6, 6);
        putGlyph(mediumGlyphs, 'P', 1, 6, 6);
        putGlyph(mediumGlyphs, 'Q', 1, 6, 6);
        putGlyph(mediumGlyphs, 'R', 1, 6, 6);
        putGlyph(mediumGlyphs, 'S', 1, 6, 6);
        putGlyph(mediumGlyphs, 'T', 1, 6, 6);
        putGlyph(mediumGlyphs, 'U', 1, 6, 6);
        putGlyph(mediumGlyphs, 'V', 1, 6, 6);
        putGlyph(mediumGlyphs, 'W', 1, 8, 6);
        putGlyph(mediumGlyphs, 'X', 1, 6, 6);
        putGlyph(mediumGlyphs, 'Y', 1, 6, 6);
        putGlyph(mediumGlyphs, 'Z', 1, 5, 6);
        putGlyph(mediumGlyphs, '1', 1, 3, 6);
        putGlyph(mediumGlyphs, '2', 1, 6, 6);
        putGlyph(mediumGlyphs, '3', 1, 6, 6);
        putGlyph(mediumGlyphs, '4', 1, 6, 6);
        putGlyph(mediumGlyphs, '5', 1, 6, 6);
        putGlyph(mediumGlyphs, '6', 1, 6, 6);
        putGlyph(mediumGlyphs, '7', 1, 6, 6);
        putGlyph(mediumGlyphs, '8', 1, 6, 6);
        putGlyph(mediumGlyphs, '9', 1, 6, 6);
        putGlyph(mediumGlyphs, '0', 1, 6, 6);
        putGlyph(mediumGlyphs, '-', 4, 7, 1);
        putGlyph(mediumGlyphs, '+', 1, 6, 6);
        putGlyph(mediumGlyphs, ',', 1, 3, 6);
        putGlyph(mediumGlyphs, '.', 1, 2, 6);
        putGlyph(mediumGlyphs, '?', 1, 6, 6);
        putGlyph(mediumGlyphs, ';', 1, 3, 6);
        putGlyph(mediumGlyphs, '\'', 1, 5, 6);
        putGlyph(mediumGlyphs, ':', 1, 2, 6);
        putGlyph(mediumGlyphs, '"', 1, 6, 6);
        putGlyph(mediumGlyphs, '!', 1, 2, 6);

        // Each ++ skips one extra column before the next glyph; each -- below takes away the gap,
        // so '*' starts directly after the last column of '£' and '_' directly after '*'.
        glyphOffset++;

        putGlyph(mediumGlyphs, '@', 1, 7, 6);
        putGlyph(mediumGlyphs, '#', 1, 7, 6);
        putGlyph(mediumGlyphs, '$', 0, 6, 7);
        putGlyph(mediumGlyphs, '%', 1, 8, 6);
        putGlyph(mediumGlyphs, '&', 1, 10, 6);
        putGlyph(mediumGlyphs, '(', 1, 4, 6);
        putGlyph(mediumGlyphs, ')', 1, 4, 6);

        glyphOffset++;

        putGlyph(mediumGlyphs, '\u00a3', 1, 7, 6);
        
        glyphOffset--;

        putGlyph(mediumGlyphs, '*', 1, 7, 6);

        glyphOffset--;

        putGlyph(mediumGlyphs, '_', 6, 5, 1);
        putGlyph(mediumGlyphs, '\u00a9', 0, 7, 7);
        putGlyph(mediumGlyphs, '/', 0, 4, 7);
        putGlyph(mediumGlyphs, '<', 1, 5, 5);
        putGlyph(mediumGlyphs, '=', 2, 5, 3);
        putGlyph(mediumGlyphs, '>', 1, 5, 5);
        putGlyph(mediumGlyphs, '[', 0, 3, 7);
        putGlyph(mediumGlyphs, '\\', 0, 4, 7);
        putGlyph(mediumGlyphs, ']', 0, 3, 7);
        putGlyph(mediumGlyphs, '^', 0, 5, 3);
        putGlyph(mediumGlyphs, '`', 0, 3, 2);
        putGlyph(mediumGlyphs, '{', 0, 4, 7);
        putGlyph(mediumGlyphs, '|', 0, 2, 7);
        putGlyph(mediumGlyphs, '}', 0, 4, 7);
        putGlyph(mediumGlyphs, '~', 1, 6, 3);

		// Accented letters
		putGlyph(mediumGlyphs, '\u00c1', 0,  6, 7);
		putGlyph(mediumGlyphs, '\u00c0', 0,  6, 7);
		putGlyph(mediumGlyphs, '\u00c2', 0,  6, 7);
		putGlyph(mediumGlyphs, '\u00c4', 0,  6, 7);
		putGlyph(mediumGlyphs, '\u00c9', 0,  6, 7);
		putGlyph(mediumGlyphs, '\u00c8', 0,  6, 7);
		putGlyph(mediumGlyphs, '\u00ca', 0,  6, 7);
		putGlyph(mediumGlyphs, '\u00cb', 0,  6, 7);
		putGlyph(mediumGlyphs, '\u00cd', 0,  2, 7);
		putGlyph(mediumGlyphs, '\u00cc', 0,  2, 7);
		putGlyph(mediumGlyphs, '\u00ce', 0,  3, 7);
		putGlyph(mediumGlyphs, '\u00d3', 0,  6, 7);
		putGlyph(mediumGlyphs, '\u00d2', 0,  6, 7);
		putGlyph(mediumGlyphs, '\u00d4', 0,  6, 7);
		putGlyph(mediumGlyphs, '\u00d6', 0,  6, 7);
		putGlyph(mediumGlyphs, '\u00da', 0,  6, 7);
		putGlyph(mediumGlyphs, '\u00d9', 0,  6, 7);
		putGlyph(mediumGlyphs, '\u00db', 0,  6, 7);
		putGlyph(mediumGlyphs, '\u00dc', 0,  6, 7);
		putGlyph(mediumGlyphs, '\u00d1', 0,  7, 7);

        putGlyph(mediumGlyphs, '\u00c7', 2,  6, 7);
        putGlyph(mediumGlyphs, '\u00bf', 1,  6, 6);
        putGlyph(mediumGlyphs, '\u00a1', 1,  2, 6);
        putGlyph(mediumGlyphs, '\u20ac', 1,  6, 7);
        putGlyph(mediumGlyphs, '\u00c3', 0,  6, 7);
        putGlyph(mediumGlyphs, '\u00d5', 0,  6, 7);
    }

	/**
	 * Returns black for colors whose gray value is below a threshold,
	 * else white. The font images exist only in these two colors.
	 */
	private static int contrastColor(int color){
		int contrastColor;
		int gray = grayscale(color);
		// The packed ARGB gray is compared as a signed int. With alpha 255, opaque black packs to
		// -16777216, below the threshold, so it stays black; opaque white packs to -65794, not
		// below, so it stays white. A color passed with alpha 0, such as the RGB triplet 0x000000,
		// packs to a non-negative value and therefore always gives white.
		if (gray < -16316665) {
			contrastColor = -16777216;
		} else {
			contrastColor = -1;
		}
		return contrastColor;
	}
}
