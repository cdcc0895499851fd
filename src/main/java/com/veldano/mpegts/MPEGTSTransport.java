/*
 * Keeps the registry of MPEG-TS ingest endpoints, keyed by endpoint id, and starts listeners for
 * them. Each buildListener or buildUnicastListener overload checks the address and port, then
 * hands a listener task to TSIngestPlugin.submit. That task, not this class, creates the
 * connection and puts it into endPoints. The disposeEndpoint overloads remove entries and close
 * their connections, and stop disposes every registered endpoint. The map is shared with the
 * listener tasks, which read and write it directly, and with callers of getEndPoints.
 */
package com.veldano.mpegts;

import com.veldano.mpegts.plugin.TSIngestEndpoint;
import com.veldano.mpegts.plugin.TSIngestPlugin;
import com.veldano.server.util.NetworkManager;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MPEGTSTransport {
	
	final Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Keyed by the id from TSIngestEndpoint.generateEndPointId. Listener tasks write it after
	 * submit, and this class and callers of getEndPoints read or prune it, so it must stay a
	 * concurrent map.
	 */
	ConcurrentMap<String, TSIngestEndpoint> endPoints = new ConcurrentHashMap<>();
	
	public void buildListener(String groupName, int groupPort) throws IOException {
		// The multicast overloads validate with validMulticastIPAddress. A rejected pair throws
		// before any task is submitted, so nothing gets registered.
		if (NetworkManager.validMulticastIPAddress(groupName, groupPort)) {
			TSIngestPlugin.submit(new MulticastListenerTask(this, groupName, groupPort));
		} else {
			throw new IOException(String.format("Address and port unacceptable - %s:%d", groupName, groupPort));
		}
	}
	
	public void buildListener(String groupName, int groupPort, String streamName) throws IOException {
		if (NetworkManager.validMulticastIPAddress(groupName, groupPort)) {
			TSIngestPlugin.submit(new MulticastStreamListenerTask(this, groupName, groupPort, streamName));
		} else {
			throw new IOException(String.format("Address and port unacceptable - %s:%d", groupName, groupPort));
		}
	}
	
	public void buildListener(String groupName, int groupPort, String path, String streamName) throws IOException {
		if (NetworkManager.validMulticastIPAddress(groupName, groupPort)) {
			TSIngestPlugin.submit(new MulticastPathStreamListenerTask(this, groupName, groupPort, path, streamName));
		} else {
			throw new IOException(String.format("Address and port unacceptable - %s:%d", groupName, groupPort));
		}
	}


	/**
	 * The unicast overloads validate with validIPAddress instead, and submit tasks that mark their
	 * connection as unicast.
	 */
	public void buildUnicastListener(String groupName, int groupPort) throws IOException {
		if (NetworkManager.validIPAddress(groupName, groupPort)) {
			TSIngestPlugin.submit(new UnicastListenerTask(this, groupName, groupPort));
		} else {
			throw new IOException(String.format("Address and port unacceptable - %s:%d", groupName, groupPort));
		}
	}

	public void buildUnicastListener(String groupName, int groupPort, String streamName) throws IOException {
		if (NetworkManager.validIPAddress(groupName, groupPort)) {
			TSIngestPlugin.submit(new UnicastStreamListenerTask(this, groupName, groupPort, streamName));
		} else {
			throw new IOException(String.format("Address and port unacceptable - %s:%d", groupName, groupPort));
		}
	}

	public void buildUnicastListener(String groupName, int groupPort, String path, String streamName) throws IOException {
		if (NetworkManager.validIPAddress(groupName, groupPort)) {
			TSIngestPlugin.submit(new UnicastPathStreamListenerTask(this, groupName, groupPort, path, streamName));
		} else {
			throw new IOException(String.format("Address and port unacceptable - %s:%d", groupName, groupPort));
		}
	}


	public void stop() {
		// Disposing removes entries while forEach is running; ConcurrentHashMap allows this
		// without a ConcurrentModificationException.
		endPoints.forEach((id, e) -> {
			disposeEndpoint(e);
		});
	}

	public void disposeEndpoint(TSIngestEndpoint endPoint) {
		logger.debug("disposeEndpoint {}", endPoint);
		// Removal uses the endpoint's own id. A missing entry is only logged, and the connection
		// is closed either way.
		final TSIngestEndpoint e = endPoints.remove(endPoint.getId());
		if (e == null) {
			logger.debug("End point was not found in the map for removal");
		}
		endPoint.getConnection().close();
	}
	
	public void disposeEndpoint(String groupName, int groupPort) {
		logger.debug("disposeEndpoint {}:{}", groupName, groupPort);
		String match = String.format("%sp%d", groupName.replaceAll("\\.", ""), groupPort);
		endPoints.forEach((id, e) -> {
			if (id.endsWith(match)) {
				disposeEndpoint(e);
			}
		});
	}

	public ConcurrentMap<String, TSIngestEndpoint> getEndPoints() {
		return endPoints;
	}

}
