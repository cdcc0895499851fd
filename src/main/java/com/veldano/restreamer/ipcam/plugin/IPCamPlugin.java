package com.veldano.restreamer.ipcam.plugin;

import com.veldano.plugin.VeldaNoPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;

import org.red5.server.api.IContext;
import org.red5.server.api.scope.IBroadcastScope;
import org.red5.server.api.scope.IGlobalScope;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.scope.ScopeType;
import org.red5.server.util.ScopeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.core.io.Resource;

/**
 * IPCamPlugin based on VeldaNoPlugin for Red5 Pro Server
 */
public class IPCamPlugin extends VeldaNoPlugin {

    private Logger log = LoggerFactory.getLogger(this.getClass());

    public static final String NAME = "IPCam-Plugin";

    // default file name for properties
    private static String propertiesFile = "ipcam-plugin.properties";

    private Properties properties;

    /**
     * Static, so every instance shares it. It holds the first app scope matched at start and stays
     * null if none was found.
     */
    private static IScope defaultScope;

    /**
     * Constructs a new IPCamPlugin.
     */
    public IPCamPlugin() {
        // initialize properties instance
        properties = new Properties();
    }

    /** {@inheritDoc} */
    @Override
    public void doStartProPlugin(FileSystemXmlApplicationContext context) throws IOException {
        // get the version from the manifest
        String version = getManifestValue("IPCamPlugin-Version");
        log.info("Starting IPCam plugin version {}", version);
        log.trace("Context: {}", context);
        try {
            log.trace("Loading properties");
            InputStream input = null;
            // this.context is the inherited application context, not the parameter. Lookup order
            // is classpath /conf/, then the classpath root, then this class's jar, and the first
            // hit wins.
            Resource res = this.context.getResource("classpath:/conf/" + propertiesFile);
            if (!res.exists()) {
                log.trace("Properties not found in classpath conf, trying from classloader now");
                res = this.context.getResource("classpath:/" + propertiesFile);
                if (!res.exists()) {
                    log.trace("Properties not found in classpath next, trying from jar now");
                    input = getClass().getResourceAsStream("/" + propertiesFile);
                    // If every lookup misses, properties stay empty, so scope.name falls back to
                    // its default.
                    if (input == null) {
                        log.warn("Properties not found in classloader!");
                    }
                } else {
                    log.trace("Properties found in classpath");
                    input = res.getInputStream();
                }
            } else {
                log.trace("Properties found in classpath: {}", res.getFile().getAbsolutePath());
                input = res.getInputStream();
            }
            // load the properties, closing the file once read
            if (input != null) {
                try (InputStream in = input) {
                    properties.load(in);
                }
            }
            if (log.isTraceEnabled()) {
                log.trace("Properties: {}", properties);
            }
            // Defaults to "live" when scope.name is absent.
            String appName = properties.getProperty("scope.name", "live");
            IScope appScope = null;
            Iterator<IGlobalScope> globalScopes = server.getGlobalScopes();
            while (globalScopes.hasNext()) {
                // get the global scope
                IGlobalScope globalScope = globalScopes.next();
                log.info("Got global scope: {}", globalScope.getName());
                // check the global scope for the app scope
                appScope = ScopeUtils.resolveScope(globalScope, appName);
                if (appScope != null) {
                    log.debug("Scope resolved {}", appScope);
                    defaultScope = appScope;
                    break;
                }
            }
            // if the requested scope is not yet available
            if (appScope == null) {
                log.warn("Default app scope is not available yet", appName);
            }
        } catch (Throwable t) {
            // Any failure is only logged, so the plugin still starts.
            log.warn("Error on start", t);
        }
        // Runs whether or not the properties and scope were loaded.
        super.doStart();
        log.debug("Start completed");
    }

    /** {@inheritDoc} */
    @Override
    public void doStopProPlugin() throws Exception {
        log.info("Stop plugin");
        super.doStopProPlugin();
    }

    /**
     * @return the scope or null
     */
    public IScope getAppScope(String appName) {
        // Every global scope is scanned without stopping, so if several hold an application with
        // this name, the last one seen is returned. Returns null when none match; appName must not
        // be null.
        IScope appScope = null;
        Iterator<IGlobalScope> globalScopes = server.getGlobalScopes();
        while (globalScopes.hasNext()) {
            // get the global scope
            IGlobalScope globalScope = globalScopes.next();
            for (String scopeName : globalScope.getBasicScopeNames(ScopeType.APPLICATION)) {
                if (appName.equals(scopeName)) {
                    appScope = globalScope.getScope(appName);
                }
            }
        }
        return appScope;
    }

    /**
     * Stop stream of published stream.
     *
     * @param appName    app name
     * @param streamName stream name
     */
    public void doKill(String appName, String streamName) {
        // Closes the publisher connection of the named stream in the first global scope where the
        // app, the broadcast scope and a connected client stream all exist. Later scopes are not
        // checked, and nothing happens if none match.
        Iterator<IGlobalScope> globalScopes = server.getGlobalScopes();

        IScope appScope = null;
        while (globalScopes.hasNext()) {
            IGlobalScope globalScope = globalScopes.next();
            IContext context = globalScope.getContext();
            appScope = context.resolveScope(globalScope, appName);
            // Global scopes without this app are skipped.
            if (null == appScope) continue;

            IBroadcastScope broadcastScope = (IBroadcastScope) appScope.getBasicScope(ScopeType.BROADCAST, streamName);
            if (null == broadcastScope) continue;

            // A broadcast scope can exist with no client publisher or connection; such scopes are
            // passed over and the search continues.
            if (null != broadcastScope.getClientBroadcastStream() &&
                    null != broadcastScope.getClientBroadcastStream().getConnection()) {
                broadcastScope.getClientBroadcastStream().getConnection().close();
                break;
            }
        }
    }

    /** {@inheritDoc} */
    public String getName() {
        return NAME;
    }

    public void setValidatedLicense(String valid) {
        log.info("Set valid license: {}", valid);
        this.valid = valid;
    }

    /** {@inheritDoc} */
    @Override
    public void activateCluster() {
    }

    /**
     * Get the app scope resolved at start from the scope.name property.
     * @return default scope
     */
    public static IScope getDefaultScope() {
        return defaultScope;
    }

    /**
     * Gets a property.
     *
     * @param name the name of the property
     * @return the property's value, or null if none exists
     */
    public String getProperty(String name) {
        return properties.getProperty(name);
    }

    /**
     * Gets a property.
     *
     * @param name the name of the property
     * @param defaultValue default value to use
     * @return the property's value, or the default value if none exists
     */
    public String getProperty(String name, String defaultValue) {
        return properties.getProperty(name, defaultValue);
    }

    /**
     * Gets the configuration properties.
     *
     * @return the properties
     */
    public Properties getProperties() {
        return properties;
    }
}
