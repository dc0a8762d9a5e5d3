/*
 * Builds and parses frames with a 40-byte header region, then a 24-byte body header (4-character
 * type, 8-byte timestamp, 8-byte sequence, 4-byte body length), the body and a 4-byte checksum.
 * Each writer calls writeHeader, puts its body and ends with finishFrame, which appends the
 * checksum and flips the buffer. Readers take fields at offsets past the header region; unpackBody
 * rewrites a compressed packet in place using MessageHeader. The sequence counter is shared by
 * every frame this codec writes.
 */
package com.rennetra.lddsidc.protocol;

import com.rennetra.lddsidc.buffer.PooledMessage;
import com.rennetra.lddsidc.utils.ByteUtils;
import com.rennetra.lddsidc.utils.CompressUtils;
import com.rennetra.lddsidc.utils.PositionalReader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 二进制传输协议。以S开头的消息是管理消息；
 * 
 */
public class ShMessageCodec implements PacketCodec {

	/**
	 * incrementAndGet in writeHeader makes the first frame carry 1; getSequence exposes this live
	 * counter.
	 */
	private AtomicLong sequence = new AtomicLong(0);

	private String appId = null;
	private String appKey = null;
	private String token = null;
	private short status = 3;

	public ShMessageCodec() {
	}

	/**
	 * 用于登录验证过程
	 * 
	 */
	public ShMessageCodec(String _appId, String _appKey, String _token) {
		appId = _appId;
		appKey = _appKey;
		token = _token;
	}

	/**
	 * 判断包完整所需的最小长度
	 * 
	 */
	@Override
	public int getMinLength(PooledMessage message) {
		return 24;
	}

	/**
	 * 取得包格式中指示的总包长度
	 * 
	 */
	@Override
	public int getPacketLength(PooledMessage message) throws IOException {
		// Covers the body header, the body and the checksum, but not the 40-byte region from
		// getHeaderLength: a 74-byte login body gives 24 + 74 + 4 = 102.
		int len = 24 + PositionalReader.readInt(message, 20, getHeaderLength()) + 4;
		if (len < 0 || len > message.getByteBuffer().capacity()) {
			throw new IOException("SHBinaryProtocol Length error:" + len);
		}
		return len;
	}

	/**
	 * 包头长度
	 * 
	 */
	@Override
	public int getHeaderLength() {
		return 40;
	}

	/**
	 * 留白以重写长度
	 * 
	 */
	private void resetLength(ByteBuffer buffer) {
		buffer.position(0);
		// Only the first 4 bytes of the header region are zeroed; the rest of it is left as it
		// was.
		buffer.putInt(0);
	}

