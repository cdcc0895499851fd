/*
 * Stand-in for the media server's own broadcast stream: an org.red5 ClientBroadcastStream that also
 * knows its source type and whether it is live only.
 */
package com.veldano.override;

import org.red5.server.stream.ClientBroadcastStream;

import com.veldano.media.SourceType;

public class ProStream extends ClientBroadcastStream {

	private SourceType sourceType;

	private boolean liveOnly;

	public void setSourceType(SourceType sourceType) {
		this.sourceType = sourceType;
	}

	public void setLiveOnly(boolean liveOnly) {
		this.liveOnly = liveOnly;
	}

}
