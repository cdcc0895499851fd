package com.veldano.io.rtp;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.codec.binary.StringUtils;
import org.apache.mina.core.buffer.IoBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks receive-side counters for one RTP source and builds the RTCP receiver report and SDES
 * packets sent back to it.
 */
public class RTPRecvStats {

    private static final Logger log = LoggerFactory.getLogger(RTPRecvStats.class);

    private AtomicInteger pduCount = new AtomicInteger(0);

    private int packetCount;

    private int lastSequenceNumber;

    private int sequenceCycles;

    private int expectedPrior;

    private int receivedPrior;

    private long senderPacketCount;

    private long lastSRNtpTimestamp;

    private long lastSRTimestamp;

    private int jitter;

    private int sourceSSRC;

    private int senderSSRC;

    /**
     * Fixed 32 bytes: 4 header bytes, two 4-byte SSRCs and five 4-byte report fields. Auto-expand
     * is off, so an extra put overflows.
     */
    private IoBuffer reportBuffer = IoBuffer.allocate(32).setAutoExpand(false);
    /**
     * Sized for exactly one five-character item. A longer hostname would overflow because
     * auto-expand is off.
     */
    private IoBuffer sdesBuffer = IoBuffer.allocate(16).setAutoExpand(false);

    /**
     * Adds len to the running total and returns the new total; callable from several threads.
     */
    public int updatePDU(int len) {
        return pduCount.addAndGet(len);
    }

    /**
     * A sequence number of zero, or one more than half the 16-bit range below the previous, counts
     * as one wrap; one slightly below is a reordered packet. packetCount grows on every call.
     */
    public void setLastSequenceNumber(int seqNumber) {
        if (seqNumber == 0 || (lastSequenceNumber - seqNumber > 32767)) {
            sequenceCycles++;
        }
        packetCount++;
        lastSequenceNumber = seqNumber;
    }

    public void setJitter(int jitter) {
        this.jitter = jitter;
    }

    public void setSsrc(int ssrc) {
        this.sourceSSRC = ssrc;
    }

    public int getSourceSSRC() {
        return sourceSSRC;
    }

    public void setSenderSSRC(int ownSSRC) {
        this.senderSSRC = ownSSRC;
    }

    public void setPacketCount(long packetCount) {
        this.senderPacketCount = packetCount;
    }

    public void setLastSRNtpTimestamp(long last32SRNtp, long last32SRTimestamp) {
        lastSRNtpTimestamp = last32SRNtp;
        lastSRTimestamp = last32SRTimestamp;
    }

