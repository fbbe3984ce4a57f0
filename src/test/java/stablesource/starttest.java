package stablesource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;

import org.junit.jupiter.api.Test;

import rendavia.loopback;

class starttest {
	@Test
	void aPlayerGetsExactlyTheLocalServersAnswer() throws Exception {
		loopback.daemon(() -> bridgeserver.main(new String[0]));
		// onEnable connects once: give main time to listen
		Thread.sleep(2000);
		start plugin = new start();
		plugin.getConfig().set("localserverip", "localhost:" + loopback.echo());
		plugin.onEnable();
		assertEquals("hello stable hello stable ", loopback.player(25565, "hello stable hello stable ", 10000));

		// a second plugin is served too, and its player's connection ends with the plugin's
		try (Socket second = loopback.connect(9473, 0)) {
			second.getOutputStream().write("VPN Bridge Spigot\n".getBytes("UTF-8"));
			int port = Integer.parseInt(new BufferedReader(new InputStreamReader(second.getInputStream())).readLine());
			try (Socket player = loopback.connect(port, 0)) {
				second.close();
				assertEquals(-1, player.getInputStream().read());
			}
		}
	}
}
