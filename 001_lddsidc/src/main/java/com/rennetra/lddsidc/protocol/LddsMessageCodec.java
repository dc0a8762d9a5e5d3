/*
 * Builds and parses tag/value messages through the inherited encode call, and converts between
 * them and the binary layout of LddsCodec. Each writer clears the inherited fields map, fills in
 * tags and encodes. The rebuild and realtime parsers read records made of an 8-byte type, a
 * channel int and a length-prefixed data block, and encode each record with its channel in tag
 * 10201. buildRealtimeMessage goes the other way, using tags already present in fields. Failure
 * paths release both input and output messages. On success, buildRealtimeMessage and
 * parseRealtimeMessages release the input, but parseRebuildMessage does not.
 */
package com.rennetra.lddsidc.protocol;

import com.rennetra.lddsidc.buffer.MessagePool;
import com.rennetra.lddsidc.buffer.PooledMessage;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.utils.ByteUtils;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

public class LddsMessageCodec extends FixCodec implements PacketCodec {

	public LddsMessageCodec(String version, String senderId) {
		super(version);
		this.senderId = senderId;
		this.charset = "GBK";
	}

	public void writeOrderMessage(PooledMessage msg, String target, String companyId, int orderType, String userId, String orderId, String channelNo) {

		// fields is shared by every write on this instance, so it is cleared before any tag is
		// added.
		fields.clear();
		this.target = target;
		fields.put(98, "0");
		// The order type is sent as decimal text.
		fields.put(108, String.valueOf(orderType));
		fields.put(553, target);
		fields.put(554, companyId);
		fields.put(1137, userId);

		fields.put(1407, orderId);
		fields.put(1408, channelNo);
		encode(msg, "A", 1, fields, null);
	}

	public void writeQueryMessage(PooledMessage msg, String senderId, String companyId, int sequence, int queryType, String userId) {

		// senderId and target are instance fields, so the values set here also apply to every
		// later message from this codec.
		this.senderId = senderId;
		this.target = companyId;
		fields.clear();
		fields.put(98, "0");
		fields.put(108, String.valueOf(queryType));
		fields.put(789, "2");
		fields.put(1137, userId);
		encode(msg, "A", 1, fields, null);
	}

	public void writeStatusQuery(PooledMessage msg, int time) {
		fields.clear();
		// No tags are added, so only what encode adds is sent.
		encode(msg, "0", time, fields, null);
	}

	public void writeNotice(PooledMessage msg, int time, String message) {
		fields.clear();
		fields.put(58, message);
		encode(msg, "5", time, fields, null);
	}

	/**
	 * forward for ldds message
	 */
	public PooledMessage forwardNotice(PooledMessage from, PooledMessage to, int time) {
		// Reads the 24-byte text at offset 40, the layout that LddsCodec.writeClose produces. from
		// is released before the notice is written, so the caller must not use it afterwards.
		ByteBuffer in = from.getByteBuffer();
		in.position(40);
		String message = ByteUtils.readString(in, 24);

		from.release();
		writeNotice(to, time, message);
		return to;
	}

	/**
	 * Writes only the bytes decoded from the hex template and always returns true.
	 */
	public boolean writeHeaderText(PooledMessage msg, String template) {
		byte[] header = ByteUtils.fromHexString(template);

		ByteBuffer buf = msg.getByteBuffer();
		buf.position(0);
		buf.put(header);
		buf.flip();
		return true;
	}

	/**
	 * 获取rebuild内容
	 */
	public boolean parseRebuildMessage(PooledMessage in, PooledMessage out, int time) {
		ByteBuffer inbuf = in.getByteBuffer();
		inbuf.position(getHeaderLength());
		// 16 bytes are needed for the 8-byte type, the channel int and the length int.
		if ((inbuf.limit() - inbuf.position()) < 16) {
			LogQ.info("reveived unknown ldds rebuild message:" + 1);
			in.release();
			out.release();
			return false;
		}
		String msgType = ByteUtils.readString(inbuf, 8);
		int channelNo = inbuf.getInt();
		int dataLength = inbuf.getInt();
		// A negative length, or one longer than the bytes left, is rejected before any array is
		// allocated.
		if ((dataLength < 0) || ((inbuf.limit() - inbuf.position()) < dataLength)) {
			LogQ.info("reveived unknown ldds rebuild message, msgType:" + msgType + " channelNo:" + channelNo + " dataLength:" + dataLength);
			in.release();
			out.release();
			return false;
		}
		byte[] data = new byte[dataLength];
		inbuf.get(data);

		fields.clear();
		fields.put(10201, String.valueOf(channelNo));

		super.encode(out, msgType, time, fields, data);
		LogQ.info("reveived ldds rebuild message:" + fields.toString());
		return true;
	}

