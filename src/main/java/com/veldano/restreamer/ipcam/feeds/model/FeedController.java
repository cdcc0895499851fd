/*
 * Serves camera-feed requests over HTTP, choosing the operation from the "action" field of a JSON
 * request body. A missing or unreadable action returns the JSON list of running relays; "open",
 * "close" and "kill" are handed to FeedRequestHandler along with the parsed body. init() looks up
 * the plugin once into a static field, and doGet() answers 404 when it is absent before delegating
 * to doPost(). doPost() first refuses all work with status 425 while the restreamer is not ready.
 */
package com.veldano.restreamer.ipcam.feeds.model;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veldano.restreamer.ipcam.FeedRequestHandler;
import com.veldano.restreamer.ipcam.plugin.IPCamPlugin;
import com.veldano.restreamer.plugin.RestreamerPlugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.red5.logging.Red5LoggerFactory;
import org.red5.server.plugin.PluginRegistry;
import org.slf4j.Logger;

/**
 * Feed controller provides a servlet for opening, closing and listing camera feeds.
 *
 *
 */
public class FeedController extends HttpServlet {

  private static final long serialVersionUID = 2068997723760162082L;

  private static Logger log = Red5LoggerFactory.getLogger(FeedController.class);

  private static IPCamPlugin plugin;

  @Override
  public void init(ServletConfig config) throws ServletException {
    // Null when the plugin is not registered; stored statically, so every instance shares the last
    // lookup.
    plugin = (IPCamPlugin) PluginRegistry.getPlugin(IPCamPlugin.NAME);
    super.init(config);
  }

  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // check the plugin
    if (plugin == null) {
      response.sendError(HttpServletResponse.SC_NOT_FOUND, "Plugin support not found: IPCamPlugin");
    } else {
      // GET is served exactly like POST, so a GET with a JSON body can open or close feeds.
      doPost(request, response);
    }
  }
  
  /** {@inheritDoc} */
  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // check status of instance before servicing this request
    if (!RestreamerPlugin.isReadyToService()) {
      // Refuses work before the request body is read, with status 425 and its code in the JSON body.
      JsonObject error = new JsonObject();
      error.addProperty("code", "425 Too Early");
      error.addProperty("message", "Red5 Pro Server is not ready yet");
      // get bytes
      byte[] entityBytes = error.toString().getBytes();
      // set the response
      response.setStatus(425);
      response.setContentType("application/json");
      response.setCharacterEncoding("UTF-8");
      // The length comes from the same byte array that is written, so header and body agree.
      response.setContentLength(entityBytes.length);
      try {
        response.getOutputStream().write(entityBytes);
      } catch(Exception e) {
        log.warn("Exception writing response", e);
      }
      // get outta here
      return;
    }
    // Stays null for an empty body, a body that is not a JSON object, or one without "action"; for
    // example an empty body fails getAsJsonObject, lands in the generic catch, and the listing is
    // returned.
    String operation = null;
    // buffer
    StringBuilder builder = new StringBuilder();
    JsonObject json = null;
    // set the content type
    response.setCharacterEncoding("utf-8");
    response.setContentType("application/json");
    //get the request body as JSON
    try {
      BufferedReader br = request.getReader();
      String line;
      // Lines are joined without separators, which JSON tolerates because line breaks are only
      // whitespace between tokens.
      while ((line = br.readLine()) != null) {
        builder.append(line);
      }
      JsonParser parser = new JsonParser();
      json = parser.parse(builder.toString()).getAsJsonObject();
      // get the action string
      operation = json.get("action").getAsString();
    } catch (IOException ex) {
      log.warn("Malformed form data received when publishing a new ipcamera", ex);
    } catch (Exception e) {
      log.info("No JSON object provided");
    }
    // No action means a listing, so a bare request to this servlet works as a status query.
    if (operation == null) {
      String result = CameraRelay.getStreams();
      response.getOutputStream().write(result.getBytes(StandardCharsets.UTF_8));
    } else if ("open".equals(operation)) {
      FeedRequestHandler.doOpen(request, response, json, plugin);
    } else if ("close".equals(operation)) {
      FeedRequestHandler.doClose(request, response, json);
    } else if ("kill".equals(operation)) {
      // Any other action, such as "restart", matches no branch and the response carries no body.
      FeedRequestHandler.doKill(request, response, json);
    }
	}

}
