// Stand-in for the terminal library's telnet client: commons-net's TelnetClient as it is.
package com.sshtools.terminal.schemes.telnet;

import org.apache.commons.net.telnet.TelnetClient;

public class TerminalTelnetClient extends TelnetClient {
}
