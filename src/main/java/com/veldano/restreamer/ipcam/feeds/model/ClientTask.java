package com.veldano.restreamer.ipcam.feeds.model;

/**
 * Runnable wrapper for an RTSP camera client.
 *
 */
final class ClientTask implements Runnable {

  /**
   * The client's run is executed on whichever thread runs this task.
   */
  final RTSPCameraClient client;

  ClientTask(RTSPCameraClient client) {
    this.client = client;
  }

  /**
   * Main run loop
   */
  @Override
  public void run() {
    client.run();
  }

}
