package com.veldano.restreamer.ipcam.feeds.model;

import com.veldano.media.MediaPacket;
import com.veldano.restreamer.ErrorHandler;
import com.veldano.server.stream.restreamer.IConnectorShell;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Common, base interface building media packets.
 *
 */
public interface IFeed extends ErrorHandler {

  /**
   * Tells the packet offerer to shutdown.
   */
  public void stop();
  
  /**
   * Returns a <code>ConcurrentLinkedQueue</code> which is populated
   * with fully formed FLV packet data.
   * 
   * @return fully formed FLV packet data
   */
  ConcurrentLinkedQueue<MediaPacket> getPackets();

  /**
   * Returns a status string for use in reporting to rest endpoint
   * and client-side.
   * 
   * @return status string
   */
  String getStatus();

  /**
   * Returns the stream host as a <code>String</code>.
   * @return host
   */
  String getHost();

  /**
   * Returns the stream port as an <code>int</code>.
   * @return port
   */
  int getPort();

  /**
   * Returns the context path as a <code>String</code>.
   * @return contextPath
   */
  String getContextPath();

  /**
   * Returns the stream name as a <code>String</code>.
   * @return streamName
   */
  String getStreamName();
  
  /**
   * Return true if this connection is in a running state; false otherwise.
   * 
   * @return true if connection is running
   */
  boolean isRunning();

  /**
   * Returns a reference to the connection shell for this stream.
   * 
   * @return connection shell wrapping proxy stream
   */
  IConnectorShell getConnection();

}
