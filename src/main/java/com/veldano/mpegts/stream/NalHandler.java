/*
 * Wraps H.264 data in a Buffer and passes it to an RTMPVideoRenderer, which forwards video to the
 * listener given at construction. The renderer starts in the constructor. parse fills the single
 * reused Buffer and calls process. close stops the renderer and releases the buffer, so close is
 * the last call.
 */
package com.veldano.mpegts.stream;

import com.veldano.mpegts.renderer.rtmp.RTMPVideoRenderer;

import java.util.Arrays;

import javax.media.Buffer;
import javax.media.format.VideoFormat;

import org.red5.server.api.stream.IStreamListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Consumes NAL segments, makes video frames which are then sent to the next consumer.
 */
public class NalHandler {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private RTMPVideoRenderer renderer;

    private long sequenceNumber;

    private Buffer buffer;

    public NalHandler(IStreamListener listener) {
        renderer = new RTMPVideoRenderer(listener);
        renderer.start();
        buffer = new Buffer();
        VideoFormat fmt = new VideoFormat("h264");
        buffer.setFormat(fmt);
    }

    public void parse(long ts, byte[] data, int length) {
        if (data != null) {
            if (logger.isTraceEnabled()) {
                logger.trace("Parse: {}", Arrays.toString(data));
            }

            buffer.reset();
            buffer.setClockRate(90000); // 90 kHz video clock
            buffer.setSequenceNumber(sequenceNumber++);
            buffer.setMilliseconds(ts);
            buffer.setData(data);
            buffer.setLength(length);
            // Byte 4 is read as the NAL header after a four-byte prefix, so data must hold at
            // least five bytes; type 5 (IDR) or 7 (SPS) marks the buffer as a keyframe.
            if ((data[4] & 0x1F) == 5 || (data[4] & 0x1F) == 7) {
                buffer.setKeyframe(true);
                logger.debug("Key {}   Critical {}", (data[4] & 0x1F) == 5, (data[4] & 0x1F) == 7);
            }
            // A non-zero result is only traced, and the frame is not retried.
            int result = renderer.process(buffer);
            if (result == 0) {
                // success
                logger.trace("Render completed");
            } else {
                logger.trace("Render process failed");
            }
        }
    }

    public void close() {
        logger.debug("close");
        renderer.stop();
        if (buffer != null) {
            buffer.reset();
            buffer = null;
        }
    }

    public void discontinuity() {
        renderer.discontinuity();
    }

}
