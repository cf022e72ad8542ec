/*
 * Tests the websocket endpoint end to end. start() runs TelnetGameServer on port 6970 in a daemon
 * thread, starts the Tyrus server on port 8125 and sets gaming.host, and each test sets
 * gaming.port before it opens a Client. The Client sends an init text message and types lines as
 * binary frames. It collects every reply into one buffer that await polls: text frames in
 * brackets, binary frames as characters.
 */
package com.sshtools.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gameserver.TelnetGameServer;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.Session;

import org.glassfish.tyrus.server.Server;
import org.junit.BeforeClass;
import org.junit.Test;

public class GamingWebsocketEndpoiintTest {
	static Server server = new Server("localhost", 8125, "/", null, GamingWebsocketEndpoiint.class);

	@BeforeClass
	public static void start() throws Exception {
		Thread game = new Thread(() -> {
			try {
				TelnetGameServer.main(new String[] { "6970" });
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// Daemon, so the server's endless accept loop cannot keep the JVM alive after the tests
		// finish.
		game.setDaemon(true);
		game.start();
		System.setProperty("gaming.host", "localhost");
		server.start();
	}

	@Test
	public void playsASession() throws Exception {
		System.setProperty("gaming.port", "6970");
		Client client = new Client("init vt220 100 30");
		String login = client.await("Login: ");
		// Keeps only what arrived before the first prompt, so the check below covers just the
		// setup messages.
		login = login.substring(0, login.indexOf("Login: "));
		assertTrue(login, login.contains("[echo false]") && login.contains("[eol 3]"));
		client.type("guest");
		client.await("Password: ");
		client.type("secret");
		client.await("[echo true]");
		client.type("who");
		// 0xf2 is the telnet Data Mark sent after each prompt; -1 means none of them reached the
		// client.
		assertEquals(-1, client.await("vt220 100x30: who").indexOf(0xf2));
	}

	@Test
	public void refusedConnectionClosesTheWebsocket() throws Exception {
		System.setProperty("gaming.port", "6971");
		assertTrue(new Client("init vt100 80 24").await("[closed ").contains("Connection refused"));
	}

	@ClientEndpoint
	public static class Client {
		final StringBuilder received = new StringBuilder();
		final Session session;

		Client(String init) throws Exception {
			session = ContainerProvider.getWebSocketContainer().connectToServer(this,
					URI.create("ws://localhost:8125/gaming-emulation"));
			session.getBasicRemote().sendText(init);
		}

		void type(String line) throws Exception {
			session.getBasicRemote().sendBinary(ByteBuffer.wrap((line + "\r").getBytes(StandardCharsets.US_ASCII)));
		}

		@OnMessage
		public synchronized void text(String text) {
			received.append("[" + text + "]");
			notifyAll();
		}

		@OnMessage
		public synchronized void binary(byte[] data) {
			received.append(new String(data, StandardCharsets.ISO_8859_1));
			notifyAll();
		}

		@OnClose
		public synchronized void close(CloseReason reason) {
			// Reuses text() so the close shows up in the buffer as "[closed reason]" and wakes any
			// waiting await.
			text("closed " + reason.getReasonPhrase());
		}

		/**
		 * Waits at most 20 times 500 ms, about 10 seconds, and wakes early on each message; fails
		 * if text never arrives, else returns the whole buffer rather than just the match.
		 */
		synchronized String await(String text) throws InterruptedException {
			for (int i = 0; i < 20 && received.indexOf(text) < 0; i++) {
				wait(500);
			}
			assertTrue(text + " not in " + received, received.indexOf(text) >= 0);
			return received.toString();
		}
	}
}
