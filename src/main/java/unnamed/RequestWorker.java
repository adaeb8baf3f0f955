package unnamed;

/**
 * Hands one answered Request back to the SnapClient thread that waits for it in sendAndWait:
 * moves it from pendingRequests to responses and wakes the waiters.
 */
public final class RequestWorker extends Thread {
    private final SnapClient client;
    private final Request request;

    public RequestWorker(SnapClient client, Request request) {
        this.client = client;
        this.request = request;
    }

    public final void run() {
        boolean wasPending;
        synchronized (this.client.pendingRequests) {
            wasPending = this.client.pendingRequests.removeElement(this.request);
        }

        // A request nobody waits for, such as the blank error Request of a failed connection,
        // is dropped; kept, it would stay in responses for good.
        if (wasPending) {
            synchronized (this.client.responses) {
                this.client.responses.addElement(this.request);
                this.client.responses.notifyAll();
            }
        }
    }
}
