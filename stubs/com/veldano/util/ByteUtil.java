/*
 * Stand-in for the media server's own byte helper: an MSB-first bit reader over one byte, plus the
 * buffer helpers the parsers call.
 */
package com.veldano.util;

import java.nio.ByteBuffer;

public class ByteUtil {

	private final int value;

	// bits of the byte not yet read
	private int remaining = 8;

	public ByteUtil(byte b) {
		value = b & 0xff;
	}

	public static ByteUtil build(byte b) {
		return new ByteUtil(b);
	}

	/**
	 * Reads the next bits of the byte, most significant first.
	 */
	public int nibble(int bits) {
		remaining -= bits;
		return (value >> remaining) & ((1 << bits) - 1);
	}

	public static int readUnsignedShort(ByteBuffer buf) {
		return buf.getShort() & 0xffff;
	}

	public static int indexOf(byte[] pattern, byte[] data) {
		outer: for (int i = 0; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	public static byte[] intToByteArray(int value) {
		return ByteBuffer.allocate(4).putInt(value).array();
	}

}
