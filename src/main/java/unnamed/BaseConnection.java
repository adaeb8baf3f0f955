/*
 * Keeps one packet connection in which an owner object and two worker objects share the owner's
 * streams, sequence counter and lookup tables. enqueue opens the link, starts a reader worker and
 * sends a type-0 hello. When the hello's reply arrives it sets state 2 and starts a heartbeat
 * worker and the owner's own sender loop. send(Request) queues requests, which the sender writes
 * as type-4 packets; the reader delivers type-5 responses to the listener and files other packets
 * for awaitReply. A failure on any thread closes the owner and reports an error code on a request.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class BaseConnection extends Transport implements Runnable
{
	/**
	 * For workers, the connection that created them; for a publicly constructed connection,
	 * itself.
	 */
	private BaseConnection owner;
	public DataInputStream input;
	public DataOutputStream output;
	private BaseConnection[] workers;
	private char nextSeq;
	private static int instanceCount;
	/**
	 * 0 for the owner, which runs the sender loop; 1 for the heartbeat worker; 2 for the reader
	 * worker.
	 */
	private int mode;
	private Object connectLock;
	private Vector outbox;
	/**
	 * Requests already written, keyed by packet sequence until the reader matches a type-5
	 * response.
	 */
	private Hashtable pending;
	/**
	 * Non-type-5 packets from the reader, keyed by sequence, until awaitReply takes them out.
	 */
	private Hashtable replies;
	private volatile boolean closed;

	private BaseConnection( int mode, BaseConnection owner )
	{
		this.workers = new BaseConnection[2];
		this.nextSeq = 1;
		this.initialize();
		this.mode = mode;
		this.owner = owner;
	}

	public BaseConnection()
	{
		this.workers = new BaseConnection[2];
		this.nextSeq = 1;
		this.owner = this;
		this.initialize();
	}

	private void initialize()
	{
		++instanceCount;
		this.connectLock = new Object();
		this.outbox = new Vector( 1 );
		this.pending = new Hashtable( 1 );
		this.replies = new Hashtable( 1 );
	}

	/**
	 * Workers call owner.nextSequence(), so the lock is the owner's. The char counter starts at 1
	 * and wraps from 65535 to 0.
	 */
	private synchronized char nextSequence()
	{
		return this.owner.nextSeq++;
	}

	private void send( Packet packet, DataOutputStream out ) throws IOException
	{
		// An owner that is not connected tries to reconnect before writing any packet except the
		// type-0 hello, which enqueue sends before state reaches 2.
		if( this.mode == 0 && packet.type != 0 && this.state != 2 ) {
			this.enqueue( new Request() );
		}

		if( this.closed ) {
			return;
		}

		synchronized( out ) {
			packet.write( out );
		}
	}

	/**
	 * Returns null after 20 s in total. A notifyAll from close() or an interrupt only leads to a
	 * recheck, so after close it still returns only when the time runs out.
	 */
	private static Packet awaitReply( char seq, Hashtable table )
	{
		Packet result = null;
		boolean done = false;
		boolean timedOut = false;
		long start = System.currentTimeMillis();

		long elapsed = 0L;
		while( !done && !timedOut ) {
			synchronized( table ) {
				if( ( result = (Packet) table.remove( new Character( seq ) ) ) != null ) {
					done = true;
				} else {
					try {
						// Waits only for the time left; for example, after 15 s it waits at most 5
						// s more.
						if( ( elapsed = 20000L - ( System.currentTimeMillis() - start ) ) > 0L ) {
							table.wait( elapsed );
						} else {
							timedOut = true;
						}
					} catch( InterruptedException e ) {
					}
				}
			}
		}
		return result;
	}

	/**
	 * Closing through the owner tells every loop to stop, and req then reaches the owner's
	 * listener carrying the error code.
	 */
	private void fail( Request req, int code, Exception error )
	{
		BaseConnection ctx = this.owner;
		ctx.close();
		req.setError( code, error );
		ctx.listener.onMessage( req );
	}

	public final void send( Request request )
	{
		// A failed connect has already told the listener the request failed, so it is not queued.
		if( this.state != 2 && !this.enqueue( request ) ) {
			return;
		}
		synchronized( this.outbox ) {
			this.outbox.addElement( request );
			this.outbox.notifyAll();
		}
	}

	/**
	 * Makes up to three connect attempts and returns true only if state ends at 2. It returns true
	 * at once if already connected. After the third failure, or after a SecurityException, pending
	 * gets code 997.
	 */
	public final boolean enqueue( Request pending )
	{
		int attempts = 0;
		boolean interrupted = false;
		while( !interrupted && attempts < 3 && this.state != 2 ) {
			this.closed = false;
			try {
				synchronized( this.connectLock ) {
					this.open( ( this.port == -1 ) ? 8976 : this.port );
				}
				// The reader has to be running before the hello goes out, because only the reader
				// puts the hello's reply into replies.
				this.workers[0] = new BaseConnection( 2, this );
				(new Thread( this.workers[0] )).start();
				Packet hello = new Packet( this.nextSequence(), 0, new byte[0] );
				this.send( hello, this.output );
				Packet reply = awaitReply( hello.code, this.replies );
				if( reply == null ) {
					throw new IOException( "hello_ack not received" );
				}
				// The heartbeat and sender start only after the reply, so no request goes out on
				// an unconfirmed link.
				this.state = 2;
				this.workers[1] = new BaseConnection( 1, this );
				(new Thread( this.workers[1] )).start();
				(new Thread( this )).start();
			} catch( Exception e ) {
				this.close();
				++attempts;

				if( e instanceof SecurityException ) {
					// A SecurityException ends retries at once. State 3 is kept by close().
					attempts = 3;
					this.state = 3;
					Request dummy = new Request();
					this.fail( pending, 997, e );
				} else if( attempts < 3 ) {
					long ms = System.currentTimeMillis();
					synchronized( this.connectLock ) {
						try {
							this.connectLock.wait( 5000L );
						} catch( InterruptedException ie ) {
							interrupted = true;
						}
						// A wake before 5 s comes from a notify such as close(), and stops
						// further retries.
						if( System.currentTimeMillis() - ms < 5000L ) {
							interrupted = true;
						}
					}
				} else {
					this.fail( pending, 997, e );
				}
			}
		}
		if( this.state == 2 ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Empty here; enqueue calls it while holding connectLock and then writes the hello to output.
	 */
	public void open( int port ) throws Exception
	{
	}

	public void onClosed()
	{
	}

	public final void run()
	{
		Request message = null;
		Packet packet = null;
		while( !this.closed ) {
			// A request handled in an earlier round is done and must not carry a later error.
			message = null;
			try {
				switch( this.mode ) {
					case 0: {
						synchronized( this.outbox ) {
							if( this.outbox.size() > 0 ) {
								message = (Request) this.outbox.firstElement();
								packet = new Packet( this.owner.nextSequence(), 4, message.toBytes() );
								// Recorded by sequence before the write, so the reader can match
								// even a type-5 response that comes back at once.
								this.owner.pending.put( new Character( packet.code ), message );
								synchronized( this.owner.output ) {
									packet.write( this.owner.output );
								}
								// The request is removed only after its write succeeds; if the
								// write fails, fail() calls close(), which empties the outbox.
								this.outbox.removeElementAt( 0 );
							} else {
								try {
									this.outbox.wait();
								} catch( InterruptedException ignored ) {
								}
							}
							// Leaves the switch without falling into case 1.
							continue;
						}
					}
					case 1: {
						packet = new Packet( this.owner.nextSequence(), 7, new byte[0] );
						this.owner.send( packet, this.owner.output );
						Packet ack = awaitReply( packet.code, this.owner.replies );
						if( ack == null ) {
							throw new IOException( "stat_ack not received" );
						}
						String statStr = null;
						int delay;
						try {
							// Gives the pause between heartbeats in seconds; for example, "30"
							// waits 30 000 ms. A missing setting also throws NumberFormatException
							// from parseInt.
							statStr = SettingsStore.getInstance().get( "stat" );
							delay = Integer.parseInt( statStr );
						} catch( NumberFormatException nfe ) {
							throw new IOException( "Invalid heartbeat delay" );
						}
						synchronized( this ) {
							try {
								this.wait( delay * 1000 );
							} catch( InterruptedException ignored ) {
							}
						}
						continue;
					}
					case 2: {
						synchronized( this.owner.input ) {
							packet = new Packet();
							packet.read( this.owner.input );
						}
						char seq = packet.code;
						// A type-5 packet whose sequence is not in pending is dropped.
						if( packet.type == 5 ) {
							Packet stripped = new Packet( packet.code, packet.type, Transport.stripSettings( packet.data ) );
							message = (Request) this.owner.pending.remove( new Character( seq ) );
							if( message != null ) {
								message.setResponse( stripped.data );
								this.owner.listener.onMessage( message );
							}
						} else {
							// Every other type, such as the replies to the hello and heartbeat,
							// wakes the threads blocked in awaitReply.
							synchronized( this.owner.replies ) {
								this.owner.replies.put( new Character( seq ), packet );
								this.owner.replies.notifyAll();
							}
						}
					}
				}
			} catch( Exception e ) {
				// Failures after close, such as reading a closed stream, end the loop without
				// being reported.
				if( this.closed ) {
					continue;
				}
				// Heartbeat failures report 989 and all others 998. When no request is at hand, a
				// blank Request carries the error.
				this.fail( ( message == null ) ? new Request() : message, ( this.mode == 1 ) ? 989 : 998, e );
			}
		}
	}

	/**
	 * Acts on the owner, whichever object it is called on.
	 */
	public final void close()
	{
		BaseConnection ctx = this.owner;
		// Each worker's flag is set, so its loop ends after its current blocking step.
		if( ctx.mode == 0 ) {
			for( int i = 0; i < this.workers.length; ++i ) {
				if( ctx.workers[i] != null ) {
					ctx.workers[i].closed = true;
					ctx.workers[i] = null;
				}
			}
		}

		ctx.closed = true;
		// These notifyAll calls wake the idle sender, the awaitReply callers and the 5 s retry
		// wait in enqueue.
		synchronized( ctx.outbox ) {
			ctx.outbox.notifyAll();
			ctx.outbox.removeAllElements();
		}
		synchronized( ctx.replies ) {
			ctx.replies.notifyAll();
			ctx.replies.clear();
		}
		synchronized( ctx.connectLock ) {
			ctx.connectLock.notifyAll();
		}

		synchronized( ctx.connectLock ) {
			if( ctx.input != null ) {
				try {
					ctx.input.close();
				} catch( IOException ignored ) {
				}
			}
			if( ctx.output != null ) {
				synchronized( ctx.output ) {
					try {
						ctx.output.close();
					} catch( IOException ignored ) {
					}
				}
			}

			ctx.onClosed();
			ctx.input = null;
			ctx.output = null;
		}
		// Any state other than 3 goes back to 0, so the next send tries to connect again.
		if( ctx.state != 3 ) {
			ctx.state = 0;
		}
	}
}
