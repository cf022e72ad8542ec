// Stand-in for the terminal library's socket factory: plain TCP sockets.
package com.sshtools.terminal.schemes.telnet;

import org.apache.commons.net.DefaultSocketFactory;

public class TelnetSocketFactory extends DefaultSocketFactory {
}
