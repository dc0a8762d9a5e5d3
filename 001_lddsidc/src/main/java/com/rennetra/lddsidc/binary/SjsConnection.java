/*
 * Server side of the SjsCodec protocol: a peer's login is answered with a login request that swaps
 * sender and receiver, after which the session starts and heartbeats are sent on a timer. Code
 * 390094 gets a rebuilt header and is forwarded, heartbeats are dropped and any other code closes
 * the connection. handleIncoming swaps buffers that carry a compressed header for a decompressed
 * copy before the base class sees them. headerWriter is shared by both paths, and heartbeatSeconds
 * holds milliseconds once configure or a login sets it.
 */
package com.rennetra.lddsidc.binary;

import com.rennetra.lddsidc.buffer.MessagePool;
import com.rennetra.lddsidc.buffer.PooledMessage;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.protocol.MessageHeader;
import com.rennetra.lddsidc.protocol.SjsCodec;
import com.rennetra.lddsidc.transport.ChannelFactory;
import com.rennetra.lddsidc.utils.CompressUtils;
import com.rennetra.lddsidc.utils.PositionalReader;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import org.json.JSONObject;

public class SjsConnection extends SocketConnection {

	private SjsCodec sjsCodec;
	private MessageHeader headerWriter = new MessageHeader();
	private int heartbeatSeconds = 0;
	private int category = 25;

	public SjsConnection(Selector selector, MessagePool bufferPool,
			SessionListener listener, SocketChannel channel) {
		super(selector, bufferPool, listener, channel);
		sjsCodec = new SjsCodec();
		parser = sjsCodec;
		// A 60-second timeout applies until configure or a login replaces it.
		timeout = TimeUtils.secondsToMillis(60);
		// A non-null channel has already been accepted by a server socket, so it is wired up at
		// once.
		if (channel != null) {
			acceptChannel(channel);
		}
	}

	@Override
	protected PooledMessage  processIncoming(PooledMessage  incoming) {

		int msgtype = sjsCodec.readTotalLength(incoming);
		if (msgtype == 1) {
			String from = sjsCodec.readSenderId(incoming);
			String to = sjsCodec.readReceiverId(incoming);
			// The login's heartbeat interval, in seconds, is read through readMessageType.
			heartbeatSeconds = sjsCodec.readMessageType(incoming);
			String password = sjsCodec.readPayloadText(incoming);
			incoming.release();
			PooledMessage  login = bufferPool.allocate();
			// The ids are swapped so the peer's sender becomes the receiver; the fifth argument is
			// an empty string.
			sjsCodec.writeLoginRequest(login, to, from, heartbeatSeconds,
					"", password);
			// From here heartbeatSeconds holds milliseconds and timeout is twice that; a
			// non-positive interval still leads to heartbeats every 3 seconds.
			heartbeatSeconds = TimeUtils.secondsToMillis(heartbeatSeconds);
			timeout = 2 * heartbeatSeconds;
			if (heartbeatSeconds<=0)
				heartbeatSeconds = TimeUtils.secondsToMillis(3);
			// If the reply cannot be handled, the session is not started.
			if (!handleIncoming(login))
				return null;
			startSession(from);
			return null;
		} else if (msgtype == 3) {
			LogQ.debug("receive sjsv5 heartbeat");
			incoming.release();
			return null;
		} else if (msgtype == 390094) {
			LogQ.info("receive rebuild message");
			// The header is rewritten as type 1201 with sequence 1, flags 2 and the configured
			// category, and its length covers the buffer's whole limit.
			headerWriter.reset(1201);
			headerWriter.length(incoming.getByteBuffer().limit());
			headerWriter.setCategory(category);
			headerWriter.setSequence(1);
			headerWriter.setFlags(2);
			headerWriter.setTimestamp(TimeUtils.toDayMillis(-1L));
			headerWriter.writeTo(incoming.getByteBuffer());
			return incoming;
		}
		// Any other code counts as a protocol error: the buffer is released and the connection
		// closed.
		incoming.release();
		this.close();
		LogQ.debug("receive unknown type sjsv5 message");
		return null;
	}

	@Override
	public boolean configure(JSONObject config) {
		if (transport == null) {
			transport = ChannelFactory.create(config.getString("uri"));
		}
		if (transport == null)
			return false;
		// params is optional; without it the constructor's 60-second timeout and category 25 stay
		// in place.
		if (config.has("params")) {
			JSONObject params = config.getJSONObject("params");
			heartbeatSeconds = TimeUtils.secondsToMillis(params.optInt(
					"heartbeatInt", 30));
			timeout = heartbeatSeconds * 2;
			category = params.optInt("category", 25);
		}
		return true;
	}

	@Override
	public void onTimeout(long now) {
		super.onTimeout(now);
		if (transport.isOpen() && active) {
			// Unlike FixConnection, there is no connection-oriented check and the wait is a full
			// interval: with heartbeatInt 30, a heartbeat follows 30000 ms without writes.
			if (now > lastWriteTime + heartbeatSeconds) {
				PooledMessage  msg = bufferPool.allocate();
				sjsCodec.writeHeartbeat(msg);
				handleIncoming(msg);
			}
		}
	}

	@Override
	public boolean handleIncoming(PooledMessage  msg) {
		// Buffers without a readable header go to the base class unchanged.
		if (!PositionalReader.readHeader(msg, headerWriter))
			return super.handleIncoming(msg);
		if (headerWriter.isCompressed()) {
			ByteBuffer input = msg.getByteBuffer();
			// The header takes the first 40 bytes, so a header length of 140 gives 100 compressed
			// bytes, accepted only when the buffer limit is at least 140.
			int inputLength = headerWriter.length() - 40;
			if (inputLength < 0 || inputLength > input.limit() - 40) {
				msg.release();
				LogQ.info("ldds invalid length for sjs data");
				return false;
			}
			byte[] inputBytes = new byte[inputLength];
			input.position(40);
			input.get(inputBytes);
			// The original buffer is released once its payload is copied, so every later exit owns
			// only newmsg.
			msg.release();

			PooledMessage  newmsg = bufferPool.allocate();
			headerWriter.setCompressed(false);

			ByteBuffer output = newmsg.getByteBuffer();
			output.position(40);
			byte[] outputBytes = CompressUtils.decompress(inputBytes);
			// The decompressed payload must fit after the header in the new pool buffer; the
			// header is written with length 40 plus the payload size, then flip sets the limit to
			// the current position and rewinds.
			if (outputBytes != null && outputBytes.length <= output.limit() - 40) {
				headerWriter.length(40 + outputBytes.length);
				headerWriter.writeTo(output);
				output.put(outputBytes);
				output.flip();
				msg = null;
				return super.handleIncoming(newmsg);
			}
			newmsg.release();
			LogQ.info("ldds decompress error for sjs data");
			return false;
		}
		return super.handleIncoming(msg);
	}
}
