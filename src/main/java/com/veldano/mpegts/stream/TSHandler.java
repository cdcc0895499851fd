package com.veldano.mpegts.stream;

import com.veldano.media.util.NALUtil;
import com.veldano.mpegts.plugin.TSIngestPlugin;
import com.veldano.override.ProStream;
import com.veldano.util.ByteUtil;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.codec.AACAudio;
import org.red5.codec.AVCVideo;
import org.red5.codec.StreamCodecInfo;
import org.red5.server.api.event.IEvent;
import org.red5.server.api.stream.IBroadcastStream;
import org.red5.server.api.stream.IStreamListener;
import org.red5.server.api.stream.IStreamPacket;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.event.VideoData;
import org.red5.server.plugin.PluginRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TSHandler parses MPEG-TS packets and dispatches the resulting stream events, with optional caching.
 */
public class TSHandler implements IStreamListener {

	private static final Logger log = LoggerFactory.getLogger(TSHandler.class);
	
	/**
	 * The level is read once when the class loads, so changing the logger level at runtime does
	 * not change these guards.
	 */
	private static final boolean traceEnabled = log.isTraceEnabled();
	
	private static final boolean debugEnabled = log.isDebugEnabled() || traceEnabled;

	private static final byte SYNC_BYTE = (byte) 0x47;

	private int patPid = 0;
	
	private int pmtPid = 0x1000;
	
	private int sdtPid = 0x0b;
	
	/**
	 * audioPid stays 0 until a PMT maps AAC. PID 0 is routed to the PAT first, so no audio is
	 * processed before that.
	 */
	private int audioPid;
	
	private int videoPid = 0x012d;
	
	static long lastPts;
	
	private long videoPts;
	
	private long baseTime;
	
	private ConcurrentMap<Integer, Integer> continuityCounters = new ConcurrentHashMap<>();
	
	private LinkedBlockingQueue<byte[]> inputQueue = new LinkedBlockingQueue<>();
	
	private Future<?> writerTask;
	
	private int packetSize = 188;

	// holds possibly incomplete TS packet
	private ByteBuffer packetBuffer = ByteBuffer.allocate(packetSize);
	
	private NalHandler nalHandler;
	
	private IoBuffer nalBuffer = IoBuffer.allocate(182).setAutoExpand(true).setAutoShrink(true);
	
	private boolean hasPendingNal;
	
	private long audioPts;
	
	private AdtsHandler adtsHandler;

	private volatile boolean closed;
	
	private boolean ensureContinuity;
	
	private int cacheDelay;
	
	private boolean dropOnTimeout;
	
	private ScheduledExecutorService cacheExecutor;
	private Future<?> cacheTask;
	private Future<?> cacheCounterTask;
	
	private ConcurrentLinkedDeque<IRTMPEvent> cacheQueue = new ConcurrentLinkedDeque<>();
	private AtomicInteger cachedCount = new AtomicInteger(0);
	
	private ProStream proStream;
	
	// Correct timeline offsets.
	private long ptsOffset = Long.MAX_VALUE;
	private long timeOffset;
		
	// qty to limit cache
	private int cacheLimit = 0;
	// temporary cache counter
	private volatile int cacheCounter = 0;
	// max time to wait, default of 5 seconds
	private long maxCacheTime = 5000L;
	
	/**
	 * Initialize the TS handler.
	 * @throws IOException 
	 */
	public void init(ProStream targetStream) throws IOException {
		TSIngestPlugin plugin = (TSIngestPlugin) PluginRegistry.getPlugin(TSIngestPlugin.NAME);
		
		// grab cache value
		cacheDelay = Integer.valueOf(plugin.getProperty("caching", "0"));
		if (cacheDelay > 0) {
			maxCacheTime = Long.valueOf(plugin.getProperty("max.cache.notify", "5000"));
			// The executor exists only when caching is on, which matches the only path that uses
			// it. Its two threads let the cache task dispatch while the counter sleeps.
			cacheExecutor = Executors.newScheduledThreadPool(2);
		}
		
		this.proStream = targetStream;
		
		nalHandler = new NalHandler(this);
		adtsHandler = new AdtsHandler(this);
		
		// Any value other than "true", ignoring case, gives false.
		ensureContinuity = Boolean.valueOf(plugin.getProperty("ensure.continuity", "false"));
		
		dropOnTimeout = Boolean.valueOf(plugin.getProperty("drop.on.timeout", "false"));
	}
	
