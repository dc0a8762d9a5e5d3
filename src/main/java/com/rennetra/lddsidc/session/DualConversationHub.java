/*
 * Merges messages from several child connection sessions into one ordered stream per category for
 * a single listener. Each child is built in configure with this hub as its ConnectionListener.
 * onMessage parses the frame header and drops stale or duplicate sequences. It passes the next
 * expected sequence straight on and parks later ones in a per-category sorted map until the gap
 * fills or the map outgrows maxQueue. onTick drives the children and closes through the listener
 * only when no child has delivered anything within the timeout; configure must run first because
 * it builds timeoutChecker.
 */
package com.rennetra.lddsidc.session;

import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.logger.LoggedException;
import com.rennetra.lddsidc.protocol.FrameHeader;
import com.rennetra.lddsidc.sequence.MessagePool;
import com.rennetra.lddsidc.sequence.PooledMessage;
import com.rennetra.lddsidc.timeout.TimeoutTolerance;
import com.rennetra.lddsidc.utils.BufferReads;
import com.rennetra.lddsidc.utils.CategoryMasks;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.net.URI;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * 双URI传输时的内部管理
 * 
 * 最大队列长度保护
 * 
 * 心跳保护： 必须两个都闲死才认为是闲死
 */


public class DualConversationHub implements Session, ConnectionListener 
{
	/**
	 * Overridden by "max_queue" in configure; a pending map larger than this forces delivery past
	 * gaps.
	 */
	private int maxQueue = 10;

	private List conversations = new ArrayList();
	private Selector selector;
	private MessagePool session;
	private ConnectionListener listener;
	
	/**
	 * One map per category slot, keyed by sequence, holding messages that arrived ahead of a gap.
	 */
	private TreeMap[] pendingByCategory =  new TreeMap[64 * CategoryMasks.wordCount];
	
	/**
	 * Last delivered sequence per slot; clearPending sets -1, meaning the next message of any
	 * sequence is accepted.
	 */
	private int[] lastSeqByCategory = new int[64 * CategoryMasks.wordCount];
	
	/**
	 * Time of the last message from any child; 0 marks the hub as not started, which open and
	 * stop test.
	 */
	private long lastActivity = 0;
	
	private int timeout = 0;
	
	private TimeoutTolerance timeoutChecker;
	
	private FrameHeader header = new FrameHeader();
	
	public DualConversationHub(Selector selector, MessagePool session, ConnectionListener listener)
	{
		this.selector = selector;
		this.session = session;
		this.listener = listener;
		
		for(int i = 0; i <  pendingByCategory.length; i++)
			this.pendingByCategory[i] = new TreeMap();
	}
	
	private void clearPending()
	{
		for(int i = 0; i <  lastSeqByCategory.length; i++)
		{
			TreeMap tm = pendingByCategory[i];
			// Queued messages are released back to the pool before the map is emptied.
			for(PooledMessage msg: (Collection<PooledMessage>) tm.values() )
			{
				if(msg != null)
					msg.release();
			}
			tm.clear();
			
			lastSeqByCategory[i] = -1 ;
		}
	}
	
	protected void enqueue(PooledMessage msg)
	{
		// matchesHeader fills the shared header used below; frames that fail it are released and
		// dropped.
		if(!BufferReads.matchesHeader(msg, header))
		{
			msg.release();
			return;
		}
		
		int seq = header.getSequence();
		
		// Header categories start at 1, so category 1 uses slot 0 and category 0 becomes -1,
		// rejected below.
		int cat = header.getCategory()-1;
		
		if(cat >=  lastSeqByCategory.length || cat < 0) {
			msg.release();
			LogQ.warn(getClass().getName() + "receive error message because category is " + cat);
			
			return;
		}
		
		int lastSeq = lastSeqByCategory[cat];
		
		// A copy already delivered through another conversation ends here: if both send seq 7, the
		// second copy finds lastSeq 7 and is released.
		if(seq <= lastSeq) { // discard
			msg.release();
			return ;
		}
		
		// The first message after a reset sets the baseline, whatever its sequence.
		if(lastSeq < 0){
			lastSeqByCategory[cat] = seq;
			listener.onMessage(msg);
		}				
		else if( seq  ==  lastSeq+ 1)
		{
			listener.onMessage(msg);
			lastSeqByCategory[cat] = seq;
			// Drains messages that are now contiguous: with lastSeq 4 and pending {6, 7}, arriving
			// seq 5 delivers 5, 6, 7 and leaves lastSeq at 7.
			deliverPending(cat, false);
		}
		else 
		{
			TreeMap tm = pendingByCategory[cat];
			if(! tm.containsKey(seq))
			{	
				tm.put(seq, msg);
				
				// With maxQueue 10, the eleventh queued message forces the whole map out, skipping
				// gaps.
				if(tm.size() > maxQueue)
				{
					deliverPending(cat, true);
				}
			}
			else
				msg.release();
		}
	}

