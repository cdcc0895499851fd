/* Stand-in for the media server's own SDP session description: the first video and first audio track of a decoded SDP body. */
package com.veldano.media.sdp;

import java.util.ArrayList;
import java.util.List;

public class SessionDescription {

	private final SDPTrack videoTrack;

	private final SDPTrack audioTrack;

	private final List<String> lines;

	SessionDescription(SDPTrack videoTrack, SDPTrack audioTrack, List<String> lines) {
		this.videoTrack = videoTrack;
		this.audioTrack = audioTrack;
		this.lines = new ArrayList<>(lines);
	}

	public SDPTrack getVideoTrack() {
		return videoTrack;
	}

	public SDPTrack getAudioTrack() {
		return audioTrack;
	}

	public boolean hasVideo() {
		return videoTrack != null;
	}

	public boolean hasAudio() {
		return audioTrack != null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (String line : lines) {
			sb.append(line).append('\n');
		}
		sb.append("video: ").append(videoTrack).append('\n');
		sb.append("audio: ").append(audioTrack);
		return sb.toString();
	}

}
