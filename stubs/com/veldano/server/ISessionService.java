/*
 * Stand-in for the media server's own session service interface: tells whether a stream name is
 * already taken in a scope.
 */
package com.veldano.server;

import org.red5.server.api.scope.IScope;

public interface ISessionService {

	boolean isAvailable(String name, IScope scope);

}
