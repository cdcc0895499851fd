/*
 * Sends a file's bytes to the multicast group and port held in MulticastFeeder's static fields, in
 * datagrams of up to 576 bytes, pausing intervalMillis between sends. Those fields must be set
 * before the thread starts, since run reads them. A failure during setup or while sending is
 * logged and stops sending, and the finally block closes the socket and the file.
 */
package com.veldano.mpegts.util;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

final class MulticastFileSender extends Thread {
	
	String filePath;
	
	MulticastFileSender(String file) {
		filePath = file;
	}

	@Override
	public void run() {
		MulticastSocket socket = null;
		InetAddress address = null;
		RandomAccessFile raf = null;
		try {
			socket = new MulticastSocket(MulticastFeeder.port);
			address = InetAddress.getByName(MulticastFeeder.groupAddress);
			
			socket.joinGroup(address);

			raf = new RandomAccessFile(filePath, "r");
			long length = raf.length();
			long read = 0;

			while (read < length) {
				byte[] buf = null;
				try {
					buf = new byte[576];
					// read is the size of this chunk, not a running total: a 1000-byte file sends
					// chunks of 576 and 424 bytes, then the -1 at end of file breaks the loop.
					read = raf.read(buf);
					// end of file reached
					if (read < 0) {
						break;
					}
					DatagramPacket packet = new DatagramPacket(buf, (int) read, address, MulticastFeeder.port);
					socket.send(packet);
					// An interval below 1 sends the datagrams back to back without sleeping or
					// logging.
					if (MulticastFeeder.intervalMillis >= 1) {
						// pause slightly
						try {
							sleep(MulticastFeeder.intervalMillis);
							MulticastFeeder.logger.info("{} - {}", System.currentTimeMillis(), read);
						} catch (InterruptedException e) {
							
						}
					}
				} catch (IOException e) {
					MulticastFeeder.logger.warn("Exception feeding", e);
					break;
				}
			}
		} catch (Exception e) {
			MulticastFeeder.logger.warn("Exception during setup", e);
		} finally {
			if (socket != null) {
				// the socket is closed even when the group was never resolved or joined
				try {
					socket.leaveGroup(address);
				} catch (Exception e) {
				} finally {
					socket.close();
				}
			}
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
				}
			}
		}
	}

}
