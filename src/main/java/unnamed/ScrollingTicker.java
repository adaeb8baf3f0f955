/*
 * Shows queued strings one at a time in a strip that scrolls from right to left at 75 px per
 * second. paint() moves to the next queued string once the current one has left the left edge.
 * Otherwise it works the offset out from the time since the string started, less any paused time.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollingTicker
{
	public static final int[] backgroundColor = { 204, 204, 204 };
	private SyncQueue queue;
	private String currentText;
	// When the offset was last worked out (or the text started).
	private long startTime;
	private long elapsedBase;
	public boolean paused;
	private int style;
	private static ScrollingTicker instance;
	public int width;
	private int offset;
	private BitmapFont font;
	private int maxQueued;

	public static final ScrollingTicker getInstance()
	{
		if( instance == null ) {
			instance = new ScrollingTicker();
		}

		return instance;
	}

	private ScrollingTicker()
	{
		this.queue = new SyncQueue();
		this.paused = false;
		this.maxQueued = 0;
		this.setStyle( 1 );
	}

	public final void setStyle( int style )
	{
		this.style = style;
		this.font = new BitmapFont( style, backgroundColor[0], backgroundColor[1], backgroundColor[2] );
	}

	public final void clear()
	{
		this.queue.clear();
		this.currentText = null;
	}

	public final void enqueue( String text )
	{
		this.queue.enqueue( text );

		// A maxQueued of 0 means no limit; past the limit, the entry that advance would show next
		// is dropped.
		if( this.maxQueued > 0 && this.queue.size() > this.maxQueued ) {
			this.queue.dequeue();
		}
	}
	
	public final void paint()
	{
        Renderer r = Renderer.getInstance();
        
        Graphics g = r.graphics;
		
		if( this.currentText != null ) {
			// A string is gone once its right end passes x = 0. For example, with width 176 a 100
			// px string leaves after (176 + 100) / 75, about 3.7 s.
			if( this.offset <= - this.font.getStringWidth( this.currentText ) ) {
				this.advance();
			} else {
				this.updateOffset();
			}
		} else {
			this.advance();
		}
		
		GraphicsState oldClip = r.getClip();
		
		g.setClip( 0, 0, this.width, this.getHeight() );
		g.setColor( 0, 0, 0 );
		g.fillRect( 0, 0, this.width, this.getHeight() );

		if( this.currentText != null ) {
            String text = this.currentText;
            r.setFont( this.font );
            r.drawText( text, this.offset, 1 );
		}

        r.setClipRect( oldClip );
    }
	
	private void updateOffset()
	{
		long elapsed;

		if( this.paused ) {
			// The base moves on by the time since the last update, so the text holds still.
			this.elapsedBase += System.currentTimeMillis() - this.startTime;
		}
		this.startTime = System.currentTimeMillis();
		elapsed = this.startTime - this.elapsedBase;

		// With width 176, 2 s in gives an offset of 26.
		this.offset = this.width - (int)( ( 75L * elapsed ) / 1000L );
	}
	
	private void advance()
	{
		if( this.queue.size() > 0 ) {
			this.currentText = (String)this.queue.dequeue();
			// Starts off screen to the right; the next updateOffset puts it back at width.
			this.offset = this.width + this.font.getStringWidth( this.currentText );
			this.startTime = System.currentTimeMillis();
			this.elapsedBase = this.startTime;
		} else {
			this.currentText = null;
		}
	}
	
	public final int getHeight()
	{
		if( this.style == 1 ) {
			return 8;
		} else if( this.style == 4 ) {
			return 15;
		} else {
			return 10;
		}
	}
	
	public final boolean isIdle()
	{
		if( this.currentText == null && this.queue.size() == 0 ) {
			return true;
		} else {
			return false;
		}
	}
}
