/* Stand-in for the media server's own SDP track class: one m= section with its rtpmap encoding, clock rate, channels, a=control and a=fmtp parameters. */
package com.veldano.media.sdp;

import java.util.LinkedHashMap;
import java.util.Map;

public class SDPTrack {

	private final String media;

	private String payloadType;

	private String encoding;

	private String clockRate;

	private String channels = "1";

	private String control;

	private final Map<String, String> parameters = new LinkedHashMap<>();

	SDPTrack(String media) {
		this.media = media;
	}

	String getMedia() {
		return media;
	}

	String getPayloadType() {
		return payloadType;
	}

	void setPayloadType(String payloadType) {
		this.payloadType = payloadType;
		// static payload types (RFC 3551) that need no rtpmap
		if ("0".equals(payloadType)) {
			encoding = "PCMU";
			clockRate = "8000";
		} else if ("8".equals(payloadType)) {
			encoding = "PCMA";
			clockRate = "8000";
		}
	}

	void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	void setClockRate(String clockRate) {
		this.clockRate = clockRate;
	}

	void setChannels(String channels) {
		this.channels = channels;
	}

	void setControl(String control) {
		this.control = control;
	}

	public String getEncoding() {
		return encoding;
	}

	public String getControl() {
		return control;
	}

	public Map<String, ?> getParameters() {
		return parameters;
	}

	Map<String, String> parameters() {
		return parameters;
	}

	public String getClockRate() {
		return clockRate;
	}

	public String getChannels() {
		return channels;
	}

	@Override
	public String toString() {
		return media + " pt=" + payloadType + " " + encoding + "/" + clockRate + "/" + channels + " control=" + control + " fmtp=" + parameters;
	}

}
