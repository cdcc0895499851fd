/*
 * Streams a file to a multicast group from the command line. main stores the optional arguments in
 * static fields, then starts a MulticastFileSender thread, which reads those fields, and waits for
 * it to end.
 */
package com.veldano.mpegts.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MulticastFeeder {

	protected static Logger logger = LoggerFactory.getLogger(MulticastFeeder.class);
	static String groupAddress = "";
	static int port = 1234;
	static long intervalMillis = 10;

	public static void main(String[] args) throws InterruptedException {
		// args[0] names the file and must be present; group, port and interval are each read only
		// when every argument before it is given.
		if (args.length > 1 && args[1] != null) {
			groupAddress = args[1];
			if (args.length > 2 && args[2] != null) {
				port = Integer.valueOf(args[2]);
				if (args.length > 3 && args[3] != null) {
					intervalMillis = Long.valueOf(args[3]);
				}
			}
		}
		MulticastFileSender sender =  new MulticastFileSender(args[0]);
		sender.start();
		sender.join();
	}
}
