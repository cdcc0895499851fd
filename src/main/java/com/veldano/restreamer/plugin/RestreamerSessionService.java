package com.veldano.restreamer.plugin;

import com.veldano.server.ISessionService;

import org.red5.server.api.scope.IBroadcastScope;
import org.red5.server.api.scope.IScope;

/**
 * Session service of the restreamer: a stream name is taken when the scope holds a live broadcast
 * stream under it.
 */
class RestreamerSessionService implements ISessionService {

    final RestreamerPlugin plugin;

    RestreamerSessionService(RestreamerPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean isAvailable(String name, IScope scope) {
        IBroadcastScope bsc = scope.getBroadcastScope(name);
        return bsc != null && bsc.getClientBroadcastStream() != null;
    }

}
