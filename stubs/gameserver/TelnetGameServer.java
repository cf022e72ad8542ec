// Stand-in for the game server at igs.joyjoy.net: a small telnet server that asks for a login and a
// password, then answers each line with the client's terminal type and size.
package gameserver;

import static org.apache.commons.net.telnet.TelnetCommand.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class TelnetGameServer {
	public static void main(String[] args) throws IOException {
		try (ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 6969)) {
			while (true) {
				Socket socket = server.accept();
				new Thread(() -> serve(socket)).start();
			}
		}
	}

	static void serve(Socket socket) {
		try (socket; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
			send(out, IAC, WILL, 1, IAC, DO, 24, IAC, DO, 31, IAC, DO, 10);
			prompt(out, "Login: ");
			String type = "", size = "";
			StringBuilder line = new StringBuilder();
			int lines = 0, b;
			while ((b = in.read()) != -1) {
				if (b == IAC) {
					int command = in.read();
					if (command == WILL && in.read() == 24) {
						send(out, IAC, SB, 24, 1, IAC, SE);
					} else if (command > WILL) {
						in.read();
					} else if (command == SB) {
						int option = in.read();
						ByteArrayOutputStream data = new ByteArrayOutputStream();
						while ((b = in.read()) != -1 && !(b == IAC && in.read() == SE)) {
							data.write(b);
						}
						byte[] d = data.toByteArray();
						if (option == 24) {
							type = new String(d, 1, d.length - 1, StandardCharsets.US_ASCII);
						} else if (option == 31) {
							size = ((d[0] & 255) << 8 | d[1] & 255) + "x" + ((d[2] & 255) << 8 | d[3] & 255);
						}
					}
				} else if (b == '\r') {
					if (++lines == 1) {
						prompt(out, "Password: ");
					} else if (lines == 2) {
						send(out, IAC, WONT, 1);
						prompt(out, "#> ");
					} else if (line.toString().equals("quit")) {
						return;
					} else {
						prompt(out, type + " " + size + ": " + line + "\r\n#> ");
					}
					line.setLength(0);
				} else if (b != '\n' && b != 0) {
					line.append((char) b);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static void send(OutputStream out, int... bytes) throws IOException {
		for (int b : bytes) {
			out.write(b);
		}
	}

	static void prompt(OutputStream out, String text) throws IOException {
		out.write((text + (char) DM).getBytes(StandardCharsets.ISO_8859_1));
	}
}
