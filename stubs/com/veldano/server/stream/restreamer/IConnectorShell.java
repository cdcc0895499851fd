/*
 * Stand-in for the media server's own interface of the connection a restreamed stream publishes
 * through.
 */
package com.veldano.server.stream.restreamer;

import org.red5.server.api.IConnection;

public interface IConnectorShell extends IConnection {

}
