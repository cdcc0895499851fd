/*
 * Writes a 3000-byte file, runs MulticastFeeder.main on it towards a local multicast group, and
 * receives what it sends on a socket that joined the group first. Each datagram must carry the
 * next 576 bytes of the file, with the remainder in the last one. The concatenated payloads must
 * equal the file.
 */
package com.veldano.mpegts.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.file.Files;

import org.junit.Test;

public class MulticastFeederTest {

	@Test
	public void sendsFileToGroupInOrderIn576ByteDatagrams() throws Exception {
		byte[] content = new byte[3000];
		for (int i = 0; i < content.length; i++) {
			// A pattern that is not periodic over 256 bytes, so reordered or repeated datagrams
			// change the concatenation.
			content[i] = (byte) (i * 7 + i / 256);
		}
		File file = File.createTempFile("feeder", ".ts");
		file.deleteOnExit();
		Files.write(file.toPath(), content);
		String group = "239.255.15.1";
		int port = 41515;
		// Rounds up: (3000 + 575) / 576 = 6 datagrams, five of 576 bytes and a last one of 3000 -
		// 2880 = 120.
		int expected = (content.length + 575) / 576;
		InetAddress address = InetAddress.getByName(group);
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		try (MulticastSocket socket = new MulticastSocket(port)) {
			// Joining before main runs keeps the first datagrams from being lost.
			socket.joinGroup(address);
			// A receive that waits more than 3 s fails the test instead of hanging it.
			socket.setSoTimeout(3000);
			MulticastFeeder.main(new String[] { file.getPath(), group, String.valueOf(port), "2" });
			for (int n = 0; n < expected; n++) {
				DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
				socket.receive(packet);
				assertEquals("length of datagram " + n, Math.min(576, content.length - n * 576), packet.getLength());
				received.write(packet.getData(), 0, packet.getLength());
			}
			socket.leaveGroup(address);
		}
		assertArrayEquals(content, received.toByteArray());
	}
}
