/*
 * Checks that eldanex's bridgeserver2 sends its user byte 1 for each of two players, then closes
 * the port.
 */
package eldanex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import rendavia.loopback;

class bridgeserver2test {
	@Test
	void aUserReadsItsPortAndThenAByteForEachPlayerUntilItLeaves() throws Exception {
		bridgeserver2.main(new String[0]);
		assertEquals("1 1 closed", loopback.userOfABridgeserver2());
	}
}
