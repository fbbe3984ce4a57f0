/*
 * Relays players' connections from a remote bridge server to the local game server, with a
 * per-connection cap on bytes per second. onEnable reads the caps, starts a timer that clears the
 * byte counters each second, and schedules a one-shot task 15 seconds later that opens the control
 * link, sends a handshake and then polls that link every 50 ms. Each "PORT:n" line on the link
 * makes a pair of sockets, one back to the bridge host on port n and one to the local server. A
 * per-pair timer copies bytes between them every 50 ms, charging 8 bits per byte to counters that
 * the clearing timer empties.
 */
package eldanex;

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
    /**
     * Period in ms of the control-link poll and of each per-pair copy timer, and also the delay
     * before each one's first run.
     */
    static int miliseconds = 50;
    /**
     * Stays true until the first line from the bridge has been read as the assigned port; after
     * that, lines on the link are read as connection requests.
     */
    boolean firstbyte = true;
    HashMap<String, Socket> sockets = new HashMap<>();
    /** What onEnable starts, ended by onDisable. */
    Timer netlimiter, thread, timer2;
    /**
     * Control link to the bridge server, set by the delayed task and closed by onDisable.
     */
    Socket vpn;
    static int kilo = 1000;
    static int byteto8bit = 8;
    /**
     * Overwritten in onEnable from the config value times 1000; only this default applies before
     * that.
     */
    static int playerDownloadLimitInKbps = 70000; //kb in bits
    static int playerUploadLimitInKbps = 70000; //kb in bits
    /**
     * Bits counted in the current window, keyed by the local port of a pair's user socket. The
     * download map counts user-to-local bytes and the upload map local-to-user bytes. A concurrent
     * map is used because the clearing timer and each pair's timer run on their own threads.
     */
    static ConcurrentHashMap<Integer, Integer> playersDownloadNetLimiter = new ConcurrentHashMap<>();
    static ConcurrentHashMap<Integer, Integer> playersUploadNetLimiter = new ConcurrentHashMap<>();
    static boolean start2bukkitcolor = false;

    /**
     * Runs onEnable on a new instance after putting both addresses in its config; both are
     * expected as "host:port".
     */
    public static void onEnable2(String local, String remote) {
        start2bukkitcolor = true;
        start plugin = new start();
        plugin.getConfig().set("localserverip", local);
        plugin.getConfig().set("vpnserverip", remote);
        plugin.onEnable();
    }

    public void onEnable() {
        Bukkit.broadcastMessage("Â§cVPN Bridge Starting, Wait the Delay of 15 Seconds for Start For Wait the Server Load All Plugins and Resources Before. ");

        start2bukkitcolor = false;
        // Length of the counting window: it is multiplied into both limits and is the period of
        // the clearing timer, so the two stay matched.
        int seconds = 1; // for bandwidth control of players
        // kilobits per second
        playerDownloadLimitInKbps = getConfig().getInt("netlimiter.bandwidth.players.download.maxkbitsin1second") * kilo;
        playerDownloadLimitInKbps = playerDownloadLimitInKbps * seconds; //kb in bits
        // max client can send to the server


        // kilobits per second
        playerUploadLimitInKbps = getConfig().getInt("netlimiter.bandwidth.players.upload.maxkbitsin1second") * kilo;
        playerUploadLimitInKbps = playerUploadLimitInKbps * seconds; //kb in bits

        // max server can send to the client

        netlimiter = new Timer();
        // Emptying both maps once per window restarts every pair's count, so a pair stopped at its
        // limit resumes copying on its next tick after a clear.
        netlimiter.schedule(new TimerTask() {
            @Override
            public void run() {
                playersDownloadNetLimiter.clear();
                playersUploadNetLimiter.clear();
                boolean debugclearnetwork = false;
                if (debugclearnetwork)
                    System.out.println("limpado");

            }
        }, 1000, 1000 * seconds);


        thread = new Timer();
        // One-shot task, run 15000 ms after onEnable, which is the delay the broadcast above
        // announces.
        thread.schedule(new TimerTask() {
            @Override
            public void run() {
                Bukkit.broadcastMessage("Â§cVPN Bridge Connecting to " + getConfig().getString("vpnserverip"));
                try {

                    // Expects "host:port". Without a colon or with a non-numeric port, the catch
                    // below broadcasts the error.
                    String vpnip = getConfig().getString("vpnserverip").split(":")[0];
                    int vpnport = Integer.valueOf(getConfig().getString("vpnserverip").split(":")[1]);

                    vpn = new Socket(vpnip, vpnport);

                    if (!vpn.isConnected()) {
                        onEnable();
                    } // falha na conexao nao a bridge server forçar reload

                    // The four handshake lines go out in this order before anything is read from
                    // the link, each flushed at once.
                    PrintWriter pw = new PrintWriter(vpn.getOutputStream());

                    pw.println("Hello VPN Bridge Spigot");
                    pw.flush();

                    pw.println("CHOOSE:" + getConfig().getString("reversebind.bindchooseprefer"));
                    pw.flush();

                    pw.println("DownloadLimit:" + playerDownloadLimitInKbps);
                    pw.flush();

                    pw.println("UploadLimit:" + playerUploadLimitInKbps);
                    pw.flush();

                    // one reader for the link: a reader made anew each tick drops the lines it buffered
                    InputStreamReader stream = new InputStreamReader(vpn.getInputStream());
                    BufferedReader reader = new BufferedReader(stream);
                    timer2 = new Timer();
                    timer2.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            try {

                                // The first line the bridge sends is taken as the public port and
                                // only reported, never used to open a socket.
                                if (firstbyte) {
                                    if (vpn.getInputStream().available() > 0) {
                                        Bukkit.broadcastMessage("Â§cVPN Bridge Connecting ...");
                                        firstbyte = false;
                                        String port = reader.readLine();
                                        if (!start2bukkitcolor) {
                                            Bukkit.broadcastMessage("Â§cVPN Bridge Connected To Port: " + port + ", Your Ip is: " + vpn.getInetAddress().getHostName() + ":" + port);
                                        }

                                        if (start2bukkitcolor) {
                                            System.out.println("Â§cVPN Bridge Connected To Port: " + port + ", Your Ip is: " + vpn.getInetAddress().getHostName() + ":" + port);
                                        }


                                    }
                                }


                                // Parsed anew each tick; a malformed local address throws here,
                                // and the outer catch drops the tick, so no pair is ever opened.
                                String localip = getConfig().getString("localserverip").split(":")[0];
                                int port = Integer.valueOf(getConfig().getString("localserverip").split(":")[1]);




                                // Lines that do not start with "PORT:" are read and dropped, so at
                                // most one request line is handled per tick.
                                if (reader.ready()) {


                                    String userport = reader.readLine();
                                    if (userport.startsWith("PORT:")) {
                                        // For example, "PORT:25001" opens a connection to the
                                        // bridge host on port 25001; a non-numeric port throws and
                                        // the outer catch drops the request.
                                        Socket usersocket = new Socket(vpn.getInetAddress(), Integer.valueOf(userport.split(":")[1]));
                                        Socket local1 = new Socket(localip, port);

                                        // Each pair gets its own timer. It runs until either side
                                        // is seen closed, here or by its peer.
                                        Timer timer2 = new Timer();
                                        timer2.schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                try {


                                                    if (usersocket.isClosed()) {
                                                        local1.close();
                                                        timer2.cancel();
                                                    }

                                                    if (local1.isClosed()) {
                                                        usersocket.close();
                                                        timer2.cancel();
                                                    }

                                                    rendavia.bridgeserver.closeifended(usersocket, local1);
                                                    rendavia.bridgeserver.closeifended(local1, usersocket);

                                                    boolean debugqosbandwidthcontrollernetwork = getConfig().getBoolean("debugplayerbandwidth");
                                                    if (debugqosbandwidthcontrollernetwork) {
                                                        // A port with no entry has sent nothing since the
                                                        // last clear and shows as 0.
                                                        int download = playersDownloadNetLimiter.get(usersocket.getLocalPort()) != null ? playersDownloadNetLimiter.get(usersocket.getLocalPort()) : 0;
                                                        int upload = playersUploadNetLimiter.get(usersocket.getLocalPort()) != null ? playersUploadNetLimiter.get(usersocket.getLocalPort()) : 0;
                                                        // Limits are shown divided by 1000, so a config
                                                        // value of 100 prints as 100.
                                                        System.out.println(usersocket.getInetAddress().getHostAddress() + ":" + usersocket.getLocalPort() + " " + "download: " + download + "/" + playerDownloadLimitInKbps / kilo + "Kbits" + " and " + "upload: " + upload + "/" + playerUploadLimitInKbps / kilo + "Kbits" + " in " + seconds + " seconds");
                                                    }


                                                    // Copies one byte per read for as long as bytes are
                                                    // waiting, charging each one before it is sent.
                                                    while (usersocket.getInputStream().available() > 0) {

                                                        int id = usersocket.getLocalPort();

                                                        boolean loop = true;
                                                        // The body runs at most once, as it ends with a
                                                        // break; only the limit check inside it has an
                                                        // effect.
                                                        while (loop) {

                                                            // The check comes before the charge, so a window
                                                            // lets one byte past the limit. With a limit of
                                                            // 100000, byte 12500 brings the count to 100000,
                                                            // which is not over it, so byte 12501 is still sent
                                                            // (100008) and the next check returns. Returning
                                                            // here also skips the local-to-user direction for
                                                            // this tick.
                                                            if (playersDownloadNetLimiter.get(id) != null && playersDownloadNetLimiter.get(id) > playerDownloadLimitInKbps) {
                                                                return;
                                                            }

                                                            break;

                                                        }
                                                        //verifica se o limit está para ser enviado ao servidor


                                                        int bbytes = byteto8bit;
                                                        // Charges 8 bits to this pair's entry, starting it
                                                        // at 8 if the map was just cleared.
                                                        int bits = playersDownloadNetLimiter.get(id) != null ? playersDownloadNetLimiter.get(id) + bbytes : bbytes;
                                                        playersDownloadNetLimiter.put(id, bits);


                                                        int byte1 = usersocket.getInputStream().read();
                                                        local1.getOutputStream().write(byte1);
                                                    }
                                                    local1.getOutputStream().flush();

                                                    while (local1.getInputStream().available() > 0) {

                                                        int id = usersocket.getLocalPort();

                                                        boolean loop = true;
                                                        while (loop) {

                                                            // Same window rule as the other direction; returning
                                                            // here skips only the final flush to the user.
                                                            if (playersUploadNetLimiter.get(id) != null && playersUploadNetLimiter.get(id) > playerUploadLimitInKbps) {
                                                                return;
                                                            }

                                                            break;

                                                        }
                                                        //verifica se o limit está para ser enviado ao usuario

                                                        int bbytes = byteto8bit; //1 byte = 8 bits
                                                        int bits = playersUploadNetLimiter.get(id) != null ? playersUploadNetLimiter.get(id) + bbytes : bbytes;
                                                        playersUploadNetLimiter.put(id, bits);

                                                        int byte1 = local1.getInputStream().read();
                                                        usersocket.getOutputStream().write(byte1);
                                                    }
                                                    usersocket.getOutputStream().flush();

                                                    return;


                                                } catch (Exception e) {
                                                    // a failed read or write ends the pair on the next tick
                                                    rendavia.bridgeserver.close(usersocket, local1);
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

                    // Any failure in connecting or the handshake lands here, and the one-shot task
                    // does not run again.
                    Bukkit.broadcastMessage("Â§cVPN Bridge Connection Error. Try Again.");
                }
            }
        }, 15000);
    }

    /** A reload enables the plugin again, which starts its timers and link anew. */
    public void onDisable() {
        // Any of these may still be null if the plugin is disabled before onEnable or before the
        // delayed task has run.
        for (Timer started : new Timer[] { netlimiter, thread, timer2 }) {
            if (started != null) {
                started.cancel();
            }
        }
        if (vpn != null) {
            rendavia.bridgeserver.close(vpn);
        }
    }

    public static void main(String[] args) {
        try {
            // Runs a standalone entry point, printing the stack trace of any IOException it
            // throws.
            rendavia.bridgeserver2.main(args);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    }
