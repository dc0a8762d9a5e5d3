/*
 * Routes frames arriving on sessions. A subscribe request records the user and the category mask.
 * Data frames are either broadcast to every session subscribed to their category or, in retransfer
 * mode, held in a cache bounded by size and age that sessions replay by sequence range. Shared
 * state is the subscribers map keyed by session ID, the 64 per-category maps, the user-name map,
 * and the cache: the arrival-ordered cachedMessages list kept in step with cachedFrames. Frames
 * are reference counted, so every path releases a frame, sends it, or keeps it in the cache.
 */
package com.rennetra.lddsidc.cache;

import com.rennetra.lddsidc.auth.ClientIdentity;
import com.rennetra.lddsidc.boot.Configurable;
import com.rennetra.lddsidc.boot.TimeoutListener;
import com.rennetra.lddsidc.buffer.MessagePool;
import com.rennetra.lddsidc.buffer.PooledMessage;
import com.rennetra.lddsidc.conversation.ConversationListener;
import com.rennetra.lddsidc.conversation.ParamConversation;
import com.rennetra.lddsidc.conversation.Session;
import com.rennetra.lddsidc.conversation.TimedConversation;
import com.rennetra.lddsidc.protocol.LddsCodec;
import com.rennetra.lddsidc.protocol.MessageHeader;
import com.rennetra.lddsidc.stats.StatsReport;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.thread.relay.CategoryChecker;
import com.rennetra.lddsidc.utils.BitMask;
import com.rennetra.lddsidc.utils.ByteUtils;
import com.rennetra.lddsidc.utils.PositionalReader;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubscriptionManager implements ConversationListener, Configurable, TimeoutListener, StatsReport {
	/**
	 * Session ID to Session, holding configured TimedConversations and registered sessions;
	 * timeouts and stats iterate it, and duplicate handling looks sessions up here.
	 */
	private ConcurrentHashMap subscribers = new ConcurrentHashMap();
	/**
	 * Session ID to the user name from its last subscribe request; removed only by a disconnecting
	 * unsubscribe.
	 */
	private HashMap userNames = new HashMap(); 
	private Selector selector;
	private MessagePool bufferPool;
	/**
	 * Shared by configure and register when assigning session IDs.
	 */
	private int idCounter = 0;
	/**
	 * Reused by every onMessage call and overwritten per frame, so its fields hold only for the
	 * current message.
	 */
	private MessageHeader header = new MessageHeader();
	LddsCodec codec = new LddsCodec();
	private boolean realtime = true;
	private boolean retransfer = false;
	/**
	 * Highest sequence seen per category; it caps the range handleRequest walks.
	 */
	ConcurrentHashMap maxSeqs = new ConcurrentHashMap();
	/**
	 * Cache entry age limit in milliseconds, checked only when a new frame is cached.
	 */
	private int maxTime = 300000;
	private int maxQueue = 10000;
	/**
	 * Oldest first, so age-based removal can stop at the first entry that is still young.
	 */
	LinkedList cachedMessages = new LinkedList();
	/**
	 * Keyed by "category_seq"; each value holds the cache's own reference to the frame.
	 */
	ConcurrentHashMap cachedFrames = new ConcurrentHashMap();
	/**
	 * Used by handleRequest as the byte budget per session for each one-second window.
	 */
	private int maxMessageSize = 10000;
	/**
	 * Both keyed by the Session object rather than its ID.
	 */
	ConcurrentHashMap flowStartTimes = new ConcurrentHashMap();
	ConcurrentHashMap flowBytes = new ConcurrentHashMap();
	
	// one map of subscribed sessions per category bit, for broadcast
	private ConcurrentHashMap[] categorySubscribers = new ConcurrentHashMap[64];

	/**
	 * All 64 category maps are created up front, so later code indexes them without null checks.
	 */
	public SubscriptionManager(Selector selector, MessagePool bufferPool) {
		this.selector = selector;
		this.bufferPool = bufferPool;
		for (int i = 0; i < categorySubscribers.length; i++)
			categorySubscribers[i] = new ConcurrentHashMap();
	}

	/**
	 * Builds one TimedConversation per "pub" entry and stops at the first one that fails, leaving
	 * those already built registered; the flags below are read only when every entry succeeds.
	 * configure's default for maxQueue and maxMessageSize is 100000, not the field initial values.
	 */
	@Override
	public boolean configure(JSONObject jsonConfig) {
		// TimedConversation must subscribe a set of categories
		if (jsonConfig.has("pub")) {
			JSONArray pubs = jsonConfig.getJSONArray("pub");
			
			CategoryChecker checker = new CategoryChecker();
			if (!checker.parseCategories(pubs, "pub")) {
				LogQ.error(checker.getErrorMessage());
				return false;
			}
			
			for (int i=0;i<pubs.length();i++) {
				TimedConversation conversation = new TimedConversation(selector, bufferPool, this, null);
				if (!conversation.configure(pubs.getJSONObject(i)))
					return false;
				conversation.setID(++idCounter);
				subscribers.put(conversation.getID(), conversation);
			}
		}
		realtime = jsonConfig.optBoolean("DDSRealtime", true);
		retransfer = jsonConfig.optBoolean("retransfer", false);
		maxTime = jsonConfig.optInt("maxTime", 300000);
		maxQueue = jsonConfig.optInt("maxQueue", 100000);
		maxMessageSize = jsonConfig.optInt("maxMessageSize", 100000);
		return true;
	}

	/**
	 * Category n uses map n-1, so only 1..64 is accepted and any other frame is released. With
	 * three subscribers the count rises by three before the sends and falls by one at the end, one
	 * reference per send.
	 */
	public void dispatchToCategory(MessageHeader event, PooledMessage frame) {
		int cat = event.getCategory();
		if (cat < 1 || cat > categorySubscribers.length) {
			frame.release();
			return;
		}
		ConcurrentHashMap list = categorySubscribers[cat - 1];

		if (!list.isEmpty()) {
			for (Session targetConnection : (Collection<Session>)list.values()) {
                frame.retain(); // hold the frame until it is sent out on every connection
                
				targetConnection.send(frame);
			}
		}
		
		frame.release(); // drop the dispatcher's own reference
	}
	
	/**
	 * ID 0 means unassigned. From 10000000 the counter steps to 10000001, wraps to 1, and keeps
	 * advancing past IDs already in use.
	 */
	public void register(Session conversation) {
		if (conversation.getID() == 0) {
			do {
				if (++idCounter > 10000000)
					idCounter = 1;
			} while (subscribers.containsKey(idCounter));
			conversation.setID(idCounter);
		}
		
		subscribers.put(conversation.getID(), conversation);
	}

	/**
	 * Bit i adds the session to category i+1, so mask 5 gives categories 1 and 3. Bits are only
	 * added, so a narrower later mask keeps earlier categories.
	 */
	public void subscribe(Session conversation, long mask, String version) {
		if (!subscribers.containsKey(conversation.getID())) {
			return;
		}
		
		long check = 1;
		for (int i=0;i<64;i++,check<<=1) {
			if ((mask & check) == check) {
					categorySubscribers[i].put(conversation.getID(), conversation);
			}
		}
		
		if (conversation instanceof ParamConversation) {
			((ParamConversation)conversation).setCategoryMask(mask);
			((ParamConversation)conversation).setVersion(version);
		}
	}
	
	/**
	 * Removes the session from every category. With disconnect false it stays in subscribers, and
	 * onConnected can subscribe it again from its stored mask.
	 */
	public void unsubscribe(Session conversation, boolean disconnect) {
		for (int i=0;i<64;i++) {
				if (!categorySubscribers[i].isEmpty())
					categorySubscribers[i].remove(conversation.getID());
		}
		
		if (disconnect) {
			subscribers.remove(conversation.getID());
			userNames.remove(conversation.getID());
		}
	}

	@Override
	public void onTimeout(long currentTimeMillis) {
		for (Session conversation : (Collection<Session>)subscribers.values())
			((TimeoutListener)conversation).onTimeout(currentTimeMillis);
	}

	/**
	 * In retransfer mode this empties the cache and releases the cache's reference to each frame
	 * before resetting each session's stats.
	 */
	@Override
	public void reset() {
		if (retransfer) {
			flowStartTimes.clear();
			flowBytes.clear();

			cachedMessages.clear();	
			Iterator it = cachedFrames.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, PooledMessage> entry = (Map.Entry<String, PooledMessage>) it.next();
				PooledMessage frame = entry.getValue();
				frame.release();
				it.remove();
			}
			maxSeqs.clear();
		}
		for (Session conversation : (Collection<Session>)subscribers.values())
			((StatsReport)conversation).reset();
	}

	@Override
	public boolean fillReport(JSONObject json) {
		for (Session s : (Collection<Session>)subscribers.values())
			((StatsReport)s).fillReport(json);
		return true;
	}
	
	@Override
	public boolean onMessage(Session connection, PooledMessage frame) {
		// A frame with an unreadable header ends the connection.
		if (!PositionalReader.parseHeader(frame, header)) {
			frame.release();
			connection.end(); // close and release this connection
			return false;
		}
		
		// Type 100002 goes to handleSubscribe in either mode.
		if (header.getMsgType() == 100002)
			return handleSubscribe(connection, header, frame);
		
		if (retransfer) {//动态开通 非 realtime
			if (LddsCodec.isDataMessage(header.getMsgType())) {
				// The cache takes ownership of the frame, so it is not released here.
				cacheMessage(header, frame);	
				return true;
			} else if (header.getMsgType() == 1201) {
				// handleRequest only reads the request and sends fresh frames, so the request is
				// released after it.
				handleRequest(connection, header, frame);
				frame.release();
				return true;
			} else {//其他请求忽略
				frame.release();
				return false;
			}
		} else {
			if (LddsCodec.isDataMessage(header.getMsgType())) {
				dispatchToCategory(header, frame);
				return true;
			} else {
				frame.release();
				return false;
			}
		}
			
	}

	/**
	 * Reads a 20-byte user name, a 4-byte version and an 8-byte mask from offset 40. The name is
	 * stored before the token check, so a rejected session keeps an entry until it is
	 * unsubscribed.
	 */
	private boolean handleSubscribe(Session connection, MessageHeader header, PooledMessage frame) {
		ByteBuffer body = frame.getByteBuffer();
		body.position(40);
		String userName = ByteUtils.readString(body, 20);
		String version = ByteUtils.readString(body, 4);
		long mask = body.getLong();
		
		ClientIdentity loader = ClientIdentity.getInstance();
		userNames.put(connection.getID(), userName);
		
		if(realtime == true){
			if (loader.needsToken()) {
				// validate the connection here
				// if failed, response an err code first
				// then close the connection
				long newMask = loader.parseToken(body, mask, userName, null);
				// A zero mask from the token check sends error code 1, which ends the connection.
				if (newMask == 0x0L) {
					return sendResponse(connection, frame, 1, "subscribe error");
				}

				mask = newMask;
			}
		}

		// Other sessions under the same user name that share a category with the new mask each get
		// a text notice and are ended; the new session is kept.
		if (loader.isMultiConnection() == false || realtime == false) {
			// disconnect all duplicated connection
			ArrayList list = findDuplicateSubscriptions(connection.getID(), userName, mask);
			if (list != null) {
				for (Integer id : (ArrayList<Integer>) list) {
					Session conn = (Session) subscribers.get(id);
					if (conn != null) {
						// send message to old
						PooledMessage notice = bufferPool.allocate();
						codec.writeText(notice, "not allow multi subscribe ");
						conn.send(notice);
						conn.end();
						LogQ.warn(userName + " not allow multi subscribe");
					}
				}
			}
		}

		subscribe(connection, mask, version);
		return sendResponse(connection, frame, 0, userName);
	}

	/**
	 * The request frame is released before a new frame is allocated for the reply. Any code other
	 * than 0 ends the connection and returns false.
	 */
	private boolean sendResponse(Session connection, PooledMessage frame, int code, String message) {
		// release the original message
		frame.release();

		// allocate a new one for response
		frame = bufferPool.allocate();

		codec.writeSessionInfo(frame, code, message);
		connection.send(frame);

		if (code != 0) {
			connection.end();
			return false;
		}

		return true;
	}

	/**
	 * Returns null rather than an empty list when there is no match.
	 */
	private ArrayList findDuplicateSubscriptions(int sessionId, String userName, long mask) {
		ArrayList list = null;
		for (Map.Entry entry : (Set<Map.Entry>)userNames.entrySet()) {
			if (((String)entry.getValue()).equals(userName) && ((Integer)entry.getKey()).intValue() != sessionId
					&& matchesCategories((Integer)entry.getKey(), mask)) {
				if (list == null)
					list = new ArrayList();

				list.add(entry.getKey());
			}
		}
		return list;
	}

	/**
	 * True once any category the session is in has its BitMask bit contained in mask.
	 */
	private boolean matchesCategories(int sessionId, long mask) {
		for (int i = 0; i < 64; i++) {
			if (categorySubscribers[i].containsKey(sessionId))
				if (BitMask.containsAll(mask, BitMask.bitOf(i+1)))
					return true;
		}
		return false;
	}

	@Override
	public void onConnected(Session connection, URI server, String localAddress) {
		long mask = 0;
		if (connection instanceof ParamConversation)
			mask = ((ParamConversation)connection).getCategoryMask();
		else if (connection instanceof TimedConversation)
			mask = ((TimedConversation)connection).getCategoryMask();
		
		if (mask != 0)
			subscribe(connection, mask, null);
	}

	@Override
	public void onDisconnected(Session connection, URI server, String localAddress) {
		if (connection instanceof ParamConversation)
			unsubscribe(connection, true);
		else if (connection instanceof TimedConversation)
			unsubscribe(connection, false);
	}
	
	/**
	 * maxSeqs only rises; a lower sequence is logged as a reflow and still cached.
	 */
	private void cacheMessage(MessageHeader header, PooledMessage frame) {		//存储messge序列到队列 ccc_seq ==> frame  
		int cat = header.getCategory();
		int seq = header.getSequence();
		long currTime = System.currentTimeMillis();
		if (maxSeqs.containsKey(cat) && (int) maxSeqs.get(cat) > seq) {
			LogQ.debug("category:" + cat + ", reflow maxSeq:" + maxSeqs.get(cat) + " seq:" + seq);
		}else{
			maxSeqs.put(cat, seq);
		}
		
		// At most one oldest entry is evicted per call, and this runs before the duplicate check.
		if (cachedMessages.size() >= maxQueue) {//超过最大容量则删除最早缓存的消息
			CacheMessage cacheMT = (CacheMessage) cachedMessages.get(0);
			LogQ.info("category:" + cacheMT.getCategory() + ", seq:" + cacheMT.getSeq() + " remove cachemessage");
			removeCachedMessage(cacheMT);
			cachedMessages.remove(0);
		}

		Iterator it = cachedMessages.iterator();
		while (it.hasNext()) {// 超过最大时间则删除。
			CacheMessage cacheMT = (CacheMessage) it.next();
			// With maxTime 300000, an entry from t=0 goes at now=300001 but stays at 300000.
			if (currTime - cacheMT.getTime() > maxTime) {
				removeCachedMessage(cacheMT);
				it.remove();
			} else {
				break;
			}
		}

		// On a duplicate key the new frame is released and no list entry is added, so list and map
		// stay one-to-one.
		if (cachedFrames.containsKey(cat + "_" + seq)) {
			frame.release();
			return;
		}
		cachedFrames.put(cat + "_" + seq, frame);
		cachedMessages.add(new CacheMessage(currTime, cat, seq));
	}

	/**
	 * Expects the key to exist; it releases the cache's reference, then drops the entry.
	 */
	private void removeCachedMessage(CacheMessage cm) {
		PooledMessage sm = (PooledMessage) cachedFrames.get(cm.getCategory() + "_" + cm.getSeq());
		sm.release();
		cachedFrames.remove(cm.getCategory() + "_" + cm.getSeq());
	}

	/**
	 * Reads four ints at offsets 0, 4, 8 and 12 after byte 40, checks the flow budget, permission
	 * and range in that order, then replays cached frames and reports a result code.
	 */
	private void handleRequest(Session conversation, MessageHeader header, PooledMessage frame) {
		String userName = "anonymity";
		if(userNames.containsKey(conversation.getID()))
			userName = (String) userNames.get(conversation.getID());
		int category = header.getCategory();
		int serialNum = PositionalReader.readInt(frame, 0, 40);
		int submitTagValue = PositionalReader.readInt(frame, 4, 40);
		int startSeq = PositionalReader.readInt(frame, 8, 40);
		int endSeq = PositionalReader.readInt(frame, 12, 40);
		ConcurrentHashMap list = (category >= 1 && category <= categorySubscribers.length) ? categorySubscribers[category - 1] : null;
		long currentTimeMillis = System.currentTimeMillis();
		if (!flowStartTimes.containsKey(conversation))
			flowStartTimes.put(conversation, currentTimeMillis);
		if (!flowBytes.containsKey(conversation))
			flowBytes.put(conversation, 0L);
		// A window older than one second restarts at zero bytes.
		if (currentTimeMillis - (Long) flowStartTimes.get(conversation) > 1000) {
			flowStartTimes.put(conversation, currentTimeMillis);
			flowBytes.put(conversation, 0L);
		}
		if ((Long) flowBytes.get(conversation) > maxMessageSize) {
			sendFlowResult(conversation, category, serialNum, submitTagValue, startSeq, endSeq, 5, "out of flow block");
			LogQ.info("id: " + conversation.getID() + " userName: " + userName + " category: " + category + " startSeq: " + startSeq + " endSeq: " + endSeq + " out of flow block");
			return;
		}
		// The session must be in the requested category's map.
		if (list == null || list.isEmpty() || !list.values().contains(conversation)) {
			sendFlowResult(conversation, category, serialNum, submitTagValue, startSeq, endSeq, 3, "no permission");
			LogQ.info("id: " + conversation.getID() + " userName: " + userName + " category: " + category + " startSeq: " + startSeq + " endSeq: " + endSeq + " no permission");
			return;
		}
		if (startSeq < 1 || startSeq > endSeq) {
			sendFlowResult(conversation, category, serialNum, submitTagValue, startSeq, endSeq, 3, "sequence error");
			LogQ.info("id: " + conversation.getID() + " userName: " + userName + " category: " + category + " startSeq: " + startSeq + " endSeq: " + endSeq + " sequence error");
			return;
		}
		int loopCount = 0;
		Object cachedMaxSeq = maxSeqs.get(category);
		// lastSeq is 0 when nothing was cached for the category, so the loop does not run. For
		// 5..20 with maxSeq 12 it walks 5..12 and skips missing keys.
		long lastSeq = cachedMaxSeq == null ? 0L : Math.min((long) endSeq, ((Integer) cachedMaxSeq).longValue());
		for (long i = startSeq; i <= lastSeq; i++) {
			if (cachedFrames.containsKey(category + "_" + i)) {
				PooledMessage cachedFrame = (PooledMessage) cachedFrames.get(category + "_" + i);
				// Retained so the cache keeps its own reference after the send.
				cachedFrame.retain();
				conversation.send(cachedFrame);
				loopCount++;
				int bufferBytes = cachedFrame.getByteBuffer().limit();
				flowBytes.put(conversation, (Long) flowBytes.get(conversation) + bufferBytes);
				if ((Long) flowBytes.get(conversation) > maxMessageSize) {
					// The resume point is startSeq plus the frames sent: starting at 5 after three
					// sends gives 8.
					sendFlowResult(conversation, category, serialNum, submitTagValue, (startSeq + loopCount), endSeq, 5, "out of flow block");
					LogQ.info("id: " + conversation.getID() + " userName: " + userName + " category: " + category + " startSeq: " + startSeq + " controlSeq: " + (startSeq + loopCount) + " endSeq: " + endSeq + " out of flow block");
					return;
				}
			}
		}
		// Code 4 when nothing was sent. Code 1 when every sequence in the range was sent, as with
		// 16 frames for 5..20. Otherwise code 2.
		if (loopCount == 0) {
			sendFlowResult(conversation, category, serialNum, submitTagValue, startSeq, endSeq, 4, "no messages");
			// Finds the earliest cached entry of this category for the log line.
			Iterator it = cachedMessages.iterator();
			String tempStr = "";
			while (it.hasNext()) {
				CacheMessage cacheMT = (CacheMessage) it.next();
				if (cacheMT.getCategory() == category) {
					tempStr = ", firstSeq: " + cacheMT.getSeq() + ", minTime: " + cacheMT.getTime();
					break;
				}
			}
			LogQ.info("id: " + conversation.getID() + " userName: " + userName + " category: " + category + " startSeq: " + startSeq + " endSeq: " + endSeq + " cache no messages, maxSeq: " + maxSeqs.get(category) + tempStr);
		} else if (loopCount == (endSeq - startSeq + 1)) {
			sendFlowResult(conversation, category, serialNum, submitTagValue, startSeq, endSeq, 1, "all messages send");
			LogQ.info("id: " + conversation.getID() + " userName: " + userName + " category: " + category + " startSeq: " + startSeq + " endSeq: " + endSeq + " all messages send");
		} else {
			sendFlowResult(conversation, category, serialNum, submitTagValue, startSeq, endSeq, 2, "send a part of messages");
			LogQ.info("id: " + conversation.getID() + " userName: " + userName + " category: " + category + " startSeq: " + startSeq + " endSeq: " + endSeq + " send a part of messages, maxSeq: " + maxSeqs.get(category));
		}
	}
	
	/**
	 * Reply bytes also count toward the session's flow budget; this needs the flowBytes entry that
	 * handleRequest creates first.
	 */
	private void sendFlowResult(Session conversation, int category, int serialNum, int submitTagValue, int startSeq, int endSeq, int resultCode, String errMessage) {
		PooledMessage message = bufferPool.allocate();
		codec.writeTaggedPacket(message, category, serialNum, submitTagValue, startSeq, endSeq, resultCode, errMessage);
		int bufferBytes = message.getByteBuffer().limit();
		flowBytes.put(conversation, (Long) flowBytes.get(conversation) + bufferBytes);
		conversation.send(message);
	}
}
