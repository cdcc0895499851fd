/*
 * Feeds MPEG-TS bytes from TsSource into a TSHandler in datagrams of a chosen size and checks the
 * audio and video packets the handler dispatches to its stream. JUnit 4 makes a new instance for
 * each test, so each test gets a fresh handler and packet list. init binds the handler to the
 * recording stream before the test and close releases it after. await polls the recorded list, so
 * packets that reach the stream after write has returned are still counted. bytes copies each
 * packet's payload so it can be compared byte for byte.
 */
package com.veldano.mpegts.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.media.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.red5.server.api.event.IEvent;
import org.red5.server.api.stream.IStreamPacket;
import org.red5.server.plugin.PluginRegistry;

import com.veldano.mpegts.TsSource;
import com.veldano.mpegts.plugin.TSIngestPlugin;
import com.veldano.mpegts.renderer.rtmp.RTMPVideoRenderer;
import com.veldano.override.ProStream;

/**
 * The parsing rules under the MPEG-TS ingest: PAT/PMT, PES and PTS, packets split across datagrams,
 * ADTS frames, and the AVC config and frames the renderer builds.
 */
public class TSHandlerTest {

	/**
	 * Filled by dispatchEvent and read while await polls, so a copy-on-write list lets it be read
	 * while it grows.
	 */
	private final List<IStreamPacket> dispatched = new CopyOnWriteArrayList<>();

	private final ProStream stream = new ProStream() {
		@Override
		public void dispatchEvent(IEvent event) {
			// Every event the handler publishes is recorded, and the cast assumes each one is a
			// stream packet.
			dispatched.add((IStreamPacket) event);
		}
	};

	private final TSHandler handler = new TSHandler();

	@BeforeClass
	public static void register() {
		// Registered once for the whole class, before any test's init runs.
		PluginRegistry.register(new TSIngestPlugin());
	}

	@Before
	public void init() throws Exception {
		handler.init(stream);
	}

	@After
	public void close() {
		handler.close();
	}

	/**
	 * Cuts the stream into consecutive chunks of datagramSize bytes and gives the last chunk
	 * whatever remains. For example, 1000-byte datagrams hold 5 whole 188-byte packets plus 60
	 * bytes of a sixth, so TS packets straddle datagram borders.
	 */
	private void write(byte[] ts, int datagramSize) throws Exception {
		for (int offset = 0; offset < ts.length; offset += datagramSize) {
			handler.write(Arrays.copyOfRange(ts, offset, Math.min(ts.length, offset + datagramSize)));
		}
	}

