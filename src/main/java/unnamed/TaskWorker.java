/*
 * Runs the task loop for one MessengerClient. It holds the owner's lock for its whole run, builds
 * a single SnapClient from the owner's host, port, scheme and version, then dequeues Tasks and
 * runs them one at a time, ignoring their exceptions and sleeping pollInterval ms while the queue
 * is empty. halt only ends the loop between tasks. If an exception escapes, such as from building
 * the client, while screenId is 2060, screen 31 is shown. On exit a remaining client goes to
 * closeClient.
 */
package unnamed;

public final class TaskWorker extends Thread {
    public SnapClient client;
    private volatile boolean running; // halt() is called from other threads
    private final MessengerClient owner;

    TaskWorker(MessengerClient msgr) {
        this.owner = msgr;
    }

    public final void halt() {
        this.running = false;
    }

    public final void run() {
        synchronized (this.owner.lock) {
            this.running = true;
            try {
                this.client = new SnapClient(this.owner.host, this.owner.port, this.owner.scheme, this.owner.version, true);

                this.client.pollInterval = 10;
                while (this.running) {
                    if (this.owner.taskQueue.size() > 0) {
                        try {
                            Task t = (Task) this.owner.taskQueue.dequeue();

                            t.execute(this.client);
                        } catch (Exception ignored) {
                        }
                        continue;
                    }

                    try {
                        Thread.sleep(this.owner.pollInterval);
                    } catch (InterruptedException ee) {
                    }
                }
            } catch (Exception ex) {
                if (MainCanvas.screenId == 2060) {
                    this.owner.canvas.showScreen(31);
                }
            } finally {
                // The client is closed on a separate thread, and the field is cleared so
                // CancelMatchThread no longer uses it.
                if (this.client != null) {
                    this.owner.closeClient(this.client);
                    this.client = null;
                }
            }
        }
    }
}
