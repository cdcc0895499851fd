/*
 * Stand-in for the media server's own interface of MPEG-TS ingest connections.
 */
package com.veldano.server.stream.mpegts;

import org.apache.mina.core.session.IoSession;
import org.red5.server.api.IConnection;

public interface IMPEGTSConnection extends IConnection {

	void applyQoS(int streamId);

	IoSession getIoSession();

}
