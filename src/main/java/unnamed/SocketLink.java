package unnamed;

import java.io.IOException;

import javax.microedition.io.SocketConnection;

public final class SocketLink extends BaseConnection {
    private SocketConnection socket;

    public final void open(int port) throws Exception {
        // Blocks for up to 16 seconds.
        this.socket = this.connectWithTimeout(port);
        // DELAY 0 turns off small-packet batching. LINGER 5 lets close wait up to 5 seconds for
        // unsent data.
        this.socket.setSocketOption((byte) 0, 0);
        this.socket.setSocketOption((byte) 1, 5);
        super.input = this.socket.openDataInputStream();
        super.output = this.socket.openDataOutputStream();
    }

    private SocketConnection connectWithTimeout(int port) throws Exception {
        Object signal = new Object();
        SocketOpener opener = null;
        long startTime = System.currentTimeMillis();
        // The opener is made while holding signal, so any notify on signal from it cannot arrive
        // before the wait starts.
        synchronized (signal) {
            opener = new SocketOpener(this, signal, port);

            // Waits again after an early wake, until the opener has a result or the time is up.
            long left;
            while (opener.connection == null && opener.error == null && (left = 16000L - (System.currentTimeMillis() - startTime)) > 0L) {
                try {
                    signal.wait(left);
                } catch (InterruptedException e) {
                }
            }
        }

        // Timeout is judged by elapsed time rather than by whether a notify came.
        if (System.currentTimeMillis() - startTime < 16000L) {
            Exception error;
            if ((error = opener.error) != null) {
                throw error;
            } else {
                return opener.connection;
            }
        } else {
            // Timed out: drop a late connection and tell the opener to give up
            synchronized (opener.lock) {
                if (opener.connection != null) {
                    try {
                        opener.connection.close();
                    } catch (IOException e) {
                    }

                    opener.connection = null;
                }

                opener.cancelled = true;
            }

            throw new IOException("Timeout connecting to socket");
        }
    }

    /**
     * Can be called repeatedly: later calls find socket null and do nothing. Close errors are
     * ignored.
     */
    public final void onClosed() {
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (IOException e) {
            }

            this.socket = null;
        }

    }
}
