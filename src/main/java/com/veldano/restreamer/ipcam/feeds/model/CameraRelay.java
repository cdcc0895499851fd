/*
 * Relays one camera feed into a server stream. start() copies keep-alive and receiver-report
 * settings from the plugin onto the camera, then submits two tasks to a shared pool: one runs the
 * camera client, the other connects the stream and pumps the camera's packets into it. The static
 * streams map lists running relays by guid; the publish task adds a relay once its stream is up,
 * and stop() and closeFeed() remove it. The volatile stopped flag is how stop() ends the publish
 * loop on the other thread.
 */
package com.veldano.restreamer.ipcam.feeds.model;

import com.google.gson.JsonObject;
import com.veldano.override.ProStream;
import com.veldano.restreamer.ConnectorShell;
import com.veldano.restreamer.ipcam.plugin.IPCamPlugin;
import com.veldano.server.stream.restreamer.IConnectorShell;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.red5.server.api.scope.IScope;
import org.red5.server.plugin.PluginRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CameraRelay {

  public static Logger log = LoggerFactory.getLogger(CameraRelay.class);

  // active relays keyed by guid
  public static Map<String, CameraRelay> streams = new ConcurrentHashMap<>();

  /**
   * One cached pool serves every relay; each start() adds two long-running tasks, so threads grow
   * with the number of relays.
   */
  private static ExecutorService executor = Executors.newCachedThreadPool();

  public String guid;

  public IFeed camera;

  ProStream stream;

  IScope scope;

  String streamName;

  /**
   * Volatile because stop() writes it on a caller's thread while PublishTask reads it in its loop.
   */
  volatile boolean stopped;

  private IConnectorShell connection;

  /**
   * Holds only the publish task's future; the camera task's future is discarded, so stop() cannot
   * wait on it.
   */
  private Future<?> future;

  /**
   * connect() reads element 0, when present, as a map whose "recording" entry may turn on
   * recording.
   */
  private Object[] connectParams;

  public CameraRelay(String guid, IFeed camera, IScope scope, String streamName, Object[] connectParams) {
    this.guid = guid;
    this.camera = camera;
    this.scope = scope;
    this.streamName = streamName;
    this.connectParams = connectParams;
  }

  public void start() throws IOException {
    IPCamPlugin plugin = (IPCamPlugin) PluginRegistry.getPlugin(IPCamPlugin.NAME);
    // Without the plugin the camera keeps its own settings; with it, each property string is
    // parsed, so a non-numeric interval throws NumberFormatException out of start() before any
    // task is submitted.
    if (plugin != null) {
      // set the keep alive flag
      ((RTSPCameraClient) camera).setDoKeepAlives(Boolean.valueOf(plugin.getProperty("keep-alive", "true")));
      // set the force flag
      ((RTSPCameraClient) camera).setForceKeepAlive(Boolean.valueOf(plugin.getProperty("force.keep-alive", "false")));
      // use manual keep alive option
      ((RTSPCameraClient) camera).setKeepAliveInterval(Long.valueOf(plugin.getProperty("keep-alive.interval", "20000")));
      // set the receiver report flag
      ((RTSPCameraClient) camera).setDoReceiverReport(Boolean.valueOf(plugin.getProperty("receiver-report", "true")));
      // using manual receiver report option
      ((RTSPCameraClient) camera).setReceiverReportInterval(Long.valueOf(plugin.getProperty("receiver-report.interval", "4000")));
    }
    executor.submit(new CameraTask(this));
    future = executor.submit(new PublishTask(this));
  }

  public void stop() {
    // The flag is set before the map removal so a publish task that registers at this moment sees
    // it and removes its own entry again.
    stopped = true;
    streams.remove(guid);
    if (future != null) {
      try {
        // Waits up to one second for the publish loop to exit; timeout, interruption and task
        // failure are all ignored so the stream is still closed.
        future.get(1000, TimeUnit.MILLISECONDS);
      } catch (Exception e) {
      }
    }
    // The stream is null when connect() failed or has not returned yet.
    if (stream != null) {
      stream.getScope().disconnect(stream.getConnection());
      stream.close();
    }
  }

  /**
   * Returns an empty object until the publish task has set the stream.
   */
  private JsonObject toJson() {
    JsonObject result = new JsonObject();
    if (stream != null) {
      IScope scope = stream.getScope();
      String ctx = scope.getContextPath();
      String id = stream.getBroadcastStreamPublishName();
      result.addProperty("contextPath", ctx);
      result.addProperty("name", id);
      result.addProperty("guid", guid);
      result.addProperty("status", camera.getStatus());
    }
    return result;
  }

  public IConnectorShell getConnection() {
    return connection;
  }

  public static String getStreams() {
    JsonObject json = new JsonObject();
    for (Map.Entry<String, CameraRelay> entry : streams.entrySet()) {
      json.add(entry.getKey(), entry.getValue().toJson());
    }
    return json.toString();
  }

  public static boolean closeFeed(String guid) {
    // Removing first means only one of two concurrent callers gets the relay and returns true;
    // stop() removing again is then a no-op.
    CameraRelay relay = streams.remove(guid);
    if (relay != null) {
      relay.stop();
      log.info("stream stopped");
      return true;
    } else {
      log.info("stream not found");
      return false;
    }
  }

  public ProStream connect(IScope scope, String streamName) {
    Optional<ProStream> optional = Optional.ofNullable(
            (ProStream) ConnectorShell.Connect2(scope, streamName, connectParams));
    if (optional.isPresent()) {
      ProStream stream = optional.get();
      // A first element that is not a map, or a "recording" value that is not a String, throws
      // ClassCastException, which the catch below logs without failing the connection.
      if (connectParams.length > 0) {
        try {
          String record = (String) ((Map<String,Object>) connectParams[0]).get("recording");
          // Only the exact string "true" starts recording; "TRUE" or "yes" leave it off.
          if (record != null && record.equals("true")) {
            stream.saveAs(streamName, false);
          }
        } catch (Exception e) {
          log.warn("Could not start the recording", e);
        }
      }
      return stream;
    } else {
      return null;
    }
  }

  /**
   * True only between the publish task registering the relay and its removal.
   */
  public static boolean hasRelay(String guid) {
    return streams.containsKey(guid);
  }

}
