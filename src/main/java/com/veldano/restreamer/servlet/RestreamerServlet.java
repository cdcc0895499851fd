/*
 * Serves provisioning requests over POST only; a GET is answered with 405. The two plugin fields
 * are filled at init and looked up again on each POST while still null, and ProvisionHandler reads
 * them too. When neither plugin is registered the reply is 404. Otherwise the body is parsed into
 * a Provision, and a body that yields none gets 400. A parsed provision goes to ProvisionHandler,
 * which writes the JSON reply. Until the server reports ready, every POST gets status 425 with a
 * JSON body.
 */
package com.veldano.restreamer.servlet;

import com.google.gson.Gson;
import com.veldano.cluster.streams.Provision;
import com.veldano.mpegts.plugin.TSIngestPlugin;
import com.veldano.restreamer.ipcam.plugin.IPCamPlugin;
import com.veldano.restreamer.plugin.RestreamerPlugin;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.red5.server.plugin.PluginRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processes Provisions.
 */
public class RestreamerServlet extends HttpServlet {

    private static final long serialVersionUID = 4978108737129535484L;

    /**
     * Package-private so that ProvisionHandler can log through its servlet reference.
     */
    final Logger logger = LoggerFactory.getLogger(this.getClass());

    // Plugin types.
    static final String IPCAM_TYPE = "ipcam";
    static final String MPEGTS_TYPE = "mpegts";

    /**
     * Port ProvisionHandler uses for an MPEG-TS listener when the provision carries no port.
     */
    static final int DEFAULT_PORT = 1024;

    /**
     * The text goes between quotes without escaping, so only fixed messages are passed in;
     * ProvisionHandler quotes variable text with JsonPrimitive instead.
     */
    static final String MESSAGE_FORMAT = "{\"message\":\"%s\"}";
    private static final String MESSAGE_CODE_FORMAT = "{\"message\":\"%s\",\"code\":\"%s\"}";
    private static final String MESSAGE_PATH_FORMAT = "{\"message\":\"%s\",\"path\":\"%s\"}";
    /**
     * The second value is placed without quotes, so it must already be JSON text.
     */
    static final String ENDPOINTS_FORMAT = "{\"message\":\"%s\",\"endpoints\":%s}";

    /**
     * Static, so every servlet instance and each ProvisionHandler share them; null means the
     * plugin was not found in the registry.
     */
    static TSIngestPlugin tsIngestPlugin;
    static IPCamPlugin ipCamPlugin;

    @Override
    public void init(ServletConfig config) throws ServletException {
        // Either lookup may still return null at this point, which is why doPost repeats it.
        tsIngestPlugin = (TSIngestPlugin) PluginRegistry.getPlugin(TSIngestPlugin.NAME);
        ipCamPlugin = (IPCamPlugin) PluginRegistry.getPlugin(IPCamPlugin.NAME);
        super.init(config);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "GET method not supported");
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // report "425 Too Early" if the server is not ready yet
        if (RestreamerPlugin.isReadyToService()) {

            // grab the ip-cam and ts plugins
            if (tsIngestPlugin == null) {
                tsIngestPlugin = (TSIngestPlugin) PluginRegistry.getPlugin(TSIngestPlugin.NAME);
            }
            if (ipCamPlugin == null) {
                ipCamPlugin = (IPCamPlugin) PluginRegistry.getPlugin(IPCamPlugin.NAME);
            }
            // Only the case with both plugins missing is refused here; a missing plugin for the
            // requested type is reported by ProvisionHandler.
            if (tsIngestPlugin == null && ipCamPlugin == null) {
                // nothing to work with
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "Ingest plugin support not found");
                return;
            }

            // de-serialization POST body to class Provision
            Provision provision = null;
            try {
                Gson gson = Provision.getGson();
                // Any parse failure is caught and logged, leaving provision null so the 400 check
                // below handles it.
                provision = gson.fromJson(request.getReader(), Provision.class);
            } catch (Exception e) {
                logger.warn("Exception building requested Provision", e);
            }
            // a body that is no provision is refused
            if (provision == null) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid provision");
                return;
            }
            // process Provision
            Optional.ofNullable(provision).ifPresent(new ProvisionHandler(this, response));

        } else {
            // build the message
            byte[] bytes = String.format(MESSAGE_CODE_FORMAT, "Red5 Pro Server is not ready yet",
                    "425 Too Early").getBytes();
            // configure the response, with the status the message names
            response.setStatus(425);
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            response.setContentLength(bytes.length);
            // write the bytes to the response
            try {
                // The status and headers are already set, so a failed write is only logged.
                response.getOutputStream().write(bytes);
            } catch (Exception e) {
                logger.warn("Exception writing response", e);
            }
        }
    }

}
