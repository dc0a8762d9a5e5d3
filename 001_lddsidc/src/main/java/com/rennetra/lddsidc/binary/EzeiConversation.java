/*
 * Receives ezei-format frames from one connection and keeps only M101 and M201 messages, which it
 * reorders by their header sequence. It then decompresses and rebuilds each one and wraps it in an
 * LDDS message for the listener. processIncoming filters and hands kept messages to the reorderer,
 * which calls onDeliver in order and onGap for missing ranges. onDeliver runs transcode and always
 * releases the source. The per-security-type settings built in configure decide each output's
 * message type, category and running sequence.
 */
package com.rennetra.lddsidc.binary;

import com.rennetra.lddsidc.buffer.MessagePool;
import com.rennetra.lddsidc.buffer.PooledMessage;
import com.rennetra.lddsidc.buffer.Reorderer;
import com.rennetra.lddsidc.buffer.ReorderListener;
import com.rennetra.lddsidc.buffer.SequenceReorderer;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.protocol.LddsCodec;
import com.rennetra.lddsidc.protocol.OffsetLengthProtocol;
import com.rennetra.lddsidc.protocol.PrefixLengthProtocol;
import com.rennetra.lddsidc.transport.ChannelFactory;
import com.rennetra.lddsidc.utils.ByteUtils;
import com.rennetra.lddsidc.utils.CompressUtils;
import com.rennetra.lddsidc.utils.PositionalReader;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用于接收ezei格式的证券消息
 * 
 * <pre>
 * 消息处理流程：
 * 1、接收ezei数据，M101/M201消息交给重排器按序号送出
 * 2、解压并重新编码，调用listener的onMessage方法送出
 * </pre>
 */
public class EzeiConversation extends ClientBase implements ReorderListener {
	private int heartbeatInterval = 0;
	private Reorderer messageHandler; // 解决ezei传送中乱序的问题
	private byte[] encryptionKey; // 加密因子
	/**
	 * Keyed by the security type byte found as the first body byte; a type not listed here makes
	 * transcode throw, so the message is dropped.
	 */
	private Map securityTypes = new HashMap(); // 证券类型配置, key为证券类型
	private boolean compress = false; // 压缩配置
	private LddsCodec bodyCodec; // 重新编码器

	public EzeiConversation(Selector selector, MessagePool pool,
			SessionListener listener) {
		super(selector, pool, listener);
	}

	@Override
	protected void sendLogon() {
		/* do nothing */
	}

	@Override
	protected PooledMessage processIncoming(PooledMessage message) {
		// Reads the four-character message type and the sequence used for reordering from the
		// frame header.
		String msgType = PositionalReader.readString(message, 0, 4, 4);
		long sequence = PositionalReader.readLong(message, 0, 16);
		LogQ.debug("receive ezei msgType=" + msgType);

		switch (msgType) {
		case "S301": // 心跳
			LogQ.debug("receive ezei heartbeat");
			break;
		case "S001":
		case "S003":
		case "S102":
		case "S201":
		case "S302":
		case "S303":
		case "M002":
		case "F101":
		case "F102":
		case "F002":
		case "FT002":
		case "T101":
			// 上述这些直接丢掉
			break;
		case "M201":
		case "M101":
			// 交给重排器按序号送出
			messageHandler.onMessage(this, message, sequence);
			return null;
		default:
			LogQ.warn("receive ezei msgType error:" + msgType);
			break;
		}
		message.release();
		return null;
	}

	// 丢包告警,打印log
	@Override
	public void onGap(long start, long end) {
		LogQ.warn("lost,start：" + start + "|end：" + end);
	}

	@Override
	public void onDeliver(PooledMessage v) {
		PooledMessage message = null;
		try {
			// The listener gets a new pooled message. The source is released in finally either
			// way, and on any failure nothing is forwarded.
			message = transcode(v, encryptionKey);
			listener.onMessage(message);
			
		} catch (Exception e) {
			e.printStackTrace();
			LogQ.error("ldds decode sse ezei message error!");
			return;
		}finally {
			v.release();
		}
	}

