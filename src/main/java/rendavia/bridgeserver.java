/*
 * Relays players who connect to a public port through to a vpn user who has connected in to the
 * bridge on port 9473. Each vpn user sends a greeting, then CHOOSE:, DownloadLimit: and
 * UploadLimit: lines, and gets back the number of a public port opened for it. For each player
 * that connects there, the bridge opens a channel port, tells the user "PORT:n", waits for the
 * user's host to connect to it, and then copies bytes between player and channel every 50 ms under
 * per-window byte limits. Two shared timers empty the limit counters each second and close public
 * ports whose user's TIMEOUT lines have stopped. With two or more arguments it runs the client
 * side instead.
 */
package rendavia;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class bridgeserver {
	/**
	 * Maps each public server socket to the control socket of the vpn user it was opened for;
	 * filled once the port is ready to announce.
	 */
	public static HashMap<ServerSocket, Socket> closeopenserversocket = new HashMap<ServerSocket, Socket>();
	static boolean debug = true;
	static int portup = 25565;
	static int portback = 25564;
	/**
	 * Time in milliseconds of the last TIMEOUT line seen for each public server socket, read by
	 * the sweep in main. A port enters this map only when its first TIMEOUT line arrives, so a
	 * port whose user never sends one is not swept.
	 */
	public static ConcurrentHashMap<ServerSocket, Long> timeout = new ConcurrentHashMap<ServerSocket, Long>();

	/**
	 * Chooses which way openserversocket moves when a port is taken: true counts portback down,
	 * false counts portup up, and each fallback flips it.
	 */
	static boolean turnup = true;

	static int miliseconds = 50;

	HashMap<String, String> abc = new HashMap<String, String>();

	/**
	 * Next channel ports handed out by openclientport: userup counts up from 50000, userback
	 * counts down from 49999.
	 */
	static int userup = 50000;
	static int userback = userup - 1;
	static boolean userturnup = true;
	static boolean first = true;

	static HashMap<Integer, Boolean> firsts = new HashMap<Integer, Boolean>();
	
	static int kilo = 1000;
	static int byteto8bit = 8;
	
	/**
	 * Default per-window budgets for each vpn user, replaced by its DownloadLimit: and
	 * UploadLimit: lines and compared directly against the counters below.
	 */
	static int playerDownloadLimitInKbps = 70000; //Kbits
	static int playerUploadLimitInKbps = 70000; //Kbits
	
	
	/**
	 * Counts per window, keyed by a player socket's local port, which is the public port, so all
	 * players on one public port share one count; the netlimiter timer empties both maps.
	 */
	static ConcurrentHashMap<Integer, Integer> playersDownloadNetLimiter = new ConcurrentHashMap<Integer, Integer>();
	static ConcurrentHashMap<Integer, Integer> playersUploadNetLimiter = new ConcurrentHashMap<Integer, Integer>();

	public static void main(String[] args) throws IOException {
		// Exactly two arguments only print usage; three or more with "client" first pass the local
		// and remote addresses to start.onEnable2; any other first word returns without running
		// the bridge. Zero or one argument runs the bridge.
		if (args.length > 1) {

			System.out.println("java -jar rendavia.jar or java -jar rendavia.jar client");
			if (args.length < 3) {
				System.out.println("example: java -jar rendavia.jar client localhost:25565 localhost:25565 (1client 2local 3remote)");
				return;
			}
			
			if (args[0].equals("client")) {
				String local = args[1];
				String remote = args[2];
				start.onEnable2(local, remote);
			}
			return;
		}
		
		Timer closetimer = new Timer();
		closetimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				for(ServerSocket s : timeout.keySet()) {
					// A port is closed once its last mark is 20 seconds old; with checks every 10
					// seconds, that happens 20 to 30 seconds after the mark. Closing it makes that
					// user's accept throw, which ends the user's handling.
					if (timeout.get(s)+20000 <= System.currentTimeMillis()) {
						try {
							s.close();
						}
						catch (Exception e) {
							
						}
					}
				}
				
			}
		}, 10000, 10000);
		
        // Scales the default budgets and the clearing period together: with 2, each default
        // doubles to 140000 and the counters clear every 2000 ms, leaving the rate unchanged.
        int seconds = 1;
        
        playerDownloadLimitInKbps *= seconds;
        playerUploadLimitInKbps *= seconds;
        
		Timer netlimiter = new Timer();
		netlimiter.schedule(new TimerTask() {
			
			@Override
			public void run() {
		
				playersDownloadNetLimiter.clear();
				playersUploadNetLimiter.clear();
				
				boolean debugclearnetwork = false;
				
				if ( debugclearnetwork) {
					System.out.println("limpado");
				}
			}
			
		}, 1000, 1000*seconds);
		

		System.out.println("VPN Bridge (24/12/2020) - Listening for VPN Users in Port 9473");
		
		System.out.println("The Windows Network Adapter has 65536 ports ");

		System.out.println("The connection UDP/TCP and input/output use the same 65536 ports ");
		

		ServerSocket rendavia = new ServerSocket(9473);

		while (true) {
			System.out.println("Loop Thread Waiting ...");
			// Each vpn user is served on a Timer thread of its own, so this loop goes straight
			// back to accept.
			Socket vpnUser = rendavia.accept();

			Timer timer = new Timer();
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					try {
						InputStreamReader stream = new InputStreamReader(vpnUser.getInputStream());
						BufferedReader reader = new BufferedReader(stream);

						System.out.println("Connecting ..");

						firsts.put(vpnUser.getLocalPort(), true);

						int choosereaderport = portup;
						// this vpn user's download and upload limits, for its own players alone
						int[] limits = { playerDownloadLimitInKbps, playerUploadLimitInKbps };

						if (firsts.get(vpnUser.getLocalPort())) {
							System.out.println("Connecting ...");

							String greeting = "nothing";
							// ready() requires the greeting to be buffered already; if it is not,
							// greeting stays "nothing", which is printed before the connection is
							// closed.
							if (reader.ready() && (greeting = reader.readLine()).equalsIgnoreCase("Hello VPN Bridge Spigot")) {
								// identification accepted
							} else {
								System.out.println(greeting);
								System.out.println(vpnUser.getInetAddress().getHostName()
										+ " connected but did not send identification packets \"Hello VPN Bridge Spigot\"");
								vpnUser.close();
								timer.cancel();
								
								return;
							}

							firsts.put(vpnUser.getPort(), false);

							// The three lines are read in this order whether or not each has its
							// prefix; a line without it keeps the default. A missing line (null)
							// or a non-number value throws to the outer catch, which closes the
							// user.
							String choosereader = reader.readLine();
							if (choosereader.startsWith("CHOOSE:")) {
								
								choosereaderport = Integer.valueOf(choosereader.split(":")[1]);

							}
							String DownloadBandwidthInKbyte = reader.readLine();
							if(DownloadBandwidthInKbyte.startsWith("DownloadLimit:")) {
								// Writes into the array rather than a local, so the relay tasks,
								// which can capture only effectively final locals, see the value.
								limits[0] = Integer.valueOf(DownloadBandwidthInKbyte.split(":")[1]);
							}
							
							String UploadBandwidthInKbyte = reader.readLine();
							if(UploadBandwidthInKbyte.startsWith("UploadLimit:")) {
								limits[1] = Integer.valueOf(UploadBandwidthInKbyte.split(":")[1]);
							}
						}
						
						

						System.out.println(
								"vpn client " + vpnUser.getInetAddress().getHostName() + " connected");

						// create the server socket returning the locvalid server in the ramdon port
						ServerSocket ss = openserversocket(choosereaderport);

						Timer timeout = new Timer();
						timeout.schedule(new TimerTask() {

							@Override
							public void run() {

								try {
									// Blocks this timer's thread until a line arrives. Lines not
									// starting with TIMEOUT are dropped; at end of stream readLine
									// returns null, so startsWith throws into the catch.
									String timeout = reader.readLine();
									if (timeout.startsWith("TIMEOUT")) {
										bridgeserver.timeout.put(ss, System.currentTimeMillis());
									}

								} catch (Exception e) {

									// the vpn user has left: its lines stop, and the sweep closes its public port
									timeout.cancel();
								}
							}
						}, 1000, 1000);

						bridgeserver.closeopenserversocket.put(ss, vpnUser);

						System.out.println("listening server port: " + ss.getInetAddress().getHostName() + ":"
								+ ss.getLocalPort() + " to client vpn " + vpnUser.getInetAddress().getHostName() + ":"
								+ vpnUser.getPort());

						// server request respond return port vpn bridge
						PrintWriter pw = new PrintWriter(vpnUser.getOutputStream());
						// The first reply on the control connection is the bare public port
						// number; later lines carry the PORT: prefix.
						pw.println(ss.getLocalPort());
						pw.flush();

						// Runs until the sweep or the relay closes ss; accept then throws,
						// reaching the outer catch.
						while (!ss.isClosed()) {
							Socket player = ss.accept(); // wait a person connect to the vpn bridge destination server socket
														// (server-socket)

							ServerSocket clientchannelport = openclientport();
							
							// The user learns the channel port from this line and must connect to
							// it from the same host address; until it does, this loop accepts no
							// further player.
							pw.println("PORT:"+clientchannelport.getLocalPort());
							pw.flush();

							Socket client = acceptfromvpnuser(clientchannelport, vpnUser);// channel to exchange data (server-socket-user-client)

							System.out.println("player user: " + player.getInetAddress().getHostName() + ":" + player.getPort()
									+ " connected to " + ss.getInetAddress().getHostName() + ":" + ss.getLocalPort()
									+ " and redirecting to " + vpnUser.getInetAddress().getHostName() + ":"
									+ vpnUser.getLocalPort() + " through the serversocket-user-client : " + clientchannelport.getInetAddress().getHostName() + ":"
											 + clientchannelport.getLocalPort());

							
							// thread for relaying and close control, close the vpn socket/s
							Timer timer2 = new Timer();
							timer2.schedule(new TimerTask() {

								@Override
								public void run() {

									try {
										// A closed control connection tears down the public port
										// and the channel port and stops the user's timer; the
										// player pair is handled by the checks below.
										if (vpnUser.isClosed()) {
											ss.close();
											clientchannelport.close();
											timer.cancel();
											timer.purge();
											
										}
										if (client.isClosed()) {
											player.close();
											clientchannelport.close();
											timer2.cancel();
											timer2.purge();
										}
										if(player.isClosed()) {
											client.close();
											clientchannelport.close();
											timer2.cancel();
											timer2.purge();
										}
										
										boolean debugqosbandwidthcontrollernetwork = false;
										
										if (debugqosbandwidthcontrollernetwork) {
											double download = playersDownloadNetLimiter.get(player.getLocalPort()) != null ?  playersUploadNetLimiter.get(player.getLocalPort()) : 0;
											double upload = playersUploadNetLimiter.get(player.getLocalPort()) != null ? playersUploadNetLimiter.get(player.getLocalPort()) : 0;
											
											download = download * 8.0 / 1000.0;
											upload = upload * 8.0 / 1000.0;
											
											System.out.println(player.getInetAddress().getHostAddress()+":"+player.getLocalPort()+" "+
													"download: "+download/1000.0+"/" + limits[0]/kilo +"Kbits"+" and "+
													"upload: "+upload/1000.0+"/" +limits[1]/kilo+"Kbits"+" in "+
													seconds+" seconds"
													);
											
										
										}

										// isClosed shows only a close of this side: a side whose peer has closed is closed here
										closeifended(player, client);
										closeifended(client, player);

										// Player to vpn user, one counted per byte. With the
										// default 70000, the check passes at a count of 70000, the
										// count goes to 70001 and that byte is sent, so 70001
										// bytes move per window; return leaves the rest for later
										// ticks.
										while (player.getInputStream().available() > 0) {
											int id = player.getLocalPort();
											
											if (playersDownloadNetLimiter.get(id) != null) {
												if (playersDownloadNetLimiter.get(id) > limits[0]) return;
											}
											
											int quantidadedebytes = 1;
											
											int bits = playersDownloadNetLimiter.get(id) != null ? playersDownloadNetLimiter.get(id)+quantidadedebytes : quantidadedebytes;
											
											playersDownloadNetLimiter.put(id, bits);
											client.getOutputStream().write(player.getInputStream().read());
										}
										
										client.getOutputStream().flush();

										// Vpn user to player, eight counted per byte. With 70000,
										// the count reaches 70000 after 8750 bytes; one more byte
										// lifts it to 70008 and the next check returns, so 8751
										// bytes move per window.
										while (client.getInputStream().available() > 0) {
											int id = player.getLocalPort();
											
											if (playersUploadNetLimiter.get(id) != null) {
												if (playersUploadNetLimiter.get(id) > limits[1]) return;
											}
											
											int bbytes = byteto8bit;
											
											int bits = playersUploadNetLimiter.get(id) != null ? playersUploadNetLimiter.get(id)+bbytes : bbytes;
											
											playersUploadNetLimiter.put(id, bits);
											player.getOutputStream().write(client.getInputStream().read());
										}
										
										
										player.getOutputStream().flush();
										
										

									} catch (Exception e) {
										e.getMessage();
										// a failed read or write ends the relay: the checks above stop it on the next tick
										close(player, client);
									}

								}
							}, miliseconds, miliseconds);
							// end loop

						} // end client connect to server socket

					} catch (Exception e) {
						
						// a failed handshake, or the public port closed by the timeout sweep, ends this vpn user
						close(vpnUser);
						timer.cancel();
					}

				}
			}, miliseconds); // a tick for the greeting, sent right after connecting, to arrive
			// end vpn client connect sock
		}

	}

	List<String> relayips = new ArrayList<String>();

	void relayRendaViaJoin() {

	}

	void SendRelaysArrayListOutput() {

	}

	void relayPingBridgeSideServer() {
	}

	void relayPingClientUserSideTestPong() {
	}

	/**
	 * Tries chooseport first; each failure moves to the next candidate, alternating sides.
	 * Example: 25565 taken with turnup true tries 25563 (portback is decremented before use), then
	 * 25566, then 25562. A success leaves the counters unchanged, so the same chooseport can be
	 * asked for again.
	 */
	static ServerSocket openserversocket(int chooseport) {
		if (turnup) {
			try {
				ServerSocket ss = new ServerSocket(chooseport);
				return ss;
			} catch (IOException e) {
				portback--;
				turnup = false;
				return openserversocket(portback);
			}

		} else {
			try {
				ServerSocket ss = new ServerSocket(chooseport);
				return ss;
			} catch (IOException e) {
				portup++;
				turnup = true;
				return openserversocket(portup);
			}
		}
	}

	// a channel port is for the vpn user's host alone: a connection from anywhere else is closed
	public static Socket acceptfromvpnuser(ServerSocket clientchannelport, Socket vpnUser) throws IOException {
		Socket client = clientchannelport.accept();
		while (!client.getInetAddress().equals(vpnUser.getInetAddress())) {
			client.close();
			client = clientchannelport.accept();
		}
		return client;
	}

	// waits a millisecond for a byte from in and hands it to out; once in's peer has closed, closes in
	public static void closeifended(Socket in, Socket out) throws IOException {
		// Bytes already waiting are left for the relay loop; the 1 ms read runs only when nothing
		// is waiting. The timeout stays set on the socket, but the relay loop reads only after
		// available() reports bytes.
		if (in.getInputStream().available() > 0) {
			return;
		}
		in.setSoTimeout(1);
		try {
			int byte1 = in.getInputStream().read();
			if (byte1 == -1) {
				in.close();
			} else {
				out.getOutputStream().write(byte1);
			}
		} catch (SocketTimeoutException e) {
		}
	}

	// closes each one, whatever the others do
	public static void close(Closeable... sockets) {
		for (Closeable socket : sockets) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Alternates sides on each call, flipping userturnup before trying. The first call opens 50000
	 * and moves userup to 50001; the next opens 49999 and moves userback to 49998. A busy port
	 * still advances its counter, and the retry goes to the other side.
	 */
	static ServerSocket openclientport() {
		if (userturnup) {
			userturnup = false;
			try {
				ServerSocket ss = new ServerSocket(userup);
				userup++;
				return ss;
			} catch (IOException e) {
				userup++;
				return openclientport();
			}

		} else {
			userturnup = true;
			try {
				ServerSocket ss = new ServerSocket(userback);
				userback--;
				return ss;
			} catch (IOException e) {
				userback--;
				return openclientport();
			}
		}
	}
}
