/*
 * Integration test for IPCam relays in the host started by HostFixture, with a Python RTSP camera
 * process on port 8654 as the source. Tests drive relays through the /restream and /ipcam JSON
 * endpoints and check that streams appear in and leave /live. pull attaches a subscriber to an
 * output scope before opening it, collects the FLV audio and video payloads, and then closes the
 * relay. The camera's log is searched for the TEARDOWN the relay sends on close. Camera and host
 * are shared by all tests of the class.
 */
package com.veldano.restreamer.ipcam;

import static com.veldano.host.HostFixture.await;
import static com.veldano.host.HostFixture.post;
import static com.veldano.host.HostFixture.stream;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.red5.server.api.IConnection;
import org.red5.server.api.stream.IClientBroadcastStream;
import org.red5.server.api.stream.IStreamPacket;
import org.red5.server.messaging.IMessage;
import org.red5.server.messaging.IMessageComponent;
import org.red5.server.messaging.IPipe;
import org.red5.server.messaging.IPushableConsumer;
import org.red5.server.messaging.OOBControlMessage;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.event.VideoData;
import org.red5.server.plugin.PluginRegistry;
import org.red5.server.scope.BroadcastScope;
import org.red5.server.stream.message.RTMPMessage;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veldano.host.HostFixture;
import com.veldano.host.HostFixture.Packet;
import com.veldano.restreamer.ipcam.plugin.IPCamPlugin;

/** The IPCam jobs in the example host, pulling from the GStreamer camera stand-in on 127.0.0.1:8654. */
public class IPCamIT {

	/**
	 * Default camera port for open and provision; tests that need a missing camera pass another
	 * port.
	 */
	private static final int CAMERA = 8654;

	private static Process camera;

	/**
	 * Holds the camera process's combined output, which is searched for requests it received.
	 */
	private static File cameraLog;

