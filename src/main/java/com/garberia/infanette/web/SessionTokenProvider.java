/*
 * Walks the network interfaces in the order the system lists them and returns the first
 * non-loopback IPv4 address as text. When none is found it returns the IPv4 loopback address.
 */
package com.garberia.infanette.web;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * The client's token, sent as the "ip" field of the SMS-code requests: this device's own IPv4
 * address (no network call).
 */
public class SessionTokenProvider {

	public static String getToken(Context context) throws Exception {
		Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
		while (nis != null && nis.hasMoreElements()) {
			Enumeration<InetAddress> addrs = nis.nextElement().getInetAddresses();
			while (addrs.hasMoreElements()) {
				InetAddress addr = addrs.nextElement();
				// IPv6 addresses are skipped even when they are the only ones.
				if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
					return addr.getHostAddress();
				}
			}
		}
		return "127.0.0.1";
	}
}
