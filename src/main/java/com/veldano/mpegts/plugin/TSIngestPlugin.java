/*
 * Starts and stops MPEG-TS ingest in the server. Start registers the MPEGTSConnection type, loads
 * a properties file, resolves the default application scope and installs a DefaultScopeListener to
 * track it. It then sets MPEGTSConnection's static socket settings, builds a transport listener
 * per configured group and may schedule a keep-alive. The transport and default scope are static,
 * and the static task helpers find the running plugin in PluginRegistry by NAME.
 */
package com.veldano.mpegts.plugin;

import com.veldano.mpegts.MPEGTSConnection;
import com.veldano.mpegts.MPEGTSTransport;
import com.veldano.plugin.VeldaNoPlugin;
import com.veldano.server.stream.VeldaNoConnManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;

import org.apache.commons.lang3.StringUtils;
import org.red5.server.api.listeners.IScopeListener;
import org.red5.server.api.scope.IGlobalScope;
import org.red5.server.api.scope.IScope;
import org.red5.server.plugin.PluginRegistry;
import org.red5.server.util.ScopeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.core.io.Resource;

public class TSIngestPlugin extends VeldaNoPlugin {

	/**
	 * Package-visible so that DefaultScopeListener logs through the same logger.
	 */
	static Logger logger = LoggerFactory.getLogger(TSIngestPlugin.class);

	public final static String NAME = "VeldaNo-TS-Ingest-Plugin";

	private static String propertiesFileName = "ts-ingest-plugin.properties";

	private Properties properties = new Properties();

	private static MPEGTSTransport transport;
	
	/**
	 * Written during start, by DefaultScopeListener on scope creation or removal, and by
	 * setDefaultScope; it stays null until a matching scope exists.
	 */
	static IScope defaultScope;
	
	private IScopeListener scopeListener;
	
	private ScheduledFuture<?> keepAliveFuture;
	
	@Override
	public void doStartProPlugin(FileSystemXmlApplicationContext context) throws IOException {
		String version = getManifestValue("TSIngestPlugin-Version");
		logger.info("Starting TS-Ingest plugin version {}", version);
		logger.trace("Context: {}", context);

		// Add connections types
		VeldaNoConnManager.add(MPEGTSConnection.class);
		
		try {
			logger.trace("Loading properties");
			InputStream props = null;
			// Try the conf directory on the classpath first, then the classpath root, then the jar
			Resource propsResource = this.context.getResource("classpath:/conf/" + propertiesFileName);
			if (!propsResource.exists()) {
				logger.trace("Properties not found in classpath conf, trying from classloader now");					
				propsResource = this.context.getResource("classpath:/" + propertiesFileName);
				if (!propsResource.exists()) {
					logger.trace("Properties not found in classpath next, trying from jar now");	
					props = getClass().getResourceAsStream("/" + propertiesFileName);
					if (props == null) {
						logger.warn("Properties not found in classloader!");
					}
				} else {
					logger.trace("Properties found in classpath");
					props = propsResource.getInputStream();
				}
			} else {
				logger.trace("Properties found in classpath: {}", propsResource.getFile().getAbsolutePath());
				props = propsResource.getInputStream();
			}
			
			// If no source was found, every setting keeps its default. The file is closed once
			// read.
			if (props != null) {
				try (InputStream in = props) {
					properties.load(in);
				}
			}
			if (logger.isTraceEnabled()) {
				logger.trace("Properties: {}", properties);
			}
			// With no "scope.name" setting, the application scope named "live" is looked for.
			String appName = properties.getProperty("scope.name", "live");		
			// assign the default app scope
			IScope scope = null;
			// The first global scope that resolves the name wins; later globals are not searched.
			Iterator<IGlobalScope> globals = server.getGlobalScopes();
			while (globals.hasNext()) {
				IGlobalScope global = globals.next();
				logger.info("Got global scope: {}", global.getName());
				scope = ScopeUtils.resolveScope(global, appName);
				if (scope != null) {
					logger.debug("Scope resolved {}", scope);
					defaultScope = scope;
					break;
				}
			}
			if (scope == null) {
				logger.warn("Default app scope is not available yet", appName);
			}
			// set local listener
			scopeListener = new DefaultScopeListener(this, appName);
			logger.info("Setting server scope listener");
			// add to absorb scope create events
			server.addListener(scopeListener);

			transport = new MPEGTSTransport();
			MPEGTSConnection.setSocketImplType(properties.getProperty("socket.impl", "jdk"));
			// The same value, 8000 by default, is both the connection idle timeout and the
			// keep-alive schedule value; a non-numeric value throws and fails the start.
			long timeout = Long.valueOf(properties.getProperty("socket.idle.timeout", "8000"));
			MPEGTSConnection.setIdleTimeout(timeout);
			
			MPEGTSConnection.setDatagramSize(Integer.valueOf(properties.getProperty("mtu.size", "8084")));
			
			String listenGroups = properties.getProperty("listen.groups");
			if (StringUtils.isNoneBlank(listenGroups)) {
				// Groups are comma-separated "interface:port" pairs; an entry without a colon or
				// with a non-numeric port throws, which fails the start.
				for (String group : listenGroups.split(",")) {
					String interfaceAddress = group.split(":")[0]; 
					int port = Integer.valueOf(group.split(":")[1]);
					transport.buildListener(interfaceAddress, port);
				}
			}
			
			boolean keepAliveEnabled = Boolean.valueOf(properties.getProperty("enable.keepalive", "false"));
			if (keepAliveEnabled) {
				// The keep-alive is scheduled only when "enable.keepalive" is "true"; any other
				// value, or none, leaves it off.
				keepAliveFuture = VeldaNoConnManager.schedule(() -> {
					String currentName = Thread.currentThread().getName();
					// The worker thread is renamed for the run and given back its old name
					// afterwards.
					Thread.currentThread().setName("TSIngestKeepAlive");			
					((VeldaNoConnManager) VeldaNoConnManager.getInstance()).doTSIngestKeepAlive();
					Thread.currentThread().setName(currentName);
				}, timeout);				
			} else {
				logger.info("TS keep-alive disabled");
			}
			
		} catch (Throwable t) {
			logger.warn("Error on start", t);
			// a setup that failed part way, on a bad value say, fails the start
			throw new IOException("TS-Ingest plugin start failed", t);
		}
		// Reached only when every step above succeeded.
		super.doStartProPlugin(context);
		logger.debug("Start completed");
	}

