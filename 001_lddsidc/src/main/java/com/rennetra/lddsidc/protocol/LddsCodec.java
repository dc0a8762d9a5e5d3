/*
 * Builds and checks packets of a binary protocol that starts each packet with a 40-byte header.
 * getPacketLength reads a marker int at offset 0 and a total-length int at offset 4, so a stream
 * reader can find where each packet ends. Most write methods fill the body from offset 40 first,
 * then reset one shared MessageHeader, set its length to the bytes written, write it to the buffer
 * and flip the buffer for sending. writeMessage, writeText and inflateBody compress or expand
 * bodies only when setCompressEnabled has turned compression on.
 */
package com.rennetra.lddsidc.protocol;

import com.rennetra.lddsidc.buffer.PooledMessage;
import com.rennetra.lddsidc.utils.ByteUtils;
import com.rennetra.lddsidc.utils.CompressUtils;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

public class LddsCodec implements PacketCodec {

	/**
	 * One header object serves every read and write, and readHeader returns this same object, so
	 * its values are overwritten by the next call on this codec.
	 */
	private MessageHeader header = new MessageHeader();
	/**
	 * Body size in bytes above which bodies are compressed; 0 turns off compression in the writers
	 * and also stops inflateBody from expanding bodies.
	 */
	private int compressThreshold = 0;

	/**
	 * Returns false for the seven type codes listed here and true for every other code; for
	 * example, 1201 gives false and 1300 gives true.
	 */
	public static boolean isDataMessage(int msgType) {
		switch (msgType) {
		case 1201:
		case 100001:
		case 100000:
		case 2001:
		case 100002:
		case 100003:
		case 100005:
			return false;
		default:
			break;
		}

		return true;
	}

	@Override
	public int getMinLength(PooledMessage msg) {
		// The fixed 40-byte header is the smallest packet that can exist.
		return 40;
	}

	@Override
	public int getPacketLength(PooledMessage msg) throws IOException {
		ByteBuffer buf = msg.getByteBuffer();
		// The caller's position is saved because the buffer is read at offsets 0 and 4, and it is
		// restored before returning so a partly read packet is left as it was.
		int position = buf.position();
		buf.position(0);
		int flag = buf.getInt();
		if (flag != 312403) {
			throw new IOException("Not LDDS Protocol:" + flag);
		}
		int length = buf.getInt();
		// The length counts the whole packet, header included, so a value under 40 is impossible
		// and one over capacity could never fit in the buffer.
		if ((length < 40) || (length > buf.capacity()))
		{
			throw new IOException("LDDS Protocol Length error:" + length);
		}
		buf.position(position);
		return length;
	}

	@Override
	public int getHeaderLength() {
		// Returns 0, while PlainCodec by default and SjsCodec return 40.
		return 0;
	}

	public MessageHeader readHeader(PooledMessage in) {
		ByteBuffer buf = in.getByteBuffer();
		header.readFrom(buf);
		return header;
	}

	public void setCompressEnabled(boolean enabled) {
		// With compression on, a body of 1025 bytes or more is compressed and one of 1024 bytes
		// stays plain.
		compressThreshold = enabled ? 1024 : 0;
	}

	/**
	 * Copies a header decoded from hex text to offset 0, appends a 4-byte payload length and the
	 * payload, then stores the total size at offset 4. For example, a 40-byte template and a
	 * 10-byte payload give 54.
	 */
	public void writeKeyedPacket(PooledMessage msg, String template, byte[] bytes) {
		byte[] header = ByteUtils.fromHexString(template);

		ByteBuffer buf = msg.getByteBuffer();
		buf.position(0);
		buf.put(header);
		if (bytes == null) {
			buf.putInt(0);
		} else {
			buf.putInt(bytes.length);
			buf.put(bytes);
		}
		// patch the total length into the header
		int length = buf.position();
		// Offset 4 is where getPacketLength reads the length, so any value the template held there
		// is replaced.
		buf.position(4);
		buf.putInt(length);
		buf.position(length);
		buf.flip();
	}

	public void writeChannelPacket(PooledMessage msg, int channelNo, int length, String type, byte[] data) {
		ByteBuffer buf = msg.getByteBuffer();
		// The body starts after the 40-byte header, which is written last, once the size is known.
		buf.position(40);
		buf.putInt(length);
		ByteUtils.putString(buf, type, 24);
		buf.put(data);

		header.reset(100001);
		header.length(buf.position());
		header.setCategory(channelNo);
		header.writeTo(buf);
		// writeTo moves the position, so it is set back to the packet end; flip then sets the
		// limit to the full packet length.
		buf.position(header.length());
		buf.flip();
	}