	/**
	 * Checks up to 100 times, 20 ms apart, which is about 2 s. It returns every packet of the type
	 * as soon as at least count have arrived. On timeout it fails with the whole dispatched list
	 * in the message.
	 */
	private List<IStreamPacket> await(byte type, int count) throws Exception {
		for (int i = 0; i < 100; i++) {
			List<IStreamPacket> packets = dispatched.stream().filter(p -> p.getDataType() == type).collect(Collectors.toList());
			if (packets.size() >= count) {
				return packets;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("dispatched: " + dispatched);
	}

	private static byte[] bytes(IStreamPacket packet) {
		// Copies from position 0 up to the limit through a duplicate, so the packet's own position
		// is left unchanged.
		byte[] data = new byte[packet.getData().limit()];
		packet.getData().duplicate().position(0).get(data);
		return data;
	}

	@Test
	public void parsesProgramVideoAndAudioAcrossDatagrams() throws Exception {
		// datagrams that cut TS packets apart
		write(new TsSource().stream(900000, 6), 1000);
		assertParsed();
	}

	@Test
	public void completesAPacketOverDatagramsShorterThanItsRest() throws Exception {
		// 50-byte datagrams are shorter than one TS packet, so each packet is completed over four
		// datagrams.
		write(new TsSource().stream(900000, 6), 50);
		assertParsed();
	}

	@Test
	public void carriesPacketsOfTheSetSizeAcrossDatagrams() throws Exception {
		// With 204-byte packets only the first 188 bytes of each are TS data, and the 16 trailing
		// zero bytes must be skipped.
		handler.setPacketSize(204);
		// each TS packet followed by the 16 check bytes of a 204-byte packet
		byte[] ts = new TsSource().stream(900000, 6);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int offset = 0; offset < ts.length; offset += 188) {
			out.write(ts, offset, 188);
			out.write(new byte[16], 0, 16);
		}
		write(out.toByteArray(), 1000);
		List<IStreamPacket> video = await((byte) 9, 5);
		for (int i = 1; i < 4; i++) {
			assertEquals(40, video.get(i + 1).getTimestamp() - video.get(i).getTimestamp());
		}
		// the ADTS frames come out whole
		assertEquals(202, bytes(await((byte) 8, 5).get(4)).length);
	}

	@Test
	public void stoppedRendererTakesMutedInput() {
		RTMPVideoRenderer renderer = new RTMPVideoRenderer(handler);
		renderer.stop();
		renderer.mute(true);
		// The stopped, muted renderer returns 0 for an empty Buffer, which is javax.media's
		// BUFFER_PROCESSED_OK.
		assertEquals(0, renderer.process(new Buffer()));
	}

	private void assertParsed() throws Exception {
		List<IStreamPacket> video = await((byte) 9, 5);
		ByteArrayOutputStream config = new ByteArrayOutputStream();
		// FLV AVC sequence header: 0x17 and packet type 0, a 3-byte composition time, then the
		// decoder record with version 1. It carries a 6-byte SPS (0,6) and a 4-byte PPS (0,4).
		config.write(new byte[] { 0x17, 0, 0, 0, 0, 1, 0x42, 0x00, 0x1e, (byte) 0xff, 1, 0, 6, 0x67, 0x42, 0x00, 0x1e, 0x11, 0x22, 1, 0, 4, 0x68, (byte) 0xce, 0x38, (byte) 0x80 });
		assertArrayEquals(config.toByteArray(), bytes(video.get(0)));
		byte[] key = bytes(video.get(1));
		// After the 5-byte FLV header comes the 4-byte NAL length 0,0,1,144, which is 400, then
		// the IDR NAL header 0x65. So the whole packet is 5 + 4 + 400 = 409 bytes.
		assertArrayEquals(new byte[] { 0x17, 1, 0, 0, 0, 0, 0, 1, (byte) 144, 0x65, 0x11 }, Arrays.copyOf(key, 11));
		assertEquals(9 + 400, key.length);
		assertArrayEquals(new byte[] { 0x27, 1, 0, 0, 0, 0, 0, 0, (byte) 150, 0x41, 0x11 }, Arrays.copyOf(bytes(video.get(2)), 11));
		List<IStreamPacket> audio = await((byte) 8, 5);
		// First audio packet: 0xaf with type 0 is the AAC sequence header, followed by the 2-byte
		// AudioSpecificConfig.
		assertArrayEquals(new byte[] { (byte) 0xaf, 0, 0x12, 0x10 }, bytes(audio.get(0)));
		// Expected raw frame: 0xaf and type 1 followed by 200 payload bytes of 0x21, so 202 bytes
		// in all.
		byte[] aac = new byte[202];
		Arrays.fill(aac, (byte) 0x21);
		aac[0] = (byte) 0xaf;
		aac[1] = 1;
		assertArrayEquals(aac, bytes(audio.get(1)));
		// PTS 40 ms apart, audio and video of one PTS on one time
		for (int i = 1; i < 4; i++) {
			assertEquals(40, video.get(i + 1).getTimestamp() - video.get(i).getTimestamp());
			assertEquals(video.get(i).getTimestamp(), audio.get(i).getTimestamp());
		}
	}

	@Test
	public void splitsAdtsFramesAndTimesThemBySampleCount() throws Exception {
		TsSource ts = new TsSource();
		// A PES of three ADTS frames at PTS 900000, then one of a single frame at 990000. The gap
		// is 90000 ticks of the 90 kHz clock, which is 1000 ms.
		write(concat(ts.pat(), ts.pmt(), ts.audio(900000, 3), ts.audio(990000, 1)), 188);
		List<IStreamPacket> audio = await((byte) 8, 5);
		// audio.get(0) is the sequence header, so the timed frames are indices 1 to 4.
		int start = audio.get(1).getTimestamp();
		// 1024 samples at 44.1 kHz are 23 ms
		assertEquals(Arrays.asList(start, start + 23, start + 46, start + 1000), audio.subList(1, 5).stream().map(IStreamPacket::getTimestamp).collect(Collectors.toList()));
		// The first payload byte after the 2-byte header differs per frame, which shows the three
		// frames of one PES come out separately and in order.
		assertEquals(0x22, bytes(audio.get(2))[2]);
		assertEquals(0x23, bytes(audio.get(3))[2]);
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}

}
