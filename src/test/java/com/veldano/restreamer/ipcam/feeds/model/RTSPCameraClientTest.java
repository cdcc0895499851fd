/*
 * Runs one RTSPCameraClient session in runSession against a fake camera on a free loopback port.
 * The tests then check the shared results: the requests the client sent, its last RTCP packet per
 * interleaved channel, and its video and audio output. The fake answers requests until PLAY, then
 * sends an IDR in three FU-A fragments on channel 0 and one AAC access unit on channel 2. It
 * repeats a video sender report on channel 1 until receiver reports have come back on channels 1
 * and 3 and two GET_PARAMETERs were seen. It then stops the client.
 */
package com.veldano.restreamer.ipcam.feeds.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.mina.core.buffer.IoBuffer;
import org.junit.BeforeClass;
import org.junit.Test;
import org.red5.server.api.stream.IStreamPacket;

import com.veldano.media.MediaPacket;

/**
 * Rules of RTSPCameraClient.run(), against a fake camera on 127.0.0.1 that answers the RTSP requests, then sends
 * crafted interleaved RTP and RTCP sender reports until the client has reported back on both control channels.
 */
public class RTSPCameraClientTest {

	/**
	 * The fake camera's sources. The client's receiver reports must name them as the reported
	 * sources.
	 */
	private static final int VIDEO_SSRC = 0x0a0b0c0d, AUDIO_SSRC = 0x01020304;

	/**
	 * Also sent base64-encoded in the SDP, from which the client builds the AVC sequence header.
	 */
	private static final byte[] SPS = bytes(0x67, 0x42, 0xc0, 0x0c, 0xda), PPS = bytes(0x68, 0xce, 0x3c, 0x80);

	private static final byte[] AU = bytes(0x21, 0x10, 0x04, 0x60, 0x8c, 0x1c);

	/**
	 * The client must append stream=0 and stream=1 to the base URL for the two SETUPs. sizelength
	 * 13 plus indexlength 3 gives 16-bit AU headers.
	 */
	private static final String SDP = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=fake\r\nt=0 0\r\na=control:*\r\n"
			+ "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"
			+ "a=fmtp:96 packetization-mode=1;sprop-parameter-sets=" + Base64.getEncoder().encodeToString(SPS) + ","
			+ Base64.getEncoder().encodeToString(PPS) + "\r\na=control:stream=0\r\n"
			+ "m=audio 0 RTP/AVP 97\r\na=rtpmap:97 MPEG4-GENERIC/48000/1\r\n"
			+ "a=fmtp:97 streamtype=5;profile-level-id=2;mode=AAC-hbr;config=1188;sizelength=13;indexlength=3;indexdeltalength=3\r\n"
			+ "a=control:stream=1\r\n";

	/**
	 * Every request in arrival order, first from answerUntilPlay and then from readClient.
	 */
	private static final List<String> requests = new CopyOnWriteArrayList<>();

	private static final Map<Integer, byte[]> reports = new ConcurrentHashMap<>();

	/**
	 * Plain lists are enough because they are filled only after the client thread has been joined.
	 */
	private static final List<byte[]> video = new ArrayList<>(), audio = new ArrayList<>();

