/*
 * Holds one request for the connection: a unique id, optional extra ids and a data body that
 * toBytes joins into one byte array. It also keeps the response or error filled in when the call
 * ends.
 */
package unnamed;

import java.util.Vector;

public final class Request
{
	/**
	 * Read and bumped only under idLock, so ids made on different threads differ.
	 */
	private static int nextId = 1;
	private static final Object idLock = new Object();

	public Integer requestId;
	public Object payload;
	private byte[] data;
	public Vector ids;
	public byte[] response;
	public boolean responded;
	public Exception error;
	public int errorCode;
	public boolean ready;
	public boolean cacheable;
	public long timestamp;
	public int retryCount;

	public Request()
	{
		this.ready = true;
		this.cacheable = true;
		this.retryCount = 0;
		this.payload = null;
		this.data = new byte[0];
		this.ids = new Vector();
		synchronized( idLock ) {
			this.requestId = new Integer( nextId++ );
		}
		this.errorCode = 0;
	}

	public Request( Object payload, byte[] data )
	{
		this();
		this.payload = payload;
		this.data = data;
		this.ids = new Vector();
	}

	public final byte[] toBytes()
	{
		byte[] result;
		try {
			// For example, id 7 with ids 3 and 5 gives "R=7&A=3,5&" followed by the data bytes.
			byte[] header = ( "R=" + this.requestId + "&" + this.buildParams() ).getBytes();
			result = new byte[header.length + this.data.length];
			System.arraycopy( header, 0, result, 0, header.length );
			System.arraycopy( this.data, 0, result, header.length, this.data.length );
		} catch( Exception e ) {
			// Any failure, such as null data, gives a single byte of 32.
			result = new byte[1];
			result[0] = 32;
		}
		return result;
	}

	private String buildParams()
	{
		try {
			// An empty list adds nothing, and a non-Integer element also gives "" through the
			// catch.
			if( this.ids == null || this.ids.size() <= 0 ) {
				return "";
			}
			String params = "A=";
			for( int i = 0; i < this.ids.size(); ++i ) {
				Integer id = (Integer) this.ids.elementAt( i );
				params = params + id + ( i + 1 < this.ids.size() ? "," : "" );
			}
			return params + "&";
		} catch( Exception e ) {
			return "";
		}
	}

	/**
	 * A response clears any earlier error.
	 */
	public final void setResponse( byte[] data )
	{
		this.response = data;
		this.responded = true;
		this.errorCode = 0;
		this.error = null;
	}

	public final void setError( int code, Exception e )
	{
		this.errorCode = code;
		this.error = e;
	}

	public final String toString()
	{
		return super.toString();
	}
}
