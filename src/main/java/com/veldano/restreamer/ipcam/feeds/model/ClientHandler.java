package com.veldano.restreamer.ipcam.feeds.model;

import com.veldano.restreamer.ErrorListener;

/**
 * Camera / RTSP feed client hook events, specifically playback start/end.
 *
 */
public interface ClientHandler extends ErrorListener {
  
  /**
   * Called when playback begins.
   * 
   * @param feed client that raised event
   */
  public void playbackBegin(IFeed feed);
 
  /**
   * Called when playback ends.
   * 
   * @param feed client that raised event
   */  
  public void playbackEnd(IFeed feed);

}
