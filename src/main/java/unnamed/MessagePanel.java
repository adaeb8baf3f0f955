/*
 * Animates and draws a message strip at the bottom of the screen on the shared Renderer's
 * Graphics. setText unescapes and word-wraps the message, then sets openY from the wrapped height.
 * show and hide only set direction flags. Each update call moves currentY one time-based step
 * toward the target and paints the strip. getInstance creates the single instance lazily.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Singleton strip at the bottom of the screen whose top edge slides between closedY and openY. It
 * is drawn only while currentY is above closedY.
 */
public final class MessagePanel
{
	private int lineColor;
	private String text;
	private int textHeight;
	private int currentY;
	private int openY;
	private int panelWidth;
	private int closedY;

	private Renderer display;

	private boolean opening;
	private boolean closed;
	private boolean closing;

	private BitmapFont font;
	private Vector lines;
	/**
	 * Zero until the first update, which therefore treats elapsed time as zero.
	 */
	private long lastUpdateTime;

	private static MessagePanel instance;

	private MessagePanel()
	{
		display = Renderer.getInstance();
		lineColor = 0xff7fa414;
		font = new BitmapFont(1, 0xffdddddd);
		lines = new Vector();
		closed = true;
		panelWidth = ScreenConfig.getWidth();
		// The strip spans currentY down to closedY, so the bottom 16 pixels of the screen are
		// never covered.
		closedY = ScreenConfig.getHeight() - 16;
		currentY = closedY;
	}

	public static final MessagePanel getInstance()
	{
		if (instance == null)
		{
			instance = new MessagePanel();
		}

		return instance;
	}

	public final void show()
	{
		showAnimated(true);
	}

	/**
	 * Moves toward openY. Without animation it jumps there, and the next update completes the
	 * state change.
	 */
	public final void showAnimated(boolean useAnimation)
	{
		if (!useAnimation)
		{
			currentY = openY;
		}

		closed = false;
		closing = false;
		opening = true;
	}

	public final void hide()
	{
		hideAnimated(true);
	}

	/**
	 * closed stays false until an update sees currentY reach closedY, so isVisible is true while
	 * closing.
	 */
	public final void hideAnimated(boolean useAnimation)
	{
		if (!useAnimation)
		{
			currentY = closedY;
		}

		closed = false;
		opening = false;
		closing = true;
	}

	public final void update()
	{
		int elapsed = 0;

		if (lastUpdateTime != 0)
		{
			elapsed = (int)(System.currentTimeMillis() - lastUpdateTime);
		}

		if (opening)
		{
			if (currentY > openY)
			{
				// Step is 30 pixels unless two or more seconds passed: 40 ms gives max(1, 0) = 1,
				// so 30; 2500 ms gives 2, so 60. The next check clamps any overshoot.
				currentY -= (30 * (Math.max(1, elapsed / 1000)));
			}

			if (currentY < openY)
			{
				currentY = openY;
			}

			if (currentY == openY)
			{
				closing = false;
				opening = false;
				closed = false;
			}
		}

		else if (closing)
		{
			if (currentY < closedY)
			{
				currentY += (30 * (Math.max(1, elapsed / 1000)));
			}

			if (currentY > closedY)
			{
				currentY = closedY;
			}

			if (currentY == closedY)
			{
				closing = false;
				opening = false;
				closed = true;
			}
		}

		if (currentY < closedY)
		{
			drawPanel();
		}

		lastUpdateTime = System.currentTimeMillis();
	}

