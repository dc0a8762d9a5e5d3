/*
 * Opens a UDP endpoint from its URI. The fragment gives the local interface address, which picks
 * IPv4 or IPv6 and the outgoing multicast interface; the host and port give the peer or the group.
 * A sending channel binds to an ephemeral port and connects to host:port, taking TTL and SLEEP
 * from the query. A receiving channel binds to the port and joins the group when the host is a
 * multicast address. Reads and writes go straight to the DatagramChannel, one datagram per call,
 * and writes can be paced by SLEEP.
 */
package com.rennetra.lddsidc.channel;

import com.rennetra.lddsidc.logger.LogQ;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.MembershipKey;
import java.nio.channels.MulticastChannel;
import java.nio.channels.NetworkChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

public class UdpChannel extends AbstractNetChannel {
	
    /**
     * Null until open(); read and write throw IOException while it is null.
     */
    private DatagramChannel channel;
    /**
     * Minimum gap between sends in nanoseconds, taken from the SLEEP query value. Zero disables
     * pacing.
     */
    private int sleepNanos = 0;
    private long lastSendTime = 0;
    
    /**
     * Datagrams arrive whole, so ready starts true. The channel counts as sending until setSending
     * says otherwise.
     */
    public UdpChannel() {
    	ready = true;
    	sending = true;
    }
    
    @Override
    protected ByteChannel getChannel() {
        return channel;
    }
    protected MulticastChannel getMulticastChannel(){
        return channel;
    }    
    protected NetworkChannel getNetworkChannel(){
        return channel;
    }    
    @Override
    public boolean open() throws IOException {
    	// the URI fragment names the local interface address
    	InetAddress uriAdr = InetAddress.getByName(uri.getFragment());  
    	LogQ.debug(uriAdr.toString());
    	NetworkInterface  inf = null;
        if(uriAdr instanceof Inet4Address) {
        	LogQ.debug("network:Ipv4");
        	inf = NetworkInterface.getByInetAddress((Inet4Address)uriAdr);
        	this.channel= DatagramChannel.open(StandardProtocolFamily.INET);
        }else if(uriAdr instanceof Inet6Address) {
        	LogQ.debug("network:Ipv6");
        	inf = NetworkInterface.getByInetAddress((Inet6Address)uriAdr);
        	this.channel= DatagramChannel.open(StandardProtocolFamily.INET6);  
        }
    	
        InetAddress uriInetAdr = InetAddress.getByName(uri.getHost());
        LogQ.debug(uriInetAdr.toString());
        // Outgoing multicast leaves through the interface that owns the fragment address.
        channel.setOption(StandardSocketOptions.IP_MULTICAST_IF , inf);
        this.configureOptions();
        // Non-blocking by default so the channel can be registered with a selector. A SLEEP
        // parameter below switches it back to blocking.
        channel.configureBlocking(false);

		MembershipKey key = null;
        if(this.sending){
    		// Port 0 lets the system pick the local port.
    		channel.bind(new InetSocketAddress(0));
    		int ttl = 8;
    		String query = uri.getQuery();
    		if(query != null) {
    			// Query pairs are split on & and =. Pairs without a value are skipped and unknown
    			// keys are ignored; for example, TTL=4&SLEEP=2000000 gives ttl 4 and sleepNanos
    			// 2000000.
    			String[] qs = query.split("&");
    			for(String q:qs) {
    				String[] vs = q.split("=");
    				if(vs.length > 1) {
    					if(vs[0].equalsIgnoreCase("TTL")) {
    						ttl = Integer.parseInt(vs[1]);
    					}else if(vs[0].equalsIgnoreCase("SLEEP")) {
    						sleepNanos = Integer.parseInt(vs[1]);
    						channel.configureBlocking(true);
    					}
    				}
    			}
    		}
    		channel.setOption(StandardSocketOptions.IP_MULTICAST_TTL, ttl);
    		// Connecting fixes the destination, so write() can use channel.write without passing
    		// an address.
    		channel.connect(new InetSocketAddress(uriInetAdr , uri.getPort()));
        }else{
        	// Receivers bind the URI port on all local addresses.
        	channel.bind(new InetSocketAddress(uri.getPort()));
        	if (uriInetAdr.isMulticastAddress()) {
                // the URI user info, if present, is the multicast source address
                String host = uri.getUserInfo();
                if(host == null){
                    key = channel.join(uriInetAdr, inf);
                }else{
                	try {
                		key = channel.join(uriInetAdr, inf, InetAddress.getByName(host));
                	}catch(Exception e) {
                		throw new IOException("Source-specific multicast join failed", e);
                	}
                }
                LogQ.debug(key.toString());
            }
        }
        return true;
    }
    public int read(ByteBuffer dst) throws IOException {
        if(channel == null){
            throw new IOException("Channel is null");
        }
        // receive() stores one datagram in dst. The method returns dst.limit() whatever arrived;
        // the number of bytes received shows in dst.position().
        channel.receive(dst);
        return dst.limit();
    }
    public int write(ByteBuffer buffer) throws IOException {
        if(channel == null){
            throw new IOException("Channel is null");
        }        	
    	// Buffers of 65536 bytes or more are not sent. A warning is logged and position is moved
    	// to limit, so the caller sees the buffer as consumed.
    	if(buffer.limit() >= 65536) {
        	LogQ.warn("DatagramChannel can send buf too larger" + buffer.limit());
        	buffer.position(buffer.limit());
        	return buffer.limit();
        }else if(this.sleepNanos == 0) {
        	return channel.write(buffer);
        }else {
        	// sleepNanos is split into whole milliseconds and leftover nanoseconds. With
        	// SLEEP=1500000, the channel sleeps 1 ms plus 500000 ns whenever the previous send was
        	// less than 2 ms ago.
        	if((System.currentTimeMillis() - this.lastSendTime) < (this.sleepNanos / 1000000 + 1)) {
        		try {
					Thread.sleep(this.sleepNanos / 1000000, this.sleepNanos % 1000000 );
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}        		
        	}
        	int cont = channel.write(buffer);
        	// The timestamp is taken after the write, so the gap is measured from the end of the
        	// previous send.
        	this.lastSendTime = System.currentTimeMillis();
        	return cont;
        } 
    }
    public boolean isConnected() {
    	return channel != null && channel.isConnected();
    }
    @Override
    public SelectionKey register(Selector sel, int ops, Object att) throws ClosedChannelException {
        return channel.register(sel, ops, att);
    }

    private void configureOptions() throws IOException {
        if (channel == null)
            return;
        // SO_REUSEADDR is set before binding so that more than one socket can bind the same port.
        channel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
        if(this.sending){
            // 32 << 20 is 32 MiB. It is requested for the send buffer of a sender or the receive
            // buffer of a receiver.
            channel.setOption(StandardSocketOptions.SO_SNDBUF, 32 << 20);
        }else{
            channel.setOption(StandardSocketOptions.SO_RCVBUF, 32 << 20);    	
        }
    }
}
