/*
 * Client session built on SjsCodec that logs on with configured credentials, handles session-level
 * replies itself and forwards every other message with a freshly written MessageHeader. configure
 * must run first, since it sets the transport and the identities and intervals that sendLogon,
 * processIncoming and onTimeout read. A logon reply resets the per-session sequence, and each
 * forwarded message then takes the next number. The headerWriter instance is reused for every
 * forwarded message, so its contents matter only within one processIncoming call.
 */
package com.rennetra.lddsidc.binary;

import com.rennetra.lddsidc.buffer.MessagePool;
import com.rennetra.lddsidc.buffer.PooledMessage;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.protocol.MessageHeader;
import com.rennetra.lddsidc.protocol.SjsCodec;
import com.rennetra.lddsidc.transport.ChannelFactory;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.nio.channels.Selector;

import org.json.JSONObject;

public class FixConnection extends ClientBase {
	private SjsCodec fixCodec;
	private MessageHeader headerWriter = new MessageHeader(); // Header written in front of forwarded messages

	private String senderCompID;
	private String targetCompID;
	private String password;
	private String applVerId;
	private int category = 0;
	private int messageType = 0;
	private int sequence = 0;
	private int sourceId = 0;
	private String transferMessage = null;
	private boolean outbound = false;


	public FixConnection(Selector selector, MessagePool bufferPool,
			SessionListener listener) {
		super(selector, bufferPool, listener);
		fixCodec = new SjsCodec();
		parser = fixCodec;
	}

	@Override
	protected void sendLogon() {
		PooledMessage  msg = bufferPool.allocate();

		fixCodec.writeLoginRequest(msg, senderCompID, targetCompID,
				timeout / 2000, password, applVerId);
		handleIncoming(msg);
	}

	@Override
	protected PooledMessage  processIncoming(PooledMessage  msg) {
		// readTotalLength yields the message's type code here; codes 1, 2 and 3 are consumed in
		// this method and return null, while any other code is forwarded with a new header.
		int msgtype = fixCodec.readTotalLength(msg);
		if (msgtype == 1) {
			msg.release();
			sequence = 0; // reset sequence number on client logon
			startSession(senderCompID);
			// The transfer request is built only when a tranferMessage was configured and
			// messageType is 390094; if writeHeaderString fails, the buffer is released and the
			// session closed.
			if (transferMessage != null && messageType == 390094) {
				PooledMessage  requestTransfer = bufferPool.allocate();
				if (fixCodec.writeHeaderString(requestTransfer,
						transferMessage))
					handleIncoming(requestTransfer);
				else {
					requestTransfer.release();
					this.close();
					LogQ.info("tranferMessage error");
				}
			}
			return null;
		} else if (msgtype == 2) {
			msg.release();
			LogQ.debug("logout ,close connection");
			this.close();
			return null;
		} else if (msgtype == 3) {
			LogQ.debug("receive sjsv5 heartbeat");
			msg.release();
			return null;
		}

		if (outbound)
			fixCodec.logTimestamp(msg);

		// Code 390094 is always forwarded with header type 1201, whatever messageType is
		// configured.
		if (msgtype == 390094)
			headerWriter.reset(1201);
		else
			headerWriter.reset(messageType);
		headerWriter.length(msg.getByteBuffer().limit());
		headerWriter.setCategory(category);
		// Pre-increment, so the first forwarded message after a logon carries sequence 1.
		headerWriter.setSequence(++sequence);

		headerWriter.setTimestamp(TimeUtils.toDayMillis(-1L));
		// A sourceId of zero is not written into the header.
		if (sourceId != 0)
			headerWriter.setSourceId(sourceId);
		headerWriter.writeTo(msg.getByteBuffer());
		return msg;
	}

	@Override
	public boolean configure(JSONObject config) {
		// Create the channel for the configured uri
		if (transport == null)
			transport = ChannelFactory.create(config.getString("uri"));
		if (transport == null)
			return false;

		// params and its senderCompID, targetCompID, password and defaultApplVerID keys are
		// required; getJSONObject and getString throw JSONException when one is absent.
		JSONObject params = config.getJSONObject("params");
		repeatCount = params.optInt("playspeed", 0);
		senderCompID = params.getString("senderCompID");
		targetCompID = params.getString("targetCompID");
		timeout =  TimeUtils.secondsToMillis(params.optInt("heartbeatInt", 20)) * 2;
		password = params.getString("password");
		applVerId = params.getString("defaultApplVerID");
		category = params.optInt("category", 25);
		messageType = params.optInt("messageType", 5201);
		sourceId = params.optInt("sourceID", 2501);
		outbound = params.optBoolean("out", false);
		sequence = 0;
		// An absent key gives null, which disables the transfer request after logon.
		transferMessage = params.optString("tranferMessage", null);
		return true;
	}

	@Override
	public void onTimeout(long now) {
		super.onTimeout(now);
		if (transport.isOpen() && active) {
			// Heartbeats go only on connection-oriented transports, once half of timeout (one
			// heartbeat interval) has passed since the last write.
			if (transport.isConnectionOriented()
					&& now > lastWriteTime + timeout / 2) {
				PooledMessage  msg = bufferPool.allocate();
				fixCodec.writeHeartbeat(msg);
				handleIncoming(msg);
			}
		}
	}
}
