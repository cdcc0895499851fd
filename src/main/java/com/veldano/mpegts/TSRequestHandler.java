/*
 * Static entry points that turn requests into MPEG-TS ingest actions on the transport held by
 * TSIngestPlugin. createListenerEndpoint rejects a stream already being published in the resolved
 * scope and an endpoint id already registered. It then submits a path-and-stream listener and
 * reports its idle timeout. disposeEndpoint finds an endpoint by stream name and disposes it by
 * address and port, and listEndpoints renders the endpoint map as JSON.
 */
package com.veldano.mpegts;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.veldano.mpegts.plugin.TSIngestEndpoint;
import com.veldano.mpegts.plugin.TSIngestPlugin;
import com.veldano.mpegts.util.TSIngestEndpointSerializer;
import com.veldano.restreamer.plugin.RestreamerPlugin;
import com.veldano.util.ScopeUtil;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Predicate;

import org.red5.server.api.scope.IBroadcastScope;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.scope.ScopeType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TSRequestHandler {

	private static final Logger logger = LoggerFactory.getLogger(TSRequestHandler.class);

	public static RequestResults createListenerEndpoint(final boolean unicast, final String ipAddress, final int port, final String contextPath, final String streamName, boolean rebroadcast) throws IOException {
		logger.info("createListenerEndpoint - unicast: {} ipAddress: {} port: {} contextPath: {} streamName: {}", unicast, ipAddress, port, contextPath, streamName);

		IScope scope = ScopeUtil.resolveScope(RestreamerPlugin.getGlobalScope(), contextPath);
		if (scope != null) {
			// A broadcast scope without a client broadcast stream is allowed. Only an existing
			// publisher under that name throws.
			IBroadcastScope bsc = (IBroadcastScope) scope.getBasicScope(ScopeType.BROADCAST, streamName);
			if (bsc != null && bsc.getClientBroadcastStream() != null) {
				logger.warn("Stream already exists");
				throw new IOException(String.format("Stream already exists - %s , %s", contextPath, streamName));
			}
		}

		RequestResults results = new RequestResults();
		MPEGTSTransport transport = TSIngestPlugin.getTransport();

		if (transport != null) {
			// Passing !unicast gives the same flag the listener tasks use, so a duplicate request
			// is caught here before anything is submitted.
			String endpointId = TSIngestEndpoint.generateEndPointId(!unicast, ipAddress, port);
			if (transport.getEndPoints().containsKey(endpointId)) {
				String message = String.format("End-point already exists for %s:%d %s", ipAddress, port, ((unicast) ? "unicast" : "multicast"));
				logger.warn(message);
				// A duplicate returns with code holding the message and path left null, instead of
				// throwing.
				results.code = message;
				return results;
			}

			results.path = String.format("%s/%s", contextPath, streamName);

			if (unicast) {
				// The timeout is divided by 1000.0, so a value of 30000 gives
				// "unicast-timeout=30.0". The listener is only submitted here, so success means it
				// was queued, not that it is connected.
				results.code = "unicast-timeout=" + (MPEGTSConnection.socketIdleTimeout / 1000.0d);
				transport.buildUnicastListener(ipAddress, port, contextPath, streamName);
			} else {
				results.code =  "multicast-timeout=" + (MPEGTSConnection.socketIdleTimeout / 1000.0d);
				transport.buildListener(ipAddress, port, contextPath, streamName);
			}
		} else {
			logger.warn("MPEGTSTransport was not found");
			results.code = "MPEGTSTransport plugin was not found";
		}
		return results;

	}

	public static boolean disposeEndpoint(String streamName) {
		MPEGTSTransport transport = TSIngestPlugin.getTransport();
		Optional<TSIngestEndpoint> endpoint = transport.getEndPoints().values().stream()
				.filter(isStreamNameMatch(streamName))
				.findFirst();
		if (endpoint.isPresent()) {
			MPEGTSConnection connection = endpoint.get().getConnection();
			// Disposal goes by address and port, so every endpoint whose id ends with that pair is
			// closed, not only the one found.
			transport.disposeEndpoint(connection.getGroupName(), connection.getPort());
			return true;
		} else {
			return false;
		}
	}

	public static String listEndpoints() {
		// The registered serializer controls how each endpoint is written, and the map keys become
		// the field names of the JSON object.
		Gson gson = new GsonBuilder().registerTypeAdapter(TSIngestEndpoint.class, new TSIngestEndpointSerializer()).create();
		ConcurrentMap<String, TSIngestEndpoint> endPoints = TSIngestPlugin.getTransport().getEndPoints();
		return gson.toJson(endPoints);
	}

	public static Predicate<TSIngestEndpoint> isStreamNameMatch(final String streamName) {
		return endPoint -> endPoint.getConnection().getStreamName().equals(streamName);
	}

	/**
	 * path is contextPath/streamName, for example live/cam1. code holds either the timeout string
	 * or an error message.
	 */
	public static class RequestResults {
		public String path;
		public String code;
	}

}
