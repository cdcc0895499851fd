package com.veldano.mpegts.renderer.rtmp;

import com.veldano.media.renderer.rtmp.RTMPRenderer;
import com.veldano.media.util.NALUtil;
import com.veldano.util.ByteUtil;

import java.io.ByteArrayOutputStream;

import javax.media.Buffer;

import org.apache.mina.core.buffer.IoBuffer;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Hex;
import org.red5.server.api.stream.IStreamListener;
import org.red5.server.net.rtmp.event.VideoData;
import org.red5.server.net.rtmp.message.Constants;
import org.red5.server.net.rtmp.message.Header;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns Annex B H.264 input into RTMP VideoData. Slices are buffered per timestamp and sent as one
 * length-prefixed frame, preceded on keyframes by an AVC config built from the last SPS and PPS.
 */
public class RTMPVideoRenderer {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final IStreamListener streamListener;

    private boolean closed;

    private byte[] sps;

    private byte[] pps;

    private ByteArrayOutputStream frameBuffer = new ByteArrayOutputStream();

    private boolean keyframe;
    
    private long lastTimestamp = 0;
    
    private boolean muted;
    
    private long firstTimestamp = Long.MIN_VALUE;

    /**
     * Default constructor
     */
    public RTMPVideoRenderer() {
        this.streamListener = null;
    }

    /**
     * Constructor
     *
     * @param streamListener IStreamListener instance for callbacks
     */
    public RTMPVideoRenderer(IStreamListener streamListener) {
        this.streamListener = streamListener;
    }

    /**
     * Process buffer
     *
     * @param buffer
     * @return status: PlugIn.BUFFER_PROCESSED_OK or PlugIn.BUFFER_PROCESSED_FAILED
     */
    public int process(Buffer buffer) {
    	// processed OK
    	int result = 0;
    	// While muted, input is dropped along with any partly built frame, and the call still
    	// reports success.
    	if (muted) {
    		lastTimestamp = 0;
    		// null once stopped
    		if (frameBuffer != null) {
    			frameBuffer.reset();
    		}
    		return result;
    	}
        // A return of 1 means failure. A buffer already marked discard is treated the same as
        // null.
        if (buffer == null || buffer.isDiscard()) {
            // processing failed
            return 1;
        }
        // stop is idempotent, so input that arrives after close only re-runs the guard.
        if (closed) {
			stop();
        } else {
			if (logger.isDebugEnabled()) {
				logger.debug("process - buffer - ts: {} rate: {} format: {} length: {}", buffer.getSeconds(),
						buffer.getClockRate(), buffer.getFormat(), buffer.getLength());
			}
            
            try {
				logger.debug("Output ts: {} keyframe: {}", buffer.getMilliseconds(), buffer.isKeyframe());
                //process nals
                if (frameBuffer != null) {
                	int nals = processNals((byte[]) buffer.getData(), buffer.getLength(), buffer.getMilliseconds());
					if (logger.isTraceEnabled()) {
						logger.trace("NALS processed: {}", nals);
					}
                } else {
					logger.warn("Nal processing skipped due to being stopped. Close now? {}", closed);
                }
                // The buffer is marked consumed only when processing did not throw.
                buffer.setDiscard(true);
            } catch (Throwable e) {
				logger.warn("Exception in video render", e);
            }
        }
        return result;
    }
    
    public void mute(boolean source) {
    	muted = source;
    	if (muted) {
    		lastTimestamp = 0;
    	}
		logger.debug("mute {}  {}", muted, lastTimestamp);
    }

    /**
     * Process nals
     * @param data network abstraction layer (NAL) units
     * @param length length of the nals
     * @param timestamp relative time
     */
    private int processNals(byte[] data, int length, long timestamp) {
		if (logger.isTraceEnabled()) {
			logger.trace("processNals ts: {} length: {} data length: {} data: {}", timestamp, length, data.length, Hex.toHexString(Arrays.copyOfRange(data, 0, Math.min(182, data.length))));
		}
        // A new timestamp starts a new access unit, so the buffered one is sent first, stamped with
        // its own timestamp. The first call compares against 0 and has nothing buffered to send.
        if (timestamp != lastTimestamp) {
        	sendFrame(lastTimestamp);
        }
        // This becomes the stamp of the slices added below.
        lastTimestamp = timestamp;
    	int nalCt = 0;
        int i = 0;
        // Stopping at length - 4 keeps data[i + 3] within the first length bytes.
        while (i < length - 4) {
            // search in a byte array for a NAL sync pattern (video frame)
            if (data[i] == 0x00 && data[i + 1] == 0x00 && data[i + 2] == 0x00 && data[i + 3] == 0x01) {
                //offset for this nal
                i += 4;
                //start of image data:)
                int imageStart = i;
                //find where this nal ends
                int frameEnd = findFrameEnd(data, i);
				logger.trace("Frame end size: {} i: {} length: {}", frameEnd, i, length);
                //check for the no end condition
                int nalLength = 0;
                //if we have no frame end means it goes to the end of the data passed
                if (frameEnd == -1) {
                    //set the actual length
                    nalLength = length - i;
                } else {
                    //set the actual length
                    nalLength = frameEnd - i;
                }
                //call for processing of the nal
                int nalType = processNal(data, imageStart, nalLength);
                if (logger.isTraceEnabled()) {
					logger.trace("Processed NAL: {}", nalType);
				}
                nalCt++;
                //move past this nal
                i += (nalLength - 1);
            }else if (data[i] == 0x00 && data[i + 1] == 0x00 && data[i + 2] == 0x01) {
                //offset for this nal
                i += 3;
                //start of image data:)
                int imageStart = i;
                //find where this nal ends
                int frameEnd = findFrameEnd(data, i);
				logger.trace("Frame end size: {} i: {} length: {}", frameEnd, i, length);
                //check for the no end condition
                int nalLength = 0;
                //if we have no frame end means it goes to the end of the data passed
                if (frameEnd == -1) {
                    //set the actual length
                    nalLength = length - i;
                } else {
                    //set the actual length
                    nalLength = frameEnd - i;
                }
                //call for processing of the nal
                int nalType = processNal(data, imageStart, nalLength);
                if (logger.isTraceEnabled()) {
					logger.trace("Processed NAL: {}", nalType);
				}
                nalCt++;
                //move past this nal
                i += (nalLength - 1);
            }
            i++;
        }

        return nalCt;
    }

