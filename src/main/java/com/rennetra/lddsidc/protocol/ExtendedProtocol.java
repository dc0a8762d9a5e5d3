/*
 * Extends the base frames with data from a CertConfig: the heartbeat gains two 8-byte version
 * strings and the login request gains a length-prefixed block of extra bytes.
 */
package com.rennetra.lddsidc.protocol;

import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.session.CertConfig;

import java.nio.ByteBuffer;

/**
 * 扩展协议
 */
public class ExtendedProtocol extends BaseProtocol {
    private CertConfig payloadSource;

    public ExtendedProtocol(CertConfig payloadSource) {
        this.payloadSource = payloadSource;
    }

    @Override
    public ByteBuffer buildHeartbeat(long sequence, int serialNo, short reserved, long timestamp) {
        // The base heartbeat's 42 bytes plus two 8-byte strings.
        int bodyLen = 58;
        ByteBuffer buffer = ByteBuffer.allocate(bodyLen);

        this.writeHeader(buffer, bodyLen, "S001", timestamp, serialNo, reserved);
        buffer.putLong(sequence);
        this.writeFixedString(buffer, payloadSource.getProtocolVer(), 8);
        this.writeFixedString(buffer, payloadSource.getAppVersion(), 8);
        finishFrame(buffer);
        return buffer;
    }

    @Override
    public ByteBuffer buildLoginRequest(String username, String password, String nodeId, String nodeType, short interval, String appId, String version, int serialNo, short reserved, long timestamp) {
        LogQ.debug("create S101 extra,heartSecond:" + interval);
        byte[] extra = payloadSource.getExtraData();
        short extraLen = (short) extra.length;
        // The base login's first 128 bytes, a 2-byte extra length, the extra bytes and a 4-byte
        // checksum; 16 extra bytes give 130 + 16 + 4 = 150.
        int bodyLen = 130 + extra.length + 4;
        ByteBuffer buffer = ByteBuffer.allocate(bodyLen);

        this.writeHeader(buffer, bodyLen, "S101", timestamp, serialNo, reserved);
        writeFixedString(buffer, username, 32);
        writeFixedString(buffer, password, 32);
        writeFixedString(buffer, nodeId, 8);
        writeFixedString(buffer, nodeType, 8);
        buffer.putShort(interval);
        writeFixedString(buffer, appId, 8);
        writeFixedString(buffer, version, 8);

        // The length prefix lets a reader find where the extra bytes end and the checksum begins.
        buffer.putShort(extraLen);
        buffer.put(extra);

        finishFrame(buffer);
        return buffer;
    }
}
