/*
 * Reassembles ADTS audio from input chunks, splits it into AAC frames and passes them to an
 * IStreamListener as AudioData packets. add queues each chunk. Once the queued byte count equals
 * the expected length, work joins the queue into one array and parseFrames walks the frames in it.
 * Each frame's timestamp is the last base time plus the samples emitted since then. emitFrame
 * sends an audio specific config before the first frame and again after each configured span.
 */
package com.veldano.mpegts.stream;

import com.veldano.util.ByteUtil;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.media.Buffer;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.server.api.event.IEvent.Type;
import org.red5.server.api.stream.IStreamListener;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.message.Constants;
import org.red5.server.net.rtmp.message.Header;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Consumes ADTS segments, makes ADTS headers, which are then sent to the next consumer.
 */
public class AdtsHandler {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private Queue<Buffer> buffers = new ConcurrentLinkedQueue<>();

    private int bufferedBytes;

    /**
     * Long.MIN_VALUE marks that no timestamp has arrived yet, and add drops input in that state.
     */
    private long baseTime = Long.MIN_VALUE;

    /**
     * Counts samples emitted since baseTime, 1024 per frame, and is used to derive each frame's
     * timestamp.
     */
    private long sampleCount = 0;

    private IStreamListener listener;

    private boolean started;

    private long lastTimestamp;

    // TODO: check the interval at which the audio specific config/stream start appears on video
    private long audioSpecificConfigSpan = 4000L;

    private boolean traceEnabled;

    /**
     * This byte count triggers work. It keeps its last positive value, so a caller may pass zero
     * or less for follow-up chunks of the same unit.
     */
    private int expectedLength;

    /*
     * Initialize.
     */
    public AdtsHandler(IStreamListener listener) {
        this.listener = listener;
        traceEnabled = logger.isTraceEnabled();
    }

    public void add(byte[] data, long timestamp, int expectedLength) {
        if (expectedLength > 0) {
            this.expectedLength = expectedLength;
        }
        // A timestamp of Long.MIN_VALUE means the chunk continues the current unit, so base time
        // and sample count are kept.
        if (timestamp != Long.MIN_VALUE) {
            baseTime = timestamp;
            sampleCount = 0;
        }

        if (baseTime == Long.MIN_VALUE) {
            logger.debug("drop input, no base time");
            return;
        }
        bufferedBytes += data.length;
        Buffer buffer = new Buffer();
        buffer.setData(data);
        buffers.add(buffer);
        // Only an exact match starts parsing; for example, with expectedLength 376, chunks of 184
        // and 192 bytes trigger work on the second add.
        if (this.expectedLength == bufferedBytes) {
            work();
        }
    }

    public void discontinuity() {
        buffers.clear();
        bufferedBytes = 0;
    }

    /*
     * Work.
     */
    public void work() {
        if (bufferedBytes > 0) {
            IoBuffer buffer = IoBuffer.allocate(bufferedBytes);
            while (!buffers.isEmpty()) {
                buffer.put((byte[]) buffers.poll().getData());
            }
            // flip
            buffer.flip();
            byte[] data = new byte[bufferedBytes];
            buffer.get(data);
            bufferedBytes = 0;
            buffer.clear();
            parseFrames(data);
        }
    }

    /*
     * Read in frames, repackage.
     */
    private void parseFrames(byte[] data) {
        int offset = 0;
        while (offset < data.length) {
            int[] identity = findAdtsHeader(data, offset);
            int headerOffset = identity[0];
            if (traceEnabled) {
                logger.info("Offset identity {}", identity.toString());
            }
            if (headerOffset >= 0) {
                AdtsHeader header = new AdtsHeader();
                header.mpegVersion = identity[1];
                header.layer = identity[2];
                header.protectionAbsent = identity[3];
                ByteUtil frameBits = new ByteUtil(data[headerOffset + 2]);
                header.audioObjectType = frameBits.nibble(2) + 1;
                header.samplingFrequencyIndex = frameBits.nibble(4);
                // Samples are converted to milliseconds with integer division: at 48000 Hz the
                // divisor is 48, so the second frame (sampleCount 1024) gets baseTime + 21 and the
                // third gets baseTime + 42.
                long delta = sampleCount / (header.getSampleRate() / 1000);
                header.timestamp = baseTime + delta;
                sampleCount += 1024;
                // The rest of byte 2 is read in ADTS order: one private bit, then the top bit of
                // the three-bit channel configuration.
                int privateBit = frameBits.nibble(1);
                int channelConfig = frameBits.nibble(1);
                frameBits = new ByteUtil(data[headerOffset + 3]);
                header.channels = (channelConfig << 2) | frameBits.nibble(2);
                int copy = frameBits.nibble(4);
                // The 13-bit frame length spans bytes 3 to 5, with two bits here, eight from byte
                // 4 and three from byte 5; for example, bits 00, 0x2E and 101 give 373.
                int frameLength = (frameBits.nibble(2) << 11);
                frameLength |= (data[headerOffset + 4] & 0xFF) << 3;
                frameBits = new ByteUtil(data[headerOffset + 5]);
                frameLength |= frameBits.nibble(3);
                // A frame with protection absent has a 7-byte header; otherwise the header is 9
                // bytes including the CRC, which is skipped and not checked.
                header.headerLength = (header.protectionAbsent == 1) ? 7 : 9;
                // A length shorter than the header, or one running past the joined data, ends
                // parsing, and the rest of this data is discarded.
                if (frameLength < header.headerLength || frameLength > data.length - headerOffset) {
                    logger.debug("Invalid ADTS frame length {} at offset {} of {}", frameLength, headerOffset, data.length);
                    break;
                }
                header.payloadLength = frameLength - header.headerLength;
                offset = headerOffset + frameLength;
                header.payload = new byte[header.payloadLength];
                System.arraycopy(data, headerOffset + header.headerLength, header.payload, 0, header.payloadLength);
                emitFrame(header);
            } else {
                // no further header in the remaining bytes
                break;
            }
        }
    }