	@Override
	public void doStopProPlugin() throws Exception {
		logger.info("Stop plugin");
		// The listener and keep-alive are dropped before the base stop; both are null when start
		// failed before making them.
		if (scopeListener != null) {
			server.removeListener(scopeListener);
		}
		if (keepAliveFuture != null) {
			// Passing true lets a keep-alive run that is in progress be interrupted.
			keepAliveFuture.cancel(true);
		}
		super.doStopProPlugin();
		// there is no transport when the start failed before making it
		if (transport != null) {
			transport.stop();
		}
	}

	public String getName() {
		return NAME;
	}

	public void setValidatedLicense(String license) {
		logger.info("Set valid license: {}", license);
		valid = license;
	}

	@Override
	public void activateCluster() {
		
	}

	/**
	 * Looks up loaded settings only; keys that are not in the file return null.
	 */
	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	public String getProperty(String key, String def) {
		return properties.getProperty(key, def);
	}

	public Properties getProperties() {
		return properties;
	}

	public static MPEGTSTransport getTransport() {
		return transport;
	}

	public static void setTransport(MPEGTSTransport transport) {
		TSIngestPlugin.transport = transport;
	}

	public static IScope getDefaultScope() {
		return defaultScope;
	}

	public static void setDefaultScope(IScope scope) {
		TSIngestPlugin.defaultScope = scope;
	}

	public static Future<?> submit(Runnable task) {
		// These static helpers depend on a plugin registered under NAME, and they use that
		// instance's task pool.
		TSIngestPlugin plugin = (TSIngestPlugin) PluginRegistry.getPlugin(NAME);
		return plugin.submitTask(task);
	}

	public static Future<?> schedule(Runnable task, long delayMS, long reoccurMS) {
		TSIngestPlugin plugin = (TSIngestPlugin) PluginRegistry.getPlugin(NAME);
		return plugin.scheduleTask(task, delayMS, reoccurMS);
	}

	public static int getJobCount() {
		TSIngestPlugin plugin = (TSIngestPlugin) PluginRegistry.getPlugin(NAME);
		return plugin.getThreadQueueSize();
	}

}
