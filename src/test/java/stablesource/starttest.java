package stablesource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import rendavia.loopback;

class starttest {
	@Test
	void aPlayerGetsExactlyTheLocalServersAnswer() throws Exception {
		loopback.daemon(() -> bridgeserver.main(new String[0]));
		// a connection of the test's own would take the bridge's only user task: give main time to listen
		Thread.sleep(2000);
		start plugin = new start();
		plugin.getConfig().set("localserverip", "localhost:" + loopback.echo());
		plugin.onEnable();
		assertEquals("hello stable hello stable ", loopback.player(25565, "hello stable hello stable ", 10000));
	}
}