    /**
     * Finds the offset of the next NAL start code.
     *
     * @param data the byte[] holding NAL data
     * @param offset where to start searching
     * @return offset of the next start code, or -1 if none is found
     */
    
    public int findFrameEnd(byte[] data, int offset) {
    	// Returns the offset of the start code's first byte, i.e. the end of the current NAL. The
    	// bound is data.length, not the caller's length.
    	for (int i = offset; i < data.length - 3; i++) {
            // search in a byte array for a NAL sync pattern (video frame)
            if (data[i] == 0x00 && data[i + 1] == 0x00 && data[i + 2] == 0x00
                    && data[i + 3] == 0x01) {
                //the end of this frame
                return i;
            }
            if (data[i] == 0x00 && data[i + 1] == 0x00 && data[i + 2] == 0x01) {
                //the end of this frame
                return i;
            }
        }
        if(logger.isTraceEnabled()){
			logger.trace("Frame end not found, use full length");
        }
        return -1;
    }
    
    private int processNal(byte[] data, int offset, int length) {
        //get nal type
        int nalType = NALUtil.readNalType(data[offset]);
        switch (nalType) {
            case 5:
                // IDR slice, falls through to add the slice
                keyframe = true;
            case 1:
                // non-IDR slice
                addVideoSlice(data, offset, length);
                break;
            case 7:
                //this is the sps
                sps = Arrays.copyOfRange(data, offset, length + offset);
				if (logger.isTraceEnabled()) {
					logger.trace("SPS: {}", Hex.toHexString(sps));
				}
                break;
            case 8:
                //this is the pps
                pps = Arrays.copyOfRange(data, offset, length + offset);
				if (logger.isTraceEnabled()) {
					logger.trace("PPS: {}", Hex.toHexString(pps));
				}
                break;
            default:
				logger.trace("Skipping NAL: {}", nalType);
                break;
        }
        //return the actual type
        return nalType;
    }

    /**
     * Adds a video slice to a byte array.
     *
     * @param slice
     * @param offset
     * @param length
     */
    private void addVideoSlice(byte[] slice, int offset, int length) {
        if (logger.isTraceEnabled()) {
			logger.trace("addVideoSlice - offset: {} size: {} nal: {}", offset, length, Hex.toHexString(Arrays.copyOfRange(slice, offset, offset + length)));
        } else if(logger.isDebugEnabled()){
			logger.debug("addVideoSlice - offset: {} size: {}", offset, length);
        }
        // A slice that would run past the array is dropped with only a log entry.
        if ((slice.length - offset) >= length) {
        	if (frameBuffer != null) {
	            // write nal length using 4 bytes
	            frameBuffer.write(ByteUtil.intToByteArray(length), 0, 4);
	            // write data excluding sync
	            frameBuffer.write(slice, offset, length);
        	} else {
				logger.debug("Prevented attempt to add frame slice after being stopped");
        	}
        } else {
			logger.info("Nal has invalid length {} to support the size: {} from offset: {}", slice.length, length, offset);
        }
    }

