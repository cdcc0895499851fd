package com.veldano.restreamer.ipcam;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veldano.cluster.streams.Provision;
import com.veldano.restreamer.APIParameter;
import com.veldano.restreamer.ipcam.feeds.model.CameraRelay;
import com.veldano.restreamer.ipcam.feeds.model.ClientHandler;
import com.veldano.restreamer.ipcam.feeds.model.RTSPCameraClient;
import com.veldano.restreamer.ipcam.plugin.IPCamPlugin;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.red5.server.api.Red5;
import org.red5.server.api.scope.IScope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeedRequestHandler {
    private static final Logger log = LoggerFactory.getLogger(FeedRequestHandler.class);

    private static ConcurrentMap<String, CameraRelay> relays = new ConcurrentHashMap<>();

    public static ClientHandler client = new NoOpClientHandler();

    public static final String CUSTOMERSCOPE = "customerscope";

    public final static int TIMEOUT = 60;

    public final static int MAXCHECKS = 4;

    public static int doOpen(Provision provision, IPCamPlugin plugin) {
        Map<String, Object> params = provision.getParameters();

        // app details
        String scopeName = (String) params.get(APIParameter.scopename.name());
        String streamName = (String) params.get(APIParameter.outputname.name());
        String guid = makeGuid(scopeName, streamName);
        if (CameraRelay.hasRelay(guid)) {
            return HttpServletResponse.SC_CONFLICT;
        }
        RTSPCameraClient feed = null;
        try {
            // create feed object
            feed = new RTSPCameraClient();
            feed.setHost((String) params.get(APIParameter.host.name()));
            feed.setContextPath(provision.getContextPath());
            feed.setStreamName(provision.getStreamName());
            Object p = params.get(APIParameter.port.name());
            feed.setPort((p instanceof String) ? Integer.valueOf((String) p) : (Integer) p);
            feed.setClient(client);
            // if we are using pull mode, stop sending keep alives
            feed.setDoKeepAlives(false);
            // setup relay
            IScope scope = plugin.getAppScope(scopeName);
            if (scope != null) {
                Object[] args = {};
                CameraRelay relay = new CameraRelay(guid, feed, scope, streamName, args);
                Red5.setConnectionLocal(relay.getConnection());
                feed.setConnection(relay.getConnection());
                // add to collection
                relays.put(makeGuid(scope.getContextPath(), streamName), relay);
                relay.start();
                // check and wait a bit, then verify the stream has status of "now streaming".
                boolean verified = false;
                // iterate and check a  number of times before giving up
                int timeoutCounter = 0, positiveResponses = 0;
                do {
                    switch (feed.getStatus()) {
                        case "now streaming":
                            // serialize the relayed streams to json to derive this stream's status
                            String streamsJson = CameraRelay.getStreams();
                            JsonObject rootNode = new JsonParser().parse(streamsJson).getAsJsonObject();
                            // grab only relevant node data
                            JsonElement streamNode = rootNode.get(guid);
                            // no node (or an empty one) for this stream ends the checks
                            if (null != streamNode && streamNode.getAsJsonObject().entrySet().size() > 0) {
                                // get status
                                if (null != streamNode && streamNode.getAsJsonObject().get("name").getAsString().equals(streamName)
                                        && streamNode.getAsJsonObject().get("status").getAsString().equals("now streaming")) {
                                    positiveResponses++;
                                }
                            } else {
                                verified = true;
                            }
                            // the checks are a wait apart
                            if (!verified && positiveResponses < MAXCHECKS) {
                                waitBetweenChecks();
                            }
                            break;
                        case "ready":
                        case "running":
                            // wait
                            waitBetweenChecks();
                            break;
                        default:
                            // set failure
                            verified = true;
                            break;
                    }
                    if(positiveResponses >= MAXCHECKS){
                        return HttpServletResponse.SC_OK;
                    }
                    timeoutCounter++;
                } while (!verified && timeoutCounter < TIMEOUT);
                // ensure we acquired status and it is not still stopped or went to stopped
                if (timeoutCounter >= TIMEOUT || positiveResponses < MAXCHECKS) {
                    // stop request
                    feed.stop();
                    doKill(provision);
                    // status is not running after a certain time period
                    return HttpServletResponse.SC_REQUEST_TIMEOUT;
                }
            } else {
                // stop request
                feed.stop();
                // scope not available / bad app
                return HttpServletResponse.SC_BAD_REQUEST;
            }
        } catch (IOException | NumberFormatException | ClassCastException ioe) {
            log.warn("", ioe);
            // stop request
            if (null != feed) {
                feed.stop();
            }
            doKill(provision);
            // error occurred
            return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        } finally {
            Red5.setConnectionLocal(null);
        }
        return HttpServletResponse.SC_CONFLICT;
    }

    public static void doOpen(HttpServletRequest request, HttpServletResponse response, JsonObject meta, IPCamPlugin plugin) {
        String host = null;
        int port = 0;
        String contextPath = null;
        String streamName = null;
        String scopeName = null;
        String outputName = null;
        // allow the presence of other params
        if (meta.has("host")) {
            host = meta.get("host").getAsString();
        }
        if (meta.has("port")) {
            port = Integer.valueOf(meta.get("port").getAsString());
        }
        if (meta.has("contextpath")) {
            contextPath = meta.get("contextpath").getAsString();
        }
        if (meta.has("streamname")) {
            streamName = meta.get("streamname").getAsString();
        }
        if (meta.has("scopename")) {
            scopeName = meta.get("scopename").getAsString();
        }
        if (meta.has("outputname")) {
             outputName = meta.get("outputname").getAsString();
        }
        if (meta.has(CUSTOMERSCOPE)) {
            meta.get(CUSTOMERSCOPE).getAsString();
        }
        if (meta.has("meta")) {
            meta.get("meta").getAsJsonObject().toString();
        }
        if (meta.has("recording")) {
            meta.get("recording").getAsString();
        }
        String guid = Provision.makeGuid(scopeName, outputName);
        // check existence
        if (CameraRelay.hasRelay(guid)) {
            response.setStatus(HttpServletResponse.SC_CONFLICT);
            return;
        }
        RTSPCameraClient feed = null;
        try {
            // create feed object
            feed = new RTSPCameraClient();
            feed.setHost(host);
            feed.setContextPath(contextPath);
            feed.setStreamName(streamName);
            feed.setPort(port);
            feed.setClient(client);
            // if we are using pull mode, stop sending keep alives
            feed.setDoKeepAlives(false);
            // setup relay
            IScope scope = plugin.getAppScope(scopeName);
            if (scope != null) {
                Object[] args = {};
                CameraRelay relay = new CameraRelay(guid, feed, scope, outputName, args);
                Red5.setConnectionLocal(relay.getConnection());
                feed.setConnection(relay.getConnection());
                // add to collection
                relays.put(makeGuid(scope.getContextPath(), outputName), relay);
                relay.start();
                // check and wait a bit, then verify the stream has status of "now streaming".
                boolean verified = false;
                // iterate and check a  number of times before giving up
                int timeoutCounter = 0, positiveResponses = 0;
                do {
                    if (!feed.getStatus().equals("running") && !feed.getStatus().equals("ready")) {
                        if (feed.getStatus().equals("now streaming")) {
                            // serialize the relayed streams to json to derive this stream's status
                            String streamsJson = CameraRelay.getStreams();
                            JsonObject rootNode = new JsonParser().parse(streamsJson).getAsJsonObject();
                            // grab only relevant node data
                            JsonElement streamNode = rootNode.get(scopeName + '/' + outputName);
                            // no node (or an empty one) for this stream ends the checks
                            if (null != streamNode && streamNode.getAsJsonObject().entrySet().size() > 0) {
                                // get status
                                if (null != streamNode && streamNode.getAsJsonObject().get("name").getAsString().equals(outputName)
                                        && streamNode.getAsJsonObject().get("status").getAsString().equals("now streaming")) {
                                    positiveResponses++;
                                }
                            } else {
                                verified = true;
                            }
                            // break condition
                            if(positiveResponses >= MAXCHECKS){
                                response.setStatus(HttpServletResponse.SC_OK);
                                verified = true;
                            } else if (!verified) {
                                // the checks are a wait apart
                                waitBetweenChecks();
                            }
                        } else {
                            verified = true;
                        }
                    }
                    else{
                        waitBetweenChecks();
                    }
                    timeoutCounter++;
                } while (!verified && timeoutCounter < TIMEOUT);
                // ensure we acquired status and it is not still stopped or went to stopped
                if (timeoutCounter >= TIMEOUT || positiveResponses < MAXCHECKS) {
                    // stop what was started, as the provisioning open does
                    feed.stop();
                    relays.remove(makeGuid(scope.getContextPath(), outputName), relay);
                    relay.stop();
                    // status is not running after a certain time period
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                }
            } else {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            }

        } catch (IOException e) {
            log.warn("", e);
            // stop the feed and report the error
            if (null != feed) {
                feed.stop();
            }
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } finally {
            Red5.setConnectionLocal(null);
        }

    }

    /**
     * Waits a second between two checks of a feed's status; an interrupt is kept for the caller.
     */
    private static void waitBetweenChecks() {
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void doClose(HttpServletRequest request, HttpServletResponse response, JsonObject meta) {
        if (meta.has("guid")) {
            CameraRelay.closeFeed(meta.get("guid").getAsString());
            // a stopped relay is not kept
            relays.remove(meta.get("guid").getAsString());
            return;
        }
    }

    public static boolean doKill(Provision provision) {
        Map<String, Object> params = provision.getParameters();
        String streamName =
                params.containsKey(APIParameter.outputname.name()) ? (String) params.get(APIParameter.outputname.name()) : provision.getStreamName();
        CameraRelay removeRelay = relays.remove(makeGuid(provision.getContextPath(), streamName));
        if (removeRelay != null) {
            removeRelay.stop();
            return true;
        } else {
            return CameraRelay.closeFeed(provision.getGuid());
        }
    }

    public static void doKill(HttpServletRequest request, HttpServletResponse response, JsonObject meta) {
        // the client names the relay to stop by its context path and stream name
        String contextPath = null;
        String streamName = null;
        if (meta.has("contextpath")) {
            contextPath = meta.get("contextpath").getAsString();
        }
        if (meta.has("streamname")) {
            streamName = meta.get("streamname").getAsString();
        }
        CameraRelay removeRelay = relays.remove(makeGuid(contextPath, streamName));
        if (removeRelay != null) {
            removeRelay.stop();
        }
    }

    public static String makeGuid(String contextPath, String streamName) {
        if (!contextPath.endsWith("/")) {
            contextPath = contextPath.concat("/");
        }
        if (contextPath.startsWith("/")) {
            contextPath = contextPath.substring(1);
        }
        return contextPath.concat(streamName);
    }

}
