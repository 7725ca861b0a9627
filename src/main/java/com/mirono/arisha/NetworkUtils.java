/*
 * Reports whether any non-loopback interface is up. getNetworkInterfaces may return null, which
 * the loop guard covers, and a SocketException also counts as no network, so the method returns
 * false.
 */
package com.mirono.arisha;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkUtils
{
	private NetworkUtils()
	{
	}

	/**
	 * @return true when a network interface other than loopback is up
	 */
	static boolean isAvailable()
	{
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback())
					return true;
			}
		} catch (SocketException e) {
			// no interfaces to look at
		}
		return false;
	}
}
