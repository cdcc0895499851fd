/* Stand-in for the media server's own audio helpers: G.711 mu-law / A-law decoding to 16-bit PCM and mono resampling by linear interpolation. */
package com.veldano.media.util;

public class AudioUtil {

	/** Decodes G.711 mu-law bytes to 16-bit little-endian signed PCM. */
	public static byte[] convertFrom8bitULawTo16bitPCM(byte[] ulaw) {
		byte[] pcm = new byte[ulaw.length * 2];
		for (int i = 0; i < ulaw.length; i++) {
			int u = ~ulaw[i] & 0xff;
			int t = (((u & 0x0f) << 3) + 0x84) << ((u & 0x70) >> 4);
			putSample(pcm, i, (u & 0x80) != 0 ? 0x84 - t : t - 0x84, false);
		}
		return pcm;
	}

	/** Decodes G.711 A-law bytes to 16-bit little-endian signed PCM. */
	public static byte[] convertFrom8bitALawTo16bitPCM(byte[] alaw) {
		byte[] pcm = new byte[alaw.length * 2];
		for (int i = 0; i < alaw.length; i++) {
			int a = (alaw[i] ^ 0x55) & 0xff;
			int t = (a & 0x0f) << 4;
			int seg = (a & 0x70) >> 4;
			if (seg == 0) {
				t += 8;
			} else {
				t = (t + 0x108) << (seg - 1);
			}
			putSample(pcm, i, (a & 0x80) != 0 ? t : -t, false);
		}
		return pcm;
	}

	/** Resamples 16-bit mono PCM from sourceRate to targetRate by linear interpolation, keeping the byte order. */
	public static byte[] upSampleMono(byte[] pcm, double sourceRate, double targetRate, boolean bigEndian) {
		int inSamples = pcm.length / 2;
		int outSamples = (int) Math.floor(inSamples * targetRate / sourceRate);
		byte[] out = new byte[outSamples * 2];
		double step = sourceRate / targetRate;
		for (int i = 0; i < outSamples; i++) {
			double pos = i * step;
			int idx = (int) pos;
			double frac = pos - idx;
			int s0 = getSample(pcm, idx, bigEndian);
			int s1 = getSample(pcm, Math.min(idx + 1, inSamples - 1), bigEndian);
			putSample(out, i, (int) Math.round(s0 + (s1 - s0) * frac), bigEndian);
		}
		return out;
	}

	private static int getSample(byte[] buf, int index, boolean bigEndian) {
		int b0 = buf[index * 2];
		int b1 = buf[index * 2 + 1];
		return bigEndian ? (b0 << 8) | (b1 & 0xff) : (b1 << 8) | (b0 & 0xff);
	}

	private static void putSample(byte[] buf, int index, int sample, boolean bigEndian) {
		byte hi = (byte) (sample >> 8);
		byte lo = (byte) sample;
		buf[index * 2] = bigEndian ? hi : lo;
		buf[index * 2 + 1] = bigEndian ? lo : hi;
	}

}
