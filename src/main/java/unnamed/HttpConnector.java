package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpConnector extends RequestDispatcher implements Runnable {
    private Object lock = new Object();
    private HttpConnection httpConnection;
    private Exception openError;

    // Synchronized so that concurrent posts (a poll and a command) each get the connection their
    // own opener made; unserialized, one opener's notifyAll woke both and they shared it.
    public final synchronized HttpConnection connect() throws Exception {
        long startTime = System.currentTimeMillis();
        // run blocks on the same lock until wait releases it, so its notifyAll cannot come before
        // the wait.
        synchronized (this.lock) {
            (new Thread(this)).start();

            try {
                this.lock.wait(10000L);
            } catch (InterruptedException e) {
            }
        }

        // Timeout is judged by elapsed time, so an interrupted wait counts as a normal wakeup.
        if (System.currentTimeMillis() - startTime < 10000L) {
            Exception error;
            if ((error = this.openError) != null) {
                throw error;
            } else {
                return this.httpConnection;
            }
        } else {
            // A connection that opens after the timeout is closed and dropped.
            if (this.httpConnection != null) {
                try {
                    this.httpConnection.close();
                } catch (IOException e) {
                }

                this.httpConnection = null;
            }

            throw new Exception("Timeout connecting to socket");
        }
    }

    public final void run() {
        synchronized (this.lock) {
            try {
                // pendingCount is used as the port. Mode 3 is READ_WRITE, and true requests
                // timeout exceptions.
                this.httpConnection = (HttpConnection) Connector.open("http://" + this.host + ":" + this.pendingCount + "/perl/sm?", 3, true);
                this.httpConnection.setRequestMethod("POST");
                // The "Connection: close" header asks the server to close the connection after
                // each response.
                this.httpConnection.setRequestProperty("Connection", "close");
            } catch (Exception e) {
                this.openError = e;
            }

            this.lock.notifyAll();
        }
    }

    public final ConnectionThread createTask() {
        return new HttpPostTask(this);
    }
}
