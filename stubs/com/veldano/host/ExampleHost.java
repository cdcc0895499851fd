/*
 * Example host: stands in for the media server that loads this plug-in, which can't be had. It builds
 * the org.red5 server with its global scope "default" and the application scope "live" (host.xml),
 * loads RestreamerPlugin from the packaged jar as the server loads its plug-ins, and serves the
 * plug-ins' servlets with embedded Tomcat on 127.0.0.1 (port from -Dhttp.port, default 5080).
 */
package com.veldano.host;

import java.io.File;
import java.nio.file.Files;

import javax.servlet.http.HttpServlet;

import org.apache.catalina.startup.Tomcat;
import org.red5.server.Server;
import org.red5.server.plugin.PluginRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.FileSystemXmlApplicationContext;

import com.veldano.mpegts.plugin.TSIngestPlugin;
import com.veldano.mpegts.servlet.MPEGTSIngestServlet;
import com.veldano.plugin.VeldaNoPlugin;
import com.veldano.restreamer.ipcam.feeds.model.FeedController;
import com.veldano.restreamer.ipcam.plugin.IPCamPlugin;
import com.veldano.restreamer.plugin.RestreamerPlugin;
import com.veldano.restreamer.servlet.RestreamerServlet;

public class ExampleHost {

	private static final Logger log = LoggerFactory.getLogger(ExampleHost.class);

	private FileSystemXmlApplicationContext context;

	private Tomcat tomcat;

	public static void main(String[] args) throws Exception {
		ExampleHost host = new ExampleHost();
		host.start(Integer.getInteger("http.port", 5080));
		Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
		host.tomcat.getServer().await();
	}

	public void start(int port) throws Exception {
		// no vendor update checks: nothing may reach outside this machine
		System.setProperty("net.sf.ehcache.skipUpdateCheck", "true");
		System.setProperty("org.terracotta.quartz.skipUpdateCheck", "true");
		// the application context's parent serves as the core context of org.red5 Contexts
		System.setProperty("red5.deployment.type", "example");
		context = new FileSystemXmlApplicationContext("classpath:host.xml");
		Server server = (Server) context.getBean("red5.server");
		// load the plug-in as the server loads its plug-ins
		RestreamerPlugin plugin = new RestreamerPlugin();
		plugin.setApplicationContext(context);
		plugin.setServer(server);
		plugin.doStartProPlugin(context);
		PluginRegistry.register(plugin);
		// serve the plug-ins' servlets
		tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("host").toString());
		tomcat.setHostname("127.0.0.1");
		tomcat.setPort(port);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		org.apache.catalina.Context web = tomcat.addContext("", new File(".").getAbsolutePath());
		addServlet(web, "/mpegts", new MPEGTSIngestServlet());
		addServlet(web, "/restream", new RestreamerServlet());
		addServlet(web, "/ipcam", new FeedController());
		tomcat.start();
		log.info("Serving on http://127.0.0.1:{}", port);
	}

	private static void addServlet(org.apache.catalina.Context web, String path, HttpServlet servlet) {
		Tomcat.addServlet(web, path, servlet);
		web.addServletMappingDecoded(path, path);
	}

	public void stop() {
		for (String name : new String[] { RestreamerPlugin.NAME, TSIngestPlugin.NAME, IPCamPlugin.NAME }) {
			VeldaNoPlugin plugin = (VeldaNoPlugin) PluginRegistry.getPlugin(name);
			if (plugin != null) {
				try {
					plugin.doStopProPlugin();
				} catch (Exception e) {
					log.warn("Stop failed for {}", name, e);
				}
				PluginRegistry.unregister(plugin);
			}
		}
		try {
			tomcat.stop();
			tomcat.destroy();
		} catch (Exception e) {
			log.warn("Tomcat stop failed", e);
		}
		context.close();
	}

}
