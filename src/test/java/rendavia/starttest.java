package rendavia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

class starttest {
	/**
	 * The server enables three plugins: this generation's and eldanex's reach a bridge, and an eldanex one with a
	 * malformed address says it failed. Once disabled, each ends its link to the bridge and its timers.
	 */
	@Test
	void aDisabledPluginEndsItsLinkAndItsTimers() throws Exception {
		JavaPlugin[] plugins = { new start(), new eldanex.start(), new eldanex.start() };
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ServerSocket bridge = new ServerSocket(0)) {
			bridge.setSoTimeout(30000);
			plugins[0].getConfig().set("vpnserverip", "localhost:" + bridge.getLocalPort());
			plugins[1].getConfig().set("vpnserverip", "localhost:" + bridge.getLocalPort());
			plugins[2].getConfig().set("vpnserverip", "localhost");
			Set<Thread> before = Thread.getAllStackTraces().keySet();
			System.setOut(new PrintStream(out, true));
			for (JavaPlugin plugin : plugins) {
				plugin.onEnable();
			}
			BufferedReader[] links = new BufferedReader[2];
			for (int i = 0; i < 2; i++) {
				Socket link = bridge.accept();
				link.setSoTimeout(5000);
				links[i] = new BufferedReader(new InputStreamReader(link.getInputStream()));
				assertEquals("Hello VPN Bridge Spigot", links[i].readLine());
				// a port line, so that the plugin's reader timer shows it runs before the disable
				link.getOutputStream().write("50000\n".getBytes());
			}
			for (int i = 0; i < 50 && (out.toString().split("Connected To Port: 50000").length < 3
					|| !out.toString().contains("Connection Error")); i++) {
				Thread.sleep(100);
			}
			assertEquals(3, out.toString().split("Connected To Port: 50000").length);
			assertTrue(out.toString().contains("VPN Bridge Connection Error. Try Again."));

			for (JavaPlugin plugin : plugins) {
				plugin.onDisable();
			}
			for (BufferedReader link : links) {
				// the rest of the handshake, and the TIMEOUT lines sent so far
				String line = "";
				for (int i = 0; i < 10 && line != null; i++) {
					line = link.readLine();
				}
				assertNull(line);
			}
			loopback.timersEnd(before);
		} finally {
			System.setOut(console);
		}
	}
}
