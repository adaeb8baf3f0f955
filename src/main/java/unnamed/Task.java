package unnamed;

import java.util.Vector;

public final class Task {
    private final MessengerClient owner;
    private int type;
    private Vector args;

    public Task(MessengerClient messenger, int taskId, Vector taskArgs) {
        this.owner = messenger;
        this.type = taskId;
        this.args = taskArgs;
    }

    /**
     * Called on the worker thread. args must have the layout executeTask reads for this type.
     */
    public final void execute(SnapClient client) {
        owner.executeTask(client, this.type, this.args);
    }
}
