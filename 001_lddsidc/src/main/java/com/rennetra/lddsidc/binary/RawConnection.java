/*
 * Socket connection that frames input with a PlainCodec; processIncoming hands each decoded buffer
 * back to the pool and returns null, so nothing is forwarded. configure needs only the "uri" key
 * and fails when no channel can be created for it.
 */
package com.rennetra.lddsidc.binary;

import com.rennetra.lddsidc.buffer.MessagePool;
import com.rennetra.lddsidc.buffer.PooledMessage;
import com.rennetra.lddsidc.protocol.PlainCodec;
import com.rennetra.lddsidc.transport.ChannelFactory;

import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import org.json.JSONObject;

// Socket connection that discards all incoming messages

public class RawConnection extends SocketConnection {
    private PlainCodec rawCodec;
	
    public RawConnection(Selector selector, MessagePool bufferPool, SessionListener listener, SocketChannel channel) {
    	super(selector, bufferPool, listener, channel);
    	rawCodec = new PlainCodec();
        parser = rawCodec;
    }
    
    @Override
    protected PooledMessage  processIncoming(PooledMessage  msg) {
    	msg.release();
    	return null;
    }
    
    @Override
    public boolean configure(JSONObject config) {
        // An existing transport is kept, so a second configure call does not replace the channel.
        if (transport == null)
            transport = ChannelFactory.create(config.getString("uri"));
        if (transport == null) 
            return false;
        return true;
    }
}
