package com.veldano.mpegts;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds a small MPEG-TS in memory (PAT, PMT, H.264 access units as Annex B NALs in PES, ADTS AAC
 * frames in PES, with continuity counters) and sends it over UDP.
 */
public class TsSource {

	public static final int PMT_PID = 0x1000, VIDEO_PID = 0x100, AUDIO_PID = 0x101;

	// 44.1 kHz, stereo: the AudioSpecificConfig of AAC LC
	public static final byte[] ASC = { 0x12, 0x10 };

	static final byte[] SPS = { 0x67, 0x42, 0x00, 0x1e, 0x11, 0x22 };

	static final byte[] PPS = { 0x68, (byte) 0xce, 0x38, (byte) 0x80 };

	private final Map<Integer, Integer> counters = new HashMap<>();

	public byte[] pat() {
		byte[] section = { 0x00, 0x00, (byte) 0xb0, 0x0d, 0x00, 0x01, (byte) 0xc1, 0x00, 0x00, 0x00, 0x01, (byte) (0xe0 | PMT_PID >> 8), (byte) PMT_PID, 0, 0, 0, 0 };
		return packets(0, section, true);
	}

	public byte[] pmt() {
		byte[] section = { 0x00, 0x02, (byte) 0xb0, 0x17, 0x00, 0x01, (byte) 0xc1, 0x00, 0x00, (byte) 0xe1, 0x00, (byte) 0xf0, 0x00,
				0x1b, (byte) (0xe0 | VIDEO_PID >> 8), (byte) VIDEO_PID, (byte) 0xf0, 0x00,
				0x0f, (byte) (0xe0 | AUDIO_PID >> 8), (byte) AUDIO_PID, (byte) 0xf0, 0x00, 0, 0, 0, 0 };
		return packets(PMT_PID, section, true);
	}

	/** The NAL units of one access unit: AUD, then SPS, PPS and an IDR slice, or a non-IDR slice. */
	public static byte[] accessUnit(boolean key, int sliceLength) {
		ByteArrayOutputStream au = new ByteArrayOutputStream();
		nal(au, new byte[] { 0x09, (byte) 0xf0 });
		if (key) {
			nal(au, SPS);
			nal(au, PPS);
		}
		byte[] slice = new byte[sliceLength];
		Arrays.fill(slice, (byte) 0x11);
		slice[0] = (byte) (key ? 0x65 : 0x41);
		nal(au, slice);
		return au.toByteArray();
	}

	private static void nal(ByteArrayOutputStream out, byte[] nal) {
		out.write(new byte[] { 0, 0, 0, 1 }, 0, 4);
		out.write(nal, 0, nal.length);
	}

	public byte[] video(long pts, boolean key, int sliceLength) {
		return packets(VIDEO_PID, pes(0xe0, pts, accessUnit(key, sliceLength), false), true);
	}

	/** The slice length of the access unit i: 400 bytes for key frames and every other unit, 150 between. */
	public static int sliceLength(int i) {
		return i % 2 == 0 ? 400 : 150;
	}

	/** ADTS frames of AAC LC 44.1 kHz stereo, each with a payload of payloadLength bytes. */
	public static byte[] adts(int frames, int payloadLength) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int length = payloadLength + 7;
		for (int f = 0; f < frames; f++) {
			out.write(new byte[] { (byte) 0xff, (byte) 0xf1, (byte) (1 << 6 | 4 << 2), (byte) (2 << 6 | length >> 11), (byte) (length >> 3), (byte) ((length & 7) << 5 | 0x1f), (byte) 0xfc }, 0, 7);
			byte[] payload = new byte[payloadLength];
			Arrays.fill(payload, (byte) (0x21 + f));
			out.write(payload, 0, payloadLength);
		}
		return out.toByteArray();
	}

	public byte[] audio(long pts, int frames) {
		return packets(AUDIO_PID, pes(0xc0, pts, adts(frames, 200), true), true);
	}

	static byte[] pes(int streamId, long pts, byte[] payload, boolean withLength) {
		byte[] pes = new byte[14 + payload.length];
		pes[2] = 1;
		pes[3] = (byte) streamId;
		if (withLength) {
			pes[4] = (byte) ((pes.length - 6) >> 8);
			pes[5] = (byte) (pes.length - 6);
		}
		pes[6] = (byte) 0x80;
		pes[7] = (byte) 0x80;
		pes[8] = 5;
		pes[9] = (byte) (0x21 | (pts >> 29) & 0x0e);
		pes[10] = (byte) (pts >> 22);
		pes[11] = (byte) (1 | (pts >> 14) & 0xfe);
		pes[12] = (byte) (pts >> 7);
		pes[13] = (byte) (1 | (pts << 1) & 0xfe);
		System.arraycopy(payload, 0, pes, 14, payload.length);
		return pes;
	}

	/** Splits a payload into 188-byte TS packets; the last one is padded with adaptation stuffing. */
	public byte[] packets(int pid, byte[] payload, boolean unitStart) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int offset = 0;
		do {
			int chunk = Math.min(184, payload.length - offset);
			byte[] packet = new byte[188];
			packet[0] = 0x47;
			packet[1] = (byte) ((offset == 0 && unitStart ? 0x40 : 0) | pid >> 8);
			packet[2] = (byte) pid;
			int cc = counters.merge(pid, 1, (a, b) -> (a + b) & 0x0f) ;
			int start = 4;
			if (chunk < 184) {
				packet[3] = (byte) (0x30 | cc);
				int stuffing = 184 - chunk;
				packet[4] = (byte) (stuffing - 1);
				if (stuffing > 1) {
					packet[5] = 0;
					Arrays.fill(packet, 6, 4 + stuffing, (byte) 0xff);
				}
				start += stuffing;
			} else {
				packet[3] = (byte) (0x10 | cc);
			}
			System.arraycopy(payload, offset, packet, start, chunk);
			out.write(packet, 0, 188);
			offset += chunk;
		} while (offset < payload.length);
		return out.toByteArray();
	}

	/** Video and audio of count access units, 40 ms apart from the given PTS, key frames every ten. */
	public byte[] stream(long pts, int count) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(out, pat());
		write(out, pmt());
		for (int i = 0; i < count; i++) {
			write(out, unit(pts, i));
		}
		return out.toByteArray();
	}

	/** Video and audio of the access unit i of a stream. */
	public byte[] unit(long pts, int i) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(out, video(pts + i * 3600L, i % 10 == 0, sliceLength(i)));
		write(out, audio(pts + i * 3600L, 1));
		return out.toByteArray();
	}

	private static void write(ByteArrayOutputStream out, byte[] bytes) {
		out.write(bytes, 0, bytes.length);
	}

	/** Sends the TS in datagrams of seven packets, pausing between them. */
	public static void send(byte[] ts, String address, int port, long pauseMs) throws Exception {
		try (DatagramSocket socket = new DatagramSocket()) {
			InetAddress target = InetAddress.getByName(address);
			for (int offset = 0; offset < ts.length; offset += 1316) {
				int length = Math.min(1316, ts.length - offset);
				socket.send(new DatagramPacket(ts, offset, length, target, port));
				Thread.sleep(pauseMs);
			}
		}
	}

}
