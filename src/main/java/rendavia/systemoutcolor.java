/*
 * Prints HELLO after the text \033[0;31m, taken literally, not as an escape.
 */
package rendavia;

public class systemoutcolor {
	public static void main(String[] args) {
		System.out.println("\\033[0;31m HELLO");
	}
}
