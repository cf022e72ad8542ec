// Stand-in for the terminal library's websocket endpoint base; README.md gives its protocol.
package com.sshtools.terminal.websocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

import javax.websocket.CloseReason;
import javax.websocket.CloseReason.CloseCodes;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;

public abstract class AbstractAnnotatedClientSideTerminalEndpoint {

	protected Terminal terminal;

	@OnOpen
	public void onOpen(Session session) {
		terminal = new Terminal(session);
	}

	@OnMessage
	public void onText(String text, Session session) throws IOException {
		String[] args = text.split(" ");
		if (args[0].equals("init")) {
			terminal.type = args[1];
			terminal.columns = Integer.parseInt(args[2]);
			terminal.rows = Integer.parseInt(args[3]);
			try {
				onInitTerminal(terminal.type, terminal.columns, terminal.rows);
				onOpenTerminal();
			} catch (Exception e) {
				session.close(new CloseReason(CloseCodes.UNEXPECTED_CONDITION, e.getMessage()));
			}
		} else if (args[0].equals("resize")) {
			terminal.columns = Integer.parseInt(args[1]);
			terminal.rows = Integer.parseInt(args[2]);
			changeTerminalDimensions(terminal.columns, terminal.rows);
		}
	}

	@OnMessage
	public void onBinary(byte[] data) throws IOException {
		onDataIn(data, 0, data.length);
	}

	protected abstract void onInitTerminal(String term, int width, int height) throws IOException;

	protected abstract void onOpenTerminal() throws Exception;

	protected abstract void onDataIn(byte[] array, int off, int len) throws IOException;

	protected abstract void changeTerminalDimensions(int width, int height) throws IOException;

	/** The server's side of the browser terminal. */
	protected static class Terminal {
		private final Session session;
		private final ByteArrayOutputStream output = new ByteArrayOutputStream();
		private String type;
		private int columns, rows, outputEOL;

		Terminal(Session session) {
			this.session = session;
		}

		public String getTerminalType() {
			return type;
		}

		public int getColumns() {
			return columns;
		}

		public int getRows() {
			return rows;
		}

		public int getOutputEOL() {
			return outputEOL;
		}

		public synchronized void setOutputEOL(int outputEOL) {
			this.outputEOL = outputEOL;
			send("eol " + outputEOL);
		}

		public synchronized void setLocalEcho(boolean localEcho) {
			send("echo " + localEcho);
		}

		public synchronized void write(byte[] b) {
			output.writeBytes(b);
		}

		public synchronized void flush() throws IOException {
			session.getBasicRemote().sendBinary(ByteBuffer.wrap(output.toByteArray()));
			output.reset();
		}

		private void send(String text) {
			try {
				session.getBasicRemote().sendText(text);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}
}