	/** 解压并重新编码 */
	private PooledMessage transcode(PooledMessage message, byte[] encryptionKey) throws Exception {
		ByteBuffer buffer = message.getByteBuffer();
		buffer.position(0);
		// Frame layout is a 4-byte length, 24 header bytes, a 2-byte bitmap, the body and a 4-byte
		// checksum, so the body starts at 30. Example: length 134 gives bodyLen 134 - 30 - 4 =
		// 100.
		int bufferLen = buffer.getInt();
		int bodyStart = 30;
		int bodyLen = bufferLen - bodyStart - 4;
		if (bodyLen <= 0)
			throw new Exception("ezei message error! bodyLen = " + bodyLen);

		skipBytes(buffer, 24);
		short Bitmap = buffer.getShort();
		if (bodyLen > buffer.remaining())
			throw new Exception("ezei message error! bodyLen = " + bodyLen
					+ ", available = " + buffer.remaining());
		byte[] initBody = new byte[bodyLen]; // 源消息体
		buffer.get(initBody);
		// Bit 3 of the bitmap marks a compressed body.
		if ((Bitmap & 8) == 8) {// 源消息体压缩,需要解压
			initBody = CompressUtils.decompress(initBody);
		}
		// clear only resets position and limit, so header bytes 4 to 27 of the source stay in
		// place while length, bitmap, body and checksum are rewritten around them.
		buffer.clear();
		byte securityType = initBody[0]; // 获取到证券类型
		// 下面对解压过后的源消息体重新组装
		// 消息长度
		buffer.putInt(initBody.length + bodyStart + 4); // 源消息体长度+协议头长度+校验和长度
		// 消息头标识
		short bitmap = (short) (Bitmap & 0x7fff/* 0111 1111 1111 1111 */);
		// The bitmap goes back at offset 28 with its highest bit cleared; a decompressed body too
		// big for the buffer makes put throw, which onDeliver logs.
		buffer.position(12 + 16);
		buffer.putShort(bitmap);
		// 消息体
		buffer.put(initBody);
		// 校验和
		buffer.putInt(ByteUtils.checksum(buffer, 0));
		buffer.flip(); // 为读取数据做准备

		/**
		 * 证券类型获取到后,从map表中查询是否存在,不存在则抛出异常.丢弃此消息
		 */
		SecurityInfo securityInfo = (SecurityInfo) securityTypes.get(Byte
				.valueOf(securityType));
		if (securityInfo == null) {
			throw new Exception("ezei error! securityType = " + securityType);
		}
		// The whole rebuilt frame becomes the body of the outgoing message, stamped with the
		// type's configured message type, category and its own running sequence.
		byte[] crypt = new byte[buffer.remaining()];
		buffer.get(crypt, buffer.position(), buffer.remaining());
		PooledMessage pm = bufferPool.allocate();
		bodyCodec.writeMessageOrdered(pm, securityInfo.msgType,
				securityInfo.category, securityInfo.sequence++, crypt.length,
				0, crypt);
		return pm;
	}

	private void skipBytes(ByteBuffer buffer, int size) {
		buffer.position(buffer.position() + size);
	}

	@Override
	public boolean configure(JSONObject config) {
		if(transport==null) transport=ChannelFactory.create(config.getString("uri"));
		
		if (config.has("params")) {
			JSONObject params = config.getJSONObject("params");
			heartbeatInterval = TimeUtils.secondsToMillis(
					params.optInt("heartbeatInt", 30)); // default 30.
			this.timeout = heartbeatInterval * 2;

			bodyCodec = new LddsCodec();
			compress = params.optBoolean("compress", false);
			bodyCodec.setCompressEnabled(compress);

			// The reorder window size comes from "waitQueue", default 5.
			messageHandler = new SequenceReorderer(params.optInt("waitQueue",
					5)); // 初始化messageHandler对象
			this.encryptionKey = readFile(params
					.optString("encryFile", ""));
			if (this.encryptionKey == null) {
				LogQ.warn("encryfile is not exist！");
			}

			// Two heartbeats: the default 30 seconds gives 60000 ms.
			timeout = TimeUtils.secondsToMillis(params.optInt("heartbeatInt",
					30)) * 2;
			// A positive "playspeed" selects OffsetLengthProtocol framing, otherwise
			// PrefixLengthProtocol.
			repeatCount = params.optInt("playspeed", 0);
			if (repeatCount > 0) {
				parser = new OffsetLengthProtocol();
			} else {
				parser = new PrefixLengthProtocol();
			}
			JSONArray categoryArray = params.optJSONArray("securityType");
			// Without a securityType list configure fails, since no message could be mapped.
			if (categoryArray == null) {
				return false;
			}
			for (int i = 0; i < categoryArray.length(); i += 1) {
				SecurityInfo si = new SecurityInfo(this);
				JSONObject securityObj = categoryArray.getJSONObject(i);
				// "type" is a decimal string narrowed to a byte, to match the first body byte.
				si.securityType = Integer.valueOf(securityObj.getString("type"))
						.byteValue();
				si.category = securityObj.getInt("category");
				si.msgType = securityObj.getInt("messageType");
				this.securityTypes.put(Byte.valueOf(si.securityType), si);
			}
		}
		return true;
	}

	/**
	 * Returns the whole file as bytes, or null for an empty name, a missing file or a read error.
	 */
	private byte[] readFile(String encryFile) {
		if (encryFile == null || "".equals(encryFile)) {
			return null;
		}
		File f = new File(encryFile);
		if (!f.exists()) {
			return null;
		}

		FileInputStream is = null;
		try {
			is = new FileInputStream(f);
			byte[] data = new byte[(int) f.length()];
			is.read(data);
			return data;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (null != is) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	@Override
	public boolean begin() {
		return super.begin();
	}

	@Override
	protected void startSession(String reason) {
		LogQ.debug(getClass().getSimpleName() + " clear.");
		// The reorderer is cleared before the base class restarts the session.
		messageHandler.clear();
		super.startSession(reason);
	}
}
