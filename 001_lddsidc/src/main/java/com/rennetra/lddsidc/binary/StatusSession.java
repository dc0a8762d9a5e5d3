/*
 * Forwards status reports: an internal message of type 100004 has its body inflated and parsed as
 * JSON, then goes out re-encoded by ZbxdAgentCodec. The first reply from the peer is logged and
 * closes the connection, so each connection carries one report. sendLogon starts the session under
 * the ClientIdentity name without any handshake. The timeout is fixed at 30 s, and configure only
 * sets up the transport.
 */
package com.rennetra.lddsidc.binary;

import com.rennetra.lddsidc.auth.ClientIdentity;
import com.rennetra.lddsidc.buffer.MessagePool;
import com.rennetra.lddsidc.buffer.PooledMessage;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.logger.LoggedException;
import com.rennetra.lddsidc.protocol.LddsCodec;
import com.rennetra.lddsidc.protocol.MessageHeader;
import com.rennetra.lddsidc.protocol.ZbxdAgentCodec;
import com.rennetra.lddsidc.transport.ChannelFactory;
import com.rennetra.lddsidc.utils.PositionalReader;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.nio.ByteBuffer;
import java.nio.channels.Selector;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusSession extends ClientBase{
	private ZbxdAgentCodec statusHandler;
	private LddsCodec codec;
	private MessageHeader parser4=new MessageHeader();

	public StatusSession(Selector selector,MessagePool bufferPool,SessionListener listener) {
		super(selector, bufferPool,listener);
		this.statusHandler=new ZbxdAgentCodec();
		parser=statusHandler;
		codec=new LddsCodec();
		codec.setCompressEnabled(true);
		this.timeout=TimeUtils.secondsToMillis(30);
	}

	@Override
	protected void sendLogon() {
		this.startSession(ClientIdentity.getInstance().getName());
	}

	@Override
	protected PooledMessage processIncoming(PooledMessage msg) {
		 ByteBuffer bytes=msg.getByteBuffer();
		 // The first 13 bytes of the reply are skipped, and the rest is logged as text.
		 bytes.position(13);
		 byte[] jsonbytes=new byte[bytes.limit()-bytes.position()];
		 bytes.get(jsonbytes);
		 LogQ.debug(new String(jsonbytes));
		 msg.release();
		 // The connection is closed after one reply.
		 this.close();
		 return null;
	}

	@Override
	public boolean configure(JSONObject setting) {
		if(this.transport==null) {
			transport=ChannelFactory.create(setting.getString("uri"));
		}
		if(transport==null) {
			return false;
		}
		return true;
	}

	@Override
	public boolean handleIncoming(PooledMessage msg) {
		if(!PositionalReader.readInto(msg, parser4)) {
			msg.release();
			this.close();
			return false;
		}
		if(parser4.getMsgType()==100004) {
			// The body is inflated in place before it is read, and it starts after the 40-byte
			// header.
			codec.inflateBody(msg);
			ByteBuffer bytes=msg.getByteBuffer();
			bytes.position(40);
			byte[] data = new byte[bytes.limit() - 40];
			bytes.get(data);
			msg.release();
			JSONObject status=null;
			try {
				status=new JSONObject(new String(data));
			}catch(JSONException e) {
				LogQ.d(new LoggedException("not json status",e));
				return false;
			}
			PooledMessage outMsg=this.bufferPool.allocate();
			if(statusHandler.writeAgentData(outMsg,status)) {
				return super.handleIncoming(outMsg);
			}else {
				outMsg.release();
				return false;
			}
		}else {
			// Any type other than 100004 closes the connection.
			msg.release();
			this.close();
			return false;
		}
	}
}
