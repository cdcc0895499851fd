/*
 * Stand-in for the media server's own media packet: one event ready for a stream.
 */
package com.veldano.media;

import org.red5.server.api.event.IEvent;

public class MediaPacket {

	public final IEvent frame;

	private MediaPacket(IEvent frame) {
		this.frame = frame;
	}

	public static MediaPacket build(IEvent frame) {
		return new MediaPacket(frame);
	}

}
