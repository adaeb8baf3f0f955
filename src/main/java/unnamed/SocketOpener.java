package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/** Opens a socket connection on its own thread and notifies the lock when done. */
public final class SocketOpener extends Thread {
    public Exception error;
    public SocketConnection connection;
    public Object lock;
    public boolean cancelled;
    private final int port;
    private final SocketLink owner;

    /**
     * @param owner the SocketLink that owns this opener
     * @param lock  object to notify when connection attempt completes
     * @param port  port to connect to
     */
    public SocketOpener(SocketLink owner, Object lock, int port) {
        this.owner = owner;
        this.port = port;
        this.error = null;
        this.connection = null;
        this.lock = null;
        this.lock = lock;
        // The fields are assigned before start(), so run() sees the owner, port and lock.
        this.start();
    }

    public final void run() {
        try {
            // The third argument asks Connector for timeout exceptions.
            connection = (SocketConnection) Connector.open(
                    "socket://" + owner.host + ":" + port,
                    Connector.READ_WRITE, true);
        } catch (Exception ex) {
            error = ex;
        }

        // Skips the notify once the waiter has set cancelled, and closes a connection nobody will take.
        synchronized (lock) {
            if (!cancelled) {
                lock.notify();
            } else if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e) {
                }
                connection = null;
            }
        }
    }
}
