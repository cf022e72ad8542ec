/*
 * Bridges a browser terminal, reached over a WebSocket, to a remote telnet server. Opening the
 * terminal creates a telnet client, registers the option handlers and this object as negotiation
 * listener, then connects, in that order. A background thread copies server output, minus 0xf2
 * bytes, into the terminal one byte at a time, while keystrokes from the terminal go straight to
 * the telnet output stream. Negotiation callbacks then adjust the terminal's output EOL mode and
 * local echo.
 */
package com.sshtools.demo;

import com.sshtools.profile.ProfileException;
import com.sshtools.terminal.schemes.telnet.TelnetSocketFactory;
import com.sshtools.terminal.schemes.telnet.TerminalTelnetClient;
import com.sshtools.terminal.websocket.AbstractAnnotatedClientSideTerminalEndpoint;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.websocket.server.ServerEndpoint;

import org.apache.commons.net.telnet.EchoOptionHandler;
import org.apache.commons.net.telnet.InvalidTelnetOptionException;
import org.apache.commons.net.telnet.SuppressGAOptionHandler;
import org.apache.commons.net.telnet.TelnetNotificationHandler;
import org.apache.commons.net.telnet.TelnetOption;
import org.apache.commons.net.telnet.TelnetOptionHandler;
import org.apache.commons.net.telnet.TerminalTypeOptionHandler;

@ServerEndpoint("/gaming-emulation")
public class GamingWebsocketEndpoiint extends AbstractAnnotatedClientSideTerminalEndpoint implements TelnetNotificationHandler {
	
	/**
	 * Created per connection in onOpenTerminal and shared by the reader thread and onDataIn.
	 */
	private TerminalTelnetClient client;
	private TelnetSocketFactory socketFactory = new TelnetSocketFactory(); 
	
