/* Stand-in for the media server's own time helpers: joins the two 32-bit halves of an NTP timestamp. */
package com.veldano.media.util;

public class TimeUtils {

	/** Returns the 64-bit NTP timestamp from its most and least significant 32-bit words. */
	public static long constuctNtp(long msw, long lsw) {
		return ((msw & 0xFFFFFFFFL) << 32) | (lsw & 0xFFFFFFFFL);
	}

}
