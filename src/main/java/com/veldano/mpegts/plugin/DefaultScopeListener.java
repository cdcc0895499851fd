/*
 * Keeps the plugin's shared default application scope in step with the server. When an application
 * scope named like the configured scope is created, it becomes TSIngestPlugin.defaultScope, and
 * when such a scope is removed, that field is cleared.
 */
package com.veldano.mpegts.plugin;

import org.red5.server.api.listeners.IScopeListener;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.scope.ScopeType;

class DefaultScopeListener implements IScopeListener {

	final String scopeName;

	final TSIngestPlugin plugin;

	DefaultScopeListener(TSIngestPlugin plugin, String scopeName) {
		this.plugin = plugin;
		this.scopeName = scopeName;
	}

	@Override
	public void notifyScopeCreated(IScope scope) {
		TSIngestPlugin.logger.debug("notifyScopeCreated {}", scope);
		if (scope.getType() == ScopeType.APPLICATION) {
			if (scopeName.equals(scope.getName())) {
				TSIngestPlugin.logger.debug("Default app scope created");
				// re-assign the default app scope
				TSIngestPlugin.defaultScope = scope;
			}
		}
	}

	@Override
	public void notifyScopeRemoved(IScope scope) {
		// Scopes of other types, and application scopes with other names, are ignored, so removing
		// them leaves the default scope untouched.
		if (scope.getType() == ScopeType.APPLICATION) {
			if (scopeName.equals(scope.getName())) {
				TSIngestPlugin.logger.debug("Default app scope removed");
				// remove the default app scope
				TSIngestPlugin.defaultScope = null;
			}
		}
	}

}
