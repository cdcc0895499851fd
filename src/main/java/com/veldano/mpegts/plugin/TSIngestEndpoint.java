/*
 * Pairs an endpoint id with the MPEGTSConnection that receives on it, and marks it unicast or
 * multicast by the id's first letter. Equality and hash code rest on the id alone, so two
 * endpoints with the same id match in sets or maps whatever their connections.
 */
package com.veldano.mpegts.plugin;

import com.veldano.mpegts.MPEGTSConnection;

public class TSIngestEndpoint {

	private final String id;
	private final MPEGTSConnection connection;
	
	public TSIngestEndpoint(String id, MPEGTSConnection connection) {
		this.id = id;
		this.connection = connection;
	}
	public boolean isUnicast() {
		return id.startsWith("u");
	}
	public boolean isMulticast() {
		return id.startsWith("m");
	}
	public boolean isConnected() {
		return connection.isConnected();
	}
	public String getId() {
		return id;
	}
	public MPEGTSConnection getConnection() {
		return connection;
	}
	/**
	 * Either branch yields the connection's current stream name, since the id is returned only
	 * when it equals that name.
	 */
	public String getStreamName() {
		if (id.equals(connection.getStreamName())) {
			return id;
		} else {
			return connection.getStreamName();
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the id feeds the hash, matching equals, which compares ids and treats two null ids
		// as equal.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TSIngestEndpoint other = (TSIngestEndpoint) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}
	@Override
	public String toString() {
		// The stream name is printed separately only when it differs from the id.
		if (id.equals(connection.getStreamName())) {		
			return "TSIngestEndpoint [id=" + id + ", connection=" + connection + "]";
		} else {
			return "TSIngestEndpoint [id=" + id + ", connection=" + connection + ", streamName=" + connection.getStreamName() + "]";
		}
		
	}

	public final static TSIngestEndpoint build(String id, MPEGTSConnection connection) {
		return new TSIngestEndpoint(id, connection);
	}

	public final static String generateEndPointId(boolean multicast, String interfaceAddress, int port) {
		// Dots are stripped from the interface address and the port follows a "p", so a unicast
		// listener on port 5000 gets "u", then the address digits, then "p5000".
		return String.format("%s%sp%d",  (multicast ? "m" : "u"),  interfaceAddress.replaceAll("\\.", "") , port);
	}
}
