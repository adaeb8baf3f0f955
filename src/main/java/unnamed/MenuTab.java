/*
 * Draws one menu row: a full-width bar image, a button image and a centred label. While animated
 * is set, successive draw calls slide the button in from the right, let it overshoot its centred
 * position by 5 pixels and then ease it back. After that, the button stays centred.
 */
package unnamed;

public final class MenuTab {

	static private BitmapFont 
		plainFont = new BitmapFont(2, 0xFF000000, true),
		boldFont = new BitmapFont(4, 0xFF000000, true);

	static final public int STYLE_BOLD  = 1;
	public String label;
	public int index,
		   style,
		   colorNormal    = 0xFFAFAFAF,
		   colorSelected  = 0xFFE3E3E3;

	public int startX;
	public int posX;
	private boolean arrived = false;
	public boolean animated = true;


	public MenuTab(int style, String label, int index, int colorNormal, int colorSelected) {

		this.style = style;
		this.label = label;
		this.index = index;
		this.colorNormal = colorNormal;
		// Only the selected colour is forced opaque; colorNormal is kept as given.
		this.colorSelected = 0xFF000000 | colorSelected;
		this.posX = 0;
		// -1 marks that the slide's start position has not been computed yet.
		this.startX = -1;		
	}

	public final void draw(boolean isselected, int y, int index) {

		BitmapFont font;
		int x;

		int buttonID = isselected ? ListMenuScreen.highlightImageId : ListMenuScreen.buttonImageId;
		int buttonWidth = Renderer.getInstance().getImageWidth(buttonID);
		int buttonHeight = Renderer.getInstance().getImageHeight(buttonID);
		int newX = (ScreenConfig.getWidth() - buttonWidth) / 2;

		// Calculate Position, desde el borde derecho hasta la posicion final en x
		if(animated) {

			if(startX == -1) {

				// The draw argument index, not the field, staggers the start. E.g. width 240 and
				// index 0 give 288, and steps of 80 reach 208, 128, 48, -32. With a 200-pixel
				// button (newX 20), posX becomes 15, then 21, then 20, and animation stops.
				startX = ( ScreenConfig.getWidth() + (index + 1) * (ScreenConfig.getWidth() / 5) );

				posX = startX;
			}

			if (!arrived) {

				posX -= ScreenConfig.getWidth() / 3;

				if(posX <= newX) {

					arrived = true;
					posX = newX - 5;
				}
			} else {

				if(posX < newX)

					posX += 6;
				
				else if(posX > newX)
				
					posX--;

				else
				
					animated = false;
			}

		} else {
		
			posX = newX;
		}

		Renderer.getInstance().drawImage(ListMenuScreen.barImageId , 0 , y);
		Renderer.getInstance().drawImage(buttonID , posX , y);

		if (style == MenuTab.STYLE_BOLD) {

			font = MenuTab.boldFont;

		} else {

			font = MenuTab.plainFont;
		}

		font.setColor(isselected ? colorSelected : colorNormal);

		int textWidth = font.getStringWidth(label);
		int textHeight = font.getStringHeight(label);

		// The label is centred on the button at its current posX, so it moves with the slide.
		x = posX + (buttonWidth - textWidth)  / 2;
		y = y    + (buttonHeight - textHeight) / 2;

		Renderer.getInstance().setFont(font);
		Renderer.getInstance().drawText(label,x,y);
	}
}
