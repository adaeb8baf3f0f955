/*
 * Presents a carousel of seven avatar sprites. loadAvatars must run first to fill the handle
 * array, and paint then draws the title, the sprite picked by frame, a "<" and ">" pair beside it,
 * and the status bar. selectNext and selectPreviousAvatar step frame through 0..6 with wraparound.
 */
package unnamed;

import javax.microedition.lcdui.game.Layer;

/**
 * Shows one of 7 avatar sprites centred on screen, with arrows on both sides. The shown avatar is
 * cycled by selectNext and selectPreviousAvatar.
 */
public final class AvatarMenuScreen extends BaseScreen {

	/**
	 * Renderer handles indexed by frame; if loadAvatars never ran, paint's indexing throws inside
	 * its try and only the title and status bar appear.
	 */
	private int[] avatarImages;
	public int frame = 0;

	public final void loadAvatars() {

		avatarImages = new int[7];

		try {

			for(int i = 0; i < 7; i++)	{

				// A load failure ends the loop, and the remaining slots keep Java's default 0.
				avatarImages[i] = super.canvas.loadSprite("/res/avatars/" + i + ".png", 4);
				super.canvas.setSpriteFrame(avatarImages[i], 1);
			}
		} catch(Exception e) { }
	}

	public final void paint() {

		super.canvas.resetClip();
		super.beginFrame();

		super.drawTitle();

		try {

			Layer sprite = super.canvas.findSprite(avatarImages[frame]);

			int imageWidth = sprite.getWidth();
			int imageHeight = sprite.getHeight();

			// Centres the sprite, e.g. width 240 and a 64-pixel sprite give x = 88.
			int x = (width - imageWidth) / 2;
			int y = (height - imageHeight) / 2;

			super.canvas.paintSprite(avatarImages[frame], x, y);

			int arrowWidth = 0,
				arrowHeight,
				arrowTop;

			super.canvas.setFont(fontLarge);

			arrowHeight = super.fontLarge.getLineSpacing();

			// Vertically centres one line of large text against the sprite.
			arrowTop = y + (imageHeight - arrowHeight) / 2;
		
			arrowWidth = width / 8; 

			super.canvas.drawText("<", (x - arrowWidth), arrowTop);
			// Mirrors the left arrow: its right edge sits arrowWidth past the sprite, e.g. width
			// 240 gives a 30-pixel offset on each side.
			super.canvas.drawText(">", (x + imageWidth + arrowWidth - fontLarge.getStringWidth(">")), arrowTop);

		} catch (Exception e) { }

		super.drawStatusBar();
	}

	public final void selectNext() {
		
		if(frame == (7 - 1))

			frame = 0;

		else 

			frame++;
	}

	public final void selectPreviousAvatar() {

		if(frame == 0)

			frame = (7 - 1);

		else

			frame--;
	}

	public final void reset() {

		clearLabels();
	}

}
