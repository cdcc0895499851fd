/*
 * Drives the /mpegts servlet and the /restream provisioning API of a shared host whose socket idle
 * timeout is 2000 ms, and checks what reaches the RTMP listeners. Each test uses its own port,
 * waits for its stream with HostFixture.record, sends a 20-unit TsSource stream by UDP, then waits
 * for the packets. Endpoint ids are u or m for the cast, the IPv4 digits without dots, then p and
 * the port, as in u127001p5011.
 */
package com.veldano.mpegts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;
import org.red5.server.api.scope.IScope;
import org.red5.server.messaging.IProvider;
import org.red5.server.scope.BroadcastScope;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veldano.host.HostFixture;
import com.veldano.host.HostFixture.Packet;

/**
 * MPEG-TS ingest through the servlet at /mpegts of the example host.
 */
public class MpegtsIngestIT {

	@BeforeClass
	public static void start() throws Exception {
		HostFixture.start("socket.idle.timeout=2000\n");
	}

	static String create(String query) throws Exception {
		return HostFixture.get("/mpegts?action=create&" + query);
	}

	static JsonObject endpoints() throws Exception {
		return new JsonParser().parse(HostFixture.get("/mpegts?action=list")).getAsJsonObject().getAsJsonObject("endpoints");
	}

	/**
	 * The TS of 20 access units is published as AVC and AAC, config first, with rising timestamps;
	 * each frame holds the slice of its own access unit alone.
	 */
	static void assertPublished(List<Packet> packets) {
		// RTMP data type 9 is video and 8 is audio.
		List<Packet> video = packets.stream().filter(p -> p.type == 9).collect(Collectors.toList());
		List<Packet> audio = packets.stream().filter(p -> p.type == 8).collect(Collectors.toList());
		// AVC config with the SPS profile, then the key frame, then inter frames; config again at the next key frame
		assertEquals("17 00 42", String.format("%02x %02x %02x", video.get(0).byteAt(0), video.get(0).byteAt(1), video.get(0).byteAt(6)));
		// Video bodies follow the FLV AVC layout: byte 0 gives frame type and codec (0x17 key,
		// 0x27 inter), byte 1 the packet type (0 config, 1 NAL units), then three bytes of
		// composition time and a four-byte NAL length. Byte 9 is therefore the NAL header, 0x65 or
		// 0x41 as TsSource writes them. Byte 6 of the config is the profile 0x42 taken from the
		// SPS.
		assertEquals("17 01 65", String.format("%02x %02x %02x", video.get(1).byteAt(0), video.get(1).byteAt(1), video.get(1).byteAt(9)));
		assertEquals("27 01 41", String.format("%02x %02x %02x", video.get(2).byteAt(0), video.get(2).byteAt(1), video.get(2).byteAt(9)));
		// Index 11 is the config resent before unit 10, the next key frame: index 0 is config, 1
		// is unit 0, and 2 to 10 are units 1 to 9.
		assertEquals(0x1700, video.get(11).byteAt(0) << 8 | video.get(11).byteAt(1));
		// 0xaf marks AAC, and 0x00 the sequence header carrying TsSource.ASC.
		assertArrayEquals(new byte[] { (byte) 0xaf, 0x00, 0x12, 0x10 }, audio.get(0).data);
		List<Packet> slices = video.stream().filter(p -> p.byteAt(1) == 1).collect(Collectors.toList());
		List<Integer> frames = slices.stream().map(p -> p.timestamp).collect(Collectors.toList());
		List<Integer> aac = audio.stream().filter(p -> p.byteAt(1) == 1).map(p -> p.timestamp).collect(Collectors.toList());
		// An AAC frame is 0xaf 0x01 plus the 200-byte payload, 202 bytes, so the 7-byte ADTS
		// header is stripped.
		assertEquals(202, audio.get(1).data.length);
		assertTrue("frames: " + frames, frames.size() >= 17);
		for (int i = 0; i < slices.size(); i++) {
			// Five tag bytes and four length bytes precede the slice; the AUD, SPS and PPS are not
			// in the frame.
			assertEquals("frame " + i + " length", 9 + TsSource.sliceLength(i), slices.get(i).data.length);
		}
		for (int i = 1; i < frames.size(); i++) {
			// TsSource steps the PTS by 3600 ticks of 90 kHz, which is 40 ms.
			assertEquals("40 ms apart: " + frames, 40, frames.get(i) - frames.get(i - 1));
			// audio and video of the same PTS carry the same timestamp
			assertEquals("audio: " + aac, frames.get(i), aac.get(i));
		}
	}

