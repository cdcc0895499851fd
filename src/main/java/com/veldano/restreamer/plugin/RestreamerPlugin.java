package com.veldano.restreamer.plugin;

import com.veldano.mpegts.plugin.TSIngestPlugin;
import com.veldano.plugin.VeldaNoPlugin;
import com.veldano.restreamer.ipcam.plugin.IPCamPlugin;
import com.veldano.server.ISessionService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import org.red5.server.api.scope.IGlobalScope;
import org.red5.server.api.scope.IScope;
import org.red5.server.plugin.PluginRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.core.io.Resource;

/**
 * RestreamerPlugin based on VeldaNoPlugin for Red5 Pro Server
 */
public class RestreamerPlugin extends VeldaNoPlugin {

    static Logger log = LoggerFactory.getLogger(RestreamerPlugin.class);

    public static final String NAME = "VeldaNo-Restreamer-Plugin";

    // default file name for properties
    private static String propertiesFile = "restreamer-plugin.properties";

    private Properties properties;

    /**
     * Static flag set by activateCluster or by the first isReadyToService call; isAvailable
     * answers false until then.
     */
    private static boolean ready;

    // the "default" global scope
    private static IGlobalScope globalScope;

    // interface to session controller service
    private static ISessionService sessionService;

    /**
     * Holds only children that started without error; activateCluster is forwarded to each.
     */
    private static CopyOnWriteArrayList<VeldaNoPlugin> childPlugins = new CopyOnWriteArrayList<>();

    /**
     * Constructs a new RestreamerPlugin.
     */
    public RestreamerPlugin() {
        // initialize properties instance
        properties = new Properties();
    }

