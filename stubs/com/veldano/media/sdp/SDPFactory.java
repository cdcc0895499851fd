/* Stand-in for the media server's own SDP factory: hands out a fresh line-by-line session description decoder. */
package com.veldano.media.sdp;

public class SDPFactory {

	public static SDPSingleLineDecoder createSessionDescriptionDecoder() {
		return new SDPSingleLineDecoder();
	}

}
