/*
 * Runs a main with System.out captured, waits for the expected number of lines, and returns the
 * output with line separators turned into \n.
 */
package rendavia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class printtest {
	static String printed(Runnable main, int lines) throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			main.run();
			// Waits up to 5 s in 100 ms steps: four finished lines split into five pieces, so
			// lines = 4 stops at the fourth newline.
			for (int i = 0; i < 50 && out.toString().split("\n", -1).length <= lines; i++) {
				Thread.sleep(100);
			}
		} finally {
			// Restored in finally, so a failing main does not leave later tests printing into the
			// buffer.
			System.setOut(console);
		}
		return out.toString().replace(System.lineSeparator(), "\n");
	}

	@Test
	void systemoutcolorPrintsTheEscapeAsText() throws Exception {
		assertEquals("\\033[0;31m HELLO\n", printed(() -> systemoutcolor.main(new String[0]), 1));
	}

	@Test
	void sockettestclosePrintsTheServerSideAfterTheClientCloses() throws Exception {
		assertEquals("1\ntrue\nfalse\nhi\n", printed(() -> sockettestclose.main(new String[0]), 4));
	}
}
