/*
 * Base for client sessions that dial out. open starts a non-blocking connect and registers for
 * OP_CONNECT while the connect is pending, or for reading at once if it completed. onAccept later
 * finishes the connect, flushes queued output, switches to reads and calls the subclass's
 * onConnected. Failures in either step close the session and report to the owner. onTick replays
 * onRead repeatCount times while the session is started.
 */
package com.rennetra.lddsidc.session;

import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.logger.LoggedException;
import com.rennetra.lddsidc.channel.MessageStream;
import com.rennetra.lddsidc.sequence.MessagePool;

import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public abstract class AbstractConnectSession extends BaseConversation
{
	protected int repeatCount = 0;
	
	public AbstractConnectSession(Selector selector, MessagePool bufferFactory, ConnectionListener owner)
	{
		super(selector, bufferFactory, owner);
	}
	
	@Override
    public void onTick(long offset)
    {
        super.onTick(offset);
        // With repeatCount 3, onRead(null) runs up to three times per tick; the check on
        // started is repeated on every pass.
        if(repeatCount>0){
        	for(int i=0;i<repeatCount;++i){
        		if (started) this.onRead(null);
        	}
        }
    }
	
	protected boolean checkCategory()
	{
		return true;
	}

	@Override
	public boolean open()
	{
		// Refuses when there is no connection or the connection is already open.
		if (this.connection == null || connection.isOpen()) return false;
		
		if (!checkCategory())
		{
			this.owner.onError(new LoggedException("checkCategory false,begin error @" + this.sessionId));
			return false;
		}
		// Resets both timestamps so timeout checks measure from this attempt rather than from an
		// earlier connection.
		markReadTime();
		markWriteTime();
		try
		{
			started = false;
			// The stream is created once and reused across reconnects; releasing its buffers drops
			// anything left from the previous connection.
			if(this.channel == null){
				this.channel = new MessageStream(bufferFactory, protocol, connection);
            }
			channel.releaseBuffers();
			connection.configureBlocking(false);
			connection.connect();
			// A non-blocking connect usually stays pending, and onAccept completes it.
			if(connection.isConnectionPending()){
				super.updateInterest(SelectionKey.OP_CONNECT);
			}else {
				channel.flush();
				super.updateInterest(SelectionKey.OP_READ);
				// An immediate connect skips onAccept, so binding happens here; a TCP one that
				// finished at once also gets its logon here, while a UDP receiver sends none.
				bindUri(null);
				if (connection.isStream())
					onConnected();
			}
			return true;
		} catch (Exception ex)
		{
			// 断开
			close();
			LogQ.error(this.connection.getUri() + " begin error.");
			this.owner.onError(new LoggedException("begin error", ex));
		}
		return false;
	}
	
	protected abstract void onConnected();

	@Override
	public void onAccept(SelectionKey key)
	{
		try
		{
			// When finishConnect returns false, nothing changes and the key stays registered for
			// OP_CONNECT.
			if (((SocketChannel) key.channel()).finishConnect())
            {
            	channel.flush();
            	super.updateInterest(SelectionKey.OP_READ);
            	onConnected();
            }
		} catch (Exception ex)
		{
			// 断开
			close();
			LogQ.error("connect " + this.connection.getUri() + " failed.");
			this.owner.onError(new LoggedException("connect " + this.connection.getUri() + " failed", ex));
		}
	}
}
