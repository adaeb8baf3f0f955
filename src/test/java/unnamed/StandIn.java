package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

/** Starts the community server stand-in (stubs/CommunityServer.java) on a free port of 127.0.0.1, as the README does. */
final class StandIn {
	private static Process last;

	private StandIn() {
	}

	/** Stops the stand-in started last, as a server that goes away. */
	static void stop() throws InterruptedException {
		last.destroy();
		last.waitFor();
	}

	/** Starts the stand-in, waits until it listens and returns its port; it ends with this JVM. */
	static int start() throws Exception {
		int port;
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		final Process server = new ProcessBuilder(java, "stubs/CommunityServer.java", String.valueOf(port))
				.redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		last = server;
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
		for (String line; (line = out.readLine()) != null;) {
			if (line.contains("listening")) {
				new Thread(() -> {
					try {
						while (out.readLine() != null) {
						}
					} catch (Exception e) {
					}
				}).start();
				return port;
			}
		}
		throw new IllegalStateException("the stand-in server did not start");
	}
}