	/**
	 * Writes four ints and then a length-prefixed data block; null data writes a length of 0 and
	 * no bytes. With 8 data bytes the packet is 40 + 16 + 4 + 8 = 68 bytes.
	 */
	public void writeDataPacket(PooledMessage msg, int channelNo, int length, int recycle, int reserved, int another, byte[] data) {
		ByteBuffer buf = msg.getByteBuffer();
		buf.position(40);
		buf.putInt(length);
		buf.putInt(recycle);
		buf.putInt(reserved);
		buf.putInt(another);
		if (data == null) {
			buf.putInt(0);
		} else {
			buf.putInt(data.length);
			buf.put(data);
		}

		header.reset(1201);
		header.length(buf.position());
		header.setCategory(channelNo);
		header.writeTo(buf);
		buf.position(header.length());
		buf.flip();
	}

	/**
	 * Writes the same four ints as writeDataPacket, then preparedLength and a 24-byte type field,
	 * but no data bytes, so the packet is always 40 + 20 + 24 = 84 bytes.
	 */
	public void writeTaggedPacket(PooledMessage msg, int channelNo, int length, int recycle, int reserved, int another, int preparedLength, String type, int sourceId) {
		ByteBuffer buf = msg.getByteBuffer();
		buf.position(40);
		buf.putInt(length);
		buf.putInt(recycle);
		buf.putInt(reserved);
		buf.putInt(another);
		buf.putInt(preparedLength);
		ByteUtils.putString(buf, type, 24);

		header.reset(1201);
		header.length(buf.position());
		header.setCategory(channelNo);
		header.setSourceId(sourceId);
		header.writeTo(buf);
		buf.position(header.length());
		buf.flip();
	}

	public void writeTaggedPacket(PooledMessage msg, int channelNo, int length, int recycle, int reserved, int another, int preparedLength, String type) {
		writeTaggedPacket(msg, channelNo, length, recycle, reserved, another, preparedLength, type, 0);
	}

	/**
	 * A null app name is written as "anonymity". With null data the packet is 40 + 20 + 4 + 8 + 4
	 * = 76 bytes.
	 */
	public void writeLogin(PooledMessage msg, String app, long localTime, byte[] data) {
		ByteBuffer buf = msg.getByteBuffer();
		buf.position(40);
		if (app != null) {
			ByteUtils.putString(buf, app, 20);
		} else {
			ByteUtils.putString(buf, "anonymity", 20);
		}
		ByteUtils.putString(buf, "3.33", 4);
		buf.putLong(localTime);
		if (data == null) {
			buf.putInt(0);
		} else {
			buf.putInt(data.length);
			buf.put(data);
		}

		header.reset(100002);
		header.length(buf.position());
		header.setCategory(0);
		header.writeTo(buf);
		buf.position(header.length());
		buf.flip();
	}

	/**
	 * Uses the same type code as writeLogin. A null version leaves out the 24-byte field, making
	 * the packet 44 bytes instead of 68.
	 */
	public void writeSessionInfo(PooledMessage msg, int sessionNo, String version) {
		ByteBuffer buf = msg.getByteBuffer();
		buf.position(40);
		buf.putInt(sessionNo);
		if (version != null) {
			ByteUtils.putString(buf, version, 24);
		}

		header.reset(100002);
		header.length(buf.position());
		header.setCategory(0);
		header.writeTo(buf);
		buf.position(header.length());
		buf.flip();
	}

	public void writeHeartbeat(PooledMessage msg) {
		ByteBuffer buf = msg.getByteBuffer();
		buf.position(40);
		// The body is the heartbeat's own type code as one int, so the packet is 44 bytes.
		buf.putInt(100003);

		header.reset(100003);
		header.length(buf.position());
		header.setCategory(0);
		header.writeTo(buf);
		buf.position(header.length());
		buf.flip();
	}

	public void writeClose(PooledMessage msg, String message) {
		ByteBuffer buf = msg.getByteBuffer();
		buf.position(40);
		ByteUtils.putString(buf, message, 24);

		header.reset(100005);
		header.length(buf.position());
		header.setCategory(0);
		header.writeTo(buf);
		buf.position(header.length());
		buf.flip();
	}

