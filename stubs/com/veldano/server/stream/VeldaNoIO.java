/* Stand-in for the media server's own I/O logging helper: writes a debug message through slf4j. */
package com.veldano.server.stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VeldaNoIO {

	private static final Logger log = LoggerFactory.getLogger(VeldaNoIO.class);

	public static void debug(String message) {
		log.debug(message);
	}

}
