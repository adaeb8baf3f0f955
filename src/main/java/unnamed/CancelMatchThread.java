/*
 * Calls leaveRoom on the current worker's client from its own thread, and does nothing when worker
 * or client is null.
 */
package unnamed;

public final class CancelMatchThread extends Thread {
    private final MessengerClient owner;

    CancelMatchThread(MessengerClient msgr) {
        this.owner = msgr;
    }

    public final void run() {
        if ((this.owner.worker != null) && (this.owner.worker.client != null)) {
            this.owner.worker.client.leaveRoom();
        }
    }
}
