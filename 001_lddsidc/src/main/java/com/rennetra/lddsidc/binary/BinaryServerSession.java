/*
 * Server side of the downstream binary protocol. processIncoming checks each client message
 * against the rate limiter and the checksum, and answers heartbeats itself. It turns a logon
 * (S001, S005) or a rebuild (S004) into an LDDS request that it returns to the caller, and ends
 * the session with a notice on anything else. handleIncoming parses LDDS-side messages into the
 * shared requestHeader and turns them into binary replies, notices or wrapped data, using
 * serverProtocol and the ToBinaryCallback set by configure. The serverProtocol sequence is reset
 * by startSession and stepped back when a conversion fails.
 */
package com.rennetra.lddsidc.binary;

import com.rennetra.lddsidc.auth.ClientIdentity;
import com.rennetra.lddsidc.buffer.MessagePool;
import com.rennetra.lddsidc.buffer.PooledMessage;
import com.rennetra.lddsidc.translator.MessageTranslator;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.logger.LoggedException;
import com.rennetra.lddsidc.protocol.LddsCodec;
import com.rennetra.lddsidc.protocol.MessageHeader;
import com.rennetra.lddsidc.protocol.ShMessageCodec;
import com.rennetra.lddsidc.ratelimit.PerSecondLimiter;
import com.rennetra.lddsidc.transport.ChannelFactory;
import com.rennetra.lddsidc.utils.BitMask;
import com.rennetra.lddsidc.utils.ByteUtils;
import com.rennetra.lddsidc.utils.PositionalReader;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class BinaryServerSession extends SocketConnection {
	/**
	 * 解读下联会话内容.
	 */
	protected ShMessageCodec serverProtocol = new ShMessageCodec();
	/**
	 * 独占，用于在S004时封装接受的报文
	 */
	private LddsCodec rebuildResponder = new LddsCodec();
	/**
	 * 独占，用于解析请求
	 */
	MessageHeader requestHeader = new MessageHeader();
	/**
	 * 接受请求，转发到上联处理
	 */
	protected MessageTranslator converter;
	/**
	 * 当前心跳间隔,毫秒.
	 */
	private int heartbeatTimeout = 0;
	/**
	 * 位图记录的客户端加入的种类位
	 */
	private long categories = -1;

	public BinaryServerSession(Selector selector, MessagePool messagePool, SessionListener listener,
			SocketChannel sc) {
		super(selector, messagePool, listener, sc);
		parser = serverProtocol;
		if (sc != null) {
			acceptChannel(sc);
		}
	}

	/**
	 * 处理下联交易.　按照msgType解析,根据不同的消息类型进行处理,同时记录下联的请求信息.
	 */
	@Override
	protected PooledMessage processIncoming(PooledMessage msgRead) {

		// msgSend is allocated before any check because every branch uses it: it is returned,
		// handed to super.handleIncoming, or used by sendLogout to send the closing notice.
		var msgSend = bufferPool.allocate();
		// Over the per-second limit, the client gets a notice with code 1 and the connection is
		// closed.
		if (!rateLimiter.tryAcquire()) {
			return sendLogout(msgRead, msgSend, 1, "request times exceeds limit");
		}
		// 验证校验和
		if (!serverProtocol.verifyChecksum(msgRead)) {
			return sendLogout(msgRead, msgSend, 1, "bad checksum");
		}
		// 获取类型
		String type = serverProtocol.readType(msgRead);
		if (type == null) {
			return sendLogout(msgRead, msgSend, 1, "invalid message type");
		}
		// 特殊处理认证,登出,心跳等,直接回复.
		switch (type) {
			case "S001":
				LogQ.debug("receive binary logon");
				if (handleLogon(msgRead, msgSend, false)) {
					// On a valid logon the request is released and the LDDS login that handleLogon
					// wrote is returned.
					msgRead.release();
					return msgSend;
				}
				return sendLogout(msgRead, msgSend, 1, "invalid logon message");
			case "S005":
				LogQ.debug("receive binary logon_with_category");
				if (handleLogon(msgRead, msgSend, true)) {
					msgRead.release();
					return msgSend;
				}
				return sendLogout(msgRead, msgSend, 1, "invalid logon message");
			case "S003":
				LogQ.debug("receive binary heartbeat");
				// 心跳.
				serverProtocol.writeHeartbeat(msgSend);
				// The heartbeat is answered directly through the base handleIncoming, so null is
				// returned.
				super.handleIncoming(msgSend);
				msgRead.release();
				return null;
			case "S002":
				LogQ.debug("receive binary logout");
				return sendLogout(msgRead, msgSend, 0, "");
			case "S004": {
				LogQ.debug("receive binary rebuild");
				if (!active) {
					return sendLogout(msgRead, msgSend, 1, "rebuild request before logon");
				}
				var bb = msgRead.getByteBuffer();
				// Skips 24 bytes plus the codec header length past the current position. The body
				// then holds five ints: type, start, end, repeat and count.
				bb.position(bb.position() + 24 + serverProtocol.getHeaderLength());
				int type2 = bb.getInt();
				int start = bb.getInt();
				int end = bb.getInt();
				int repeat = bb.getInt();
				int count = bb.getInt();
				// 封装为重建请求.
				rebuildResponder.writeDataPacket(msgSend, start, type2, end, repeat, count,
						ClientIdentity.getInstance().getToken());
				msgRead.release();
				return msgSend;
			}
		}
		return sendLogout(msgRead, msgSend, 1, "invalid message type");
	}

	/**
	 * 重算，投递交易等。返回Boolean表示是否成功.
	 */
	@Override
	public boolean handleIncoming(PooledMessage msg) {
		try {
			/**
			 * 解读报文中的类型.即可确认是否按照约定. 特殊处理app内部报文,登陆等。
			 */
			if (!PositionalReader.read(msg, requestHeader)) {
				// A header that cannot be read closes the session, and the finally block still
				// releases msg.
				close();
				return false;
			}

			var bb = msg.getByteBuffer();
			if (requestHeader.isCompressed()) {
				serverProtocol.unpackBody(bb, requestHeader);
			}

			var response = bufferPool.allocate();
			switch (requestHeader.getMsgType()) {
				case 100002: // lddsCode 回应数据重建
					response = handleRebuildResponse(msg, response);
					// A nonzero errNo in handleRebuildResponse clears active, so the notice is
					// sent and the connection closed instead of continuing.
					if (!active) {
						super.handleIncoming(response);
						close();
						return true;
					}
					break;
				case 100005:
					serverProtocol.writeNotice(response, 1, "");
					break;
				case 1201: {
					// A rebuild response goes out as two messages: the wrapped data first, then a
					// notice with code 0.
					serverProtocol.wrapResponse(msg, response, requestHeader);
					super.handleIncoming(response);
					response = bufferPool.allocate();
					serverProtocol.writeNotice(response, 0, "Data rebuild request responded.");
					super.handleIncoming(response);
					return true;
				}
				case 2001:
					serverProtocol.wrapForward(msg, response, requestHeader);
					break;
				default:
					// All other types go through the converter. A null result means nothing is
					// sent and false is returned.
					response = convertToBinary(msg, response);
					break;
			}

			return response != null && super.handleIncoming(response);

		} finally {// 不管如何都需要释放
			// msg is released on every path, so nothing called above may keep a reference to it.
			msg.release();
		}

	}

	/**
	 * 调用回调转换电文.凡是涉及回调的，都必须使用.
	 */
	public PooledMessage convertToBinary(PooledMessage request, PooledMessage response) {
		var bb = response.getByteBuffer();
		bb.position(0);
		try {
			bb = request.getByteBuffer();
			bb.position(0);
			converter.translate(bb, response.getByteBuffer(), serverProtocol.getSequence());
			// 如果转换结果的长度<=40,无合规电文，返回null.
			if (response.getByteBuffer().limit() <= 40) {
				response.release();
				return null;
			}
			// The header parsed from the request is reused. Only its length changes, and it is
			// then written over the start of the response.
			requestHeader.length(response.getByteBuffer().limit());
			requestHeader.writeTo(response.getByteBuffer());
			response.getByteBuffer().position(0);

			return response;
		} catch (ParseException e) {
			// 格式转换失败，则丢弃.
			serverProtocol.getSequence().decrementAndGet();
		} catch (Exception e) {
			// On either failure the shared sequence is stepped back by one, so the dropped message
			// does not use up a number.
			serverProtocol.getSequence().decrementAndGet();
			LogQ.e(new LoggedException("ToBinary error", e));
		}
		response.release();
		return null;
	}

	/**
	 * 读取配置.
	 */
	@Override
	public boolean configure(JSONObject cfg) {

		try {
			if (transport == null) {
				// 底层监听.
				transport = ChannelFactory.create(cfg.getString("uri"));
			}
			if (transport == null) {
				return false;
			}

			if (cfg.has("params")) {
				JSONObject jo = cfg.getJSONObject("params");
				heartbeatTimeout = TimeUtils.secondsToMillis(jo.optInt("heartbeatInt", 0));
				// timeout is computed before the 3-second fallback. A heartbeatInt of 0, or none
				// at all, leaves timeout at 0 while heartbeats still use 3 seconds.
				timeout = 2 * heartbeatTimeout;
				if (heartbeatTimeout <= 0) {
					heartbeatTimeout = TimeUtils.secondsToMillis(3);
				}
				if (jo.has("categoryList")) {
					// categoryList is comma separated. Without it, categories is -1, with all bits
					// set.
					categories = BitMask.parseBitmask(jo.getString("categoryList"), ",");
				} else {
					categories = -1;
				}
				if (jo.has("maxReqNum")) {
					// maxReqNum replaces the limiter, and the old limit only serves as the default
					// when the value cannot be read as an int.
					var rps = jo.optInt("maxReqNum", rateLimiter.maxPerSecond);
					rateLimiter = new PerSecondLimiter(rps);
				}
			} else {
				timeout = TimeUtils.secondsToMillis(60);
				// Without params the timeout is 60 seconds and the heartbeat is half that, 30
				// seconds.
				heartbeatTimeout = timeout / 2;
			}

			// A new ToBinaryCallback is created on each configure. convertToBinary depends on it,
			// so configure must come before data arrives.
			converter = new ToBinaryCallback(this);
			return true;
		} catch (JSONException x) {
			LogQ.error("param do not exist, " + x.getMessage());
		}

		return false;
	}

	/**
	 * onTimeout. 除了通知会话和读缓冲时间，就是处理发送心跳.
	 */

	@Override
	public void onTimeout(long ms) {
		super.onTimeout(ms);
		if (!transport.isOpen()) {
			return;
		}
		if (!active) { // 认证之前不发送心跳.
			return;
		}
		// 处理正常的心跳.
		if (ms > lastWriteTime + heartbeatTimeout) {
			// 发送心跳。
			var msg = bufferPool.allocate();
			// Compares the ms argument with the base lastWriteTime, so any write, not only a
			// heartbeat, postpones the next heartbeat.
			serverProtocol.writeHeartbeat(msg);
			super.handleIncoming(msg);
		}
	}

	/**
	 * 处理登录请求并写登录应答.
	 */
	public boolean handleLogon(PooledMessage request, PooledMessage response, boolean hasCategory) {

		// The client's heartbeat value sets the timers before the login body is validated. For
		// example, a flag of 5 gives a 5-second heartbeat and a 10-second timeout, and 0 or less
		// gives 3 seconds with timeout 0.
		short hb = serverProtocol.readFlag(request);
		if (hb > 0) {
			heartbeatTimeout = TimeUtils.secondsToMillis(hb);
			timeout = 2 * heartbeatTimeout;
		} else {
			heartbeatTimeout = TimeUtils.secondsToMillis(3);
			timeout = 0;
		}
		var bb = request.getByteBuffer();
		// 二进制登陆请求
		if (!serverProtocol.parseLogin(bb, hasCategory)) {
			return false;
		}
		if (hasCategory) {// 有
			// The category list is a 256-byte field at header length + 24 + 74. trim drops
			// trailing spaces or zero bytes before the list is split on pipes.
			bb.position(serverProtocol.getHeaderLength() + 24 + 74);// 根据登录位置调整.
			byte[] buffer = new byte[256];
			bb.get(buffer);
			categories = BitMask.parseBitmask(new String(buffer).trim(), "\\|");
		}
		/**
		 * 注册数据分类信息，用于上联数据分发.
		 */
		rebuildResponder.writeLogin(response, null, categories, ClientIdentity.getInstance().getToken());

		/**
		 * 以登录者标识开始会话
		 */
		startSession(serverProtocol.readAppId(request));
		/**
		 * 此时完成握手
		 */
		return true;
	}

	public PooledMessage sendLogout(PooledMessage request, PooledMessage response, int code, String msg) {
		if (msg.length() != 0) {
			LogQ.warn("send logout message, text content: " + msg);
		}
		serverProtocol.writeNotice(response, code, msg);
		super.handleIncoming(response);
		// The notice is handed to the base handleIncoming before close. Then the request is
		// released and null is returned, so the caller has nothing more to send.
		close();
		request.release();
		return null;
	}

	/**
	 * 处理上联认证应答.
	 */
	private PooledMessage handleRebuildResponse(PooledMessage request, PooledMessage response) {
		var bb = request.getByteBuffer();
		// errNo is the int at offset 40, and a 24-byte text follows it.
		bb.position(40);
		int errNo = bb.getInt();
		String text = ByteUtils.readString(bb, 24);
		if (errNo != 0) {
			serverProtocol.writeNotice(response, 1, text);
			active = false;
		} else {
			startSession((String) null);
			// On success the session starts, and the reply is a binary logon that carries the
			// heartbeat back in seconds.
			serverProtocol.writeLogin(response, (short) TimeUtils.millisToSeconds(heartbeatTimeout));
		}
		return response;
	}

	/**
	 * startSession时将序号置为0.
	 */
	@Override
	protected void startSession(String rtsn) {
		LogQ.debug(getClass().getSimpleName() + " clear.");
		// The reply sequence restarts from 0 each time a session starts, on both logon paths.
		serverProtocol.getSequence().set(0);
		super.startSession(rtsn);
	}

}
