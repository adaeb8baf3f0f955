/*
 * Draws a one-line text entry panel with a blinking caret and horizontal scrolling. The panel
 * slides up from closedY when opened and slides back down after reset(). Keys go to a T9Input
 * editor, while backspace and advanceCaret move the caret and adjust scrollStart and
 * visibleLength. updateCaretX turns these into the caret's pixel offset. A digit key is also held
 * in pendingDigit, and paint() writes it at the caret if 2 s pass without cancelDigit clearing it;
 * paint() also runs the slide and blink timers.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ChatInput
{
	/**
	 * -1 when no digit is pending, otherwise 0 to 9.
	 */
	private int pendingDigit;
	private long digitAt;
	private T9Input editor;
	private int backgroundId;
	private int panelY;
	private boolean visible;
	private boolean closing;
	private int closedY;
	private int panelWidth;
	private long openedAt;
	private boolean cursorOn;
	private long blinkAt;
	/**
	 * Character index into the editor text; paint() clamps it to 0..length.
	 */
	private int caret;
	private int caretX;
	/**
	 * Index of the first character shown; it moves in steps of 3.
	 */
	private int scrollStart;
	/**
	 * Number of characters drawn from scrollStart, as measured by fitLength.
	 */
	private int visibleLength;
	private BitmapFont font;
	private static ChatInput instance;

	public static final ChatInput getInstance()
	{
		if( instance == null ) {
			instance = new ChatInput();
		}

		return instance;
	}

	private ChatInput()
	{
		this.pendingDigit = -1;

		// Stays -1 if the background image fails to load.
		this.backgroundId = -1;
		Renderer r = Renderer.getInstance();
		try {
			this.backgroundId = r.loadImage( "/res/images/chat_back.png" );
		} catch( Exception e ) {
			// Not available
		}
		this.panelY = 0;
		this.visible = false;
		this.font = new BitmapFont( 2, 0xFFFFFFFF );
		this.editor = new T9Input( this.font );
	}

	public final void setClosedY( int closedY )
	{
		this.panelY = this.closedY = closedY;
	}

	public final void setPanelWidth( int width, int unused )
	{
		this.panelWidth = width;
	}

	public final void open()
	{
		this.visible = true;
		this.closing = false;
		this.openedAt = System.currentTimeMillis();
		this.updateCaretX();
	}

	public final void cancelDigit( int code )
	{
		// Codes 48 to 57 are the characters '0' to '9'.
		if( code > 47 && code < 58 ) {
			this.pendingDigit = -1;
		}
	}

	/**
	 * Handles a key press.
	 * Keys -3 and 37 delete, -4 advances the caret; other keys go through the T9Input editor.
	 * @param code The key code.
	 */
	public final void keyPressed( int code )
	{
		System.out.println( "ChatInput.keypressed: code: " + code );
		if( code > 47 && code < 58 ) {
			// Digit keys are recorded here and are still passed on to the editor below.
			this.pendingDigit = code - 48;
			this.digitAt = System.currentTimeMillis();
		}

		if( code == -3 || code == 37 ) {
			this.backspace();
			return;
		} else if( code == -4 ) {
			this.advanceCaret();
			return;
		}

		int result;
		// The editor's result chooses the caret move: 0 advances, 1 deletes and 2 only remeasures;
		// any other value leaves the caret alone.
		if( ( result = this.editor.handleKey( code, this.caret ) ) == 0 ) {
			this.advanceCaret();
		}
		else if( result == 1 ) {
			this.backspace();
		}
		else if( result == 2 ) {
			this.updateCaretX();
		}
	}

	/**
	 * Draws the input.
	 */
	public final void paint()
	{
		// A digit has been pending for over 2 seconds - commit it to the editor
		if( this.pendingDigit > -1 && System.currentTimeMillis() > this.digitAt + 2000L && this.pendingDigit > -1 && this.pendingDigit < 10 ) {
			this.editor.replaceChar( (char) ( this.pendingDigit + 48 ), this.caret );
			this.pendingDigit = -1;
		}

		if( !this.visible ) {
			return;
		}

		// The editor text may have changed since the caret was set, so the caret is clamped to
		// 0..length().
		if( this.caret > this.editor.length() ) {
			this.caret = this.editor.length();
		}
		if( this.caret < 0 ) {
			this.caret = 0;
		}

		Renderer r = Renderer.getInstance();
		
		Graphics g = r.graphics;
		
		GraphicsState oldClip = r.getClip();

		// The caret shows for 200 ms and hides for 500 ms. The first paint shows it, because
		// blinkAt starts at 0.
		if( this.cursorOn && System.currentTimeMillis() - this.blinkAt > 200L ) {
			this.cursorOn = false;
			this.blinkAt = System.currentTimeMillis();
		} else if( !this.cursorOn && System.currentTimeMillis() - this.blinkAt > 500L ) {
			this.cursorOn = true;
			this.blinkAt = System.currentTimeMillis();
		}

		if( !this.closing ) {
			// Opening slides at 150 px per second and stops after travelling one background-image
			// height. For example, with closedY 208 and height 40, it is at 193 after 100 ms
			// and stops at 168.
			this.panelY = Math.max( this.closedY - (int)( ( 150L * ( System.currentTimeMillis() - this.openedAt ) ) / 1000L ), this.closedY - r.getImageHeight( this.backgroundId ) );
		} else {
			// Closing counts from the openedAt that reset() restarted. The panel slides back at
			// the same speed and is hidden on reaching closedY.
			this.panelY = Math.max( this.closedY - r.getImageHeight( this.backgroundId ), this.closedY - r.getImageHeight( this.backgroundId ) + (int)( ( 150L * ( System.currentTimeMillis() - this.openedAt ) ) / 1000L ) );
			if( this.panelY >= this.closedY ) {
				this.panelY = this.closedY;
				this.visible = false;
			}
		}

		// Clips to the area from one image height above closedY down to closedY, so the sliding
		// image seems to rise out of that line.
		r.setClipBounds( 0, this.closedY - r.getImageHeight( this.backgroundId ), this.panelWidth, r.getImageHeight( this.backgroundId ) );
		r.drawImage( this.backgroundId, 0, this.panelY );

		Math.min( 5, this.panelWidth - this.font.getStringWidth( this.editor.text ) - 5 - 2 );
		r.setFont( this.font );

		String text;
		if( ( text = this.editor.text ).length() > 0 ) {
			if( this.scrollStart > 0 ) {
				text = text.substring( this.scrollStart );
			}
			if( text.length() > this.visibleLength ) {
				text = text.substring( 0, this.visibleLength );
			}
			r.drawText( text, 5, this.panelY + 5 );
		}

		if( this.cursorOn ) {
			g.setColor( -1 );
			g.fillRect( 5 + this.caretX, this.panelY + 4, 2, 9 );
		}

        r.setClipRect( oldClip );
    }

	/**
	 * Measures the shown text up to the caret. For example, with scrollStart 3 and caret 5 it
	 * measures the first two shown characters; a caret at the end of the text uses the whole shown
	 * window.
	 */
	private void updateCaretX()
	{
		String visible = this.editor.text;
		if( this.scrollStart > 0 ) {
			visible = visible.substring( this.scrollStart );
		}
		if( visible.length() > this.visibleLength ) {
			visible = visible.substring( 0, this.visibleLength );
		}
		if( visible.length() > 0 ) {
			if( this.caret < this.editor.text.length() ) {
				this.caretX = this.font.getStringWidth( visible.substring( 0, this.caret - this.scrollStart ) );
			} else {
				this.caretX = this.font.getStringWidth( visible );
			}
		} else {
			this.caretX = 0;
		}
	}

	/**
	 * Returns the length of the longest start of the full text whose width fits the screen width
	 * less margin, or 0 for empty text.
	 */
	private int fitLength( int margin )
	{
		String str = this.editor.text;
		while( this.font.getStringWidth( str ) > ScreenConfig.getWidth() - margin ) {
			str = str.substring( 0, str.length() - 1 );
		}
		return str.length();
	}

	public final void backspace()
	{
		this.caret--;
		if( this.caret < 0 ) {
			this.caret = 0;
		}
		// Scrolls back by 3 when the caret reaches the first shown character.
		if( this.caret < this.scrollStart + 1 ) {
			this.scrollStart -= 3;
		}
		if( this.scrollStart < 0 ) {
			this.scrollStart = 0;
		}
		if( this.editor.text.length() > 0 ) {
			this.editor.setText( this.editor.text.substring( 0, this.editor.text.length() - 1 ) );
		}
		this.visibleLength = this.fitLength( 10 );
		this.updateCaretX();
	}

	public final void advanceCaret()
	{
		this.caret++;
		if( this.caret > this.editor.length() ) {
			this.caret = this.editor.length();
		}
		this.visibleLength = this.fitLength( 10 );
		// Scrolls forward by 3 when the caret comes within 2 characters of the window's end and
		// more text lies past the window. For example, with visibleLength 20, scrollStart 0 and 25
		// characters, moving the caret to 19 sets scrollStart to 3.
		if( this.caret - this.scrollStart > this.visibleLength - 2 && this.visibleLength < this.editor.length() - this.scrollStart ) {
			this.scrollStart += 3;
			this.visibleLength = this.fitLength( 10 );
		}
		this.updateCaretX();
	}

	public final String getText()
	{
		return this.editor.text;
	}

	/**
	 * False once reset() starts the closing slide, even while the panel is still drawn.
	 */
	public final boolean isOpen()
	{
		if( this.visible && !this.closing ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Starts the closing slide and empties the text; visible stays true until paint() finishes the
	 * slide.
	 */
	public final void reset()
	{
		this.openedAt = System.currentTimeMillis();
		this.closing = true;
		this.caret = 0;
		this.visibleLength = 0;
		this.scrollStart = 0;
		this.editor.clear();
	}
}
