package com.rennetra.lddsidc.session;

import com.rennetra.lddsidc.sequence.MessagePool;
import com.rennetra.lddsidc.sequence.PooledMessage;
import com.rennetra.lddsidc.timeout.TimeoutTolerance;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.logger.LoggedException;
import com.rennetra.lddsidc.protocol.Protocol;
import com.rennetra.lddsidc.channel.MessageStream;
import com.rennetra.lddsidc.channel.AbstractNetChannel;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

import org.json.JSONObject;

// This is a generalized connection class that handles message reading, writing,
// and connection management for both server-accepted and client-initiated connections with various protocols.

public abstract class BaseConversation implements Session  {
    protected AbstractNetChannel connection;                  // Supports network transport
    protected MessageStream channel;               // The buffered message I/O stream
    protected Selector selector;                  // NIO event selector
    protected MessagePool bufferFactory;             // Allocates memory message buffers
    protected int interestOps;                    // Current interest set registered with the selector
    protected int timeoutMillis;                  // Connection timeout (milliseconds)
    protected TimeoutTolerance timeoutChecker; // Checks read timeouts with a tolerance
    protected String label;                  // Generated label for timeout detection
    protected ConnectionListener owner;           // Listener whom to notify for important results
    protected String sessionId;                    // Identifier passed when the session starts
    protected long lastReadTime;                  // Time of last read
    protected long lastWriteTime;                 // Time of last write
    protected boolean started;                     // Used to start heartbeat after login accepted
    protected Protocol protocol;                       // Read/write packets of the expected protocol
    protected boolean enabled;

    /**
     * Connection and channel start null; subclasses create them in configure, open or
     * onServerConnect.
     */
    public BaseConversation(Selector selector, MessagePool bufferFactory, ConnectionListener owner) {
    	connection = null;
    	channel = null;
    	interestOps = 0;
    	
    	timeoutMillis = 0;
    	timeoutChecker = new TimeoutTolerance();
    	sessionId = null;
    	started = false;
    	enabled = true;

    	this.selector = selector;
        this.bufferFactory = bufferFactory;
        this.owner = owner;
    }		 

    // Read complete message buffer; return a message or null; can return higher layer response message
    // ** Implement these abstract functions in derived classes
    
    protected abstract PooledMessage handleMessage(PooledMessage input);
    @Override
    abstract public boolean configure(JSONObject config);                // Apply JSON configuration

    // END derived class abstract functions
    
    // The selector calls this for a connectable key; AbstractConnectSession finishes the connect here.
    @Override
    public void onAccept(SelectionKey key) {
    }

    /**
     * Does nothing until both connection and selector exist; interestOps records the last
     * registered set so write interest can be toggled.
     */
    protected void updateInterest(int interest) throws ClosedChannelException {
        if (connection != null && selector !=null)
        {
        	connection.register(selector, interest, this);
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
    		PooledMessage  incoming = channel.readMessage();
            if (incoming == null)
                return;
            markReadTime();
            // Flips the buffer from fill to read mode before the subclass parses it.
            incoming.getBuffer().flip();
            response = handleMessage(incoming);
        } catch (Exception ex) {
            // Closes before reporting so the listener sees a closed session.
            close();
        	// The error text carries milliseconds since the last write.
        	owner.onError(new LoggedException("read error,time:" + (System.currentTimeMillis() - lastWriteTime) , ex));
        	return;
        }
         if (response != null)
         	owner.onMessage(response);
    }
    
    // Write from buffer to network
    @Override
    public void onWrite(SelectionKey key) {
         try {
        	// Write interest is cleared only once the queue is fully drained; otherwise the
        	// selector keeps calling back.
        	if (channel.flush())
        		updateInterest(interestOps & ~SelectionKey.OP_WRITE);   // No more to write; disable
        } catch (Exception ex) {
            close();
        	owner.onError(new LoggedException("write error", ex));
        }
    }
    
    // The selector calls this for a key that is no longer valid: the session is closed.
    @Override
    public void onConnect(SelectionKey key) {
        close();
    }
    
    @Override
    public void close() {
        // Marks the session inactive first so timers stop sending heartbeats even if closing
        // fails.
        started = false;
        try {
			// Owner notification and channel close happen only while the connection is open, so
			// repeated calls notify once.
			if (connection != null && connection.isOpen()) {
				owner.onDisconnect(connection.getUri(), sessionId);
				channel.close();
				LogQ.debug(new LoggedException(getClass().toString(),new Exception("convasation close")));
			}
		} catch (IOException e) {
			LogQ.error(new LoggedException("close error", e));
		}
    }
    
    // Write the message buffer into the network ---
    // first queue it, then enable write mode in NIO queue
    @Override
    public boolean sendMessage(PooledMessage msg) {
        // The message is released here because it cannot be queued (also while a connect is
        // still pending); callers must not reuse it after a false return.
        if (connection == null || !connection.isOpen() || connection.isConnectionPending()) {
            msg.release();
            return false;
        }		
        try {
            markWriteTime();
        	// Write interest is registered only when the queue reports it could not send
        	// immediately.
        	if (!channel.write(msg))
        		updateInterest(interestOps | SelectionKey.OP_WRITE);
            return true;
        } catch (Exception e) {
            close();
        	owner.onError(new LoggedException("write  error", e));
        }
        return false;
    }
    
    @Override
    public boolean stop() {
        close();
    	return true;
    }
        
    @Override
    public void onTick(long now) {
        if (connection == null  || !connection.isOpen())
            return;

        // The label is built lazily for connections that timed out before bindUri set it.
        if (label == null)
            label = getClass().toString() + " " + connection.getUri();
        // Closes and reports only when isAlive says the read gap exceeded timeout plus
        // tolerance.
        if (!timeoutChecker.isAlive(now, lastReadTime, timeoutMillis, label))  {
            logTimeout();  
            // Only close channel if truly timed out
            close();
            owner.onClose( );
        }
    }
    
    protected String getTimeoutDescription() {
		// Tolerance is shown only when nonzero.
		return timeoutChecker.getTolerantTime()!=0 ?
				label + " timeout:" + timeoutMillis + " tolerant Time:" + timeoutChecker.getTolerantTime() :
                label + " timeout:" + timeoutMillis;
    }
    
    protected void logTimeout() {    // Simple report; override for more info
        LogQ.warn(getTimeoutDescription()); 
    }
    
    /**
     * Marks the session active, which lets subclass heartbeat timers start sending.
     */
    protected void bindUri(String sessionId) {
        this.sessionId = sessionId;
        started = true;
		owner.onConnect(connection.getUri(), this.sessionId);
		 label = this.getClass().toString() + " " + connection.getUri();
   }
    
    protected void markReadTime() {
        lastReadTime = System.currentTimeMillis();
    }
    protected void markWriteTime() {
        lastWriteTime = System.currentTimeMillis();
    }

    @Override
	public String toString() {
    	StringBuffer sb = new StringBuffer(50);
    	sb.append("uri:");
        if (connection != null) 
            sb.append(connection.getUri());
        return sb.toString();
    }

}
