/*
 * Serves binary protocol clients on a socket and translates between them and LDDS. Each incoming
 * client frame must pass a rate limit and a checksum. Logon (S001, S005) then becomes an LDDS
 * packet with the categories and auth token, S004 becomes an LDDS ints packet, and S003 is
 * answered directly. A failure sends a logout and closes. Outgoing LDDS frames pass through
 * sendMessage, which decompresses flagged bodies and converts each type to a binary frame. The
 * header field is filled by sendMessage and read by ParserAdapter and buildRealtimeResponse within
 * the same call.
 */
package com.rennetra.lddsidc.session;

import com.rennetra.lddsidc.auth.AuthManager;
import com.rennetra.lddsidc.bitset.CategorySet;
import com.rennetra.lddsidc.ezei.MessageHandler;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.logger.LoggedException;
import com.rennetra.lddsidc.channel.ChannelFactory;
import com.rennetra.lddsidc.protocol.FrameHeader;
import com.rennetra.lddsidc.protocol.LddsCodec;
import com.rennetra.lddsidc.protocol.ShBinaryCodec;
import com.rennetra.lddsidc.ratelimit.RequestRateLimiter;
import com.rennetra.lddsidc.sequence.MessagePool;
import com.rennetra.lddsidc.sequence.PooledMessage;
import com.rennetra.lddsidc.utils.BufferReads;
import com.rennetra.lddsidc.utils.ByteUtils;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A connection serving binary protocol clients: it answers logon, heartbeat and rebuild requests and converts outgoing messages.
 */
public class RealtimeSession extends AbstractSocketConnection {

	protected ShBinaryCodec protocolCodec = new ShBinaryCodec();
	private LddsCodec dataBuilder = new LddsCodec();
	protected FrameHeader header = new FrameHeader();
	protected MessageHandler parser;

	private int heartbeatInterval = 0;
	private CategorySet categories;

	public RealtimeSession(Selector selector, MessagePool pool, ConnectionListener connectionListener, SocketChannel c) {
		super(selector, pool, connectionListener, c);
		this.protocol = this.protocolCodec;
		if (c != null)
			onServerConnect(c);
	}

	@Override
	protected PooledMessage handleMessage(PooledMessage msg) {
		// Acquired first so every reject path can write a logout into it; sendLogout then releases
		// the request and returns null.
		PooledMessage response = this.bufferFactory.acquire();

		// Every incoming frame, valid or not, counts against the per-second request limit.
		if (!this.requestLimiter.tryAcquire())
			return sendLogout(msg, response, 1, "request times exceeds limit");

		if (!this.protocolCodec.verifyChecksum(msg))
			return sendLogout(msg, response, 1, "bad checksum");

		String msgTag = this.protocolCodec.getCommandTag(msg);
		if (msgTag == null)
			return sendLogout(msg, response, 1, "invalid message type");

		switch (msgTag) {
		case "S001":
			LogQ.debug("receive binary logon");
			if (!handleLogon(msg, response, false))
				return sendLogout(msg, response, 1, "invalid logon message");
			msg.release();
			return response;

		case "S005":
			LogQ.debug("receive binary logon_with_category");
			if (!handleLogon(msg, response, true))
				return sendLogout(msg, response, 1, "invalid logon message");
			msg.release();
			return response;

		case "S003":
			LogQ.debug("receive binary heartbeat");
			this.protocolCodec.writeKeepAlive(response);
			super.sendMessage(response);
			msg.release();
			return null;

		case "S002":
			LogQ.debug("receive binary logout");
			return sendLogout(msg, response, 0, "");

		case "S004":
			LogQ.debug("receive binary rebuild");
			ByteBuffer bb = msg.getBuffer();
			// Skips 24 bytes plus the codec header, then reads five ints in the order command,
			// category, sourceId, startSeq, endSeq; writeIntsPacket takes category before command.
			bb.position(bb.position() + 24 + protocolCodec.getHeaderLength());
			int command = bb.getInt();
			int category = bb.getInt();
			int sourceId = bb.getInt();
			int startSeq = bb.getInt();
			int endSeq = bb.getInt();
			this.dataBuilder.writeIntsPacket(response, category, command, sourceId, startSeq, endSeq, AuthManager.getInstance().getToken());
			msg.release();
			return response;

		default:
			return sendLogout(msg, response, 1, "invalid message type");
		}
	}

