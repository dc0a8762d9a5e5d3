/*
 * Client session that sends one opening request chosen by the configured message type and then
 * filters replies. The request is a data packet, a keyed transfer message, a channel auth or a
 * login/subscribe. Auth and subscribe replies carry an error code at offset 40 and error text
 * after it. A successful auth verifies the token against a certificate and a successful subscribe
 * starts the session. Data messages outside the category mask are dropped and the rest are
 * optionally inflated. configure must run first because it creates the transport and sets every
 * field read here. isCategoryValid narrows the mask to the client identity's categories, and
 * onTimeout sends heartbeats when idle.
 */
package com.rennetra.lddsidc.binary;

import com.rennetra.lddsidc.auth.ClientIdentity;
import com.rennetra.lddsidc.buffer.MessagePool;
import com.rennetra.lddsidc.buffer.PooledMessage;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.conversation.TimeoutTolerance;
import com.rennetra.lddsidc.protocol.LddsCodec;
import com.rennetra.lddsidc.protocol.MessageHeader;
import com.rennetra.lddsidc.transport.ChannelFactory;
import com.rennetra.lddsidc.utils.BitMask;
import com.rennetra.lddsidc.utils.ByteUtils;
import com.rennetra.lddsidc.utils.KeyStoreUtils;
import com.rennetra.lddsidc.utils.PositionalReader;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.nio.ByteBuffer;
import java.nio.channels.Selector;

import org.json.JSONObject;

public class SubscribeSession extends ClientBase {

	private LddsCodec encoder;
	private MessageHeader header = new MessageHeader();
	private long categoryMask = 0;
	private int category = 0;
	private int msgType = 0;
	private int heartbeatInterval = 30;
	private String userName = null;
	private int method = 1;
	private int channel = 0;
	private int begin = 0;
	private int end = 0;
	private String transferMessage = null;
	private boolean addToken = true;
	private boolean compress = false;

	public SubscribeSession(Selector selector, MessagePool bufferPool, SessionListener listener) {
		super(selector, bufferPool, listener);
		encoder = new LddsCodec();
		parser = encoder;
	}

	@Override
	protected void sendLogon() {
		ClientIdentity ci = ClientIdentity.getInstance();
		PooledMessage msg = bufferPool.allocate();
		try {
			switch (msgType) {
			case 1201:
				// method, channel, begin and end are read from config only when msgType is 1201;
				// otherwise they keep their initial values.
				encoder.writeDataPacket(msg, category, method, channel, begin, end, ci.getToken());
				break;
			case 100000:
				// In transfer mode with no message configured, nothing is sent and the buffer is
				// returned to the pool.
				if (transferMessage == null) {
					msg.release();
					return;// nothing to do
				}
				if (addToken)
					encoder.writeKeyedPacket(msg, transferMessage, ci.getToken());
				else
					encoder.writeKeyedPacket(msg, transferMessage, null);
				break;
			case 100001:
				encoder.writeChannelPacket(msg, category, ci.getAuthLevel(), ci.getName(),ci.buildToken());
				LogQ.debug("client start auth,category:" + category + " type:" + ci.getAuthLevel() + " name:" + ci.getName());
				break;
			case 100002:
				// The identity name is cached here, so later logons reuse it.
				if (userName == null) {
					userName = ci.getName();
				}
				encoder.writeLogin(msg, userName, categoryMask, ci.getToken());
				break;
			// An unknown type closes the session without sending anything.
			default:
				LogQ.debug(this.getClass().toString() + transport.getURI() + " error messageType:" + msgType);
				msg.release();
				close();
				return;
			}
			this.handleIncoming(msg);
		}catch(Exception ex) {
			LogQ.error(this.getClass().toString() + transport.getURI() + " error messageType:" + msgType);
			msg.release();
			throw ex;
		}
	}

