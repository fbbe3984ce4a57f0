package eldanex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import rendavia.loopback;

class bridgeservertest {
	@Test
	void clientModeRelaysAPlayerToTheLocalServer() throws Exception {
		loopback.daemon(() -> bridgeserver.main(new String[0]));
		int echo = loopback.echo();
		bridgeserver.main(new String[] { "client", "localhost:" + echo, "localhost:9473" });
		// the plugin waits 15 s, then asks for reversebind.bindchooseprefer of config.yml
		assertEquals("hello eldanex", loopback.player(25565, "hello eldanex", 30000));
	}
}
