/*
 * Stand-in for the media server's own scope helper: resolves "/live", "live" or "live/room" from a
 * scope, answering null, never an exception, when the path does not resolve.
 */
package com.veldano.util;

import org.red5.server.api.scope.IScope;

public class ScopeUtil {

	public static IScope resolveScope(IScope from, String path) {
		if (from == null || path == null) {
			return null;
		}
		IScope scope = from;
		try {
			for (String name : path.split("/")) {
				if (!name.isEmpty()) {
					scope = scope.getScope(name);
					if (scope == null) {
						return null;
					}
				}
			}
			return scope;
		} catch (Exception e) {
			return null;
		}
	}

}
