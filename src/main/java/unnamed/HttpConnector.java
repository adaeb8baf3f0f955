package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpConnector extends RequestDispatcher implements Runnable {
    private Object lock = new Object();
    private HttpConnection httpConnection;
    private Exception openError;
    private Thread opener;

    // Synchronized so that concurrent posts (a poll and a command) each get the connection their
    // own opener made; unserialized, one opener's notifyAll woke both and they shared it.
    public final synchronized HttpConnection connect() throws Exception {
        long startTime = System.currentTimeMillis();
        // run blocks on the same lock until wait releases it, so its notifyAll cannot come before
        // the wait.
        synchronized (this.lock) {
            // Each attempt starts clear of the last one's connection and error.
            this.httpConnection = null;
            this.openError = null;
            (this.opener = new Thread(this)).start();

            // Waits again after an early wake, until the opener is done or the time is up.
            long left;
            while (this.opener != null && (left = startTime + 10000L - System.currentTimeMillis()) > 0L) {
                try {
                    this.lock.wait(left);
                } catch (InterruptedException e) {
                }
            }
        }

        // Timeout is judged by elapsed time.
        if (System.currentTimeMillis() - startTime < 10000L) {
            Exception error;
            if ((error = this.openError) != null) {
                throw error;
            } else {
                return this.httpConnection;
            }
        } else {
            // A connection that opens after the timeout is closed and dropped; one still opening
            // is closed by its opener, which is no longer the current one.
            synchronized (this.lock) {
                if (this.httpConnection != null) {
                    try {
                        this.httpConnection.close();
                    } catch (IOException e) {
                    }

                    this.httpConnection = null;
                }
                this.opener = null;
            }

            throw new Exception("Timeout connecting to socket");
        }
    }

    public final void run() {
        HttpConnection connection = null;
        Exception error = null;
        // Opening runs outside the lock, so a caller whose wait timed out can take the lock and go on.
        try {
            // The third argument asks Connector for timeout exceptions.
            connection = (HttpConnection) Connector.open("http://" + this.host + ":" + this.connectPort + "/perl/sm?", Connector.READ_WRITE, true);
            connection.setRequestMethod("POST");
            // The "Connection: close" header asks the server to close the connection after
            // each response.
            connection.setRequestProperty("Connection", "close");
        } catch (Exception e) {
            error = e;
        }

        synchronized (this.lock) {
            if (this.opener == Thread.currentThread()) {
                this.httpConnection = connection;
                this.openError = error;
                this.opener = null;
                this.lock.notifyAll();
            } else if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public final ConnectionThread createTask() {
        return new HttpPostTask(this);
    }
}
