/*
 * Relays game traffic between players and VPN users. With zero or one argument it listens on port
 * 9473, reads each VPN user's greeting and optional CHOOSE, DownloadLimit and UploadLimit lines,
 * then opens a public server socket and sends its port back. Each player accepted there gets a
 * fresh channel port, announced to the VPN user as "PORT:n", and a 50 ms timer copies bytes
 * between the player socket and the channel socket. Per-port byte counters, cleared every second,
 * cap each direction. Port counters and direction flags are static and shared by all connections.
 */
package eldanex;

import static rendavia.bridgeserver.acceptfromvpnuser;
import static rendavia.bridgeserver.close;
import static rendavia.bridgeserver.closeifended;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class bridgeserver {
	/**
	 * Maps each public server socket to the VPN user it serves. The sweep below reads this map,
	 * and because it is scheduled with a single delay it runs once, 20 seconds after start.
	 */
	public static HashMap<ServerSocket,Socket> closeopenserversocket = new HashMap<ServerSocket,Socket>();
	
	static boolean debug = true;
	static int portup = 25565;
	static int portback = 25564;
	static boolean turnup = true;
	static int miliseconds = 50;
	HashMap<String,String> abc = new HashMap<String,String>();
	
	/**
	 * Channel ports start at 50000 and 49999 and move apart as openclientport alternates between
	 * the two counters.
	 */
	static int userup = 50000;
	static int userback = 49999;
	static boolean userturnup = true;
	static boolean first = true;
	static HashMap<Integer,Boolean> firsts = new HashMap<Integer,Boolean>();
	
	static int kilo = 1000;
	static int byteto8bit = 8;
	
	static int playerDownloadLimitInKbps = 70000;
	static int playerUploadLimitInKbps = 70000;
	/**
	 * Byte counters are keyed by the public server port, so all players of one VPN user share one
	 * count. They are concurrent maps because every relay timer thread updates them.
	 */
	static ConcurrentHashMap<Integer,Integer> playersDownloadNetLimiter = new ConcurrentHashMap<Integer,Integer>();
	static ConcurrentHashMap<Integer,Integer> playersUploadNetLimiter = new ConcurrentHashMap<Integer,Integer>();
	public static void main(String[] args) throws IOException {
		//after 20 seconds, close the server sockets whose vpn user is already disconnected
		java.util.Timer closetimer = new java.util.Timer();
		closetimer.schedule(new TimerTask(){

			public void run() {
				for(ServerSocket s : closeopenserversocket.keySet()) {
					if(closeopenserversocket.get(s).isClosed()) {
						try {
							s.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			
		},20000);
		
		// Two or more arguments select client mode. With exactly two it prints the example and
		// exits, and with "client a b" it passes a as local and b as remote. Any other first word
		// just returns.
		if(args.length > 1) {
			System.out.println("java -jar rendavia.jar or java -jar rendavia.jar client");
			if(args.length < 3) {
				
				System.out.println("example: java -jar rendavia.jar client localhost:25565 localhost:25565 (1client 2local 3remote)");
				return;
			}
			if("client".equals(args[0])) {
				String local  = args[1];
				String remote = args[2]; 
				start.onEnable2(local, remote);
			}
			return;
		}

		// With seconds at 1 the limits stay 70000. The clearing period below scales by the same
		// factor, so a limit always applies per window.
		int seconds = 1;
		playerDownloadLimitInKbps *= seconds;
		playerUploadLimitInKbps *= seconds;
		//resets the per-port byte counters every interval
		java.util.Timer netlimiter = new java.util.Timer();
		// The first clear comes after one second, then one every 1000*seconds ms, which opens a
		// new counting window for every port.
		netlimiter.schedule(new TimerTask(){

			public void run() {
				playersDownloadNetLimiter.clear();
				playersUploadNetLimiter.clear();
				boolean debugclearnetwork = false;
				if(debugclearnetwork) System.out.println("limpado");
			}
			
		},1000,1000*seconds);
		
		System.out.println("VPN1 Bridge 17/12/2020 Listening for VPN Users in Port 9473");
		System.out.println("The Windows Network Adapter has 65536 ports ");
		System.out.println("udp/tcp and input/output use the same 655263 ports ");
		
		// Each accepted VPN user gets its own Timer, so one slow handshake does not hold up the
		// next accept.
		ServerSocket rendavia = new ServerSocket(9473);
		while(true) {
			System.out.println("loop");
			Socket vpnUser = rendavia.accept();
		
			java.util.Timer timer = new java.util.Timer();
			timer.schedule(new TimerTask() {
				
				public void run(){
					
					try {
						InputStreamReader stream = new InputStreamReader(vpnUser.getInputStream());
						BufferedReader reader = new BufferedReader(stream);
						
						//check is a real client
						System.out.println("first");
						firsts.put(vpnUser.getLocalPort(),true);
						
						// The public port defaults to portup unless a CHOOSE line names another;
						// for example "CHOOSE:25570" gives 25570.
						int choosereaderport = portup;
						//this vpn user's download and upload limits, for its own players alone
						int[] limits = {playerDownloadLimitInKbps, playerUploadLimitInKbps};
						if(firsts.get(vpnUser.getLocalPort())){
							System.out.println("first");
							String greeting = "nothing";
							
							//disconnect if the identification line is not already available or is wrong
							if(!reader.ready() || !(greeting = reader.readLine()).equalsIgnoreCase("Hello VPN Bridge Spigot")) {
								System.out.println(greeting);
								System.out.println(vpnUser.getInetAddress().getHostName() + " connected but did not send identification packets \"Hello VPN Bridge Spigot\"");
								vpnUser.close();
								timer.cancel();

								return;
							}
							
							firsts.put(vpnUser.getPort(),false);
							
							// Lines must come in the order greeting, CHOOSE, DownloadLimit,
							// UploadLimit, and a line without its prefix keeps the default. A
							// missing line makes readLine return null and startsWith throw, and a
							// non-numeric value makes Integer.valueOf throw; both end in the catch
							// that closes the user.
							String choosereader = reader.readLine();
							if(choosereader.startsWith("CHOOSE:")) {
								choosereaderport = Integer.valueOf(choosereader.split(":")[1]);
							}
							
							//update speed 
							String DownloadBandwidthInKbyte = reader.readLine();
							if(DownloadBandwidthInKbyte.startsWith("DownloadLimit:")) {
								limits[0] = Integer.valueOf(DownloadBandwidthInKbyte.split(":")[1]);
							}

							String UploadBandwidthInKbyte = reader.readLine();
							if(UploadBandwidthInKbyte.startsWith("UploadLimit:")) {
								limits[1] = Integer.valueOf(UploadBandwidthInKbyte.split(":")[1]);
							}
						}
						
						System.out.println("vpn client " + vpnUser.getInetAddress().getHostName() + " connected");
						// Registered in the map so the 20-second sweep can close this socket once
						// the VPN user's socket is closed.
						ServerSocket ss = openserversocket(choosereaderport);
						closeopenserversocket.put(ss, vpnUser);
						System.out.println("listening server port: " + ss.getInetAddress().getHostName() + ":" + ss.getLocalPort() + " to client vpn " + vpnUser.getInetAddress().getHostName() + ":" + vpnUser.getPort());
						
						// The first line sent back is the bare public port; every later line is a
						// "PORT:" line for one player.
						PrintWriter pw = new PrintWriter(vpnUser.getOutputStream());
						pw.println(ss.getLocalPort());
						pw.flush();
						
						// Once ss is closed, accept throws and the outer catch closes the VPN
						// user.
						while(!ss.isClosed()) {
							Socket player = ss.accept();
							//tell the vpn user which port to connect to for this player
							ServerSocket clientchannelport = openclientport();
							pw.println("PORT:" + clientchannelport.getLocalPort());
							pw.flush();
							Socket client = acceptfromvpnuser(clientchannelport, vpnUser);
							System.out.println("player user: " + player.getInetAddress().getHostName() + ":" + player.getPort() + " connected to " + ss.getInetAddress().getHostName() + ":" + ss.getLocalPort() + " and redirecting to " + vpnUser.getInetAddress().getHostName() + ":" + vpnUser.getLocalPort() + " through the serversocket-user-client : " + clientchannelport.getInetAddress().getHostName() + ":" + clientchannelport.getLocalPort());
							
							// One timer per player. Each tick checks for closes, then moves only
							// the bytes already available in both directions, so no read here
							// waits for data.
							java.util.Timer timer2 = new java.util.Timer();
							timer2.schedule(new TimerTask() {
								
								public void run() {
									try {
										if(vpnUser.isClosed()) {
											ss.close();
											clientchannelport.close();
											timer.cancel();
											timer.purge();
										}
										if(client.isClosed()) {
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
										if(debugqosbandwidthcontrollernetwork) {
											double download = playersDownloadNetLimiter.get(player.getLocalPort()) != null ? playersDownloadNetLimiter.get(player.getLocalPort()) : 0;
											double upload = playersUploadNetLimiter.get(player.getLocalPort()) != null ? playersUploadNetLimiter.get(player.getLocalPort()) : 0;
											download = download * 8.0 / 1000.0;
											upload = upload * 8.0 / 1000.0;
											System.out.println(player.getInetAddress().getHostAddress() + ":" + player.getLocalPort() + " " + "download: " + download + "/" + (limits[0] / kilo) + "Kbits" + " and " + "upload: " + upload + "/" + (limits[1] / kilo) + "Kbits" + " in " + seconds + " seconds");
										}
										
										//isClosed shows only a close of this side: a side whose peer has closed is closed here
										closeifended(player, client);
										closeifended(client, player);
										
										//player -> vpn user
										while(player.getInputStream().available() > 0) {
											// player.getLocalPort() is the public port, e.g. 25565
											// for every player on it, so the count is shared. Once
											// the count is over limits[0], return leaves the rest
											// in the socket until the next clear, and it also
											// skips the flush and the other direction for this
											// tick.
											int id = player.getLocalPort();
											if(playersDownloadNetLimiter.get(id) != null && playersDownloadNetLimiter.get(id) > limits[0]) {
												return;
											}
											int quantidadedebytes = 1;
											// Adds 1 per byte, so with limit 70000 bytes flow
											// until the count reaches 70001, about 70001 bytes per
											// window.
											int bits = playersDownloadNetLimiter.get(id) != null ? playersDownloadNetLimiter.get(id) + quantidadedebytes : quantidadedebytes;
											playersDownloadNetLimiter.put(id, bits);
											client.getOutputStream().write(player.getInputStream().read());
										}
										client.getOutputStream().flush();
										
										//vpn user -> player
										while(client.getInputStream().available() > 0) {
											int id = player.getLocalPort();
											if(playersUploadNetLimiter.get(id) != null && playersUploadNetLimiter.get(id) > limits[1]) {
												return;
											}
											// Adds 8 per byte, so with limit 70000 the count
											// passes the limit after 8751 bytes (8*8751 = 70008),
											// about 8751 bytes to the player per window.
											int bbytes = byteto8bit;
											int bits = playersUploadNetLimiter.get(id) != null ? playersUploadNetLimiter.get(id) + bbytes : bbytes;
											playersUploadNetLimiter.put(id, bits);
											player.getOutputStream().write(client.getInputStream().read());
										}
										player.getOutputStream().flush();
									}catch(Exception e) {
										e.getMessage();
										//a failed read or write ends the relay: the checks above stop it on the next tick
										close(player, client);
									}
								}
								
							},miliseconds,miliseconds);
						}
					}catch(Exception e) {
						
						//a failed handshake, or a closed public port, ends this vpn user
						close(vpnUser);
						timer.cancel();
					}
				}
				
			},miliseconds); // a tick for the greeting, sent right after connecting, to arrive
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
	
	//alternates between ports above and below the start, moving on while the port is taken
	static ServerSocket openserversocket(int chooseport){
		// Every call flips turnup, so failed binds alternate directions. If 25565 is taken, the
		// retries go to 25566, then portback's 25563, then 25567, then 25562. A success leaves
		// portup and portback unchanged, so a later call first tries the port it is given.
		if(turnup) {
			turnup = false;
			try {
				ServerSocket ss = new ServerSocket(chooseport);
				return ss;
			}catch(IOException e) {
				portup++;
				return openserversocket(portup);
			}
		}else {
			turnup = true;
			try {
				ServerSocket ss = new ServerSocket(chooseport);
				return ss;
			}catch(IOException e) {
				portback--;
				return openserversocket(portback);
			}	
		}	
	}
	
	static ServerSocket openclientport(){
		// The counters advance on success too, so successive channels get 50000, 49999, 50001,
		// 49998. A taken port is skipped, and the retry uses the other counter.
		if(userturnup) {
			userturnup = false;
			try {
				ServerSocket ss = new ServerSocket(userup);
				userup++;
				return ss;
			}catch(IOException e) {
				userup++;
				return openclientport();
			}
		}else {
			userturnup = true;
			try {
				ServerSocket ss = new ServerSocket(userback);
				userback--;
				return ss;
			}catch(IOException e) {
				userback--;
				return openclientport();
			}	
		}	
	}
}