	public boolean buildRealtimeMessage(PooledMessage in, PooledMessage out, int channelNo, int sequence, int sourceId) {
		// Tags 34, 35, 10201, 95 and 96 must already be in fields, put there by an earlier decode.
		// Tag 95 gives the data length and tag 96 its offset in the input buffer.
		if (!(fields.containsKey(34) && fields.containsKey(35) && fields.containsKey(10201) && fields.containsKey(95) && fields.containsKey(96))) {
			in.release();
			out.release();
			LogQ.info("reveived unknown realtime message:" + fields.toString());
			return false;
		}

		int dataLength;
		int dataOffset;
		try {
			dataLength = Integer.parseInt(fields.get(95));
			dataOffset = Integer.parseInt(fields.get(96));
		} catch (NumberFormatException e) {
			// Unparsable numbers become -1 so the range check below rejects them.
			dataLength = -1;
			dataOffset = -1;
		}
		ByteBuffer inbuf = in.getByteBuffer();
		if ((dataLength < 0) || (dataOffset < 0) || (dataOffset > inbuf.limit()) || (dataLength > inbuf.limit() - dataOffset)
				|| (dataLength > out.getByteBuffer().capacity() - 56)) {
			in.release();
			out.release();
			LogQ.info("reveived unknown realtime message:" + fields.toString());
			return false;
		}

		int msgSequence;
		int msgChannel;
		try {
			msgSequence = Integer.parseInt(fields.get(34));
			msgChannel = Integer.parseInt(fields.get(10201));
		} catch (NumberFormatException e) {
			in.release();
			out.release();
			LogQ.info("reveived unknown realtime message:" + fields.toString());
			return false;
		}

		ByteBuffer buf = out.getByteBuffer();
		buf.position(0);

		MessageHeader lddsHeader = new MessageHeader();

		// Type UA002 becomes header type 1201 with flag 2; any other type uses the sequence
		// argument as the header type.
		if (fields.get(35).equals("UA002"))
		{
			lddsHeader.reset(1201);
			lddsHeader.setFlags(2);
		} else {
			lddsHeader.reset(sequence);
		}

		lddsHeader.setCategory(channelNo);
		// Tag 34 was parsed above.
		lddsHeader.setSequence(msgSequence);

		lddsHeader.setTimestamp(TimeUtils.toDayMillis(System.currentTimeMillis()));
		lddsHeader.setSourceId(sourceId);
		lddsHeader.length(40 + dataLength + 16);

		lddsHeader.writeTo(buf);

		byte[] data = new byte[dataLength];
		inbuf.position(dataOffset);
		inbuf.get(data);

		ByteUtils.putString(buf, fields.get(35), 8);
		buf.putInt(msgChannel);
		buf.putInt(dataLength);
		buf.put(data);
		buf.flip();
		in.release();
		return true;
	}

	/**
	 * Encodes one pooled message per record and adds 1 to time for each record, so with time 5 two
	 * records get 5 and 6. Returns null if any record is malformed, after releasing the messages
	 * already built. It also returns null when there are no records.
	 */
	public List parseRealtimeMessages(PooledMessage in, MessagePool pool, int time) {
		List l = null;
		ByteBuffer inbuf = in.getByteBuffer();

		inbuf.position(getHeaderLength());
		while (inbuf.limit() > inbuf.position()) {

			if ((inbuf.limit() - inbuf.position()) < 16) {
				LogQ.info("reveived unknown realtime message:" + 1);
				in.release();
				if (l != null) {
					for (Object o : l) {
						((PooledMessage) o).release();
					}
				}
				return null;
			}
			String msgType = ByteUtils.readString(inbuf, 8);
			int channelNo = inbuf.getInt();
			int dataLength = inbuf.getInt();
			if ((dataLength < 0) || ((inbuf.limit() - inbuf.position()) < dataLength)) {
				LogQ.info("reveived unknown realtime message, msgType:" + msgType + " channelNo:" + channelNo + " dataLength:" + dataLength);
				in.release();
				// Messages already allocated into l are released on this path.
				if (l != null) {
					for (Object o : l) {
						((PooledMessage) o).release();
					}
				}
				return null;
			}
			byte[] data = new byte[dataLength];
			inbuf.get(data);

			PooledMessage out = pool.allocate();
			fields.clear();
			fields.put(10201, String.valueOf(channelNo));
			super.encode(out, msgType, time++, fields, data);
			if (l == null) {
				l = new LinkedList();
			}
			l.add(out);
		}
		in.release();
		return l;
	}
}
