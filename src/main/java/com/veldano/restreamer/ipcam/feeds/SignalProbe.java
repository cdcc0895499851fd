package com.veldano.restreamer.ipcam.feeds;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * A helper class for getting a view of the signal being published to
 * a stream.
 *
 */
public class SignalProbe {

  /**
   * Shared by every caller in the JVM. A second open replaces format and line without closing the
   * earlier line.
   */
  private static AudioFormat format;

  private static SourceDataLine line;

  /**
   * Open a new audio line for the given specifications
   *
   * @param sampleRate audio sample rate
   * @param channels   for audio
   */
  public static void open(double sampleRate, int channels) {
    open((float) sampleRate, channels);
  }

  /**
   * Open a new audio line for the given specifications
   *
   * @param sampleRate audio sample rate
   * @param channels   for audio
   */
  public static void open(float sampleRate, int channels) {
    // 16-bit signed little-endian PCM, so a frame is 2 bytes per channel. For example, stereo is 4
    // bytes per frame.
    format = new AudioFormat(sampleRate, 16, channels, true, false);
    try {
      line = AudioSystem.getSourceDataLine(format);
      line.open(format);
      line.start();
    } catch (LineUnavailableException e) {
      // On failure the previous line is kept, which is null before the first successful open.
      e.printStackTrace();
    }
  }

  /**
   * Render the data to the playback line.
   *
   * @param data raw PCM
   */
  public static void render(byte[] data) {
    // Requires a successful open first. Write blocks until the line's buffer can take the data.
    // Lengths should be whole frames.
    line.write(data, 0, data.length);
  }

  /**
   * Render the data to the playback line.
   *
   * @param data raw PCM
   * @param offset into data
   * @param length bytes to play
   */
  public static void render(byte[] data, int offset, int length) {
    line.write(data, offset, length);
  }

  /**
   * Close the audio playback line.
   */
  public static void close() {
    line.close();
  }

}
