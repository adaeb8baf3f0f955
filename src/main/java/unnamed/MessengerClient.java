/*
 * Turns UI requests into network tasks that run on a background thread, and hands their outcomes
 * back through polled queues. Each request method puts a Task, a type code with a Vector of
 * arguments, on taskQueue; a TaskWorker takes the tasks in order and calls executeTask, which maps
 * the type to a SnapClient call and updates connectionState and inGame. Results reach
 * completedQueue stamped with their type, tables from queueResults reach resultQueue, and failures
 * reach eventQueue as DescError. Only login and createAccount start a worker. handleEvent sets
 * eventPending, which executeTask checks after its call to decide whether the task succeeded.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class MessengerClient {
    /**
     * connectionState 0 is the only state in which queueResults and executeTask deliver tables to
     * the UI. State 1 halts the worker and drops queued tasks, 3 is set while login or
     * registration runs, and 2 is the initial state, set again after a failed login or after
     * registration. pendingTask holds the type that executeTask is running, or -1.
     */
    public int connectionState, pendingTask;
    public boolean inGame;
    public MainCanvas canvas;
    /**
     * Milliseconds the worker sleeps when it finds taskQueue empty, so a newly queued task can
     * wait up to this long before it starts.
     */
    int pollInterval;
    /**
     * Holds DescError objects from handleEvent and from tasks that threw, read through hasError
     * and takeError.
     */
    private SyncQueue eventQueue;
    /**
     * Replaced by login and createAccount, and null until one of them runs, which is why
     * handleEvent and disconnect check it before queueing.
     */
    TaskWorker worker;
    /**
     * Last game id given to login, setPresence or setAvailable; buildPresence and buildStatus read
     * it when a task runs, not when the task was queued.
     */
    private int gameId;
    /**
     * completedQueue takes the tables that finished tasks return; resultQueue takes the tables
     * given to queueResults.
     */
    private SyncQueue completedQueue, resultQueue;
    /**
     * eventPending is cleared at the start of every task and set by handleEvent, which marks the
     * running task as failed. available is the last value given to setAvailable and feeds
     * buildPresence.
     */
    private boolean eventPending, available;
    /**
     * Counter appended to action-0 sends; it advances after every successful send of any action.
     */
    private int sequence;
    /**
     * Read by each new TaskWorker when it builds its SnapClient, so a change reaches the network
     * only with the next login or createAccount. Type 243 also probes host.
     */
    String host, scheme;
    int port, version;
    /**
     * Every TaskWorker holds this monitor for its whole run, so a new worker blocks until the
     * previous one has left its loop and handed its client to closeClient.
     */
    Object lock;
    /**
     * Filled from UI threads and emptied by the worker; several methods clear it so that their own
     * task runs next.
     */
    SyncQueue taskQueue;

    /**
     * Uses fixed server settings and a pollInterval of 500 ms, and otherwise matches the
     * four-argument constructor.
     */
    public MessengerClient() {
        this.pollInterval = 500;

        this.host = "messenger.example";
        this.port = 80;
        this.scheme = "http";
        this.version = 1;

        this.lock = new Object();
        this.taskQueue = new SyncQueue();
        this.resultQueue = new SyncQueue();
        this.eventQueue = new SyncQueue();
        this.completedQueue = new SyncQueue();

        this.eventPending = false;
        this.pendingTask = -1;
        this.inGame = false;
        this.available = true;
        this.sequence = 0;

        // State 2 leaves the worker alone; only state 1 uses it, and none exists yet.
        this.setConnectionState(2);
    }

    public MessengerClient(String host, int serverPort, String scheme, int serverVersion) {
        this.pollInterval = 500;

        this.host = host;
        this.port = serverPort;
        this.scheme = scheme;
        this.version = serverVersion;

        this.lock = new Object();
        this.taskQueue = new SyncQueue();
        this.resultQueue = new SyncQueue();
        this.eventQueue = new SyncQueue();
        this.completedQueue = new SyncQueue();

        this.eventPending = false;
        this.pendingTask = -1;
        this.inGame = false;
        this.available = true;
        this.sequence = 0;

        this.setConnectionState(2);
    }

    /**
     * Starts a fresh worker and queues the login task. Entries are userName, password and gameId,
     * in the order executeTask reads them for type 2.
     */
    public final void login(String userName, String password, int gameId) {
        this.gameId = gameId;
        // Halted even with an empty queue: a worker left running, as after a failed login, would
        // keep the lock and serve this login with its old client while the new worker waits.
        if (this.worker != null) {
            this.worker.halt();
        }
        // Tasks queued before login would otherwise run on the new client ahead of the login task.
        if (!this.taskQueue.isEmpty()) {
            this.taskQueue.clear();
        }
        // The new worker waits on lock until the halted one ends its current task or sleep and
        // leaves its loop.
        this.worker = new TaskWorker(this);
        this.worker.start();

        Vector v = new Vector();
        v.addElement(userName);
        v.addElement(password);
        v.addElement(new Integer(gameId));

        Task task = new Task(this, 2, v);
        this.taskQueue.enqueue(task);
    }

    /**
     * executeTask sets every state from the worker thread, and the constructors set 2. State 1
     * needs a worker: it stops the loop after the running task and discards everything still
     * queued, so requests made afterwards wait for the next login or createAccount.
     */
    public final void setConnectionState(int state) {
        this.connectionState = state;

        if (state == 1) {
            this.worker.halt();
            this.taskQueue.clear();
        }
    }

    private void queueEvent(DescError error) {
        this.eventQueue.enqueue(error);
    }

    public final boolean hasIncomingMessage() {
        if (this.resultQueue.size() > 0) {
            return true;
        }
        return false;
    }

    public final boolean hasTaskResult() {
        if (this.completedQueue.size() > 0) {
            return true;
        }
        return false;
    }

    public final boolean hasError() {
        if (this.eventQueue.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * What dequeue returns on an empty queue is up to SyncQueue, so test the matching has method
     * first.
     */
    public final Object takeIncomingMessage() {
        return this.resultQueue.dequeue();
    }

    public final Object takeTaskResult() {
        return this.completedQueue.dequeue();
    }

    public final DescError takeError() {
        return (DescError) this.eventQueue.dequeue();
    }

    /**
     * Every element must be a PropertyTable. One whose cast or getInt call throws is skipped and
     * the loop goes on; the rest are queued only while connectionState is 0 and are dropped
     * otherwise.
     */
    public final void queueResults(Vector updates) {
        for (int i = 0; i < updates.size(); i++) {
            try {
                PropertyTable pt = (PropertyTable) updates.elementAt(i);

                // The value is discarded; the call only serves to skip a table whose lookup
                // throws.
                pt.getInt("id");

                if (this.connectionState == 0) {
                    this.resultQueue.enqueue(pt);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Setting eventPending tells a running executeTask not to treat its call as completed. The
     * event records the task in progress, or -1 when none is running.
     */
    public final void handleEvent(int error, String description, int handlerInfo) {
        this.eventPending = true;

        DescError event = new DescError(description, error, handlerInfo, this.pendingTask);

        // handlerInfo 2 replaces every queued task with type 18, which drops the listener and sets
        // state 1 without calling logout. Values 1 and 3 queue a logout through disconnect, and
        // any other value only records the event.
        switch (handlerInfo) {
            case 2:
                if (this.worker != null) {
                    Task t = new Task(this, 18, null);
                    this.taskQueue.clear();
                    this.taskQueue.enqueue(t);
                }
                break;
            case 1:
            case 3:
                disconnect();
                break;
        }
        // Queued after the task change, so by the time hasError is true the follow-up task is
        // already waiting.
        queueEvent(event);
    }

    /**
     * The clear drops pending requests, so logout is the next task after the one running. With no
     * worker nothing is queued.
     */
    public final void disconnect() {
        if (this.worker != null) {
            Task task = new Task(this, 11, null);
            this.taskQueue.clear();
            this.taskQueue.enqueue(task);
        }
    }

    /**
     * Called from the connected end-of-game screen. Task 5 leaves the room (cmd 9) and clears
     * inGame; nothing else queues it.
     */
    public final void leave() {
        Task task = new Task(this, 5, null);
        this.taskQueue.enqueue(task);
    }

    /**
     * Queues the return to the lobby, then a presence update with the current gameId and flag false.
     */
    public final void resetSession() {
        Task task = new Task(this, 12, null);
        this.taskQueue.enqueue(task);

        // Passes the stored gameId back unchanged, so this only queues type 3 with flag false
        // behind type 12.
        setPresence(this.gameId, false);
    }

    public final void sendMessage(String message) {
        sendMessageTo(message, null);
    }

    /**
     * leaveRoom runs on a separate thread directly against the worker's client, outside the task
     * queue, so it does not wait behind queued tasks and leaves inGame as it is.
     */
    public final void cancelMatchRequest() {
        CancelMatchThread dt = new CancelMatchThread(this);
        dt.start();
    }

    /**
     * Action 0: executeTask appends ';' and the sequence counter, so "hi" with sequence 4 goes out
     * as "hi;4".
     */
    public final void sendMessageTo(String message, String username) {
        enqueueSend(message, username, 0);
    }

    /**
     * Action 1 reaches client.sendRoomChat with a null username.
     */
    public final void sendRaw(String query) {
        enqueueSend(query, null, 1);
    }

    /**
     * Action 2 reaches client.sendText with the username first.
     */
    public final void sendRawTo(String query, String username) {
        enqueueSend(query, username, 2);
    }

    /**
     * With question Q and emoticon E the recipient gets "$$CHALLENGE$$Q$E"; the type-8 task then
     * asks for a 2-player match with size 1.
     */
    public final void sendChallenge(String question, String username, String recipient, String emoticon) {
        enqueueSend("$$CHALLENGE$$" + question + "$" + emoticon, recipient, 2);

        queueChallengeMatch("Challenge", 50, question, 2, 1, 1);
    }

    public final void sendGroupChallenge(String question, int users, String[] usernames, String emoticon) {
        // The sender counts toward the player total: question Q, users 2, invitees a and b, local
        // name me and emoticon E give "$$CHALLENGEN$$Q$3$me$a$b$E". usernames needs at least users
        // entries.
        String message = "$$CHALLENGEN$$" + question + "$" + (users + 1) + "$" + this.canvas.userName + "$";
        for (int i = 0; i < users; i++) {
            message = message + usernames[i] + "$";
        }
        message = message + emoticon;

        // Each invitee gets the same text as a separate send, then one type-8 task asks for users
        // + 1 players.
        for (int i = 0; i < users; i++) {
            enqueueSend(message, usernames[i], 2);
        }
        queueChallengeMatch("Challenge", 50, question, users + 1, 1, 1);
    }

    /**
     * Same match request as sendChallenge, but with size 0 and no message.
     */
    public final void acceptChallenge(String question) {
        queueChallengeMatch("Challenge", 50, question, 2, 1, 0);
    }

    /**
     * Like acceptChallenge, but with the player count taken from the caller.
     */
    public final void sendChallengeN(String question, int players) {
        queueChallengeMatch("Challenge", 50, question, players, 1, 0);
    }

    /**
     * Sent with action 2, so it goes through sendText.
     */
    public final void denyChallenge(String username) {
        enqueueSend("$$CHALLENGEDENY$$", username, 2);
    }

    public final void denyChallengeAll(String[] usernames, int users) {
        for (int i = 0; i < users; i++) {
            // Skip the local user's own name
            if (this.canvas.userName == null ? usernames[i] != null : !this.canvas.userName.equals(usernames[i])) {
                enqueueSend("$$CHALLENGEDENY$$", usernames[i], 2);
            }
        }
    }

    /**
     * The action selects the call in executeTask: 0 sends the text with a sequence suffix, 1 goes
     * through client.sendRoomChat, 2 through sendText with the username first, and 3 sends a raw
     * payload. The entry order query, username, action must stay as it is.
     */
    private void enqueueSend(String query, String username, int action) {
        Vector taskData = new Vector();
        taskData.addElement(query);
        taskData.addElement(username);
        taskData.addElement(new Integer(action));

        Task task = new Task(this, 0, taskData);
        this.taskQueue.enqueue(task);
    }

    /**
     * Type 9 passes the two strings to client.sendBuddyRequest in this order.
     */
    public final void sendCommand(String command, String parameters) {
        Vector v = new Vector();
        v.addElement(command);
        v.addElement(parameters);

        Task task = new Task(this, 9, v);
        this.taskQueue.enqueue(task);
    }

    /**
     * Type 16 passes the name to client.removeBuddy.
     */
    public final void sendRemoveBuddy(String name) {
        Vector v = new Vector();
        v.addElement(name);

        Task task = new Task(this, 16, v);
        this.taskQueue.enqueue(task);
    }

    public final void addContact(String name) {
        changeContact(name, true);
    }

    public final void removeContact(String name) {
        changeContact(name, false);
    }

    /**
     * Type 10 calls client.requestQuickMatch with buildPresence(true), built when the task runs,
     * and sets inGame only if no event arrived.
     */
    public final void findMatch(String query, int auxId, int media) {
        Vector v = new Vector();
        v.addElement(query);
        v.addElement(new Integer(auxId));
        v.addElement(new Integer(media));

        Task task = new Task(this, 10, v);
        this.taskQueue.enqueue(task);
    }

    /**
     * Type 15 reads these twelve entries by index, in fetchRankings argument order; null filter
     * strings are passed on as they are.
     */
    public final void requestRankings(int gameId, String statName, int limit, String filter0Key, String filter0Value, String filter1Key, String filter1Value, String filter2Key, String filter2Value, String filter3Key, String filter3Value, String category) {
        Vector v = new Vector();
        v.addElement(new Integer(gameId));
        v.addElement(statName);
        v.addElement(new Integer(limit));
        v.addElement(filter0Key);
        v.addElement(filter0Value);
        v.addElement(filter1Key);
        v.addElement(filter1Value);
        v.addElement(filter2Key);
        v.addElement(filter2Value);
        v.addElement(filter3Key);
        v.addElement(filter3Value);
        v.addElement(category);

        Task task = new Task(this, 15, v);
        this.taskQueue.enqueue(task);
    }

    public final void requestUserRank(int gameId, String statName, String userName, String filter0Key, String filter0Value, String filter1Key, String filter1Value, String filter2Key, String filter2Value, String filter3Key, String filter3Value, String category, boolean detailed) {
        Vector v = new Vector();
        v.addElement(new Integer(gameId));
        v.addElement(statName);
        v.addElement(userName);
        v.addElement(filter0Key);
        v.addElement(filter0Value);
        v.addElement(filter1Key);
        v.addElement(filter1Value);
        v.addElement(filter2Key);
        v.addElement(filter2Value);
        v.addElement(filter3Key);
        v.addElement(filter3Value);
        v.addElement(category);

        // Both types reach fetchUserRank through the 0x400 bit test. The flag survives only
        // as the type stamped on the completed table.
        Task task = new Task(this, detailed ? 1025 : 1024, v);
        this.taskQueue.enqueue(task);
    }

    /**
     * Type 1 passes the nine entries to client.submitStats in this order.
     */
    public final void sendStats(int bitmask, String password, String nickName, String firstName, String lastName, String birthday, String country, String gender, String group) {
        Vector v = new Vector();
        v.addElement(new Integer(bitmask));
        v.addElement(password);
        v.addElement(nickName);
        v.addElement(firstName);
        v.addElement(lastName);
        v.addElement(birthday);
        v.addElement(country);
        v.addElement(gender);
        v.addElement(group);

        Task task = new Task(this, 1, v);
        this.taskQueue.enqueue(task);
    }

    /**
     * buildPresence reads gameId again when the task runs, so a later setPresence or
     * setAvailable call changes what this task sends.
     */
    public final void setPresence(int gameId, boolean firstConnected) {
        this.gameId = gameId;

        Vector v = new Vector();
        // The Boolean becomes the argument of buildPresence in type 3.
        v.addElement(new Boolean(firstConnected));

        Task task = new Task(this, 3, v);
        this.taskQueue.enqueue(task);
    }

    public final void setAvailable(int gameId, boolean available) {
        this.gameId = gameId;
        // The field changes at once, so buildPresence calls made by tasks already queued see the
        // new value; type 13 itself uses the Boolean stored in the task.
        this.available = available;

        Vector v = new Vector();
        v.addElement(new Boolean(available));

        Task task = new Task(this, 13, v);
        this.taskQueue.enqueue(task);
    }

    /**
     * The fourth field is 1 only when flag is set and available is false; the fifth is the flag
     * itself. With gameId 7, flag true and unavailable give "A=v|B=1.0,0,7,1,1". Flag false
     * always gives "A=v|B=1.0,0,7,0,0".
     */
    private String buildPresence(boolean flag) {
        boolean shownAvailable = true;
        if (flag && !this.available) {
            shownAvailable = false;
        }
        return "A=v|B=1.0,0," + this.gameId + "," + ((shownAvailable ? 0 : 1)) + "," + ((flag ? 1 : 0));
    }

    /**
     * With gameId 7, isAvailable true and inGame false give "A=v|B=1.0,0,7,0,0". isAvailable
     * false puts 1 in the fourth field.
     */
    private String buildStatus(boolean isAvailable) {
        return "A=v|B=1.0,0," + this.gameId + "," + ((isAvailable ? 0 : 1)) + "," + ((this.inGame ? 1 : 0));
    }

    /**
     * Type 14 passes the string to client.joinRoom.
     */
    public final void joinGameRoom(String description) {
        Vector v = new Vector();
        v.addElement(description);

        Task task = new Task(this, 14, v);
        this.taskQueue.enqueue(task);
    }

    /**
     * Type 4 places message, user1, user2 and auxId at the first, third, fifth and eighth
     * arguments of client.requestSortStart.
     */
    public final void findMatchWithMode(String message, int user1, int user2, int auxId) {
        Vector v = new Vector();
        v.addElement(message);
        v.addElement(new Integer(user1));
        v.addElement(new Integer(user2));
        v.addElement(new Integer(auxId));

        Task task = new Task(this, 4, v);
        this.taskQueue.enqueue(task);
    }

    /**
     * Runs on the worker thread, one task at a time. It records the type in pendingTask, clears
     * eventPending, dispatches on the type and turns any exception into a DescError with error -1.
     * A result is stamped and queued only if no event arrived during the call and connectionState
     * is 0.
     */
    final void executeTask(SnapClient client, int taskType, Vector data) {
        PropertyTable update = null;
        String query = null;
        // Stays 0 except in login, where 2 goes into the DescError slot that handleEvent fills
        // with handlerInfo.
        int state = 0;

        this.pendingTask = taskType;
        try {
            // Cleared per task so that an event from an earlier task does not mark this one as
            // failed.
            this.eventPending = false;
            if (taskType == 0) {
                query = (String) data.elementAt(0);
                String username = (String) data.elementAt(1);
                int action = ((Integer) data.elementAt(2)).intValue();
                // Up to three attempts before the failure is reported
                int attempts = 3;
                boolean sendSuccess = false;

                // Used unchanged by action 3; action 0 rebuilds it with the sequence suffix.
                byte[] rawBytes = query.getBytes();

                while (!sendSuccess) {
                    // attempts goes 2, 1, 0 over three tries; a failure with 0 left rethrows to
                    // the outer catch, which reports it.
                    --attempts;
                    try {
                        if (action == 0) {
                            System.currentTimeMillis();

                            // Rebuilt on every try from the original text, and sequence advances
                            // only after success, so retries carry the same number.
                            query = (String) data.elementAt(0) + ";" + this.sequence;

                            rawBytes = query.getBytes();

                            if (username == null) {
                                update = client.sendBinary(rawBytes);
                            } else {
                                update = client.sendBinaryWithType(rawBytes, username);
                            }
                        } else if (action == 1) {
                            update = client.sendRoomChat(query, username, 1);
                        } else if (action == 2) {
                            update = client.sendText(username, query);
                        } else if (action == 3) {
                            update = client.sendBinaryPayload(rawBytes);
                        }
                        // An action outside 0 to 3 sends nothing yet still counts as success,
                        // which leaves update null.
                        sendSuccess = true;
                        ++this.sequence;
                    } catch (Exception e) {
                        if (attempts <= 0) {
                            throw e;
                        }
                    }
                }
            } else if (taskType == 1) {
                update = client.submitStats(((Integer) data.elementAt(0)).intValue(), (String) data.elementAt(1), (String) data.elementAt(2), (String) data.elementAt(3), (String) data.elementAt(4), (String) data.elementAt(5), (String) data.elementAt(6), (String) data.elementAt(7), (String) data.elementAt(8));
            } else if (taskType == 2) {
                state = 2;
                String userName = (String) data.elementAt(0);
                String password = (String) data.elementAt(1);
                int gameId = ((Integer) data.elementAt(2)).intValue();

                // State 3 holds during the login call; the outcome below moves it to 2 or 0.
                this.setConnectionState(3);
                client.addListener(this);

                update = client.login(userName, password, gameId, buildPresence(false));

                // An event during login means it failed: state 2 and, since eventPending is set,
                // no completion. Otherwise state 0, which also lets the login result itself reach
                // completedQueue.
                if (this.eventPending) {
                    this.setConnectionState(2);
                } else {
                    this.setConnectionState(0);
                }
            } else if (taskType == 3) {
                boolean flag = ((Boolean) data.elementAt(0)).booleanValue();

                System.out.println("sending a set presence: " + buildPresence(flag));

                update = client.setPresence(1, buildPresence(flag));
            } else if (taskType == 13) {
                // Uses the Boolean stored in the task, not the available field.
                update = client.setPresence(1, buildStatus(((Boolean) data.elementAt(0)).booleanValue()));
            } else if (taskType == 4) {
                // The presence string is built with flag true, so its fourth field follows
                // available.
                update = client.requestSortStart((String) data.elementAt(0), "", ((Integer) data.elementAt(1)).intValue(), 0, ((Integer) data.elementAt(2)).intValue(), 0, 0, ((Integer) data.elementAt(3)).intValue(), buildPresence(true), 0);

                // inGame is set only when no event arrived during the call.
                if (!this.eventPending) {
                    this.inGame = true;
                }
            } else if (taskType == 5) {
                // Its return is not used; an empty table lets the UI still receive a completion
                // stamped 5.
                client.leaveRoom();

                update = new PropertyTable();
                this.inGame = false;
            } else if (taskType == 6) {
                update = client.fetchStatus();
            } else if (taskType == 7) {
                String username = (String) data.elementAt(0);
                boolean addUser = ((Boolean) data.elementAt(1)).booleanValue();
                if (addUser) {
                    update = client.acceptBuddyRequest(username);
                } else {
                    update = client.declineBuddyRequest(username);
                }
            } else if (taskType == 8) {
                update = client.requestChallengeMatch((String) data.elementAt(0), "", ((Integer) data.elementAt(1)).intValue(), 0, (String) data.elementAt(2), "", ((Integer) data.elementAt(3)).intValue(), 0, 0, ((Integer) data.elementAt(4)).intValue(), ((Integer) data.elementAt(5)).intValue(), 30, buildPresence(true), 0);

                if (!this.eventPending) {
                    this.inGame = true;
                }
            } else if (taskType == 9) {
                update = client.sendBuddyRequest((String) data.elementAt(0), (String) data.elementAt(1));
            } else if (taskType == 10) {
                update = client.requestQuickMatch((String) data.elementAt(0), "", ((Integer) data.elementAt(1)).intValue(), 0, ((Integer) data.elementAt(2)).intValue(), 0, 0, 30, buildPresence(true), 0);

                if (!this.eventPending) {
                    this.inGame = true;
                }
            } else if (taskType == 243) {
                // The value is unused, but the call fails the task if data is null or empty.
                data.elementAt(0);

                // Reports only to the console; update stays null, so no completion follows.
                boolean httpConnect = this.isReachable(this.host);
                System.out.println("in executeTask, TASK_ECHO, connected: " + httpConnect);
            } else if (taskType == 11) {
                // The finally block forces state 1 and inGame false even when logout throws.
                // State 1 halts this worker, so its loop ends after this task.
                try {
                    client.removeListener(this);

                    update = client.logout();
                } catch (Exception ignored) {
                } finally {
                    this.setConnectionState(1);
                    this.inGame = false;
                }
            } else if (taskType == 18) {
                // Unlike type 11 there is no logout call, and update stays null, so no completion
                // is queued.
                try {
                    client.removeListener(this);
                } catch (Exception ignored) {
                }
                this.setConnectionState(1);
                this.inGame = false;
            } else if (taskType == 12) {
                update = client.returnToLobby();

                this.inGame = false;
            } else if ((taskType & 0x400) == 1024) {
                update = client.fetchUserRank(((Integer) data.elementAt(0)).intValue(), (String) data.elementAt(1), (String) data.elementAt(2), (String) data.elementAt(3), (String) data.elementAt(4), (String) data.elementAt(5), (String) data.elementAt(6), (String) data.elementAt(7), (String) data.elementAt(8), (String) data.elementAt(9), (String) data.elementAt(10), (String) data.elementAt(11));
            } else if (taskType == 14) {
                update = client.joinRoom((String) data.elementAt(0));
            } else if (taskType == 15) {
                update = client.fetchRankings(((Integer) data.elementAt(0)).intValue(), (String) data.elementAt(1), ((Integer) data.elementAt(2)).intValue(), (String) data.elementAt(3), (String) data.elementAt(4), (String) data.elementAt(5), (String) data.elementAt(6), (String) data.elementAt(7), (String) data.elementAt(8), (String) data.elementAt(9), (String) data.elementAt(10), (String) data.elementAt(11));
            } else if (taskType == 16) {
                update = client.removeBuddy((String) data.elementAt(0));
            } else if (taskType == 242) {
                // State 3 holds while the account is created; after finishRegistration this branch
                // sets 2 again.
                this.setConnectionState(3);
                String username = (String) data.elementAt(0);
                String password = (String) data.elementAt(1);
                String ip = null;
                String gender = null;
                String email = (String) data.elementAt(2);
                String birthDate = (String) data.elementAt(3);
                String country = null;
                String lang = null;
                System.out.println("-----------------------------");
                System.out.println("this should be the same");
                System.out.println("-----------------------------");
                System.out.println("Creating new account");
                System.out.println(" username: " + username);
                System.out.println(" password: ********");
                System.out.println(" email:    " + email);
                System.out.println(" birthday: " + birthDate);
                System.out.println("-----------------------------");
                client.addListener(this);

                if ((MainCanvas.operatorId == null) || (MainCanvas.operatorId.length() < 5) || (MainCanvas.operatorId.length() > 6)) {
                    update = client.registerAccount(username, password, ip, gender, email, birthDate, country, lang, MainCanvas.operatorId);

                } else {
                    try {
                        Integer.parseInt(MainCanvas.operatorId);
                        update = client.registerAccount(username, password, ip, gender, email, birthDate, country, lang, MainCanvas.operatorId);
                    } catch (Exception e) {
                        update = client.registerAccount(username, password, ip, gender, email, birthDate, country, lang, MainCanvas.operatorId);
                    }

                }
                // finishRegistration may log in, which replaces this.worker; halt the worker
                // running this task, not the new one.
                TaskWorker registering = this.worker;
                this.canvas.registrationScreen.finishRegistration();
                registering.halt();
                this.setConnectionState(2);
            }
        } catch (Exception e) {
            // The message carries the task type and the exception text; error is -1 and the third
            // field is state.
            queueEvent(new DescError("executeTask(type=" + taskType + ") Failed: " + e, -1, state, taskType));
        }

        // Cleared before queueing, so an event arriving from here on records -1.
        this.pendingTask = -1;

        // A task that threw, or one without a result (18, 243), has no completion.
        if (!this.eventPending && update != null) {
            // The type is stored under "zalmelorTask" so a reader of takeTaskResult can tell which
            // request finished, including 1024 from 1025.
            update.put("zalmelorTask", new Integer(taskType));

            // Results that finish outside state 0 are dropped; a successful login is not affected
            // because it has already set 0.
            if (this.connectionState == 0) {
                this.completedQueue.enqueue(update);
            }
        }
    }

    /**
     * Fields feed type 8 in this order: type, maxDiff, question, players, userType, size.
     * executeTask passes them on to client.requestChallengeMatch.
     */
    private void queueChallengeMatch(String type, int maxDiff, String question, int players, int userType, int size) {
        Vector v = new Vector();
        v.addElement(type);
        v.addElement(new Integer(maxDiff));
        v.addElement(question);
        v.addElement(new Integer(players));
        v.addElement(new Integer(userType));
        v.addElement(new Integer(size));

        // Every caller here passes type "Challenge" and maxDiff 50.
        Task task = new Task(this, 8, v);
        this.taskQueue.enqueue(task);
    }

    /**
     * Type 7 uses the flag to choose acceptBuddyRequest when true and declineBuddyRequest when false.
     */
    private void changeContact(String screenName, boolean add) {
        Vector v = new Vector();
        v.addElement(screenName);
        v.addElement(new Boolean(add));

        Task task = new Task(this, 7, v);
        this.taskQueue.enqueue(task);
    }

    /**
     * Starts its own worker, which type 242 halts again on a normal return. Entries are read by
     * index in executeTask.
     */
    public final void createAccount(String username, String password, String email, String birthDate, String v1, String v2, String v3, String v4) {
        // As in login: a worker still running would otherwise keep the lock.
        if (this.worker != null) {
            this.worker.halt();
        }
        this.worker = new TaskWorker(this);
        this.worker.start();
        Vector v = new Vector();
        v.addElement(username);
        v.addElement(password);
        v.addElement(email);
        v.addElement(birthDate);
        v.addElement(v1);
        v.addElement(v2);
        v.addElement(v3);
        v.addElement(v4);

        // The worker takes this task only after any previous worker has released lock.
        Task task = new Task(this, 242, v);
        this.taskQueue.enqueue(task);
    }

    public final boolean isReachable(String url) {
        HttpConnection conn = null;
        try {
            if (!url.startsWith("http://")) {
                url = "http://" + url;
            }
            conn = (HttpConnection) Connector.open(url);
            conn.setRequestProperty("Connection", "close");

            int resp = conn.getResponseCode();
            conn.close();
            if (resp < 500) {
                return true;
            }
            return false;
        } catch (Exception ex) {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception ce) {
                }

            }
        }
        return false;
    }

    // Closes the given client on a separate thread
    public final void closeClient(SnapClient client) {
        ShutdownThread thread = new ShutdownThread(this);
        // Set before start, so the new thread sees it when run begins.
        thread.client = client;
        thread.start();
    }
}
