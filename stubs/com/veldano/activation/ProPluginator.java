/* Stand-in for the media server's own plug-in activation interface: a plug-in that can tell its pro version. */
package com.veldano.activation;

public interface ProPluginator {

	String getProVersion();

}
