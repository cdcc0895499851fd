/* Stand-in for the media server's own RTP time base helper: turns 32-bit media timestamps at a clock rate into elapsed time in a chosen unit, across wrap-arounds. */
package com.veldano.server.stream.util;

import java.util.concurrent.TimeUnit;

public class TimeStream {

	private static final long WRAP = 1L << 32;

	private final double unitsPerTick;

	private boolean started;

	// elapsed time, in units, at the base timestamp
	private double offset;

	private long base;

	private long last;

	private long cycles;

	public TimeStream(TimeUnit unit, long clockRate) {
		// units per second divided by ticks per second
		this.unitsPerTick = (1e9d / unit.toNanos(1)) / clockRate;
	}

	public synchronized double deltaScaled(long mediaTimestamp) {
		long ts = mediaTimestamp & 0xFFFFFFFFL;
		if (!started) {
			started = true;
			base = ts;
			last = ts;
			cycles = 0;
		}
		long cycle = cycles;
		if (ts < last && last - ts > WRAP / 2) {
			// wrapped forward
			cycles++;
			cycle = cycles;
			last = ts;
		} else if (ts > last && ts - last > WRAP / 2) {
			// late packet from before the last wrap
			cycle = cycles - 1;
		} else if (ts > last) {
			last = ts;
		}
		return offset + (cycle * WRAP + ts - base) * unitsPerTick;
	}

	/**
	 * Re-anchors the clock: the next media timestamp seen is the given elapsed time, in units.
	 */
	public synchronized void reset(long elapsed) {
		started = false;
		offset = elapsed;
	}

}
