package com.veldano.restreamer.ipcam.feeds.model;

/**
 * Runs the RTSPCameraClient of a relay.
 *
 */
class CameraTask implements Runnable {

  /**
   * Run blocks this pool thread for as long as the client's own run loop lasts.
   */
  final CameraRelay relay;

  CameraTask(CameraRelay relay) {
    this.relay = relay;
  }

  /**
   * Main run loop
   */
  @Override
  public void run() {
    ((RTSPCameraClient) relay.camera).run();
  }

}