	// delivers queued messages in sequence order; with force, gaps are skipped and logged
	private void deliverPending(int cat, boolean force) 
	{
		TreeMap tm = pendingByCategory[cat];
		
		Iterator iter = tm.entrySet().iterator();
		
		while(iter.hasNext()) 
		{
			Map.Entry en = (Map.Entry)iter.next();
			
			int eSeq = (Integer)en.getKey();
		
			if(eSeq != lastSeqByCategory[cat] + 1 && !force)
				break;
			
			if(eSeq != lastSeqByCategory[cat] + 1)
				LogQ.warn("sub  category " + cat + " lost message from " + lastSeqByCategory[cat] + " to " + eSeq);
			
			lastSeqByCategory[cat] = eSeq;
			
			// The listener takes the message; it leaves the map without being released here.
			listener.onMessage(((PooledMessage)en.getValue()));
			
			iter.remove();	
		}		
	}
	
	
	@Override
	public boolean configure(JSONObject params) 
	{
		this.maxQueue = params.optInt("max_queue", 10);
		
		AbstractConnectSession ac = (AbstractConnectSession) SessionFactory.create(params.optString("conversation", "LDDS"), // LDDS by default
		        false, selector, session, this, null);

		if (!ac.configure(params))
		{
			return false;
		}
		
		// Timing settings come only from the first conversation's "params" object. If the derived
		// timeout is 0, it falls back to secondsToMillis(12).
		if(conversations.isEmpty())
		{
			int heartbeatInt = TimeUtils.secondsToMillis(params.getJSONObject("params").optInt("heartbeatInt", 6));
			this.timeout = TimeUtils.secondsToMillis(params.getJSONObject("params").optInt("timeout", heartbeatInt *2 /  1000));
		
			if(this.timeout == 0)
				this.timeout = TimeUtils.secondsToMillis(12);
				
			timeoutChecker   = 
				new TimeoutTolerance(TimeUtils.secondsToMillis(params.getJSONObject("params").optInt("tolerantTime", 0)));
		}
		
		conversations.add(ac);
		
		return true;
	}
	

	@Override
	public void onTick(long now) 
	{
		for(AbstractConnectSession ac: (List<AbstractConnectSession>) conversations)
		{
			ac.onTick(now);
		}
		
		// lastActivity is refreshed by any child, so one silent conversation does not close the
		// hub. A child's own timeout reaches onClose below, which only logs.
		if(!timeoutChecker.isAlive(now, lastActivity, timeout, this.getClass().toString())) 
		{
			LogQ.info(this.getClass() + " timeout, last receive: " + TimeUtils.formatTime(TimeUtils.millisOfDay(lastActivity))
					+ " now: " + TimeUtils.formatTime(TimeUtils.millisOfDay(now)));
			listener.onClose();
		}
	}


	@Override
	public void close() {
		
		for(AbstractConnectSession ac: (List<AbstractConnectSession>) conversations)		
			ac.close();
		
		clearPending();		
	}
	
	
	@Override
	public boolean open() 
	{
		for(AbstractConnectSession ac: (List<AbstractConnectSession>) conversations)
			ac.open();
		
		// Only the first open after a reset clears sequence state and starts the activity clock.
		if(this.lastActivity  == 0)
		{
			clearPending();
			lastActivity = System.currentTimeMillis();
			LogQ.info(getClass().getName() + " begin " + TimeUtils.formatTime(TimeUtils.millisOfDay(lastActivity)) );
		}
		
		return true;
	}
	
	@Override
	public boolean stop() 
	{
		// The children's results are ignored; this always returns true after resetting a started
		// hub.
		for(AbstractConnectSession ac: (List<AbstractConnectSession>) conversations)
			 ac.stop();
		
		if(this.lastActivity  != 0){
			LogQ.info(getClass().getName() + " end");
			clearPending();
			lastActivity = 0;
		}
		
		return true;
	}

	@Override
	public boolean sendMessage(PooledMessage msg) {
		// The hub only receives: the message is released and false returned.
		msg.release();
		return false;
	}

	@Override
	public void onAccept(SelectionKey key) {
	}

	@Override
	public void onConnect(SelectionKey key) 
	{
	}

	@Override
	public void onConnect(URI node, String msg) {
		listener.onConnect(node,  msg);
	}

	@Override
	public void onDisconnect(URI node, String msg) {
		listener.onDisconnect(node, msg);
	}

	@Override
	public void onRead(SelectionKey key) {
		
	}
	
	@Override
	public void onMessage(PooledMessage msg) 
	{
		enqueue(msg);
		// Activity is refreshed even when enqueue dropped the message.
		lastActivity = System.currentTimeMillis();
	}
	
	@Override
	public void onError(LoggedException e) {
		LogQ.debug(e);
	}

	@Override
	public void onWrite(SelectionKey key) {	
	}
	
	@Override
	public void onClose() 
	{
		LogQ.debug(this.getClass().getName() + ": one conversation timeout");
	}
	
	@Override
	public String toString() {
		StringBuffer s = new StringBuffer(50);
		s.append("dualuri "); 
		for(AbstractConnectSession ac: (List<AbstractConnectSession>) conversations)
		{
			s.append(ac).append(" ");
		}
		
		// Removes the trailing space; with no conversations it removes the space after "dualuri".
		s.deleteCharAt(s.length()-1);
		
		return (s.toString());
	}


}