	@BeforeClass
	public static void runSession() throws Exception {
		RTSPCameraClient client = new RTSPCameraClient();
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			client.setHost("127.0.0.1");
			client.setPort(server.getLocalPort());
			client.setContextPath("live");
			client.setStreamName("cam");
			client.setDoReceiverReport(true);
			// Receiver reports every 100 ms, keep-alives every 250 ms.
			client.setReceiverReportInterval(100);
			client.setKeepAliveInterval(250);
			Thread run = new Thread(client::run);
			run.start();
			try (Socket camera = server.accept()) {
				camera.setSoTimeout(5000);
				answerUntilPlay(camera.getInputStream(), camera.getOutputStream());
				// Reads the client's output while this thread keeps writing to it.
				Thread reader = new Thread(() -> readClient(camera));
				reader.start();
				OutputStream out = camera.getOutputStream();
				// an IDR in three FU-A fragments: indicator F=0 NRI=2, headers start / middle / end of type 5
				out.write(rtp(0, 96, VIDEO_SSRC, 1, 90000, bytes(0x5c, 0x85, 1, 2)));
				out.write(rtp(0, 96, VIDEO_SSRC, 2, 90000, bytes(0x5c, 0x05, 3, 4)));
				out.write(rtp(0, 96, VIDEO_SSRC, 3, 90000, bytes(0x5c, 0x45, 5)));
				// one AAC access unit: AU-headers-length 16 bits, one AU header (size << 3, index 0)
				out.write(rtp(2, 97, AUDIO_SSRC, 1, 48000, concat(bytes(0, 16, 0, AU.length << 3), AU)));
				long end = System.currentTimeMillis() + 5000;
				try {
					while (reader.isAlive() && System.currentTimeMillis() < end) {
						// Once the condition holds, the client is stopped but writing goes on. The
						// loop ends when the reader sees the stream close, when 5 s pass, or when
						// a write fails.
						if (reports.containsKey(1) && reports.containsKey(3) && requests.stream().filter(r -> r.startsWith("GET_PARAMETER")).count() >= 2) {
							client.stop();
						}
						out.write(interleaved(1, senderReport()));
						Thread.sleep(50);
					}
				} catch (IOException closedByClient) {
				}
				reader.join(1000);
			}
			run.join(5000);
		}
		for (MediaPacket packet : client.getPackets()) {
			IoBuffer data = ((IStreamPacket) packet.frame).getData();
			byte[] bytes = new byte[data.limit()];
			data.duplicate().position(0).get(bytes);
			(((IStreamPacket) packet.frame).getDataType() == 9 ? video : audio).add(bytes);
		}
	}

	@Test
	public void reassemblesFuAFragmentsIntoOneKeyFrameAfterTheAvcConfig() {
		assertEquals(2, video.size());
		// 0xff sets a 4-byte NAL length, and 0xe1 is one SPS. Profile, compatibility and level are
		// SPS bytes 1 to 3.
		assertArrayEquals(concat(bytes(0x17, 0, 0, 0, 0, 1, 0x42, 0xc0, 0x0c, 0xff, 0xe1, 0, SPS.length), SPS, bytes(1, 0, PPS.length), PPS),
				video.get(0));
		// NAL header 0x45: F and NRI of the FU indicator (0x40), type of the FU header (5)
		assertArrayEquals(bytes(0x17, 1, 0, 0, 0, 0, 0, 0, 6, 0x45, 1, 2, 3, 4, 5), video.get(1));
	}

	@Test
	public void unpacksTheAacAccessUnitAfterTheConfigOfTheSdpTrack() {
		assertEquals(2, audio.size());
		// AudioSpecificConfig: AAC LC, 48 kHz (index 3), mono
		assertArrayEquals(bytes(0xaf, 0, 0x11, 0x88), audio.get(0));
		assertArrayEquals(concat(bytes(0xaf, 1), AU), audio.get(1));
	}

	@Test
	public void readsSenderReportsAndSendsReceiverReportWithSdesPerControlChannel() {
		ByteBuffer v = ByteBuffer.wrap(reports.get(1)), a = ByteBuffer.wrap(reports.get(3));
		for (ByteBuffer b : new ByteBuffer[] { v, a }) {
			// The RR is 8 + 24 = 32 bytes, from length 7 → 8 words. The SDES is 16 bytes, from
			// length 3 → 4 words. So each packet is 48 bytes.
			assertEquals(48, b.remaining());
			// RR (PT 201) then SDES (PT 202), both from the client's own SSRC
			assertEquals(0x81c90007, b.getInt(0));
			assertEquals(0x81ca0003, b.getInt(32));
			// The SDES chunk is from the same SSRC as the receiver report.
			assertEquals(b.getInt(4), b.getInt(36));
		}
		assertNotEquals(0, v.getInt(4));
		assertEquals(v.getInt(4), a.getInt(4));
		assertEquals(VIDEO_SSRC, v.getInt(8));
		assertEquals(AUDIO_SSRC, a.getInt(8));
		// LSR: middle 32 bits of the NTP timestamp in the video sender report
		assertEquals(0xe3e45566, v.getInt(24));
	}

	@Test
	public void sendsTheSessionOfTheFirstSetupResponseInLaterRequests() {
		List<String> methods = new ArrayList<>();
		requests.forEach(r -> methods.add(r.substring(0, r.indexOf(' '))));
		// keep-alives go out after PLAY, though receiver reports are sent more often
		assertEquals(Arrays.asList("OPTIONS", "DESCRIBE", "SETUP", "SETUP", "PLAY", "GET_PARAMETER", "GET_PARAMETER"), methods.subList(0, 7));
		assertEquals("TEARDOWN", methods.get(methods.size() - 1));
		assertTrue(requests.get(2).startsWith("SETUP rtsp://127.0.0.1/live/cam/stream=0 "));
		// The first SETUP carries no session, and every request from the second SETUP on must
		// carry 4711.
		assertFalse(requests.get(2).contains("Session:"));
		assertTrue(requests.get(3).startsWith("SETUP rtsp://127.0.0.1/live/cam/stream=1 "));
		for (String later : requests.subList(3, requests.size())) {
			assertTrue(later, later.contains("\r\nSession: 4711\r\n"));
		}
	}

	/**
	 * Reads each request byte by byte up to its blank line and records it. It replies 200 with the
	 * same CSeq and adds method-specific headers. It returns once PLAY has been answered, and EOF
	 * throws with the partial text.
	 */
	private static void answerUntilPlay(InputStream in, OutputStream out) throws IOException {
		String request;
		do {
			StringBuilder sb = new StringBuilder();
			while (!sb.toString().endsWith("\r\n\r\n")) {
				int c = in.read();
				if (c < 0) {
					throw new EOFException(sb.toString());
				}
				sb.append((char) c);
			}
			request = sb.toString();
			requests.add(request);
			// (?s) lets .* span lines, so the CSeq number is found anywhere in the request.
			String cseq = request.replaceAll("(?s).*CSeq: (\\d+).*", "$1");
			String reply = "RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\n";
			if (request.startsWith("OPTIONS")) {
				reply += "Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN, GET_PARAMETER\r\n\r\n";
			} else if (request.startsWith("DESCRIBE")) {
				// The SDP is ASCII, so its character count equals its byte length.
				reply += "Content-Type: application/sdp\r\nContent-Length: " + SDP.length() + "\r\n\r\n" + SDP;
			} else if (request.startsWith("SETUP")) {
				reply += "Transport: RTP/AVP/TCP;unicast\r\nSession: 4711\r\n\r\n";
			} else {
				reply += "Session: 4711\r\n\r\n";
			}
			out.write(reply.getBytes(StandardCharsets.US_ASCII));
		} while (!request.startsWith("PLAY"));
	}

	/** Keeps the last '$' frame per channel and each RTSP request the client sends while streaming. */
	private static void readClient(Socket camera) {
		try {
			DataInputStream in = new DataInputStream(camera.getInputStream());
			StringBuilder text = new StringBuilder();
			for (int b; (b = in.read()) != -1;) {
				// A '$' at the start of a message opens an interleaved frame: channel byte, 16-bit
				// length, then the payload. Any other byte is collected as text until a blank line
				// ends a request.
				if (b == '$' && text.length() == 0) {
					int channel = in.read();
					byte[] packet = new byte[in.readUnsignedShort()];
					in.readFully(packet);
					reports.put(channel, packet);
				} else if (text.append((char) b).toString().endsWith("\r\n\r\n")) {
					requests.add(text.toString());
					text.setLength(0);
				}
			}
		} catch (IOException end) {
		}
	}

	private static byte[] rtp(int channel, int payloadType, int ssrc, int seq, int timestamp, byte[] payload) {
		ByteBuffer b = ByteBuffer.allocate(12 + payload.length);
		// RTP header of 12 bytes: 0x80 is version 2 with no padding, extension, CSRC or marker,
		// then payload type, sequence number, timestamp and SSRC.
		b.put((byte) 0x80).put((byte) payloadType).putShort((short) seq).putInt(timestamp).putInt(ssrc).put(payload);
		return interleaved(channel, b.array());
	}

	/** A sender report of the video source with NTP timestamp 0xe1e2e3e4.55667788 and no report blocks. */
	private static byte[] senderReport() {
		// 0x80c80006 is version 2, no report blocks, PT 200, length 6 → 28 bytes. Then come SSRC,
		// NTP seconds and fraction, RTP timestamp 90000, packet count 3 and octet count 12.
		return ByteBuffer.allocate(28).putInt(0x80c80006).putInt(VIDEO_SSRC).putInt(0xe1e2e3e4).putInt(0x55667788).putInt(90000).putInt(3)
				.putInt(12).array();
	}

	private static byte[] interleaved(int channel, byte[] packet) {
		// The length goes as two big-endian bytes after '$' and the channel.
		return concat(bytes('$', channel, packet.length >> 8, packet.length & 0xff), packet);
	}

	private static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < b.length; i++) {
			// Each int keeps only its low 8 bits, so values such as 0xc0 need no cast at the call
			// site.
			b[i] = (byte) values[i];
		}
		return b;
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}

}
