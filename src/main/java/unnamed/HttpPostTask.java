/*
 * Runs one HTTP POST on its own thread. run opens a connection through the factory, writes the
 * request bytes with a matching Content-Length, and requires status 200. It then reads the body
 * and returns it by waking a thread that waits on the request, or through the factory's listener.
 * shutdown can close the connection from another thread under a lock, and the inherited running
 * and waiting flags decide whether a result or error is delivered. close in the finally block runs
 * on every path.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public final class HttpPostTask extends ConnectionThread {
    private final HttpConnector factory;
    private HttpConnection connection;
    /**
     * Guards only the connection field that run publishes and shutdown clears.
     */
    private Object lock;

    public HttpPostTask(final HttpConnector factory) {
        super(factory);
        this.factory = factory;
        this.connection = null;
        this.lock = new Object();
    }

    @Override
    public final void run() {
        try {
            int responseCode = 0;
            int contentLength = 0;
            // Only the hand-over takes the lock that shutdown() takes, so an abort need not wait
            // for the blocking I/O; that goes through a local the abort cannot clear.
            final HttpConnection connection = factory.connect();
            synchronized (this.lock) {
                this.connection = connection;
            }
            // An abort that came while connecting found no connection to close.
            if (!this.running) {
                this.shutdown();
            }
            // The header is set before the body is written or the response is read, while the
            // connection still accepts request properties.
            connection.setRequestProperty("Content-Length", String.valueOf(this.request.toBytes().length));
            this.output = ((OutputConnection) connection).openDataOutputStream();
            this.output.write(this.request.toBytes());
            this.output.flush();
            this.input = ((InputConnection) connection).openDataInputStream();
            responseCode = connection.getResponseCode();
            // getLength returns -1 when the server gives no length, and that value is passed on to
            // readBytes unchanged.
            contentLength = (int) ((ContentConnection) connection).getLength();
            // Any other status, including other 2xx codes, becomes an IOException that the catch
            // below reports as error 998.
            if (responseCode != 200) {
                throw new IOException("HTTP error:" + responseCode);
            }
            final byte[] bytes = readBytes(this.input, contentLength);
            this.request.setResponse(bytes);
            // A sender blocked on the request object is woken instead of calling the listener; the
            // listener hears the result only while running is still set.
            if (this.waiting) {
                synchronized (this.request) {
                    this.request.notifyAll();
                }
            } else if (this.running) {
                this.factory.listener.onMessage(this.request);
            }
        } catch (Exception ex) {
            // Once running is cleared, failures are dropped silently, so an aborted task reports
            // nothing.
            if (this.running) {
                if (this.request == null) {
                    // The request can be null if the failure came before one was submitted; an
                    // empty Request lets the listener still receive an error object.
                    this.request = new Request();
                }
                // A SecurityException also puts the factory into state 3 and uses code 997; every
                // other exception uses 998.
                if (ex instanceof SecurityException) {
                    this.factory.state = 3;
                    this.request.setError(997, ex);
                } else {
                    this.request.setError(998, ex);
                }
                this.factory.listener.onMessage(this.request);
            }
        } finally {
            this.close();
        }
    }

    /**
     * Can be called from another thread or from run itself. Clearing the field under the lock
     * makes a second call find null and do nothing. Errors from close are ignored.
     */
    public final void shutdown() {
        synchronized (this.lock) {
            if (this.connection != null) {
                try {
                    this.connection.close();
                } catch (IOException ex) {
                } finally {
                    this.connection = null;
                }
            }
        }
    }
}