	@Override
	protected void onOpenTerminal() throws Exception {
		try {

			client = new TerminalTelnetClient();
			client.setSocketFactory(socketFactory);
			
			// Starts with local echo off; receivedNegotiation turns it back on only if the server
			// answers WONT ECHO.
			terminal.setLocalEcho(false); 
			
			try {
				addOptionHandlers();
			} catch (InvalidTelnetOptionException e) {
				// Rewrapped so the outer catch turns every setup I/O failure into a
				// ProfileException.
				throw new IOException("Error registering option handlers: "
						+ e.getMessage());
			}
			client.registerNotifHandler(this);
			
			// The host and port come from the gaming.host and gaming.port system properties, with
			// the built-in defaults when they are unset.
			client.connect(System.getProperty("gaming.host", "igs.joyjoy.net"), Integer.getInteger("gaming.port", 6969));
			
			new Thread() {
				public void run() {
					try {
						try(InputStream in = new FilterDMStream(client.getInputStream())) {
							int i;
							// A one-byte buffer with a flush after each byte keeps interactive
							// output from waiting on a fuller read; the loop ends at end of
							// stream, and an IOException is printed and ends the thread.
							byte[] b = new byte[1];
							while((i = in.read(b)) > -1) {
								// A filtered-out byte yields 0 bytes read
								if (i > 0) {
									terminal.write(b);
									terminal.flush();
								}
							}						
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}.start();
		} catch (IOException e) {
			throw new ProfileException(e);
		}
	}
	
	@Override
	protected void onInitTerminal(String term, int width, int height) throws IOException {
	}
	
	@Override
	protected void onDataIn(byte[] array, int off, int len) throws IOException {
		// Keystrokes pass through unchanged and are flushed at once so the server sees each one
		// immediately.
		client.getOutputStream().write(array, off, len);
		client.getOutputStream().flush();
	}

	@Override
	protected void changeTerminalDimensions(int width, int height) throws IOException {
	}

	protected void addOptionHandlers() throws InvalidTelnetOptionException,
			IOException {

		// Offers nothing itself but accepts a request to report the terminal type; echo is
		// accepted only when done by the server; suppress-go-ahead is both offered and accepted on
		// each side.
		TerminalTypeOptionHandler ttopt = new TerminalTypeOptionHandler(terminal.getTerminalType(), false,
				false, true, false);
		EchoOptionHandler echoopt = new EchoOptionHandler(false, false, false,
				true);
		SuppressGAOptionHandler gaopt = new SuppressGAOptionHandler(true, true,
				true, true);

		// The window size is captured once here and sent during subnegotiation.
		NAWSOptionsHandler nawopt = new NAWSOptionsHandler(terminal.getColumns(), terminal.getRows());
		// Asks the server for option 10 only when output EOL is not already 3.
		CROptionsHandler cropt = new CROptionsHandler(terminal.getOutputEOL() != 3);

		client.addOptionHandler(ttopt);
		client.addOptionHandler(echoopt);
		client.addOptionHandler(nawopt);
		client.addOptionHandler(gaopt);
		client.addOptionHandler(cropt);

	}

	/**
	 * Carries no subnegotiation data; only the WILL/DO exchange matters, and its effect is applied
	 * in receivedNegotiation.
	 */
	class CROptionsHandler extends TelnetOptionHandler {
		public CROptionsHandler(boolean cr) {
			super(TelnetOption.NEGOTIATE_CARRIAGE_RETURN, false, cr, false, false);
		}

		public int[] answerSubnegotiation(int[] suboptionData,
				int suboptionLength) {
			return null;
		}

		public int[] startSubnegotiationLocal() {
			return null;
		}

		public int[] startSubnegotiationRemote() {
			return null;
		}

	}
	
	/**
	 * Strips telnet Data Mark (0xf2) bytes from the stream.
	 */
	class FilterDMStream extends FilterInputStream {

		FilterDMStream(InputStream in) {
			super(in);
		}

		@Override
		public int read() throws IOException {
			// Skips any run of 0xf2 bytes; end of stream (-1) passes through unchanged.
			int r = super.read();
			while(r == 0xf2) {
				r = super.read();
			}
			return r;
		}
		
		@Override
		public int read(byte b[], int off, int len) throws IOException {
			// Compacts the kept bytes back to off, e.g. reading 41 F2 42 F2 keeps 41 42 and
			// returns 2; a read of only 0xf2 bytes returns 0 rather than -1, and bytes past off+bi
			// stay as they were read.
			len = super.read(b, off, len);
			if (len == -1) {
				return -1;
			} else {
				byte[] b2 = new byte[len];
				int bi = 0;
				for (int i = off; i < off + len; i++) {
					if (b[i] != (byte) 0xf2) {
						b2[bi++] = b[i];
					}
				}
				System.arraycopy(b2, 0, b, off, bi);
				return bi;
			}
		}
	}
	
	class NAWSOptionsHandler extends TelnetOptionHandler {
		private int width, height;

		public NAWSOptionsHandler(int w, int h) {
			super(TelnetOption.WINDOW_SIZE, true, false, false, false);
			this.width = w;
			this.height = h;
		}

		public int[] answerSubnegotiation(int[] suboptionData,
				int suboptionLength) {
			return null;
		}

		public int[] startSubnegotiationLocal() {
			// Each dimension is sent as a zero high byte followed by the value, e.g. 80x24 gives
			// WINDOW_SIZE, 0, 80, 0, 24.
			return new int[] { TelnetOption.WINDOW_SIZE, 0, width, 0, height, };
		}

		public int[] startSubnegotiationRemote() {
			return null;
		}
	}

	/**
	 * DO CR or WONT CR sets output EOL to 3, DONT CR or WILL CR sets it to 0, WILL ECHO turns
	 * local echo off and WONT ECHO turns it on; all other codes are ignored.
	 */
	public void receivedNegotiation(int negotiation_code, int option_code) {

		if (negotiation_code == TelnetNotificationHandler.RECEIVED_DO) {
			if (option_code == TelnetOption.NEGOTIATE_CARRIAGE_RETURN) {
				terminal.setOutputEOL(3);
			}
		} else if (negotiation_code == TelnetNotificationHandler.RECEIVED_DONT) {
			if (option_code == TelnetOption.NEGOTIATE_CARRIAGE_RETURN) {
				terminal.setOutputEOL(0);
			}
		} else if (negotiation_code == TelnetNotificationHandler.RECEIVED_WILL) {
			if (option_code == TelnetOption.NEGOTIATE_CARRIAGE_RETURN) {
				terminal.setOutputEOL(0);
			} else if (option_code == TelnetOption.ECHO) {
				terminal.setLocalEcho(false);
			}
		} else if (negotiation_code == TelnetNotificationHandler.RECEIVED_WONT) {
			if (option_code == TelnetOption.NEGOTIATE_CARRIAGE_RETURN) {
				terminal.setOutputEOL(3);
			} else if (option_code == TelnetOption.ECHO) {
				terminal.setLocalEcho(true);
			}
		}
	}

}
