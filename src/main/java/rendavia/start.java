/*
 * Bridges a local game server to a remote relay over one control connection. onEnable reads
 * bandwidth limits from the config, clears per-pair byte counters every second, and after 15
 * seconds connects to vpnserverip, sends a greeting, the bind choice and both limits, then a
 * TIMEOUT line each second. A polling timer takes the first line from the relay as the public port
 * and each later PORT:n line as a request to pair a relay connection with a local one, copying
 * bytes both ways every 50 ms under the limits.
 */
package rendavia;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class start extends JavaPlugin {

	static Timer timer = new Timer();
	static int miliseconds = 50;

	boolean firstbyte = true;
	HashMap<String, Socket> sockets = new HashMap<String, Socket>();
	/** What onEnable starts, ended by onDisable. */
	Timer starting, netlimiter, thread, timeout, timer2;
	Socket vpn;

	/**
	 * Limits are kept in bits: configured kilobits times kilo, and each relayed byte counts as
	 * byteto8bit.
	 */
	static int kilo = 1000;
	static int byteto8bit = 8;

	static int playerDownloadLimitInKbps = kilo * 70;
	static int playerUploadLimitInKbps = kilo * 70;
	/**
	 * Bits relayed in the current window, keyed by the local port of each pair's relay-side
	 * socket, which tells pairs apart; netlimiter empties both maps every window.
	 */
	static ConcurrentHashMap<Integer, Integer> playersDownloadNetLimiter = new ConcurrentHashMap<Integer, Integer>();
	static ConcurrentHashMap<Integer, Integer> playersUploadNetLimiter = new ConcurrentHashMap<Integer, Integer>();
	static boolean start2bukkitcolor = false;

	/**
	 * Builds a plugin instance, stores both host:port addresses in its config and runs onEnable
	 * with them.
	 */
	public static void onEnable2(String local, String remote) {

		start2bukkitcolor = true;

		start plugin = new start();
		plugin.getConfig().set("localserverip", local);
		plugin.getConfig().set("vpnserverip", remote);
		plugin.onEnable();
	}

	public void onEnable() {
		starting = new Timer();
		starting.schedule(new TimerTask() {

			@Override
			public void run() {
				Bukkit.broadcastMessage("§cVPN Bridge Starting, Wait the Delay of 15 Seconds for Start For Wait the Server Load All Plugins and Resources Before. ");
			}
		}, 1000);
		start2bukkitcolor = false;
		// Window length in seconds: it scales both limits and sets how often the counters are
		// cleared. With maxkbitsin1second at 70, the limit becomes 70 × 1000 × 1 = 70000 bits.
		int seconds = 1;
		playerDownloadLimitInKbps = getConfig().getInt("netlimiter.bandwidth.players.download.maxkbitsin1second");
		playerDownloadLimitInKbps = playerDownloadLimitInKbps * kilo;
		playerDownloadLimitInKbps = playerDownloadLimitInKbps * seconds;

		playerUploadLimitInKbps = getConfig().getInt("netlimiter.bandwidth.players.upload.maxkbitsin1second");
		playerUploadLimitInKbps = playerUploadLimitInKbps * kilo;
		playerUploadLimitInKbps = playerUploadLimitInKbps * seconds;

		netlimiter = new Timer();
		netlimiter.schedule(new TimerTask() {

			@Override
			public void run() {
				// Clearing lets every pair send again once a window ends; the first clear comes
				// one second after enabling.
				playersDownloadNetLimiter.clear();
				playersUploadNetLimiter.clear();

				boolean debugclearnetwork = false;

				if (debugclearnetwork)
					System.out.println("limpado");
			}
		}, 1000, 1000 * seconds);

		thread = new Timer();
		// The connect runs once, 15 seconds after enabling, matching the delay announced by the
		// starting broadcast.
		thread.schedule(new TimerTask() {

			@Override
			public void run() {

				Bukkit.broadcastMessage(
						"§cVPN Bridge Connecting to " + getConfig().getString("vpnserverip"));

				try {
					// The address is host:port; without a colon or with a non-numeric port this
					// throws and the catch below broadcasts the connection error.
					String vpnip = getConfig().getString("vpnserverip").split(":")[0];
					int vpnport = Integer.valueOf(getConfig().getString("vpnserverip").split(":")[1]);

					vpn = new Socket(vpnip, vpnport);

					if (vpn.isClosed()) {
						Bukkit.broadcastMessage("§cVPN Bridge Connection Error. Try Again.");
						return;
					}

					PrintWriter pw = new PrintWriter(vpn.getOutputStream());

					pw.println("Hello VPN Bridge Spigot");
					pw.flush();

					pw.println("CHOOSE:" + getConfig().getString("reversebind.bindchooseprefer"));
					pw.flush();

					pw.println("DownloadLimit:" + playerDownloadLimitInKbps);
					pw.flush();

					pw.println("UploadLimit:" + playerUploadLimitInKbps);
					pw.flush();

					timeout = new Timer();
					// Sends TIMEOUT once a second from one second on; write errors are ignored so
					// the ticks keep going.
					timeout.schedule(new TimerTask() {

						@Override
						public void run() {
							try {
								pw.println("TIMEOUT");
								pw.flush();
							} catch (Exception e) {
							}

						}
					}, 1000, 1000);

					// one reader for the link: a reader made anew each tick drops the lines it buffered
					InputStreamReader stream = new InputStreamReader(vpn.getInputStream());
					BufferedReader reader = new BufferedReader(stream);
					timer2 = new Timer();
					timer2.schedule(new TimerTask() {

						@Override
						public void run() {
							try {

								// The first line from the relay is the public port; waiting for
								// available bytes keeps readLine from blocking the tick before any
								// data arrives.
								if (firstbyte) {
									if (vpn.getInputStream().available() > 0) {
										Bukkit.broadcastMessage("§cVPN Bridge Connecting ...");
										firstbyte = false;

										String port = reader.readLine();

										if (!start2bukkitcolor) {
											Bukkit.broadcastMessage("§cVPN Bridge Connected To Port: " + port
													+ ", Your Ip is: " + vpn.getInetAddress().getHostName() + ":"
													+ port);
										}
										if (start2bukkitcolor) {
											System.out.println("§cVPN Bridge Connected To Port: " + port
													+ ", Your Ip is: " + vpn.getInetAddress().getHostName() + ":"
													+ port);
										}
									}
								}

								// Read from the config on every tick, so a malformed localserverip
								// throws here and the outer catch skips the whole tick.
								String localip = getConfig().getString("localserverip").split(":")[0];
								int port = Integer.valueOf(getConfig().getString("localserverip").split(":")[1]);

								// ready() is true when the reader has buffered text or the stream
								// has bytes, so lines buffered along with the port line are still
								// picked up.
								if (reader.ready()) {
									String userport = reader.readLine();
									if (userport.startsWith("PORT:")) {

										// Each PORT:n line opens one connection back to the relay
										// host on port n and one to the local server, forming a
										// pair.
										Socket usersocket = new Socket(vpn.getInetAddress(),
												Integer.valueOf(userport.split(":")[1]));

										Socket local = new Socket(localip, port);
										// Each pair gets its own timer. When either side is
										// closed, here or by its peer, the other is closed and
										// the timer cancelled.
										Timer timer2 = new Timer();
										timer2.schedule(new TimerTask() {

											@Override
											public void run() {
												try {
													if (usersocket.isClosed()) {
														local.close();
														timer2.cancel();
													}
													if (local.isClosed()) {
														usersocket.close();
														timer2.cancel();
													}

													boolean debugqosbandwidthcontrollernetwork = getConfig()
															.getBoolean("debugplayerbandwidth");
													if (debugqosbandwidthcontrollernetwork) {
														double download = playersDownloadNetLimiter
																.get(usersocket.getLocalPort()) != null
																		? playersDownloadNetLimiter
																				.get(usersocket.getLocalPort())
																		: 0;
														double upload = playersUploadNetLimiter
																.get(usersocket.getLocalPort()) != null
																		? playersUploadNetLimiter
																				.get(usersocket.getLocalPort())
																		: 0;

														System.out.println(
																usersocket.getInetAddress().getHostAddress() + ":"
																		+ usersocket.getLocalPort() + " "
																		+ "download: " + download / 1000.0 + "/"
																		+ playerDownloadLimitInKbps / kilo + "Kbits"
																		+ " and " + "upload: " + upload / 1000.0 + "/"
																		+ playerUploadLimitInKbps / kilo + "Kbits"
																		+ " in " + seconds + " seconds");
													}

													bridgeserver.closeifended(usersocket, local);
													bridgeserver.closeifended(local, usersocket);

													// Copies only bytes already available, one at a
													// time, so the tick never waits on a read. Past the
													// limit the method returns, skipping this tick's
													// flush and upload loop, and unread bytes wait for
													// the next window. With a 70000-bit limit the check
													// passes up to a count of exactly 70000, so 8751
													// bytes get through per window.
													while (usersocket.getInputStream().available() > 0) {

														int id = usersocket.getLocalPort();
														if (playersDownloadNetLimiter.get(id) != null
																&& playersDownloadNetLimiter.get(id) > playerDownloadLimitInKbps) {
															return;
														}

														int bbytes = byteto8bit;
														int bits = (playersDownloadNetLimiter.get(id) != null
																? playersDownloadNetLimiter.get(id) + bbytes
																: bbytes);
														playersDownloadNetLimiter.put(id, bits);

														int byte1 = usersocket.getInputStream().read();
														local.getOutputStream().write(byte1);
													}
													local.getOutputStream().flush();

													// Same loop for the local server's replies, counted
													// against the upload limit under the same key.
													while (local.getInputStream().available() > 0) {
														int id = usersocket.getLocalPort();
														if (playersUploadNetLimiter.get(id) != null
																&& playersUploadNetLimiter.get(id) > playerUploadLimitInKbps) {
															return;
														}

														int bbytes = byteto8bit;
														int bits = (playersUploadNetLimiter.get(id) != null
																? playersUploadNetLimiter.get(id) + bbytes
																: bbytes);
														playersUploadNetLimiter.put(id, bits);

														int byte1 = local.getInputStream().read();
														usersocket.getOutputStream().write(byte1);
													}
													usersocket.getOutputStream().flush();

												} catch (Exception e) {
													// a failed read or write ends the pair on the next tick
													bridgeserver.close(usersocket, local);
												}
											}
										}, miliseconds, miliseconds);
									}
								}
							} catch (Exception e) {
							}
						}
					}, miliseconds, miliseconds);

				} catch (Exception e) {

					Bukkit.broadcastMessage("§cVPN Bridge Connection Error. Try Again.");
				}

			}
		}, 15000);

	}

	/** A reload enables the plugin again, which starts its timers and link anew. */
	public void onDisable() {
		// Timers onEnable had not yet created are null and skipped; per-pair timers are not in
		// this list and are cancelled only by their own task.
		for (Timer started : new Timer[] { starting, netlimiter, thread, timeout, timer2 }) {
			if (started != null) {
				started.cancel();
			}
		}
		if (vpn != null) {
			bridgeserver.close(vpn);
		}
	}

	public static void main(String[] args) {
		try {
			bridgeserver2.main(args);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