	@Test
	public void multicastIsPublished() throws Exception {
		// With no cast given, the endpoint is multicast, and the answered timeout of 2.0 follows
		// the 2000 ms set in start.
		assertEquals("{\"message\":\"Stream created\",\"path\":\"/live/mcast\",\"code\":\"multicast-timeout=2.0\"}", create("ip=239.255.1.1&port=5010&streamname=mcast"));
		List<Packet> packets = HostFixture.record("mcast");
		TsSource.send(new TsSource().stream(900000, 20), "239.255.1.1", 5010, 5);
		HostFixture.await("published", 5000, () -> packets.size() >= 40);
		assertPublished(packets);
	}

	@Test
	public void unicastIsPublishedThenClosedWhenIdle() throws Exception {
		assertEquals("{\"message\":\"Stream created\",\"path\":\"/live/ucast\",\"code\":\"unicast-timeout=2.0\"}", create("cast=unicast&ip=127.0.0.1&port=5011&streamname=ucast"));
		List<Packet> packets = HostFixture.record("ucast");
		TsSource.send(new TsSource().stream(900000, 20), "127.0.0.1", 5011, 5);
		HostFixture.await("published", 5000, () -> packets.size() >= 40);
		assertPublished(packets);
		// Nothing follows the 20 units, so the idle endpoint is closed and both its listing and
		// its stream go; 6000 ms leaves room over the 2000 ms timeout.
		HostFixture.await("idle close", 6000, () -> !endpoints().has("u127001p5011") && HostFixture.stream("ucast") == null);
	}

	@Test
	public void connectionMadeForAGroupListensToIt() throws Exception {
		// The connection is built without the servlet and started on another thread, so the test
		// can record while start runs.
		MPEGTSConnection connection = new MPEGTSConnection("127.0.0.1", 5018, true, false);
		connection.setUnicast(true);
		connection.setStreamName("made");
		new Thread(connection::start).start();
		List<Packet> packets = HostFixture.record("made");
		TsSource.send(new TsSource().stream(900000, 20), "127.0.0.1", 5018, 5);
		HostFixture.await("published", 5000, () -> packets.size() >= 40);
	}

	@Test
	public void streamWhoseRegistrationFailsIsNotPublished() throws Exception {
		IScope live = HostFixture.live();
		// This scope refuses every provider and is placed under the stream name first, so the
		// ingest's registration of the stream fails.
		live.addChildScope(new BroadcastScope(live, "refused") {
			@Override
			public boolean subscribe(IProvider provider, Map<String, Object> paramMap) {
				return false;
			}
		});
		create("cast=unicast&ip=127.0.0.1&port=5019&streamname=refused");
		List<Packet> packets = HostFixture.record("refused");
		TsSource.send(new TsSource().stream(900000, 20), "127.0.0.1", 5019, 5);
		// Gives the ingest time to dispatch anything before checking that nothing arrived and no
		// endpoint was kept.
		Thread.sleep(500);
		assertTrue(packets.isEmpty());
		assertFalse(endpoints().has("u127001p5019"));
	}

	@Test
	public void listsEndpoints() throws Exception {
		create("cast=unicast&ip=127.0.0.1&port=5012&streamname=listed");
		HostFixture.await("endpoint", 5000, () -> endpoints().has("u127001p5012"));
		assertEquals("{\"id\":\"u127001p5012\",\"ip\":\"127.0.0.1\",\"port\":5012,\"cast\":\"unicast\",\"contextpath\":\"/live\",\"streamname\":\"listed\",\"audio\":false,\"video\":true,\"closed\":false}",
				endpoints().get("u127001p5012").toString());
	}

