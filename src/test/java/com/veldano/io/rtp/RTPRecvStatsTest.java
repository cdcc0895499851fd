package com.veldano.io.rtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/** The RTCP receiver report (RFC 3550 6.4.2) and SDES (6.5) that RTPRecvStats builds. */
public class RTPRecvStatsTest {

	private static final int SENDER = 0x11223344;

	private static final int SOURCE = 0xaabbccdd;

	/** Receives sequence numbers 1..count, one packet each, as RTSPCameraClient records them. */
	private static RTPRecvStats received(int count) {
		RTPRecvStats stats = new RTPRecvStats();
		stats.setSenderSSRC(SENDER);
		stats.setSsrc(SOURCE);
		for (int seq = 1; seq <= count; seq++) {
			stats.setLastSequenceNumber(seq);
			stats.updatePDU(1);
		}
		return stats;
	}

	@Test
	public void receiverReportCarriesOneBlockForTheSource() {
		RTPRecvStats stats = received(10);
		stats.setJitter(42);
		ByteBuffer rr = ByteBuffer.wrap(stats.generateReport());
		assertEquals(32, rr.remaining());
		// V=2, RC=1, PT=201 (RR), length 7 words minus one
		assertEquals(0x81c90007, rr.getInt());
		assertEquals(SENDER, rr.getInt());
		assertEquals(SOURCE, rr.getInt());
		// nothing lost: fraction 0 and cumulative 0
		assertEquals(0, rr.getInt());
		// extended highest sequence number received, no wrap
		assertEquals(10, rr.getInt());
		assertEquals(42, rr.getInt());
		// no sender report yet: LSR 0
		assertEquals(0, rr.getInt());
	}

	@Test
	public void lsrIsMiddleOfNtpTimestampAndDlsrIsIn65536thsOfASecond() {
		RTPRecvStats stats = received(3);
		long arrival = System.currentTimeMillis() - 1500;
		stats.setLastSRNtpTimestamp(0x0123456789abcdefL, arrival);
		ByteBuffer rr = ByteBuffer.wrap(stats.generateReport());
		assertEquals(0x456789ab, rr.getInt(24));
		// 1.5 s is 98304 units of 1/65536 s; allow for a slow run
		int dlsr = rr.getInt(28);
		assertTrue("DLSR " + dlsr, dlsr >= 98304 && dlsr < 98304 + 65536);
	}

	@Test
	public void sdesNamesTheSenderInOneCnameChunk() {
		byte[] sdes = received(1).generateSDES();
		ByteBuffer b = ByteBuffer.wrap(sdes);
		// V=2, SC=1, PT=202 (SDES), length 3
		assertEquals(0x81ca0003, b.getInt());
		assertEquals(SENDER, b.getInt());
		// CNAME item of 5 octets, then the null item ending the chunk on a 32-bit boundary
		assertEquals(1, b.get());
		assertEquals(5, b.get());
		assertArrayEquals("RTPRX".getBytes(StandardCharsets.US_ASCII), Arrays.copyOfRange(sdes, 10, 15));
		assertEquals(0, sdes[15]);
		assertEquals(16, sdes.length);
	}

}
