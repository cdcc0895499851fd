/* Stand-in for the media server's own SSRC registry: hands out random RTP synchronization source ids unique among the live ones. */
package com.veldano.util;

import java.security.SecureRandom;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SSRCRegistrar {

	private static final Set<Integer> live = ConcurrentHashMap.newKeySet();

	private static final SecureRandom random = new SecureRandom();

	/** Returns a random positive SSRC not currently in use. */
	public static int generateSSRC() {
		while (true) {
			int ssrc = random.nextInt(Integer.MAX_VALUE) + 1;
			if (live.add(ssrc)) {
				return ssrc;
			}
		}
	}

	/** Releases an SSRC so that it may be handed out again. */
	public static void eject(int ssrc) {
		live.remove(ssrc);
	}

}
