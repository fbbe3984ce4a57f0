package rendavia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class bridgeserver2test {
	@Test
	void aUserReadsItsPortAndThenAByteForEachPlayer() throws Exception {
		start.main(new String[0]);
		Socket user = loopback.connect(9473, 10000);
		BufferedReader in = new BufferedReader(new InputStreamReader(user.getInputStream()));
		Socket player = loopback.connect(Integer.parseInt(in.readLine()), 0);
		assertEquals(1, in.read());
		player.close();
	}
}
