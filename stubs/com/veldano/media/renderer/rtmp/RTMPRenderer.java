/*
 * Stand-in for the media server's own RTMP renderer constants: the FLV video tag prefixes of AVC
 * frames (frame type and codec, AVC NALU packet type, composition time).
 */
package com.veldano.media.renderer.rtmp;

public class RTMPRenderer {

	public static final byte[] H264_KEYFRAME_PREFIX = { 0x17, 0x01, 0, 0, 0 };

	public static final byte[] H264_INTRAFRAME_PREFIX = { 0x27, 0x01, 0, 0, 0 };

}