	@Test
	public void killsByStreamName() throws Exception {
		create("ip=239.255.1.3&port=5013&streamname=killed");
		HostFixture.record("killed");
		assertEquals("{\"message\":\"Stream killed\"}", HostFixture.get("/mpegts?action=kill&streamname=killed"));
		// The endpoint goes at once, while the stream may take up to 2 s.
		assertFalse(endpoints().has("m23925513p5013"));
		HostFixture.await("stream removed", 2000, () -> HostFixture.stream("killed") == null);
		assertEquals("{\"message\":\"Stream kill failed\"}", HostFixture.get("/mpegts?action=kill&streamname=killed"));
	}

	@Test
	public void answersErrors() throws Exception {
		assertEquals("{\"message\":\"Invalid stream name, blank\"}", create("ip=239.255.1.4&port=5014&streamname=%20"));
		assertEquals("{\"message\":\"Invalid or missing IP/Port\"}", create("port=5014&streamname=e1"));
		// A unicast address without cast=unicast is refused, because the cast then defaults to
		// multicast.
		assertEquals("{\"message\":\"Address and port unacceptable - 127.0.0.1:5014\"}", create("ip=127.0.0.1&port=5014&streamname=e1"));
		create("ip=239.255.1.4&port=5014&streamname=e1");
		HostFixture.await("stream", 5000, () -> HostFixture.stream("e1") != null);
		// The same address and port under a new name fails on the endpoint, and a new address
		// under a taken name fails on the name.
		assertEquals("{\"message\":\"Stream create failed\",\"code\":\"End-point already exists for 239.255.1.4:5014 multicast\"}", create("ip=239.255.1.4&port=5014&streamname=e2"));
		assertEquals("{\"message\":\"Stream already exists - /live , e1\"}", create("ip=239.255.1.5&port=5015&streamname=e1"));
	}

	static String provision(String streamName, String parameters) throws Exception {
		return HostFixture.post("/restream", "{\"streamName\":\"" + streamName + "\",\"parameters\":{" + parameters + "}}");
	}

	/** The provisioning API, type mpegts. */
	@Test
	public void provisionsMpegts() throws Exception {
		// The port is left open so each call appends it, either as a number or as a quoted string.
		String create = "\"type\":\"mpegts\",\"action\":\"create\",\"cast\":\"unicast\",\"recording\":\"false\",\"ip\":\"127.0.0.1\",\"port\":";
		assertEquals("{\"message\":\"Stream created\",\"path\":\"/live/prov\"}", provision("prov", create + "5016"));
		List<Packet> packets = HostFixture.record("prov");
		TsSource.send(new TsSource().stream(900000, 20), "127.0.0.1", 5016, 5);
		HostFixture.await("published", 5000, () -> packets.size() >= 40);
		assertEquals("{\"message\":\"Stream already exists\"}", provision("prov", create + "\"5017\""));
		assertEquals("{\"message\":\"Stream create failed\",\"code\":\"End-point already exists for 127.0.0.1:5016 unicast\"}", provision("prov2", create + "5016"));
		assertEquals("{\"message\":\"Invalid stream name, blank\"}", provision(" ", create + "5017"));
		assertEquals("{\"message\":\"Invalid or missing IP/Port\"}", provision("prov3", "\"type\":\"mpegts\",\"action\":\"create\""));
		// A type with no action answers the endpoint list.
		assertTrue(provision("prov", "\"type\":\"mpegts\"").matches("\\{\"message\":\"Endpoints\",\"endpoints\":\\{.*\"u127001p5016\":.*"));
		assertEquals("{\"message\":\"Stream killed\"}", provision("prov", "\"type\":\"mpegts\",\"action\":\"kill\""));
		assertEquals("{\"message\":\"Stream kill failed\"}", provision("prov", "\"type\":\"mpegts\",\"action\":\"kill\""));
		// Empty parameters carry no type, which the answer shows as null.
		assertEquals("{\"message\":\"Unsupported request type: null\"}", provision("prov", ""));
		assertEquals("HTTP 400", HostFixture.post("/restream", "not json"));
		assertEquals("HTTP 405", HostFixture.get("/restream"));
	}

}