    /**
     * Sends the frame to the listener, preceded by the audio specific config on the first frame and whenever the
     * configured span has elapsed.
     *
     * @param header parsed frame
     */
    private void emitFrame(AdtsHeader header) {
        if (listener == null) {
            return;
        }
        long dt = 0;
        if (!started) {
            started = true;
            dt = header.timestamp;
            byte[] ash = header.buildHeader();
            AudioData audioSpecificConfig = new AudioData(IoBuffer.wrap(ash));
            audioSpecificConfig.setHeader(new Header());
            audioSpecificConfig.setType(Type.STREAM_DATA);
            audioSpecificConfig.setSourceType(Constants.SOURCE_TYPE_LIVE);
            audioSpecificConfig.setTimestamp((int) dt);
            lastTimestamp = dt;
            listener.packetReceived(null, audioSpecificConfig);
        } else {
            dt = header.timestamp;
        }
        // Resends the config once more than the span has passed since the last one: with the
        // default 4000 and a config at 1000, a frame at 5001 triggers it but one at 5000 does not.
        if (dt - lastTimestamp > audioSpecificConfigSpan) {
            byte[] ash = header.buildHeader();
            AudioData audioSpecificConfig = new AudioData(IoBuffer.wrap(ash));
            audioSpecificConfig.setHeader(new Header());
            audioSpecificConfig.setType(Type.STREAM_DATA);
            audioSpecificConfig.setSourceType(Constants.SOURCE_TYPE_LIVE);
            audioSpecificConfig.setTimestamp((int) dt);
            lastTimestamp = dt;
            listener.packetReceived(null, audioSpecificConfig);
        }
        // The frame packet carries the same two-byte prefix as the config, except that its second
        // byte is 1, while buildHeader leaves that byte 0.
        IoBuffer audioData = IoBuffer.allocate(header.payload.length + 2);
        audioData.put((byte) 0xaf); // flags
        audioData.put((byte) 0x01);
        audioData.put(header.payload);
        audioData.flip();

        AudioData audioPacket = new AudioData(audioData);
        audioPacket.setHeader(new Header());
        audioPacket.setType(Type.STREAM_DATA);
        audioPacket.setSourceType(Constants.SOURCE_TYPE_LIVE);
        audioPacket.setTimestamp((int) dt);
        listener.packetReceived(null, audioPacket);
    }

    /**
     * Returns {offset, id bit, layer, protection absent} for the first 12-bit syncword at or after
     * offset, or the single element -1 when none is found.
     */
    private int[] findAdtsHeader(byte[] data, int offset) {
        // shortest possible ADTS frame is 7 bytes
        for (int i = offset; i < data.length - 7; i++) {
            // 12 bit SWS
            if ((data[i] & 0xFF) == 0xFF) {
                int f = data[i + 1] & 0xFF;
                if ((f & 0xF0) == 0xF0) {
                    // found a header
                    // offset, version id, layer, protection bit
                    return new int[]{i, (f & 0x08) >> 3, (f & 0x6) >> 1, f & 0x1};
                }
            }
        }
        // not found
        return new int[]{-1};
    }

    /**
     * Sets the gap in milliseconds after which the config is sent again; it affects only frames
     * emitted afterwards.
     */
    public void setAudioSpecificConfigSpan(long audioSpecificConfigSpan) {
        this.audioSpecificConfigSpan = audioSpecificConfigSpan;
    }

}
