/*
 * Runnable submitted by the three-argument MPEGTSTransport.buildUnicastListener. It creates a
 * unicast listener connection tagged with a stream name, registers it in the transport's map and
 * starts it.
 */
package com.veldano.mpegts;

import com.veldano.mpegts.plugin.TSIngestEndpoint;
import com.veldano.server.stream.VeldaNoConnManager;

class UnicastStreamListenerTask implements Runnable {

	final String groupName;

	final int groupPort;

	final String streamName;

	final MPEGTSTransport transport;

	UnicastStreamListenerTask(MPEGTSTransport transport, String groupName, int groupPort, String streamName) {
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
			conn.setUnicast(true);
			conn.setStreamName(streamName);
			String id = TSIngestEndpoint.generateEndPointId(false, groupName, groupPort);
			TSIngestEndpoint endPoint = TSIngestEndpoint.build(id, conn);
			// If an endpoint already holds this id, it is disposed, which removes the id and
			// closes its connection, before the new endpoint is put. Doing the put first would let
			// that removal delete the new entry.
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
