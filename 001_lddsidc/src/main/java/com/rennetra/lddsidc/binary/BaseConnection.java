package com.rennetra.lddsidc.binary;

import com.rennetra.lddsidc.buffer.MessagePool;
import com.rennetra.lddsidc.buffer.PooledMessage;
import com.rennetra.lddsidc.conversation.TimeoutTolerance;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.logger.LoggedException;
import com.rennetra.lddsidc.protocol.PacketCodec;
import com.rennetra.lddsidc.transport.MessageStream;
import com.rennetra.lddsidc.transport.UriChannel;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

import org.json.JSONObject;

// This is a generalized connection class that handles message reading, writing,
// and connection management for both server-accepted and client-initiated connections with various protocols.

public abstract class BaseConnection implements NetworkSession  {
    protected UriChannel transport;                  // Supports network transport
    protected MessageStream stream;               // The buffered message I/O stream
    protected Selector selector;                  // NIO event selector
    protected MessagePool bufferPool;             // Allocates memory message buffers
    protected int interestOps;                    // Current interest set registered with the selector
    protected int timeout;                        // Connection timeout
    protected TimeoutTolerance timeoutChecker; // Checks read timeouts with a tolerance
    protected String label;                  // Generated label for timeout detection
    protected SessionListener listener;           // Listener whom to notify for important results
    protected String statusText;                    // Identifier passed when the session starts
    protected long lastReadTime;                  // Time of last read
    protected long lastWriteTime;                 // Time of last write
    protected boolean active;                     // Used to start heartbeat after login accepted
    protected PacketCodec parser;                   // Read/write packets of the expected protocol
    protected boolean enabled;

    /**
     * Transport and stream start null; subclasses create them in configure, begin or
     * acceptChannel.
     */
    public BaseConnection(Selector selector, MessagePool bufferPool, SessionListener listener) {
    	transport = null;
    	stream = null;
    	interestOps = 0;
    	
    	timeout = 0;
    	timeoutChecker = new TimeoutTolerance();
    	statusText = null;
    	active = false;
    	enabled = true;

    	this.selector = selector;
        this.bufferPool = bufferPool;
        this.listener = listener;
    }		 

    // Read complete message buffer; return a message or null; can return higher layer response message
    // ** Implement these abstract functions in derived classes
    
    protected abstract PooledMessage processIncoming(PooledMessage input);
    @Override
    abstract public boolean configure(JSONObject config);                // Apply JSON configuration

    // END derived class abstract functions
    
    @Override
    public void onConnect(SelectionKey key) {
    }

    /**
     * Does nothing until both transport and selector exist; interestOps records the last
     * registered set so write interest can be toggled.
     */
    protected void setInterest(int interest) throws ClosedChannelException {
        if (transport != null && selector !=null)
        {
        	transport.register(selector, interest, this);
            interestOps = interest;
        }
    }

    // Read the input and process it
    @Override
    public void onRead(SelectionKey key) {
    	PooledMessage  response = null;
         try {
    		// A null result means no complete message is buffered yet, so the read time is not
    		// refreshed.
    		PooledMessage  incoming = stream.receive();
            if (incoming == null)
                return;
            updateReadTime();
            // Flips the buffer from fill to read mode before the subclass parses it.
            incoming.getByteBuffer().flip();
            response = processIncoming(incoming);
        } catch (Exception ex) {
            // Closes before reporting so the listener sees a closed session.
            close();
        	// The error text carries milliseconds since the last write.
        	listener.onError(new LoggedException("read error,time:" + (System.currentTimeMillis() - lastWriteTime) , ex));
        	return;
        }
         if (response != null)
         	listener.onMessage(response);
    }
    
    // Write from buffer to network
    @Override
    public void onWrite(SelectionKey key) {
         try {
        	// Write interest is cleared only once the queue is fully drained; otherwise the
        	// selector keeps calling back.
        	if (stream.drainWriteList())
        		setInterest(interestOps & ~SelectionKey.OP_WRITE);   // No more to write; disable
        } catch (Exception ex) {
            close();
        	listener.onError(new LoggedException("write error", ex));
        }
    }
    
    @Override
    public void onDisconnect(SelectionKey key) {
        close();
    }
    
    @Override
    public void close() {
        // Marks the session inactive first so timers stop sending heartbeats even if closing
        // fails.
        active = false;
        try {
			// Listener notification and stream close happen only while the transport is open, so
			// repeated calls notify once.
			if (transport != null && transport.isOpen()) {
				listener.onDisconnected(transport.getURI(), statusText);
				stream.close();
				LogQ.b(new LoggedException(getClass().toString(),new Exception("convasation close")));
			}
		} catch (IOException e) {
			LogQ.e(new LoggedException("close error", e));
		}
    }
    
    // Write the message buffer into the network ---
    // first queue it, then enable write mode in NIO queue
    @Override
    public boolean handleIncoming(PooledMessage msg) {
        // The message is released here because it cannot be queued; callers must not reuse it
        // after a false return.
        if (transport == null || !transport.isOpen()) {
            msg.release();
            return false;
        }		
        try {
            updateWriteTime();
        	// Write interest is registered only when the queue reports it could not send
        	// immediately.
        	if (!stream.queueWrite(msg))
        		setInterest(interestOps | SelectionKey.OP_WRITE);
            return true;
        } catch (Exception e) {
            close();
        	listener.onError(new LoggedException("write  error", e));
        }
        return false;
    }
    
    @Override
    public boolean end() {
        close();
    	return true;
    }
        
    @Override
    public void onTimeout(long now) {
        if (transport == null  || !transport.isOpen())
            return;

        // The label is built lazily for connections that timed out before startSession set it.
        if (label == null)
            label = getClass().toString() + " " + transport.getURI();
        // Closes and reports only when checkTimeout says the read gap exceeded timeout plus
        // tolerance.
        if (!timeoutChecker.checkTimeout(now, lastReadTime, timeout, label))  {
            reportTimeout();  
            // Only close channel if truly timed out
            close();
            listener.onClosed( );
        }
    }
    
    protected String describe() {
		// Tolerance is shown only when nonzero.
		String msg = timeoutChecker.getTolerantTime()!=0 ?
				label + " timeout:" + timeout + " tolerant Time:" + timeoutChecker.getTolerantTime() :
                label + " timeout:" + timeout;
        return  msg;
    }
    
    protected void reportTimeout() {    // Simple report; override for more info
        LogQ.warn(describe()); 
    }
    
    /**
     * Marks the session active, which lets subclass heartbeat timers start sending.
     */
    protected void startSession(String statusText) {
        this.statusText = statusText;
        active = true;
		listener.onConnected(transport.getURI(), this.statusText);
		 label = this.getClass().toString() + " " + transport.getURI();
   }
    
    protected void updateReadTime() {
        lastReadTime = System.currentTimeMillis();
    }
    protected void updateWriteTime() {
        lastWriteTime = System.currentTimeMillis();
    }

    @Override
	public String toString() {
    	StringBuffer sb = new StringBuffer(50);
    	sb.append("uri:");
        if (transport != null) 
            sb.append(transport.getURI());
        return sb.toString();
    }

}
