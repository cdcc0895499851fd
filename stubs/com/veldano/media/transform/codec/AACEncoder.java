/* Stand-in for the media server's own native AAC encoder: 16-bit PCM in, raw AAC-LC access units out, through FFmpeg's "aac" encoder (org.bytedeco ffmpeg). */
package com.veldano.media.transform.codec;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avutil.*;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.javacpp.FloatPointer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AACEncoder {

	private static final Logger log = LoggerFactory.getLogger(AACEncoder.class);

	private static final Map<Long, Session> sessions = new ConcurrentHashMap<>();

	private static class Session {
		AVCodecContext ctx;
		AVFrame frame;
		AVPacket packet;
		long pts;
	}

	/** Opens an encoder; returns its handle, or 0 on failure. */
	public long open(int channels, int sampleRate) {
		AVCodec codec = avcodec_find_encoder(AV_CODEC_ID_AAC);
		if (codec == null) {
			log.warn("No AAC encoder in FFmpeg");
			return 0;
		}
		Session s = new Session();
		s.ctx = avcodec_alloc_context3(codec);
		s.ctx.sample_fmt(AV_SAMPLE_FMT_FLTP);
		s.ctx.sample_rate(sampleRate);
		av_channel_layout_default(s.ctx.ch_layout(), channels);
		s.ctx.bit_rate(48000L * channels);
		s.ctx.time_base(av_make_q(1, sampleRate));
		int ret = avcodec_open2(s.ctx, codec, (AVDictionary) null);
		if (ret < 0) {
			log.warn("avcodec_open2 failed: {}", ret);
			avcodec_free_context(s.ctx);
			return 0;
		}
		s.frame = av_frame_alloc();
		s.frame.nb_samples(s.ctx.frame_size());
		s.frame.format(AV_SAMPLE_FMT_FLTP);
		s.frame.sample_rate(sampleRate);
		av_channel_layout_copy(s.frame.ch_layout(), s.ctx.ch_layout());
		av_frame_get_buffer(s.frame, 0);
		s.packet = av_packet_alloc();
		long handle = s.ctx.address();
		sessions.put(handle, s);
		return handle;
	}

	/**
	 * Encodes one frame of 16-bit little-endian interleaved PCM. Writes the raw AAC access unit into out, its length big-endian into
	 * retBuf[1..4], and returns the bytes written, or 0 while the encoder has no output yet.
	 */
	public int encode(byte[] pcm, byte[] retBuf, byte[] out, long handle) {
		Session s = sessions.get(handle);
		if (s == null) {
			return 0;
		}
		int channels = s.ctx.ch_layout().nb_channels();
		int frameSize = s.frame.nb_samples();
		int samples = Math.min(pcm.length / (2 * channels), frameSize);
		av_frame_make_writable(s.frame);
		float[] plane = new float[frameSize];
		for (int c = 0; c < channels; c++) {
			for (int i = 0; i < samples; i++) {
				int idx = (i * channels + c) * 2;
				plane[i] = (short) ((pcm[idx] & 0xff) | (pcm[idx + 1] << 8)) / 32768f;
			}
			new FloatPointer(s.frame.data(c)).put(plane, 0, frameSize);
		}
		s.frame.pts(s.pts);
		s.pts += frameSize;
		if (avcodec_send_frame(s.ctx, s.frame) < 0 || avcodec_receive_packet(s.ctx, s.packet) < 0) {
			return 0;
		}
		int size = Math.min(s.packet.size(), out.length);
		s.packet.data().get(out, 0, size);
		av_packet_unref(s.packet);
		retBuf[1] = (byte) (size >> 24);
		retBuf[2] = (byte) (size >> 16);
		retBuf[3] = (byte) (size >> 8);
		retBuf[4] = (byte) size;
		return size;
	}

	/** Frees the encoder behind the handle. */
	public void close(long handle) {
		Session s = sessions.remove(handle);
		if (s != null) {
			av_packet_free(s.packet);
			av_frame_free(s.frame);
			avcodec_free_context(s.ctx);
		}
	}

}
