/*
 * Carries out one servlet action ("kill", "create" or "list") against TSRequestHandler and writes
 * the outcome as a UTF-8 JSON body. MPEGTSIngestServlet builds one instance per request from that
 * request, its response and itself, then passes the action string to accept, which calls
 * handleAction. The stream name comes from the "streamname" parameter, and create also reads "ip",
 * "port", "contextpath" and "cast". Every branch ends in the same write step, and a failed write
 * is only logged through the servlet's logger.
 */
package com.veldano.mpegts.servlet;

import com.google.gson.JsonPrimitive;
import com.veldano.mpegts.TSRequestHandler;
import com.veldano.mpegts.TSRequestHandler.RequestResults;
import com.veldano.mpegts.plugin.TSIngestPlugin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

class ActionHandler implements Consumer<String> {

    final HttpServletRequest request;

    final HttpServletResponse response;

    final MPEGTSIngestServlet servlet;

    ActionHandler(MPEGTSIngestServlet servlet, HttpServletRequest request, HttpServletResponse response) {
        this.servlet = servlet;
        this.request = request;
        this.response = response;
    }

    /**
     * This will handle the command from the MPEGTSIngestServlet doGet, which is forwarded to this method.
     *
     * @param action String
     */
    public void handleAction(String action) {
        // Any action other than the three handled ones leaves this empty object as the body.
        String entityStr = "{}";
        // grab the stream path/name for commands that need it
        String streamName = request.getParameter("streamname");
        // determine the action
        switch (action) {
            case "kill":
                // A null or unknown stream name is passed on unchanged, and only the boolean
                // result picks the message.
                boolean result = TSRequestHandler.disposeEndpoint(streamName);
                if (result) {
                    entityStr = String.format(MPEGTSIngestServlet.MESSAGE_FORMAT, "Stream killed");
                } else {
                    entityStr = String.format(MPEGTSIngestServlet.MESSAGE_FORMAT, "Stream kill failed");
                }
                break;
            case "create":
                String host = request.getParameter("ip");
                // Used when the port parameter is absent, so a request with "ip" but no "port"
                // listens on 1024.
                int port = 1024;
                try {
                    port = (request.getParameter("port") != null) ? Integer.valueOf(request.getParameter("port")) : 1024;
                } catch (NumberFormatException e) {
                    // a port that is no number is answered as an invalid IP/Port
                    host = null;
                }
                if (host != null) {
                    String contextPath = (request.getParameter("contextpath") != null) ? request.getParameter("contextpath") : TSIngestPlugin.getDefaultScope().getContextPath();
                    // Only the exact value "unicast" sets the flag, so an absent or different
                    // value, including "Unicast", leaves it false.
                    boolean unicast = (request.getParameter("cast") != null) ? "unicast".equals(request.getParameter("cast")) : false;
                    // This is checked after host and port, so a request that lacks both ip and
                    // stream name reports the IP/Port error.
                    if (StringUtils.isNotBlank(streamName)) {
                        try {
                            RequestResults rs = TSRequestHandler.createListenerEndpoint(unicast, host, port, contextPath, streamName, true);
                            // text from the request or an exception is quoted as JSON needs
                            if (rs.path != null) {
                                // A non-null path means the endpoint was created, and the result
                                // code is included in both outcomes.
                                entityStr = String.format("{\"message\":\"%s\",\"path\":%s,\"code\":%s}", "Stream created", new JsonPrimitive(rs.path), new JsonPrimitive(rs.code));
                            } else {
                                entityStr = String.format("{\"message\":\"%s\",\"code\":%s}", "Stream create failed", new JsonPrimitive(rs.code));
                            }
                        } catch (IOException ioex) {
                            entityStr = String.format("{\"message\":%s}", new JsonPrimitive(String.valueOf(ioex.getMessage())));
                        }
                    } else {
                        entityStr = String.format(MPEGTSIngestServlet.MESSAGE_FORMAT, "Invalid stream name, blank");
                    }
                } else {
                    entityStr = String.format(MPEGTSIngestServlet.MESSAGE_FORMAT, "Invalid or missing IP/Port");
                }
                break;
            case "list":
                String endpoints = TSRequestHandler.listEndpoints();
                // The endpoint list is inserted unquoted, so it must already be valid JSON for the
                // body to parse.
                entityStr = String.format(MPEGTSIngestServlet.ENDPOINTS_FORMAT, "Endpoints", endpoints);
                break;
        }
        // response object
        final byte[] bytes = entityStr.getBytes(StandardCharsets.UTF_8);
        // The length is the UTF-8 byte count, not the string length, so "é" in an exception
        // message counts as two bytes; both headers are set before the body is written.
        response.setContentType("application/json");
        response.setContentLength(bytes.length);
        try {
            response.getOutputStream().write(bytes);
        } catch (Exception ex) {
            servlet.logger.warn("Exception writing response", ex);
        }
    }

    /**
     * Lets the handler be passed to Optional.ifPresent, which calls this only for a non-null
     * action.
     */
    @Override
    public void accept(String t) {
        handleAction(t);
    }

}
