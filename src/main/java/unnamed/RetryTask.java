package unnamed;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * The public constructor makes the dispatcher. The private one makes timer tasks whose mode picks
 * the work done in run.
 */
public final class RetryTask extends TimerTask implements MessageListener {


	private Request request;
	private RetryTask parent;
	private int mode;
	private MessageListener handler; // for retrying
	private RetryTask self;
	private Timer timer; // the dispatcher's only; a timer task schedules on its parent's
	public Hashtable scheduledTasks  = new Hashtable();

	private long   retryDeadline = -1; // entire retry period deadline
	private final Object lock = new Object(); // mutex on retryDeadline

	public Transport[] connectors = new Transport[0]; // TCP or HTTP; none if the setting cannot be read
	
	public static int activeConnector = -1; // if !-1, always send on that index (TCP or HTTP depending on type)
	
	private static SettingsStore settings = SettingsStore.getInstance();

	// if connected, all requests sent on main thread; otherwize sent to queue
	private Vector pending = new Vector();

	public final Object queueLock = new Object();

	public volatile boolean connected;
	private volatile boolean running;

	private RetryTask(Request request, int mode, RetryTask parent) {

		this.request = request;
		this.mode    = mode;
		this.parent  = parent;
	}

	/**
	 * Connectors come from "SNAP-Mobile-Connectors" when set. Otherwise they come from the
	 * protocol and port, so "TCP" with port 8080 becomes "tcp:8080,http", and nothing set gives
	 * "tcp,http". At most three entries fit; any further ones are not used.
	 */
	public RetryTask(MessageListener handler) {

		this.handler = handler;
		self         = this;
		timer        = new Timer();

		try { 

		int count = 0;
		String paramValue;

		if ((paramValue = settings.get("SNAP-Mobile-Connectors")) == null) {

			String protocol,
				port;

			protocol = RetryTask.settings.get("SNAP-Mobile-Protocol");

			port = RetryTask.settings.get("SNAP-Mobile-Port");

			if(protocol != null) {

				protocol = protocol.toLowerCase();
	
				StringBuffer buffer = new StringBuffer(protocol);
	
				if(port != null) { 		
		
					buffer.append(":");
					buffer.append(port);
				}
	
				if(protocol.equals("tcp")) {

					
					buffer.append(",");
					buffer.append("http");
				}
	
				paramValue = buffer.toString();
			
			} else { 

				paramValue = "tcp,http";
			}
		}
		
		Tokenizer tok = new Tokenizer(paramValue, ",");
	
		Transport[] arr = new Transport[3];

		while (tok.hasMoreTokens() && count < arr.length) {

			Tokenizer entry = new Tokenizer(tok.nextToken(), ":");

			String type = null;
			String port   = null;
			
			if (entry.hasMoreTokens()) {
				
				type = entry.nextToken().trim();
	
				if (entry.hasMoreTokens()) 
					
					port = entry.nextToken().trim();
				
				arr[count++] = Transport.createHandler(this, type, port);
			}
		}
		
		this.connectors = new Transport[count];

		System.arraycopy(arr, 0, this.connectors, 0, count);
	
		} catch (Exception e) { }
	}

	private void cancelTask(Request request) {

		if (scheduledTasks.containsKey(request)) {

			((TimerTask)scheduledTasks.get(request)).cancel();

			scheduledTasks.remove(request);
		}
	}

	/**
	 * Tries the active connector first, then each connector in order. Scanning stops at the first
	 * connector that reports itself refused.
	 */
	public final void run() {

		switch (mode) {

			case PRIMARY : {

				boolean sendOK = false;

				if (activeConnector != -1) {
					
					sendOK = connectors[activeConnector].enqueue(request);
				}					
					
				if (!sendOK) {

					activeConnector = -1;
											
					for (int i = 0; i < connectors.length; i++) {

						Transport tr = connectors[i];
						
						if (sendOK = tr.enqueue(request)) { 
						
							activeConnector = i;
							break;
						}
						
						if (tr.isRefused()) break;
					}
				}
				

				synchronized(queueLock) {

					int pc = pending.size();					
					// Cleared under queueLock, so submit either sees connected or starts a new
					// primary thread.
					running = false;
				
					if (activeConnector == -1) {

						connected = false;
					
					} else {
					
						connected = true;
						
						connectors[activeConnector].send(request);
						
						for (int i = 0; i < pc; i++)						

							connectors[activeConnector].send((Request)pending.elementAt(i));

					}

					pending.removeAllElements();
				}


				break;
			}
			
			case RETRY : {
				
				parent.self.submit(request);
				break;
			}
			
			case CANCEL : {

				parent.fail(request, "Token timed out without retry.");
			}
		}
	}

