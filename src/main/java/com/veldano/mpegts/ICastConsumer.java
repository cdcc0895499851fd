/*
 * Declares the lifecycle every stream consumer offers: consume, stop and session access.
 */
package com.veldano.mpegts;

import org.apache.mina.core.session.IoSession;

public interface ICastConsumer {

    void consume();

    void stop();

    IoSession getIoSession();
	
}
