/*
 * Serves the MPEG-TS ingest control endpoint over HTTP GET. init fetches the TSIngestPlugin from
 * the plugin registry into a static field. Each GET first checks for that plugin, then checks the
 * restreamer's readiness, and only then hands the "action" parameter to a new ActionHandler. Two
 * of the JSON templates are package-visible so that ActionHandler can fill them with
 * String.format.
 */
package com.veldano.mpegts.servlet;

import com.veldano.mpegts.plugin.TSIngestPlugin;
import com.veldano.plugin.VeldaNoPlugin;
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

public class MPEGTSIngestServlet extends HttpServlet {

    private static final long serialVersionUID = 4978108737129535484L;

    final Logger logger = LoggerFactory.getLogger(this.getClass());

    // templates...
    static final String MESSAGE_FORMAT = "{\"message\":\"%s\"}";

    private static final String MESSAGE_CODE_FORMAT = "{\"message\":\"%s\",\"code\":\"%s\"}";

    private static final String MESSAGE_PATH_CODE_FORMAT = "{\"message\":\"%s\",\"path\":\"%s\",\"code\":\"%s\"}";

    static final String ENDPOINTS_FORMAT = "{\"message\":\"%s\",\"endpoints\":%s}";

    /**
     * Static, so every instance of this servlet sees the plugin found by the most recent init.
     */
    private static VeldaNoPlugin plugin;

    @Override
    public void init(ServletConfig config) throws ServletException {
        plugin = (TSIngestPlugin) PluginRegistry.getPlugin(TSIngestPlugin.NAME);
        super.init(config);
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // When the action parameter is missing, the last branch writes nothing, so the client gets
        // an empty response with the container's default status.
        VeldaNoPlugin plugin = MPEGTSIngestServlet.plugin;
        // Without the plugin, the request ends with a 404 and no JSON body.
        if (plugin == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Plugin support not found: TSIngestPlugin");
        } else if (!RestreamerPlugin.isReadyToService()) {
            // response object, with the status it names
            final byte[] bytes = String.format(MESSAGE_CODE_FORMAT, "Red5 Pro Server is not ready yet", "425 Too Early").getBytes();
            // The status line and the JSON "code" field both report 425, so clients can read it
            // from either.
            response.setStatus(425);
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            response.setContentLength(bytes.length);
            try {
                response.getOutputStream().write(bytes);
            } catch (Exception ex) {
                logger.warn("Exception writing response", ex);
            }
        } else {
            // grab the "action" command
            String action = request.getParameter("action");
            // handle the command
            Optional.ofNullable(action).ifPresent(new ActionHandler(this, request, response));
        }
    }

}
