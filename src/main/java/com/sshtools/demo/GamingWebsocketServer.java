/*
 * Serves the endpoint over websockets on localhost at the port system property, default 8080, then
 * blocks forever.
 */
package com.sshtools.demo;

import org.glassfish.tyrus.server.Server;

public class GamingWebsocketServer {

	public static void main(String[] args) throws Exception {
		new Server("localhost", Integer.getInteger("port", 8080), "/", null, GamingWebsocketEndpoiint.class).start();
		Thread.currentThread().join();
	}
}
