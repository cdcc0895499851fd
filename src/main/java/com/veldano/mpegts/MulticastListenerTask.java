/*
 * Runnable submitted by the two-argument MPEGTSTransport.buildListener. It creates a listener
 * connection for a multicast group and port, registers it in the transport's endpoint map under
 * its multicast id, and only then starts it.
 */
package com.veldano.mpegts;

import com.veldano.mpegts.plugin.TSIngestEndpoint;
import com.veldano.server.stream.VeldaNoConnManager;

class MulticastListenerTask implements Runnable {

	final String groupName;

	final int groupPort;

	final MPEGTSTransport transport;

	MulticastListenerTask(MPEGTSTransport transport, String groupName, int groupPort) {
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
			String id = TSIngestEndpoint.generateEndPointId(true, groupName, groupPort);
			TSIngestEndpoint endPoint = TSIngestEndpoint.build(id, conn);
			// An endpoint already under this id is disposed first, which removes the id and closes
			// the old connection. Putting the new endpoint only after that keeps the dispose from
			// removing it as well.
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
