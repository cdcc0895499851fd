/*
 * Runnable submitted by the three-argument MPEGTSTransport.buildListener. It creates a multicast
 * listener connection tagged with a stream name, registers it in the transport's map and starts
 * it.
 */
package com.veldano.mpegts;

import com.veldano.mpegts.plugin.TSIngestEndpoint;
import com.veldano.server.stream.VeldaNoConnManager;

class MulticastStreamListenerTask implements Runnable {

	final String groupName;

	final int groupPort;

	final String streamName;

	final MPEGTSTransport transport;

	MulticastStreamListenerTask(MPEGTSTransport transport, String groupName, int groupPort, String streamName) {
		this.transport = transport;
		this.groupName = groupName;
		this.groupPort = groupPort;
		this.streamName = streamName;
	}

	@Override
	public void run() {

		MPEGTSConnection conn = (MPEGTSConnection) VeldaNoConnManager.createProConnection(MPEGTSConnection.class);
		if (conn != null) {
			conn.setGroupName(groupName);
			conn.setGroupPort(groupPort);
			conn.setListener(true);
			conn.setStreamName(streamName);
			String id = TSIngestEndpoint.generateEndPointId(true, groupName, groupPort);
			TSIngestEndpoint endPoint = TSIngestEndpoint.build(id, conn);
			// On an id clash the old endpoint is disposed, which removes the id and closes its
			// connection, and only then is the new one put. Reversing the order would have the
			// dispose remove the new entry.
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
