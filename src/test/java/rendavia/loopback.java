package rendavia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;

/**
 * Test helpers on loopback: an echo server as the local Minecraft server, and a player.
 */
public class loopback {
	public interface job {
		void run() throws Exception;
	}

	/** Runs the job in a daemon thread, as a server's main would run. */
	public static void daemon(job job) {
		Thread thread = new Thread(() -> {
			try {
				job.run();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	/** Starts an echo server on a free loopback port, for up to 8 connections, and returns its port. */
	public static int echo() throws IOException {
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		daemon(() -> {
			for (int i = 0; i < 8; i++) {
				Socket socket = server.accept();
				daemon(() -> {
					InputStream in = socket.getInputStream();
					OutputStream out = socket.getOutputStream();
					for (int b; (b = in.read()) != -1;) {
						out.write(b);
						out.flush();
					}
				});
			}
		});
		return server.getLocalPort();
	}

	/** The Timer threads started since before end within a few seconds. */
	public static void timersEnd(Set<Thread> before) throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread) && thread.getName().startsWith("Timer-")) {
				thread.join(3000);
				assertFalse(thread.isAlive(), thread.getName());
			}
		}
	}

	/** Connects to the port on loopback, trying again for up to waitMillis while nothing listens there. */
	public static Socket connect(int port, long waitMillis) throws Exception {
		long deadline = System.currentTimeMillis() + waitMillis;
		while (true) {
			try {
				Socket socket = new Socket("localhost", port);
				socket.setSoTimeout(10000);
				return socket;
			} catch (ConnectException e) {
				if (System.currentTimeMillis() > deadline) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
	}

	/** A player joins the public port, sends the message and reads as many bytes back. */
	public static String player(int port, String message, long waitMillis) throws Exception {
		try (Socket player = connect(port, waitMillis)) {
			player.getOutputStream().write(message.getBytes("UTF-8"));
			byte[] answer = new byte[message.length()];
			for (int n = 0, read; n < answer.length; n += read) {
				read = player.getInputStream().read(answer, n, answer.length - n);
				if (read < 0) {
					break;
				}
			}
			return new String(answer, "UTF-8");
		}
	}

	/**
	 * A user of a bridgeserver2 reads its port as a line, and two players join it in turn, each leaving at once:
	 * returns what the user reads for each, then whether the port closes once the user has left.
	 */
	public static String userOfABridgeserver2() throws Exception {
		String read = "";
		int port;
		try (Socket user = connect(9473, 10000)) {
			BufferedReader in = new BufferedReader(new InputStreamReader(user.getInputStream()));
			port = Integer.parseInt(in.readLine());
			for (int i = 0; i < 2; i++) {
				try (Socket player = connect(port, 0)) {
					read += in.read() + " ";
				}
			}
		}
		// the byte for a later player fails to reach the user who left
		for (int i = 0; i < 10; i++) {
			try {
				connect(port, 0).close();
				Thread.sleep(200);
			} catch (ConnectException e) {
				return read + "closed";
			}
		}
		return read + "open";
	}

	/**
	 * Client mode, started on local, joins a player to it with a byte each way; the local server closes and the
	 * player's connection ends. A second player leaves, and the local server's connection ends.
	 */
	public static void clientModeJoinsAndEnds(ServerSocket local) throws Exception {
		local.setSoTimeout(30000);
		// the plugin waits 15 s, then asks for reversebind.bindchooseprefer of config.yml
		Socket player = connect(25565, 30000);
		Socket server = local.accept();
		server.setSoTimeout(10000);
		player.getOutputStream().write('a');
		assertEquals('a', server.getInputStream().read());
		server.getOutputStream().write('b');
		assertEquals('b', player.getInputStream().read());
		server.close();
		assertEquals(-1, player.getInputStream().read());
		player.close();

		player = connect(25565, 0);
		server = local.accept();
		server.setSoTimeout(10000);
		player.close();
		assertEquals(-1, server.getInputStream().read());
		server.close();
	}
}
