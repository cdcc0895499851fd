/*
 * Stand-in for the media server's own variant of the javax.media buffer: one unit of media data with
 * its clock rate, time in milliseconds, key frame and discard flags.
 */
package javax.media;

import javax.media.format.VideoFormat;

/**
 * Holds one media unit's fields as plain get/set values with no checks; reset clears every field
 * except format, and getSeconds divides milliseconds by 1000, so 1500 gives 1.5.
 */
public class Buffer {

	private Object data;

	private int length;

	private long sequenceNumber;

	private int clockRate;

	private long milliseconds;

	private boolean keyframe;

	private boolean discard;

	private VideoFormat format;

	public void reset() {
		data = null;
		length = 0;
		sequenceNumber = 0;
		clockRate = 0;
		milliseconds = 0;
		keyframe = false;
		discard = false;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public void setSequenceNumber(long sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public int getClockRate() {
		return clockRate;
	}

	public void setClockRate(int clockRate) {
		this.clockRate = clockRate;
	}

	public long getMilliseconds() {
		return milliseconds;
	}

	public void setMilliseconds(long milliseconds) {
		this.milliseconds = milliseconds;
	}

	public double getSeconds() {
		return milliseconds / 1000d;
	}

	public boolean isKeyframe() {
		return keyframe;
	}

	public void setKeyframe(boolean keyframe) {
		this.keyframe = keyframe;
	}

	public boolean isDiscard() {
		return discard;
	}

	public void setDiscard(boolean discard) {
		this.discard = discard;
	}

	public VideoFormat getFormat() {
		return format;
	}

	public void setFormat(VideoFormat format) {
		this.format = format;
	}

}