	@Override
	protected PooledMessage processIncoming(PooledMessage msg) {
		// Messages whose header cannot be read are dropped.
		if (!PositionalReader.read(msg, header)) {
			msg.release();
			return null;
		}
		// In transfer mode every readable message is passed through with no auth, subscribe or
		// category handling.
		if (transferMessage != null)
			return msg;
		if (header.getMsgType() == 100001) {// auth
			ByteBuffer bb1 = msg.getByteBuffer();
			bb1.position(40);
			int errorCode = bb1.getInt();
			ClientIdentity ci = ClientIdentity.getInstance();
			if (errorCode == 0) {
				int certLen = KeyStoreUtils.loadCertificate(ci.getCertificate());
				byte[] certBuf = null;
				// The certificate bytes are copied only if that many remain; otherwise verifyToken
				// gets null.
				if (certLen <= bb1.remaining()) {
					certBuf = new byte[certLen];
					bb1.get(certBuf);
				}
				ci.verifyToken(certBuf);
				if (ci.getToken() != null) {
					this.startSession(ci.getName());
				} else {
					LogQ.error(ci.getName() + " auth error:auth:cert error");
				}
			} else {
				String msgInfo = ByteUtils.readString(bb1, 24);
				LogQ.error(ci.getName() + " auth error:" + msgInfo);
			}
			// An auth connection is always closed after its reply, whether or not the session was
			// started.
			msg.release();
			this.close();
			return null;
		} else if (header.getMsgType() == 100002) {// subscribe
			ByteBuffer bb = msg.getByteBuffer();
			bb.position(40);
			int errorCode = bb.getInt();
			ClientIdentity ci = ClientIdentity.getInstance();
			if (errorCode == 0) {
				LogQ.info(ci.getName() + " subscribe " + categoryMask + " succeed!");
				msg.release();
				this.startSession(ci.getName());
			} else {
				String msgInfo = ByteUtils.readString(bb, 24);
				LogQ.info(ci.getName() + " subscribe " + categoryMask + " error:" + errorCode + msgInfo);
				msg.release();
				this.close();
			}
			return null;
		} else if (header.getMsgType() == 100005) {// closed
			ByteBuffer bb = msg.getByteBuffer();
			bb.position(40);
			String msgInfo = ByteUtils.readString(bb, 24);
			LogQ.info("connection close," + msgInfo);
			msg.release();
			this.close();
			return null;
		} else if (LddsCodec.isDataMessage(header.getMsgType()) && !BitMask.hasBit(categoryMask, header.getCategory())) {
			msg.release();
			return null;
		} else if (compress) {
			if (!encoder.inflateBody(msg)) {
				msg.release();
				return null;
			}
		}
		return msg;
	}

	@Override
	public boolean configure(JSONObject conf) {
		if (transport == null) {
			String uri = conf.getString("uri");
			transport = ChannelFactory.create(uri);
		}
		if (transport == null) {
			return false;
		}
		JSONObject params = conf.getJSONObject("params");
		userName = params.optString("name", null);
		heartbeatInterval = TimeUtils.secondsToMillis(params.optInt("heartbeatInt", 30));
		// heartbeatInterval*2/1000 turns milliseconds back into seconds, so heartbeatInt 30 gives
		// a default timeout of 60 seconds.
		timeout = TimeUtils.secondsToMillis(params.optInt("timeout", heartbeatInterval * 2 / 1000));
                timeoutChecker = new TimeoutTolerance(TimeUtils.secondsToMillis(params.optInt("tolerantTime", 0)));
		// This runs after timeout is derived, so heartbeatInt 0 still yields a default timeout of
		// 0.
		if (heartbeatInterval == 0)
			heartbeatInterval = TimeUtils.secondsToMillis(30);
		category = params.optInt("category", 0);
		// categoryList takes precedence over the single category.
		if (params.has("categoryList")) {// set category list
			categoryMask = BitMask.parseBitmask(params.getString("categoryList"), ",");
		} else
			categoryMask = BitMask.bitOf(category);
		this.enabled = params.optBoolean("sendHeartBt", true);
		msgType = params.optInt("messageType", 100002);
		this.repeatCount = params.optInt("playspeed", 0);
		compress = params.optBoolean("compress", false);
		if (compress) {
			encoder.setCompressEnabled(compress);
		}
		if (msgType == 1201) {
			method = params.optInt("method", 1);
			channel = params.optInt("channel", 0);
			begin = params.optInt("begin", 0);
			end = params.optInt("end", 0);
		}
		transferMessage = params.optString("tranferMessage", null);
		// Any value for this key puts the session into transfer mode.
		if (transferMessage != null) {
			addToken = params.optBoolean("addToken", true);
		}
		return true;
	}

	@Override
	public void onTimeout(long now) {
		super.onTimeout(now);
		if (!transport.isOpen() || !active)
			return;
		if (!enabled)
			return;
		// A heartbeat is sent only on connection-oriented transports: when idle past the interval,
		// or when now is earlier than lastWriteTime, as after a clock step back.
		if (transport.isConnectionOriented() && (now > lastWriteTime + heartbeatInterval || now < lastWriteTime)) {
			PooledMessage hb = bufferPool.allocate();
			encoder.writeHeartbeat(hb);
			handleIncoming(hb);
		}
	}

	@Override
	protected boolean isCategoryValid() {
		ClientIdentity ci = ClientIdentity.getInstance();
		// These request types skip the category check.
		if (msgType == 100001 || msgType == 100000 || msgType == 1201) {
			return true;
		} else {
			// Only the first 64-bit word of the identity's categories is used. A configured mask
			// with bits {1,3} and identity bits {3,5} narrows to {3}.
			long mask = ci.getCategories().getWords()[0];
			long diff = this.categoryMask;
			// The mask is narrowed in place to its intersection with the token's category
			// mask, so the result sticks for later checks.
			this.categoryMask = categoryMask & mask;
			LogQ.debug("checkCategory: valid categoryList is " + BitMask.bitmaskToString(categoryMask, ","));
			if (categoryMask == 0) {
				LogQ.warn("checkCategory: user categoryList " + mask + " has no intersection with configuration categoryList " + diff + " @" + ci.getName());
				return false;
			}
		}
		return true;
	}
}