	/**
	 * 写一个消息头
	 * 
	 */
	private void writeHeader(ByteBuffer buffer, String msgType, int msgLen) {
		resetLength(buffer);
		buffer.position(getHeaderLength());
		ByteUtils.putString(buffer, msgType, 4);
		// The local time as digits yyyyMMddHHmmss times 1000, so the last three digits, the
		// milliseconds, are always zero.
		buffer.putLong(Long.valueOf(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())) * 1000L);
		buffer.putLong(sequence.incrementAndGet());
		buffer.putInt(msgLen);
	}

	/**
	 * 计算校验和写包尾，并转为从0开始读的准备
	 * 
	 */
	public void finishFrame(ByteBuffer buffer) {
		// The sum covers the body header and body, from offset 40 up to the current position; the
		// flip then sets the limit to the frame end and the position to 0.
		buffer.putInt(checksum(buffer, getHeaderLength(), buffer.position()));
		buffer.flip();
	}

	/**
	 * 写出一条登录消息
	 * 
	 */
	public void writeLogin(PooledMessage message, short _status) {
		ByteBuffer buffer = message.getByteBuffer();
		// 74 bytes: appId 32, appKey 32, status 2, token 8.
		writeHeader(buffer, "S001", 32 + 32 + 2 + 8);
		ByteUtils.putString(buffer, appId, 32);
		ByteUtils.putString(buffer, appKey, 32);
		buffer.putShort(_status);
		ByteUtils.putString(buffer, token, 8);
		finishFrame(buffer);
	}

	/**
	 * 创建心跳包
	 * 
	 */
	public void writeHeartbeat(PooledMessage message) {
		ByteBuffer buffer = message.getByteBuffer();
		writeHeader(buffer, "S003", 0);
		finishFrame(buffer);
	}

	/**
	 * 创建通告包
	 * 
	 */
	public void writeNotice(PooledMessage message, int code, String info) {
		ByteBuffer buffer = message.getByteBuffer();
		writeHeader(buffer, "S002", 4 + 256);
		buffer.putInt(code);
		ByteUtils.putString(buffer, info, 256);
		finishFrame(buffer);
	}

	/**
	 * 封装客户端响应包
	 * 
	 */
	public PooledMessage wrapResponse(PooledMessage s, PooledMessage t, MessageHeader header) {
		ByteBuffer b = t.getByteBuffer();
		// The declared length is fixed at 48 whatever is copied; the body is the int at source
		// offset 40, the header category, then the source bytes from offset 44 to its limit.
		writeHeader(b, "S004", 4 + 4 + 4 + 4 + 32);
		ByteBuffer o = s.getByteBuffer();
		o.position(40);
		b.putInt(o.getInt());
		b.putInt(header.getCategory());
		b.put(o);
		finishFrame(b);
		return t;
	}

	/**
	 * 包装转发包
	 * 
	 */
	public void wrapForward(PooledMessage s, PooledMessage t, MessageHeader head) {
		ByteBuffer o = s.getByteBuffer();
		o.position(40);
		ByteBuffer n = t.getByteBuffer();
		// Source payload from offset 40 plus the category and sequence ints: a source limit of 140
		// gives 100 + 8 = 108.
		int len = o.limit() - o.position() + 4 + 4;
		writeHeader(n, String.valueOf(2001), len);
		// 下面的字节数要算在消息长度内
		n.putInt(head.getCategory());
		n.putInt(head.getSequence());
		n.put(o);
		finishFrame(n);
	}

	/**
	 * 为转发消息重做包装
	 * 
	 */
	public void wrapMessage(ByteBuffer s, ByteBuffer buffer, MessageHeader head) {
		s.position(40);

		int len = s.limit() - s.position() + 4 + 4;
		// The type field is the header message type as a decimal string, put in a 4-byte field.
		writeHeader(buffer, String.valueOf(head.getMsgType()), len);
		// 下面的字节数要算在消息长度内
		buffer.putInt(head.getCategory());
		buffer.putInt(head.getSequence());
		buffer.put(s);
		finishFrame(buffer);
	}

	/**
	 * 读认证信息
	 * 
	 */
	public boolean parseLogin(ByteBuffer message, boolean bigFlag) {
		int len = message.limit() - message.position() - getHeaderLength();
		// Sizes count from the current position past the header region: 102 is 24 + 74 + 4, and
		// 358 adds 256 more body bytes.
		if (!bigFlag && len != 102) {
			return false;
		}
		if (bigFlag && len != 358) {
			return false;
		}
		int start = message.position();
		// The fields start 64 bytes in: 40 of header region and 24 of body header.
		message.position(start + 24 + getHeaderLength());
		byte[] b = new byte[32];
		message.get(b);
		// new String uses the platform charset and keeps any padding bytes; appId, appKey and
		// token are overwritten here and are what writeLogin sends later.
		appId = new String(b);
		b = new byte[32];
		message.get(b);
		appKey = new String(b);
		status = message.getShort();
		b = new byte[8];
		message.get(b);
		token = new String(b);
		// The position is restored, so the frame can still be read from its start.
		message.position(start);
		return true;
	}

	/**
	 * 解压数据包body，并重写包头
	 * 
	 * @param source
	 * @param header
	 */
	public void unpackBody(ByteBuffer source, MessageHeader header) {
		int total = header.length();
		// A length outside 40 up to the limit leaves the packet unchanged with position 0.
		if (total < 40 || total > source.limit()) {
			source.position(0);
			return;
		}
		source.position(40);
		byte[] b = new byte[total - source.position()];
		source.get(b);
		// A null result keeps the bytes as they were.
		byte[] ok = CompressUtils.decompress(b);
		if (ok == null) {
			ok = b;
		}
		// A body that does not fit after the header leaves the packet unchanged with position 0.
		if (ok.length > source.capacity() - 40) {
			source.position(0);
			return;
		}
		source.limit(source.capacity());
		source.position(0);
		// Reading the header again overwrites the caller's header from the buffer before length
		// and flag are rewritten. A 60-byte compressed body that expands to 500 bytes gives length
		// 540, which needs a capacity of at least 540.
		header.readFrom(source);
		header.length(40 + ok.length);
		header.setCompressed(false);
		header.writeTo(source);
		source.position(40);
		source.put(ok);
		// The limit becomes 40 plus the decompressed size.
		source.flip();
	}

	/**
	 * 读消息类型
	 * 
	 */
	public String readType(PooledMessage s) {
		return PositionalReader.readString(s, 0, 4, getHeaderLength());
	}

	/**
	 * 读消息长度
	 * 
	 */
	public int readLength(PooledMessage s) {
		return PositionalReader.readInt(s, 20, getHeaderLength());
	}

	/**
	 * 读数据包中的状态标志
	 * 
	 */
	public short readFlag(PooledMessage s) {
		// Offset 88 is 24 + 32 + 32, where a login body keeps its status.
		return PositionalReader.readShort(s, 88, getHeaderLength());
	}

	/**
	 * 读消息包中的应用标识
	 * 
	 */
	public String readAppId(PooledMessage s) {
		return PositionalReader.readString(s, 24, 32, getHeaderLength());
	}

	/**
	 * 计算消息的校验和是否正确
	 * 
	 */
	public boolean verifyChecksum(PooledMessage s) {
		ByteBuffer buffer = s.getByteBuffer();
		int begin = buffer.position();
		// 从消息头之后计算，到校验和前
		int calCK = checksum(buffer, getHeaderLength(), buffer.limit() - 4);
		int len = readLength(s);
		buffer.position(begin + getHeaderLength() + 24 + len);
		int recordCK = buffer.getInt();
		buffer.position(begin);
		if (recordCK != calCK) {
			return false;
		}
		return true;
	}

	/**
	 * 计算消息中指定部分的校验和，非直接向包写入
	 * 
	 * @param s
	 * @param start
	 *            开始位置（包含）
	 * @param end
	 *            结尾位置（不包含）
	 */
	public int checksum(ByteBuffer s, int start, int end) {
		int b = s.position();
		byte checksum = 0;
		for (int ii = start; ii < end; ii++) {
			// The byte sum wraps: bytes 200 and 100 add to 44, which is 300 mod 256.
			checksum += s.get(ii);
		}
		s.position(b);
		// Maps the signed byte to 0 to 255: a sum of -128 returns 128.
		return checksum >= 0 ? checksum : checksum + 256;
	}

	public AtomicLong getSequence() {
		return sequence;
	}
}
