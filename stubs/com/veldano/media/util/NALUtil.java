/*
 * Stand-in for the media server's own H.264 NAL constants and helpers.
 */
package com.veldano.media.util;

public class NALUtil {

	public static final byte[] NAL_PREFIX = { 0, 0, 0, 1 };

	public static final byte[] NAL_SUB_PREFIX = { 0, 0, 1 };

	// forbidden bit and NRI of the FU indicator
	public static final int FUupper = 0xe0;

	// NAL type of the FU header
	public static final int FUlower = 0x1f;

	public static int readNalType(byte header) {
		return header & 0x1f;
	}

}
