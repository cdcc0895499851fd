/*
 * Stand-in for the media server's own provisioning record: the JSON body of a provisioning request.
 */
package com.veldano.cluster.streams;

import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberStrategy;
import com.google.gson.stream.JsonReader;

public class Provision {

	// whole numbers come out as Integer, others as Double
	private static final ToNumberStrategy NUMBERS = new ToNumberStrategy() {
		@Override
		public Number readNumber(JsonReader in) throws java.io.IOException {
			String text = in.nextString();
			try {
				return Integer.valueOf(text);
			} catch (NumberFormatException e) {
				return Double.valueOf(text);
			}
		}
	};

	private String guid;

	private String contextPath;

	private String streamName;

	private Map<String, Object> parameters = new HashMap<>();

	public static Gson getGson() {
		return new GsonBuilder().setObjectToNumberStrategy(NUMBERS).create();
	}

	public static String makeGuid(String contextPath, String streamName) {
		return contextPath + "/" + streamName;
	}

	// a body that names no guid is known by its context path and stream name
	public String getGuid() {
		return guid != null ? guid : makeGuid(contextPath, streamName);
	}

	public String getContextPath() {
		return contextPath;
	}

	public String getStreamName() {
		return streamName;
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

}
