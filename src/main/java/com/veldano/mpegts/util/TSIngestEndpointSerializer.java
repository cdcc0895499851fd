/*
 * A Gson serializer that writes a TS ingest endpoint as one flat JSON object. It takes the
 * endpoint's id, then its connection's group address, port, cast mode, optional context path and
 * stream name, and its audio, video and closed flags.
 */
package com.veldano.mpegts.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.veldano.mpegts.MPEGTSConnection;
import com.veldano.mpegts.plugin.TSIngestEndpoint;

import java.lang.reflect.Type;

public class TSIngestEndpointSerializer implements JsonSerializer<TSIngestEndpoint> {

	/** {@inheritDoc} */
	@Override
	public JsonElement serialize(TSIngestEndpoint endpoint, Type typeOfSrc, JsonSerializationContext context) {
		JsonObject jObject = new JsonObject();
		jObject.add("id", new JsonPrimitive(endpoint.getId()));
		MPEGTSConnection connection = endpoint.getConnection();
		jObject.add("ip", new JsonPrimitive(connection.getGroupName()));
		jObject.add("port", new JsonPrimitive(connection.getGroupPort()));
		// cast is written as the string unicast or multicast rather than as a boolean.
		if (connection.isUnicast()) {
			jObject.add("cast", new JsonPrimitive("unicast"));
		} else {
			jObject.add("cast", new JsonPrimitive("multicast"));
		}
		String contextPath = connection.getPath();
		// contextpath and streamname appear only when non-null; every other key is always written.
		if (contextPath != null) {
			jObject.add("contextpath", new JsonPrimitive(contextPath));
		}
		String streamName = connection.getStreamName();
		if (streamName != null) {
			jObject.add("streamname", new JsonPrimitive(streamName));
		}
		jObject.add("audio", new JsonPrimitive(connection.isAudio()));
		jObject.add("video", new JsonPrimitive(connection.isVideo()));
		jObject.add("closed", new JsonPrimitive(connection.isClosed()));
		return jObject;
	}

}
