/*
 * Closes the client set in its field on its own thread, then clears the field.
 */
package unnamed;

public final class ShutdownThread extends Thread {
    public SnapClient client;

    ShutdownThread(MessengerClient msgr) {
    }

    public final void run() {
        if (this.client != null) {
            this.client.close();
        }
        this.client = null;
    }
}