    public byte[] generateReport() {
        // create the report body
        log.debug("generateReport - sender SSRC: {} source SSRC: {}", Integer.toUnsignedString(senderSSRC), Integer.toUnsignedString(sourceSSRC));
        reportBuffer.clear();
        // Version = 2
        // Padding = 0
        
        // V=2 P RC   PT=RR=201   length = 7
        reportBuffer.put((byte) 0x81);
        // 0x81 is version 2, no padding, one report block; 0xc9 is payload type 201 (receiver
        // report).
        reportBuffer.put((byte) 0xc9);
        // Length is in 32-bit words minus one: 32 bytes / 4 - 1 = 7.
        reportBuffer.putShort((short) 7);
 	    reportBuffer.putInt(senderSSRC);
 	    reportBuffer.putInt(sourceSSRC);  
        
        int extendSeqNum = packetCount + sequenceCycles;
        // Keeps the middle 32 bits (bits 16 to 47) of the 64-bit NTP timestamp.
        int lsr = (int) ((lastSRNtpTimestamp & 0x0000ffffffff0000L) >> 16);
        // Converts milliseconds to units of 1/65536 second: 1000 ms times 65.536 gives 65536, one
        // second.
        int dlsr = (int) ((System.currentTimeMillis() - lastSRTimestamp) * 65.536);
        // determine how many packets lost
        int packetsLost = extendSeqNum - lastSequenceNumber + 1 - pduCount.get();
        // A negative estimate is reported as zero lost.
        packetsLost = Math.max(packetsLost, 0);
        // get expected and received differential
        double fractionAsDouble = (packetsLost - expectedPrior) / (double) (extendSeqNum - receivedPrior);
        // check for negative values
        if (fractionAsDouble < 0d) {
            fractionAsDouble = 0d;
        }
        // convert a fraction from 0 to 1 to a fixed point value between 0 and 255, the most the
        // 8-bit field holds
        int fractionLost = Math.min((int) (fractionAsDouble * 256d), 255);
        // update received prior and packets lost prior fields
        receivedPrior = extendSeqNum;
        expectedPrior = packetsLost;
        
        // The low 24 bits carry the lost count and the top 8 bits the fraction. A fraction of 0.25
        // becomes 64, so the word is 0x40000000 plus the count.
        int cumulativePacketLost = 0xffffff & packetsLost;
        cumulativePacketLost += (fractionLost << 24);
        reportBuffer.putInt(cumulativePacketLost);
        reportBuffer.putInt(extendSequenceNumber(extendSeqNum));
        reportBuffer.putInt(jitter);
        reportBuffer.putInt(lsr);
        reportBuffer.putInt(dlsr);
        reportBuffer.flip();
        log.debug(
            "Source SSRC: " + Integer.toUnsignedString(sourceSSRC) +
            "\n\tFraction of packets lost: " + fractionLost + " (" + (fractionLost / 256d) + ")" +
            "\n\tPackets lost: " + packetsLost +
            "\n\tLast seq number: " + lastSequenceNumber +
            "\n\tMax seq number: " + packetCount +
            "\n\tJitter: " + jitter +
            "\n\tLSR: " + lsr +
            "\n\tDLSR: " + dlsr + " (" + (dlsr / 65536d) + " seconds)"
        );
        log.debug("Expected packet count: {} last SR packet count: {}", getExpectedPacketCount(), senderPacketCount);
        // Returns the backing array itself, so the next call overwrites bytes handed out earlier.
        return reportBuffer.array();
    }
    
    public byte[] generateSDES() {
        // create the sdes packet
        log.debug("generateSDES - sender SSRC: {} source SSRC: {}", Integer.toUnsignedString(senderSSRC), Integer.toUnsignedString(sourceSSRC));
        sdesBuffer.clear();
        // SDES item ID
        int chunkType = 1;
        // SDES Item text
        String hostname = "RTPRX";
        // V=2 P RC   PT=SDES=202   length = 3 -- 0x81ca0003
        sdesBuffer.put((byte) 0x81);
        // 0xca is payload type 202 (SDES). The 16 bytes are 4 header, 4 SSRC, 1 type, 1 length, 5
        // text and a zero terminator, so length is 16 / 4 - 1 = 3.
        sdesBuffer.put((byte) 0xca);
        // len
        sdesBuffer.putShort((short) 3);
        // ssrc
        sdesBuffer.putInt(senderSSRC);
        // cname (chunk type)
        sdesBuffer.put((byte) chunkType);
        // encode the item text
        byte[] raw = StringUtils.getBytesUsAscii(hostname);
        // length is actual string length
        sdesBuffer.put((byte) raw.length);
        // add the string chunk
        sdesBuffer.put(raw);
        // zero fill the end
        sdesBuffer.put((byte) 0x00);
        // create the byte array
        sdesBuffer.flip();        
        return sdesBuffer.array();
    }

    public long getExpectedPacketCount() {
        return lastSequenceNumber + sequenceCycles - ((0xffffL & lastSequenceNumber) + 1);
    }

    /**
     * Corrects the cycle count when seqNumber lies more than half the 16-bit range from
     * packetCount. For example, packetCount 65530 and seqNumber 5 give diff -65525, so 65536 is
     * added.
     */
    public int extendSequenceNumber(int seqNumber) {
        int cycles = sequenceCycles;
        int lastSeq = packetCount;
        long diff = seqNumber - lastSeq;
        if (diff < 0) {
            // Sequence number wrapped - count another 64K cycle.
            if (diff < -32767) {
                cycles += 65536;
            }
        } else {
            if (diff > 32767) {
                cycles -= 65536;
            }
        }
        return seqNumber + cycles;
    }

}