    /**
     * Build configuration VideoData.
     */
    private VideoData buildConfig(int timestamp) {
		logger.debug("buildConfig - timestamp: {}", timestamp);
        VideoData avcConfig = null;
        // Returns null when either parameter set is empty.
        if (sps.length > 0 && pps.length > 0) {
            // SPS & PPS data present
            int pos = 0;
            // buffer for sps and pps data (avc configuration)
            byte[] data = new byte[13 + sps.length + 3 + pps.length];
            //avc configuration header
            data[pos++] = 0x17; //keyframe + avc codec id (7)
            data[pos++] = 0x00; //0 = config/sps/pps, 1 = nalu
            data[pos++] = 0x00; //3 byte composition time
            data[pos++] = 0x00;
            data[pos++] = 0x00;
            //avc version record
            data[pos++] = 0x01; //version 1
            data[pos++] = sps[1]; //profile
            data[pos++] = sps[2]; //compatible
            data[pos++] = sps[3]; //level
            // The low two bits are 3, meaning NAL lengths take 4 bytes.
            data[pos++] = (byte) 0xFF; //length size minus 1 ( 4 bytes )
            //write sps entry
            data[pos++] = 0x01;
            //put sps length
            data[pos++] = (byte) ((sps.length >> 8) & 0xFF);
            data[pos++] = (byte) (sps.length & 0xFF);
            for (int b = 0; b < sps.length; b++) {
                data[pos++] = sps[b];
            }
            //write pps entry
            data[pos++] = 0x01;
            //put pps length
            data[pos++] = (byte) ((pps.length >> 8) & 0xFF);
            data[pos++] = (byte) (pps.length & 0xFF);
            for (int b = 0; b < pps.length; b++) {
                data[pos++] = pps[b];
            }

            if (logger.isDebugEnabled()) {
				logger.debug("AVC config: {}", Hex.toHexString(data));
            }

            avcConfig = new VideoData(IoBuffer.wrap(data));
            avcConfig.setSourceType(Constants.SOURCE_TYPE_LIVE);
            avcConfig.setHeader(new Header());
            // create a video data message from the byte buffer
            avcConfig.getHeader().setTimer(timestamp);
            avcConfig.setTimestamp(timestamp);            
        }
        return avcConfig;
    }

    /**
     * Build VideoData from frame buffer data.
     */
    private VideoData buildVideoFrame(int timestamp, boolean isKeyframe) {
		if (logger.isDebugEnabled()) {
			logger.debug("buildVideoFrame - timestamp: {} size: {}", timestamp, frameBuffer.size());
		}
        // get the bytes from the frame buffer
        final byte[] frame = frameBuffer.toByteArray();
        // An empty buffer yields null, so nothing is sent and the keyframe flag is still cleared
        // by the caller.
        if (frame.length == 0) {
            return null;
        }
        frameBuffer.reset();
        //allocate buffer to hold data
        IoBuffer buffer = IoBuffer.allocate(5 + frame.length);
        buffer.setAutoExpand(false);
        byte[] prefix;
        if (isKeyframe) {
            prefix = RTMPRenderer.H264_KEYFRAME_PREFIX;
        } else {
            prefix = RTMPRenderer.H264_INTRAFRAME_PREFIX;
        }
        //tag identifier
        buffer.put(prefix);
        //length-prefixed NAL units
        buffer.put(frame);
        buffer.flip();
        if (logger.isTraceEnabled()) {
			logger.trace("AVC frame: {}", Hex.toHexString(buffer.array()));
        }
        VideoData video = new VideoData(buffer, false);
        video.setSourceType(Constants.SOURCE_TYPE_LIVE);
        video.setHeader(new Header());
        // create a video data message from the byte buffer
        video.getHeader().setTimer(timestamp);
        video.setTimestamp(timestamp);
        return video;
    }
    
    /**
     * This drops only the partly built frame. SPS, PPS, the keyframe flag and lastTimestamp are
     * kept.
     */
    public void discontinuity() {
		// null once stopped
		if (frameBuffer != null) {
			frameBuffer.reset();
		}
    }

    private void sendFrame(long timestamp) {
		if(firstTimestamp == Long.MIN_VALUE){
			firstTimestamp = timestamp;
		}
        if (frameBuffer.size() > 0) {
            // on a keyframe, send decoder configuration first
            VideoData configuration;

            // The config is resent before every keyframe once both an SPS and a PPS have been
            // seen.
            if (keyframe && sps != null && pps != null) {
                if (null != (configuration = buildConfig((int) timestamp))) {
					if (!muted) {
						try {
							streamListener.packetReceived(null, configuration);
						} catch (Exception er) {
							logger.warn("Exception during dispatch", er);
							// If config dispatch fails, the renderer closes and the frame is not
							// built, so the buffer is not sent either.
							stop();
							return;
						}
					}
                }
            }
            // now create the video frame.
            VideoData vf;
            if (null != (vf = buildVideoFrame((int) timestamp, keyframe))) {
				if (!muted) {
					try {
						// sends frame to subscribers				
						streamListener.packetReceived(null, vf);
						if (logger.isTraceEnabled()) {
							logger.trace("Sent frame seconds: {}", timestamp / 1000.0);
						}
					} catch (Exception er) {
						logger.warn("Exception during dispatch", er);
						stop();
					}
				}
            }
            // reset the key-frame flag
            keyframe = false;
        }
    }

    public void start() {
		logger.debug("start");
    }

    /**
     * A null frameBuffer is the stopped marker checked by process and addVideoSlice. A second call
     * does nothing.
     */
    public void stop() {
		logger.debug("stop");
        if (!closed) {
			logger.debug("close");
            closed = true;
            if (frameBuffer != null) {
                frameBuffer.reset();
                frameBuffer = null; //flag as being stopped
            }
        }
    }
}
