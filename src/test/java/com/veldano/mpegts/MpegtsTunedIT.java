/*
 * Runs the host with ingest settings read from conf/ts-ingest-plugin.properties: a listen group,
 * keep-alive, a 1500 ms idle timeout, 500 ms caching and continuity checks. A sender thread
 * started before the host feeds the listen group for the whole class. Each test creates its own
 * unicast endpoint and sends to it.
 */
package com.veldano.mpegts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.veldano.host.HostFixture;
import com.veldano.host.HostFixture.Packet;

/**
 * The ingest settings, given in conf/ts-ingest-plugin.properties on the classpath.
 */
public class MpegtsTunedIT {

	/**
	 * Volatile so the sender thread sees stop clear it.
	 */
	private static volatile boolean sending = true;

	private static Thread sender;

	@BeforeClass
	public static void start() throws Exception {
		// the group listed in listen.groups already carries a stream when the host starts
		sender = new Thread(() -> {
			TsSource ts = new TsSource();
			long start = System.currentTimeMillis();
			try {
				for (int i = 0; sending; i++) {
					byte[] unit = ts.unit(900000, i);
					// PAT and PMT are sent again with every tenth unit, which is each key frame.
					TsSource.send(i % 10 == 0 ? concat(concat(ts.pat(), ts.pmt()), unit) : unit, "239.255.2.2", 5020, 0);
					// Sleeps until start plus 40 ms per unit, so delays do not add up, and a late
					// unit goes out without waiting.
					Thread.sleep(Math.max(0, start + i * 40 - System.currentTimeMillis()));
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		sender.start();
		HostFixture.start("listen.groups=239.255.2.2:5020\nenable.keepalive=true\nsocket.idle.timeout=1500\ncaching=500\nensure.continuity=true\n");
	}

	@AfterClass
	public static void stop() throws Exception {
		sending = false;
		sender.join();
	}

	static List<Integer> frames(List<Packet> packets) {
		return packets.stream().filter(p -> p.type == 9 && p.byteAt(1) == 1).map(p -> p.timestamp).collect(Collectors.toList());
	}

	static String create(String name, int port) throws Exception {
		return HostFixture.get("/mpegts?action=create&cast=unicast&ip=127.0.0.1&port=" + port + "&streamname=" + name);
	}

	@Test
	public void listenGroupIsPublishedAtStart() throws Exception {
		// The listen group's stream is named after its endpoint id.
		List<Packet> packets = HostFixture.record("m23925522p5020");
		HostFixture.await("frames", 5000, () -> frames(packets).size() >= 10);
	}

	@Test
	public void keepAliveClosesIdleConnection() throws Exception {
		// sockets bound now wait 30 s for data, so only the keep-alive can close the connection sooner
		MPEGTSConnection.setIdleTimeout(30000);
		create("idle", 5021);
		HostFixture.record("idle");
		// Restores 1500 ms for sockets bound later.
		MPEGTSConnection.setIdleTimeout(1500);
		HostFixture.await("keep-alive close", 5000, () -> HostFixture.stream("idle") == null && !HostFixture.get("/mpegts?action=list").contains("p5021"));
	}

	@Test
	public void cachingHoldsPacketsInOrder() throws Exception {
		create("cached", 5022);
		List<Packet> packets = HostFixture.record("cached");
		TsSource ts = new TsSource();
		TsSource.send(concat(ts.pat(), ts.pmt()), "127.0.0.1", 5022, 0);
		long[] sent = new long[20];
		for (int i = 0; i < sent.length; i++) {
			// Each send time is taken before its datagrams go out, and the hold time is measured
			// from it.
			sent[i] = System.currentTimeMillis();
			TsSource.send(ts.unit(900000, i), "127.0.0.1", 5022, 40);
		}
		HostFixture.await("published", 5000, () -> frames(packets).size() >= 17);
		MpegtsIngestIT.assertPublished(packets);
		List<Packet> video = packets.stream().filter(p -> p.type == 9 && p.byteAt(1) == 1).collect(Collectors.toList());
		for (int i = 0; i < video.size(); i++) {
			long held = video.get(i).arrival - sent[i];
			// With 500 ms caching, each frame must arrive 450 ms to 1 s after its send; frame i is
			// paired with unit i.
			assertTrue("frame " + i + " held " + held + " ms", held >= 450 && held < 1000);
		}
	}

	@Test
	public void gapDropsTheBrokenUnit() throws Exception {
		create("gappy", 5023);
		List<Packet> packets = HostFixture.record("gappy");
		TsSource ts = new TsSource();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(concat(ts.pat(), ts.pmt()));
		for (int i = 0; i < 20; i++) {
			byte[] unit = ts.unit(900000, i);
			// The video PES of unit 4 is 424 bytes over three TS packets, so cutting bytes 188 to
			// 375 skips one continuity count.
			if (i == 4) {
				// lose the second TS packet of the video PES
				unit = concat(Arrays.copyOfRange(unit, 0, 188), Arrays.copyOfRange(unit, 376, unit.length));
			}
			if (i == 8) {
				// a clock-only packet (adaptation field with a PCR, no payload) after the first of the
				// video PES repeats its counter, which is no gap
				byte[] clock = new byte[188];
				Arrays.fill(clock, (byte) 0xff);
				clock[0] = 0x47;
				// Keeps the PID bits without the unit start flag, and keeps the first packet's
				// counter; 0x20 means adaptation field only.
				clock[1] = (byte) (unit[1] & 0x1f);
				clock[2] = unit[2];
				clock[3] = (byte) (0x20 | unit[3] & 0x0f);
				// A 183-byte adaptation field fills the packet, and 0x10 flags a PCR whose six
				// bytes are zero.
				clock[4] = (byte) 183;
				clock[5] = 0x10;
				Arrays.fill(clock, 6, 12, (byte) 0);
				unit = concat(concat(Arrays.copyOfRange(unit, 0, 188), clock), Arrays.copyOfRange(unit, 188, unit.length));
			}
			out.write(unit);
		}
		TsSource.send(out.toByteArray(), "127.0.0.1", 5023, 5);
		HostFixture.await("published", 5000, () -> frames(packets).size() >= 17);
		List<Integer> frames = frames(packets);
		int first = frames.get(0);
		// Unit i has timestamp first plus 40 ms per unit, so unit 4 must be missing while units 5
		// to 17, unit 8 among them, are present.
		assertFalse("broken unit dropped: " + frames, frames.contains(first + 4 * 40));
		for (int i = 5; i < 18; i++) {
			assertTrue("goes on from the next unit: " + frames, frames.contains(first + i * 40));
		}
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

}
