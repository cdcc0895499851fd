/*
 * Checks that a host started with no TS-Ingest properties brings up the restreamer, TS-Ingest and
 * IP camera plugins. It also checks that TS-Ingest takes /live as its default scope, drops and
 * retakes it as the server reports that scope removed and created, and leaves no scope listener
 * once the host stops.
 */
package com.veldano.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.red5.server.Server;
import org.red5.server.api.scope.IScope;
import org.red5.server.plugin.PluginRegistry;

import com.veldano.mpegts.plugin.TSIngestPlugin;
import com.veldano.restreamer.ipcam.plugin.IPCamPlugin;
import com.veldano.restreamer.plugin.RestreamerPlugin;

/**
 * The host loads RestreamerPlugin from the jar, which starts and registers its children;
 * TS-Ingest follows its default app scope until it is stopped.
 */
public class HostIT {

	@Test
	public void startsChildrenAndFollowsTheDefaultScopeUntilStopped() throws Exception {
		HostFixture.start(null);
		assertNotNull(PluginRegistry.getPlugin(RestreamerPlugin.NAME));
		TSIngestPlugin tsIngest = (TSIngestPlugin) PluginRegistry.getPlugin(TSIngestPlugin.NAME);
		assertNotNull(tsIngest);
		assertNotNull(PluginRegistry.getPlugin(IPCamPlugin.NAME));
		assertNotNull(TSIngestPlugin.getTransport());
		IScope live = HostFixture.live();
		assertSame(live, TSIngestPlugin.getDefaultScope());
		assertEquals("/live", TSIngestPlugin.getDefaultScope().getContextPath());
		// No endpoint exists yet, so the list answer holds an empty endpoints object.
		assertEquals("{\"message\":\"Endpoints\",\"endpoints\":{}}", HostFixture.get("/mpegts?action=list"));

		Server server = tsIngest.getServer();
		// Only the server's listeners are told; the scope itself stays, so the same instance comes
		// back as default.
		server.notifyScopeRemoved(live);
		HostFixture.await("default scope removed", 5000, () -> TSIngestPlugin.getDefaultScope() == null);
		server.notifyScopeCreated(live);
		HostFixture.await("default scope created", 5000, () -> TSIngestPlugin.getDefaultScope() == live);

		assertEquals(1, server.scopeListeners.size());
		HostFixture.stop();
		assertTrue("the stopped plugin no longer follows the scope", server.scopeListeners.isEmpty());
	}

}
