/*
 * Stand-in for the media server's own AAC constants.
 */
package com.veldano.media.codec;

import java.util.Arrays;

public class AACCodec {

	// by sampling frequency index
	public static final int[] AAC_SAMPLERATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };

	public static boolean doMatch(byte[] config, byte[] other) {
		return Arrays.equals(config, other);
	}

}
