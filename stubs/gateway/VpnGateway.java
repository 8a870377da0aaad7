/*
 * Stand-in for the VPN gateway, the server that the VPN SDK logs in to; the real one can't be had
 * here. It listens on this machine only, holds one account, and speaks a plain line protocol:
 *   on connect        -> HELLO VpnGateway
 *   LOGIN name pass   -> OK session-N | DENIED reason
 *   LOGOUT            -> BYE session-N | DENIED reason   (then it closes the connection)
 * Each request and its answer are printed, the password masked.
 * Run: java stubs/gateway/VpnGateway.java PORT USER PASSWORD   (PORT 0 takes a free one)
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class VpnGateway {

	private static final AtomicInteger sessions = new AtomicInteger();

	public static void main(String[] args) throws IOException {
		if (args.length != 3) {
			System.err.println("usage: java stubs/gateway/VpnGateway.java PORT USER PASSWORD");
			System.exit(2);
		}
		String user = args[1];
		String password = args[2];
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("VpnGateway listening on " + server.getInetAddress().getHostAddress() + ":"
				+ server.getLocalPort() + " for " + user);
		while (true) {
			Socket client = server.accept();
			new Thread(() -> serve(client, user, password)).start();
		}
	}

	private static void serve(Socket client, String user, String password) {
		String peer = client.getInetAddress().getHostAddress() + ":" + client.getPort();
		String session = null;
		try (Socket c = client;
				BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
				PrintWriter out = new PrintWriter(c.getOutputStream(), true)) {
			System.out.println(peer + " connected");
			out.println("HELLO VpnGateway");
			String line;
			while ((line = in.readLine()) != null) {
				String[] words = line.split(" ", 3);
				String answer;
				String shown = line;
				if (words[0].equals("LOGIN") && words.length == 3) {
					shown = "LOGIN " + words[1] + " ***";
					if (words[1].equals(user) && words[2].equals(password)) {
						if (session == null)
							session = "session-" + sessions.incrementAndGet();
						answer = "OK " + session;
					} else {
						answer = "DENIED wrong name or password";
					}
				} else if (line.equals("LOGOUT")) {
					answer = session == null ? "DENIED not logged in" : "BYE " + session;
				} else {
					answer = "DENIED unknown request";
				}
				System.out.println(peer + " " + shown + " -> " + answer);
				out.println(answer);
				if (line.equals("LOGOUT"))
					break;
			}
			System.out.println(peer + " closed");
		} catch (IOException e) {
			System.out.println(peer + " broke: " + e.getMessage());
		}
	}
}
