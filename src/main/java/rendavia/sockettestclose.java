/*
 * Exercises socket behaviour on local port 2323 with no other program. main connects a client to
 * its own server socket, closes the client end, then 50 ms later on a timer thread prints the
 * accepted socket's timeout and both closed flags. main2 closes the server socket and binds the
 * same port again.
 */
package rendavia;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

public class sockettestclose {
	public static void main(String[] args) {
		try {
			ServerSocket hi = new ServerSocket(2323);
			Socket s = new Socket("localhost",2323);
			Socket s2 = hi.accept();
			s2.setSoTimeout(1);
			s2.setKeepAlive(true);
			s.close();
			hi.setSoTimeout(1000);
			hi.setReuseAddress(true);
			Timer t = new Timer();
			t.schedule(new TimerTask() {
				
				@Override
				public void run() {
					try {
						System.out.println(s2.getSoTimeout());
					} catch (IOException e) {
						e.printStackTrace();
					}
						// isClosed reflects only a local close() call, so s prints true and s2
						// false.
						System.out.println(s.isClosed());
						System.out.println(s2.isClosed());
					try {
						System.out.println("hi");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			},50);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void main2(String[] args) {
		try {
			ServerSocket hi = new ServerSocket(2323);
			Socket s = new Socket("localhost",2323);
			hi.close();
			System.out.println(hi.isBound());
			System.out.println(s.isClosed());
			@SuppressWarnings("unused")
			ServerSocket hello = new ServerSocket(2323);
			System.out.println("hi");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
