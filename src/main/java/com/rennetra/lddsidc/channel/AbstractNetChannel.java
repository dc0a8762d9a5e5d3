/*
 * Base for the TCP, UDP and file endpoints. It forwards the ByteChannel, NetworkChannel and
 * MulticastChannel calls to whatever channel the subclass returns from its getters, so callers can
 * treat every endpoint alike. A subclass creates its real channel in open(), and until then the
 * getters return null. Each forwarding method turns that null into an exception, a false or a
 * null, as noted below. The uri, sending and ready fields are set before open() and steer how
 * subclasses open and how MessageStream frames reads.
 */
package com.rennetra.lddsidc.channel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.MembershipKey;
import java.nio.channels.MulticastChannel;
import java.nio.channels.NetworkChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Set;

public abstract class AbstractNetChannel implements ByteChannel,MulticastChannel {
    /**
     * Endpoint address. Subclasses read its host, port, fragment, query and user info in open(),
     * so it must be set before that call.
     */
    protected URI uri;
    /**
     * True for an outgoing endpoint. Subclasses use it to choose send or receive buffer sizing,
     * and the UDP and file channels also use it to choose how they bind or whether to truncate.
     */
    protected boolean sending;
    /**
     * When true, MessageStream expects each read to return one whole message. When false, it reads
     * the header first and then the body, over as many calls as needed.
     */
    protected boolean ready = false;
    
    /**
     * Returns the subclass's underlying channel, or null before open(). Every byte-level method
     * here goes through it.
     */
    protected abstract ByteChannel getChannel();
    /**
     * Defaults to null, which makes the option and address methods below behave as unsupported.
     */
    protected NetworkChannel getNetworkChannel(){return null;}    
    protected MulticastChannel getMulticastChannel(){return null;};
    
	public void setUri(URI uri) {
		this.uri = uri;
	}    
	public URI getUri() {
		return uri;
	}
	public void setSending(boolean sending) {
		this.sending = sending;
	}
    public boolean getReady(){return ready;}
    public void markReady() {
    	ready = true;
    }
    /**
     * Subclasses return a key for selector-driven I/O. A subclass without a selectable channel may
     * return null, as FileOutChannel does.
     */
    public abstract SelectionKey register(Selector sel, int ops, Object att) throws ClosedChannelException;
    public abstract boolean open() throws IOException;
    /**
     * Kept for the session callers: open() already makes the TCP and UDP channels non-blocking.
     */
    public void configureBlocking(boolean block) {
    }
    /**
     * Opens the endpoint as the receiving side of a client link (a UDP one then joins its group
     * instead of sending to it). A TCP connect may still be pending on return.
     */
    public boolean connect() throws IOException {
    	setSending(false);
    	return open();
    }
    /**
     * True only while a TCP connect has been started and not finished; see TcpChannel.
     */
    public boolean isConnectionPending() {
    	return false;
    }
    public boolean isConnected() {
    	return isOpen();
    }
    /**
     * Throws rather than returning -1 when no channel exists yet, so a read before open() is not
     * mistaken for end of stream.
     */
    public int read(ByteBuffer dst) throws IOException {
        ByteChannel channel  = getChannel();
        if(channel == null){
            throw new IOException("Channel is null");
        }
        return channel.read(dst);
    }
    @Override
    public int write(ByteBuffer buffer) throws IOException {
        ByteChannel channel  = getChannel();
        if(channel == null){
            throw new IOException("Channel is null");
        }
        return channel.write(buffer);
    }
    @Override
    public boolean isOpen() {
        ByteChannel channel  = getChannel();
        if(channel == null){
            return false;
        }
        return channel.isOpen();            
    }
    @Override
    public void close() throws IOException {
        ByteChannel channel  = getChannel();
        if(channel == null){
            return;
        }
        if(channel.isOpen()){
            channel.close();  
        }
    }
    @Override
    public NetworkChannel bind(SocketAddress local) throws IOException {
        NetworkChannel channel = getNetworkChannel();
        if(channel == null){
            return null;
        }
        return channel.bind(local);
    }
    @Override
    public SocketAddress getLocalAddress() throws IOException {
        NetworkChannel channel = getNetworkChannel();
        if(channel == null){
            throw new IOException("Not Support NetworkChannel Interface");
        }
        return channel.getLocalAddress();
    }
    @Override
    public <T> T getOption(SocketOption<T> name) throws IOException {
        NetworkChannel channel = getNetworkChannel();
        if(channel == null){
            throw new IOException("Not Support NetworkChannel Interface");
        }
        return channel.getOption(name);
    }
    @Override
    public <T> NetworkChannel setOption(SocketOption<T> name, T value) throws IOException {
        NetworkChannel channel = getNetworkChannel();
        if(channel == null){
            return null;
        }
        return channel.setOption(name, value);
    }
    @Override
    public Set supportedOptions() {
        NetworkChannel channel = getNetworkChannel();
        if(channel == null){
            return null;
        }
        return channel.supportedOptions();
    }
    @Override
    public MembershipKey join(InetAddress group, NetworkInterface inf) throws IOException {
        MulticastChannel channel = getMulticastChannel();
        if(channel == null){
            return null;
        }       
        return channel.join(group, inf);
    }
    /**
     * Source-specific join. Like the two-argument form, it returns null when the subclass supplies
     * no MulticastChannel.
     */
    public MembershipKey join(InetAddress group, NetworkInterface inf, InetAddress source) throws IOException {
        MulticastChannel channel = getMulticastChannel();
        if(channel == null){
            return null;
        }       
        return channel.join(group, inf, source);
    }
    
    /**
     * Reports whether the endpoint is a byte stream. It is false here and overridden by
     * TcpChannel.
     */
    public boolean isStream() {
    	return false;
    }
}
