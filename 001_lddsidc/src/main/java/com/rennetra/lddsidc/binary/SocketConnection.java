/*
 * Base for connections carried on a TCP socket, covering both directions: acceptChannel adopts a
 * channel a server has already accepted, while begin opens the configured transport outward. Both
 * stamp the read and write times, reuse or create one MessageStream over the subclass's parser and
 * transport, and on any setup failure close and pass a LoggedException to the listener. The shown
 * subclasses set parser in their constructors, ahead of both paths.
 */
package com.rennetra.lddsidc.binary;

import com.rennetra.lddsidc.buffer.MessagePool;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.logger.LoggedException;
import com.rennetra.lddsidc.ratelimit.PerSecondLimiter;
import com.rennetra.lddsidc.transport.MessageStream;
import com.rennetra.lddsidc.transport.TcpChannel;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public abstract class SocketConnection extends BaseConnection {
    protected PerSecondLimiter messageParser;
    
    public SocketConnection(Selector selector, MessagePool bufferPool, SessionListener listener, SocketChannel channel) {
        super(selector, bufferPool, listener);
        // A separate PerSecondLimiter is created for each connection.
        messageParser = new PerSecondLimiter();
    }

    // For accepting connections
    public void acceptChannel(SocketChannel channel) {
    	transport = new TcpChannel(channel);
        try {
			// The URI is built from the peer's remote address; a failure here is ignored, which
			// leaves the URI unset and skips the connect log line.
			transport.setURI(new URI("tcp:/"+channel.getRemoteAddress()));
			LogQ.info(getClass().toString() +" "+  transport.getURI()  + " is connected");
		} catch (URISyntaxException | IOException e1) {
		}
        // Stamping both times now keeps timeout checks from counting idle time from before the
        // accept.
        updateReadTime(); 
        updateWriteTime(); 
		try {
			active = false;			// Prevent heartbeat timer until login received
			if (stream == null)
				stream = new MessageStream(bufferPool, parser, transport);
            stream.resume();
            transport.setSendMode(true);	// Stay in write mode to allow queuing writes before opening
            // Read interest is registered before queued writes are drained.
            super.setInterest(SelectionKey.OP_READ);
            stream.drainWriteList();
        }
        catch (Exception ex) {
            close();
        	listener.onError(new LoggedException("onServerConnect error", ex));
        }
    }

    @Override
    public boolean begin() {
        // Returns false with no side effects when there is no transport or it is already open.
        if (transport == null  || transport.isOpen())
            return false;

        updateReadTime(); 
        updateWriteTime(); 
    	
        try {
			active = false;			// Prevent heartbeat timer until login received
			if (stream == null)
				stream = new MessageStream(bufferPool, parser, transport);
            stream.resume();
            transport.setSendMode(true);	// Stay in write mode to allow queuing writes before opening
            transport.open();
            stream.drainWriteList();
            // timeout is zeroed after a successful open, and the session starts with no sender id.
            timeout = 0;
            startSession((String)null);
        }
        catch (Exception ex) {
            close();
        	listener.onError(new LoggedException("begin error", ex));
            return false;
        }
        return true;
    }
    
    @Override
    protected void reportTimeout() {
        // A timeout is reported only by logging describe().
        LogQ.info(describe()); 
    }
}
