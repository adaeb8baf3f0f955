/*
 * Singleton sound player. registerLocator records a resource path under id 100 + index, and play
 * hands an id to a background worker holding a 10-slot FIFO of ids. The worker's run loop takes
 * the head, and playNow closes any previous player before building, realising and starting a new
 * one at the current volume. playerUpdate wakes the worker when playback ends or stops. stopAll
 * empties the queue and winds the players down.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayerCache {

	private SoundPlayerCache() {

		// Parallel arrays start with one slot and double via growObjects/growInts when full.
		files = new Object[1];
		types = new int[1];

		types[0] = -1;

		worker = new PlayerWorker();
		Thread t = new Thread(worker);
		t.start();
	}

	public final Object[] growObjects(Object[] old) {

		Object[] grown = new Object[old.length * 2];

		for (int j = 0; j < old.length; ++j)

			grown[j] = old[j];

		return grown;
	}

	public final int[] growInts(int[] old) {

		int[] grown = new int[old.length * 2];

		for (int j = 0; j < old.length; ++j)

			grown[j] = old[j];
		
		return grown;
	}

	/**
	 * Indexed by the registered type, so only index 3 is reached by sources added through
	 * registerSource.
	 */
	static private final String[] mimeTypes = { "audio/x-wav",
									 			"audio/basic",
												"audio/mpeg",
												"audio/midi",
												"audio/x-tone-seq",
												"audio/amr" };

	private Object[] files; // either a resource path string or an InputStream
	private int count;
	private int[  ] types;

	private static SoundPlayerCache instance;

	static public final SoundPlayerCache getInstance() {

		if (instance == null)

			instance = new SoundPlayerCache();

		return instance;
	}

	public boolean enabled = true;

	private Integer registerSource(final InputStream is, final String url, final int type) {

		Integer id = null;

		// Types of 3 or more are matched against earlier entries by hashCode of the stream or
		// path. The loop does not break, so the last match wins.
		if (3 <= type) {

			for (int i = 0; i < count; ++i) {

				if (files[i].hashCode() == (is != null ? is.hashCode() : url.hashCode()))

					id = new Integer(100 + i);
			}
		}
	
		// Only type 3 adds an entry; any other unmatched type returns null, which play rejects.
		if (type == 3 && id == null) {

			if (count == files.length) {

				files = growObjects(files);
				types = growInts(types);
			}

			types[count] = type;

			if (is != null) 

				files[count] = is;

			else

				files[count] = url; // String url

			// E.g. the first registration, at count 0, gets id 100.
			id = new Integer(100 + count);
			++count;
		}
		
		return id;
	}
	
	public final Integer registerLocator(String url, int type) {

		return registerSource(null, url, type);
	}

	public final boolean play(Integer id) {

		if (enabled == false) return false;
		
		if (id == null) {
		
			return false;
		}
			
		// The range check here applies only when no player is active; playNow repeats it.
		if (activePlayer == null && id.intValue() >= 100 && (id.intValue() % 100)> count) {
			
			return false;
		}
	
		return worker.enqueue(id);
	}

	public Player player = null;
	public Player activePlayer = null;
	
	public int volume = 50;
	private int counter;

	public final void setVolume(int level) {

		// Zero or less mutes and disables play; above 100 clamps, e.g. 150 becomes 100.
		if (level <= 0) {
			
			this.volume = 0;
			this.enabled = false;
		
		} else {
				
			if (level > 100){

				this.volume = 100;
			} else
			this.volume = level;
			this.enabled = true;
		}
		
		// A prefetched player is closed so the next playNow builds a fresh one and applies the new
		// level.
		if (this.activePlayer != null && this.activePlayer.getState() == Player.PREFETCHED) {
				
			this.activePlayer.close();
			this.activePlayer = null;
		}
	}
	
	
	public final void stopAll() {
		
		worker.clearQueue();	
	}


	private PlayerWorker worker;

	final class PlayerWorker implements Runnable, PlayerListener {

		private int[] slots;

		public PlayerWorker() {

			// Each slot holds a queued id, with -1 marking it empty.
			slots = new int[10];
		 
			for (int i = 0; i < slots.length; ++i)

				slots[i] = -1;
		}

		public final boolean enqueue(Integer id) {
			
			if (id == null)
									
				return false;
								
			// Nothing is queued while the pause menu is visible.
			if (PauseMenu.getInstance().visible)
									
				return false;

			boolean found = false;

			// The slots are taken under the worker's monitor, which run holds while it shifts them.
			synchronized(this) {

				for (int i = 0; i < slots.length && !found; ++i) {

					if (slots[i] == -1) {
						
						// Takes the first free slot; with all ten taken, enqueue returns false.
						slots[i] = id.intValue();
						found = true;
					}
				}

				// Wakes run if it is waiting on an empty queue.
				try { this.notify(); } catch (Exception e) { }
			}

	
			return found;
		}
		
		// PlayerListener
		public final void playerUpdate(Player player, String event, Object data) {
					
			if (player == null) return;
			
			if (data != null && data.toString().equals("-1"))
			
				return;
			
			if (event == PlayerListener.VOLUME_CHANGED) 
				
				return;
			
			else if (event == PlayerListener.END_OF_MEDIA) {
				
				try {
					
					// Notifying the worker monitor releases playNow's wait for a stopping player
					// and wakes run.
					synchronized(this) {						
						this.notify();
					}
																
					if (SoundPlayerCache.this.player != null && SoundPlayerCache.this.player.equals(player))

					SoundPlayerCache.this.player = null;
				
				} catch (Exception x) { }
			}
			
			else if (event == PlayerListener.STOPPED) {
				
				try { 
					
					synchronized(this) {						
						PlayerWorker.this.notify();
					}
				
					if (SoundPlayerCache.this.player != null && SoundPlayerCache.this.player.equals(player))

					SoundPlayerCache.this.player = null;
				} catch (Exception x) { }
			}			
		}
						
		public final boolean playNow(Integer id) {
			
			if (enabled == false) return false;
			
			if (id == null)
					
				return false;
			
			// A player left unrealized or closed just gets the listener again. Any other player is
			// stopped and awaited until it leaves STARTED, then closed and cleared. playNow is
			// called from run, which holds the worker monitor that this wait releases.
			if (activePlayer != null) {

				if (activePlayer.getState() == Player.UNREALIZED || activePlayer.getState() == Player.CLOSED) {
								
					activePlayer.addPlayerListener(worker);
										
				} else {
						
					try { 
							
						if (activePlayer.getState() == Player.STARTED) {
																		
							activePlayer.stop();
								
							while (activePlayer.getState() == Player.STARTED) {
						
								try {
										
									synchronized(activePlayer) {
										PlayerWorker.this.wait();
									}
										
								} catch (InterruptedException e) {}
							}
						}

						activePlayer.removePlayerListener(this);
						activePlayer.close();
						activePlayer = null;
													
					} catch (Exception x) { }
				}
			}
				
			// The stored path is opened via getResourceAsStream, or the stored stream is used,
			// with the MIME type picked by the source's type.
			if (activePlayer == null && id.intValue() >= 100) {
							
				try { 				
							
					if ((id.intValue() % 100) > count)
								
						return false;
								
					if (files[id.intValue() % 100] instanceof String)
								
						activePlayer = Manager.createPlayer((getClass()).getResourceAsStream((String)files[id.intValue() % 100]), mimeTypes[types[id.intValue() % 100]]);
								
					else
						activePlayer = Manager.createPlayer((InputStream)files[id.intValue() % 100], mimeTypes[types[id.intValue() % 100]]);
								
					activePlayer.addPlayerListener(worker);								
					++counter;
				} 
		                     
				catch (Exception x) { }							
			} 
						
			try {
							
				if (id.intValue() >= 100) {
								
					// Realise, set the volume, then start; any failure here returns false.
					activePlayer.realize();
								
					VolumeControl vc = (VolumeControl)activePlayer.getControl("VolumeControl");
								
					vc.setLevel(volume);

					activePlayer.start();
				} 

			} catch (Exception e2) { 
				return false; 
			}

			return true;		
		}

		// Runnable
		public final void run() {
			
			// E.g. slots [101, 102, -1, ...] play 101 and become [102, -1, ...]; the last slot is
			// always refilled with -1.
			while (true) {
			
				synchronized(this) {

					try {

						if (slots[0] != -1) {
							
							playNow(new Integer(slots[0]));

							for (int i = 1; i < slots.length; ++i)
							
								slots[i - 1] = slots[i];
							
							slots[9] = -1;
						
						} else 
						
							this.wait(); // until notified again

					} catch (Exception e) { }
				}
			}
		}

		/**
		 * Holds the worker's monitor, so the slots and the players are not changed while run shifts
		 * them or playNow uses them.
		 */
		public final synchronized void clearQueue() {
		
			for (int i = 0; i < slots.length; ++i)

				slots[i] = -1;
			
			// Clears the queue first so run finds nothing further to play, then stops the players.
			if (SoundPlayerCache.this.player != null && SoundPlayerCache.this.player.getState() != Player.CLOSED) {
				try {

					SoundPlayerCache.this.player.stop();
					SoundPlayerCache.this.player = null;
					
				} catch (Exception x) { }
			}

			if (SoundPlayerCache.this.activePlayer != null && SoundPlayerCache.this.activePlayer.getState() != Player.CLOSED) {
				
				try {
						
					// The active player is stepped down by stop and deallocate according to its
					// current state, and the reference is cleared afterwards.
					if (SoundPlayerCache.this.activePlayer.getState() == Player.STARTED)

						SoundPlayerCache.this.activePlayer.stop();
						
					if (SoundPlayerCache.this.activePlayer.getState() == Player.PREFETCHED)

						SoundPlayerCache.this.activePlayer.deallocate();
						
					if (SoundPlayerCache.this.activePlayer.getState() == Player.REALIZED)

						SoundPlayerCache.this.activePlayer.deallocate();
																
					if (SoundPlayerCache.this.activePlayer.getState() == Player.UNREALIZED)
							
						SoundPlayerCache.this.activePlayer.close();

					SoundPlayerCache.this.activePlayer = null;
								
				} catch (Exception x) { }
			}
		}
	}
}