	@Override
	public boolean sendMessage(PooledMessage msg) {
		try {
			// An unparsable header closes the session, and the finally block still releases msg.
			if (!BufferReads.matchesHeader(msg, header)) {
				close();
				return false;
			}

			ByteBuffer incomingBuffer = msg.getBuffer();
			if (this.header.isCompressed()) {
				this.protocolCodec.decompressBody(incomingBuffer, this.header);
			}
			PooledMessage response = this.bufferFactory.acquire();
			switch (header.getMsgType()) {
			// A rebuild reply yields two frames: the forwarded response, then a code-0 text
			// message.
			case 1201: { // rebuild
				this.protocolCodec.forwardResponse(msg, response, header);
				super.sendMessage(response);
				this.protocolCodec.writeMessage(response = this.bufferFactory.acquire(), 0, "Data rebuild request responded.");
				super.sendMessage(response);
				return true;
			}

			case 2001:
				this.protocolCodec.forwardPacket(msg, response, header);
				break;

			case 100002: // logon result
			case 100006: {
				handleLoginResponse(msg, response);
				// started is false here either from a nonzero code in handleLoginResponse or
				// because it was never set; the reply is then sent and the session closes.
				if (!this.started) {
					super.sendMessage(response);
					close();
					return true;
				}
				break;
			}

			case 100005:
				this.protocolCodec.writeMessage(response, 1, "");
				break;

			default:
				// Returns null when the decoded output is 40 bytes or less or decoding throws, and
				// the null check below then skips sending.
				response = buildRealtimeResponse(msg, response);
				break;
			}
			if (response == null) {
				return false;
			}
			return super.sendMessage(response);
		} finally {
			// Releases msg on every path, including the early returns.
			msg.release();
		}
	}

	public PooledMessage buildRealtimeResponse(final PooledMessage msg, final PooledMessage response) {
		ByteBuffer bb = response.getBuffer();
		bb.position(0);
		// Saved so a failed decode can roll the codec sequence back and a dropped frame uses up no
		// number.
		long sequence = this.protocolCodec.getSequence().get();
		try {
			// lets the catch clause below accept ParseException
			if (false)
				throw (ParseException) null;
			ByteBuffer requestBuffer = msg.getBuffer();
			requestBuffer.position(0);
			this.parser.decode(requestBuffer, bb, this.protocolCodec.getSequence());
			if (bb.limit() <= 40) {
				response.release();
				return null;
			}
			// Reuses the header filled in by sendMessage, with the decoded length, written over
			// the start of the output.
			this.header.setLength(bb.limit());
			this.header.writeTo(bb);
			bb.position(0);
			return response;
		} catch (ParseException e) {
			this.protocolCodec.getSequence().set(sequence);
			LogQ.error(new LoggedException("EzEI realtime message parse error", e));
		} catch (Exception e) {
			this.protocolCodec.getSequence().set(sequence);
			LogQ.error(new LoggedException("EzEI realtime message parse exception", e));
		}
		response.release();
		return null;
	}

	@Override
	public boolean configure(JSONObject params) {
		try {
			if (this.connection == null)
				this.connection = ChannelFactory.createChannel(params.getString("uri"));
			if (this.connection == null)
				return false;
			if (params.has("params")) {
				JSONObject scanParams = params.getJSONObject("params");
				this.heartbeatInterval = TimeUtils.secondsToMillis(scanParams.optInt("heartbeatInt", 0));
				// Set before the 3 s fallback, so heartbeatInt 0 leaves timeout 0 while heartbeats
				// use 3000 ms.
				this.timeoutMillis = this.heartbeatInterval * 2;
				if (this.heartbeatInterval <= 0)
					this.heartbeatInterval = TimeUtils.secondsToMillis(3);

				if (scanParams.has("categoryList"))
					this.categories = new CategorySet(scanParams.getString("categoryList"), ",");
				else
					this.categories = new CategorySet(-1);

				if (scanParams.has("maxReqNum")) {
					// Replaces the parent's limiter; the optInt default applies only when the
					// value is not an int.
					int requestLimit = scanParams.optInt("maxReqNum", this.requestLimiter.maxPerSecond);
					this.requestLimiter = new RequestRateLimiter(requestLimit);
				}

			} else {
				this.timeoutMillis = TimeUtils.secondsToMillis(60);
				// Without params: timeout 60000 ms and heartbeat 30000 ms.
				this.heartbeatInterval = this.timeoutMillis / 2;
			}
			// The parser exists only after configure succeeds, which buildRealtimeResponse depends
			// on.
			this.parser = new ParserAdapter(this);
			return true;
		} catch (JSONException ex) {
			LogQ.error("param do not exist, " + ex.getMessage());
		}
		return false;
	}

