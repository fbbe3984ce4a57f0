/*
 * Starts eldanex's bridge in server mode on a daemon thread, then a second instance in client mode
 * toward a fresh local listener, and checks that players are relayed, that connections end
 * together, and that the transfer rate from config.yml holds.
 */
package eldanex;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

import rendavia.loopback;

class bridgeservertest {
	@Test
	void clientModeRelaysAPlayerToTheLocalServerUntilEitherEndsWithinTheLimit() throws Exception {
		loopback.daemon(() -> bridgeserver.main(new String[0]));
		try (ServerSocket local = new ServerSocket(0)) {
			bridgeserver.main(new String[] { "client", "localhost:" + local.getLocalPort(), "localhost:9473" });
			loopback.clientModeJoinsAndEnds(local);

			// config.yml's 70 kbit a second lets about 8,750 bytes a second through: 24,000 bytes need three windows
			try (Socket player = loopback.connect(25565, 0); Socket server = local.accept()) {
				server.setSoTimeout(10000);
				long start = System.currentTimeMillis();
				player.getOutputStream().write(new byte[24000]);
				// Reading every byte before taking the time makes the measurement cover the whole
				// throttled transfer of 24,000 bytes.
				for (int n = 0; n < 24000; n++) {
					assertNotEquals(-1, server.getInputStream().read());
				}
				assertTrue(System.currentTimeMillis() - start >= 1000);
			}
		}
	}
}
