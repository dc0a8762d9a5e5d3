/*
 * Turns each outgoing message into a framed message by writing a MessageHeader into its buffer,
 * using PlainCodec as the parser. The header carries the configured category, message type and
 * optional sourceId, plus a per-session sequence and a timestamp. configure reads these settings
 * and creates the transport, and startSession restarts numbering.
 */
package com.rennetra.lddsidc.binary;

import java.nio.ByteBuffer;
import java.nio.channels.Selector;

import org.json.JSONObject;

import com.rennetra.lddsidc.buffer.MessagePool;
import com.rennetra.lddsidc.buffer.PooledMessage;
import com.rennetra.lddsidc.protocol.MessageHeader;
import com.rennetra.lddsidc.protocol.PlainCodec;
import com.rennetra.lddsidc.transport.ChannelFactory;
import com.rennetra.lddsidc.utils.TimeUtils;

/**
 * 面向消息的通道。 处理协议头属性的设置，包括seq, timestamp, sourceId.
 * 不向对方发送logon.
 */
public class MessageConversation extends ClientBase {
    private MessageHeader headerFields = new MessageHeader();
    private PlainCodec frameEncoder;
    private int category = 0;
    private int msgType = 0;
    private int sequence = 0;
    private int sourceId = 0;

    public MessageConversation(Selector selectors, MessagePool messagePool,
            SessionListener messageCallback) {
        super(selectors, messagePool, messageCallback);
        frameEncoder = new PlainCodec();
        // The same PlainCodec instance serves as both frame encoder and the inherited parser.
        parser = frameEncoder;
    }

    @Override
    protected void sendLogon() {
    }

    @Override
    protected void startSession(String description) {
        sequence = 0; // reset seq number to 0
        // The counter is cleared before the base session start, so the first message of every
        // session is numbered 1.
        super.startSession(description);
    }

    @Override
    protected PooledMessage processIncoming(PooledMessage msg) {
        ByteBuffer buffer = msg.getByteBuffer();
        // The header is reset on every call, so no field from the previous message survives unless
        // it is set again below.
        headerFields.reset(msgType);
        headerFields.setCategory(category);
        // Pre-increment: after a reset to 0 the first message gets 1, the second 2, and so on.
        headerFields.setSequence(++sequence);
        // The length is the buffer's limit when the message arrives, taken before the header is
        // written into it.
        headerFields.length(buffer.limit());
        headerFields.setTimestamp(TimeUtils.toDayMillis(System
                .currentTimeMillis()));
        // A sourceId of 0 means not configured, and the header then keeps whatever reset left.
        if (sourceId != 0) {
            headerFields.setSourceId(sourceId);
        }
        headerFields.writeTo(buffer);
        // The buffer is rewound so readers start from byte 0.
        buffer.position(0);
        return msg;
    }

    @Override
    public boolean configure(JSONObject options) {
        // An existing transport is kept, so only the first configure reads "uri".
        if (transport == null)
            transport = ChannelFactory.create(options.getString("uri"));
        if (transport == null)
            return false;
        JSONObject params = options.getJSONObject("params");
        category = params.optInt("category", 0);
        msgType = params.optInt("messageType", 0);
        sourceId = params.optInt("sourceID", 0);
        sequence = 0;
        repeatCount = 0;
        // The timeout is twice the heartbeat interval, which defaults to 30 seconds.
        timeout = TimeUtils.secondsToMillis(params.optInt("heartbeatInt", 30)) * 2;
        // Configuration fails unless both category and messageType are nonzero.
        return category != 0 && msgType != 0;
    }

}
