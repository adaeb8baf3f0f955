/*
 * Base for screens, holding size, the shared renderer, static fonts and two soft-key labels. A
 * subclass implements paint and composes it from beginFrame (background), drawTitle (logo with
 * centred title text, returning the next free y) and drawStatusBar (bottom 16-pixel bar with
 * labels). setSize must be called before drawing, because every layout step reads width and
 * height.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen {
	// Drawing

	public static int backgroundColor = 0xFF000000;

	/**
	 * Zero until setSize is called.
	 */
	public int width,
			   height;

	public Renderer canvas;

	public String title = "";
	public int logoId;

	// Button control
	static public int SOFTKEY_BACK   = 0,
					  SOFTKEY_SELECT = 1,
					  SLOT_COUNT  = 2;

	/**
	 * Indexed by SOFTKEY_BACK and SOFTKEY_SELECT; SLOT_COUNT gives its length of two.
	 */
	public String[] labels;

	public int padding,
			   gap;

	/**
	 * A negative value selects the colour fill in beginFrame.
	 */
	public int backgroundImageId = -1;

	public final void setSoftKey(int slot, String text) {

		labels[slot] = text;
	}

	public final void clearLabels() {

		setSoftKey(BaseScreen.SOFTKEY_BACK, "");
		setSoftKey(BaseScreen.SOFTKEY_SELECT, "");
	}

	public abstract void paint();

	public BaseScreen() {

		canvas = Renderer.getInstance();

		// The fonts are static, so each construction replaces them for every screen.
		fontLarge = new BitmapFont(4, 0xFFFFFFFF);
		fontSmall = new BitmapFont(2, 0xFFFFFFFF);
		fontTitle = new BitmapFont(4, 0xFF000000);
		fontMenu  = new BitmapFont(3, 0xFFFFFFFF);

		fontLarge.smoothing = true;
		fontSmall.smoothing = true;
		fontTitle.smoothing = true;

		labels = new String[SLOT_COUNT];
		labels[BaseScreen.SOFTKEY_BACK]   = "";
		labels[BaseScreen.SOFTKEY_SELECT] = "";

		padding = 7;
		gap     = 3;

		try {

			// If loading fails, logoId keeps its default 0.
			logoId = canvas.loadImage("/res/images/title.png");
	
		} catch (Exception e) { }
	}

	public final void setSize(int w, int h) {

		this.width  = w;
		this.height = h;
	}

	public final void setBackgroundColor(int color) {

		backgroundColor = color;
	}

	/**
	 * Clears the whole screen whatever the current clip is, then restores the clip. A backgroundImageId
	 * of 0 or more draws that image instead of the fill.
	 */
	public final void beginFrame() {

		// Saved before resetClip so the background covers the full screen while the caller's clip
		// survives the call.
		GraphicsState savedClip = canvas.getClip();

		canvas.resetClip();

		if (this.backgroundImageId >= 0) 

			canvas.drawImage(this.backgroundImageId, 0, 0);
		
		else
				
			canvas.fillScreen(backgroundColor);
	
		canvas.setClipRect(savedClip);
	}

	static public BitmapFont fontLarge,
							 fontSmall,
							 fontTitle,
							 fontMenu;

	// draws title and returns y of next top
	public final int drawTitle() {

		int x,
		    y;

		y = this.padding;

		int imageWidth  = this.canvas.getImageWidth(this.logoId),
			imageHeight = this.canvas.getImageHeight(this.logoId);

		// Centres the logo horizontally; it sits padding pixels from the top.
		x = (width - imageWidth) / 2;

		this.canvas.drawImageClipped(this.logoId, x, y, true);

		int centeredX,
		    centeredY;

		this.canvas.setFont(fontTitle);

		centeredX = fontTitle.getStringWidth(this.title);
		centeredY = fontTitle.getStringHeight(this.title);

		// E.g. a 200-pixel logo at x 20 and an 80-pixel title give 20 + 60 = 80.
		centeredX = x + (imageWidth  - centeredX) / 2; // center horizontally
	
		centeredY = y + (imageHeight - centeredY) / 2; // center vertically

		this.canvas.drawText(this.title, centeredX, centeredY);

		this.canvas.setFont(fontSmall);

		Renderer.getInstance().resetClip();	

		// E.g. padding 7 and a 40-pixel logo return 7 + 7 + 40 = 54.
		return y + this.padding + this.canvas.getImageHeight(this.logoId);
	}

	// bottom bar
	final public void drawStatusBar() {

		// store clip
		Graphics g = canvas.graphics;
		GraphicsState savedClip = Renderer.getInstance().getClip();

		// The clip bounds only the black fill below; resetClip afterwards lets the labels draw
		// unclipped.
		g.setClip(0, height - 16 + 0, width, 16);

		int leftX,
			rightX;

		int vpad,
			rim;

		rim  = 1;
		vpad = 2;

		leftX = rim;
		rightX = width - rim;
		
		int textY;

		// E.g. height 320 gives 320 - 16 + 1 + 2 = 307.
		textY = (height - 16 + 1) + vpad;
		
		g.setColor(0x00000000);
		g.fillRect(0, height - 16 + 0, width, 16);

		canvas.setFont(fontSmall);
		canvas.resetClip();

		// The select label is left-aligned and the back label right-aligned; a null label is
		// skipped.
		if (labels[BaseScreen.SOFTKEY_SELECT] != null)

			canvas.drawText(labels[BaseScreen.SOFTKEY_SELECT],  leftX, textY);
		
		if (labels[BaseScreen.SOFTKEY_BACK] != null) {

			rightX -= fontSmall.getStringWidth(labels[BaseScreen.SOFTKEY_BACK]);
			canvas.drawText(labels[BaseScreen.SOFTKEY_BACK], rightX, textY);
		}

		// restore clip
		Renderer.getInstance().setClipRect(savedClip);
	}
}