	/**
	 * Add byte array to input queue.
	 * @param inBuf
	 * 
	 * @throws IOException
	 */
	public void write(byte[] inBuf) throws IOException {
		inputQueue.add(inBuf);
		if (writerTask == null) {
			// Started on the first write. One task drains the queue in arrival order, so
			// packetBuffer, nalBuffer and the PTS fields are touched only by that task.
			writerTask = TSIngestPlugin.submit(() -> {
				while (!closed) {
					try {
						// The 20 ms poll timeout lets the loop see closed without new input.
						Optional.ofNullable(inputQueue.poll(20, TimeUnit.MILLISECONDS)).ifPresent(inBytes -> {
							ByteBuffer tsBuffer = ByteBuffer.wrap(inBytes);
							//check packet buffer
							if (packetBuffer.position() > 0) {
								//did anything arrive last time that we're lacking to process?
								byte[] completeBytes = new byte[Math.min(packetSize - packetBuffer.position(), tsBuffer.remaining())];
								//read up to packet size
								tsBuffer.get(completeBytes);
								packetBuffer.put(completeBytes);
								// a chunk too short to complete the packet is carried with it
								if (packetBuffer.position() < packetSize) {
									return;
								}
								//set for reading
								packetBuffer.flip();
								//process the packet
								try {
									parsePacket(packetBuffer);
								} catch (Exception e) {
									log.warn("Packet parse exception", e);
								}
								//unset for writing
								packetBuffer.clear();
							}
							//process each packet chunk
							for(;;) {
								// A tail shorter than one packet is carried to the next chunk. For
								// example, 400 bytes of 188-byte packets give two packets and 24
								// carried bytes.
								if (tsBuffer.remaining() < packetSize) {
									// grab the whole thing
									byte[] buffered = new byte[tsBuffer.remaining()];
									tsBuffer.get(buffered);
									// keep the partial packet for the next chunk
									packetBuffer.put(buffered);
									// Ends only this consumer call, not the writer loop.
									return;
								} else {
									if (traceEnabled) {
										//check the sync byte before parsing
										tsBuffer.mark();
										log.trace("Start of packet: {} position: {} remaining: {}", tsBuffer.get(),
												tsBuffer.position(), tsBuffer.remaining());
										tsBuffer.reset();
									}
									try {
										byte[] packetBytes = new byte[packetSize];
										tsBuffer.get(packetBytes);
										parsePacket(ByteBuffer.wrap(packetBytes));
										if (traceEnabled) {
											log.trace("Buffer position: {}", tsBuffer.position());
										}
									} catch (Exception e) {
										log.warn("Packet parse exception", e);
									}
									// A chunk that is an exact multiple of packetSize ends here
									// with nothing carried.
									if (!tsBuffer.hasRemaining()) {
										break;
									}
								}
							}
						});
					} catch (InterruptedException e) {
						if (debugEnabled) {
							log.warn("Interrupted taking from the queue", e);
						}
					} catch (Exception e) {
						log.warn("Exception taking from the queue", e);
					}
				}
			});
		}
	}
	
