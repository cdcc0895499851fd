package com.veldano.host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.red5.server.api.scope.IBroadcastScope;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.stream.IBroadcastStream;
import org.red5.server.api.stream.IStreamPacket;

import com.veldano.restreamer.plugin.RestreamerPlugin;

/**
 * Starts the example host once per test JVM (failsafe forks one JVM per test class), optionally with
 * a conf/ts-ingest-plugin.properties placed on the classpath, and talks to it over HTTP.
 */
public class HostFixture {

	public static final int PORT = 5081;

	private static ExampleHost host;

	public static synchronized void start(String tsIngestProperties) throws Exception {
		if (host == null) {
			if (tsIngestProperties != null) {
				File dir = Files.createTempDirectory("conf").toFile();
				File conf = new File(dir, "conf/ts-ingest-plugin.properties");
				conf.getParentFile().mkdirs();
				Files.write(conf.toPath(), tsIngestProperties.getBytes(StandardCharsets.ISO_8859_1));
				Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { dir.toURI().toURL() }, HostFixture.class.getClassLoader()));
			}
			host = new ExampleHost();
			host.start(PORT);
		}
	}

	public static synchronized void stop() {
		host.stop();
	}

	public static String get(String pathAndQuery) throws Exception {
		return request("GET", pathAndQuery, null);
	}

	public static String post(String path, String body) throws Exception {
		return request("POST", path, body);
	}

	/** Answers the body, or "HTTP code" when the status is not 200. */
	public static String request(String method, String path, String body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + path).openConnection();
		conn.setRequestMethod(method);
		conn.setReadTimeout(120000);
		if (body != null) {
			conn.setDoOutput(true);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int code = conn.getResponseCode();
		if (code != 200) {
			return "HTTP " + code;
		}
		try (InputStream in = conn.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		}
	}

	public static IScope live() {
		return RestreamerPlugin.getGlobalScope().getScope("live");
	}

	/** The live broadcast stream of that name in /live, or null. */
	public static IBroadcastStream stream(String name) {
		IBroadcastScope scope = live().getBroadcastScope(name);
		return scope == null ? null : scope.getClientBroadcastStream();
	}

	public static void await(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	/** Waits for the stream, then records the data type, timestamp and bytes of what it dispatches. */
	public static List<Packet> record(String name) throws Exception {
		await("stream " + name, 20000, () -> stream(name) != null);
		// an ingest endpoint binds or joins its socket right after its stream is published
		Thread.sleep(300);
		List<Packet> packets = new CopyOnWriteArrayList<>();
		stream(name).addStreamListener((IBroadcastStream s, IStreamPacket p) -> packets.add(new Packet(p)));
		return packets;
	}

	public static class Packet {

		public final byte type;

		public final int timestamp;

		public final byte[] data;

		public final long arrival = System.currentTimeMillis();

		public Packet(IStreamPacket packet) {
			type = packet.getDataType();
			timestamp = packet.getTimestamp();
			data = new byte[packet.getData().limit()];
			packet.getData().duplicate().position(0).get(data);
		}

		public int byteAt(int i) {
			return data[i] & 0xff;
		}

		/** The first n bytes in hex, separated by spaces. */
		public String hex(int n) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < n; i++) {
				sb.append(i > 0 ? " " : "").append(String.format("%02x", byteAt(i)));
			}
			return sb.toString();
		}

		@Override
		public String toString() {
			return String.format("%d@%d:%02x%02x", type, timestamp, byteAt(0), data.length > 1 ? byteAt(1) : 0);
		}

	}

}
