/* Stand-in for the media server's own RTP packet class: parses one whole RTP packet (RFC 3550 header, CSRCs, header extension, padding) and keeps its timestamp and payload. */
package com.veldano.rtsp.rtp;

import org.apache.mina.core.buffer.IoBuffer;

public class RTPStreamPacket {

	public byte[] payload = new byte[0];

	private long timestamp;

	public RTPStreamPacket(IoBuffer rtpPacket) {
		int start = rtpPacket.position();
		int end = rtpPacket.limit();
		if (end - start < 12) {
			return;
		}
		int first = rtpPacket.get(start) & 0xff;
		boolean padding = (first & 0x20) != 0;
		boolean extension = (first & 0x10) != 0;
		int csrcCount = first & 0x0f;
		timestamp = rtpPacket.getInt(start + 4) & 0xFFFFFFFFL;
		int offset = start + 12 + csrcCount * 4;
		if (extension) {
			if (offset + 4 > end) {
				return;
			}
			// 16-bit profile id, then 16-bit length in 32-bit words
			offset += 4 + (rtpPacket.getUnsignedShort(offset + 2) * 4);
		}
		if (padding && end > offset) {
			end -= rtpPacket.get(end - 1) & 0xff;
		}
		if (end > offset) {
			payload = new byte[end - offset];
			for (int i = 0; i < payload.length; i++) {
				payload[i] = rtpPacket.get(offset + i);
			}
		}
	}

	public boolean hasPayload() {
		return payload != null && payload.length > 0;
	}

	public long getTimestamp() {
		return timestamp;
	}

}