    /**
     * Parse TS packets
     * @param tsBuffer
     */
    public void parsePacket(ByteBuffer tsBuffer) throws StreamCorruptedException {
    	log.trace("parsePacket: {}", tsBuffer.remaining());
		byte marker = tsBuffer.get();
		if (marker != SYNC_BYTE) {
			packetBuffer.clear();
			//if not we need to create a new packet buffer
			log.debug("Sync byte not in position: {} {}", (tsBuffer.position() - 1), Arrays.toString(tsBuffer.array()));
			//mark our loss...
			throw new StreamCorruptedException("Sync byte lost");
		}
		byte temp = tsBuffer.get();
		ByteUtil r = ByteUtil.build(temp);
		r.nibble(1);
		int payloadStart = r.nibble(1);
		r.nibble(1);
		// PID is the low 13 bits of header bytes 1-2. The sign extension of temp and its three
		// flag bits are masked off. For example, 0x41 0x00 gives 0x0100.
		int pid = (temp << 8 | (tsBuffer.get() & 0xff)) & 0x1fff;
		r = ByteUtil.build(tsBuffer.get());
		// 2 bits
		int scrambling = r.nibble(2);
		// 2 bits
		int adaptation = r.nibble(2);
		// Adaptation field control: 1 means payload only, 2 means adaptation only, 3 means both,
		// and 0 means neither.
		boolean hasPayload = (adaptation == 1 || adaptation == 3);
		boolean hasAdaptation = (adaptation == 2 || adaptation == 3);
		// next 4 bits is the continuity counter
		int continuity = r.nibble(4);
		// if there is adaptation, parse it away
		if (hasAdaptation) {
			r = ByteUtil.build(tsBuffer.get());
			byte[] payload;
			int adaptLength = r.nibble(8);
			// The adaptation bytes are skipped only when the length fits. A zero length skips
			// nothing, and an oversized one leaves the position just after the length byte.
			if (adaptLength > 0 && adaptLength <= tsBuffer.remaining()) {
				payload = new byte[adaptLength];
				tsBuffer.get(payload);
			}
		}
		// Continuity is tracked only for elementary stream PIDs. PAT, PMT and SDT packets are
		// never checked, nor is a packet without payload, which repeats the counter.
		if (pid != patPid && pid != pmtPid && pid != sdtPid) {
			if (ensureContinuity && hasPayload) {
				//check continuity
				if (!continuityCounters.containsKey(pid)) {
					// The first packet seen on a PID counts only if it starts a payload unit.
					// Until then, packets are dropped so parsing never begins mid-PES.
					if (payloadStart == 1) {
						//set first count
						continuityCounters.put(pid, continuity);
					} else {
						//ignore packet
						return;
					}
				} else {
					// The counter is 4 bits and wraps. After 15, the next expected value is (15 +
					// 1) % 16 = 0.
					int prevCount = continuityCounters.get(pid);
					//packets should arrive one count higher
					int newCount = (prevCount + 1) % 16;
					//any other count is a discontinuity
					if (newCount != continuity) {
						log.warn("discontinuity  {}", (pid == videoPid ? "vid" : "aud"));
						if (pid == videoPid) {
							// the gap broke the unit still buffered here; the renderer holds
							// only whole units, so it keeps its own
							nalBuffer.clear();
							hasPendingNal = false;
							// A gap in the middle of a unit forgets the PID's counter. Following
							// packets are then dropped by the branch above until the next unit
							// start. A gap that lands on a unit start is still processed.
							if (payloadStart != 1) {
								continuityCounters.remove(pid);
								return;
							}
						} else if (pid == audioPid) {
							adtsHandler.discontinuity();
							if (payloadStart != 1) {
								//continue on to next packet
								continuityCounters.remove(pid);
								return;
							}
						}
					}
				}
				//store previous number
				continuityCounters.replace(pid, continuity);
			}
		}
		if (traceEnabled) {
			log.trace(String.format("Packet info - id: %s scrambling: %s adaptation: %s payload: %s continuity counter: %d", Integer.toHexString(pid), scrambling, hasAdaptation, hasPayload, continuity));
		}
		
		// PID 0 is the PAT. 4096 equals the default pmtPid 0x1000, and a PMT PID learned from the
		// PAT is matched in the default branch.
		switch (pid) {
			case 0:
				processPAT(tsBuffer);
				break;
			case 4096:
				processPMT(tsBuffer);
				break;
			default:
				if (pid == pmtPid) {
					processPMT(tsBuffer);
				} else if (pid >= 3 && pid <= 15) {
					//reserved PIDs
				} else if (pid >= 16 && pid <= 8190) {
					//program
					if (pid == videoPid) {
						processVideo(tsBuffer, payloadStart, hasPayload);
					} else if (pid == audioPid && adtsHandler != null) {
						processAudio(tsBuffer, payloadStart, hasPayload);
					}
				} else {
					log.debug("Unhandled PID: {}", Integer.toHexString(pid));
				}
		}
		
		if (traceEnabled) {
			log.trace("Buffer pos: {} continuityMap: {}", tsBuffer.position(), continuityCounters);
		}
		
    }

	/**
	 * Parse TS packets
	 * @param packet
	 */
	public void parsePacket(TSPacket packet) throws StreamCorruptedException {
		log.debug("parsePacket: {}", packet);
		final ByteBuffer tsBuffer = ByteBuffer.wrap(packet.buffer);
		byte marker = tsBuffer.get();
		if (marker != SYNC_BYTE) {
			//clear buffer
			packetBuffer.clear();
			log.debug("Sync byte not in position: {}", Arrays.toString(packet.buffer));
			//if not - throw error
			throw new StreamCorruptedException("Sync byte lost");
		}
		byte temp = tsBuffer.get();
		ByteUtil r = ByteUtil.build(temp);
		r.nibble(1);
		int payloadStart = r.nibble(1);
		r.nibble(1);
		int pid = (temp << 8 | (tsBuffer.get() & 0xff)) & 0x1fff;
		r = ByteUtil.build(tsBuffer.get());
		// 2 bits
		int scrambling = r.nibble(2);
		// 2 bits
		int adaptation = r.nibble(2);
		boolean hasPayload = (adaptation == 1 || adaptation == 3);
		boolean hasAdaptation = (adaptation == 2 || adaptation == 3);
		// next 4 bits is the continuity counter
		int continuity = r.nibble(4);
		// if there is adaptation, parse it away
		if (hasAdaptation) {
			r = ByteUtil.build(tsBuffer.get());
			byte[] payload;
			int adaptLength = r.nibble(8);
			if (adaptLength > 0 && adaptLength <= tsBuffer.remaining()) {
				payload = new byte[adaptLength];
				tsBuffer.get(payload);
			}
		}
		if (traceEnabled) {
			log.trace(String.format("Packet info - id: %s scrambling: %s adaptation: %s payload: %s continuity counter: %d", Integer.toHexString(pid), scrambling, hasAdaptation, hasPayload, continuity));
		}

		switch (pid) {
			case 0:
				processPAT(tsBuffer);
				break;
			case 4096:
				processPMT(tsBuffer);
				break;
			default:
				if (pid == pmtPid) {
					processPMT(tsBuffer);
				} else if (pid >= 3 && pid <= 15) {
					//reserved PIDs
				} else if (pid >= 16 && pid <= 8190) {
					//program
					if (pid == videoPid) {
						processVideo(tsBuffer, payloadStart, hasPayload);
					} else if (pid == audioPid && adtsHandler != null) {
						processAudio(tsBuffer, payloadStart, hasPayload);
					}
				} else {
					log.debug("Unhandled PID: {}", Integer.toHexString(pid));
				}
		}
	}

