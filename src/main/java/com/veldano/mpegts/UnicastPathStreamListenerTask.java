/*
 * Runnable submitted by the four-argument MPEGTSTransport.buildUnicastListener, as called from
 * TSRequestHandler. It creates a unicast listener connection carrying a path and stream name,
 * registers it and starts it.
 */
package com.veldano.mpegts;

import com.veldano.mpegts.plugin.TSIngestEndpoint;
import com.veldano.server.stream.VeldaNoConnManager;

class UnicastPathStreamListenerTask implements Runnable {

	final String groupName;

	final int groupPort;

	final String path;

	final String streamName;

	final MPEGTSTransport transport;

	UnicastPathStreamListenerTask(MPEGTSTransport transport, String groupName, int groupPort, String path, String streamName) {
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
			conn.setUnicast(true);
			conn.setPath(path);
			conn.setStreamName(streamName);
			// Passing false as the first argument marks the id as unicast. Path and stream name do
			// not enter the id, so a second request for the same address and port replaces the
			// first.
			String id = TSIngestEndpoint.generateEndPointId(false, groupName, groupPort);
			TSIngestEndpoint endPoint = TSIngestEndpoint.build(id, conn);
			// The old endpoint is disposed before the new one is put, because dispose removes by
			// id and would otherwise remove the new entry.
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
