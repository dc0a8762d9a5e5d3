/*
 * Frames collected monitoring data as JSON behind a 13-byte header: five marker bytes, a two-byte
 * little-endian body length and six zero bytes. writeAgentData builds the JSON with buildAgentData
 * and writes the whole frame into a message buffer, then flips the buffer so it can be read.
 * parseLength checks the marker of an incoming frame and reports the total frame size from its
 * header.
 */
package com.rennetra.lddsidc.protocol;

import com.rennetra.lddsidc.sequence.PooledMessage;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ZBXD 头协议的采集数据编码/解码器
 */
public class AgentDataCodec implements Protocol {
	/**
	 * Frame marker, checked byte by byte in parseLength and written first by writeAgentData.
	 */
	private static final byte[] HEADER = "ZBXD\1".getBytes();

	@Override
	public int getHeaderSize(PooledMessage message) {
		return 5 + 4 + 4;
	}

	@Override
	public int parseLength(PooledMessage message) throws IOException {
		ByteBuffer buffer = message.getBuffer();
		// The position is saved here and restored at the end, so the header can be read from
		// offset 0 without disturbing the caller's read progress.
		int index = buffer.position();
		buffer.position(0);
		for (int i = 0; i < HEADER.length; ++i) {
			if (HEADER[i] != buffer.get()) {
				throw new IOException("read zbxd head error");
			}
		}
		// 两字节小端长度，按无符号读取
		int length = (buffer.get() & 0xFF) + (buffer.get() & 0xFF) * 256;
		if (length < 0 || length >= 65536) {
			throw new IOException("read zbxd head length error :" + length);
		}
		buffer.position(index);
		// Returns the whole frame size, the body length plus the 13 header bytes: length bytes
		// 0x2C 0x01 give 44 + 256 = 300 and a result of 313.
		return length + 13;
	}

	@Override
	public int getHeaderLength() {
		return 0;
	}

	public String buildAgentData(JSONObject param) {
		// Seconds since the epoch, taken once so that every entry and the request carry the same
		// clock.
		long clock = System.currentTimeMillis() / 1000L;
		String host = param.optString("host", null);
		JSONArray itemArr = param.optJSONArray("item");
		if (host == null || itemArr == null) {
			return null;
		}

		JSONArray arr = new JSONArray();
		for (int i = 0; i < itemArr.length(); ++i) {
			JSONObject item = itemArr.optJSONObject(i);
			String key = item.optString("key", null);
			String value = item.optString("value", null);
			if (key == null || value == null) {
				return null;
			}
			JSONObject data = new JSONObject();
			data.put("host", host);
			data.put("key", key);
			data.put("value", value);
			data.put("clock", clock);
			arr.put(data);
		}
		// An empty item array yields no request.
		if (arr.length() == 0) {
			return null;
		}

		JSONObject request = new JSONObject();
		request.put("request", "agent data");
		request.put("clock", clock);
		request.put("data", arr);

		return request.toString();
	}

	public boolean writeAgentData(PooledMessage message, JSONObject param) {
		String text = buildAgentData(param);
		if (text == null) {
			return false;
		}
		ByteBuffer buffer = message.getBuffer();
		byte[] data = text.getBytes();
		int len = data.length;
		if (len >= 65536) {
			return false;
		}
		buffer.put(HEADER);
		// Low byte first, to match parseLength: a 300-byte body is written as 0x2C then 0x01, and
		// the six zero bytes after it fill the header to 13.
		buffer.put((byte) (len & 0xFF));
		buffer.put((byte) (len >> 8 & 0xFF));
		for (int i = 0; i < 6; ++i) {
			buffer.put((byte) 0);
		}
		buffer.put(data);
		// Sets the limit to the end of the body and the position to 0 so the frame can be read
		// out.
		buffer.flip();
		return true;
	}

}