	@Override
	public void packetReceived(IBroadcastStream stream, IStreamPacket packet) {
		if (packet instanceof AudioData) {
			//do an initial check and assume aac
			if (!proStream.getCodecInfo().hasAudio()) {
				StreamCodecInfo info = (StreamCodecInfo) proStream.getCodecInfo();
				info.setAudioCodec(new AACAudio());
				info.setHasAudio(true);
			}
			final AudioData audio = (AudioData) packet;
			// The timestamp is rebased so the lowest PTS lands at the stream age when it arrived,
			// plus the cache delay. For example, a packet at 1040 with ptsOffset 1000, timeOffset
			// 200 and cacheDelay 500 becomes 740.
			audio.setTimestamp((int) (packet.getTimestamp() - ptsOffset + timeOffset + cacheDelay));
		} else if (packet instanceof VideoData) {
			//do an initial check and assume avc
			if (!proStream.getCodecInfo().hasVideo()) {
				StreamCodecInfo info = (StreamCodecInfo) proStream.getCodecInfo();
				AVCVideo video = new AVCVideo();
				video.setBufferInterframes(false);
				info.setVideoCodec(video);
				info.setHasVideo(true);
			}
			VideoData video = (VideoData) packet;
			video.setTimestamp((int) (packet.getTimestamp() - ptsOffset + timeOffset + cacheDelay));
		}
		log.debug("Packet data type: {} timestamp: {}", packet.getDataType(), packet.getTimestamp());
		if (cacheDelay > 0) {
			if (cacheQueue.add((IRTMPEvent) packet)) {
				final int count = cachedCount.incrementAndGet();
				if (debugEnabled) {
					log.debug("Cached: {}", count);
				}
				// While no limit is latched, every cached packet is counted. The count reached
				// during maxCacheTime becomes the queue cap. If nothing was counted, the cap stays
				// 0 and is never applied.
				if (cacheLimit == 0) {
					cacheCounter++;
				}
			}
			// Both tasks are created on the first cached packet only.
			if (cacheTask == null) {
				// run timer to control max cache time
				cacheCounterTask = cacheExecutor.submit(() -> {
					try {
						Thread.sleep(maxCacheTime);
					} catch (InterruptedException e) {
						return;
					} finally {
						// Runs in finally, so the limit is latched even when the sleep is
						// interrupted by executor shutdown.
						cacheLimit = cacheCounter;
						log.debug("Packet counter for caching finished; counted {} for {} seconds", cacheLimit, TimeUnit.MILLISECONDS.toSeconds(maxCacheTime));
					}					
				});
				cacheTask = cacheExecutor.submit(() -> {
					while(!closed) {	
						// A packet is due once its timestamp is at or below the stream age in ms.
						// Since timestamps include cacheDelay, each packet is held about
						// cacheDelay ms. For example, a timestamp of 740 is released when the
						// stream is 740 ms old.
						long targetAge = System.currentTimeMillis() - proStream.getCreationTime();
						for (IRTMPEvent event : cacheQueue) {
							int curHeadTime = event.getTimestamp();
							int delta;
							// While over the cap, only the head is dispatched, one per 20 ms pass,
							// regardless of age. That is about 50 events per second.
							if (cacheLimit > 0 && (delta = cacheLimit - cachedCount.get()) < 0) {
								// Over-cache policy will just dispatch any packet in the queue.
								log.warn("Cache has exceeded the max {} by {} entries for {} seconds", cacheLimit, Math.abs(delta), TimeUnit.MILLISECONDS.toSeconds(maxCacheTime));
								if (cacheQueue.remove(event)) {
									final int count = cachedCount.decrementAndGet();
									if (debugEnabled) {
										log.debug("Cached: {}", count);
									}
									//dispatch immediately
									log.info("Current head time: {} target age: {}", curHeadTime, targetAge);
									proStream.dispatchEvent(event);
									// Only video events have their data cleared and released after
									// dispatch. The event must not be used afterwards.
									if (event instanceof VideoData) {
										VideoData video = (VideoData) event;
										video.getData().clear();
										video.release();
									}	
								}
								// only one entry per pass while over the limit
								break;
							}
							//check queue for certain age	
							if (curHeadTime <= targetAge) {
								if (cacheQueue.remove(event)) {
									final int count = cachedCount.decrementAndGet();
									if (debugEnabled) {
										log.debug("Cached: {}", count);
									}
									//dispatch immediately
									proStream.dispatchEvent(event);
									if (event instanceof VideoData) {
										VideoData video = (VideoData) event;
										video.getData().clear();
										video.release();
									}	
								}
								// Iteration over the deque is weakly consistent, so removing the
								// current entry does not break the scan.
								continue;
							}
							if (debugEnabled) {
								log.debug("Cached item time: {} hit time: {} max time: {}", curHeadTime, targetAge, targetAge + maxCacheTime);
							}
							// stop at the first entry that isn't due yet
							break;
						}
						//wait 20ms before continuing
						try {
							Thread.sleep(20L);
						} catch (InterruptedException e) {
							// loop ends once closed
						}
					}
				});
			}
		} else {		
			//dispatch packet
			proStream.dispatchEvent((IEvent) packet);
		}
	}

