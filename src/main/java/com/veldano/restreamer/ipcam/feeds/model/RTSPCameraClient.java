package com.veldano.restreamer.ipcam.feeds.model;

import com.veldano.activation.ProPluginator;
import com.veldano.io.rtp.RTPRecvStats;
import com.veldano.media.MediaPacket;
import com.veldano.media.codec.AACCodec;
import com.veldano.media.sdp.SDPFactory;
import com.veldano.media.sdp.SDPSingleLineDecoder;
import com.veldano.media.sdp.SDPTrack;
import com.veldano.media.sdp.SessionDescription;
import com.veldano.media.transform.codec.AACEncoder;
import com.veldano.media.util.AudioUtil;
import com.veldano.media.util.NALUtil;
import com.veldano.media.util.TimeUtils;
import com.veldano.override.ProStream;
import com.veldano.rtsp.rtp.RTPStreamPacket;
import com.veldano.server.stream.VeldaNoIO;
import com.veldano.server.stream.restreamer.IConnectorShell;
import com.veldano.server.stream.util.TimeStream;
import com.veldano.util.SSRCRegistrar;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.util.Base64;
import org.red5.server.api.event.IEvent;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.VideoData;
import org.red5.server.net.rtmp.message.Header;
import org.red5.server.net.rtmp.message.Constants;
import org.red5.server.plugin.PluginRegistry;
import org.red5.server.plugin.Red5Plugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RTSPCameraClient implements IFeed {

	public static Logger log = LoggerFactory.getLogger(RTSPCameraClient.class);

	private static int bufferSize = 4096;

	private static boolean offline = false;

	private String host = "0.0.0.0";

	private int port = 554;

	private String contextPath = "";

	private String streamName = "stream1";

	private Socket socket;

	private OutputStream outputStream;

	private long cseq = 0;

	private int headerState = 0;

	private int contentLength = 0;

	private Map<String, String> headers = new HashMap<>();

	private byte[] spsData;

	private byte[] ppsData;

	private List<byte[]> fuFragments = new ArrayList<>();

	private volatile boolean running = true;

	private boolean tornDown;

	private boolean configSent;

	private SDPSingleLineDecoder sdpDecoder;

	private SessionDescription sessionDescription;

	private SDPTrack videoTrack;

	private SDPTrack audioTrack;

	private String sessionId;

	private byte[] avcConfig;

	private long lastTimestamp;

	private byte[] fragmentBuffer;

	private int fragmentOffset = 0;

	private int fragmentSize;

	private long lastAudioSendTime;

	private boolean audioStarted;

	private byte[] aacConfig;

	private volatile ConcurrentLinkedQueue<MediaPacket> packetQueue = new ConcurrentLinkedQueue<>();

	private TimeStream videoTimeStream = new TimeStream(TimeUnit.MILLISECONDS, 90000);

	private TimeStream audioTimeStream;

	private ClientHandler client;

	private boolean hasVideo;

	private boolean hasAudio;

	private ProStream associatedStream;

	private long audioTimestamp;

	private long videoBaseTimestamp = 0;

	private long encoderHandle = 0;

	private AACEncoder aacEncoder;

	public byte[] data = new byte[bufferSize];

	private int channelCount = 1;

	private int sampleRateIndex = 8;

	private boolean pendingAudioConfig;

	private byte[] pcmBuffer = new byte[bufferSize];

	private int pcmLength;

	private int frameCount;

	private String status = "ready";

	private IConnectorShell connection;

	private boolean doKeepAlives = true;

	private long keepAliveInterval = 20000;

	private boolean getParameterSupported;

	private boolean forceKeepAlive;

	private boolean doReceiverReport;

	private long receiverReportInterval = 5000;

	private int audioSsrc;

	private int videoSsrc;

	private ConcurrentMap<String, RTPRecvStats> rtpStats = new ConcurrentHashMap<>();

	private int senderSsrc;

	private long lastAudioRtpTimestamp;

	private long lastVideoRtpTimestamp;

	private long lastAudioArrivalTime;

	private long lastVideoArrivalTime;

	private String userAgent = "Red5 Pro Server";

	private int lastNalType;

	private boolean interleavedSeen;

	private String buildUrl() {
		if (contextPath != null && contextPath.length() > 0) {
			if (streamName.length() > 0) {
				return "rtsp://" + host + "/" + contextPath + "/" + streamName;
			} else {
				return "rtsp://" + host + "/" + contextPath;
			}
		} else {
			return "rtsp://" + host + "/" + streamName;
		}
	}

	protected void setupVideo() throws IOException {
		if (videoTrack != null && !"H264".equals(videoTrack.getEncoding())) {

			return;
		}
		SDPTrack vt = sessionDescription.getVideoTrack();
		if (vt != null) {
			hasVideo = true;
			rtpStats.put("video", new RTPRecvStats());
			String control = vt.getControl();
			String setupString = null;
			if (control.toLowerCase().startsWith("rtsp://")) {
				setupString = String.format(
						"SETUP %s RTSP/1.0\r\nCSeq: %d\r\nUser-Agent: %s\r\nBlocksize: %d\r\nTransport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n\r\n",
						control, nextCSeq(), userAgent, bufferSize);
			} else {
				setupString = String.format(
						"SETUP %s/%s RTSP/1.0\r\nCSeq: %d\r\nUser-Agent: %s\r\nBlocksize: %d\r\nTransport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n\r\n",
						buildUrl(), control, nextCSeq(), userAgent, bufferSize);
			}
			outputStream.write(setupString.getBytes());
			outputStream.flush();
			// the response starts with its status line, whatever the last response left
			headerState = 0;
			int inByte = 0;
			String strResponse = "";
			while ((inByte = socket.getInputStream().read()) != -1) {
				strResponse += (char) inByte;
				if (strResponse.indexOf("\n") > -1) {
					strResponse = strResponse.trim();
					parseRtspResponseLine(strResponse);
					if (strResponse.length() == 0)
						break;
					strResponse = "";
				}
			}
		}
	}

	protected void setupAudio() throws IOException {
		SDPTrack at = sessionDescription.getAudioTrack();
		if (at != null) {
			hasAudio = true;
			rtpStats.put("audio", new RTPRecvStats());
			String control = at.getControl();
			String setupString = null;
			if (control.toLowerCase().startsWith("rtsp://")) {
				setupString = String.format(
						"SETUP %s RTSP/1.0\r\nCSeq: %d\r\nUser-Agent: %s\r\nSession: %s\r\nBlocksize: %d\r\nTransport: RTP/AVP/TCP;unicast;interleaved=2-3\r\n\r\n",
						control, nextCSeq(), userAgent, sessionId, bufferSize);
			} else {
				setupString = String.format(
						"SETUP %s/%s RTSP/1.0\r\nCSeq: %d\r\nUser-Agent: %s\r\nSession: %s\r\nBlocksize: %d\r\nTransport: RTP/AVP/TCP;unicast;interleaved=2-3\r\n\r\n",
						buildUrl(), control, nextCSeq(), userAgent, sessionId, bufferSize);
			}
			
			outputStream.write(setupString.getBytes());
			outputStream.flush();
			// the response starts with its status line, whatever the last response left
			headerState = 0;
			int inByte = 0;
			String strResponse = "";
			while ((inByte = socket.getInputStream().read()) != -1) {
				strResponse += (char) inByte;
				if (strResponse.indexOf("\n") > -1) {
					strResponse = strResponse.trim();
					parseRtspResponseLine(strResponse);
					if (strResponse.length() == 0)
						break;
					strResponse = "";
				}
			}
		}
	}

	private synchronized void teardown() {
		// a failed request tears down before run's finally does; the second call does nothing
		if (tornDown) {
			return;
		}
		tornDown = true;
		try {
			if (socket != null) {
				socket.close();
				socket = null;
			}
		} catch (Exception e) {
		}
		if (encoderHandle != 0 && aacEncoder != null) {
			aacEncoder.close(encoderHandle);
			aacEncoder = null;
		}
		if (client != null) {
			client.operationComplete(null);
		}
		this.status = "closed";
		if (client != null) {
			client.playbackEnd(this);
		}
		if (senderSsrc > 0) {
			SSRCRegistrar.eject(senderSsrc);
		}
	}

	public void run() {
		try {
			log.info("Keep-alives: {} receiver reports: {}", doKeepAlives, doReceiverReport);
			Red5Plugin plugin = (Red5Plugin) PluginRegistry.getPlugin("Red5-Professional");
			if (plugin != null) {
				//set the ua with the version
				userAgent = String.format("Red5 Pro Server (%s)", ((ProPluginator) plugin).getProVersion());
			}
			this.status = "running";
			log.info("Connecting to {}:{}", host, port);
			socket = new Socket(host, port);
			log.info(buildUrl());
			InputStream inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
			outputStream.write(String.format("OPTIONS %s RTSP/1.0\r\nCSeq: %d\r\nUser-Agent: %s\r\n\r\n", buildUrl(), nextCSeq(), userAgent)
					.getBytes());
			outputStream.flush();
			try {
				readResponseHeaders();
			} catch (Exception e) {
				log.warn("", e);
				teardown();
				if (client != null) {
					reportStreamError();
				}
				return;
			}
			log.info("doing DESCRIBE");
			outputStream
					.write(String.format("DESCRIBE %s RTSP/1.0\r\nCSeq: %d\r\nUser-Agent: %s\r\nAccept: application/sdp\r\n\r\n", buildUrl(),
							nextCSeq(), userAgent).getBytes());
			outputStream.flush();
			// Once the full response has been obtained, we can begin setting up the media tracks.
			try {
				readSessionDescription();
				setupVideo();
				setupAudio();
				senderSsrc = SSRCRegistrar.generateSSRC();
				rtpStats.forEach((k, v) -> {
					v.setSenderSSRC(senderSsrc);
				});
			} catch (Exception e) {
				log.warn("", e);
				teardown();
				if (client != null) {
					reportStreamError();
				}
				return;
			}
			if (!hasAudio && !hasVideo) {
				//stop further processing
				if (client != null) {
					reportNoValidMedia();
				}
				return;
			}
			String playString = String.format("PLAY %s RTSP/1.0\r\nCSeq: %d\r\nUser-Agent: %s\r\nSession: %s\r\nRange: npt=0.000-\r\n\r\n", buildUrl(),
					nextCSeq(), userAgent, sessionId);
			outputStream.write(playString.getBytes());
			outputStream.flush();
			int inByte = 0;
			String strResponse = "";
			try {
				// Read the remainder of the PLAY response headers
				while ((inByte = inputStream.read()) != -1) {
					strResponse += (char) inByte;
					// Once we find the marker for the header return, do some header
					// processing
					if (strResponse.indexOf("\n") > -1) {
						if (strResponse.trim().length() == 0) {
							log.info("End of header, begin stream.");
							break;
						}
						strResponse = "";
					}
				}
			} catch (Exception e) {
				log.warn("", e);
				teardown();
				if (client != null) {
					reportStreamError();
				}
				return;
			}
			if (client != null) {
				client.playbackBegin(this);
			}
			int i = 0;
			status = "now streaming";
			long lastTs = System.currentTimeMillis();
			// receiver reports keep their own time, so they don't put off the keep-alives
			long lastReportTs = lastTs;
			readLoop: while (running && (i = inputStream.read()) != -1) {
				long time = System.currentTimeMillis();
				//check for interleave ('$')
				if (i == 36) {
					interleavedSeen = true;
					final int channel = inputStream.read() & 0xff;
					final int[] lenBytes = new int[3];
					lenBytes[0] = channel;
					lenBytes[1] = inputStream.read() & 0xff;
					lenBytes[2] = inputStream.read() & 0xff;
					final int rtpLen = (lenBytes[1] << 8 | lenBytes[2]);
					byte[] rtpData = new byte[rtpLen];
					int r = 0;
					//read the response into a byte array, so that we can manipulate it later
					for (int rl = rtpLen; rl-- > 0;) {
						rtpData[r++] = (byte) inputStream.read();
					}
					// a packet shorter than the RTP header it would be read as, such as an RTCP BYE,
					// is skipped
					if (rtpLen < 12 || rtpLen < 12 + 4 * (rtpData[0] & 0xf)) {
						continue;
					}
					int baseOffset = 0;
					//parse rtp header and payload
					final int V = (rtpData[baseOffset] >> 6) & 3;
					final int P = (rtpData[baseOffset] >> 5) & 1;
					final int X = (rtpData[baseOffset] >> 4) & 1;
					final int CC = (rtpData[baseOffset] & 0xf);
					final int M = (rtpData[baseOffset + 1] >> 7);
					final int PT = rtpData[baseOffset + 1] & 0x7f;
					final int seq = ((rtpData[baseOffset + 2] & 0xff) << 8) | (rtpData[baseOffset + 3] & 0xff);
					long rtpts = (rtpData[baseOffset + 4] & 0xff) << 24 | ((rtpData[baseOffset + 5] & 0xff) << 16) | ((rtpData[baseOffset + 6] & 0xff) << 8)
							| (rtpData[baseOffset + 7] & 0xff);
					rtpts = rtpts & 0xFFFFFFFFL;
					baseOffset += 8;
					//ssrc (unsigned)
					final int rtpSSRC = (rtpData[baseOffset] & 0xff) << 24 | (rtpData[baseOffset + 1] & 0xff) << 16 | (rtpData[baseOffset + 2] & 0xff) << 8
							| (rtpData[baseOffset + 3] & 0xff);
					log.trace("SSRC: {}", Integer.toUnsignedString(rtpSSRC));
					baseOffset += 4;
					//skip over the csrc list
					long[] csrc = new long[CC];
					for (int b = 0; b < CC; b++) {
						csrc[b] = (rtpData[baseOffset++] << 24) | (rtpData[baseOffset++] << 16) | (rtpData[baseOffset++] << 8)
								| (rtpData[baseOffset++]);
					}
					switch (channel) {
						case 0: //video packet
							RTPRecvStats videoStats = rtpStats.get("video");
							if (videoSsrc == 0) {
								videoSsrc = rtpSSRC;
								videoStats.setSsrc(videoSsrc);
							}
							videoStats.setLastSequenceNumber(seq);
							videoStats.updatePDU(1);
							if (videoBaseTimestamp == 0 && rtpts > 0) {
								//do video ts base
								videoBaseTimestamp = audioTimestamp;
							}
							if (rtpts == 0 && audioTimestamp > 0) {
								//set the ts
								rtpts = audioTimestamp;
							}
							long videoTs = (long) videoTimeStream.deltaScaled(rtpts);
							if (M == 1) {
								log.debug("Video  {}", videoTs);
							}
							//check for jitter
							if (lastVideoRtpTimestamp > 0) {
								int jitter = (int) ((time - lastVideoArrivalTime) - (videoTs - lastVideoRtpTimestamp));
								videoStats.setJitter(jitter);
								log.trace("Video jitter: {}", jitter);
							}
							lastVideoArrivalTime = time;
							lastVideoRtpTimestamp = videoTs;
							// H.264
							final int nalStart = baseOffset;
							int frameType = nalType(rtpData[baseOffset++]);
							//begin the nal packet
							IoBuffer frame = null;
							byte[] nalBuf = Arrays.copyOfRange(rtpData, nalStart, rtpData.length);
							switch (frameType) {
								case 1: // Coded slice of a non-IDR picture
									break;
								case 5: // coded slice of an IDR picture
									pendingAudioConfig = true;
									if (lastNalType != 5) {
										//send video config ahead of the IDR
										sendVideoConfig((int) videoTs);
									}
									//always want to keep current nal type stored for later
									lastNalType = frameType;
									//send complete nal for an IDR
									frame = IoBuffer.allocate(9 + nalBuf.length);
									frame.setAutoExpand(true);
									frame.put((byte) 0x17); // key frame, H.264
									frame.put((byte) 0x01); // AVC NALU
									frame.put((byte) 0x00); // AVC compositon time 
									frame.put((byte) 0x00);
									frame.put((byte) 0x00);
									frame.put((byte) (nalBuf.length >> 24 & 0xff));
									frame.put((byte) (nalBuf.length >> 16 & 0xff));
									frame.put((byte) (nalBuf.length >> 8 & 0xff));
									frame.put((byte) (nalBuf.length & 0xff));
									frame.put(nalBuf);
									frame.flip();
									frame.position(0);
									VideoData dataVideo = new VideoData(frame);
									dataVideo.setSourceType(Constants.SOURCE_TYPE_LIVE);
									dataVideo.setHeader(new Header());
									dataVideo.setTimestamp((int) videoTs);
									dataVideo.getHeader().setStreamId(1);
									packetQueue.add(MediaPacket.build(dataVideo));
									break;
								case 7: // SPS
									this.spsData = nalBuf;
									lastNalType = frameType;
									break;
								case 8: // PPS
									this.ppsData = nalBuf;
									lastNalType = frameType;
									break;
								case 28: // FU-A Fragmented NAL
									// FU HEADER follows the FU indicator
									final byte fuHeader = nalBuf[1];
									final int S = fuHeader >> 7 & 0x01; // start bit
									final int E = fuHeader >> 6 & 0x01; // end bit
									final int originalNal = nalType(fuHeader);
									if (S == 1) {
										fuFragments.clear();
									}
									//add the frag
									fuFragments.add(nalBuf);
									if (E == 1) {
										//if its the end frag, then reassemble
										int fragSize = 1;
										for (byte[] fuPart : fuFragments) {
											fragSize += fuPart.length - 2;
										}
										byte[] assembled = new byte[fragSize];
										//rebuild the original nal header from the FU indicator and FU header
										assembled[0] = (byte) ((nalBuf[0] & NALUtil.FUupper) | (nalBuf[1] & NALUtil.FUlower));
										//assemble the rest
										int offset = 1;
										for (int fragIdx = 0; fragIdx < fuFragments.size(); fragIdx++) {
											for (int fpIdx = 2; fpIdx < fuFragments.get(fragIdx).length; fpIdx++) {
												assembled[offset++] = fuFragments.get(fragIdx)[fpIdx];
											}
										}
										nalBuf = assembled;
										frameType = originalNal;
										if (frameType == 5) {
											pendingAudioConfig = true;
											if (lastNalType != 5) {
												//send video config ahead of the IDR
												sendVideoConfig((int) videoTs);
											}
											//always want to keep current nal type stored for later
											lastNalType = frameType;
											//send complete nal for an IDR
											frame = IoBuffer.allocate(9 + nalBuf.length);
											frame.setAutoExpand(true);
											frame.put((byte) 0x17); // key frame, H.264
											frame.put((byte) 0x01); // AVC NALU
											frame.put((byte) 0x00); // AVC compositon time 
											frame.put((byte) 0x00);
											frame.put((byte) 0x00);
											frame.put((byte) (nalBuf.length >> 24 & 0xff));
											frame.put((byte) (nalBuf.length >> 16 & 0xff));
											frame.put((byte) (nalBuf.length >> 8 & 0xff));
											frame.put((byte) (nalBuf.length & 0xff));
											frame.put(nalBuf);
											frame.flip();
											frame.position(0);
											VideoData dvideo = new VideoData(frame);
											dvideo.setSourceType(Constants.SOURCE_TYPE_LIVE);
											dvideo.setHeader(new Header());
											dvideo.setTimestamp((int) videoTs);
											dvideo.getHeader().setStreamId(1);
											packetQueue.add(MediaPacket.build(dvideo));
										}
									} else {
										//got more frags
										break;
									}
									break;
								default:
									break;
							}
							//non-IDR slice
							if (frameType == 1) {
								//always want to keep current nal type stored for later
								lastNalType = frameType;
								frame = IoBuffer.allocate(9 + nalBuf.length);
								frame.setAutoExpand(true);
								frame.put((byte) 0x27); // inter frame, H.264
								frame.put((byte) 0x01); // AVC NALU
								frame.put((byte) 0x00); // AVC compositon time 
								frame.put((byte) 0x00);
								frame.put((byte) 0x00);
								frame.put((byte) (nalBuf.length >> 24 & 0xff));
								frame.put((byte) (nalBuf.length >> 16 & 0xff));
								frame.put((byte) (nalBuf.length >> 8 & 0xff));
								frame.put((byte) (nalBuf.length & 0xff));
								frame.put(nalBuf);
								frame.flip();
								frame.position(0);
								VideoData dataVideo = new VideoData(frame);
								dataVideo.setSourceType(Constants.SOURCE_TYPE_LIVE);
								dataVideo.setTimestamp((int) videoTs);
								dataVideo.setHeader(new Header());
								dataVideo.getHeader().setStreamId(1);
								packetQueue.add(MediaPacket.build(dataVideo));
							}
							break;
						case 1: //video control (rtcp)
							log.debug("RTCP Video");
							handleRtcpPacket(IoBuffer.wrap(rtpData), time);
							break;
						case 2: //audio packet
							RTPRecvStats audioStats = rtpStats.get("audio");
							if (audioSsrc == 0) {
								audioSsrc = rtpSSRC;
								audioStats.setSsrc(audioSsrc);
							}
							audioStats.setLastSequenceNumber(seq);
							audioStats.updatePDU(1);
							long sampleRate = Long.valueOf(audioTrack.getClockRate());
							long audioTs = (rtpts / (sampleRate / 1000));
							log.debug("Audio {}", audioTs);
							//check for jitter
							if (lastAudioRtpTimestamp > 0) {
								int jitter = (int) ((time - lastAudioArrivalTime) - (audioTs - lastAudioRtpTimestamp));
								//set jitter / set diff
								audioStats.setJitter(jitter);
							}
							lastAudioArrivalTime = time;
							lastAudioRtpTimestamp = audioTs;
							RTPStreamPacket dataAudio = new RTPStreamPacket(IoBuffer.wrap(rtpData));
							if (dataAudio.hasPayload()) {
								if (PT == 0) {
									//this packet is MULAW
									decodeULawPacket(dataAudio);
								} else if (PT == 8) {
									//this packet is ALAW
									decodeALawPacket(dataAudio);
								} else if (audioTrack != null && "MPEG4-GENERIC".equals(audioTrack.getEncoding())) {
									handleAacPacket(dataAudio);
								}
							}
							break;
						case 3: //audio control (rtcp)
							log.debug("RTCP Audio");
							handleRtcpPacket(IoBuffer.wrap(rtpData), time);
							break;
						default:
							log.debug("Unhandled channel: {}", channel);
							break;
					}
				} else if (interleavedSeen) {
					try {
						String buf = "";
						int rlc = 1048;
						String ci = String.valueOf((char) i);
						while (true) {
							if (rlc-- <= 0 || (i = inputStream.read()) == -1) {
								log.debug("Warning. Did not parse interleaved message");
								continue readLoop;
							}
							ci += String.valueOf((char) i);
							// Once we find the marker for the header return, do some
							// header processing
							if (ci.indexOf("\n") > -1) {
								buf += ci;
								if (ci.trim().length() == 0) {
									handleInterleavedMessage(buf);
									break;
								}
								ci = "";
							}
						}
					} catch (Exception ce) {
						//conn refused, closed, reset, etc..
						log.warn("", ce);
					}
				}
				if (doKeepAlives && (time - lastTs) > keepAliveInterval) {
					//if we havent sent one in awhile, trigger sending another
					log.info("Sending GET_PARAMETER");
					outputStream.write(String.format("GET_PARAMETER %s RTSP/1.0\r\nCSeq: %d\r\nContent-Type: text/parameters\r\nUser-Agent: %s\r\nSession: %s\r\n\r\n", buildUrl(), nextCSeq(), userAgent,
							sessionId).getBytes());
					outputStream.flush();
					lastTs = time;
				}
				if (doReceiverReport && (time - lastReportTs) > receiverReportInterval) {
					//if we havent sent one in awhile, trigger sending another
					log.debug("Sending receiver report");
					//send for each ssrc
					rtpStats.forEach((k, v) -> {
						int chId = "video".equals(k) ? 1 : 3;
						log.debug("Generating RR/SDES for {} {}", k, Integer.toUnsignedString(v.getSourceSSRC()));
						byte[] rr = v.generateReport();
						byte[] sdes = v.generateSDES();
						IoBuffer buf = IoBuffer.allocate(4 + rr.length + sdes.length).setAutoExpand(false);
						buf.put((byte) 36); //$
						buf.put((byte) chId);
						buf.putUnsignedShort(rr.length + sdes.length);
						buf.put(rr);
						buf.put(sdes);
						buf.flip();
						try {
							outputStream.write(buf.array(), 0, buf.limit());
							outputStream.flush();
						} catch (IOException ioE) {
							log.warn("", ioE);
						}
						buf.free();
					});
					lastReportTs = time;
				}
			}
			status = "stopping stream";
			outputStream.write(String.format("TEARDOWN %s RTSP/1.0\r\nCSeq: %d\r\nUser-Agent: %s\r\nSession: %s\r\n\r\n", buildUrl(), nextCSeq(), userAgent, sessionId)
					.getBytes());
			outputStream.flush();
			outputStream.close();
		} catch (UnknownHostException e) {
			e.printStackTrace();
			if (client != null) {
				client.unknownHostError(this);
			}
			log.warn("unknown host error {}", host);
			return;
		} catch (ConnectException e) {
			log.warn("connection exception: {}", host);
			reportStreamError();
			return;
		} catch (IOException ioe) {
			log.warn("IO error {}", host);
			reportStreamError();
			return;
		} catch (Exception e) {
			log.warn("", e);
			reportStreamError();
			return;
		} finally {
			teardown();
		}
	}

	/**
	 * Handles RTSP messages received in-band on the interleaved connection.
	 * 
	 * @param message
	 */
	private void handleInterleavedMessage(String message) {
		log.debug("Interleaved message: {}", message);
		String[] parts = message.split("\n");
		int cseq = -1;
		// a response, such as the one to our own GET_PARAMETER, is not answered
		if (parts.length > 0 && !parts[0].startsWith("RTSP/")) {
			if (parts[0].contains("GET_PARAMETER")) {
				for (String part : parts) {
					if (part.indexOf(":") > -1) {
						String[] kv = part.split(":");
						if (kv.length > 1) {
							if ("cseq".equals(kv[0].trim().toLowerCase())) {
								cseq = Integer.valueOf(kv[1].trim());
							}
						}
					}
				}
			}
			byte[] result = buildOkResponse(cseq);
			//write the OK back
			try {
				outputStream.write(result);
				outputStream.flush();
			} catch (IOException e) {
				log.warn("", e);
			}
		}
	}

	private byte[] buildOkResponse(int cseq) {
		StringBuilder sb = new StringBuilder();
		sb.append("RTSP/1.0 200 OK\r\n");
		sb.append(String.format("CSeq: %d\r\n\r\n", cseq));
		return sb.toString().getBytes();
	}

	/**
	 * Handles incoming rtcp packets; sender reports update the ntp / rtp timing stats.
	 * 
	 * @param buf
	 * @param arrivalTime
	 */
	private void handleRtcpPacket(IoBuffer buf, long arrivalTime) {
		// compound packet first
		final int first = buf.get() & 0xff;
		// rtcp type (200 sender 201 receiver)
		final int rtcpType = buf.get() & 0xff;
		// length field is in 32-bit words minus one
		final int length = ((buf.getUnsignedShort() + 1) << 2);
		log.debug("RTCP first: {} rtcp type: {} length: {}", first, rtcpType, length);
		switch (rtcpType) {
			case 200: // SR Sender Report
				final int SSRC = buf.getInt();
				log.debug("Sender SSRC: {}", Integer.toUnsignedString(SSRC));
				//a 64-bit wallclock timestamp
				long ntpMsw = buf.getInt() & 0xFFFFFFFFL;
				long ntpLsw = buf.getInt() & 0xFFFFFFFFL;
				//a 32-bit timestamp corresponding to the same instant as the NTP timestamp above.
				long rtcpTimestamp = buf.getInt() & 0xFFFFFFFFL;
				long packetCount = buf.getInt() & 0xFFFFFFFFL;
				long octetCount = buf.getInt() & 0xFFFFFFFFL;
				log.debug("Timestamp: {} packets: {} octets: {}", rtcpTimestamp, packetCount, octetCount);
				RTPRecvStats stats = null;
				if (SSRC == videoSsrc) {
					stats = rtpStats.get("video");
				} else if (SSRC == audioSsrc) {
					stats = rtpStats.get("audio");
				}
				if (stats != null) {
					stats.setLastSRNtpTimestamp(TimeUtils.constuctNtp(ntpMsw, ntpLsw), arrivalTime);
					stats.setPacketCount(packetCount);
				}
				if (length > 28) {
					//there are reception reports
					//«--  32 bits  --»
					//+-----------------------------------------------+
					//| SSRC_1 (SSRC of first source)                 |
					//+-----------------------------------------------+
					//| fraction lost |       cumulative number of    |
					//+-------+-----------------------+---------------+
					//|     extended highest sequence number received |
					//+-----------------------------------------------+
					//|                      interarrival jitter      |
					//+-----------------------------------------------+
					//|                         last SR (LSR)         |
					//+-----------------------------------------------+
					//|                   delay since last SR (DLSR)  |
					//+-----------------------------------------------+
					int rssrc1 = buf.getInt();
					// 8 bits are fraction lost
					long fractionLost2CumLost = buf.getInt() & 0xFFFFFFFFL;
					int fractionLost = (int) (fractionLost2CumLost >> 24);
					// cumulative is 24 bits
					int cumLost = (int) (fractionLost2CumLost & 0xFFFFFF);
					long lastSeq = buf.getInt() & 0xFFFFFFFFL;
					int jitter = buf.getInt();
					long lastSRToNTP = buf.getInt() & 0xFFFFFFFFL;
					long delay2LSR = buf.getInt() & 0xFFFFFFFFL;
					log.debug("Source SSRC: " + Integer.toUnsignedString(rssrc1) + "\n\tFraction of packets lost: " + fractionLost + " (" + (fractionLost / 256.0) + ")\n\tPackets lost: " + cumLost
							+ "\n\tLast sequence number: " + lastSeq + "\n\tJitter: " + jitter + "\n\tLast SR packet received at time " + lastSRToNTP
							+ "\n\tDelay since last SR packet received: " + delay2LSR + " (" + (delay2LSR / 65536.0) + " seconds)");
				}
				break;
			default:
				log.warn("Unhandled RTCP type: {}", rtcpType);
				break;
		}
	}

	private void decodeULawPacket(RTPStreamPacket dataAudio) {
		if (aacEncoder == null) {
			channelCount = 1;
			sampleRateIndex = 8;
			//open an encoder handle so we can transcode this stream
			openEncoder(channelCount, //channels
					16000); //we transform this audio into 16khz aac
		}
		try {
			//transform to pcm data
			byte[] pcm = AudioUtil.convertFrom8bitULawTo16bitPCM(dataAudio.payload);
			pushPcm(pcm);
		} catch (Exception e) {
			log.warn("", e);
		}
	}

	private void decodeALawPacket(RTPStreamPacket dataAudio) {
		if (aacEncoder == null) {
			channelCount = 1;
			sampleRateIndex = 8;
			//open an encoder handle so we can transcode this stream
			openEncoder(channelCount //channels
					, 16000); //we transform this audio into 16khz aac
		}
		try {
			//transform to pcm data
			byte[] pcm = AudioUtil.convertFrom8bitALawTo16bitPCM(dataAudio.payload);
			pushPcm(pcm);
		} catch (Exception e) {
			log.warn("", e);
		}
	}

	private void pushPcm(byte[] pcm) throws Exception {
		if (offline) {
			return;
		}
		//now that we have pcm, upsample it to 16khz
		double sourceRate = 8000.0d;
		double targetRate = 16000.0d;
		byte[] pcmResampled = AudioUtil.upSampleMono(pcm, sourceRate, targetRate, false);
		//add the pcm data to the existing buffer/leftovers
		System.arraycopy(pcmResampled, 0, pcmBuffer, pcmLength, pcmResampled.length);
		//update length
		pcmLength += pcmResampled.length;
		//pcm buffer should now hold data from the origin pcm data and any existing pcm data
		if (pcmLength > 2048) {
			//AAC is 1024 sample frames per channel
			byte[] pcmData = new byte[2048];
			//new array to hold any left overs
			byte[] leftover = new byte[4096];
			//copy from our pcm buffer to the new frame-size sample buffer
			System.arraycopy(pcmBuffer, 0, pcmData, 0, pcmData.length);
			//send the pcm buffer off for encoding
			if (aacEncoder != null) {
				byte[] encodedAudio = encode(pcmData);
				if (encodedAudio != null) {
					if (pendingAudioConfig) {
						pendingAudioConfig = false;
						byte[] asc = new byte[] { (byte) 0xaf, (byte) 0x00, (byte) (0x10 | ((sampleRateIndex >> 1) & 0x07)), (byte) ((sampleRateIndex & 0x01) << 7 | ((channelCount & 0x0F) << 3)) };
						//create iobuffer for the aac audio config
						IoBuffer configFrame = IoBuffer.wrap(asc);
						AudioData config = new AudioData(configFrame);
						config.setHeader(new Header());
						config.getHeader().setTimer((int) audioTimestamp);
						config.setTimestamp((int) audioTimestamp);
						packetQueue.add(MediaPacket.build(config));
					}
					//create iobuffer for the aac audio payload
					IoBuffer frame = IoBuffer.allocate(2 + encodedAudio.length);
					frame.put((byte) 0xaf);
					frame.put((byte) 0x01);
					frame.put(encodedAudio);
					frame.flip();
					//wrap-up into red5 obj
					AudioData data = new AudioData(frame);
					data.setHeader(new Header());
					data.getHeader().setTimer((int) audioTimestamp);
					data.setTimestamp((int) audioTimestamp);
					packetQueue.add(MediaPacket.build(data));
				}
			}
			//indicate we took what we needed
			pcmLength -= 2048;
			//now fill up the leftover data
			System.arraycopy(pcmBuffer, 2048, leftover, 0, pcmLength);
			pcmBuffer = leftover;
			//count up frames
			frameCount++;
			//set the audioTimestamp to the timestamp of the last frame sent
			audioTimestamp = ((frameCount * 1024) / 16);
		}
	}

	/**
	 * Gets the associated stream.
	 * 
	 * @return the associated stream
	 */
	public ProStream getAssociatedStream() {
		return associatedStream;
	}

	/**
	 * Sets the associated stream.
	 * 
	 * @param stream
	 *            Stream we are attached to
	 */
	public void setAssociatedStream(ProStream stream) {
		this.associatedStream = stream;
	}

	/**
	 * Reports stream error.
	 */
	private void reportStreamError() {
		this.status = "error. see logs";
		if (client != null) {
			client.streamError(this);
		}
	}

	/**
	 * Reports no valid media found in the hint-sdp.
	 */
	private void reportNoValidMedia() {
		if (client != null) {
			client.noValidMedia(this);
		}
	}

	/**
	 * Sends a decoder config as needed when processing video frames.
	 * 
	 * @param ts
	 */
	private void sendVideoConfig(int ts) {
		//no PPS yet, nothing to send
		if (ppsData == null) {
			return;
		}
		buildAvcConfig();
		//create iobuffer for the avc config payload
		IoBuffer frame = IoBuffer.allocate(avcConfig.length);
		frame.setAutoExpand(true);
		for (int i = 0; i < avcConfig.length; i++) {
			frame.put(avcConfig[i]);
		}
		frame.flip();
		//ensure the buf pos gets set back to zero
		frame.position(0);
		VideoData config = new VideoData(frame);
		config.setSourceType(Constants.SOURCE_TYPE_LIVE);
		config.setTimestamp(ts);
		config.setHeader(new Header());
		config.getHeader().setStreamId(1);
		packetQueue.add(MediaPacket.build(config));
		configSent = audioStarted;
	}

	/**
	 * Builds the AVC/video decoder config.
	 */
	private void buildAvcConfig() {
		// allocate a bytebuffer for the decoder data
		byte[] b = new byte[13 + spsData.length + 3 + ppsData.length];
		int idx = 0;
		//start with the h.264 config/start header
		b[idx++] = 0x17; // 1st 4bits representing a KEY_FRAME (1), and 2nd 4 bits is flv-encoded CODEC ID (7 = H264)
		b[idx++] = 0x00; // AVC sequence header
		b[idx++] = 0x00; // three byte of b0x00 as cts-offset since it is avc-sequence header
		b[idx++] = 0x00;
		b[idx++] = 0x00; // as above
		// start of extradata
		b[idx++] = 0x01; // avcc version 1
		b[idx++] = spsData[1]; // h.264 profile indication
		b[idx++] = spsData[2]; // profile compatibility flags and level indication
		b[idx++] = spsData[3];
		b[idx++] = (byte) 0xFF; // reserved bits and nal length size - 1
		b[idx++] = (byte) 0xE1; // reserved bits and number of sps
		// SPS data
		b[idx++] = (byte) (spsData.length >> 8 & 0xFF); // high byte length of sps data
		b[idx++] = (byte) (spsData.length & 0xFF); // low byte length of sps data
		for (int i = 0; i < spsData.length; i++) {
			b[idx++] = spsData[i];
		}
		// PPS data
		//number of pps
		b[idx++] = 0x01;
		b[idx++] = (byte) (ppsData.length >> 8 & 0xFF); // high byte length of the pps data
		b[idx++] = (byte) (ppsData.length & 0xFF); // low byte length of the pps data
		for (int i = 0; i < ppsData.length; i++) {
			b[idx++] = ppsData[i]; //assign pps data to the bytebuffer
		}
		avcConfig = b;
	}

	/**
	 * Reads response headers.
	 * 
	 * @throws IOException
	 */
	private void readResponseHeaders() throws IOException {
		//read the stuff the remote host is sending.
		int inByte = 0, remaining = Integer.MAX_VALUE;
		String strResponse = "";
		// Read the response header until an empty line is found.
		while (remaining > 0 && (inByte = socket.getInputStream().read()) != -1) {
			strResponse += (char) inByte;
			if (strResponse.indexOf("\n") > -1) {
				//find supported methods and set flag accordingly
				if (strResponse.indexOf("GET_PARAMETER") > -1) {
					getParameterSupported = true;
				}
				remaining = strResponse.trim().length();
				strResponse = "";
			}
		}
		//check the incoming keep alive property
		if (doKeepAlives && !forceKeepAlive) {
			//can only enable if we know the remote server supports GET_PARAMETER
			doKeepAlives = getParameterSupported;
			log.info("Keep alive supported  {}", doKeepAlives);
		}
	}

	/**
	 * Reads the session description data from a DESCRIBE request.
	 * 
	 * @throws IOException
	 */
	private void readSessionDescription() throws IOException {
		sdpDecoder = SDPFactory.createSessionDescriptionDecoder();
		int inByte = 0;
		String strResponse = "";
		while (contentLength == 0 && (inByte = socket.getInputStream().read()) != -1) {
			strResponse += (char) inByte;
			if (headerState >= 3) {
				break;
			} else if (strResponse.indexOf("\n") > -1) {
				parseRtspResponseLine(strResponse);
				strResponse = "";
			}
		}
		int remaining = contentLength;
		while ((remaining--) > 0 && (inByte = socket.getInputStream().read()) != -1) {
			strResponse += (char) inByte;
			if (headerState >= 3) {
				break;
			} else if (strResponse.indexOf("\n") > -1) {
				parseRtspResponseLine(strResponse);
				strResponse = "";
			}
		}
		sessionDescription = sdpDecoder.doFinal();
		log.info("\n{}", sessionDescription.toString());
		audioTrack = sessionDescription.getAudioTrack();
		videoTrack = sessionDescription.getVideoTrack();
		if (videoTrack != null) {
			String paramsList = (String) videoTrack.getParameters().get("sprop-parameter-sets");
			if (StringUtils.isNotBlank(paramsList)) {
				String[] parameters = paramsList.split("(,)");
				//H264 picture and sequence parameters
				this.spsData = Base64.decodeBase64(parameters[0].trim().getBytes());
				this.ppsData = Base64.decodeBase64(parameters[1].trim().getBytes());
			}
		}
		if (!sessionDescription.hasAudio() && !sessionDescription.hasVideo()) {
			if (client != null) {
				//no media tracks could be found
				client.noValidMedia(null);
			}
		}
	}

	private long nextCSeq() {
		return ++cseq;
	}

	private void parseHeaderLine(String message) {
		int idx = message.indexOf(":");
		String[] parts = new String[2];
		if (idx < 0) {
			// Transition to SDP here. Headers have been parsed and stored, including the content-length.
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				if (entry.getKey().toLowerCase().equals("content-length")) {
					contentLength = Integer.valueOf(entry.getValue());
					break;
				}
			}
			headerState = 2;
			return;
		}
		//split up the parts based on the location of the colon
		parts[0] = message.substring(0, idx);
		parts[1] = message.substring(idx + 1);
		parts[1] = parts[1].replace("\r", "");
		parts[1] = parts[1].replace("\n", "");
		if (parts[0].trim().equals("Session")) {
			sessionId = parts[1].trim();
			if (sessionId.indexOf(";") > -1) {
				//split up the session id. the id and the timeout param
				String[] tmp = sessionId.split(";");
				sessionId = sessionId.split(";")[0];
				log.info("session id {}", sessionId);
				for (String part : tmp) {
					if (part.indexOf("=") > -1) {
						log.info("session params: {}", part);
						String[] pparts = part.split("=");
						if (pparts[0].trim().toLowerCase().equals("timeout")) {
							//set the timeout value
							int timeoutVal = Integer.valueOf(pparts[1].trim());
							//our timout message interval should be a % of the returned value
							keepAliveInterval = Double.valueOf((timeoutVal * 1000) * .80).intValue();
							log.info("setting timeout {}", keepAliveInterval);
							if (keepAliveInterval < 10000) {
								log.warn("overriding keep-alive to 10000");
								keepAliveInterval = 10000L;
							}
						}
					}
				}
			}
		}
		headers.put(parts[0].trim(), parts[1].trim());
	}

	private int nalType(byte b) {
		return b & 0x1F;
	}

	/**
	 * Handle a request (once) response. Checking for Session headers for all calls, parsing of the sdp data in the describe response, and then responses to all future calls...
	 * 
	 * @param strResponse
	 *            string
	 */
	private void parseRtspResponseLine(String strResponse) {
		// headers
		if (headerState == 1) {
			parseHeaderLine(strResponse);
		} else if (headerState == 2) {
			parseSdpLine(strResponse);
		} else if (headerState == 3) {
			return;
		} else {
			String[] parts = strResponse.split(" ");
			for (int i = 0; i < parts.length; i++) {
				if (parts[i].indexOf("200") > -1) {
					headerState = 1;
				}
			}
		}
	}

	/**
	 * Parses SDP data.
	 * 
	 * @param strResponse
	 *            SDP string
	 */
	private void parseSdpLine(String strResponse) {
		if (strResponse.indexOf("=") < 0) {
			headerState = 3;
			return; //Possibly a blank line
		}
		sdpDecoder.readLine(strResponse);
	}

	private void handleAacPacket(RTPStreamPacket dataAudio) {
		boolean requestConfig = false;
		double tsAudio = dataAudio.getTimestamp();
		//generate a relative ts from the packet ts
		if (audioTimeStream == null) {
			//create a ts gen per media type
			audioTimeStream = new TimeStream(TimeUnit.MILLISECONDS, Long.valueOf(audioTrack.getClockRate()));
		}
		double absoluteTsAudio = audioTimeStream.deltaScaled((long) tsAudio & 0xFFFFFFFFL);
		//valid aac fragment
		if (dataAudio.payload.length > 3) {
			//The first two bytes of an AAC packet are 0x0010 for a single frame
			final int sizeBits = (((dataAudio.payload[0] & 0xFF) << 8) | (dataAudio.payload[1] & 0xFF));
			int numFrames = sizeBits / 8;
			if ((sizeBits % 8) != 0) {
				numFrames += 1;
			}
			if (numFrames < 2) {
				return;
			}
			//extract the aac frame size
			final int frameSize = ((((dataAudio.payload[2] & 0xFF) << 8) | (dataAudio.payload[3] & 0xFF)) >> 3) & 0x1FFF;
			if (fragmentBuffer != null) {
				if (fragmentSize != frameSize) {
					//not matching up with the total AU header
					fragmentBuffer = null;
					if (frameSize <= (dataAudio.payload.length - 4)) {
						//add remainder first
						if ((frameSize - fragmentSize) == 4) {
							sendAudioFrame(requestConfig, dataAudio.payload, 8, fragmentSize, (long) absoluteTsAudio);
						}
						//reset
						fragmentSize = 0;
					}
					return;
				} else if (((dataAudio.payload.length - 4) + fragmentOffset) >= frameSize) {
					//fill in the remainder
					System.arraycopy(dataAudio.payload, 4, fragmentBuffer, fragmentOffset, frameSize - fragmentOffset);
					//now send the completed fragmentBuffer
					sendAudioFrame(requestConfig, fragmentBuffer, 0, frameSize, (long) absoluteTsAudio);
					fragmentBuffer = null;
				} else {
					VeldaNoIO.debug("Uh oh unhandled triple audio fragment!");
					//reset to whole packet
					fragmentBuffer = null;
				}
			} else {
				if (dataAudio.payload.length < (frameSize + numFrames + 2)) {
					//the packet is too short for the frame
					//create a new buffer the size of two frames
					fragmentBuffer = new byte[frameSize * 2];
					//offset to store
					fragmentOffset = dataAudio.payload.length - (numFrames + 2);
					//corresponding frame size
					fragmentSize = frameSize;
					//set size
					System.arraycopy(dataAudio.payload, 4, fragmentBuffer, 0, dataAudio.payload.length - 4);
				} else if (dataAudio.payload.length == (frameSize + numFrames + 2)) {
					fragmentBuffer = null;
					sendAudioFrame(requestConfig, dataAudio.payload, 4, frameSize, (long) absoluteTsAudio);
				} else if (dataAudio.payload.length > (frameSize + numFrames + 2)) {
					//this packet contains more than one frame
					sendAudioFrame(requestConfig, dataAudio.payload, 4, frameSize, (long) absoluteTsAudio);
					//set the buffer to null since we fit within the rtp packet payload
					fragmentBuffer = null;
					//get the size of the next frame
					int secondSize = ((dataAudio.payload[4 + frameSize + 2] & 0xFF) << 8) | (dataAudio.payload[4 + frameSize + 3] & 0xFF);
					fragmentSize = secondSize;
					//size for our second frame, minus the actual audio frame contents
					fragmentBuffer = new byte[dataAudio.payload.length - 4 - frameSize];
					System.arraycopy(dataAudio.payload, 4 + frameSize, fragmentBuffer, 0, fragmentBuffer.length);
				}
			}
		}
	}

	private void sendAudioFrame(boolean requestConfig, byte[] frameBytes, int offset, int frameSize, long ts) {
		//create iobuffer for the aac audio payload
		IoBuffer frame = IoBuffer.allocate(frameSize + 2);
		frame.setAutoExpand(true);
		if (frameSize <= 3) {
			lastAudioSendTime = System.currentTimeMillis();
			//AAC Sequence header
			frame.put(new byte[] { (byte) 0xaf, (byte) 0x00 });
		} else {
			//AAC Raw
			frame.put(new byte[] { (byte) 0xaf, (byte) 0x01 });
		}
		//place bytes into the buffer
		for (int i = offset; i < (frameSize + offset); i++) {
			frame.put(frameBytes[i]);
		}
		frame.flip();
		AudioData audio = new AudioData(frame);
		audio.setHeader(new Header());
		audio.getHeader().setChannelId(1);
		audio.setSourceType(Constants.SOURCE_TYPE_LIVE);
		audio.setTimestamp((int) ts);
		//check the last time we sent one of these
		if ((System.currentTimeMillis() - lastAudioSendTime) > 10000) {
			//every x amount of time we will re-send the config
			requestConfig = true;
		}
		//check and send the audio config if the packet needs it required
		if (!audioStarted) {
			//first frame so provide config
			audioStarted = true;
			//reset stream, unless video frames are already timed on it: theirs would go back
			if (lastVideoArrivalTime == 0) {
				videoTimeStream.reset(ts);
			}
			lastAudioSendTime = System.currentTimeMillis();
			packetQueue.add(MediaPacket.build(createAudioConfigEvent((int) ts)));
		} else if (requestConfig) {
			lastAudioSendTime = System.currentTimeMillis();
			packetQueue.add(MediaPacket.build(createAudioConfigEvent((int) ts)));
		}
		packetQueue.add(MediaPacket.build(audio));
	}

	private IEvent createAudioConfigEvent(long ts) {
		IoBuffer frame = IoBuffer.allocate(10);
		frame.setAutoExpand(true);
		//build the correct aac decoder config from available data
		frame.put((byte) 0xaf);
		frame.put((byte) 0x00);
		frame.put(buildAudioSpecificConfig());
		//config flushed so get rewound and sent along
		frame.flip();
		frame.rewind();
		AudioData audio = new AudioData(frame);
		audio.setHeader(new Header());
		audio.setSourceType(Constants.SOURCE_TYPE_LIVE);
		audio.getHeader().setChannelId(1);
		audio.setTimestamp((int) ts);
		return audio;
	}

	private byte[] buildAudioSpecificConfig() {
		//A sequence header for both audio and video (AudioSpecificConfig
		int sampleRateIdx = -1;
		for (int sri = 0; sri < AACCodec.AAC_SAMPLERATES.length; sri++) {
			//get the sample rate
			int sampleRate = Integer.valueOf(audioTrack.getClockRate()).intValue();
			if (AACCodec.AAC_SAMPLERATES[sri] == sampleRate) {
				sampleRateIdx = sri;
			}
		}
		Map<String, ?> parameters = audioTrack.getParameters();
		//if config attribute is missing, we will just fabricate most of it
		int objectType = 2;
		if (parameters.containsKey("object")) {
			objectType = Integer.valueOf((String) parameters.get("object"));
		}
		//Channels (1 byte)
		//The range of this field is between 1 and 8.
		int channels = Integer.valueOf(audioTrack.getChannels());
		boolean doMatch = false;
		if (sampleRateIdx < 0) {
			doMatch = true;
			//re-set to default sample rate
			sampleRateIdx = 4;
		}
		byte[] b = new byte[2];
		b[0] = (byte) ((objectType & 0x1F) << 3 | (sampleRateIdx >> 1) & 0x07);
		b[1] = (byte) (((sampleRateIdx & 0x01) << 7) | ((channels & 0x0F) << 3));
		if (aacConfig != null) {
			if (AACCodec.doMatch(b, aacConfig)) {
				//always favor the same value
				return aacConfig;
			} else if (doMatch) {
				//keep the same decoder config since we were unable to get a good sample rate
				return aacConfig;
			}
		}
		return b;
	}

	/**
	 * Stops the running feed.
	 */
	@Override
	public void stop() {
		running = false;
	}

	/**
	 * Determines if this feed or stream is still running.
	 * 
	 * @return status
	 */
	@Override
	public boolean isRunning() {
		return running;
	}

	/**
	 * Returns the host of the remote system.
	 * 
	 * @return host
	 */
	@Override
	public String getHost() {
		return host;
	}

	/**
	 * Sets the host of the remote system.
	 * 
	 * @param host
	 *            host address of remote (ip or hostname)
	 */
	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * Gets the communications port.
	 * 
	 * @return the port
	 */
	@Override
	public int getPort() {
		return port;
	}

	/**
	 * Sets the port used for communications with remote system.
	 * 
	 * @param port
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Gets the context / path to the stream residing on the remote system.
	 * 
	 * @return context path
	 */
	@Override
	public String getContextPath() {
		return contextPath;
	}

	/**
	 * Sets the context / path to the stream residing on the remote system.
	 * 
	 * @param contextPath
	 */
	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	/**
	 * Gets the name or stream id of the stream on the remote system. Typically what comes after the contextPath (which may be blank) in the stream's URL.
	 * 
	 * @return the streamName
	 */
	@Override
	public String getStreamName() {
		return streamName;
	}

	/**
	 * Sets the name or stream id of the stream on the remote system. Typically what comes after the contextPath (may be blank) in the stream's URL.
	 * 
	 * @param streamName
	 *            the streamName to set
	 */
	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	@Override
	public ConcurrentLinkedQueue<MediaPacket> getPackets() {
		return packetQueue;
	}

	/**
	 * @return the client
	 */
	public ClientHandler getClient() {
		return client;
	}

	/**
	 * @param client
	 *            the client to set
	 */
	public void setClient(ClientHandler client) {
		log.info("setting client {}", client.getClass().getSimpleName());
		this.client = client;
	}

	/**
	 * Opens an encoder session.
	 * 
	 * @param channels
	 * @param sampleRate
	 */
	private void openEncoder(int channels, int sampleRate) {
		if (offline) {
			return;
		}
		aacEncoder = new AACEncoder();
		encoderHandle = aacEncoder.open(channels, sampleRate);
	}

	/**
	 * Synchronized method for encoding audio data.
	 * 
	 * @param buf
	 * @return encoded byte array
	 */
	public synchronized byte[] encode(byte[] buf) {
		if (encoderHandle != 0) {
			int written = 0;
			byte[] retBuf = new byte[7];
			if ((written = aacEncoder.encode(buf, retBuf, data, encoderHandle)) > 0) {
				//bytes 1-4 of the returned header carry the encoded aac length
				final int aacLength = ((retBuf[1] & 0xFF) << 24) | ((retBuf[2] & 0xFF) << 16) | ((retBuf[3] & 0xFF) << 8) | (retBuf[4] & 0xFF);
				return Arrays.copyOfRange(data, 0, aacLength);
			}
		}
		return null;
	}

	/**
	 * Returns the status.
	 * 
	 * @return status
	 */
	@Override
	public String getStatus() {
		return status;
	}

	/**
	 * Sets the associated connector shell.
	 * 
	 * @param shell
	 *            {@link IConnectorShell} the connector shell to associate with the stream
	 */
	public void setConnection(IConnectorShell shell) {
		this.connection = shell;
	}

	/**
	 * Returns the associated connector shell.
	 * 
	 * @return shell {@link IConnectorShell} the connector shell associated with the stream
	 */
	@Override
	public IConnectorShell getConnection() {
		return connection;
	}

	/**
	 * Return the doKeepAlives value.
	 * 
	 * @return doKeepAlives
	 */
	public boolean isDoKeepAlives() {
		return doKeepAlives;
	}

	/**
	 * Set the doKeepAlives value.
	 * 
	 * @param doKeepAlives
	 *            to set
	 */
	public void setDoKeepAlives(boolean doKeepAlives) {
		this.doKeepAlives = doKeepAlives;
	}

	/**
	 * Return the keep alive interval in milliseconds.
	 * 
	 * @return the keepAliveInterval
	 */
	public long getKeepAliveInterval() {
		return keepAliveInterval;
	}

	/**
	 * Set the keep alive interval.
	 * 
	 * @param keepAliveInterval
	 *            the keepAliveInterval to set
	 */
	public void setKeepAliveInterval(long keepAliveInterval) {
		this.keepAliveInterval = keepAliveInterval;
	}

	/**
	 * Return forceKeepAlive value.
	 * 
	 * @return forceKeepAlive
	 */
	public boolean isForceKeepAlive() {
		return forceKeepAlive;
	}

	/**
	 * Set the forceKeepAlive value. This will force the use of keep-alives even if the remote server does not support the GET_PARAMETER method.
	 * 
	 * @param forceKeepAlive
	 *            the forceKeepAlive to set
	 */
	public void setForceKeepAlive(boolean forceKeepAlive) {
		this.forceKeepAlive = forceKeepAlive;
	}

	/**
	 * Return the doReceiverReport value.
	 * 
	 * @return the doReceiverReport
	 */
	public boolean isDoReceiverReport() {
		return doReceiverReport;
	}

	/**
	 * Set the doReceiverReport value. This will send rr/sdes messages on regular intervals.
	 * 
	 * @param doReceiverReport
	 *            the doReceiverReport to set
	 */
	public void setDoReceiverReport(boolean doReceiverReport) {
		this.doReceiverReport = doReceiverReport;
	}

	/**
	 * Return the receiverReportInterval.
	 * 
	 * @return the receiverReportInterval
	 */
	public long getReceiverReportInterval() {
		return receiverReportInterval;
	}

	/**
	 * Set the receiverReportInterval. This is the interval at which to send receiver reports.
	 * 
	 * @param receiverReportInterval
	 *            the receiverReportInterval to set
	 */
	public void setReceiverReportInterval(long receiverReportInterval) {
		this.receiverReportInterval = receiverReportInterval;
	}

	public static void main(String[] args) throws IOException {
		offline = true;
		try {
			Thread.sleep(60000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		RTSPCameraClient feedClient = new RTSPCameraClient();
		feedClient.setDoKeepAlives(false);
		feedClient.setHost(System.getProperty("rtsp.host", "192.168.0.152"));
		feedClient.setContextPath("live");
		feedClient.setStreamName("stream1");
		feedClient.setPort(Integer.getInteger("rtsp.port", 8554));
		//Hand off to a thread
		Thread t = new Thread(new ClientTask(feedClient));
		t.start();
		long startTime = System.currentTimeMillis();
		while (System.currentTimeMillis() - startTime < 20000) {
			MediaPacket packet = feedClient.packetQueue.poll();
			if (packet != null) {
				if (packet.frame instanceof VideoData) {
					VideoData video = (VideoData) packet.frame;
					log.info("video " + video.getTimestamp());
				} else if (packet.frame instanceof AudioData) {
					AudioData audio = (AudioData) packet.frame;
					log.info("audio " + audio.getTimestamp());
				}
			} else {
				try {
					Thread.sleep(5);
					continue;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				break;
			}
		}
		feedClient.stop();
		try {
			t.join(1000);
		} catch (InterruptedException e) {
			log.warn("", e);
		}
	}

}
