/*
 * Restores per-category sequence order for an LDDS feed and asks an RTS service to resend the
 * gaps. Both child SubscribeSession connections are created with this object as their listener, so
 * each incoming frame reaches handleMessage: in-order frames go straight to the listener, and
 * frames after a gap wait in a per-category TreeMap keyed by sequence while checkCategory sends a
 * 1201 request for the missing range. Only one request is outstanding at a time, guarded by
 * requesting, and a 1201 reply or a timeout in onTick ends it. onTick also drives the children,
 * flushes queues that grow too old and resets all state when the feed goes silent.
 */
package com.rennetra.lddsidc.session;

import com.rennetra.lddsidc.sequence.MessagePool;
import com.rennetra.lddsidc.sequence.PooledMessage;
import com.rennetra.lddsidc.timeout.TimeoutTolerance;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.logger.LoggedException;
import com.rennetra.lddsidc.protocol.LddsCodec;
import com.rennetra.lddsidc.protocol.FrameHeader;
import com.rennetra.lddsidc.ratelimit.RequestRateLimiter;
import com.rennetra.lddsidc.utils.BufferReads;
import com.rennetra.lddsidc.utils.CategoryMasks;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class LddsRetransmitter implements Session, ConnectionListener {
	/*重传设置*/
	private int waitQueueSize = 5;
	private int maxQueueSize = 1000;
	private long waitTime = 3000;
	private long waitResTime = 1000;
	private int maxRequestNum = 10;
	private int maxSeqStep = 99;
	private int maxEnforcedNum = 10;
	private int maxNoResponseNum = 2;
	
	private Selector selector;
	private MessagePool bufferPool;
	private ConnectionListener listener;
	/**
	 * One queue per category index, ordered by sequence, holding frames that arrived after a gap;
	 * each queued message stays owned here until it is delivered or released.
	 */
	private TreeMap[] categoryQueues = new TreeMap[64 * CategoryMasks.wordCount];
	/**
	 * Category index to the millis of its last check; an entry exists only while that category's
	 * queue is non-empty.
	 */
	private HashMap categoryCheckTimes = new HashMap();
	/**
	 * Last sequence handed on per category; -1 means none yet, so the next frame becomes the
	 * baseline.
	 */
	private int[] lastSeqs = new int[64 * CategoryMasks.wordCount];
	private long lastRecvTime = 0;
	/**
	 * These fields describe the single outstanding RTS request; requestCategory is -1 and
	 * requestTime 0 when none is pending.
	 */
	private int requestEndSeq, requestCategory, requestNum = 0;
	private long requestTime;
	private int enforcedNum = 0;
	/**
	 * Shared scratch header that every matchesHeader call overwrites, so each value read from it
	 * must be used before the next parse.
	 */
	private FrameHeader parsedHeader = new FrameHeader();
	private boolean requesting = false;

	private int timeout = 0;
	private TimeoutTolerance tolerantTimer;

	private LddsCodec requestEncoder = new LddsCodec();
	private RequestRateLimiter sendLimiter;
	private SubscribeSession lddsConnection, rtsConnection;

	public LddsRetransmitter(Selector selector, MessagePool pool, ConnectionListener listener) {
		this.selector = selector;
		this.bufferPool = pool;
		this.listener = listener;
		for (int i = 0; i < categoryQueues.length; ++i) {
			categoryQueues[i] = new TreeMap();
		}
	}

	private void clear() {
		requestEndSeq = 0;
		requestCategory = -1;
		requestTime = 0;
		requestNum = 0;
		enforcedNum = 0;
		requesting = false;

		for (int i = 0; i < categoryQueues.length; ++i) {
			TreeMap queue = categoryQueues[i];
			Collection<PooledMessage> col = queue.values();
			for (PooledMessage msg : col) {
				if (msg != null) {
					msg.release();
				}
			}
			queue.clear();
			lastSeqs[i] = -1;
		}
		categoryCheckTimes.clear();
	}

	@Override
	public boolean configure(JSONObject config) {
		waitQueueSize = config.optInt("waitQueue", 100);
		waitTime = config.optLong("waitTime", 6000);
		waitResTime = config.optLong("waitResTime", 1000);
		maxQueueSize = config.optInt("maxQueue", 1000);
		maxRequestNum = config.optInt("maxReqNum", 10);
		maxEnforcedNum = config.optInt("maxEnfNum", 10);
		maxNoResponseNum = config.optInt("maxNoNum", 2);
		sendLimiter = new RequestRateLimiter(maxRequestNum);
		
		if (lddsConnection == null) {
			int ts = TimeUtils.secondsToMillis(config.getJSONObject("params").optInt("heartbeatInt", 6));
			// The default timeout is ts*2/1000 seconds, which is twice the heartbeat when ts is in
			// milliseconds: heartbeatInt 6 gives ts 6000 and a 12-second default.
			timeout = TimeUtils.secondsToMillis(config.getJSONObject("params").optInt("timeout", ts * 2 / 1000));
			tolerantTimer = new TimeoutTolerance(TimeUtils.secondsToMillis(config.getJSONObject("params").optInt("tolerantTime", 0)));

			lddsConnection = (SubscribeSession) SessionFactory.create("LDDS", false, selector, bufferPool, this, null);
			if (lddsConnection == null) {
				return false;
			}

			if (lddsConnection.configure(config)) {
				return true;
			}
		}

		if (rtsConnection == null) {
			rtsConnection = (SubscribeSession) SessionFactory.create("LDDS", false, selector, bufferPool, this, null);
			if (rtsConnection == null) {
				return false;
			}

			if (rtsConnection.configure(config)) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Messages from both connections arrive here; every path either hands the message to the
	 * listener, queues it, or releases it.
	 */
	protected void handleMessage(PooledMessage msg) {
		if (BufferReads.matchesHeader(msg, parsedHeader) == false) {
			msg.release();
			return;
		}

		// Only types that LddsCodec reports as encryptable refresh lastRecvTime, which feeds the
		// liveness check in onTick and the age stamps on queued frames.
		if (LddsCodec.isEncryptable(parsedHeader.getMsgType())) {
			lastRecvTime = System.currentTimeMillis();
		}

		// Categories on the wire run from 1 to 256 and map to indexes 0 to 255; category 0 is
		// dropped without a warning.
		int msgCategory = parsedHeader.getCategory() - 1;
		if (msgCategory >= categoryQueues.length || msgCategory < 0) {
			msg.release();
			if (parsedHeader.getCategory() != 0) {
				LogQ.warn(getClass().getName() + " receive error message because category is " + msgCategory);
			}
			return;
		}

		// Without an RTS connection there is no recovery, so frames pass through with no ordering
		// or duplicate checks.
		if (rtsConnection == null) {
			listener.onMessage(msg);
			return;
		}

		int curId = parsedHeader.getSequence();
		if (parsedHeader.getMsgType() == 1201) {
			int status = handleRtsResponse(msg);
			// Status 2 or 4 with retries left and the gap still open sends another request; any
			// other outcome accepts what arrived and moves on.
			if ((status == 2 || status == 4) && 
				requestNum < maxNoResponseNum && requestEndSeq > lastSeqs[msgCategory] && !categoryQueues[msgCategory].isEmpty()) {
				checkCategory(msgCategory);
			} else {
				if (status == 2 || status == 3 || status == 4) {
					// Resent frames come back as ordinary frames, so by now lastSeq may already be
					// past requestEndSeq; the +1 also lets the first queued frame after the
					// requested range go out.
					deliverUpTo(msgCategory, false, requestEndSeq + 1);
					if (lastSeqs[msgCategory] < requestEndSeq) {
						lastSeqs[msgCategory] = requestEndSeq;
					}
				}
				// The retry count resets, expired frames in this category are forced out, and the
				// category whose head was queued most recently is checked next.
				requestNum = 0;
				forceHandleExpired(msgCategory);
				findLatestCategory();
			}
			msg.release();
			return;
		}

		int lastSeq = lastSeqs[msgCategory];
		// Sequences at or below the last delivered one are duplicates or stale and are dropped.
		if (curId <= lastSeq) {
			msg.release();
		} else if (lastSeq < 0) {
			lastSeqs[msgCategory] = curId;
			listener.onMessage(msg);
		} else if (curId == lastSeq + 1) {
			listener.onMessage(msg);
			lastSeqs[msgCategory] = curId;
			// The arriving frame may close a gap, so the run of consecutive frames now at the head
			// of the queue follows it.
			deliverAll(msgCategory, false);
		} else {
			TreeMap queue = categoryQueues[msgCategory];
			if (!queue.containsKey(curId)) {
				// The header's session id is overwritten with the day-millis of the last data
				// receipt, so later code can age queued messages; the original session id is lost.
				parsedHeader.setSessionId(TimeUtils.millisOfDay(lastRecvTime));
				BufferReads.writeHeader(msg, parsedHeader);
				queue.put(curId, msg);
				// Only the first queued frame sets the check time; checkTimeouts advances it
				// afterwards.
				if (!categoryCheckTimes.containsKey(msgCategory)) {
					categoryCheckTimes.put(msgCategory, lastRecvTime);
				}
				checkCategory(msgCategory);
			} else {
				msg.release();
			}
		}
	}

	private void checkTimeouts(long tm) {
		Iterator<Map.Entry<Integer, Long>> itor = categoryCheckTimes.entrySet().iterator();
		while (itor.hasNext()) {
			Map.Entry<Integer, Long> e = itor.next();
			// While a request is pending, no category is checked, and once checkCategory sends one
			// the rest of this pass is skipped; the check time is reset even when the rate limiter
			// refused.
			if (!requesting && (tm - e.getValue() >= waitResTime)) {
				LogQ.debug("Category:" + ((e.getKey().intValue()) + 1) + ", tm:" + tm + ",checkTime:" + e.getValue() + ", time:" + (tm - e.getValue()));
				checkCategory(e.getKey().intValue());
				e.setValue(tm);
			}
		}
	}
	
	private void findLatestCategory() {
		int lastTime = 0;
		int maxCategory = -1;
		for (int i = 0; i < categoryQueues.length; ++i) {
			TreeMap queue = categoryQueues[i];
			if (!queue.isEmpty()) {
				BufferReads.matchesHeader((PooledMessage) queue.firstEntry().getValue(), parsedHeader);
				int time = parsedHeader.getSessionId();
				// Stamps are day-millis, so a stamp of 0 never wins and the result is the category
				// whose oldest queued frame is the newest.
				if (time > lastTime) {
					lastTime = time;
					maxCategory = i; 
				}
			}
		}
		
		if (maxCategory != -1) {
			checkCategory(maxCategory);
		}
	}

	/**
	 * The queue must not be empty, because firstEntry() is read without a check.
	 */
	private void checkCategory(int category) {
		// Ages here are measured against the last data receipt, not the wall clock, so a silent
		// feed does not age its queues in this method.
		int currentTime = TimeUtils.millisOfDay(lastRecvTime);
		int lastSeq = lastSeqs[category];
		TreeMap queue = categoryQueues[category];
		BufferReads.matchesHeader((PooledMessage) queue.firstEntry().getValue(), parsedHeader);
		int firstRecvTime = parsedHeader.getSessionId();
		LogQ.debug("queue category: " + (category + 1) + ", size: " + queue.size() + ", lastSeq:"
				 + lastSeq + ", currentTime:" + currentTime + ", firstRecvTime:" + firstRecvTime + " time difference:" + (currentTime - firstRecvTime));
		
		if (queue.size() >= maxQueueSize) {
			LogQ.warn("maxQueue force handle category " + (category + 1) + " message queue enforcedNum " + (enforcedNum + 1));
			forceRequest(category);
		} else if ((queue.size() >= waitQueueSize || (currentTime - firstRecvTime >= waitResTime)) && 
			!requesting) {
			if (sendLimiter.tryAcquire()) {
				// With lastSeq 100 and a first queued key of 150, the request covers 101 to 149;
				// with a key of 300, 299 - 100 exceeds 99, so it is capped at 101 to 199.
				requestEndSeq = ((Integer) queue.firstKey()).intValue() - 1;
				if (requestEndSeq - lastSeq > maxSeqStep) {
					requestEndSeq = lastSeq + maxSeqStep;
				}
				requestTime = System.currentTimeMillis();
				requestCategory = category;
				++requestNum;
				// parsedHeader still holds the head frame's header from the parse above, so this
				// is the wire category, one more than the index.
				sendRequest(parsedHeader.getCategory(), lastSeq + 1, requestEndSeq, requestNum);
			}
		}
	}
	
	private int handleRtsResponse(PooledMessage msg) {
		int status = 0;
		ByteBuffer buffer = msg.getBuffer();
		// Replies of 60 bytes or less leave status at 0, which matches none of the cases
		// handleMessage acts on.
		if (buffer.limit() > 60) {
			buffer.position(48);
			int startSeq = buffer.getInt();
			int endSeq = buffer.getInt();
			status = buffer.getInt();
			byte[] bs = new byte[buffer.remaining()];
			buffer.get(bs);
			LogQ.info("RTS response data, status:  " + status + ", category: " + (requestCategory + 1) + ", start seq: " + startSeq +
					", end seq: " + endSeq + ", time: " + TimeUtils.millisOfDay(System.currentTimeMillis()) + ", num: " + requestNum + ", text: " + (new String(bs)));
		} else {
			byte bs[] = new byte[buffer.remaining()];
			buffer.get(bs);
			LogQ.error("Rebuild response error: " + Arrays.toString(bs));
		}
		// The pending request ends whatever the reply contained, so another one can be sent.
		requesting = false;
		requestTime = 0;
		requestCategory = -1;
		return status;
	}
	
	private void deliverUpTo(int category, boolean request, int endSeq) {
		TreeMap queue = categoryQueues[category];
		Iterator itor = queue.entrySet().iterator();
		while (itor.hasNext()) {
			Map.Entry e = (Map.Entry) itor.next();
			int curId = ((Integer) e.getKey()).intValue();
			// An entry goes out if it is the next in sequence, if request forces everything, or if
			// it lies at or below endSeq. With lastSeq 100, a queue holding 103, 104 and 110, and
			// endSeq 105, it sends 103 with a gap warning, then 104, and stops at 110.
			if (curId == lastSeqs[category] + 1 || request || curId <= endSeq) {
				if (curId != lastSeqs[category] + 1) {
					LogQ.warn("sub  category " + (category + 1) + " lost message from "
							+ lastSeqs[category] + " to " + curId);
				}
				lastSeqs[category] = curId;
				// The message passes to the listener and leaves the queue without being released
				// here.
				listener.onMessage((PooledMessage)e.getValue());
				itor.remove();
			} else {
				break;
			}
		}
		if (queue.isEmpty()) {
			categoryCheckTimes.remove(Integer.valueOf(category));
		}
	}

	private void deliverAll(int category, boolean request) {
		// Queued sequences are always above a lastSeq of at least 0, so endSeq 0 delivers only the
		// consecutive run unless request is true.
		deliverUpTo(category, request, 0);
	}

	private void forceHandleExpired(int category) {
		TreeMap queue = categoryQueues[category];
		// Expiry is measured against the wall clock, unlike checkCategory.
		int senttimeNow = TimeUtils.millisOfDay(System.currentTimeMillis());
		int lastExpiredSeq = 0;
		Iterator itor = queue.entrySet().iterator();
		while (itor.hasNext()) {
			Map.Entry e = (Map.Entry) itor.next();
			BufferReads.matchesHeader((PooledMessage)e.getValue(), parsedHeader);
			// The scan stops at the first frame in sequence order that has not expired, so expired
			// frames behind a younger one keep waiting.
			if ((senttimeNow - parsedHeader.getSessionId()) > waitTime) {
				lastExpiredSeq = ((Integer) e.getKey()).intValue();
				LogQ.debug("recvTime force handle category " + (category + 1) + " seq: " + lastExpiredSeq);
			} else {
				break;
			}
		}
		// A result of 0 means nothing expired.
		if (lastExpiredSeq != 0) {
			LogQ.warn("recvTime force handle category " + (category + 1) + " message queue enforcedNum " + (enforcedNum + 1));
			requestCategory(category, lastExpiredSeq);
		}
	}
	
	private void requestOrReset(boolean reset, boolean request, int category, int endSeq) {
		++enforcedNum;
		// This reads as reset || (limit set && limit reached); maxEnforcedNum 0 means forced
		// deliveries never trigger a full reset.
		if (reset || maxEnforcedNum != 0 && enforcedNum >= maxEnforcedNum) {
			for (int i = 0; i < categoryQueues.length; ++i) {
				deliverAll(i, true);
				lastSeqs[i] = -1;
			}
			// After every queue is flushed and all baselines are cleared, the owner is told to
			// close.
			listener.onClose();
		} else {
			deliverUpTo(category, request, endSeq);
		}
	}

	private void requestCategory(int category, int endSeq) {
		requestOrReset(false, false, category, endSeq);
	}

	private void forceRequest(int category) {
		requestOrReset(false, true, category, 0);
	}

	private void resetAll() {
		requestOrReset(true, false, 0, 0);
	}

	private void sendRequest(int category, int iStartSeqNum, int iEndSeqNum, int num) {
		PooledMessage msg = bufferPool.acquire();
		requestEncoder.writeIntsPacket(msg, category, 0, 1201, iStartSeqNum, iEndSeqNum, null);
		rtsConnection.sendMessage(msg);
		LogQ.info("Request data from RTS service, category: " + category + ", start seq: " + iStartSeqNum
				+ ", end seq: " + iEndSeqNum + ", time: " + TimeUtils.millisOfDay(System.currentTimeMillis()) + ", num: " + num);
		// This stays true until a 1201 reply arrives or onTick times the request out.
		requesting = true;
	}

	@Override
	public boolean open() {
		// lastRecvTime 0 marks a stopped session; open and stop reset state only on a state
		// change.
		if (lastRecvTime == 0) {
			clear();
			lastRecvTime = System.currentTimeMillis();
			LogQ.info(getClass().getSimpleName() + " begin " + TimeUtils.formatTime(TimeUtils.millisOfDay(lastRecvTime)));
		}
		// configure must have created lddsConnection before open is called.
		boolean ret = lddsConnection.open();
		if (rtsConnection != null) {
			ret &= rtsConnection.open();
		}
		return ret;
	}

	@Override
	public boolean stop() {
		lddsConnection.stop();
		if (rtsConnection != null) {
			rtsConnection.stop();
		}
		if (lastRecvTime != 0) {
			clear();
			lastRecvTime = 0;
			LogQ.info(getClass().getSimpleName() + " end");
		}
		return true;
	}

	@Override
	public boolean sendMessage(PooledMessage msg) {
		// Outbound messages are not forwarded: the buffer goes back to the pool and false is
		// returned.
		msg.release();
		return false;
	}

	@Override
	public void onAccept(SelectionKey key) {
	}

	@Override
	public void onRead(SelectionKey key) {
	}

	@Override
	public void onWrite(SelectionKey key) {
	}

	@Override
	public void onConnect(SelectionKey key) {
	}

	@Override
	public void onTick(long tm) {
		lddsConnection.onTick(tm);
		if (rtsConnection != null) {
			rtsConnection.onTick(tm);
		}
		// A request unanswered after waitResTime is dropped: expired frames are forced out and the
		// request state is cleared before checkTimeouts runs, so the same tick can send a new
		// request.
		if (requestTime > 0 && requestCategory >= 0 && tm - requestTime > waitResTime) {
			LogQ.info("Request data from RTS service, category:" + (requestCategory + 1) + " Request timed out");
			forceHandleExpired(requestCategory);
			requestCategory = -1;
			requestTime = 0;
			requestNum = 0;
			requesting = false;
		}
		
		// When no data has arrived within timeout, allowing for the tolerance window, every queue
		// is flushed and the owner is told to close.
		if (!tolerantTimer.isAlive(tm, lastRecvTime, timeout, getClass().toString())) {
			LogQ.info(getClass().toString() + " timeout, last receive: " + TimeUtils.formatTime(TimeUtils.millisOfDay(lastRecvTime))
					+ " now: " + TimeUtils.formatTime(TimeUtils.millisOfDay(tm)));
			resetAll();
		}
		checkTimeouts(tm);
	}

	@Override
	public void onConnect(URI uri, String text) {
		listener.onConnect(uri, text);
	}

	@Override
	public void onDisconnect(URI uri, String text) {
		listener.onDisconnect(uri, text);
	}

	@Override
	public void onMessage(PooledMessage msg) {
		handleMessage(msg);
	}

	@Override
	public void onError(LoggedException e) {
		LogQ.debug(e);
	}

	@Override
	public void onClose() {
		// A child connection closing is only logged; it does not stop this session.
		LogQ.debug(getClass().getSimpleName() + ": one conversation timeout");
	}

	@Override
	public void close() {
		lddsConnection.close();
		if (rtsConnection != null) {
			rtsConnection.close();
		}
		// clear releases the queued buffers after both children are closed.
		clear();
	}

	@Override
	public String toString() {
		return "LddsRetransmitter uri " + lddsConnection + " " + rtsConnection;
	}
}