	/**
	 * @param msg
	 *            目标buffer
	 * @param type
	 *            消息类型
	 * @param messageLen
	 *            消息内容长度
	 * @param channelNo
	 *            (只用于消息时)通道号
	 * @param recycle
	 *            (只用于消息时)循环区
	 * @param sourceId
	 *            (只用于消息时)源ID
	 * @param data
	 *            消息内容
	 */
	public void writeMessage(PooledMessage msg, int type, int messageLen, int channelNo, int recycle, int sourceId, byte[] data) {
		// With compression on and messageLen over 1024, the compressed bytes replace the body, and
		// messageLen becomes their size so the header length matches what is written.
		byte[] bytes = null;
		if ((compressThreshold > 0) && (messageLen > compressThreshold)) {
			bytes = CompressUtils.compress(data, 0, messageLen);
			messageLen = bytes.length;
		}

		ByteBuffer buf = msg.getByteBuffer();
		header.reset(type);
		header.setCategory(channelNo);
		header.setSequence(recycle);
		if (sourceId != 0) {
			header.setSourceId(sourceId);
		}
		if (bytes != null) {
			header.setCompressed(true);
		}
		header.length(40 + messageLen);

		header.setTimestamp(TimeUtils.toDayMillis(System.currentTimeMillis()));

		// Unlike the other writers, the header is written before the body; the header length is
		// already set from messageLen.
		header.writeTo(buf);

		buf.position(40); // reset position for other is in header
		if (bytes != null) {
			buf.put(bytes);
		} else
		{
			// Only the first messageLen bytes are sent, so data may be a larger array than the
			// message.
			buf.put(data, 0, messageLen);
		}
		buf.flip();
	}

	public void writeText(PooledMessage msg, String message) {
		byte[] bytes = null;
		// getBytes() uses the platform default charset, so the byte count sets the length, not the
		// character count.
		byte[] data = message.toString().getBytes();
		int len = data.length;

		if ((compressThreshold > 0) && (data.length > compressThreshold)) {
			bytes = CompressUtils.compress(data, 0, len);
			len = bytes.length;
		}
		ByteBuffer buf = msg.getByteBuffer();
		header.reset(100004);
		header.setCategory(1);
		header.setTimestamp(TimeUtils.toDayMillis(System.currentTimeMillis()));
		if (bytes != null) {
			header.setCompressed(true);
		}
		header.length(40 + len);
		header.writeTo(buf);

		buf.position(40);
		if (bytes != null) {
			buf.put(bytes);
		} else
		{
			buf.put(data);
		}

		buf.flip();
	}

	public boolean inflateBody(PooledMessage msg) {
		// Reads the header first so its compressed flag and length are known. Returns false only
		// if decompression yields null; it returns true both after inflating and when nothing
		// needed inflating.
		readHeader(msg);

		if ((compressThreshold > 0) && header.isCompressed()) {
			ByteBuffer buf = msg.getByteBuffer();
			buf.position(40);
			// The compressed body runs from offset 40 to the length stored in the header.
			byte[] data = new byte[header.length() - 40];
			buf.get(data);
			data = CompressUtils.decompress(data);
			if (data == null) {
				return false;
			}
			header.length(40 + data.length);
			header.setCompressed(false);
			header.writeTo(buf);
			buf.position(40); // reset position for other is in header
			// The limit is set to the end of the inflated packet before the body is written back
			// after the rewritten header.
			buf.limit(40 + data.length);
			buf.put(data);
			buf.flip();
		}
		return true;
	}

	public void writeMessageOrdered(PooledMessage msg, int type, int channelNo, int recycle, int messageLen, int sourceId, byte[] data) {
		// Does the same as writeMessage, but takes channelNo, recycle and messageLen in a
		// different order.
		byte[] bytes = null;
		if ((compressThreshold > 0) && (messageLen > compressThreshold)) {
			bytes = CompressUtils.compress(data, 0, messageLen);
			messageLen = bytes.length;
		}

		ByteBuffer buf = msg.getByteBuffer();
		header.reset(type);
		header.setCategory(channelNo);
		header.setSequence(recycle);
		if (sourceId != 0) {
			header.setSourceId(sourceId);
		}
		if (bytes != null) {
			header.setCompressed(true);
		}
		header.length(40 + messageLen);

		header.setTimestamp(TimeUtils.toDayMillis(System.currentTimeMillis()));

		header.writeTo(buf);

		buf.position(40); // reset position for other is in header
		if (bytes != null) {
			buf.put(bytes);
		} else
		{
			buf.put(data, 0, messageLen);
		}
		buf.flip();
	}
}
