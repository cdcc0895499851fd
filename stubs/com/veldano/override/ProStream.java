/*
 * Stand-in for the media server's own broadcast stream: an org.red5 ClientBroadcastStream that also
 * knows its source type and whether it is live only, and that leaves its scope when closed.
 */
package com.veldano.override;

import org.red5.server.api.scope.IBroadcastScope;
import org.red5.server.api.scope.IScope;
import org.red5.server.stream.ClientBroadcastStream;

import com.veldano.media.SourceType;

public class ProStream extends ClientBroadcastStream {

	private SourceType sourceType;

	private boolean liveOnly;

	public void setSourceType(SourceType sourceType) {
		this.sourceType = sourceType;
	}

	public void setLiveOnly(boolean liveOnly) {
		this.liveOnly = liveOnly;
	}

	@Override
	public void close() {
		super.close();
		// the org.red5 provider service keeps a broadcast scope while its publisher still listens
		IScope scope = getScope();
		IBroadcastScope broadcastScope = scope == null ? null : scope.getBroadcastScope(getPublishedName());
		if (broadcastScope != null && broadcastScope.getClientBroadcastStream() == this) {
			scope.removeChildScope(broadcastScope);
		}
	}

}
