/*
 * Runs the same loopback check as eldanex's test against what rendavia's start.main leaves
 * listening on port 9473.
 */
package rendavia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class bridgeserver2test {
	@Test
	void aUserReadsItsPortAndThenAByteForEachPlayerUntilItLeaves() throws Exception {
		start.main(new String[0]);
		assertEquals("1 1 closed", loopback.userOfABridgeserver2());
	}
}