	@BeforeClass
	public static void start() throws Exception {
		HostFixture.start(null);
		cameraLog = File.createTempFile("camera", ".log");
		cameraLog.deleteOnExit();
		// The script path is relative, so the test must run from the directory that contains
		// stubs.
		ProcessBuilder pb = new ProcessBuilder("/usr/bin/python3", "stubs/camera/rtsp_camera.py", String.valueOf(CAMERA));
		// the RTSP server logs each request it receives
		pb.environment().put("GST_DEBUG", "rtspclient:4");
		// Without colour codes, the plain-text search for the TEARDOWN line can match.
		pb.environment().put("GST_DEBUG_NO_COLOR", "1");
		// stderr is merged into stdout and both go into cameraLog.
		camera = pb.redirectErrorStream(true).redirectOutput(cameraLog).start();
		// Polls for up to 20 s until a TCP connect succeeds. A refused connect returns false, so
		// no test starts before the camera listens.
		await("camera port", 20000, () -> {
			try (Socket s = new Socket("127.0.0.1", CAMERA)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
	}

	@AfterClass
	public static void stop() throws Exception {
		camera.destroy();
		// Waits for the process to end so it no longer holds the port after the class.
		camera.waitFor();
	}

	/**
	 * Builds a /restream body with camel-case keys. The camera stream is always "aac"; output
	 * names the stream in /live, and action is create, kill or list.
	 */
	private static String provision(String action, String output, int port) {
		return String.format("{\"contextPath\":\"live\",\"streamName\":\"aac\",\"parameters\":{\"type\":\"ipcam\",\"action\":\"%s\","
				+ "\"host\":\"127.0.0.1\",\"port\":%d,\"scopename\":\"live\",\"outputname\":\"%s\"}}", action, port, output);
	}

	private static String open(String cameraStream, String output) throws Exception {
		return open(CAMERA, cameraStream, output);
	}

	/**
	 * The /ipcam open body uses lower-case keys. Tests expect an empty answer on success and "HTTP
	 * 400" on failure.
	 */
	private static String open(int port, String cameraStream, String output) throws Exception {
		return post("/ipcam", String.format("{\"action\":\"open\",\"host\":\"127.0.0.1\",\"port\":%d,\"contextpath\":\"live\",\"streamname\":\"%s\","
				+ "\"scopename\":\"live\",\"outputname\":\"%s\"}", port, cameraStream, output));
	}

	private static JsonObject relays() throws Exception {
		// Posting "{}" answers the relay list as a JSON object keyed by guid, "live/" plus the
		// output name. The prefix check turns an error answer into a readable failure instead of a
		// parse exception.
		String list = post("/ipcam", "{}");
		assertTrue("relay list: " + list, list.startsWith("{"));
		return JsonParser.parseString(list).getAsJsonObject();
	}

	private static void awaitGone(String output) throws Exception {
		// Waits up to 5 s for the stream to leave /live, then requires its guid to be gone from
		// the relay list as well.
		await(output + " leaving /live", 5000, () -> stream(output) == null);
		assertFalse(relays().has("live/" + output));
	}

	@Test
	public void restreamerCreatesListsAndKillsCameraRelay() throws Exception {
		assertEquals("{\"message\":\"Stream created\",\"path\":\"live/cam1\"}", post("/restream", provision("create", "cam1", CAMERA)));
		assertNotNull(stream("cam1"));
		JsonObject relay = JsonParser.parseString(post("/restream", "{\"parameters\":{\"type\":\"ipcam\",\"action\":\"list\"}}"))
				.getAsJsonObject().getAsJsonObject("live/cam1");
		assertEquals("/live", relay.get("contextPath").getAsString());
		assertEquals("cam1", relay.get("name").getAsString());
		assertEquals("live/cam1", relay.get("guid").getAsString());
		assertEquals("now streaming", relay.get("status").getAsString());
		assertEquals("{\"message\":\"Stream killed\"}", post("/restream", provision("kill", "cam1", CAMERA)));
		awaitGone("cam1");
		// A second kill of the same name is reported as not found, not as success.
		assertEquals("{\"message\":\"Stream with scopename and outputname not found\"}", post("/restream", provision("kill", "cam1", CAMERA)));
	}

	@Test
	public void createOrOpenWithoutCameraFailsAndLeavesNothing() throws Exception {
		int closed;
		// Binding port 0 picks a free port, and closing the socket at the end of the try leaves it
		// with nothing listening, so the relay has no camera to reach.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closed = s.getLocalPort();
		}
		assertEquals("{\"message\":\"Stream create timed out\"}", post("/restream", provision("create", "cam0", closed)));
		awaitGone("cam0");
		// Unlike create, which answers a timeout message, open reports the failed connect as "HTTP
		// 400".
		assertEquals("HTTP 400", open(closed, "aac", "cam8"));
		// nothing the open started is left, nor shows up later
		Thread.sleep(500);
		// awaitGone runs after a pause so that a stream published late by the failed open would
		// still be caught.
		awaitGone("cam8");
	}

	@Test
	public void feedControllerOpensListsAndClosesCameraRelay() throws Exception {
		assertEquals("", open("aac", "cam2"));
		assertNotNull(stream("cam2"));
		assertEquals("cam2", relays().getAsJsonObject("live/cam2").get("name").getAsString());
		// Close names the relay by guid, and a successful close answers an empty body.
		assertEquals("", post("/ipcam", "{\"action\":\"close\",\"guid\":\"live/cam2\"}"));
		awaitGone("cam2");
	}

	@Test
	public void feedControllerKillNamesRelayByScopePathAndOutputName() throws Exception {
		assertEquals("", open("aac", "cam3"));
		// Kill takes the context path with a leading slash and the output name as streamname.
		assertEquals("", post("/ipcam", "{\"action\":\"kill\",\"contextpath\":\"/live\",\"streamname\":\"cam3\"}"));
		awaitGone("cam3");
	}

	/**
	 * Subscribes to output in /live before it is published, as a player would (so nothing sent first is missed), opens it
	 * from the camera stream until enough arrived, then closes it. Answers the audio (8) and video (9) packets.
	 */
	private static List<Packet> pull(String cameraStream, String output, Predicate<List<Packet>> enough) throws Exception {
		// The scope is created and subscribed before open, so the subscriber is attached when
		// publishing starts.
		BroadcastScope scope = new BroadcastScope(HostFixture.live(), output);
		HostFixture.live().addChildScope(scope);
		List<Packet> packets = new CopyOnWriteArrayList<>();
		IPushableConsumer player = new IPushableConsumer() {
			@Override
			public void pushMessage(IPipe pipe, IMessage message) {
				// Only RTMP messages whose body is AudioData or VideoData are kept; other messages
				// are ignored.
				IRTMPEvent body = message instanceof RTMPMessage ? ((RTMPMessage) message).getBody() : null;
				if (body instanceof AudioData || body instanceof VideoData) {
					packets.add(new Packet((IStreamPacket) body));
				}
			}

			@Override
			public void onOOBControlMessage(IMessageComponent source, IPipe pipe, OOBControlMessage control) {
			}
		};
		scope.subscribe(player, null);
		assertEquals("", open(cameraStream, output));
		// packets is a copy-on-write list because pushMessage adds to it while this predicate
		// reads it. The wait lasts up to 10 s.
		await("media from " + cameraStream, 10000, () -> enough.test(packets));
		// The relay is closed before the subscriber leaves, so packets arriving up to the close
		// are kept in the returned list.
		assertEquals("", post("/ipcam", "{\"action\":\"close\",\"guid\":\"live/" + output + "\"}"));
		scope.unsubscribe(player);
		awaitGone(output);
		return packets;
	}

	/** Video (9) or audio (8) packets whose first two bytes, in hex, start with the prefix. */
	private static List<Packet> select(List<Packet> packets, int type, String prefix) {
		// An empty prefix selects every packet of the type.
		return packets.stream().filter(p -> p.type == type && p.hex(2).startsWith(prefix)).collect(Collectors.toList());
	}

	private static void assertRising(List<Packet> packets) {
		for (int i = 1; i < packets.size(); i++) {
			// Requires strictly rising timestamps, so two equal timestamps fail.
			assertTrue(packets.get(i - 1).timestamp + " then " + packets.get(i).timestamp, packets.get(i).timestamp > packets.get(i - 1).timestamp);
		}
	}

	@Test
	public void publishesAvcAndAacFromAacCamera() throws Exception {
		// the camera sends an IDR every 2 s; the second one comes in FU-A fragments
		List<Packet> packets = pull("aac", "cam5", p -> select(p, 9, "17 01").size() >= 2);
		List<Packet> video = select(packets, 9, "");
		// each key frame follows an AVC sequence header (AVCDecoderConfigurationRecord version 1, baseline profile of the SPS)
		List<Packet> keys = select(packets, 9, "17 01");
		for (Packet key : keys) {
			// The sequence header must be the video packet directly before each key frame and must
			// carry the same timestamp.
			Packet config = video.get(video.indexOf(key) - 1);
			assertEquals("17 00 00 00 00 01 42", config.hex(7));
			assertEquals(key.timestamp, config.timestamp);
			// one IDR NAL (type 5) with its length
			assertEquals(5, key.byteAt(9) & 0x1f);
			// The length field equals all bytes after it, so each key frame holds exactly one NAL.
			assertEquals(key.data.length - 9, ByteBuffer.wrap(key.data, 5, 4).getInt());
		}
		assertEquals("17 00", video.get(0).hex(2));
		// Only FU-A reassembly can yield a key frame over 1400 bytes from the camera's 1400-byte
		// RTP packets.
		assertTrue("IDR larger than the camera's 1400-byte RTP packets", keys.get(1).data.length > 1400);
		// Byte 1 equal to 1 marks AVC NALU packets, which leaves out sequence headers.
		List<Packet> frames = video.stream().filter(p -> p.byteAt(1) == 1).collect(Collectors.toList());
		assertTrue(select(packets, 9, "27").stream().allMatch(p -> p.hex(2).equals("27 01") && (p.byteAt(9) & 0x1f) == 1));
		// Every frame must be a key frame or an inter frame, with nothing else between them.
		assertEquals(keys.size() + select(packets, 9, "27 01").size(), frames.size());
		assertRising(frames);
		// the AudioSpecificConfig of the SDP track (AAC LC, 48 kHz, mono), then raw frames
		List<Packet> audio = select(packets, 8, "");
		assertEquals("af 00 11 88", audio.get(0).hex(audio.get(0).data.length));
		assertEquals(audio.subList(1, audio.size()), select(packets, 8, "af 01"));
		assertRising(audio.subList(1, audio.size()));
		// audio and video on one time base
		assertTrue(Math.abs(frames.get(0).timestamp - audio.get(1).timestamp) < 500);
	}

	@Test
	public void transcodesPcmuCameraToAacAndTearsDownOnClose() throws Exception {
		List<Packet> audio = select(pull("pcmu", "cam6", p -> select(p, 8, "af 01").size() >= 10), 8, "");
		// the AAC encoder's config for 16 kHz (index 8) mono AAC LC, again at each key frame of the camera, and the
		// frames it encoded from the 8 kHz mu-law
		assertEquals("af 00 14 08", audio.get(0).hex(audio.get(0).data.length));
		// Each audio packet is either the repeated config, exactly "af 00 14 08", or a raw frame
		// with payload beyond its 2-byte header.
		assertTrue(audio.stream().allMatch(p -> p.hex(p.data.length).equals("af 00 14 08") || p.hex(2).equals("af 01") && p.data.length > 2));
		List<Packet> frames = select(audio, 8, "af 01");
		assertRising(frames);
		// Polls the camera's log for up to 5 s after close for the TEARDOWN of the pcmu stream.
		await("TEARDOWN at the camera", 5000, () -> new String(Files.readAllBytes(cameraLog.toPath())).contains("request TEARDOWN rtsp://127.0.0.1/live/pcmu"));
	}

	@Test
	public void pluginKillClosesThePublisherConnection() throws Exception {
		assertEquals("", open("aac", "cam7"));
		// The broadcast stream is cast to reach the connection that publishes it.
		IConnection publisher = ((IClientBroadcastStream) stream("cam7")).getConnection();
		assertTrue(publisher.isConnected());
		((IPCamPlugin) PluginRegistry.getPlugin("IPCam-Plugin")).doKill("live", "cam7");
		// Checked right after doKill returns, so the disconnect must already have happened by
		// then.
		assertFalse(publisher.isConnected());
		await("cam7 leaving /live", 5000, () -> stream("cam7") == null);
		// stop the relay as well, which doKill leaves running
		assertEquals("", post("/ipcam", "{\"action\":\"close\",\"guid\":\"live/cam7\"}"));
	}

}