	private void processPAT(ByteBuffer buf) {
		if (traceEnabled) {
			log.info("processPAT");
		}
		// pointer field
		buf.get();
		// table id
		buf.get();
		// Keeps the low 10 bits of the section length, which counts the bytes after the length
		// field.
		int length = ByteUtil.readUnsignedShort(buf);

		length &= 0x03ff;
		if (buf.remaining() < 5) {
			log.debug("PAT truncated, remaining: {}", buf.remaining());
			return;
		}
		// Skips transport stream id (2), version (1), section number (1) and last section number
		// (1).
		buf.position(buf.position() + 5);
		length -= 5;

		// Entries are 4 bytes each. The last 4 bytes of the section are the CRC, so the loop stops
		// there. Each entry overwrites pmtPid, so the last listed program wins.
		while (length > 4 && buf.remaining() >= 4) {
			short program = (short) ByteUtil.readUnsignedShort(buf);
			pmtPid = ByteUtil.readUnsignedShort(buf) & 0x1fff;
			length -= 4;
		}
	}

	private void processPMT(ByteBuffer buf) {
		if (traceEnabled) {
			log.info("processPMT");
		}
		// pointer field
		buf.get();
		//table id
		int tid = 0xff & buf.get();

		// Table id 2 is a PMT section.
		if (tid == 2) {
			int psiLength = ByteUtil.readUnsignedShort(buf);
			psiLength &= 0x03ff;
			// Needs the 7 skipped bytes plus the 2-byte program info length.
			if (buf.remaining() < 9) {
				log.debug("PMT truncated, remaining: {}", buf.remaining());
				return;
			}
			//7 bytes is every bit we've sent so far
			buf.position(buf.position() + 7);
			psiLength -= 7;
			// program info
			int pfl = ByteUtil.readUnsignedShort(buf);
			pfl &= 0x0fff;
			psiLength -= 2;
			if (pfl > buf.remaining()) {
				log.debug("Invalid PMT program info length: {}", pfl);
				return;
			}
			//move past descriptors
			buf.position(buf.position() + pfl);
			psiLength -= pfl;
			// start of stream map
			while (psiLength > 4 && buf.remaining() >= 5) {
				// stream type
				final byte type = buf.get();
				int elementaryPid = ByteUtil.readUnsignedShort(buf) & 0x1fff;
				int esInfoLength = ByteUtil.readUnsignedShort(buf) & 0x0fff;
				psiLength -= 5;
				if (esInfoLength > buf.remaining()) {
					log.debug("Invalid PMT ES info length: {}", esInfoLength);
					break;
				}
				//move past descriptor
				buf.position(buf.position() + esInfoLength);
				psiLength -= esInfoLength; 
				// track what we found
				switch (type) {
					// Stream type 15 (0x0f) is ADTS AAC, and 27 (0x1b) is H.264.
					case 15:
						// aac
						if (traceEnabled) {
							log.trace("Audio pid: {}", Integer.toHexString(elementaryPid));
						}
						audioPid = elementaryPid;
						break;
					case 27:
						// h.264
						if (traceEnabled) {
							log.trace("Video pid: {}", Integer.toHexString(elementaryPid));
						}
						videoPid = elementaryPid;
						break;
					default:
						if (debugEnabled) {
							log.debug("Unsupported type 0x{} in PMT", Integer.toHexString(type));
						}
				}
			}
		} else if (traceEnabled) {
			log.warn("PAT pointed to PMT that isn't PMT");
		}
	}

