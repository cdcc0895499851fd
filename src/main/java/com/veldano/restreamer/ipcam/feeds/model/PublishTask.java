package com.veldano.restreamer.ipcam.feeds.model;

import com.veldano.media.MediaPacket;

import org.red5.codec.AACAudio;
import org.red5.codec.AVCVideo;
import org.red5.codec.StreamCodecInfo;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.VideoData;

/**
 * Polls packet data from the RTSPCameraClient
 * when it is available and dispatches to a ProStream.
 *
 */
class PublishTask implements Runnable {

  final CameraRelay relay;

  PublishTask(CameraRelay relay) {
    this.relay = relay;
  }

  /**
   * Main run loop
   */
  @Override
  public void run() {
    // get the stream being re-published
    relay.stream = relay.connect(relay.scope, relay.streamName);
    // see that the stream is not null and add
    if (relay.stream != null) {
      // set the stream
      relay.stream.setLiveOnly(true);
      // start
      relay.stream.start();
      // start publishing
      relay.stream.startPublishing();
      // add the entry to our collection
      CameraRelay.streams.put(relay.guid, relay);
      // a relay stopped while it connected must not stay listed
      if (relay.stopped) {
        CameraRelay.streams.remove(relay.guid, relay);
      }
      // loop loop loop!
      while (!relay.stopped) {
        // get the packets from the ip camera feed
        MediaPacket packet = relay.camera.getPackets().poll();
        // send the packet to the stream
        if (packet != null) {
          // Codec info is filled lazily from the first audio and video packets. Every audio frame
          // is assumed to be AAC and every video frame AVC.
          if (relay.stream.getCodecInfo() != null) {
            StreamCodecInfo info = (StreamCodecInfo) relay.stream.getCodecInfo();
            if (packet.frame instanceof AudioData && info.getAudioCodec() == null) {
              info.setAudioCodec(new AACAudio());
            }
            if (packet.frame instanceof VideoData && info.getVideoCodec() == null) {
              // create the codec and set it on the stream
              AVCVideo avc = new AVCVideo();
              // Frames pass straight through, without inter-frame buffering.
              avc.setBufferInterframes(false);
              info.setVideoCodec(avc);
            }
          }
          // dispatch the packet
          relay.stream.dispatchEvent(packet.frame);
          // release the frame data
          if (packet.frame instanceof VideoData) {
            ((VideoData) packet.frame).getData().clear();
          } else if (packet.frame instanceof AudioData) {
            ((AudioData) packet.frame).getData().clear();
          }
        } else {
          try {
            // An empty queue is polled again after 25 ms.
            Thread.sleep(25L);
          } catch (InterruptedException e) {
            // An interrupt ends publishing just as stop does.
            break;
          }
        }
      }
    }
    // Runs even when no stream connected, so a failed connect still shuts the camera down. Camera
    // is null afterwards.
    if (relay.camera != null) {
      relay.camera.stop();
      relay.camera = null;
    }
  }
}
