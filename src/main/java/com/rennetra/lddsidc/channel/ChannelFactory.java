/*
 * Turns a URI string into a channel that is not yet open. parseUri checks the string according to
 * its scheme, and createChannel picks TcpChannel, UdpChannel or FileOutChannel by scheme and
 * attaches the URI. Any parse failure or unknown scheme gives null rather than an exception, so
 * callers must check the result.
 */
package com.rennetra.lddsidc.channel;

import com.rennetra.lddsidc.utils.FileUtils;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

public class ChannelFactory {
	public static AbstractNetChannel createChannel(String uriString) {
		URI uri = null;
		try {
			// Exceptions, such as an unresolvable host or a string with no colon, become null.
			uri = ChannelFactory.parseUri(uriString);
		}catch(Exception e) {
			uri = null;
		}
		if(uri == null) {
			return null;
		}
		AbstractNetChannel client = null;
        String schema = uri.getScheme();
        // HTTP is handled as plain TCP, and scheme names are compared case-insensitively.
        if (schema.equalsIgnoreCase("TCP") || schema.equalsIgnoreCase("HTTP")) {
            client = new TcpChannel();
        } else if (schema.equalsIgnoreCase("UDP")) {
            client = new UdpChannel();
        } else if (schema.equalsIgnoreCase("FILE")) {
            client = new FileOutChannel();
        }
        if(client != null){
        	client.setUri(uri);
        }
		return client;
	}
	
    public static URI parseUri(String uri) throws URISyntaxException, UnknownHostException {  
    	if(uri == null) {
    		return null;
    	}else if( "FILE".equalsIgnoreCase(uri.substring(0, uri.indexOf(":")))) {
    		uri = FileUtils.formatDatePattern(uri, 0);
    	}
		URI u = new URI(uri);
        String schema = u.getScheme();
        
        if (schema.equalsIgnoreCase("TCP") || schema.equalsIgnoreCase("HTTP")) {
            if (u.getPort()<=0)
                return null;
            if (u.getHost() == null){
                return null;
            }
            // The lookup result is discarded; the call only makes an unresolvable host throw
            // UnknownHostException.
            InetAddress.getByName(u.getHost());
           if (u.getFragment() != null) {
        	   InetAddress.getByName(u.getFragment());
            }
        } else if (schema.equalsIgnoreCase("UDP")) {
            if (u.getPort()<=0)
                return null;
            if (u.getHost() == null){
                return null;
            }
            InetAddress.getByName(u.getHost());
            // UDP needs the fragment because UdpChannel.open takes the local interface address
            // from it.
            if (u.getFragment() == null) {
                return null;
            }
            InetAddress.getByName(u.getFragment());
        } else if (schema.equalsIgnoreCase("FILE")) {
            // file URIs need no further checks
        } else{
            return null;
        }
        return u;
    }
}
