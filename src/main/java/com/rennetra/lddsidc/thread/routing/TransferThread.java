/*
 * Bridges accepted socket sessions to outgoing routed sessions. Each accepted socket gets a
 * positive index from sequence and is kept in listenerConversations. When it delivers an ordinary
 * frame, the frame is hex-encoded into a new ConversationSession routed by routingTable and stored
 * under the negated index in transferConversations. Replies on that session are relayed back to
 * the socket with the opposite index, and when either side ends its partner is closed.
 */
package com.rennetra.lddsidc.thread.routing;

import com.rennetra.lddsidc.boot.TickListener;
import com.rennetra.lddsidc.routing.ConversationSession;
import com.rennetra.lddsidc.routing.RoutingTable;
import com.rennetra.lddsidc.routing.SocketSession;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.metrics.TrafficCounter;
import com.rennetra.lddsidc.protocol.FrameHeader;
import com.rennetra.lddsidc.protocol.LddsCodec;
import com.rennetra.lddsidc.sequence.PooledMessage;
import com.rennetra.lddsidc.thread.NioServerThread;
import com.rennetra.lddsidc.timeout.ConversationHost;
import com.rennetra.lddsidc.timeout.ConversationListener;
import com.rennetra.lddsidc.utils.ByteUtils;
import com.rennetra.lddsidc.utils.JsonUtils;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransferThread extends NioServerThread implements ConversationListener{
	private int sequence = 0;
	/**
	 * Shared by every handled message, so it holds only the fields of the last frame read.
	 */
	private FrameHeader header = new FrameHeader();
	private RoutingTable routingTable = new RoutingTable();
	protected TrafficCounter transferStats = new TrafficCounter("transfer");
	private ConcurrentHashMap transferConversations = new ConcurrentHashMap();
	protected ConcurrentHashMap listenerConversations = new ConcurrentHashMap();
	private int heartbeatInterval = 30;
	
	

	@Override
	public void onBegin(ConversationHost conversation, URI conversationURI, String action) {		
	}
	
	
	@Override
	public void onEnd(ConversationHost conversation, URI conversationURI, String action) {		
		// A positive index is a socket-side session whose transfer sits at -id; otherwise this is
		// a transfer session whose socket sits at -id.
		int id = conversation.getCurrentIndex();
		if(id > 0) {
			//如果listener断开连接，关闭对应的transfer
			listenerConversations.remove(id);
			ConversationHost transfer = (ConversationHost) transferConversations.get(-id);
			if(transfer != null) {
				transfer.close();
				transferConversations.remove(-id);
			}
		}
		else {
			//如果转发断开，关闭对应的listener连接
			transferConversations.remove(id);
			ConversationHost releaseListener = (ConversationHost) listenerConversations.get(-id);
			if(releaseListener != null) {
				releaseListener.close();
				listenerConversations.remove(-id);
			}
		}
	}

	@Override
	public boolean handleResult(ConversationHost conversation, PooledMessage message) {
		if(conversation.getCurrentIndex() > 0) {
			return transferMessage(conversation, message);
		} else {
			return relayMessage(conversation, message);
		}
	}


	private boolean transferMessage(ConversationHost conversation, PooledMessage message) {
		int id = conversation.getCurrentIndex();
		ByteBuffer streamBuffer = message.getBuffer();
		header.readFrom(streamBuffer);
		// Message types 100002 and 100006 are not forwarded. The incoming message is released, and
		// a query or update packet built in a freshly acquired message is sent back on the same
		// session.
		if(header.getMsgType() == 100002) {
			message.release();
			message = messagePool.acquire();
			LddsCodec codec = new LddsCodec();
			codec.writeQueryPacket(message, 0, "");
			conversation.send(message);
			return false;
		}else if(header.getMsgType() == 100006) {
			message.release();
			message = messagePool.acquire();
			LddsCodec codec = new LddsCodec();
			codec.writeUpdatePacket(message, 0, "");
			conversation.send(message);
			return false;
		}else{
			transferStats.countIncoming(streamBuffer.limit());
			int frameLength = header.getLength();
			// Example: a buffer with limit 200 and a header length of 250 is rejected here, while
			// a length of 120 copies the first 120 bytes.
			if(frameLength < 0 || frameLength > streamBuffer.limit()) {
				LogQ.error("can not transfer, invalid frame length: " + frameLength);
				message.release();
				return false;
			}
			byte[] mData = new byte[frameLength];
			// Copies from the start of the buffer, whatever position readFrom left behind.
			streamBuffer.position(0);
			streamBuffer.get(mData);
			String tranferData = ByteUtils.toHexString(mData);
			JSONObject json = new JSONObject();
			JSONObject params = new JSONObject();
			params.put("category", header.getCategory());
			params.put("messageType", 100000);
			params.put("tranferMessage", tranferData);
			// Bit value 2 in the header flags turns addToken off for the new session.
			if((header.getFlags() & 2) != 0) {
				params.put("addToken", false);
			}
			params.put("heartbeatInt", this.heartbeatInterval);
			json.put("params", params);
			json.put("conversation", "ldds");

			ConversationSession releaseListener = new ConversationSession(selector, messagePool, this, routingTable);
			if(releaseListener.configure(json)) {
				// The new session takes the negated index so that relayMessage and onEnd can find
				// its socket session.
				releaseListener.setCurrentIndex(-id);
				ConversationSession previous = (ConversationSession) transferConversations.put(-id, releaseListener);
				if(previous != null) {
					// Detach the earlier session from this socket before closing it.
					previous.setCurrentIndex(0);
					previous.close();
				}
			}else{
				LogQ.error("can not transfer");
			}
			message.release();
			return false;
		}

	}

	private boolean relayMessage(ConversationHost conversation, PooledMessage message) {
		int id = conversation.getCurrentIndex();		
		ConversationHost listener = (ConversationHost) listenerConversations.get(-id);
		ByteBuffer streamBuffer = message.getBuffer();
		header.readFrom(streamBuffer);
		// With the socket side gone, the transfer session records a failed frame, removes itself
		// and closes.
		if(listener == null) {
			transferStats.record(streamBuffer.limit(), false);
			message.release();
			transferConversations.remove(id);
			conversation.close();
			return true;
		}

		// The message is retained for send, and this method's own hold is dropped after the call.
		message.retain();
		listener.send(message);
		message.release();
		// Only types 100001 and 1201 record a successful transfer and return true; other relayed
		// frames return false.
		if(header.getMsgType() == 100001 || header.getMsgType() == 1201) {
			transferStats.record(streamBuffer.limit(), true);
			return true;
		}
		return false;
	}

	
	@Override
	public boolean configure(JSONObject config) {
		if(!openSelector())
			return false;
		if(!initMessagePool(config))
			return false;
		if(!loadListeners(config))
			return false;
		// heartbeatInterval comes only from the first listener's params.heartbeatInt, defaults to
		// 30, and is passed to every transfer session.
		if(config.has("listener") && config.getJSONArray("listener").length() > 0) {
			if(config.getJSONArray("listener").getJSONObject(0).has("params")) {
				JSONObject params = config.getJSONArray("listener").getJSONObject(0).getJSONObject("params");
				if(params.has("heartbeatInt")) {
					heartbeatInterval = params.getInt("heartbeatInt");
				}
			}
		}
		// The address object is required, since getJSONObject throws when it is missing.
		if(!routingTable.configure(config.getJSONObject("address"))) {
			return false;
		}

		return true;
	}
	
	@Override
	public boolean handle(SocketChannel channel, JSONObject params) {
		SocketSession releaseListener = new SocketSession(selector, messagePool, this, channel);
		if(releaseListener.configure(params)) {
			// Indexes start at 1 and return to 1 after 10000000, skipping any still in use.
			// sequence moves only for sessions that configure successfully.
			do {
				if(++sequence > 10000000) {
					sequence = 1;
				}
			} while(listenerConversations.containsKey(sequence));
			releaseListener.setCurrentIndex(sequence);
			listenerConversations.put(sequence, releaseListener);
			return true;
		}
		return false;
	}
	
	private int lastDate = 0;

	@Override
	public void onTick(long timeInMillis) {
		// Clears the routing table's category index whenever TimeUtils.todayDate differs from the
		// stored value, which starts at 0.
		if(this.lastDate != TimeUtils.todayDate()) {
			this.routingTable.clearCategoryIndex();
			this.lastDate = TimeUtils.todayDate();
		}

		// Every stored session must also implement TickListener for these casts.
		for(ConversationHost c: (Collection<ConversationHost>)transferConversations.values()) {
			((TickListener) c).onTick(timeInMillis);
		}
		for(ConversationHost c: (Collection<ConversationHost>)this.listenerConversations.values()) {
			((TickListener) c).onTick(timeInMillis);
		}
	}
	
	@Override
	public void reset() {
		// The counter used for new indexes is kept, since both session maps still hold live
		// sessions under the indexes it handed out.
		listeners.reset();
		messagePool.reset();
		transferStats.reset();
	}

	@Override
	public boolean collectStatus(JSONObject status) {
		JSONArray items = JsonUtils.getArray("item", status);
		JSONArray requests = JsonUtils.getArray(items, "request");
		if(requests == null) {
			requests = new JSONArray();
		}
		
		JSONObject request = new JSONObject();
		// Appends one request entry and one response entry to the status items, holding the
		// transfer and socket session counts, both with the current sequence as total.
		request.put("count", transferConversations.size());
		request.put("total", sequence);
		requests.put(request);
		JsonUtils.putArray(items, "request", requests);
		
		JSONArray responses = JsonUtils.getArray(items, "response");
		if(responses == null) {
			responses = new JSONArray();
		}
		
		JSONObject response = new JSONObject();
		response.put("count", listenerConversations.size());
		response.put("total", sequence);
		responses.put(response);
		JsonUtils.putArray(items, "response", responses);

		listeners.collectStatus(status);
		messagePool.collectStatus(status);
		transferStats.collectStatus(status);
		super.collectStatus(status);
		return true;
	}
}