	/**
	 * The deadline is "rtry" seconds ahead, so rtry 30 gives now plus 30000 ms. The first submit
	 * also fixes the master deadline.
	 */
	public final void submit(Request request) {

		PendingRequest pr = PerObjectRegistry.lookup(request.payload, request.requestId);

		request.responded = false;
		request.ids = pr.queued;
		pr.queued = null;

		request.timestamp = System.currentTimeMillis() + RetryTask.settings.getInt("rtry") * 1000;

		synchronized (lock) { // set master deadline if not set

			if (retryDeadline == -1) {

				retryDeadline = request.timestamp;
			}
		}

		scheduleRetry(request);

		synchronized(queueLock) {

			if (connected) {
				
				connectors[activeConnector].send(request);
			
			} else {
				
				if (running) {

					if (!pending.contains(request) && request != this.request)

						pending.addElement(request);

				} else {

					running = true;
					this.mode = PRIMARY;
					this.request = request;
					new Thread(this).start();
				}

			}

		}
	}
	
	/**
	 * A SecurityException ends retrying and delivers the error to every pending request. Other
	 * replies are ignored while a primary send runs. A responded request is delivered once, and
	 * delivery pushes the master deadline forward.
	 */
	public final void onMessage(Request request) {

		Exception exception;

		if ((exception = request.error) != null && exception instanceof SecurityException) {

			cancelTask(request); // in case retries are scheduled
			
			this.handler.onMessage(request);

			synchronized(queueLock) {

				if (running) { // if being retried in primary thread, check queue

					for (int i = 0; i < pending.size(); ++i) {
				
						Request r = (Request)pending.elementAt(i);

						cancelTask(r); // failed here, so neither retried nor sent

						r.setError(request.errorCode, request.error);

						handler.onMessage(r);
					}

					pending.removeAllElements();
				}
			}
				
			return;
		}
		
		if (running) return;

		cancelTask(request);

		if (request.payload == null) { // not payload-tied, call 'n leave
			this.handler.onMessage(request);
			return;
		}

		if (request.responded) {

			PendingRequest pr =  PerObjectRegistry.lookup(request.payload, request.requestId);

			if (!pr.sent) {

				this.handler.onMessage(request);

				pr.sent = true;

				PerObjectRegistry.getBucket(request.payload).release(request.requestId);
					
				this.retryDeadline = System.currentTimeMillis() + RetryTask.settings.getInt("rtry") * 1000;
			}

			return;
		}

		scheduleRetry(request);
	}

	

	/**
	 * The delay is "dlay" seconds, plus "ltim" or "stim" when there is no error, so dlay 2 with
	 * stim 5 gives 7000 ms. The delay never passes the master deadline.
	 */
	private void scheduleRetry(Request request) {

		long now = System.currentTimeMillis();

		if (now >= request.timestamp) { // timed out

			if (now >= retryDeadline) {

				fail(request, "Retry period expired");
				return;
			}
			
			if (request.retryCount > RetryTask.settings.getInt("count")) {

				fail(request, "Retry count exceeded");
				return;
			}
			
			++request.retryCount;
		}

		int delay = RetryTask.settings.getInt("dlay") * 1000;

		boolean retrying = (request.error != null || request.errorCode != 0);

		if (!retrying) {
			
			boolean modifying = !request.ready;

			delay += RetryTask.settings.getInt(modifying ? "ltim" : "stim") * 1000;
		}

		long timestamp = now + delay;

		synchronized(lock) {

			if (timestamp > retryDeadline) { // clip to the retry deadline

				delay = (int)(retryDeadline - now);
			}
		}

		cancelTask(request);

		RetryTask rt;

		// A request that is not cacheable, or has no time left, gets a CANCEL task, which fails
		// it.
		if (delay <= 0 || !request.cacheable) {

			if (delay < 0) delay = 0;
			rt = new RetryTask(request, CANCEL, this);

		} else {
		
			rt = new RetryTask(request, RETRY, this);	
		}

		timer.schedule(rt, delay);
		scheduledTasks.put(request, rt);

	}

	/**
	 * Marks the request as responded with code 999 and routes it through onMessage, so it is
	 * delivered like a reply.
	 */
	private void fail(Request request, String msg) {

		request.responded = true;
		request.setError(999, new Exception(msg));

		onMessage(request);
	}

	private static final int PRIMARY  = 0;
	private static final int RETRY  = 1;
	private static final int CANCEL = 2;
}
