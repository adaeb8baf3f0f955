/*
 * CommunityServer: a plain stand-in for the game's community server. It is NOT the real server;
 * it only lets the game's own client code run its online jobs on one machine.
 *
 * It speaks the client's wire protocol over HTTP (POST /perl/sm?, the body being the Request
 * envelope "R=<id>&[A=<ids>&]" followed by the QueryParams query text
 * "C=<cmd>&K=<key>[&S=<session>][&V=<version>][&<index>=<s|b|i><value>]...") and answers with the
 * text responses that ProtocolMessages parses. Everything is kept in memory: accounts, sessions,
 * buddies and buddy requests, presence, pending callbacks, rooms and submitted stats. Every answer
 * is computed from what clients sent. Only the commands the game sends are answered.
 *
 * Start:  java stubs/CommunityServer.java [port]      (default port 18080, 127.0.0.1 only)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.Executors;

public class CommunityServer {

    // Status lines. The codes are the ones the client maps to the right screen (see the report).
    static final String OK = "200 OK\n";
    static final String BAD_LOGIN = "965 Invalid username or password\n";
    static final String NAME_TAKEN = "962 Username already taken\n";
    static final String BAD_EMAIL = "972 Invalid email address\n";
    static final String INCOMPLETE = "973 Incomplete or invalid account details\n";
    static final String CANCELLED = "760 Cancelled\n";
    static final String NO_ROOM = "761 No such game room\n";
    static final String NO_SESSION = "702 Session invalid\n";
    static final String UNKNOWN = "790 Unknown command\n";

    static final long POLL_HOLD_MS = 8000;      // client re-sends an unanswered poll after 20 s
    static final long FIRST_PUSH_DELAY_MS = 2000; // callbacks before the login completion is shown are dropped
    static final Set<String> BEST_VALUE_STATS = Set.of("SCORE", "LEVEL"); // others are per-game counts, summed

    // All state is guarded by LOCK; held calls (poll, matches, repeated requests) wait on it.
    static final Object LOCK = new Object();
    static final Map<String, Account> accounts = new HashMap<>();   // lower-case name -> account
    static final Map<String, Session> sessions = new HashMap<>();   // snap or imps id -> session
    static final Map<String, List<Waiter>> waiting = new HashMap<>(); // match key -> held requests
    static final Map<String, Room> rooms = new HashMap<>();
    static final Map<String, Map<String, Stat>> stats = new HashMap<>(); // "game|stat|category" -> user -> stat
    static final SecureRandom random = new SecureRandom();
    static int roomCounter;

    static class Account {
        String name, password, email, birthdate, presence = "";
        int gameId;
        final Set<String> buddies = new TreeSet<>();                    // buddy names
        final Map<String, String> requestsIn = new LinkedHashMap<>();   // requester name -> message
        Session session;                                                // null while offline
    }

    static class Session {
        final Account account;
        final String web = token(), imps = token(), snap = token();
        final Deque<String> inbox = new ArrayDeque<>();    // callback lines waiting for a poll
        final Map<String, Reply> seen = new HashMap<>();   // request id R -> its outcome
        long pushAfter = System.currentTimeMillis() + FIRST_PUSH_DELAY_MS;
        boolean dead;
        Waiter held;
        Room room;

        Session(Account account) {
            this.account = account;
        }
    }

    static class Reply {
        String text;
        final long at = System.currentTimeMillis();
    }

    static class Waiter {
        final Session session;
        final int cmd;
        String answer;

        Waiter(Session session, int cmd) {
            this.session = session;
            this.cmd = cmd;
        }
    }

    static class Room {
        final String id = "room" + (++roomCounter), lobby, key;
        final List<Session> members = new ArrayList<>();

        Room(String lobby, String key) {
            this.lobby = lobby;
            this.key = key;
        }
    }

    static class Stat {
        long value;
        String posted;
    }

    /** One parsed request body. */
    static class Req {
        String r, session;
        int cmd;
        final List<String> acks = new ArrayList<>();
        final Map<Integer, String> params = new HashMap<>();

        String str(int i) {
            String v = params.get(i);
            if (v == null) return null;
            if (v.charAt(0) == 'i') return v.substring(1);
            return new String(bytes(i), StandardCharsets.UTF_8);
        }

        byte[] bytes(int i) {
            String v = params.get(i);
            if (v == null) return null;
            if (v.charAt(0) == 'i') return v.substring(1).getBytes(StandardCharsets.UTF_8);
            return Base64.getDecoder().decode(v.substring(1));
        }

        int num(int i, int dflt) {
            try {
                return Integer.parseInt(str(i).trim());
            } catch (RuntimeException e) {
                return dflt;
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.createContext("/perl/sm", CommunityServer::handle);
        server.setExecutor(Executors.newCachedThreadPool()); // held polls must not block other requests
        server.start();
        System.out.println("CommunityServer listening on 127.0.0.1:" + port);
    }

    static void handle(HttpExchange ex) throws IOException {
        int httpStatus = 200;
        String answer;
        try {
            if (!"POST".equals(ex.getRequestMethod())) throw new IllegalArgumentException("POST only");
            Req req = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (LOCK) {
                answer = dispatch(req);
            }
        } catch (RuntimeException | InterruptedException e) { // NumberFormat and Base64 errors included
            httpStatus = 400;
            answer = "bad request: " + e.getMessage() + "\n";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(httpStatus, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** R=<id>&[A=<id>,...&]C=<cmd>&K=<key>[&S=<session>][&V=<version>][&<n>=<typed value>]... */
    static Req parse(String body) {
        Req req = new Req();
        String cmd = null;
        for (String pair : body.trim().split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 1) throw new IllegalArgumentException("pair " + pair);
            String key = pair.substring(0, eq), value = pair.substring(eq + 1);
            switch (key) {
                case "R" -> req.r = value;
                case "A" -> req.acks.addAll(Arrays.asList(value.split(",")));
                case "C" -> cmd = value;
                case "S" -> req.session = value;
                case "K", "V" -> { }
                default -> {
                    if (value.isEmpty() || "sbi".indexOf(value.charAt(0)) < 0)
                        throw new IllegalArgumentException("value " + pair);
                    req.params.put(Integer.valueOf(key), value);
                }
            }
        }
        if (req.r == null || cmd == null) throw new IllegalArgumentException("R and C are required");
        req.cmd = Integer.parseInt(cmd);
        return req;
    }

    /** Runs under LOCK. A repeated R within a session gets the outcome of the first one. */
    static String dispatch(Req req) throws InterruptedException {
        switch (req.cmd) {
            case 0: // SnapClient.reset: hello sent when a TaskWorker creates its client
                return OK;
            case 1: // SnapClient.loginWithDetails (task 2)
                return login(req);
            case 202: // SnapClient.registerAccount (task 242): register an account
                return register(req);
        }
        Session s = req.session == null ? null : sessions.get(req.session);
        if (s == null) return req.cmd == 2 ? OK : NO_SESSION;
        for (String id : req.acks) s.seen.remove(id);
        long now = System.currentTimeMillis();
        s.seen.values().removeIf(r -> r.text != null && now - r.at > 120_000);
        Reply reply = s.seen.get(req.r);
        if (reply != null) {
            while (reply.text == null) LOCK.wait();
            return reply.text;
        }
        reply = new Reply();
        s.seen.put(req.r, reply);
        try {
            reply.text = command(s, req);
        } finally {
            if (reply.text == null) reply.text = UNKNOWN;
            LOCK.notifyAll();
        }
        return reply.text;
    }

    static String command(Session s, Req req) throws InterruptedException {
        Account me = s.account;
        switch (req.cmd) {
            case 2: // SnapClient.logout (task 11)
                endSession(s, true);
                return OK;
            case 3: // SnapClient.fetchEvents: the poll thread's long poll
                return poll(s);
            case 5: // SnapClient.requestChallengeMatch (task 8): challenge match, grouped by room key until p7 players
                setPresence(me, req.str(13));
                return holdMatch(s, req, "challenge", "C|" + req.str(1) + "|" + req.str(5), Math.max(2, req.num(7, 2)));
            case 6: // SnapClient.requestQuickMatch (task 10): quick match, two players per match type
                setPresence(me, req.str(9));
                return holdMatch(s, req, "quick", "Q|" + req.str(1) + "|" + req.num(5, 0), 2);
            case 7: // SnapClient.returnToLobby (task 12, resetSession): back to the lobby
            case 9: // SnapClient.leaveRoom (CancelMatchThread, task 5): cancel the held match, leave the room
                abortHeld(s);
                leaveRoom(s);
                return OK;
            case 10: // SnapClient.requestSortStart (task 4): "SortStart", a room to join with cmd 127
                setPresence(me, req.str(9));
                return sortStart(s, req);
            case 127: // SnapClient.joinRoom (task 14): join a game room, answer its users
                return joinRoom(s, req.str(1));
            case 121: // SnapClient.sendRoomChat (task 0 action 1): room chat -> callback 112
                relay(s, req.str(2), "112|" + me.name + "|" + b64(req.str(1)));
                return OK;
            case 132: // SnapClient.sendBinary(WithType) (task 0 action 0): game data -> callback 116
                relay(s, req.str(2), "116|" + me.name + "|" + Base64.getEncoder().encodeToString(req.bytes(1)));
                return OK;
            case 303: // SnapClient.sendText (task 0 action 2): text or $$CHALLENGE...$$ to a user -> 306
                sendText(s, req.str(1), req.str(2));
                return OK;
            case 305: // SnapClient.setPresence (tasks 3, 13): presence -> 307 to online buddies
                setPresence(me, req.str(2));
                return OK;
            case 306: // SnapClient.sendBuddyRequest (task 9): buddy request by name -> 308
                buddyRequest(s, req.str(1), req.str(2));
                return OK;
            case 307: // SnapClient.acceptBuddyRequest (task 7, add): accept a buddy request -> 309 accepted
                acceptBuddy(me, find(req.str(1)));
                return OK;
            case 308: // SnapClient.declineBuddyRequest (task 7, remove): decline a request (-> 309 rejected) or drop a buddy
                Account from = find(req.str(1));
                if (from != null && me.requestsIn.containsKey(from.name)) {
                    me.requestsIn.remove(from.name);
                    push(from, "309|" + me.name + "|" + me.name + "|0|");
                } else {
                    removeBuddy(me, from);
                }
                return OK;
            case 309: // SnapClient.removeBuddy (task 16, sendRemoveBuddy): remove a buddy -> 310
                removeBuddy(me, find(req.str(1)));
                return OK;
            case 312: // SnapClient.fetchRankings (task 15): top of a ranking table
                return rankings(req);
            case 314: // SnapClient.fetchUserRank (task 1024): the user's own row of a table
                return ownRank(req);
            case 315: // SnapClient.submitStatsFull (task 1, GameStats.sendStats): submit name/value pairs
                submitStats(me, req);
                return OK;
            default:
                return UNKNOWN;
        }
    }

    // ---- accounts and sessions ----

    static String register(Req req) {
        String name = req.str(1), password = req.str(2), email = req.str(5);
        if (name == null || name.isBlank() || password == null || password.isEmpty()) return INCOMPLETE;
        // Names travel as plain protocol fields and inside "$"-separated challenge texts.
        for (char c : name.toCharArray())
            if (c <= ' ' || "|,$@&=".indexOf(c) >= 0) return INCOMPLETE;
        if (accounts.containsKey(name.toLowerCase())) return NAME_TAKEN;
        if (email != null && !email.isEmpty() && email.indexOf('@') < 1) return BAD_EMAIL;
        Account a = new Account();
        a.name = name;
        a.password = password;
        a.email = email;
        a.birthdate = req.str(6);
        accounts.put(name.toLowerCase(), a);
        return OK;
    }

    static String login(Req req) {
        Account a = find(req.str(1));
        if (a == null || !a.password.equals(req.str(2))) return BAD_LOGIN;
        if (a.session != null) endSession(a.session, false); // one session per user: the newest wins
        Session s = new Session(a);
        a.session = s;
        a.gameId = req.num(5, 0);
        a.presence = Objects.requireNonNullElse(req.str(10), "");
        sessions.put(s.snap, s);
        sessions.put(s.imps, s);
        // Queued now, delivered after FIRST_PUSH_DELAY_MS: requests made while offline, buddies' presence.
        a.requestsIn.forEach((from, msg) -> s.inbox.add("308|" + from + "|" + from + "|" + b64(msg)));
        StringBuilder out = new StringBuilder(OK);
        out.append(s.web).append('|').append(s.imps).append('|').append(s.snap).append('|').append(a.name).append('\n');
        for (String b : a.buddies) {
            Account buddy = find(b);
            out.append(b).append('|').append(b).append('|').append(buddy.session != null ? "available" : "unavailable").append('\n');
            if (buddy.session != null) s.inbox.add(presenceLine(buddy));
        }
        out.append('\n');
        announcePresence(a);
        return out.toString();
    }

    static void endSession(Session s, boolean announce) {
        abortHeld(s);
        leaveRoom(s);
        s.dead = true;
        sessions.remove(s.snap);
        sessions.remove(s.imps);
        s.account.session = null;
        if (announce) announcePresence(s.account);
        LOCK.notifyAll();
    }

    static Account find(String name) {
        return name == null ? null : accounts.get(name.toLowerCase());
    }

    static String token() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 20; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    // ---- callbacks and polling ----

    static void push(Account to, String line) {
        if (to != null && to.session != null) {
            to.session.inbox.add(line);
            LOCK.notifyAll();
        }
    }

    /** Callback lines one per line, no blank lines; an empty answer after POLL_HOLD_MS. */
    static String poll(Session s) throws InterruptedException {
        long deadline = System.currentTimeMillis() + POLL_HOLD_MS;
        while (true) {
            long now = System.currentTimeMillis();
            if (s.dead || now >= deadline) return OK;
            if (!s.inbox.isEmpty() && now >= s.pushAfter) {
                StringBuilder out = new StringBuilder(OK);
                while (!s.inbox.isEmpty()) out.append(s.inbox.poll()).append('\n');
                return out.toString();
            }
            LOCK.wait(Math.max(1, (s.inbox.isEmpty() ? deadline : Math.min(deadline, s.pushAfter)) - now));
        }
    }

    /** 307 fromID|fromName|availability|gameClassID|snapUserID|lobbyID|gameRoomID|matchMode|inPublicChat|inPrivateChat|inGame|#presence */
    static String presenceLine(Account a) {
        Session s = a.session;
        Room room = s == null ? null : s.room;
        return "307|" + a.name + "|" + a.name + "|" + (s != null ? "available" : "unavailable") + "|" + a.gameId
                + "|" + a.name + "|" + (room != null ? room.lobby : "") + "|" + (room != null ? room.id : "")
                + "|0|0|0|" + (room != null ? 1 : 0) + "|" + (s != null ? b64(a.presence) : "");
    }

    static void setPresence(Account a, String presence) {
        if (presence == null) return;
        a.presence = presence;
        announcePresence(a);
    }

    static void announcePresence(Account a) {
        for (String b : a.buddies) push(find(b), presenceLine(a));
    }

    // ---- buddies and texts ----

    static void sendText(Session s, String to, String text) {
        Account target = find(to), me = s.account;
        if (target == null) {
            push(me, "303|914|" + b64("No such user: " + to));
        } else {
            String location = s.room != null ? s.room.id : "lobby"; // must be non-empty: fields would shift
            push(target, "306|" + me.name + "|" + me.name + "|" + location + "|" + b64(text));
        }
    }

    static void buddyRequest(Session s, String name, String message) {
        Account target = find(name), me = s.account;
        if (target == null || target == me) {
            push(me, "303|914|" + b64("No such user: " + name));
        } else if (!me.buddies.contains(target.name)) {
            String msg = Objects.requireNonNullElse(message, "");
            target.requestsIn.put(me.name, msg);
            push(target, "308|" + me.name + "|" + me.name + "|" + b64(msg));
        }
    }

    static void acceptBuddy(Account me, Account requester) {
        if (requester == null || me.requestsIn.remove(requester.name) == null) return;
        requester.requestsIn.remove(me.name);
        me.buddies.add(requester.name);
        requester.buddies.add(me.name);
        // Both sides get 309: it is what adds a Buddy to the client's list.
        push(requester, "309|" + me.name + "|" + me.name + "|1|");
        push(me, "309|" + requester.name + "|" + requester.name + "|1|");
        if (me.session != null) push(requester, presenceLine(me));
        if (requester.session != null) push(me, presenceLine(requester));
    }

    static void removeBuddy(Account me, Account other) {
        if (other == null || !me.buddies.remove(other.name)) return;
        other.buddies.remove(me.name);
        push(other, "310|" + me.name + "|" + me.name);
    }

    // ---- matches and rooms ----

    /** Holds the request until `needed` players asked under the same key, or until cancelled. */
    static String holdMatch(Session s, Req req, String lobby, String key, int needed) throws InterruptedException {
        abortHeld(s);
        leaveRoom(s);
        Waiter me = new Waiter(s, req.cmd);
        List<Waiter> group = waiting.computeIfAbsent(key, k -> new ArrayList<>());
        group.add(me);
        s.held = me;
        if (group.size() >= needed) {
            waiting.remove(key);
            Room room = new Room(lobby, key);
            rooms.put(room.id, room);
            for (Waiter w : group) {
                room.members.add(w.session);
                w.session.room = room;
                w.session.held = null;
            }
            for (int i = 0; i < group.size(); i++) {
                Waiter w = group.get(i);
                StringBuilder out = new StringBuilder(OK).append(lobby).append('|').append(room.id);
                if (w.cmd == 6) out.append('|').append(i == 0 ? 1 : 0); // createdRoom: the first to ask
                out.append('\n');
                for (Waiter other : group)
                    if (other != w) out.append(userLine(other.session.account)).append('\n');
                w.answer = out.append('\n').toString();
            }
            LOCK.notifyAll();
        }
        while (me.answer == null) LOCK.wait();
        return me.answer;
    }

    static void abortHeld(Session s) {
        Waiter w = s.held;
        if (w == null) return;
        s.held = null;
        waiting.values().forEach(list -> list.remove(w));
        waiting.values().removeIf(List::isEmpty);
        w.answer = CANCELLED;
        LOCK.notifyAll();
    }

    static void leaveRoom(Session s) {
        Room room = s.room;
        if (room == null) return;
        s.room = null;
        room.members.remove(s);
        for (Session m : room.members) push(m.account, "107|" + room.id + "|" + s.account.name);
        if (room.members.isEmpty()) rooms.remove(room.id);
    }

    static String sortStart(Session s, Req req) {
        abortHeld(s);
        leaveRoom(s);
        String key = "S|" + req.str(1) + "|" + req.num(5, 0);
        Room room = null;
        for (Room r : rooms.values())
            if (r.key.equals(key) && r.members.size() < 2) room = r;
        if (room == null) {
            room = new Room("sortstart", key);
            rooms.put(room.id, room);
        }
        return OK + room.lobby + "|" + room.id + "\n";
    }

    static String joinRoom(Session s, String roomId) {
        Room room = roomId == null ? null : rooms.get(roomId);
        if (room == null) return NO_ROOM;
        if (s.room != room) {
            leaveRoom(s);
            for (Session m : room.members)
                push(m.account, "103|" + room.id + "|" + s.account.name + "|" + s.account.name + "|" + b64(s.account.presence));
            room.members.add(s);
            s.room = room;
        }
        StringBuilder out = new StringBuilder(OK);
        for (Session m : room.members) out.append(userLine(m.account)).append('\n');
        return out.append('\n').toString();
    }

    /** userID|userName|#userProperty (the user's presence text) */
    static String userLine(Account a) {
        return a.name + "|" + a.name + "|" + b64(a.presence);
    }

    /** To the named user if given, else to everyone else in the sender's room. */
    static void relay(Session s, String to, String line) {
        if (to != null) {
            push(find(to), line);
        } else if (s.room != null) {
            for (Session m : s.room.members) if (m != s) push(m.account, line);
        }
    }

    // ---- stats and rankings ----

    static Map<String, Stat> table(int game, String stat, String category) {
        return stats.computeIfAbsent(game + "|" + stat + "|" + Objects.requireNonNullElse(category, ""), k -> new HashMap<>());
    }

    static void submitStats(Account me, Req req) {
        int game = req.num(1, 0);
        for (int i = 2; i <= 20; i += 2) {
            String name = req.str(i);
            long value;
            if (name == null) continue;
            try {
                value = Long.parseLong(req.str(i + 1).trim());
            } catch (RuntimeException e) {
                continue; // missing value or not a number
            }
            Stat st = table(game, name, null).computeIfAbsent(me.name, k -> new Stat());
            st.value = BEST_VALUE_STATS.contains(name) ? Math.max(st.value, value) : st.value + value;
            st.posted = LocalDate.now().toString();
        }
    }

    /** Users of a table, best first (ties by name), with competition ranks (1, 2, 2, 4). */
    static List<String[]> ranked(Req req) {
        Map<String, Stat> t = table(req.num(1, 0), req.str(2), req.str(12));
        List<Map.Entry<String, Stat>> list = new ArrayList<>(t.entrySet());
        list.sort((x, y) -> x.getValue().value != y.getValue().value
                ? Long.compare(y.getValue().value, x.getValue().value) : x.getKey().compareTo(y.getKey()));
        List<String[]> rows = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            int rank = i > 0 && list.get(i).getValue().value == list.get(i - 1).getValue().value
                    ? Integer.parseInt(rows.get(i - 1)[1]) : i + 1;
            Stat st = list.get(i).getValue();
            rows.add(new String[] {list.get(i).getKey(), String.valueOf(rank), String.valueOf(st.value), st.posted});
        }
        return rows;
    }

    /** rankingList: userName|rank|value|posted, then a blank line. */
    static String rankings(Req req) {
        StringBuilder out = new StringBuilder(OK);
        int limit = req.num(3, 10);
        for (String[] row : ranked(req)) {
            if (limit-- <= 0) break;
            out.append(String.join("|", row)).append('\n');
        }
        return out.append('\n').toString();
    }

    /** statsList: stat|rank|value|posted for the user in p3, then a blank line; empty if unranked. */
    static String ownRank(Req req) {
        StringBuilder out = new StringBuilder(OK);
        Account user = find(req.str(3));
        for (String[] row : ranked(req))
            if (user != null && row[0].equals(user.name))
                out.append(req.str(2)).append('|').append(row[1]).append('|').append(row[2]).append('|').append(row[3]).append('\n');
        return out.append('\n').toString();
    }

    static String b64(String text) {
        return text == null ? "" : Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
