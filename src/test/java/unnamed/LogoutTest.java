package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.zalmelor.jelly.JellyMIDlet;

/** Issue 8, job 3: logging out from the online menu, and a server that goes away. */
public class LogoutTest {
	@Test
	public void logoutReturnsToTheMainMenuAndALostServerShowsDisconnected() throws Exception {
		// The phone's retry period (rtry, 90 s by default) cut to 20 s: with the server gone, the poll and then
		// the logout it causes each retry for that long before the client gives up.
		SettingsStore.getInstance().put("rtry", "20");
		int port = StandIn.start();
		Emulator.boot("SNAP-Mobile-Port", String.valueOf(port), "SNAP-Usernames", "ann", "SNAP-Passwords", "adgj");
		SnapClient client = new SnapClient("127.0.0.1", port, "HTTP", 1, true);
		client.registerAccount("ann", "adgj", null, null, null, null, null, null, null);

		// Task 18, the detach a 7xx answer queues: state 1 and no completion, the task itself ends in order.
		MessengerClient detached = new MessengerClient("127.0.0.1", port, "HTTP", 1);
		detached.worker = new TaskWorker(detached);
		detached.executeTask(client, 18, null);
		assertEquals(1, detached.connectionState);
		assertFalse(detached.hasTaskResult());
		Emulator.waitForMainMenu();
		MainCanvas game = (MainCanvas) Emulator.current();

		logIn(game);
		Emulator.choose(5); // Logout
		Emulator.await("the main menu after logout", 60000, () -> MainCanvas.screenId == 1);
		assertEquals(2, game.connection.connectionState);

		logIn(game);
		StandIn.stop();
		DialogManager dialogs = DialogManager.getInstance();
		String disconnected = JellyMIDlet.getString("bgui.smh.youHaveBeenDisconnected");
		Emulator.await("the disconnected message", 120000, () -> disconnected.equals(shownText(dialogs)));
		assertEquals(2, game.connection.connectionState);
		Emulator.press(Emulator.SOFT_LEFT); // OK
		Emulator.await("the main menu after the message", 10000, () -> MainCanvas.screenId == 1 && !dialogs.hasPending());
	}

	/** The transports on their own, against servers made here: a connection lost or refused, and a post aborted. */
	@Test
	public void aLostConnectionFailsOnlyTheRequestsItHits() throws Exception {
		BlockingQueue<Request> heard = new LinkedBlockingQueue<>();
		InetAddress loopback = InetAddress.getByName("127.0.0.1");

		// TCP: the server answers each request at once, and hangs up after the last; every answer reaches the
		// listener, and the hang-up does not fail the answered request again.
		ServerSocket server = new ServerSocket(0, 5, loopback);
		int port = server.getLocalPort();
		BlockingQueue<String> received = answerAndHangUp(server, 300);
		SocketLink tcp = (SocketLink) Transport.createHandler(heard::add, "tcp", String.valueOf(port));
		tcp.host = "127.0.0.1";
		Request asked = null;
		for (int i = 0; i < 300; i++) {
			tcp.send(asked = new Request("s", ("r" + i).getBytes("UTF-8")));
			assertSame("answer " + i, asked, heard.poll(20, TimeUnit.SECONDS));
		}
		Request lost = heard.poll(20, TimeUnit.SECONDS);
		assertNotNull(lost);
		assertNotSame(asked, lost);
		assertEquals(998, lost.errorCode);
		server.close();

		// With the server down, a request whose three connects fail is reported failed, and not sent on a reconnect.
		Request refused = new Request("s", "refused".getBytes("UTF-8"));
		tcp.send(refused);
		assertSame(refused, heard.poll(1, TimeUnit.SECONDS));
		assertEquals(997, refused.errorCode);
		server = new ServerSocket(port, 5, loopback);
		received = answerAndHangUp(server, 1);
		tcp.send(new Request("s", "next".getBytes("UTF-8")));
		assertEquals("next", received.poll(20, TimeUnit.SECONDS));
		server.close();

		// HTTP: a failed open does not fail the next one.
		HttpConnector http = (HttpConnector) Transport.createHandler(heard::add, "http", String.valueOf(port));
		http.host = "[";
		try {
			http.connect();
			throw new AssertionError("a malformed host opened");
		} catch (Exception expected) {
		}
		http.host = "127.0.0.1";
		http.connect().close();

		// HTTP: a post waiting for an answer that does not come can be aborted.
		try (ServerSocket silent = new ServerSocket(0, 5, loopback)) {
			http.port = silent.getLocalPort();
			HttpPostTask post = (HttpPostTask) http.createTask();
			post.submit(new Request("s", "hi".getBytes("UTF-8")), false);
			post.start();
			try (Socket waiting = silent.accept()) {
				Thread abort = new Thread(post::shutdown);
				abort.start();
				abort.join(3000);
				assertFalse("the abort waited for the post's I/O", abort.isAlive());
			}
		}
	}

	/**
	 * Accepts one connection on its own thread, acknowledges each frame, answers the first requests (type 4) with
	 * "200" and hangs up; the bodies of the requests it got come out of the queue returned.
	 */
	private static BlockingQueue<String> answerAndHangUp(ServerSocket server, int requests) {
		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		new Thread(() -> {
			try (Socket socket = server.accept()) {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				for (Packet packet = new Packet();; packet = new Packet()) {
					packet.read(in);
					if (packet.type == 4) {
						String body = new String(packet.data, "UTF-8"); // "R=<id>&" and the request's data
						received.add(body.substring(body.indexOf('&') + 1));
						new Packet(packet.code, 5, "200\n".getBytes("UTF-8")).write(out);
						if (received.size() == requests) {
							return;
						}
						continue;
					}
					new Packet(packet.code, 1, new byte[0]).write(out);
				}
			} catch (IOException e) {
			}
		}).start();
		return received;
	}

	private static Object shownText(DialogManager dialogs) {
		try {
			Object[] shown = Emulator.field(dialogs, "current");
			return shown == null ? null : shown[1];
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** From the main menu, with the login form prefilled from SNAP-Usernames/SNAP-Passwords. */
	private static void logIn(MainCanvas game) throws Exception {
		Emulator.logIn();
		assertEquals(0, game.connection.connectionState);
	}
}
