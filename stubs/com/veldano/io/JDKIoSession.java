/*
 * Stand-in for the media server's own mina IoSession view of a JDK datagram socket.
 */
package com.veldano.io;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.mina.core.session.DummySession;

public class JDKIoSession extends DummySession {

	public JDKIoSession(InetAddress address, DatagramSocket socket) {
		if (socket != null) {
			setLocalAddress(socket.getLocalSocketAddress());
			setRemoteAddress(new InetSocketAddress(address, socket.getLocalPort()));
		}
	}

}
