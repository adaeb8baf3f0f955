/*
 * Runs a blocking request/response client: most public calls build a QueryParams command, wrap it
 * in a Request, pass it to the RetryTask transport and wait on the shared responses vector until
 * another thread adds that same Request. Error codes from each reply are sorted into a status and
 * sent to the registered MessengerClient listeners. A worker thread, started by the first
 * addListener, polls with command 3 while a session id exists and a listener is registered, hands
 * callback batches to the listeners, and paces itself by the last error code. Session ids stored
 * by login are reused by later calls, and fatal codes and logout clear them. close stops the poll
 * loop and tears down transport state.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Runnable supplies the poll loop for the worker thread, and MessageListener supplies onMessage
 * for incoming requests.
 */
public final class SnapClient
        implements Runnable, MessageListener {

    /**
     * Set by reset just before its command 0 is sent, so sendAndWait returns an empty table for
     * that reply, without parsing or reporting it, and then clears the flag.
     */
    private boolean closing;

    /**
     * Each request is added here before it is submitted, so it is already registered when the
     * transport answers; reset and close empty it.
     */
    public final Vector pendingRequests = new Vector();

    /**
     * sendAndWait waits on this vector's monitor until its own Request is present, then removes
     * it, so whoever adds a Request must notify on this monitor.
     */
    public final Vector responses = new Vector();

    /**
     * Codes reported to listeners with status 1, unless a later range check in notifyListeners
     * overrides it.
     */
    private static final int[] retryableCodes = {700, 800, 801, 802, 803, 810, 811, 820, 825, 900, 901, 902, 903, 950, 951, 952, 953, 954, 961};

    /**
     * Codes reported with status 2; a match also clears both session ids, which idles the poll
     * loop and leaves later calls with a null session.
     */
    private static final int[] fatalCodes = {702, 703, 706, 707, 714, 732, 733, 734, 739, 740, 741, 758, 770, 771, 772};

    /**
     * Holds MessengerClient instances; every add, remove and iteration is done under this vector's
     * own monitor.
     */
    public final Vector listeners = new Vector();

    /**
     * Set by login; used by the status, text, presence, buddy, ranking, stats and leave calls, and
     * by polling when there is no snapSessionId.
     */
    private String impsSessionId;

    /**
     * Set by login; used by the match, lobby, room, binary and buddy-request calls, and preferred
     * by polling.
     */
    private String snapSessionId;

    private int sku;

    /**
     * The last non-200 code passed to notifyListeners, or -1 for none; the poll loop reads and
     * resets it through takeLastErrorCode to choose its delay.
     */
    private int lastErrorCode;

    /**
     * reset sets pollType, pollInterval and pollCursor to 1, -1 and -1, and every poll sends their
     * current values.
     */
    private int pollType;

    /**
     * Seconds; -1 makes the 755 back-off in run use 20000 ms instead of pollInterval * 1000.
     */
    public int pollInterval;

    private int pollCursor;

    /**
     * Time of the last 989 report that reached listeners; any 989 within 10 s of it is dropped.
     */
    private long lastTimeoutWarning = 0L;

    private Thread worker;

    /**
     * Keeps polls one at a time; polls are not synchronized on the client, so they can run beside
     * public calls.
     */
    private final Object callLock = new Object();

    private final Object leaveLock = new Object();

    /**
     * volatile because the worker thread reads it while close and addListener write it from other
     * threads.
     */
    private volatile boolean running;

    private RetryTask transport = null;

    /**
     * A value from 0 to 15, stamped as keyIndex on every request and passed to parseResponse to
     * decode replies.
     */
    private int nonce;

    static {
        String[] schemes = new String[]{"http", "tcp"};
    }

    /**
     * Clears the session and poll state, creates the transport only if none exists, then sends
     * command 0 with closing set so its reply is discarded.
     */
    private void reset(int version) {
        // The mask keeps the low four bits: for example nextInt() of -7 (0xFFFFFFF9) gives 9.
        this.nonce = (new Random(System.currentTimeMillis())).nextInt() & 0xF;
        this.sku = version;
        this.pollType = 1;
        this.pollInterval = -1;
        this.pollCursor = -1;
        this.running = false;
        this.lastErrorCode = -1;
        this.pendingRequests.removeAllElements();
        this.responses.removeAllElements();
        if (this.transport == null)
            this.transport = new RetryTask(this);
        // This must come before execute, because sendAndWait checks it when the command 0 reply
        // arrives.
        this.closing = true;
        execute(new QueryParams(0));
    }

    /**
     * Stores the default host and SKU only if they are absent, then parses the stored SKU; a
     * non-integer SKU throws NumberFormatException.
     */
    public SnapClient()
            throws NumberFormatException {
        SettingsStore settings = SettingsStore.getInstance();
        settings.putIfAbsent("SNAP-Mobile-Host", "localhost");
        settings.putIfAbsent("SNAP-Mobile-SKU", "-1");
        reset(Integer.parseInt(settings.get("SNAP-Mobile-SKU")));
    }

    /**
     * Overwrites the stored host, SKU, port and protocol every time, then resets with the given
     * version.
     */
    public SnapClient(String host, int port, String protocol, int version, boolean configHttps) {
        SettingsStore settings = SettingsStore.getInstance();
        settings.put("SNAP-Mobile-Host", host);
        settings.put("SNAP-Mobile-SKU", String.valueOf(version));
        settings.put("SNAP-Mobile-Port", String.valueOf(port));
        settings.put("SNAP-Mobile-Protocol", protocol);
        reset(version);
    }

    /**
     * A listener already present is not added twice. The worker starts only when none is running
     * and none exists; close does not clear worker, so after close this starts no new thread.
     */
    public final void addListener(MessengerClient l) {
        synchronized (this.listeners) {
            if (!this.listeners.contains(l))
                this.listeners.addElement(l);
            if (!this.running && this.worker == null) {
                this.running = true;
                this.worker = new Thread(this);
                this.worker.start();
                Thread.yield();
            }
        }
    }

    public final void removeListener(MessengerClient l) {
        synchronized (this.listeners) {
            this.listeners.removeElement(l);
        }
    }

    /**
     * Synchronized read-and-clear, so each recorded code drives at most one back-off decision in
     * run.
     */
    private synchronized int takeLastErrorCode() {
        int saved = this.lastErrorCode;

        this.lastErrorCode = -1;

        return saved;
    }

    /**
     * Later checks overwrite earlier ones: 800 gives status 1, 702 gives 2 and clears the
     * sessions, 404 gives 3, 985 gives 4, and 990 or 980 stay 0. A code of 200 returns before
     * lastErrorCode is touched.
     */
    private void notifyListeners(int errorCode, String errorMessage) {
        if (errorCode == 200)
            return;

        // Recorded before the 989 throttle, so a dropped 989 still reaches the poll loop's
        // back-off.
        this.lastErrorCode = errorCode;

        int errorStatus = 0;

        int i;
        for (i = 0; i < retryableCodes.length; i++) {
            if (errorCode == retryableCodes[i]) {
                errorStatus = 1;
                break;
            }
        }

        for (i = 0; i < fatalCodes.length; i++) {
            if (errorCode == fatalCodes[i]) {
                errorStatus = 2;

                this.impsSessionId = null;
                this.snapSessionId = null;
                break;
            }
        }


        // Replaces any status from the tables: 300 to 599 and anything above 990 become 3.
        if ((errorCode >= 300 && errorCode < 600) || errorCode > 990)
            errorStatus = 3;

        // For 981 to 989 the status is 4. For 989: a report at t=0 goes out, one at t=4000 ms
        // returns here unseen, and one at t=12000 ms goes out.
        if (errorCode > 980 && errorCode < 990) {
            if (errorCode == 989) {
                long now = System.currentTimeMillis();
                if (now - this.lastTimeoutWarning < 10000L)
                    return;
                this.lastTimeoutWarning = now;
            }

            errorStatus = 4;
        }

        // handleEvent runs on the calling thread while the listeners monitor is held, so other
        // threads that add or remove listeners wait until every listener has returned.
        synchronized (this.listeners) {
            for (i = 0; i < this.listeners.size(); i++)
                ((MessengerClient) this.listeners.elementAt(i)).handleEvent(errorCode, errorMessage, errorStatus);
        }
    }

    /**
     * Any exception from sendAndWait, including a null parsed reply that fails at the errorCode
     * lookup, is reported as 998 and yields the initial empty table, so callers never get null.
     */
    private PropertyTable execute(QueryParams qp) {
        qp.keyIndex = this.nonce;

        PropertyTable response = new PropertyTable();

        try {
            response = sendAndWait(qp);
        } catch (Exception e) {
            notifyListeners(998, "NetworkInterruptedError");
        }

        return response;
    }

    private PropertyTable sendAndWait(QueryParams qp)
            throws Exception {
        PropertyTable response = new PropertyTable();


        // Requests without a session, such as those from registerAccount and reset, are keyed by
        // this client.
        Object key = (qp.session == null) ? this : qp.session;


        Request request = new Request(key, qp.buildQuery()
                .getBytes("UTF-8"));


        // ready is false only when the command has flags (not -1) and bit 0x800 is set: flags
        // 0x800 give false, and flags -1 give true.
        request.ready = !((QueryParams.lookupFlags(qp.commandId) != -1L) && (
                (
                        QueryParams.lookupFlags(qp.commandId) & 0x800L) != 0L));


        // cacheable is true when the command has no flags or bit 0x400 is clear: flags 0x400 give
        // false.
        request.cacheable = (QueryParams.lookupFlags(qp.commandId) == -1L) || ((
                QueryParams.lookupFlags(qp.commandId) & 0x400L) == 0L);

        synchronized (this.pendingRequests) {
            this.pendingRequests.addElement(request);
        }

        // Once submitted, this thread can only continue when the same Request object is added to
        // responses.
        this.transport.submit(request);

        // block until the transport hands this request back as answered
        synchronized (this.responses) {
            // The loop re-checks after each wakeup because notifications for other requests also
            // wake this thread; there is no timeout.
            while (!this.responses.contains(request))
                this.responses.wait();

            this.responses.removeElement(request);
        }

        if (this.closing && qp.commandId == 0) {
            this.closing = false;
            return response;
        }

        // A transport error becomes a table with errorCode and errorMessage; the message is the
        // exception's class name and message when one was kept, or the fixed default.
        if (request.errorCode != 0) {
            response.put("errorCode", new Integer(request.errorCode));

            String errorMessage = "NetworkInterruptedError";

            Throwable t = request.error;
            if (t != null)
                errorMessage = t.getClass().getName() + " " + t.getMessage();

            response.put("errorMessage", errorMessage);
        } else {
            String data = new String(request.response, "UTF-8");

            response = ProtocolMessages.parseResponse(qp.commandId, this.nonce, data);
        }

        if (response != null) {
            Integer errorCodeValue = (Integer) response.get("errorCode");
            boolean noServerError = ((errorCodeValue == null ||

                    (errorCodeValue != null &&
                            (errorCodeValue.intValue() < 300 || errorCodeValue.intValue() >= 600) &&

                            errorCodeValue.intValue() <= 980)));

            if (noServerError)
                System.currentTimeMillis();
        }


        // Any errorCode, whether from the transport or the parsed reply, goes to notifyListeners,
        // which ignores 200.
        Integer errorCode = (Integer) response.get("errorCode");

        String errorMessage = (String) response.get("errorMessage");

        if (errorMessage == null)
            errorMessage = "";

        if (errorCode != null)
            notifyListeners(errorCode.intValue(), errorMessage);

        return response;
    }

    /**
     * Sends no email, alias, age range, country or autologin; image is -1, buddies are subscribed,
     * language is 0 and brand is the default.
     */
    public final synchronized PropertyTable login(String id, String password, int gameId, String presence) {
        return loginWithDetails(id, password, null, null, gameId, null, null, -1, 1, presence, 0, false, null);
    }

    /**
     * Sends command 1 and then replaces both session ids with whatever the result holds under
     * those keys; the poll loop and later calls use these ids.
     */
    public final synchronized PropertyTable loginWithDetails(String id, String password, String email, String alias, int gameId, String ageRange, String country, int image, int subscribeToBuddies, String presence, int language, boolean autoLogin, String brand) {
        QueryParams qp = new QueryParams(1);


        qp.version = "1.4.4";
        qp.setParam(1, id);
        qp.setParam(2, password);
        qp.setParam(3, email);

        qp.setParam(4, alias);
        qp.setIntParam(5, gameId);

        String ar = null;
        if (ageRange != null)
            ar = new StringBuffer().append(",").append(ageRange).toString();
        qp.setParam(6, ar);

        qp.setParam(7, country);
        qp.setIntParam(8, image);


        // Only the value 1 sends this field; with any other value the field is left out and
        // buddyList is removed from the result below.
        if (subscribeToBuddies == 1)
            qp.setIntParam(9, 1);

        setVersionedField(qp, 10, presence);

        qp.setIntParam(11, language);


        if (autoLogin)
            qp.setIntParam(12, 1);

        if (brand == null)
            brand = "en_US";
        qp.setParam(13, brand);
        qp.setIntParam(14, this.sku);

        PropertyTable result = execute(qp);

        if (subscribeToBuddies != 1)
            result.remove("buddyList");

        result.getString("webSessionID");

        this.impsSessionId = result.getString("impsSessionID");
        this.snapSessionId = result.getString("snapSessionID");

        return result;
    }

    /**
     * The finally block clears both sessions and calls close even though execute does not throw,
     * so after logout the poll worker ends for good.
     */
    public final synchronized PropertyTable logout() {
        QueryParams qp = newRequest(2, this.snapSessionId);
        try {
            return execute(qp);
        } finally {
            this.impsSessionId = null;
            this.snapSessionId = null;
            close();
        }
    }

    /**
     * Unlike execute, exceptions go up to run, which maps IOException to 989 and others to 988.
     * keyIndex is set here because this path bypasses execute.
     */
    private PropertyTable fetchEvents(int pollType, int pollInterval, int pollCursor)
            throws Exception {
        synchronized (this.callLock) {
            String sessionId = (this.snapSessionId != null) ? this.snapSessionId : this.impsSessionId;


            QueryParams qp = newRequest(3, sessionId);
            qp.keyIndex = this.nonce;

            qp.setIntParam(1, pollType);
            qp.setIntParam(2, pollInterval);
            qp.setIntParam(3, pollCursor);
            return sendAndWait(qp);
        }
    }

    public final synchronized PropertyTable requestChallengeMatch(String matchMode, String presenceText, int maxDiff, int availability, String challengerId, String additionalText, int players, int purchaseLevel, int accessLevel, int userType, int size, int noCharge, String presence, int historyDepth) {
        // Sends command 5 with the snap session.
        QueryParams qp = newRequest(5, this.snapSessionId);

        qp.setParam(1, matchMode);
        qp.setParam(2, presenceText);
        qp.setIntParam(3, maxDiff);

        qp.setIntParam(4, availability);

        qp.setParam(5, challengerId);
        qp.setParam(6, additionalText);
        qp.setIntParam(7, players);

        qp.setIntParam(8, purchaseLevel);
        qp.setIntParam(9, accessLevel);
        qp.setIntParam(10, userType);


        // size is sent only when userType is 1.
        if (userType == 1)
            qp.setIntParam(11, size);


        qp.setIntParam(12, noCharge);

        setVersionedField(qp, 13, presence);

        qp.setIntParam(14, historyDepth);

        return execute(qp);
    }

    /**
     * Builds a command carrying the given session, which sendAndWait uses as the request key when
     * it is non-null.
     */
    private static QueryParams newRequest(int commandId, String session) {
        QueryParams qp = new QueryParams(commandId);
        qp.session = session;
        return qp;
    }

    /**
     * Sends a fixed version prefix and a comma before the value; null is sent as the prefix and
     * comma alone.
     */
    private static void setVersionedField(QueryParams qp, int index, String value) {
        if (value == null)
            value = "";

        qp.setParam(index, new StringBuffer().append("SM2.0.1,").append(value).toString());
    }

    /**
     * Sends command 6 with the snap session; presence goes through setVersionedField at index 9.
     */
    public final synchronized PropertyTable requestQuickMatch(String matchMode, String formattedName, int gender, int languageMask, int matchType, int ageRestrictionMask, int maritalStatus, int schoolLevel, String presence, int benefitsMask) {
        QueryParams qp = newRequest(6, this.snapSessionId);

        qp.setParam(1, matchMode);
        qp.setParam(2, formattedName);
        qp.setIntParam(3, gender);
        qp.setIntParam(4, languageMask);
        qp.setIntParam(5, matchType);
        qp.setIntParam(6, ageRestrictionMask);
        qp.setIntParam(7, maritalStatus);
        qp.setIntParam(8, schoolLevel);

        setVersionedField(qp, 9, presence);

        qp.setIntParam(10, benefitsMask);

        return execute(qp);
    }

    public final synchronized PropertyTable returnToLobby() {
        return execute(newRequest(7, this.snapSessionId));
    }

    /**
     * This is not synchronized on the client, so a leave request can go out while another public
     * call is blocked. leaveLock keeps leave requests one at a time.
     */
    public final void leaveRoom() {
        // The session is read outside any lock, so a concurrent logout may leave it null.
        QueryParams qp = newRequest(9, this.impsSessionId);

        synchronized (this.leaveLock) {
            execute(qp);
        }
    }

    /**
     * pushEnabled goes to index 14, so indices 10 to 13 stay unset.
     */
    public final synchronized PropertyTable requestSortStart(String matchMode, String nickname, int maritalStatus, int listId, int matchType, int dataLimit, int messageLimit, int callLimit, String presence, int pushEnabled) {
        QueryParams qp = newRequest(10, this.snapSessionId);

        qp.setParam(1, matchMode);
        qp.setParam(2, nickname);
        qp.setIntParam(3, maritalStatus);
        qp.setIntParam(4, listId);

        qp.setIntParam(5, matchType);
        qp.setIntParam(6, dataLimit);
        qp.setIntParam(7, messageLimit);
        qp.setIntParam(8, callLimit);

        setVersionedField(qp, 9, presence);

        qp.setIntParam(14, pushEnabled);

        return execute(qp);
    }

    /**
     * Sends command 121 with the snap session.
     */
    public final synchronized PropertyTable sendRoomChat(String text, String recipient, int sourceCode) {
        QueryParams qp = newRequest(121, this.snapSessionId);

        qp.setParam(1, text);
        qp.setParam(2, recipient);
        qp.setIntParam(3, sourceCode);

        return execute(qp);
    }

    public final synchronized PropertyTable joinRoom(String ackId) {
        QueryParams qp = newRequest(127, this.snapSessionId);

        qp.setParam(1, ackId);

        return execute(qp);
    }

    /**
     * Sends with a null delivery type.
     */
    public final synchronized PropertyTable sendBinary(byte[] payload) {
        return sendBinaryWithType(payload, null);
    }

    public final synchronized PropertyTable sendBinaryWithType(byte[] payload, String deliveryType) {
        QueryParams qp = newRequest(132, this.snapSessionId);

        qp.setParam(1, payload);
        qp.setParam(2, deliveryType);

        return execute(qp);
    }

    public final synchronized PropertyTable sendBinaryPayload(byte[] payload) {
        QueryParams qp = newRequest(133, this.snapSessionId);

        qp.setParam(1, payload);

        return execute(qp);
    }

    public final synchronized PropertyTable registerAccount(String username, String password, String ip, String gender, String email, String birthDate, String country, String language, String operatorId) {
        // Built without newRequest, so the request has no session; index 9 is never set.
        QueryParams qp = new QueryParams(202);

        qp.setParam(1, username);
        qp.setParam(2, password);


        qp.setParam(3, ip);


        qp.setParam(4, gender);


        qp.setParam(5, email);


        qp.setParam(6, birthDate);

        qp.setParam(7, country);
        qp.setParam(8, language);
        qp.setParam(10, operatorId);

        return execute(qp);
    }

    /**
     * Sends command 302 with the imps session.
     */
    public final synchronized PropertyTable fetchStatus() {
        return execute(newRequest(302, this.impsSessionId));
    }

    public final synchronized PropertyTable sendText(String recipient, String text) {
        QueryParams qp = newRequest(303, this.impsSessionId);

        qp.setParam(1, recipient);
        qp.setParam(2, text);

        return execute(qp);
    }

    public final synchronized PropertyTable setPresence(int notificationType, String presence) {
        QueryParams qp = newRequest(305, this.impsSessionId);

        qp.setIntParam(1, notificationType);

        setVersionedField(qp, 2, presence);

        return execute(qp);
    }

    public final synchronized PropertyTable sendBuddyRequest(String userName, String message) {
        // Unlike the other buddy calls, this one uses the snap session.
        QueryParams qp = newRequest(306, this.snapSessionId);

        qp.setParam(1, userName);
        qp.setParam(2, message);

        return execute(qp);
    }

    public final synchronized PropertyTable acceptBuddyRequest(String target) {
        QueryParams qp = newRequest(307, this.impsSessionId);

        qp.setParam(1, target);

        return execute(qp);
    }

    public final synchronized PropertyTable declineBuddyRequest(String target) {
        QueryParams qp = newRequest(308, this.impsSessionId);

        qp.setParam(1, target);

        return execute(qp);
    }

    public final synchronized PropertyTable removeBuddy(String target) {
        QueryParams qp = newRequest(309, this.impsSessionId);

        qp.setParam(1, target);

        return execute(qp);
    }

    /**
     * Filter n takes indices 4+2n and 5+2n: filter 2 uses 8 and 9, and filter 3 uses 10 and 11.
     */
    public final synchronized PropertyTable fetchRankings(int gameId, String statName, int limit, String filter0Key, String filter0Value, String filter1Key, String filter1Value, String filter2Key, String filter2Value, String filter3Key, String filter3Value, String category) {
        QueryParams qp = newRequest(312, this.impsSessionId);

        qp.setIntParam(1, gameId);

        qp.setParam(2, statName);
        qp.setIntParam(3, limit);

        // A filter pair is sent only when its key is non-null, and the value may still be null.
        // Filter 3 and the category are always set.
        if (filter0Key != null) {
            qp.setParam(4, filter0Key);
            qp.setParam(5, filter0Value);
        }

        if (filter1Key != null) {
            qp.setParam(6, filter1Key);
            qp.setParam(7, filter1Value);
        }

        if (filter2Key != null) {
            qp.setParam(8, filter2Key);
            qp.setParam(9, filter2Value);
        }

        qp.setParam(10, filter3Key);
        qp.setParam(11, filter3Value);
        qp.setParam(12, category);

        return execute(qp);
    }

    /**
     * Uses the same filter layout as fetchRankings, with userName at index 3 where fetchRankings
     * puts the limit.
     */
    public final synchronized PropertyTable fetchUserRank(int gameId, String statName, String userName, String filter0Key, String filter0Value, String filter1Key, String filter1Value, String filter2Key, String filter2Value, String filter3Key, String filter3Value, String category) {
        QueryParams qp = newRequest(314, this.impsSessionId);

        qp.setIntParam(1, gameId);

        qp.setParam(2, statName);
        qp.setParam(3, userName);

        if (filter0Key != null) {
            qp.setParam(4, filter0Key);
            qp.setParam(5, filter0Value);
        }

        if (filter1Key != null) {
            qp.setParam(6, filter1Key);
            qp.setParam(7, filter1Value);
        }

        if (filter2Key != null) {
            qp.setParam(8, filter2Key);
            qp.setParam(9, filter2Value);
        }

        qp.setParam(10, filter3Key);
        qp.setParam(11, filter3Value);
        qp.setParam(12, category);

        return execute(qp);
    }

    /**
     * Passes null for stats 5 to 10, so those pairs are skipped.
     */
    public final synchronized PropertyTable submitStats(int gameId, String stat1, String value1, String stat2, String value2, String stat3, String value3, String stat4, String value4) {
        return submitStatsFull(gameId, stat1, value1, stat2, value2, stat3, value3, stat4, value4, null, null, null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * stat1 is always sent at 2 and 3. Stat k, for k from 2 to 10, uses indices 2k and 2k+1 only
     * when its name is non-null: stat5 uses 10 and 11. A null middle stat leaves a gap.
     */
    public final synchronized PropertyTable submitStatsFull(int gameId, String stat1, String value1, String stat2, String value2, String stat3, String value3, String stat4, String value4, String stat5, String value5, String stat6, String value6, String stat7, String value7, String stat8, String value8, String stat9, String value9, String stat10, String value10) {
        QueryParams qp = newRequest(315, this.impsSessionId);

        qp.setIntParam(1, gameId);

        qp.setParam(2, stat1);
        qp.setParam(3, value1);


        if (stat2 != null) {
            qp.setParam(4, stat2);
            qp.setParam(5, value2);
        }


        if (stat3 != null) {
            qp.setParam(6, stat3);
            qp.setParam(7, value3);
        }


        if (stat4 != null) {
            qp.setParam(8, stat4);
            qp.setParam(9, value4);
        }


        if (stat5 != null) {
            qp.setParam(10, stat5);
            qp.setParam(11, value5);
        }

        if (stat6 != null) {
            qp.setParam(12, stat6);
            qp.setParam(13, value6);
        }

        if (stat7 != null) {
            qp.setParam(14, stat7);
            qp.setParam(15, value7);
        }

        if (stat8 != null) {
            qp.setParam(16, stat8);
            qp.setParam(17, value8);
        }

        if (stat9 != null) {
            qp.setParam(18, stat9);
            qp.setParam(19, value9);
        }

        if (stat10 != null) {
            qp.setParam(20, stat10);
            qp.setParam(21, value10);
        }
        return execute(qp);
    }

    public final void run() {
        // The first poll's "previous poll" is the start of this loop, not the epoch
        long lastSyncTime = System.currentTimeMillis();

        boolean inProcessEvents = false;
        boolean inProcessServerError = false;

        while (this.running) {
            try {
                // With no session or no listener the loop sleeps 500 ms without polling, and
                // lastSyncTime is not updated.
                if ((this.snapSessionId == null && this.impsSessionId == null) || this.listeners
                        .isEmpty()) {

                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException ex) {
                    }
                    continue;
                }
                // loopStartTime keeps the start time of the previous poll, which the 755 delay
                // below measures from.
                long loopStartTime = lastSyncTime;

                lastSyncTime = System.currentTimeMillis();

                PropertyTable result = fetchEvents(this.pollType, this.pollInterval, this.pollCursor);

                Vector callbacks = null;

                if (result != null)
                    callbacks = result.getVector("callbacks");

                // Any non-null callbacks vector, even an empty one, ends with continue, so the
                // next poll starts with no sleep.
                if (callbacks != null) {
                    for (int i = 0; i < callbacks.size(); i++) {
                        PropertyTable callback = (PropertyTable) callbacks.elementAt(i);

                        // Callbacks with id 303 and a non-200 code are reported as errors. The two
                        // flags mark which phase was active if an exception ends up in the 988
                        // message.
                        if (callback.getInt("id") == 303 &&
                                callback.getInt("errorCode") != 200) {
                            inProcessServerError = true;
                            notifyListeners(callback.getInt("errorCode"), callback.getString("errorMessage"));

                            inProcessServerError = false;
                        }
                    }


                    synchronized (this.listeners) {
                        // Every listener gets the same vector, and only when it is non-empty.
                        if (!callbacks.isEmpty()) {

                            for (int i = 0; i < this.listeners.size(); i++) {
                                MessengerClient l = (MessengerClient) this.listeners.elementAt(i);
                                inProcessEvents = true;
                                l.queueResults(callbacks);
                                inProcessEvents = false;
                            }
                        }
                    }
                    continue;
                }
                // With no callbacks, the delay depends on the last error code recorded since the
                // previous take.
                int latestCode = takeLastErrorCode();

                int baseDelay = 500;

                // 803 polls again at once; 755 waits for the rest of the poll interval, at least
                // 1000 ms; any other code waits 500 ms. With pollInterval -1 and 3000 ms elapsed
                // the wait is 17000 ms, and with 25000 ms elapsed it is 1000 ms.
                if (latestCode != 803) {
                    if (latestCode == 755) {
                        int sinceLastSync = (int) (System.currentTimeMillis() - loopStartTime);
                        int middleGroupDuration = (this.pollInterval == -1) ? 20000 : (this.pollInterval * 1000);

                        baseDelay = Math.max(middleGroupDuration - sinceLastSync, 1000);
                    }


                    try {
                        Thread.sleep(baseDelay);
                    } catch (InterruptedException ex) {
                    }
                }
            } catch (IOException ex) {
                // Goes through the 10 s throttle for 989 in notifyListeners, and then the loop
                // waits 500 ms.
                notifyListeners(989, new StringBuffer().append("NetworkTimeoutWarning: ").append(ex.toString()).toString());

                try {
                    Thread.sleep(500L);
                } catch (InterruptedException ex1) {
                }
            } catch (Exception e) {
                // The message carries the two phase flags and the exception text; the loop then
                // waits 500 ms and continues.
                notifyListeners(988, new StringBuffer().append("inProcessEvents: ").append(inProcessEvents).append("; inProcessServerError: ").append(inProcessServerError).append("; ").append(e.toString()).toString());

                try {
                    Thread.sleep(500L);
                } catch (InterruptedException ex) {

                }
            }
        }
    }

    /**
     * Returns at once if no worker was ever started. Otherwise it stops the loop, closes the
     * transport's active connection, cancels its scheduled tasks, drops their registry entries and
     * ignores any exception, then empties responses and pendingRequests in that lock order.
     */
    public final void close() {
        if (this.worker == null)
            return;

        // The worker sees this only between iterations, so a poll already waiting finishes first.
        this.running = false;

        RetryTask rt = this.transport;

        try {

            synchronized (rt.queueLock) {

                // The connection is closed and marked disconnected under queueLock, so no other
                // code using that lock sees a closed connector still marked connected.
                if (rt.connected)
                    rt.connectors[RetryTask.activeConnector].close();
                rt.connected = false;
            }

            for (Enumeration tasks = rt.scheduledTasks.elements(); tasks.hasMoreElements(); ) {
                TimerTask task = (TimerTask) tasks.nextElement();
                task.cancel();
            }

            // Each scheduled request's payload has its bucket removed under that payload's own
            // lock, then its lock entry removed under the registry's locks monitor.
            for (Enumeration requests = rt.scheduledTasks.keys(); requests.hasMoreElements(); ) {
                Object payload = ((Request) requests.nextElement()).payload;

                synchronized (PerObjectRegistry.getLock(payload)) {
                    PerObjectRegistry.buckets.remove(payload);
                }

                synchronized (PerObjectRegistry.locks) {
                    PerObjectRegistry.locks.remove(payload);
                }
            }

            // A new table replaces the old one instead of clearing it.
            rt.scheduledTasks = new Hashtable();

        } catch (Exception e) {
        }


        synchronized (this.responses) {
            this.responses.removeAllElements();

            synchronized (this.pendingRequests) {
                this.pendingRequests.removeAllElements();
            }
        }
    }

    /**
     * Each incoming request is handled on its own new RequestWorker thread, so this call returns
     * without waiting.
     */
    public final void onMessage(Request request) {
        new RequestWorker(this, request).start();
    }
}
