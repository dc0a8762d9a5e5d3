package com.rennetra.lddsidc.ezei.message;

import com.rennetra.lddsidc.ezei.fix.FixMessageCodec;
import com.rennetra.lddsidc.protocol.FrameHeader;
import com.rennetra.lddsidc.timeout.ConnectionContext;
import com.rennetra.lddsidc.utils.BufferReads;
import com.rennetra.lddsidc.utils.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageConverter implements MessageParser {
	private FastMessageBuilder builder;
	/**
	 * Template file used when the constructor receives a null or empty path.
	 */
	private String templatePath = "./conf/SSE_GP_MarketData_Templates.xml";
	private final FixMessageCodec codec;
	private Map fieldValues = new HashMap();
	private Map fieldValuesM101 = new HashMap();
	private ByteArrayOutputStream pendingOutput = new ByteArrayOutputStream();
	// 记录上次数据的时间戳
	private HashMap lastSeqByType = new HashMap();
	private FrameHeader header = new FrameHeader();

	public MessageConverter(String path, FixMessageCodec codec, ConnectionContext configStore) {
		if (path != null && !"".equals(path)) {
			this.builder = new FastMessageBuilder(path, configStore);
		} else {
			this.builder = new FastMessageBuilder(templatePath, configStore);
		}
		this.codec = codec;
	}

	private String readString(ByteBuffer buffer) {
		byte[] type = new byte[4];
		buffer.get(type);
		return new String(type).trim();
	}

	@Override
	public EzeiMessage parse(ByteBuffer input, int category) {
		try {
			if (!BufferReads.matchesHeader(input, header)) {
				return null;
			}
			input.position(input.position() + 40);
			MarketDataConstants.skip(input, 4);
			String msgType = readString(input);
			long time = input.getLong();
			// The regex expects 17 digits laid out as yyyyMMddHHmmssSSS. seq keeps the HHmmssSSS
			// digits, so a time ending in 093015123 gives seq 93015123, and format becomes
			// yyyyMMdd-HH:mm:ss.SSS.
			String pattern = "(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{3})";
			String format = time + "";
			int seq = Integer.parseInt(format.replaceAll(pattern, "$4$5$6$7"));
			format = format.replaceAll(pattern, "$1$2$3-$4:$5:$6.$7");
			MarketDataConstants.skip(input, 8);
			int id = input.getInt();
			fieldValues.put("ApplID", "" + id);
			// 1:开启回流
			String backflow = String.valueOf(ByteUtils.bitAt(input.getShort(), 4));
			fieldValues.put("ezeiBackflowFlag", backflow);
			fieldValues.put("toCategory", String.valueOf(category));
			// 按类型分别记录上次数据时间戳。
			int typeB = input.position();
			byte b = input.get();
			input.position(typeB);
			Integer lastTime = (Integer) lastSeqByType.get((int) b);
			// An older or equal time leaves the stored maximum, so LastUpdateTime reflects the
			// newest time seen for the type. With 93015123 stored, an incoming 93000000 still
			// stamps 09301512.
			if (lastTime == null || seq > lastTime.intValue()) {
				lastSeqByType.put((int) b, seq);
			}
			if ("M201".equalsIgnoreCase(msgType)) {
				List securityList = builder.parseMessage(input, fieldValues);
				fieldValues.put("SendingTime", format);
				fieldValues.put("MsgSeqNum", header.getSequence() + "");
				fieldValues.put("LastUpdateTime", builder.formatTime(((Integer) lastSeqByType.get((int) b)).intValue()));
				if (securityList != null) {
					builder.writeMessages(securityList);
				}
				byte[] values = builder.toBytes();
				// The FAST bytes are wrapped together with the message count; reset then clears
				// the builder so the next call starts from an empty stream and a fresh FAST
				// context.
				byte[] buffer = codec.encodeMessage(fieldValues, values, builder.getMessageCount());
				builder.reset();
				EzeiMessage message = new EzeiMessage();
				message.setMsgType((String) fieldValues.get("msgType"));
				message.setSendingTime((String) fieldValues.get("SendingTime"));
				message.setSeqNum((String) fieldValues.get("MsgSeqNum"));
				message.setSecurityType((String) fieldValues.get("SecurityType"));
				message.getRecords().add(buffer);
				return message;
			} else if ("M101".equalsIgnoreCase(msgType)) {
				builder.parseHeader(input, fieldValuesM101);
				fieldValuesM101.put("SendingTime", format);
				byte[] buffer = codec.encodeTradingStatus(fieldValuesM101);
				// maybe null
				if (buffer != null) {
					pendingOutput.write(buffer);
				}
				if (pendingOutput.size() > 0) {
					byte[] data = pendingOutput.toByteArray();
					pendingOutput.reset();
					EzeiMessage message = new EzeiMessage();
					message.setMsgType((String) fieldValuesM101.get("msgType"));
					message.setSendingTime((String) fieldValuesM101.get("SendingTime"));
					message.setSeqNum((String) fieldValuesM101.get("MsgSeqNum"));
					message.setSecurityType((String) fieldValuesM101.get("SecurityType"));
					message.getRecords().add(data);
					return message;
				} else {
					return null;
				}
			} else {
				// Unsupported types and any other failure reach the caller unwrapped through
				// sneakyThrow.
				throw new Exception("can't support:" + msgType);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// rethrows the original exception without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
