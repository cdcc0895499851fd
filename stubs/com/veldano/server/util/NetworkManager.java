/*
 * Stand-in for the media server's own network helper: checks the addresses and ports that ingest
 * endpoints are asked to listen on.
 */
package com.veldano.server.util;

import java.net.InetAddress;

public class NetworkManager {

	public static boolean validMulticastIPAddress(String address, int port) {
		return validIPAddress(address, port) && isMulticast(address);
	}

	public static boolean validIPAddress(String address, int port) {
		if (address == null || port < 1 || port > 65535) {
			return false;
		}
		try {
			InetAddress.getByName(address);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static boolean isMulticast(String address) {
		try {
			return InetAddress.getByName(address).isMulticastAddress();
		} catch (Exception e) {
			return false;
		}
	}

}
