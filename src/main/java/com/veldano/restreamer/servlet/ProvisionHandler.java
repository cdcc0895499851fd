package com.veldano.restreamer.servlet;

import com.google.gson.JsonPrimitive;
import com.veldano.cluster.streams.Provision;
import com.veldano.mpegts.TSRequestHandler;
import com.veldano.mpegts.TSRequestHandler.RequestResults;
import com.veldano.mpegts.plugin.TSIngestPlugin;
import com.veldano.restreamer.APIParameter;
import com.veldano.restreamer.ipcam.FeedRequestHandler;
import com.veldano.restreamer.ipcam.feeds.model.CameraRelay;
import com.veldano.restreamer.ipcam.plugin.IPCamPlugin;
import com.veldano.restreamer.plugin.RestreamerPlugin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Consumer;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.red5.server.api.scope.IScope;

/**
 * Class to handle provisions.
 */
class ProvisionHandler implements Consumer<Provision> {

    final HttpServletResponse response;
    final RestreamerServlet servlet;

    ProvisionHandler(RestreamerServlet servlet, HttpServletResponse response) {
        this.servlet = servlet;
        this.response = response;
    }

    /**
     * Processes a provision.
     *
     * @param provision Provision object
     */
    public void handleProvision(Provision provision) {
        // initial message body
        String message = "{}";
        // parameters of this provision
        Map<String, Object> params = provision.getParameters();
        // type of stream request (ipcam or mpegts)
        String type = (String) params.get(APIParameter.type.name());
        boolean ipcam = RestreamerServlet.IPCAM_TYPE.equals(type);
        boolean mpegts = RestreamerServlet.MPEGTS_TYPE.equals(type);
        // type may be null or unknown, if so report it in the message, quoted as JSON needs
        if (!ipcam && !mpegts) {
            message = String.format("{\"message\":%s}", new JsonPrimitive("Unsupported request type: " + StringUtils.truncate(type, 6)));
        } else if (RestreamerServlet.ipCamPlugin == null && ipcam) {
            message = String.format(RestreamerServlet.MESSAGE_FORMAT, "IPCam is not available");
        } else if (RestreamerServlet.tsIngestPlugin == null && mpegts) {
            message = String.format(RestreamerServlet.MESSAGE_FORMAT, "MPEG-TS is not available");
        } else if (!EnumUtils.isValidEnum(APIParameter.class, (String) params.getOrDefault(APIParameter.action.name(), APIParameter.list.name()))) {
            // an action that is none of ours is refused
            message = String.format(RestreamerServlet.MESSAGE_FORMAT, "Unsupported request action");
        } else {
            // action defaults to list if not present
            APIParameter action = APIParameter.valueOf((String) params.getOrDefault(APIParameter.action.name(), APIParameter.list.name()));
            servlet.logger.debug("Action: {}", action);
            // result flag
            boolean result = false;
            // grab the stream name
            String streamName = provision.getStreamName();
            // endpoint context path
            String contextPath = provision.getContextPath();
            servlet.logger.debug("Context path: {}", contextPath);
            // checks for valid stream names
            if (StringUtils.isNotBlank(streamName)) {
                // app scope
                IScope scope = null;
                if (ipcam) {
                    // requested scope name
                    String scopeName = (String) params.get(APIParameter.scopename.name());
                    servlet.logger.debug("Scope name from provision params: {}", scopeName);
                    if (StringUtils.isNotBlank(scopeName)) {
                        // attempt to grab requested scope
                        scope = RestreamerServlet.ipCamPlugin.getAppScope(scopeName);
                    }
                    if (scope == null) {
                        // attempt to grab default app scope
                        IScope defaultScope = IPCamPlugin.getDefaultScope();
                        servlet.logger.debug("Default scope: {}", defaultScope);
                        // if default scope is still null, use /live
                        if (defaultScope == null) {
                            scope = RestreamerPlugin.getGlobalScope().getScope("live");
                        } else {
                            scope = defaultScope;
                        }
                    }
                } else if (mpegts) {
                    // attempt to grab default app scope
                    IScope defaultScope = TSIngestPlugin.getDefaultScope();
                    if (defaultScope == null) {
                        // get /live by default
                        scope = RestreamerPlugin.getGlobalScope().getScope("live");
                    } else {
                        scope = defaultScope;
                    }
                }
                if (servlet.logger.isTraceEnabled()) {
                    servlet.logger.trace("App scopes: {}", RestreamerPlugin.getGlobalScope().getScopeNames());
                }
                // retrieve the scope path if can
                if (StringUtils.isBlank(contextPath)) {
                    contextPath = scope.getContextPath();
                }
                servlet.logger.debug("Initial checks - scope: {} path: {}", scope, contextPath);
                // check if the selected stream for scope is already in use
                result = RestreamerPlugin.isAvailable(streamName, scope);
                servlet.logger.debug("Available: {}", result);
            }
            // branch on action
            switch (action) {
                // end the selected stream for scopename
                case kill:
                    if (ipcam) {
                        result = FeedRequestHandler.doKill(provision);
                        message = result ? String.format(RestreamerServlet.MESSAGE_FORMAT, "Stream killed") : String.format(RestreamerServlet.MESSAGE_FORMAT, "Stream with scopename and outputname not found");
                    } else if (mpegts) {
                        result = TSRequestHandler.disposeEndpoint(streamName);
                        message = result ? String.format(RestreamerServlet.MESSAGE_FORMAT, "Stream killed") : String.format(RestreamerServlet.MESSAGE_FORMAT, "Stream kill failed");
                    }
                    break;
                case create:
                    // branch on plugin 'ipcam' or 'mpegts' (can be false)
                    if (result) {
                        message = String.format(RestreamerServlet.MESSAGE_FORMAT, "Stream already exists");
                    } else if (ipcam) {
                        // doOpen returns status
                        int res = FeedRequestHandler.doOpen(provision, RestreamerServlet.ipCamPlugin);
                        switch (res) {
                            case HttpServletResponse.SC_OK:
                                // construct unique name from scope and output name
                                String guid = FeedRequestHandler.makeGuid((String) params.get(APIParameter.scopename.name()), (String) params.get(APIParameter.outputname.name()));
                                // get streams path
                                message = String.format("{\"message\":\"%s\",\"path\":%s}", "Stream created", new JsonPrimitive(guid));
                                break;
                            case HttpServletResponse.SC_CONFLICT:
                                // conflict is error code 409
                                message = String.format(RestreamerServlet.MESSAGE_FORMAT, "Stream already exists");
                                break;
                            case HttpServletResponse.SC_REQUEST_TIMEOUT:
                                // request-timeout is error code 408
                                message = String.format(RestreamerServlet.MESSAGE_FORMAT, "Stream create timed out");
                                break;
                            default:
                                message = String.format(RestreamerServlet.MESSAGE_FORMAT, "Stream create failed");
                        }
                    } else if (mpegts) {
                        // ip address is required for a create action
                        String ip = (String) params.get(APIParameter.ip.name());
                        // listening port
                        Object port = params.get(APIParameter.port.name());
                        int mpegTsPort = RestreamerServlet.DEFAULT_PORT;
                        try {
                            mpegTsPort = port != null ? port instanceof String ? Integer.valueOf((String) port) : (int) port : RestreamerServlet.DEFAULT_PORT;
                        } catch (NumberFormatException | ClassCastException e) {
                            // a port that is no whole number is answered as an invalid IP/Port
                            ip = null;
                        }
                        if (ip != null) {
                            // type of ip request endpoint (unicast only when requested)
                            boolean unicast = params.get(APIParameter.cast.name()) != null ? "unicast".equals(params.get(APIParameter.cast.name())) : false;
                            // flag for recording, default is true
                            boolean recording = true;
                            Object rec = params.get(APIParameter.recording.name());
                            if (rec != null) {
                                recording = Boolean.valueOf((String) rec);
                            }
                            // light check to ensure we have valid request
                            if (StringUtils.isNotBlank(streamName)) {
                                try {
                                    RequestResults res = TSRequestHandler.createListenerEndpoint(unicast, ip, mpegTsPort, contextPath, streamName, recording);
                                    // text from the request or an exception is quoted as JSON needs
                                    if (res.path != null) {
                                        // get streams path
                                        message = String.format("{\"message\":\"%s\",\"path\":%s}", "Stream created", new JsonPrimitive(res.path));
                                    } else {
                                        // get the code used to denote the error
                                        message = String.format("{\"message\":\"%s\",\"code\":%s}", "Stream create failed", new JsonPrimitive(res.code));
                                    }
                                } catch (IOException e) {
                                    message = String.format("{\"message\":%s}", new JsonPrimitive(String.valueOf(e.getMessage())));
                                }
                            } else {
                                message = String.format(RestreamerServlet.MESSAGE_FORMAT, "Invalid stream name, blank");
                            }
                        } else {
                            message = String.format(RestreamerServlet.MESSAGE_FORMAT, "Invalid or missing IP/Port");
                        }
                    }
                    break;
                default:
                    // default is to "list" all the active stream ids
                    if (ipcam) {
                        message = CameraRelay.getStreams();
                    } else if (mpegts) {
                        String endpoints = TSRequestHandler.listEndpoints();
                        message = String.format(RestreamerServlet.ENDPOINTS_FORMAT, "Endpoints", endpoints);
                    }
            }
        }
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        // configure the response
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.setContentLength(bytes.length);
        // write the bytes to the response
        try {
            response.getOutputStream().write(bytes);
        } catch (Exception e) {
            servlet.logger.warn("Exception writing response", e);
        }
    }

    @Override
    public void accept(Provision provision) {
        handleProvision(provision);
    }

}
