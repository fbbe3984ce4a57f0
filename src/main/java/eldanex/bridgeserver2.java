/*
 * Accepts VPN users on port 9473 from one shared timer that ticks every 50 ms, gives each user a
 * public server socket, sends its port as a line, and starts a per-user timer that accepts players
 * there. For each player it writes byte 1 to the VPN user, then reads from the player until data
 * is waiting or the stream ends. A failure in a user's timer removes the user from vpnclients,
 * stops that timer and closes both sockets.
 */
package eldanex;

import static rendavia.bridgeserver.close;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class bridgeserver2 {
	static boolean debug = true;
	static int portup = 25565;
	static int portback = 25564;
	static boolean turnup = true;
	static int miliseconds = 50;
	
	static Timer timer = new Timer();
	public static ArrayList<Socket> vpnclients = new ArrayList<Socket>();
	public static void main(String[] args) throws IOException {
		
		System.out.println("VPN Bridge Listening for VPN Users");
		
		ServerSocket rendavia = new ServerSocket(9473);
		
		// accept blocks the single timer thread, so each tick takes one VPN user and the next tick
		// waits until this one is set up. A failed accept is dropped and retried on the next tick.
		timer.schedule(new TimerTask() {
			public void run(){
				try {
					Socket vpnUser = rendavia.accept();
					vpnclients.add(vpnUser);
					System.out.println("client "+vpnUser.getInetAddress()+" connect to vpn server");
					System.out.println("there is "+vpnclients.size()+"vpn clients connected");
					ServerSocket ss = openserversocket();
					PrintWriter pw = new PrintWriter(vpnUser.getOutputStream());
					pw.println(ss.getLocalPort());
					pw.flush();
					Timer usertimer = new Timer();
					usertimer.schedule(new TimerTask() {
						public void run(){
							try {
								Socket player = ss.accept();
								vpnUser.getOutputStream().write(1);
								// read() blocks until a byte arrives or the stream ends. A result
								// of -1 means the player left; otherwise the loop checks available
								// again.
								while (1 > 0) {
									if(player.getInputStream().available() > 0) break;
									if(player.getInputStream().read() == -1) {
										player.close(); //the player has left
										break;
									}
								}
							}catch(Exception e) {
								vpnclients.remove(vpnUser);
								//and the user's timer stops and its sockets close
								usertimer.cancel();
								close(ss, vpnUser);
							}
						}
					},miliseconds,miliseconds);
				}catch(Exception e) {
					
				}
			}
		},miliseconds,miliseconds);
		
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
	 * The counters move on success as well, so users get 25565, 25564, 25566, 25563 in turn. A
	 * taken port is skipped, and the retry uses the other side.
	 */
	static ServerSocket openserversocket(){
		if(turnup) {
			turnup = false;
			try {
				ServerSocket ss = new ServerSocket(portup);
				portup++;
				return ss;
			}catch(IOException e) {
				portup++;
				return openserversocket();
			}
		}else {
			turnup = true;
			try {
				ServerSocket ss = new ServerSocket(portback);
				portback--;
				return ss;
			}catch(IOException e) {
				portback--;
				return openserversocket();
			}	
		}	
	}
}
