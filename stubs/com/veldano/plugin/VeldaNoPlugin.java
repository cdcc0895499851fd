/*
 * Stand-in for the media server's own plug-in base class, which can't be had. It keeps what the
 * plug-ins call: the validation string, the ready flag, start and stop hooks, the manifest lookup and
 * an executor of its own for long-running tasks.
 */
package com.veldano.plugin;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;

import org.red5.server.Server;
import org.red5.server.plugin.Red5Plugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public abstract class VeldaNoPlugin extends Red5Plugin {

	private static final Logger log = LoggerFactory.getLogger(VeldaNoPlugin.class);

	private static volatile boolean ready;

	protected String valid;

	// unbounded: each live ingest and each TS writer loop holds one thread for its lifetime
	private final ExecutorService executor = Executors.newCachedThreadPool();

	private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

	/**
	 * True once the host has handed a plug-in its running server.
	 */
	public static boolean isReady() {
		return ready;
	}

	@Override
	public void setServer(Server server) {
		super.setServer(server);
		ready = server != null;
	}

	@Override
	public void doStart() {
		log.debug("doStart {}", getName());
	}

	public void doStartProPlugin(FileSystemXmlApplicationContext context) throws IOException {
		doStart();
	}

	public void doStopProPlugin() throws Exception {
		scheduler.shutdownNow();
		executor.shutdownNow();
		doStop();
	}

	public abstract void activateCluster();

	/**
	 * Reads a main attribute from the manifest of the jar holding this plug-in class.
	 */
	public String getManifestValue(String key) {
		try {
			URL location = getClass().getProtectionDomain().getCodeSource().getLocation();
			try (JarFile jar = new JarFile(location.getPath())) {
				return jar.getManifest().getMainAttributes().getValue(key);
			}
		} catch (Exception e) {
			log.debug("No manifest value for {}", key);
			return null;
		}
	}

	public Future<?> submitTask(Runnable task) {
		return executor.submit(task);
	}

	public ScheduledFuture<?> scheduleTask(Runnable task, long delayMS, long periodMS) {
		return scheduler.scheduleAtFixedRate(task, delayMS, periodMS, TimeUnit.MILLISECONDS);
	}

	public int getThreadQueueSize() {
		return ((ThreadPoolExecutor) executor).getActiveCount();
	}

}