	/**
	 * Saves the color, clip and font, draws inside a clip limited to the strip, then restores them
	 * so the caller's state is unchanged.
	 */
	private void drawPanel()
	{
		Graphics g = display.graphics;

		int color = g.getColor();
		GraphicsState clip = display.getClip();

		g.setClip(0, currentY, panelWidth, closedY - currentY);

		g.setColor(0xff000000);
		g.fillRect(0, currentY, panelWidth, closedY - currentY);

		g.setColor(lineColor);
		g.drawLine(0, currentY, panelWidth, currentY);

		if (lines.size() > 0)
		{
			BitmapFont oldFont = display.getFont();
			display.setFont(font);

			int count = 0;
			int y = currentY;

			if (textHeight < 40)
			{
				// Centers short text in the fully open height, so it slides with the edge: 20
				// pixels of text with openY = closedY - 50 gives currentY + 25 - 10 = currentY +
				// 15; the clip hides rows below closedY.
				y += ((closedY - openY) / 2) - (textHeight / 2);
			}

			else
			{
				y += 5;
			}

			for (int index = 0; index < lines.size(); index++)
			{
				String line = (String)lines.elementAt(index);

				display.drawText(line, 5, y);

				y += font.getStringHeight(line);
			}

			display.setFont(oldFont);
		}

		display.setClipRect(clip);

		g.setColor(color);
	}

	public final boolean isVisible()
	{
		return !this.closed;
	}

	/**
	 * Turns each backslash followed by n or N into a newline character. It then splits the text
	 * into lines no wider than panelWidth - 10, matching the 5-pixel inset used when drawing.
	 * openY is computed only here.
	 */
	public final void setText(String text)
	{
		this.text = text.trim();

		lines.removeAllElements();

		char[] srcChars = this.text.toCharArray();
		// Unescaping only shrinks the text, so a buffer of the source length suffices.
		char[] stringChars = new char[srcChars.length];
		int length = 0;

		for (int src = 0; src < srcChars.length; src++)
		{
			if ((src < (srcChars.length - 1)) && (srcChars[src] == '\\') && ((srcChars[src + 1] == 'n')
					|| (srcChars[src + 1] == 'N')))
			{
				stringChars[length++] = '\n';
				src++;
			}

			else
			{
				stringChars[length++] = srcChars[src];
			}
		}

		this.text = new String(stringChars, 0, length);

		if (font.getStringWidth(this.text) < (panelWidth - 10))
		{
			lines.addElement(this.text);
		}

		else
		{
			// No whitespace seen yet, so a first word wider than the panel is cut, not broken
			// at index 0.
			int lastSpaceIndex = -1;

			int lineStart = 0;

			for (int index = 0; index < this.text.length(); index++)
			{
				char ch = this.text.charAt(index);

				// sub is the current line up to but excluding index and is measured at every
				// character, so a break happens as soon as it overflows.
				String sub = this.text.substring(lineStart, index);

				if (isWhitespace(ch) || (index == (this.text.length() - 1)))
				{
					if (font.getStringWidth(sub) > (panelWidth - 10))
					{
						// As below: a line without whitespace is cut before its last character.
						if (lastSpaceIndex >= lineStart)
						{
							lines.addElement(this.text.substring(lineStart, lastSpaceIndex));
							// Restarting one past the space drops the space itself.
							lineStart = lastSpaceIndex + 1;
						}

						else
						{
							lines.addElement(sub.substring(0, sub.length() - 1));

							// The character left off at index - 1 starts the next line, so no text
							// is lost.
							lineStart = index - 1;
						}
					}

					if (index == (this.text.length() - 1))
					{
						lines.addElement(this.text.substring(lineStart));
					}

					// Tabs count as break points as well as spaces; newline characters do not.
					lastSpaceIndex = index;
				}

				else
				{
					if (font.getStringWidth(sub) > (panelWidth - 10))
					{
						if (lastSpaceIndex >= lineStart)
						{
							lines.addElement(this.text.substring(lineStart, lastSpaceIndex));
							lineStart = lastSpaceIndex + 1;
						}

						else
						{
							lines.addElement(sub.substring(0, sub.length() - 1));

							lineStart = index - 1;
						}
					}
				}
			}
		}

		textHeight = 0;

		for (int index = 0; index < lines.size(); index++)
		{
			textHeight += font.getStringHeight((String)lines.elementAt(index));
		}

		// Panel height is the text height plus 10, but at least 50. Twenty pixels of text give
		// openY = closedY - 50.
		openY = closedY - Math.max(50, (textHeight + 10));
	}

	private boolean isWhitespace(char ch)
	{
		return (ch == ' ') || (ch == '\t');
	}
}
