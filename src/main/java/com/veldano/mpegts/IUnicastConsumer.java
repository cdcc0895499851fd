/*
 * Adds bind, which unicast consumers need before consume can read datagrams.
 */
package com.veldano.mpegts;

import java.net.SocketException;
import java.net.UnknownHostException;

public interface IUnicastConsumer extends ICastConsumer {

    void bind() throws UnknownHostException, SocketException;
	
}