	private void processAudio(ByteBuffer buf, int payloadStart, boolean hasPayload) {
		if (traceEnabled) {
			log.trace("processAudio - payload start: {} has payload: {}", (payloadStart == 1), hasPayload);
		}
		// starting position
		int pos = buf.position();
		// check type of packet and the length of the data chunk
		if (payloadStart == 1) {
			// flush current
			adtsHandler.work();
			if (traceEnabled) {
				// get the byte setup
				int startCode = (buf.get() & 0xff) << 16 | (buf.get() & 0xff) << 8 | buf.get() & 0xff;
				if (startCode != 0x01) {
					log.warn("Invalid audio PES start code");
				}
				int streamId = ByteUtil.build(buf.get()).nibble(8);
				log.debug("Stream id: {} {}", Integer.toHexString(streamId), Integer.toBinaryString(streamId));
			}
			// skip the start code and stream id
			buf.position(pos + 4);
			int pesPacketLength = (buf.get() & 0xff) << 8 | (buf.get() & 0xff);
			int pesHeaderLength = 0;
			if (traceEnabled) {
				log.debug("Packet length: {} ", pesPacketLength);
			}
			// next are the audio flags
			byte flags = buf.get();
			// The '10' marker bits mean an MPEG-2 optional header follows. Otherwise nothing from
			// this packet is added.
			if (ByteUtil.build(flags).nibble(2) == 2) {
				if (traceEnabled) {
					log.debug("PES start");
				}
				int ptsDtsFlags = ByteUtil.build(buf.get()).nibble(2);
				//get the optional header length
				pesHeaderLength = (buf.get() & 0xff);
				if (pesHeaderLength > buf.remaining()) {
					log.debug("Invalid audio PES header length: {}", pesHeaderLength);
					return;
				}
				if (pesHeaderLength > 0) {
					//now read the PTS needed to create the time codes
					byte[] pesHeader = new byte[pesHeaderLength];
					buf.get(pesHeader);
					//get PTS if we have it
					if (pesHeaderLength >= 5 && (ptsDtsFlags == 2 || ptsDtsFlags == 3)) {
						audioPts = parsePts(pesHeader);
						// ptsOffset keeps the lowest PTS in ms across audio and video, and
						// timeOffset keeps the stream age at that moment. For example, a PTS of
						// 900000 ticks gives 10000 ms.
						if (ptsOffset > (audioPts / 90L)) {
							ptsOffset = audioPts / 90L;
							timeOffset = System.currentTimeMillis() - proStream.getCreationTime();
							log.info("Setting audio offset pts: {} prostream: {}", ptsOffset, timeOffset);
						}
						if (traceEnabled) {
							log.trace(String.format("APTS: %d %.2f s", audioPts, (audioPts / 90000.0)));
						}
					} else {
						// Long.MIN_VALUE marks a unit without its own timestamp.
						audioPts = Long.MIN_VALUE;
					}
				}
				// grab the rest
				byte[] payload = new byte[buf.remaining()];
				buf.get(payload);
				// accumulate packets into buffer
				if (audioPts != Long.MIN_VALUE) {
					// handler timestamp in ms
					adtsHandler.add(payload, (audioPts / 90L), pesPacketLength - (pesHeaderLength + 3));
				} else {
					adtsHandler.add(payload, Long.MIN_VALUE, pesPacketLength - (pesHeaderLength + 3));
				}
			}
		} else if (payloadStart == 0 && hasPayload) {
			// A continuation carries at most 184 bytes, which is 188 minus the 4-byte TS header.
			// Length -1 marks it as a continuation.
			byte[] payload = new byte[Math.min(184, buf.remaining())];
			buf.get(payload);
			adtsHandler.add(payload, Long.MIN_VALUE, -1);
		}
	}

	/**
	 * The 33-bit PTS is spread over 5 bytes: 3 bits, then 15 and 15, each group followed by a
	 * marker bit. For example, 0x21 0x00 0x05 0xBF 0x21 gives 65536 + 24464 = 90000, which is 1 s.
	 */
	private long parsePts(byte[] data) {
		long sliceA = 0, sliceB = 0, sliceC = 0, pts = 0;
		// read the PTS
		sliceA = ((long) (((data[0] & 0xff) >> 1) & 0x07)) << 30;
		sliceB = ((((data[1] & 0xff) << 8) | (data[2] & 0xff)) >> 1) << 15;
		sliceC = ((((data[3] & 0xff) << 8) | (data[4] & 0xff)) >> 1);
		pts = (sliceA | sliceB | sliceC) & 0x01ffffffffL;
		return pts;
	}

