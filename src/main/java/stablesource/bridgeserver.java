package stablesource;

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

public class bridgeserver {

	static boolean debug = true;

	
	static int portup = 25565;
	static int portback = 25564;
	
	static boolean turnup = true;
	
	static int miliseconds = 50;
	
	static Timer timer = new Timer();
	
	HashMap<String, String> abc = new HashMap<String, String>();

	public static void main(String[] args) throws IOException {
		
		System.out.println("VPN Bridge Listening for VPN Users in Port 9473");
		
		ServerSocket rendavia = new ServerSocket(9473);
		
		while (true) {
		Socket vpnUser = rendavia.accept();
		// accept() below blocks its timer's thread for good, so each vpn user gets a Timer of its own
		new Timer().schedule(new TimerTask() {
			
			@Override
			public void run() {
				
				try {
					
					InputStreamReader stream = new InputStreamReader(vpnUser.getInputStream());
					BufferedReader reader = new BufferedReader(stream);
					
					if (vpnUser.getInputStream().available() <= 0 || "VPN Bridge Spigot".equals(reader.readLine())) {
						
					
					System.out.println("vpn client "+vpnUser.getInetAddress().getHostName() + " connected");
											

					
					//create the server socket returning the locvalid server in the ramdon port
					ServerSocket ss = openserversocket();
					
					System.out.println("listeting server port: "+ss.getInetAddress().getHostName() + ":" + ss.getLocalPort()
					+ " to client vpn "+vpnUser.getInetAddress().getHostName()+":"+vpnUser.getPort());
					
					
					// server request respond return port vpn bridge
					PrintWriter pw = new PrintWriter(vpnUser.getOutputStream());
					pw.println(ss.getLocalPort());
					pw.flush();
					
					while(true) {
						Socket player = ss.accept();
						
							System.out.println("player user: "+player.getInetAddress().getHostName() + ":"+ player.getPort() 
							+ " connected to "+ss.getInetAddress().getHostName() + ":" + ss.getLocalPort() + " and redirecting to "
							+vpnUser.getInetAddress().getHostName()+":"+vpnUser.getLocalPort());
							
							
							Timer timer2 = new Timer();
							
							//loop to send from player to vpn and vpn to player
						timer2.schedule(new TimerTask() {
							
							@Override
							public void run() {
								
								try {
									if (vpnUser.isClosed()) {
										ss.close();
										player.close();
										timer2.cancel();
									}
									if (player.isClosed()) {
										timer2.cancel();
										return;
									}
									// isClosed shows only a close of this side: a side whose peer has closed is closed here
									closeifended(player, vpnUser);
									closeifended(vpnUser, player);
									while (player.getInputStream().available() > 0) {
										vpnUser.getOutputStream().write(player.getInputStream().read());
									}
									vpnUser.getOutputStream().flush();
									while (vpnUser.getInputStream().available() > 0) {
										player.getOutputStream().write(vpnUser.getInputStream().read());
									}
									player.getOutputStream().flush();
									
								} catch (Exception e) {	e.printStackTrace(); e.getMessage(); close(player);}
								
							}
						} , miliseconds, miliseconds);
					//end loop
					}
					  //end client connect to server socket
					}
					else {
						System.out.println(rendavia.getInetAddress()+" connected but did not send identification packets");
					}
				} catch (Exception e) {
					e.printStackTrace();
				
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

void relayPingBridgeSideServer() {}

void relayPingClientUserSideTestPong() {}

static ServerSocket openserversocket() {
	if(turnup) {
		turnup = false;
	try {
	ServerSocket ss = new ServerSocket(portup);
	portup++;
	return ss;
	}
	catch (IOException e) {
		portup++;
		return openserversocket();
	}
	
	}
	else {
		turnup = true;
		try {
			ServerSocket ss = new ServerSocket(portback);
			portback--;
			return ss;
			}
			catch (IOException e) {
				portback--;
				return openserversocket();
			}
	}
}
}
