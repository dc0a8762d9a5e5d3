/*
 * TCP endpoint that either wraps an existing SocketChannel or opens a non-blocking one to the URI
 * host and port. It can be bound to the local address given in the URI fragment. It leaves ready
 * false and reports isStream true, so MessageStream reads it header first and then body.
 */
package com.rennetra.lddsidc.channel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.ByteChannel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NetworkChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public class TcpChannel extends AbstractNetChannel {
    private SocketChannel socket;
    
    public TcpChannel() {
    	
    }
    /**
     * Wraps a channel that already exists; calling open() would replace it.
     */
    public TcpChannel(SocketChannel socketChannel) {
    	socket = socketChannel;
    }
    protected ByteChannel getChannel(){
        return socket;
    }
    protected NetworkChannel getNetworkChannel(){
        return socket;
    }
    @Override
    public boolean open() throws IOException {
        socket = SocketChannel.open();
        // Because the socket is non-blocking, connect may return before the connection is
        // established.
        socket.configureBlocking(false);
        this.configureOptions();
        // the URI fragment, if present, is the local address to bind to
        if (this.uri.getFragment() != null) {
            // Port 0 lets the system choose the local port on that address.
            socket.bind(new InetSocketAddress(this.uri.getFragment(), 0));
        }
        if (this.uri.getHost() != null && this.uri.getPort() > 0) {
            socket.connect(new InetSocketAddress(this.uri.getHost(), this.uri.getPort()));
            // Returns true once the connect has been issued, whether or not it has finished.
            // Returns false when the URI lacks a host or a positive port.
            return true;
        }
        return false;
    }

	@Override
	public SelectionKey register(Selector sel, int ops, Object att) throws ClosedChannelException {
        return socket.register(sel, ops, att);
	}
	
    private void configureOptions() throws IOException {
        if (socket == null)
            return;
        // Keepalive and TCP_NODELAY are set on every socket. The 32 MiB buffer goes to the send or
        // receive side, depending on sending.
        socket.setOption(StandardSocketOptions.SO_KEEPALIVE, true)
                .setOption(StandardSocketOptions.TCP_NODELAY, true);
        if(this.sending){
            socket.setOption(StandardSocketOptions.SO_SNDBUF, 32 << 20);
        }else{
            socket.setOption(StandardSocketOptions.SO_RCVBUF, 32 << 20);    	
        }
    }
    public boolean isStream() {
    	return true;
    }
    public boolean isConnectionPending() {
    	return socket != null && socket.isConnectionPending();
    }
    public boolean isConnected() {
    	return socket != null && socket.isConnected();
    }
    
}
