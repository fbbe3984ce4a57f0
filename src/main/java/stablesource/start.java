/*
 * Plugin side of the bridge. On enable it reads host:port pairs from the config keys localserverip
 * and vpnserverip, opens a socket to each, and sends the identification line to the bridge. It
 * then copies whatever bytes are waiting on either socket to the other every 50 ms. main runs
 * bridgeserver2 instead and prints any IOException it throws.
 */
package stablesource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.bukkit.plugin.java.JavaPlugin;

import rendavia.bridgeserver2;

public class start extends JavaPlugin {
	
	
	 static  Timer timer = new Timer();
	 
	 static int miliseconds = 50;
	 
	 boolean firstbyte = true;
	 
	 HashMap<String, Socket> abc = new HashMap<String, Socket>();
	
	

	@SuppressWarnings("deprecation")
	@Override
	public void onEnable() {
		
		System.out.println(this.getConfig().getString("vpnserverip"));

		try {

			// A value without a colon makes split()[1] throw; the catch below prints it and the
			// plugin runs with no relay.
			String localip = this.getConfig().getString("localserverip").split(":")[0];
			
			int port = Integer.valueOf(this.getConfig().getString("localserverip").split(":")[1]);

			Socket local = new Socket(localip, port);
			
			String vpnip = this.getConfig().getString("vpnserverip").split(":")[0];
			
			int vpnport = Integer.valueOf(this.getConfig().getString("vpnserverip").split(":")[1]);

			Socket vpn = new Socket(vpnip, vpnport);

			PrintWriter pw = new PrintWriter(vpn.getOutputStream());
			pw.println("VPN Bridge Spigot");
			pw.flush();

			Timer timer2 = new Timer();

			timer2.schedule(new TimerTask() {

				@Override
				public void run() {

					try {

						// firstbyte, an instance field, lets the first data from the bridge be
						// read once as a line holding the public port; after that, bytes pass
						// straight to the local server.
						if (firstbyte) {
						while (vpn.getInputStream().available() > 0) {
							System.out.println("ok");
							firstbyte = false;
							InputStreamReader stream = new InputStreamReader(vpn.getInputStream());
							BufferedReader reader = new BufferedReader(stream);
							String port = reader.readLine();
							System.out.println("§cVPN Bridge Connected To Port: "+port+", Your Ip is: "+vpn.getInetAddress().getHostName()+":"+port);
						}
						}
						while (vpn.getInputStream().available() > 0) {
							int byte1 = vpn.getInputStream().read();
							local.getOutputStream().write(byte1);
						}
						local.getOutputStream().flush();

						while (local.getInputStream().available() > 0) {
							int byte1 = local.getInputStream().read();
							vpn.getOutputStream().write(byte1);
						}
						vpn.getOutputStream().flush();

					} catch (Exception e) {
						e.printStackTrace();

					}

				}
			}, miliseconds, miliseconds);

		} catch (Exception e) {
			e.printStackTrace();
			return;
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