	@Override
	public void onTick(long now) {
		super.onTick(now);
		if (!this.connection.isOpen()) {
			return;
		}
		if (!this.started) {
			return;
		}
		// Keep-alives go only while started and once nothing has been written for
		// heartbeatInterval.
		if (now > this.lastWriteTime + this.heartbeatInterval) {
			PooledMessage msg = this.bufferFactory.acquire();
			this.protocolCodec.writeKeepAlive(msg);
			super.sendMessage(msg);
		}
	}

	public boolean handleLogon(PooledMessage packetBuffer, PooledMessage response, boolean logonWithCategory) {
		// The value is used as the client's heartbeat in seconds: 10 gives 10000 ms and a 20000 ms
		// timeout, and zero or less gives 3000 ms with timeout 0.
		short heartBeatSeconds = this.protocolCodec.getVersion(packetBuffer);
		if (heartBeatSeconds > 0) {
			this.heartbeatInterval = TimeUtils.secondsToMillis(heartBeatSeconds);
			this.timeoutMillis = 2 * this.heartbeatInterval;
		} else {
			this.heartbeatInterval = TimeUtils.secondsToMillis(3);
			this.timeoutMillis = 0;
		}
		ByteBuffer bb = packetBuffer.getBuffer();
		if (!this.protocolCodec.parseAuthFields(bb, logonWithCategory)) {
			return false;
		}
		if (logonWithCategory) {
			// Reads a 256-byte field at header length + 98, and trim drops the zero or space
			// padding before the text is split on '|'.
			bb.position(this.protocolCodec.getHeaderLength() + 24 + 74);
			byte[] cats = new byte[256];
			bb.get(cats);
			this.categories = new CategorySet(new String(cats).trim(), "\\|");
		}
		this.dataBuilder.writeLongsPacket(response, null, this.categories, AuthManager.getInstance().getToken());
		// Binding also resets the codec sequence to 0.
		this.bindUri(this.protocolCodec.getSender(packetBuffer));
		return true;
	}

	/**
	 * Consumes msg: writes code and text into response, sends it, closes, releases msg and returns
	 * null so handleMessage can return its result directly.
	 */
	public PooledMessage sendLogout(PooledMessage msg, PooledMessage response, int code, String text) {
		if (text.length() != 0)
			LogQ.warn("send logout message, text content: " + text);
		this.protocolCodec.writeMessage(response, code, text);
		super.sendMessage(response);
		close();
		msg.release();
		return null;
	}

	private PooledMessage handleLoginResponse(PooledMessage msg, PooledMessage response) {
		ByteBuffer bb = msg.getBuffer();
		// Reads the int code at offset 40 and the 24-byte text after it.
		bb.position(40);
		int errorCode = bb.getInt();
		String errorText = ByteUtils.readString(bb, 24);
		if (errorCode != 0) {
			this.protocolCodec.writeMessage(response, 1, errorText);
			this.started = false;
		} else {
			// On success the URI is cleared, which also zeroes the codec sequence, and a login
			// request carrying the heartbeat in whole seconds is written.
			this.bindUri((String) null);
			this.protocolCodec.writeLoginRequest(response, (short) TimeUtils.millisToSeconds(heartbeatInterval));
		}
		return response;
	}

	@Override
	protected void bindUri(String uri) {
		LogQ.debug(this.getClass().getName() + " clear.");
		// Every bind, bindUri(null) included, restarts the codec sequence at 0.
		this.protocolCodec.getSequence().set(0);
		super.bindUri(uri);
	}
}
