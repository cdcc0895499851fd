/*
 * Stand-in for the media server's own connection manager: makes connections of the registered
 * socket-less types, keeps them like the org.red5 connection manager keeps its own, and runs the
 * MPEG-TS keep-alive.
 */
package com.veldano.server.stream;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.red5.server.net.IConnectionManager;
import org.red5.server.net.rtmp.RTMPConnManager;
import org.red5.server.net.rtmp.RTMPConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.veldano.server.stream.mpegts.IMPEGTSConnection;

public class VeldaNoConnManager extends RTMPConnManager {

	private static final Logger log = LoggerFactory.getLogger(VeldaNoConnManager.class);

	private static final VeldaNoConnManager manager = new VeldaNoConnManager();

	private static final Set<Class<?>> types = new CopyOnWriteArraySet<>();

	private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

	public static IConnectionManager<RTMPConnection> getInstance() {
		return manager;
	}

	public static void add(Class<?> type) {
		types.add(type);
	}

	/**
	 * Makes a connection of a registered type and opens it as the server opens its own; null when the
	 * type is unknown or can't be made.
	 */
	public static RTMPConnection createProConnection(Class<?> type) {
		if (!types.contains(type)) {
			log.warn("Connection type not registered: {}", type);
			return null;
		}
		try {
			RTMPConnection conn = manager.createConnectionInstance(type);
			manager.connMap.put(conn.getSessionId(), conn);
			conn.open();
			return conn;
		} catch (Exception e) {
			log.warn("Connection creation failed for {}", type, e);
			return null;
		}
	}

	public static ScheduledFuture<?> schedule(Runnable task, long periodMS) {
		return scheduler.scheduleAtFixedRate(task, periodMS, periodMS, TimeUnit.MILLISECONDS);
	}

	/**
	 * Asks each live MPEG-TS connection whether it is idle; an idle one closes itself.
	 */
	public void doTSIngestKeepAlive() {
		for (RTMPConnection conn : getAllConnections()) {
			if (conn.isClosed()) {
				removeConnection(conn.getSessionId());
			} else if (conn instanceof IMPEGTSConnection) {
				conn.isIdle();
			}
		}
	}

}
