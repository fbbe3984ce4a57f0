/*
 * Starts one rendavia bridge on a daemon thread for the whole class, and drives its plugin port
 * 9473 by hand. The plugin helper writes the greeting, a chosen public port and both rate limits.
 * It returns a reader on which the bridge answers first with the public port. After a player
 * joins, the bridge sends a line whose part after a colon is a channel port. Tests cover client
 * mode, a wrong greeting, a taken port, throttling and teardown once the plugin leaves.
 */
package rendavia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class bridgeservertest {
	static final String GREETING = "Hello VPN Bridge Spigot";

	@BeforeAll
	static void bridge() {
		loopback.daemon(() -> bridgeserver.main(new String[0]));
	}

	/** Does the plugin's part of the handshake by hand and returns the bridge's lines. */
	static BufferedReader plugin(String greeting, int choose, int limit, String then) throws Exception {
		Socket plugin = loopback.connect(9473, 10000);
		PrintWriter pw = new PrintWriter(plugin.getOutputStream());
		// Download and upload limits get the same value, and then carries any extra lines sent
		// after the handshake, such as TIMEOUT.
		pw.print(greeting + "\nCHOOSE:" + choose + "\nDownloadLimit:" + limit + "\nUploadLimit:" + limit + "\n" + then);
		pw.flush();
		return new BufferedReader(new InputStreamReader(plugin.getInputStream()));
	}

	static int freeport() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	@Test
	void clientModeRelaysAPlayerToTheLocalServerUntilEitherEnds() throws Exception {
		try (ServerSocket local = new ServerSocket(0)) {
			bridgeserver.main(new String[] { "client", "localhost:" + local.getLocalPort(), "localhost:9473" });
			loopback.clientModeJoinsAndEnds(local);
		}
	}

	@Test
	void aConnectionWithoutTheGreetingIsClosedWithNoPort() throws Exception {
		// The greeting lacks " Spigot", so the bridge sends no port and closes the connection, and
		// readLine gives null.
		assertNull(plugin("Hello VPN Bridge", freeport(), 70000, "").readLine());
	}

	@Test
	void aTakenPublicPortMovesToAnother() throws Exception {
		try (ServerSocket taken = new ServerSocket(0)) {
			// The bridge answers with the port it actually bound, while taken keeps the chosen one
			// occupied.
			int port = Integer.parseInt(plugin(GREETING, taken.getLocalPort(), 70000, "").readLine());
			assertNotEquals(taken.getLocalPort(), port);
			loopback.connect(port, 0).close();
		}
	}

	@Test
	void theLimitHoldsATransferToItsOneSecondWindows() throws Exception {
		// 800 bits a window lets about 100 bytes through to the player: 400 bytes need four windows
		BufferedReader bridge = plugin(GREETING, freeport(), 800, "");
		Socket player = loopback.connect(Integer.parseInt(bridge.readLine()), 0);
		// a later vpn user's limits leave this one's as they are
		plugin(GREETING, freeport(), 70000, "").readLine();
		// The next line names, after a colon, the channel port given to the player who just
		// joined.
		Socket channel = loopback.connect(Integer.parseInt(bridge.readLine().split(":")[1]), 0);
		long start = System.currentTimeMillis();
		channel.getOutputStream().write(new byte[400]);
		for (int n = 0; n < 400; n++) {
			assertNotEquals(-1, player.getInputStream().read());
		}
		assertTrue(System.currentTimeMillis() - start >= 2000);
	}

	@Test
	void thePublicPortClosesAndTheUsersTimersEndOnceThePluginLeaves() throws Exception {
		// the bridge's own timers have started
		loopback.connect(9473, 10000).close();
		// Threads alive now are excluded, so timersEnd judges only the Timer threads started by
		// this user's session.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		int port = freeport();
		BufferedReader bridge = plugin(GREETING, port, 70000, "TIMEOUT\n");
		assertEquals(port, Integer.parseInt(bridge.readLine()));
		// Closing the reader closes the socket's input stream and with it the socket, which is how
		// the plugin leaves.
		bridge.close();
		boolean closed = false;
		// Polls once a second for up to 35 s until the bridge releases the public port.
		long deadline = System.currentTimeMillis() + 35000;
		while (!closed && System.currentTimeMillis() < deadline) {
			// bound again once the bridge has closed it: a player probing it would wait on a channel port
			try (ServerSocket free = new ServerSocket(port)) {
				closed = true;
			} catch (BindException e) {
				Thread.sleep(1000);
			}
		}
		assertTrue(closed);
		loopback.timersEnd(before);
	}
}