    /** {@inheritDoc} */
    @Override
    public void doStartProPlugin(FileSystemXmlApplicationContext context) throws IOException {
        // get the version from the manifest
        String version = getManifestValue("RestreamerPlugin-Version");
        log.info("Starting Restreamer plugin version {}", version);
        log.trace("Context: {}", context);
        try {
            log.trace("Loading properties");
            InputStream input = null;
            Resource res = this.context.getResource("classpath:/conf/" + propertiesFile);
            if (!res.exists()) {
                log.trace("Properties not found in classpath conf, trying from classloader now");
                res = this.context.getResource("classpath:/" + propertiesFile);
                if (!res.exists()) {
                    log.trace("Properties not found in classpath next, trying from jar now");
                    input = getClass().getResourceAsStream("/" + propertiesFile);
                    // If every lookup misses, every setting keeps its default.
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

            // create session service
            sessionService = new RestreamerSessionService(this);

            // load the child plugins
            loadChildPlugins(context);
        } catch (Throwable t) {
            log.warn("Error on start", t);
        }
        // Runs even when properties, the session service or the children failed to load.
        super.doStart();
        // get the configured global scope
        globalScope = server.getGlobal("default");
        // globalScope is set only after super.doStart and only from the global named "default";
        // until then it is null.
        log.info("Start completed; using global scope: {}", globalScope);
    }

    /**
     * Loads the child plugins found in this plugin's jar.
     */
    private void loadChildPlugins(FileSystemXmlApplicationContext context) {
        try {
            // find jar we're loading from
            Class<? extends RestreamerPlugin> thisClz = this.getClass();
            // For example,
            // "file:/opt/red5/plugins/restreamer.jar!/com/veldano/restreamer/plugin/RestreamerPlugin.class"
            // becomes "/opt/red5/plugins/restreamer.jar" after the split and the prefix strip.
            // With no "!" (classes not in a jar) the whole path is kept, opening it as a jar
            // fails, and the failure is logged below.
            URL url = thisClz.getResource(String.format("/%s.class", thisClz.getName().replace('.', '/')));
            log.trace("Resource path: {}", url.getPath());
            // strip the classname from the path
            String jar = url.getPath().split("!")[0];
            // if this is file based (i.e. jar is an actual jar)
            if (jar.startsWith("file:")) {
                // strip the file: prefix
                jar = jar.substring(jar.indexOf(':') + 1);
            }
            log.trace("Jar path: {}", jar);
            // The jar is opened without signature verification and is closed in the finally block.
            JarFile file = null;
            try {
                // create jar file
                file = new JarFile(jar, false);
                // get all plugin classes
                Set<JarEntry> found = file.stream().filter(new VeldaNoPluginPredicate()).collect(Collectors.toSet());
                log.debug("Plugins: {}", found);
                // toSet guarantees no order, so the order in which children start is unspecified.
                found.forEach(entry -> {
                    String name = entry.getName();
                    // Keeps this plugin from instantiating and starting itself.
                    if (name.contains("RestreamerPlugin")) {
                        log.debug("Skipping Restreamer class");
                        return;
                    }
                    // break-out the classname and attempt to construct the plugin
                    VeldaNoPlugin plugin = null;
                    // For example, "com/veldano/restreamer/ipcam/plugin/IPCamPlugin.class" becomes
                    // "com.veldano.restreamer.ipcam.plugin.IPCamPlugin". Only TSIngestPlugin and
                    // IPCamPlugin are started; any other plugin class found is ignored.
                    String className = name.substring(0, name.indexOf(".class")).replaceAll("/", ".");
                    if (TSIngestPlugin.class.getName().equals(className)) {
                        // TS Ingest enabled?
                        String enabled = properties.getProperty("enable.tsingest", "true");
                        // Enabled only when the value is exactly "true". An absent key counts as
                        // enabled, while "TRUE" or "yes" disable it.
                        if ("true".equals(enabled)) {
                            // load the plugin class
                            try {
                                // The child shares this plugin's application context and server,
                                // and is registered before it is started, since its start submits
                                // the listen.groups listeners through the registry.
                                plugin = (VeldaNoPlugin) Class.forName(className).newInstance();
                                // set the application context
                                plugin.setApplicationContext(this.context);
                                // set the server
                                plugin.setServer(server);
                                // register the plugin
                                PluginRegistry.register(plugin);
                                // start the plugin
                                plugin.doStartProPlugin(context);
                                // add child plugin to list of children
                                childPlugins.add(plugin);
                            } catch (Exception e) {
                                // A child that fails is logged and left out of childPlugins; the
                                // other entries still load.
                                log.warn("Exception creating instance of: {}", className, e);
                            }
                        }

                    }
                    if (IPCamPlugin.class.getName().equals(className)) {
                        // IP Camera enabled?
                        String enabled = properties.getProperty("enable.ipcam", "true");
                        // Same rule as for TS ingest: exactly "true", enabled when absent.
                        if ("true".equals(enabled)) {
                            // load the plugin
                            try {
                                plugin = (VeldaNoPlugin) Class.forName(className).newInstance();
                                // set the application context
                                plugin.setApplicationContext(this.context);
                                plugin.setServer(server);
                                // start the plugin
                                plugin.doStartProPlugin(context);
                                // register the plugin
                                PluginRegistry.register(plugin);
                                // add child plugin to list of children
                                childPlugins.add(plugin);
                            } catch (Exception e) {
                                log.warn("Exception creating instance of: {}", className, e);
                            }
                        }

                    }
                });
            } catch (Exception e) {
                log.warn("Error loading plugin", e);
            } finally {
                if (file != null) {
                    try {
                        file.close();
                    } catch (IOException e) {
                    }
                }
            }
        } catch (Throwable t) {
            log.warn("Error with child plugins", t);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void doStopProPlugin() throws Exception {
        log.info("Stop plugin");
        super.doStopProPlugin();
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
        // mark services as ready
        ready = true;
        childPlugins.forEach(child -> child.activateCluster());
    }

    /**
     * Return global server scope.
     *
     * @return global server scope
     */
    public static IGlobalScope getGlobalScope() {
        return globalScope;
    }

    /**
     * Return session service.
     *
     * @return session service
     */
    public static ISessionService getSessionService() {
        return sessionService;
    }

    /**
     * Is requested stream available for restreaming.
     *
     * @param name name
     * @param appScope app scope
     * @return true if available, false otherwise
     */
    public static boolean isAvailable(String name, IScope appScope) {
        // obtain a session service instance
        Optional<ISessionService> sess = Optional.ofNullable(sessionService);
        // Returns false until ready is set and a session service exists. Once both hold, appScope
        // must be non-null, because the debug arguments call getContextPath.
        if (ready && sess.isPresent()) {
            boolean check = sess.get().isAvailable(name, appScope);
            log.debug("SessionService is present for: {} stream: {} available: {}", appScope.getContextPath(), name, check);
            return check;
        } else {
            log.warn("sessionService is not available");
            return false;
        }
    }

    /**
     * Is plugin ready.
     *
     * @return true if ready, false otherwise
     */
    public static boolean isReadyToService() {
        // Any call sets ready, so this always returns true, and from then on isAvailable consults
        // the session service.
        if (!ready) {
            // set ready when queried
            ready = true;
        }
        return ready;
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

    /**
     * Predicate for discovering plugin classes in the jar of this artifact.
     */
    public static class VeldaNoPluginPredicate implements Predicate<JarEntry> {

    	@Override
    	public boolean test(JarEntry entry) {
    		// Only non-directory .class entries whose names contain no "$" qualify, so nested classes
    		// are never chosen.
    		if (!entry.isDirectory() && entry.getName().endsWith(".class")) {
    			// get name
    			String name = entry.getName();
    			// filter out nested classes
    			if (!name.contains("$")) {
    				// convert file path to Java class name
    				String className = name.substring(0, name.indexOf(".class")).replaceAll("/", ".");
        			// Class.forName loads and initializes each candidate; one that cannot be found
        			// counts as not a plugin.
        			try {
        				// get loaded class
        				Class<?> clazz = Class.forName(className);
        				// its a plugin?
        				if (VeldaNoPlugin.class.isAssignableFrom(clazz)) {
            				RestreamerPlugin.log.debug("Red5 Pro Plugin class: {}", className);
            				return true;
        				}
    				} catch (ClassNotFoundException e) {
    					// class not loadable, so not a plugin
    				}
    			}
    		}
    		return false;
    	}

    }

}
