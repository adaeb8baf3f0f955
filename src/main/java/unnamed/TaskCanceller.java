/*
 * Runs on its own thread to stop every task of its owner, holding the owner's task vector lock
 * through both passes so other code synchronizing on that vector waits.
 */
package unnamed;

import java.util.Enumeration;

public final class TaskCanceller extends Thread {
    private final RequestDispatcher owner;

    public TaskCanceller(RequestDispatcher owner) {
        this.owner = owner;
    }

    public final void run() {
        synchronized (this.owner.tasks) {
            // Flag every task as stopped before shutting any of them down
            Enumeration pending;
            // The running flag is cleared in the loop's update step; the body is empty.
            for (pending = this.owner.tasks.elements(); pending.hasMoreElements(); ((ConnectionThread) pending.nextElement()).running = false) {
                ;
            }
            Enumeration tasks = this.owner.tasks.elements();

            while (tasks.hasMoreElements()) {
                ((ConnectionThread) tasks.nextElement()).shutdown();
            }

        }
    }
}
