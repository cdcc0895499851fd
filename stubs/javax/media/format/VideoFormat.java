/*
 * Stand-in for the media server's own video format of its media buffer: the encoding name.
 */
package javax.media.format;

public class VideoFormat {

	private final String encoding;

	public VideoFormat(String encoding) {
		this.encoding = encoding;
	}

	@Override
	public String toString() {
		return encoding;
	}

}
