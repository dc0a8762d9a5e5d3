package com.rennetra.lddsidc.transport;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

/**
 * Maps a URI scheme to a channel type. Returns null for an unknown scheme, invalid input or a host
 * that does not resolve.
 */
public class ChannelFactory {

	public static UriChannel create(String sURI) {
		UriChannel ch = null;
		URI uri;
		try {
			uri = parseUri(sURI);
		} catch (Exception e) {
			uri = null;
		}
		if (uri == null) {
			return null;
		}
		String scheme = uri.getScheme();
		// The scheme can be null for a relative URI, but parseUri would already have thrown,
		// giving null, before this line runs.
		if (scheme.equalsIgnoreCase("TCP") || scheme.equalsIgnoreCase("HTTP")) {
			ch = new TcpChannel();
		} else if (scheme.equalsIgnoreCase("UDP")) {
			ch = new UdpChannel();
		} else if (scheme.equalsIgnoreCase("FILE")) {
			ch = new FileChannelStream();
		}
		if (ch != null) {
			ch.setURI(uri);
		}
		return ch;
	}

	/**
	 * Checks the URI for its scheme before any channel is made. TCP and UDP need a host and a
	 * positive port. UDP also needs an interface address in the fragment, and all hosts must
	 * resolve.
	 */
	public static URI parseUri (String s) 
		throws URISyntaxException, UnknownHostException {
		if (s == null) return null;
		URI uri = new URI(s);
		// A relative URI has no scheme, so the next line throws NullPointerException. create()
		// catches it and returns null.
		String scheme = uri.getScheme();
		if (scheme.equalsIgnoreCase("TCP") || scheme.equalsIgnoreCase("HTTP")) {
			if (uri.getPort() <= 0) return null;
			if (uri.getHost() == null) return null;
			InetAddress.getByName(uri.getHost());//throws an UnknownHostException if no IP address for the host could be found
			if (uri.getFragment()!= null) {
				InetAddress.getByName(uri.getFragment());//throws an UnknownHostException if no IP address for the host could be found
			}
		} else if (scheme.equalsIgnoreCase("UDP")) {
			if (uri.getPort() <= 0) return null;
			if (uri.getHost() == null) return null;
			InetAddress.getByName(uri.getHost());//throws an UnknownHostException if no IP address for the host could be found
			if (uri.getFragment()== null) return null;
			InetAddress.getByName(uri.getFragment());//throws an UnknownHostException if no IP address for the host could be found
		} else if (scheme.equalsIgnoreCase("FILE")) {
			
		} else {
			return null;
		}
		return uri;
	}

}