	private void processVideo(ByteBuffer buf, int payloadStart, boolean hasPayload) {
		if (debugEnabled) {
			log.debug("processVideo - position: {} payload start: {} has payload: {} nals - limit: {} cap: {} in-queue: {} (byte[] entry count)", buf.position(), (payloadStart == 1), hasPayload, nalBuffer.limit(), nalBuffer.capacity(), inputQueue.size());
		}
		if (payloadStart == 1) {
			// PES elements
			byte[] pesb = new byte[32];
			// PES start code
			int startCode = (buf.get() & 0xff) << 16 | (buf.get() & 0xff) << 8 | buf.get() & 0xff;
			int streamId = ByteUtil.build(buf.get()).nibble(8);
			if (traceEnabled) {
				log.trace("Stream id: {} {}", Integer.toHexString(streamId), Integer.toBinaryString(streamId));
			}
			// length of the PES packet
			int pesPacketLength = (buf.get() & 0xff) << 8 | (buf.get() & 0xff);
			if (traceEnabled) {
				log.trace("Packet length: {} (expect 0)", pesPacketLength);
			}
			// Only stream id 0xe0 gets NAL handling.
			if (streamId == 0xe0) {
				// video stream pes
				if (nalBuffer.position() > 0) {
					hasPendingNal = false;
					long timestamp = ticksToMillis(videoPts);
					int l = nalBuffer.position();
					if (traceEnabled) {
						log.trace("Timestamp: {} NALU length: {}", timestamp, l);
					}
					byte[] body = new byte[l];
					nalBuffer.flip();
					nalBuffer.get(body);
					// parse the NALU stream
					nalHandler.parse(timestamp, body, l);
					// every byte was read, so clear for next
					nalBuffer.clear();
				}
				// mark
				buf.mark();
				// slight differences between mpeg1 and mpeg2/4 start here
				buf.get(pesb, 0, 2);
				if (ByteUtil.build(pesb[0]).nibble(2) == 2) {
					//mpeg2 / 4 structure
					int ptsDtsFlags = 0, pesHeaderLength = 0;
					ByteUtil r = ByteUtil.build(pesb[1]);
					// bits 1-2
					ptsDtsFlags = r.nibble(2);
					// optional header length
					pesHeaderLength = ByteUtil.build(buf.get()).nibble(8);
					if (traceEnabled) {
						log.trace("PES header data length: {}", pesHeaderLength);
					}
					if (pesHeaderLength > buf.remaining()) {
						log.debug("Invalid video PES header length: {}", pesHeaderLength);
						return;
					}
					if (pesHeaderLength > 0) {
						byte[] pesHeader = new byte[pesHeaderLength];
						buf.get(pesHeader);
						// get PTS if we have it
						if (pesHeaderLength >= 5 && (ptsDtsFlags == 2 || ptsDtsFlags == 3)) {
							videoPts = parsePts(pesHeader);
							if (ptsOffset > (videoPts / 90L)) {
								ptsOffset = videoPts / 90L;
								timeOffset = System.currentTimeMillis() - proStream.getCreationTime();
								log.warn("Setting video offset pts: {} prostream: {}", ptsOffset, timeOffset);
							}
							if (traceEnabled) {
								log.info(String.format("VPTS: %d %.2f s", videoPts, (videoPts / 90000.0)));
							}
						}
					}
				} else {
					//mpeg-1 structure
					//push position back to the mark
					buf.reset();
				}
				if (traceEnabled) {
					log.trace("Start position: {} remaining: {}", buf.position(), buf.remaining());
				}
				byte[] remaining = new byte[Math.min(182, buf.remaining())];
				buf.get(remaining);
				int idx;
				//look for NAL prefixes
				if ((idx = ByteUtil.indexOf(NALUtil.NAL_SUB_PREFIX, remaining)) != -1) {
					if (traceEnabled) {
						log.trace("NAL next index: {} {}", idx, Arrays.toString(Arrays.copyOfRange(remaining, idx, remaining.length)));
					}
					// flag
					hasPendingNal = true;
					//add bytes to nal buffer
					nalBuffer.put(remaining);
				} else if ((idx = ByteUtil.indexOf(NALUtil.NAL_PREFIX, remaining)) != -1 && idx + 5 < remaining.length) {
					if (traceEnabled) {
						log.trace("NAL start index: {} {}", idx, Arrays.toString(Arrays.copyOfRange(remaining, idx, remaining.length)));
					}
					// find out if we should start building from this index
					int type = NALUtil.readNalType(remaining[idx + 5]);
					if (debugEnabled) {
						log.debug("NAL type : {}", type);
					}
					// An access unit delimiter is not buffered. The bytes after it are kept only
					// if another prefix follows; otherwise nothing is buffered.
					if (type == 0x09) {
						//if its an AUD indicator lets not use it for notify
						//get remaining
						byte[] part = Arrays.copyOfRange(remaining, idx + 6, remaining.length);
						//check for the next nal prefix
						int partIdx;
						if ((partIdx = ByteUtil.indexOf(NALUtil.NAL_PREFIX, part)) != -1) {
							if (traceEnabled) {
								log.debug("NAL next index: {} {}", partIdx, Arrays.toString(Arrays.copyOfRange(part, partIdx, part.length)));
							}
							// flag
							hasPendingNal = true;
							// add the rest
							nalBuffer.put(part);
						}
					} else {
						if (traceEnabled) {
							log.debug("NAL next index: {} {}", idx, Arrays.toString(Arrays.copyOfRange(remaining, idx, remaining.length)));
						}						
						// flag
						hasPendingNal = true;
						// add the rest
						nalBuffer.put(remaining);
					}
				}
			} else if (streamId == 188) {
				//mpeg2 0xbc - program stream map
				log.trace("Program stream map");
				// the PES packet length read above is the length of the map
				int psmPacketLength = pesPacketLength;
				log.debug("Program stream map length: {}", psmPacketLength);
				if (psmPacketLength < 4 || psmPacketLength > buf.remaining()) {
					log.debug("Invalid program stream map length: {}", psmPacketLength);
					return;
				}
				byte[] psmPacketPart = new byte[psmPacketLength];
				buf.get(psmPacketPart);
				// bit container
				ByteUtil r = ByteUtil.build(psmPacketPart[0]);
				// current next indicator
				int cni = r.nibble(1);
				log.trace("Current next indicator: {}", cni);
				// check marker bits
				if (r.nibble(2) != 2) {
					log.warn("Marker bits failed check");
				}
				//next 5 bits, version
				log.trace("PSM version: {}", r.nibble(5));
				r = ByteUtil.build(psmPacketPart[1]);
				//marker should be 1
				log.trace("PSM reserved: {} marker: {}", r.nibble(7), r.nibble(1));
				int programStreamInfoLength = ((psmPacketPart[2] & 0xff) << 8 | psmPacketPart[3] & 0xff);
				log.trace("Program stream info length: {}", programStreamInfoLength);
				//the rest is elementaryStreamInfoLength, elementaryStreamMapLength and CRC
			} else if (streamId == 189) {
				//mpeg2 0xbd - private stream
				log.trace("Private stream");
			} else if (streamId == 190) {
				//mpeg2 0xbe - padding stream
				log.trace("Padding stream");
				//skip the rest
				buf.position(buf.position() + Math.min(pesPacketLength, buf.remaining()));
			} else if (streamId == 191) {
				//mpeg2 0xbf - private stream 2
				log.trace("Private stream 2 (nav)");
			} else if (streamId == 240) {
				//mpeg2 0xf0 - ecm
				log.trace("ECM");
			} else if (streamId == 241) {
				//mpeg2 0xf1 - emm
				log.trace("EMM");
			} else if (streamId == 242) {
				//mpeg2 0xf2 - dsmcc
				log.trace("DSMCC");
			} else if (streamId == 248) {
				//0xf8 - H.222.1 type E
				log.trace("H.222.1 type E");
			} else if (streamId == 255) {
				//0xff - program stream directory
				log.trace("Program stream directory");
			} else {
				log.debug("Unhandled PES streamId: {}", streamId);
			}
		} else if (payloadStart == 0 && hasPayload) {
			log.trace("Non-start position: {} remaining: {}", buf.position(), buf.remaining());
			byte[] payload = new byte[Math.min(184, buf.remaining())];
			buf.get(payload);
			// Continuation bytes without a pending NAL are dropped.
			if (hasPendingNal) {
				nalBuffer.put(payload);
			}
		}
		if (traceEnabled) {
			log.debug("End position: {} remaining: {}", buf.position(), buf.remaining());
		}
	}

