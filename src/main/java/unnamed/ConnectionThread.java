package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Worker that services one Request at a time for a RequestDispatcher.
 */
public abstract class ConnectionThread extends Thread {

    /**
     * True while a request is being serviced.
     */
    public volatile boolean running;

    /**
     * Current request to service.
     */
    public Request request;

    public boolean waiting;

    /**
     * Output stream.
     */
    public DataOutputStream output;

    /**
     * Input stream.
     */
    public DataInputStream input;

    /**
     * Manager that controls request.
     */
    private final RequestDispatcher owner;

    /**
     *
     * @param listener The request manager that maintains the pool.
     */
    public ConnectionThread(final RequestDispatcher listener) {
        this.owner = listener;
        request = null;
        waiting = false;
        output = null;
        input = null;
    }

    /**
     * Assigns a request to this thread.
     *
     * @param request Request to service.
     * @param waiting Waiting flag.
     */
    public final void submit(final Request request,
            final boolean waiting) {
        // A port of -1 selects 80.
        owner.connectPort = owner.port == -1 ? 80 : owner.port;
        running = true;
        this.request = request;
        this.waiting = waiting;
    }

    public abstract void shutdown();

    /**
     * With length > 0, reads until length bytes arrive or the stream ends. Otherwise reads to end
     * of stream. Either result passes through Transport.stripSettings.
     */
    public static final byte[] readBytes(final DataInputStream input,
            final int length) throws Exception {
        int i = 0, bytesRead = 0;

        byte[] buffer = null;

        // Content-length was indicated in the request/response.
        if (length > 0) {
            buffer = new byte[length];
            while (i < length && bytesRead != -1) {
                i += (bytesRead = input.read(buffer, i, length - i));
            }

            // No Content-Length, read until stream is empty.
        } else {
            final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            while ((bytesRead = input.read()) != -1) {
                byteStream.write(bytesRead);
            }
            buffer = byteStream.toByteArray();
        }

        return Transport.stripSettings(buffer);
    }

    public final void close() {

        // Set idle state.
        running = false;
        // Leaves the owner's task list before the streams are released. Close errors are ignored.
        owner.tasks.removeElement(this);

        // Dispose of any resources
        if (input != null) {
            try {
                input.close();
            } catch (final IOException e) {
            } finally {
                input = null;
            }
        }
        if (output != null) {
            try {
                output.close();
            } catch (final IOException e) {
            } finally {
                output = null;
            }
        }

        // Runs after both streams are set to null, so shutdown cannot use the previous request's
        // streams here.
        this.shutdown();
    }

}
