/*
 * Runnable submitted by the four-argument MPEGTSTransport.buildListener, as called from
 * TSRequestHandler. It creates a multicast listener connection that carries a path and stream
 * name, registers it and starts it.
 */
package com.veldano.mpegts;

import com.veldano.mpegts.plugin.TSIngestEndpoint;
import com.veldano.server.stream.VeldaNoConnManager;

class MulticastPathStreamListenerTask implements Runnable {

	final String groupName;

	final int groupPort;

	final String path;

	final String streamName;

	final MPEGTSTransport transport;

	MulticastPathStreamListenerTask(MPEGTSTransport transport, String groupName, int groupPort, String path, String streamName) {
		this.transport = transport;
		this.groupName = groupName;
		this.groupPort = groupPort;
		this.path = path;
		this.streamName = streamName;
	}

	@Override
	public void run() {

		MPEGTSConnection conn = (MPEGTSConnection) VeldaNoConnManager.createProConnection(MPEGTSConnection.class);
		if (conn != null) {
			conn.setGroupName(groupName);
			conn.setGroupPort(groupPort);
			conn.setListener(true);
			conn.setPath(path);
			conn.setStreamName(streamName);
			// The id depends only on the multicast flag, the address and the port, so path and
			// stream name do not distinguish endpoints.
			String id = TSIngestEndpoint.generateEndPointId(true, groupName, groupPort);
			TSIngestEndpoint endPoint = TSIngestEndpoint.build(id, conn);
			// A previous endpoint under the same id is disposed, which removes it and closes its
			// connection, before the new one is stored. Storing first would let the dispose remove
			// the new entry.
			TSIngestEndpoint ingestEndPoint = transport.endPoints.putIfAbsent(id, endPoint);
			if (ingestEndPoint != null) {
				transport.disposeEndpoint(ingestEndPoint);
				transport.endPoints.put(id, endPoint);
			}

			conn.start();
		} else {
			transport.logger.warn("MPEGTSConnection creation failed");
		}

	}

}
