// Stand-in for the Spigot server's org.bukkit.Bukkit: only the member this project calls.
// A real server supplies the class; rendavia.jar leaves it out.
package org.bukkit;

public class Bukkit {
	/**
	 * Writes the message to the console, as a server does, and counts the receivers: the console.
	 */
	public static int broadcastMessage(String message) {
		System.out.println(message);
		return 1;
	}
}
