/*
 * Server-side SJS session for an accepted socket. It answers a logon by echoing it with the ids
 * swapped and adopts the client's heartbeat. It forwards rebuild messages (result 390094) as type
 * 1201 frames, drops heartbeats, and closes on any other message. In sendMessage, outgoing frames
 * whose header is marked compressed are decompressed into a new pooled message first. onTick sends
 * a status packet whenever heartbeatInterval passes with no write.
 */
package com.rennetra.lddsidc.session;

import com.rennetra.lddsidc.logger.LogQ;

import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import org.json.JSONObject;

import com.rennetra.lddsidc.channel.ChannelFactory;
import com.rennetra.lddsidc.protocol.FrameHeader;
import com.rennetra.lddsidc.protocol.SjsCodec;
import com.rennetra.lddsidc.sequence.MessagePool;
import com.rennetra.lddsidc.sequence.PooledMessage;
import com.rennetra.lddsidc.utils.BufferReads;
import com.rennetra.lddsidc.utils.CompressionUtils;
import com.rennetra.lddsidc.utils.TimeUtils;

/**
 * 接收消息处理
 */
public class DecompressingConnection extends AbstractSocketConnection {

	private SjsCodec logonCodec;
	private FrameHeader headerWriter = new FrameHeader();
	private int heartbeatInterval = 0;
	private int category = 25;

	public DecompressingConnection(Selector selector,
			MessagePool bufferFactory, ConnectionListener owner,
			SocketChannel socket) {
		super(selector, bufferFactory, owner, socket);
		this.logonCodec = new SjsCodec();
		this.protocol = this.logonCodec;
		// The 60-second timeout applies until configure or a logon changes it.
		timeoutMillis = TimeUtils.secondsToMillis(60);
		// An accepted socket starts the session right away.
		if (socket != null) {
			onServerConnect(socket);
		}
	}

	@Override
	protected PooledMessage handleMessage(PooledMessage message) {
		int resultCode = logonCodec.getResultCode(message);
		if (resultCode == 1) {
			// The reply puts the logon's name in the first id argument and its account in the
			// second, with an empty password and the same version. The client's status field is
			// read as its heartbeat in seconds.
			String senderCompId = logonCodec.getAccount(message);
			String account = logonCodec.getName(message);
			heartbeatInterval = logonCodec.getStatus(message);
			String version = logonCodec.getMessage(message);
			message.release();
			PooledMessage response = bufferFactory.acquire();
			logonCodec.writeSjsPacket(response, account, senderCompId,
					heartbeatInterval, "", version);
			// The timeout is taken from the converted heartbeat before the 3-second floor applies,
			// so a heartbeat of 0 gives timeout 0 but heartbeatInterval 3000.
			heartbeatInterval = TimeUtils.secondsToMillis(heartbeatInterval);
			this.timeoutMillis = heartbeatInterval * 2;
			if (heartbeatInterval <= 0) {
				// 如果设置的心跳时间为零的话，在session connection 中出现发送心跳信息为硬循环的问题。
				heartbeatInterval = TimeUtils.secondsToMillis(3);
			}
			// The URI is bound only if the reply was accepted for sending.
			if (this.sendMessage(response)) {
				bindUri(senderCompId);
			}		
			return null;
		} else if (resultCode == 3) {
			LogQ.debug("receive sjsv5 heartbeat");
			message.release();
			return null;
		} else if (resultCode == 390094) {
			LogQ.info("receive rebuild message");
			// 转为1201类型消息直接输出
			headerWriter.initHeader(1201);
			headerWriter.setLength(message.getBuffer().limit());
			headerWriter.setCategory(category);
			// Every rebuild message gets sequence 1 and flags 2; no counter is kept.
			headerWriter.setSequence(1);
			headerWriter.setFlags(2);
			headerWriter.setTimestamp(TimeUtils.millisOfDay(-1));			
			headerWriter.writeTo(message.getBuffer());
			return message;
		} else {
			message.release();
			this.close();
			LogQ.debug("receive unknown type sjsv5 message");
			return null;
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean configure(JSONObject session) {
		if (this.connection == null) {
			this.connection = ChannelFactory.createChannel(session
					.getString("uri"));
		}
		if (this.connection == null) {
			return false;
		}
		if (session.has("params")) {
			JSONObject config = session.getJSONObject("params");
			heartbeatInterval = TimeUtils.secondsToMillis(config.optInt(
					"heartbeatInt", 30));
			this.timeoutMillis = heartbeatInterval * 2;
			this.category = config.optInt("category", 25);
		}
		return true;
	}
	

	@Override
	public void onTick(long now) {
		super.onTick(now);
		if (!connection.isOpen() || !started) {
			return;
		}
		// Example: heartbeatInterval 3000 and last write 50000 send a status packet once now
		// passes 53000.
		int interval = this.heartbeatInterval > 0 ? this.heartbeatInterval
				: TimeUtils.secondsToMillis(3);
		if (now > (this.lastWriteTime + interval)) {
			PooledMessage message = this.bufferFactory.acquire();
			this.logonCodec.writeSjsStatus(message);
			this.sendMessage(message);
		}
	}

	@Override
	public boolean sendMessage(PooledMessage message) {
		// Frames that do not match pass through unchanged; after a match, headerWriter's
		// compressed flag and length describe this message.
		if (!BufferReads.matchesHeader(message, headerWriter)) {
			return super.sendMessage(message);
		}
		if (headerWriter.isCompressed()) {
			ByteBuffer buf = message.getBuffer();
			int length = headerWriter.getLength();
			// The length must cover the 40-byte prefix and fit within the buffer. Example: length
			// 100 with limit 120 copies 60 payload bytes starting at offset 40.
			if (length < 40 || length > buf.limit()) {
				message.release();
				LogQ.info("ldds invalid length for sjs data:" + length);
				return false;
			}
			byte[] data = new byte[length - 40];
			buf.position(40);
			buf.get(data);
			message.release();
			PooledMessage newMessage = bufferFactory.acquire();
			// The new frame is marked uncompressed and its length is the output size plus 40, so
			// 500 decompressed bytes give 540. Output larger than capacity minus 40 is rejected.
			headerWriter.setCompressed(false);
			ByteBuffer writer = newMessage.getBuffer();
			writer.position(40);
			byte[] output = CompressionUtils.decompress(data);
			if (output != null && output.length > writer.capacity() - 40) {
				newMessage.release();
				LogQ.info("ldds decompressed sjs data exceeds buffer size:"
						+ output.length);
				return false;
			}
			if (output != null) {
				headerWriter.setLength(output.length + 40);
				headerWriter.writeTo(writer);
				writer.put(output);
				writer.flip();
				// The original message was already released above; only newMessage is sent.
				message = null;
				return super.sendMessage(newMessage);
			} else {
				// A null decompression result releases the new message and returns false.
				newMessage.release();
				LogQ.info("ldds decompress error for sjs data");
			}
			return false;
		}
		return super.sendMessage(message);

	}

}
