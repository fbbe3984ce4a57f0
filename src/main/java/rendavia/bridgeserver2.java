package rendavia;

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
	/**
	 * portback starts one below portup, so the two counters never hand out the same port: upward
	 * 25565, 25566 and so on, downward 25564, 25563 and so on.
	 */
	static int portback = portup - 1;
	static boolean turnup = true;
	static int miliseconds = 50;
	static Timer timer = new Timer();
public static ArrayList<Socket> vpnclients = new ArrayList<Socket>();
	public static void main(String[] args) throws IOException {
		System.out.println("VPN Bridge Listening for VPN Users");
		ServerSocket rendavia = new ServerSocket(9473);
		// java.util.Timer runs every task on one thread, and accept() blocks it, so each user's task
		// runs on a Timer of its own.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				Socket vpnUser;
				try {
					vpnUser = rendavia.accept();
					vpnclients.add(vpnUser);
					System.out.println("client " + vpnUser.getInetAddress() + " connect to vpn server");
					System.out.println("there is " + vpnclients.size() + "vpn clients connected");
					ServerSocket ss = openserversocket();
					PrintWriter pw = new PrintWriter(vpnUser.getOutputStream());
					pw.println(ss.getLocalPort());
					pw.flush();
					Timer usertimer = new Timer();
					usertimer.schedule(new TimerTask() {

						@Override
						public void run() {

							try {
								Socket player = ss.accept();
								vpnUser.getOutputStream().write(1);
								while (player.getInputStream().available() <= 0) {
									if (player.getInputStream().read() == -1) {
										player.close(); // the player has left
										break;
									}
								}

							} catch (Exception e) {
								// Any failure drops this user: it leaves the list, its timer stops and
								// its sockets close.
								vpnclients.remove(vpnUser);
								usertimer.cancel();
								bridgeserver.close(ss, vpnUser);
							}
						}
					}, miliseconds, miliseconds);
				} catch (Exception e) {
				}
			}
		}, miliseconds, miliseconds);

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

	// Alternates between ports counting up from 25565 and down from 25564,
	// skipping any port that cannot be bound.
	static ServerSocket openserversocket() {
		// The direction flips before the bind is tried, so a failed bind retries the other way. If
		// 25565 fails, the next attempt is 25564.
		if (turnup) {
			turnup = false;
			try {
				ServerSocket ss = new ServerSocket(portup);
				portup++;
				return ss;
			} catch (IOException e) {
				portup++;
				return openserversocket();
			}
		} else {
			turnup = true;
			try {
				ServerSocket ss = new ServerSocket(portback);
				portback--;
				return ss;
			} catch (IOException e) {
				portback--;
				return openserversocket();
			}

		}
	}


}