	/**
	 * PTS runs on a 90 kHz clock, so 90000 ticks is 1000 ms.
	 */
	private long ticksToMillis(long ticks) {
		return ticks / 90L;
	}

	public void close() {
		log.debug("close");
		try {
			// Set first, so the writer and cache loops exit at their next check.
			closed = true;
			if (cacheCounterTask != null) {
				cacheCounterTask.cancel(false);
			}
			if (cacheTask != null) {
				cacheTask.cancel(false);
			}
			if (writerTask != null) {
				// A writer that does not end within 250 ms does not hold back the cleanup below.
				try {
					writerTask.get(250, TimeUnit.MILLISECONDS);
				} catch (Exception e) {
					log.warn("Exception during close", e);
				}
			}
			nalHandler.close();
			continuityCounters.clear();
			inputQueue.clear();
			if (cacheExecutor != null) {
				cacheExecutor.shutdownNow();
			}
			if (cacheQueue != null) {
				cacheQueue.clear();
			}
			if (nalBuffer != null) {
				nalBuffer.free();
			}			
		} catch (Exception e) {
			log.warn("Exception during close", e);
		}
	}

	private int readPid(byte[] data, int offset) {
		return ((data[1 + offset] << 8) | (data[2 + offset] & 0xff)) & 0x1fff;
	}
	
	/**
	 * Set the size of the packet handled
	 */
	public void setPacketSize(int packetSize) {
		this.packetSize = packetSize;
		packetBuffer = ByteBuffer.allocate(packetSize);
	}
	
	/**
	 * Set the max cache time
	 * 
	 * @param maxCacheTime
	 */
	public void setMaxCacheTime(long maxCacheTime) {
		this.maxCacheTime = maxCacheTime;
	}
	
}
