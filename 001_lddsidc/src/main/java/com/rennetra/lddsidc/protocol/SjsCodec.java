/*
 * Builds and reads packets of a protocol whose body sits after a 40-byte header area: a type int,
 * a body-length int, the body, and a 4-byte checksum. getPacketLength turns the body length into a
 * packet length. The writers zero the first int of the buffer, write from offset 40 and flip. The
 * read helpers fetch fields at fixed offsets through PositionalReader, passing the header length.
 */
package com.rennetra.lddsidc.protocol;

import com.rennetra.lddsidc.buffer.PooledMessage;
import com.rennetra.lddsidc.utils.ByteUtils;
import com.rennetra.lddsidc.utils.PositionalReader;

import java.io.IOException;
import java.nio.ByteBuffer;

public class SjsCodec implements PacketCodec {

	public SjsCodec() {
		super();
	}

	@Override
	public int getMinLength(PooledMessage msg) {
		return 8;
	}

	@Override
	public int getPacketLength(PooledMessage msg) throws IOException {
		int bodyLength = PositionalReader.readInt(msg, 4, getHeaderLength());
		// Adds 8 for the type and length ints and 4 for the trailing checksum, so a 92-byte body
		// gives 104; the check below also rejects a negative or overflowed sum.
		int length = bodyLength + 8 + 4;
		if ((length < 0) || (length > msg.getByteBuffer().capacity())) {
			throw new IOException("Sjs Protocol Length error:" + length);
		}
		return length;
	}

	@Override
	public int getHeaderLength() {
		return 40;
	}

	/**
	 * Zeroes the int at offset 0 before each packet is written.
	 */
	private void clearLength(ByteBuffer buf) {
		buf.position(0);
		buf.putInt(0);
	}

	public void writeLoginRequest(PooledMessage msg, String senderId, String targetId, int sequence, String password, String remark) {
		ByteBuffer buf = msg.getByteBuffer();
		clearLength(buf);
		buf.position(getHeaderLength());

		buf.putInt(1);
		// 92 is the body size that follows: 20 + 20 + 4 + 16 + 32.
		buf.putInt(92);
		ByteUtils.putString(buf, senderId, 20);
		ByteUtils.putString(buf, targetId, 20);
		buf.putInt(sequence);
		ByteUtils.putString(buf, password, 16);
		ByteUtils.putString(buf, remark, 32);
		// The checksum covers everything from offset 40 up to here: the type, the length and the
		// body.
		buf.putInt(checksum(buf, getHeaderLength(), buf.position()));
		buf.flip();
	}

	public void writeHeartbeat(PooledMessage msg) {
		ByteBuffer buf = msg.getByteBuffer();
		clearLength(buf);
		buf.position(getHeaderLength());

		buf.putInt(3);
		buf.putInt(0);

		// checksum of the two fields above
		buf.putInt(3);
		buf.flip();
	}

	public boolean writeHeaderString(PooledMessage msg, String template) {
		byte[] header = ByteUtils.fromHexString(template);

		ByteBuffer buf = msg.getByteBuffer();
		buf.position(0);
		buf.put(header);
		buf.flip();
		return true;
	}

	/**
	 * Adds the bytes as signed Java values and takes % 256, which keeps the sign, so the result
	 * lies between -255 and 255.
	 */
	private int checksum(ByteBuffer in, int begin, int end) {
		int checksum = 0;

		for (int i = begin; i < end; i++) {
			checksum += in.get(i);
		}
		checksum = (checksum % 256);

		return checksum;
	}

	public int readTotalLength(PooledMessage in) {
		return PositionalReader.readInt(in, 0, getHeaderLength());
	}

	public String readSenderId(PooledMessage in) {
		return PositionalReader.readString(in, 8, 20, getHeaderLength());
	}

	public String readReceiverId(PooledMessage in) {
		return PositionalReader.readString(in, 28, 20, getHeaderLength());
	}

	public int readMessageType(PooledMessage in) {
		return PositionalReader.readInt(in, 48, getHeaderLength());
	}

	public String readPayloadText(PooledMessage in) {
		return PositionalReader.readString(in, 68, 32, getHeaderLength());
	}

	/**
	 * Reads the type at offset 40 and a long at offset 48, prints the long only for type 390019,
	 * then restores the caller's position.
	 */
	public void logTimestamp(PooledMessage in) {
		ByteBuffer buf = in.getByteBuffer();
		int position = buf.position();
		buf.position(getHeaderLength());
		int messageType = buf.getInt();
		buf.position(getHeaderLength() + 8);
		long timestamp = buf.getLong();
		if (messageType == 390019) {
			System.out.println("messageType 390019,orgiTime=" + timestamp);
		}
		buf.position(position);
	}
}
