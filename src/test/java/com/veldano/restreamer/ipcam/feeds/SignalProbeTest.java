/*
 * Plays a 1 s, 440 Hz tone through SignalProbe while another thread records the default capture
 * line. The Goertzel power of the recording at 440 Hz must be large and more than 100 times that
 * at 220, 330, 660 and 1000 Hz.
 */
package com.veldano.restreamer.ipcam.feeds;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.TargetDataLine;

import org.junit.Test;

/** Needs a default audio device whose capture side hears its playback, e.g. a PulseAudio null sink and its monitor. */
public class SignalProbeTest {

	private static final float RATE = 44100f;

	/**
	 * volatile so that the recorder thread sees the stop flag set by the test thread.
	 */
	private volatile boolean done;

	@Test
	public void rendersToneThatIsHeardOnTheMonitor() throws Exception {
		// 16-bit signed mono little-endian, which matches the byte order the tone is written in.
		AudioFormat format = new AudioFormat(RATE, 16, 1, true, false);
		TargetDataLine capture = AudioSystem.getTargetDataLine(format);
		capture.open(format);
		capture.start();
		ByteArrayOutputStream heard = new ByteArrayOutputStream();
		Thread recorder = new Thread(() -> {
			// 4410 bytes are 2205 samples, which is 50 ms at 44.1 kHz.
			byte[] chunk = new byte[4410];
			while (!done) {
				int n = capture.read(chunk, 0, chunk.length);
				heard.write(chunk, 0, n);
			}
		});
		recorder.start();

		// 88200 bytes are 44100 samples, which is one second. Amplitude 8000 is written low byte
		// first.
		byte[] tone = new byte[(int) RATE * 2];
		for (int i = 0; i < tone.length / 2; i++) {
			short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / RATE));
			tone[2 * i] = (byte) s;
			tone[2 * i + 1] = (byte) (s >> 8);
		}
		SignalProbe.open(RATE, 1);
		SignalProbe.render(tone);
		Thread.sleep(300);
		SignalProbe.close();
		Thread.sleep(300);
		// done is set only after both waits, so recording covers the time the tone plays out.
		done = true;
		recorder.join();
		capture.close();

		byte[] pcm = heard.toByteArray();
		double[] x = new double[pcm.length / 2];
		for (int i = 0; i < x.length; i++) {
			// Low byte unsigned, high byte sign-extended, giving a signed 16-bit sample.
			x[i] = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
		}
		double at440 = power(x, 440);
		assertTrue("tone too weak: " + at440, at440 > 1e10);
		for (double other : new double[] { 220, 330, 660, 1000 }) {
			double p = power(x, other);
			assertTrue(440 + " Hz: " + at440 + " vs " + other + " Hz: " + p, at440 > 100 * p);
		}
	}

	/** Goertzel power at f, normalised by the number of samples. */
	private static double power(double[] x, double f) {
		// Goertzel recurrence with c = 2cos(2πf/RATE). s1 and s2 hold the last two states.
		double c = 2 * Math.cos(2 * Math.PI * f / RATE), s1 = 0, s2 = 0;
		for (double v : x) {
			double s0 = v + c * s1 - s2;
			s2 = s1;
			s1 = s0;
		}
		return (s1 * s1 + s2 * s2 - c * s1 * s2) / x.length;
	}
}
