/*
 * Runnable submitted by the two-argument MPEGTSTransport.buildUnicastListener. It creates a
 * connection flagged as both listener and unicast, registers it under the unicast id, and starts
 * it after registration.
 */
package com.veldano.mpegts;

import com.veldano.mpegts.plugin.TSIngestEndpoint;
import com.veldano.server.stream.VeldaNoConnManager;

class UnicastListenerTask implements Runnable {

	final String groupName;

	final int groupPort;

	final MPEGTSTransport transport;

	UnicastListenerTask(MPEGTSTransport transport, String groupName, int groupPort) {
		this.transport = transport;
		this.groupName = groupName;
		this.groupPort = groupPort;
	}

	@Override
	public void run() {

		MPEGTSConnection conn = (MPEGTSConnection) VeldaNoConnManager.createProConnection(MPEGTSConnection.class);
		if (conn != null) {
			conn.setGroupName(groupName);
			conn.setGroupPort(groupPort);
			conn.setListener(true);
			conn.setUnicast(true);
			String id = TSIngestEndpoint.generateEndPointId(false, groupName, groupPort);
			TSIngestEndpoint endPoint = TSIngestEndpoint.build(id, conn);
			// An existing endpoint under this id is disposed first, which removes it and closes
			// its connection, then the new one is put. The reverse order would drop the new entry.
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
