/* Stand-in for the media server's own SDP decoder: takes an SDP body one line at a time (m=, a=rtpmap, a=fmtp, a=control) and builds a SessionDescription. */
package com.veldano.media.sdp;

import java.util.ArrayList;
import java.util.List;

public class SDPSingleLineDecoder {

	private final List<SDPTrack> tracks = new ArrayList<>();

	private final List<String> lines = new ArrayList<>();

	private String sessionControl;

	private SDPTrack current;

	public void readLine(String line) {
		if (line == null) {
			return;
		}
		line = line.trim();
		int eq = line.indexOf('=');
		if (eq != 1) {
			return;
		}
		lines.add(line);
		char type = line.charAt(0);
		String value = line.substring(2).trim();
		if (type == 'm') {
			// m=<media> <port> <proto> <fmt> ...
			String[] parts = value.split("\\s+");
			current = new SDPTrack(parts[0].toLowerCase());
			if (parts.length > 3) {
				current.setPayloadType(parts[3]);
			}
			tracks.add(current);
		} else if (type == 'a') {
			int colon = value.indexOf(':');
			String name = colon < 0 ? value : value.substring(0, colon);
			String attr = colon < 0 ? "" : value.substring(colon + 1).trim();
			if ("control".equalsIgnoreCase(name)) {
				if (current == null) {
					sessionControl = attr;
				} else {
					current.setControl(attr);
				}
			} else if (current != null && "rtpmap".equalsIgnoreCase(name)) {
				// a=rtpmap:<pt> <encoding>/<clock rate>[/<channels>]
				String[] parts = attr.split("\\s+", 2);
				if (parts.length == 2 && parts[0].equals(current.getPayloadType())) {
					String[] enc = parts[1].trim().split("/");
					current.setEncoding(enc[0].toUpperCase());
					if (enc.length > 1) {
						current.setClockRate(enc[1].trim());
					}
					if (enc.length > 2) {
						current.setChannels(enc[2].trim());
					}
				}
			} else if (current != null && "fmtp".equalsIgnoreCase(name)) {
				// a=fmtp:<pt> key=value;key=value
				String[] parts = attr.split("\\s+", 2);
				if (parts.length == 2 && parts[0].equals(current.getPayloadType())) {
					for (String pair : parts[1].split(";")) {
						int peq = pair.indexOf('=');
						if (peq > 0) {
							current.parameters().put(pair.substring(0, peq).trim().toLowerCase(), pair.substring(peq + 1).trim());
						}
					}
				}
			}
		}
	}

	public SessionDescription doFinal() {
		SDPTrack video = null;
		SDPTrack audio = null;
		for (SDPTrack track : tracks) {
			if (track.getControl() == null) {
				track.setControl(sessionControl != null ? sessionControl : "");
			}
			if (video == null && "video".equals(track.getMedia())) {
				video = track;
			} else if (audio == null && "audio".equals(track.getMedia())) {
				audio = track;
			}
		}
		return new SessionDescription(video, audio, lines);
	}

}
