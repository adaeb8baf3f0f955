/*
 * Sends each request on a new thread from createTask and keeps the threads in tasks. close hands
 * the dispatcher to a TaskCanceller thread, and enqueue accepts every request without storing it.
 */
package unnamed;

import java.util.Vector;

public abstract class RequestDispatcher extends Transport {
    public int connectPort;
    public Vector tasks;

    public RequestDispatcher() {
        this.tasks = new Vector(3);
    }

    public final boolean enqueue(final Request request) {
        return true;
    }

    public final void close() {
        new TaskCanceller(this).start();
    }

    public abstract ConnectionThread createTask();

    public final void send(final Request request) {
        // Creating, recording and starting the task happen together for any code that also locks
        // tasks.
        synchronized (this.tasks) {
            final ConnectionThread task = this.createTask();
            this.tasks.addElement(task);
            task.submit(request, false);
            task.start();
        }
    }
}
