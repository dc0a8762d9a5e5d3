/*
 * Builds and reads LDDS frames in a PooledMessage buffer, each starting with a 40-byte header
 * whose first int is a fixed magic value and whose second int is the total frame length. Most
 * write methods put the body from offset 40 first, then fill the shared FrameHeader with type,
 * length and category and write it. They then set the position to the frame end and flip, so the
 * buffer holds one frame. On receipt, parseLength checks the frame, and inflateBody and
 * decryptBody rewrite body and header in place, both reading into the same shared header. Because
 * that header and the compression threshold are instance state, one codec must not encode or
 * decode two frames at once.
 */
package com.rennetra.lddsidc.protocol;

import com.rennetra.lddsidc.auth.AuthManager;
import com.rennetra.lddsidc.bitset.CategorySet;
import com.rennetra.lddsidc.sequence.PooledMessage;
import com.rennetra.lddsidc.utils.ByteUtils;
import com.rennetra.lddsidc.utils.CompressionUtils;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Codec implementation of {@link Protocol} for LDDS frames.
 *
 * <p>All {@code write*} methods build outgoing packets in place in a
 * {@link PooledMessage}'s buffer; {@code parseLength}/{@code inflateBody}/
 * {@code decryptBody} read incoming bytes and patch the header's length/flags
 * fields in place. The codec keeps a reusable {@link FrameHeader} and the
 * compression threshold as state.</p>
 */
public class LddsCodec implements Protocol {
    /**
     * Single reusable header: readHeader, inflateBody and decryptBody fill it and every write
     * method reinitialises it, so any FrameHeader returned earlier changes on the next call.
     */
    private FrameHeader header = new FrameHeader();
    /**
     * Body size above which outgoing bodies are compressed; 0 turns compression off for writing
     * and also stops inflateBody from decompressing.
     */
    private int compressThreshold = 0;

    public void setHeader(FrameHeader header) {
        this.header = header;
    }

    /**
     * Whether payloads of the given category may be encrypted.
     *
     * <p>Returns {@code true} for any category not in the fixed exclusion set.</p>
     *
     * @param category data category
     * @return {@code true} if the category supports encryption
     */
    public static boolean isEncryptable(int category) {
        // Categories listed here are never encrypted; several of them are also message types this
        // codec passes to initHeader, such as 1201 and 100001 to 100006 except 100004.
        switch (category) {
            case 1201:
            case 2001:
            case 100000:
            case 100001:
            case 100002:
            case 100003:
            case 100005:
            case 100006:
                return false;
            default:
                return true;
        }
    }

    @Override
    public int getHeaderSize(PooledMessage msg) {
        return 40;
    }

    @Override
    public int parseLength(PooledMessage msg) throws IOException {
        // Reads the magic and length fields by absolute offset from 0, then restores the caller's
        // position so the pending input is not consumed.
        ByteBuffer buf = msg.getBuffer();
        int position = buf.position();
        buf.position(0);
        int magic = buf.getInt();
        if (magic != 312403) {
            throw new IOException("Not LDDS Protocol:" + magic);
        }
        int length = buf.getInt();
        // A length below 40 cannot hold the header and one above capacity can never be buffered,
        // so either means the stream is out of step; for example 39, or capacity plus one, both
        // throw.
        if (length < 40 || length > buf.capacity()) {
            throw new IOException("LDDS Protocol Length error:" + length);
        }
        buf.position(position);
        return length;
    }

    @Override
    public int getHeaderLength() {
        return 0;
    }

    //读取头部信息
    public FrameHeader readHeader(PooledMessage msg) {
        header.readFrom(msg.getBuffer());
        return header;
    }

    public void setCompressionEnabled(boolean enabled) {
        // Enabling sets the threshold to 1024, so a body of 1025 bytes is compressed and one of
        // exactly 1024 is not.
        if (enabled) {
            compressThreshold = 1024;
        } else {
            compressThreshold = 0;
        }

    }

    /**
     * 写入原始数据包
     *
     * @param msg     接收/发送消息对象
     * @param tag     标识头
     * @param content 消息内容
     */
    public void writeRawPacket(PooledMessage msg, String tag, byte[] content) {
        // The tag is given as hex text and written as raw bytes from offset 0, followed by the
        // content length and the content.
        byte[] header = ByteUtils.fromHexString(tag);
        ByteBuffer msgBuf = msg.getBuffer();
        msgBuf.position(0);
        msgBuf.put(header);
        if (content == null) {
            msgBuf.putInt(0);
        } else {
            msgBuf.putInt(content.length);
            msgBuf.put(content);
        }
        int length = msgBuf.position();
        //重置长度
        msgBuf.position(4);
        msgBuf.putInt(length);
        msgBuf.position(length);
        msgBuf.flip();
    }


    /**
     * 写入带命名字消息
     *
     * @param msg      接收/发送消息对象
     * @param category 数据类别
     * @param type     消息类型
     * @param key      名称，20 字节
     * @param payload  消息内容
     */
    public void writeNamedPacket(PooledMessage msg, int category, int type,
                                 String key, byte[] payload) {
        ByteBuffer msgBuf = msg.getBuffer();
        // The body starts after the 40-byte header, which is written last once the length is
        // known.
        msgBuf.position(40);
        msgBuf.putInt(type);
        ByteUtils.putString(msgBuf, key, 20);
        // The version string with its dots removed is stored in a 4-byte field.
        ByteUtils.putString(msgBuf, "4.0.3".replace(".", ""), 4);
        msgBuf.put(payload);

        header.initHeader(100001);
        // The length counts header and body; for example, a 100-byte payload gives 40 + 4 + 20 + 4
        // + 100 = 168.
        header.setLength(msgBuf.position());
        header.setCategory(category);
        header.writeTo(msgBuf);
        // Resetting the position to the frame end makes flip set the limit to the full frame
        // length.
        msgBuf.position(header.getLength());
        msgBuf.flip();
    }

    //INT: write four INT values
    /**
     * 写入多个整型数据
     *
     * @param msg      接收/发送消息对象
     * @param dataType 数据类别
     * @param cmd      消息类型
     * @param itype1   整型参数1
     * @param itype2   整型参数2
     * @param itype3   整型参数3
     * @param data4    附加数据
     */
    public void writeIntsPacket(PooledMessage msg, int dataType, int cmd, int itype1,
                                int itype2, int itype3, byte[] data4) {
        ByteBuffer msgBuf = msg.getBuffer();
        msgBuf.position(40);
        msgBuf.putInt(cmd);
        msgBuf.putInt(itype1);
        msgBuf.putInt(itype2);
        msgBuf.putInt(itype3);
        // A null extra block is encoded as length 0 with no bytes, so the frame is then 40 + 16 +
        // 4 = 60 bytes.
        if(data4 == null) {
            msgBuf.putInt(0);
        }
        else {
            msgBuf.putInt(data4.length);
            msgBuf.put(data4);
        }
        header.initHeader(1201);
        header.setLength(msgBuf.position());
        header.setCategory(dataType);
        header.writeTo(msgBuf);
        msgBuf.position(header.getLength());
        msgBuf.flip();
    }

    public void writeRecordPacket(PooledMessage msg, int dataType, int nDataflag, int nRecordlags, int nQcount,
                                  int subMode, int nOption, String sSID, int seqId) {
        ByteBuffer msgBuf = msg.getBuffer();
        msgBuf.position(40);
        //编码
        msgBuf.putInt(nDataflag);
        msgBuf.putInt(nRecordlags);
        msgBuf.putInt(nQcount);
        msgBuf.putInt(subMode);
        msgBuf.putInt(nOption);
        // The body has a fixed size of five ints and a 24-byte string, so every record frame is 40
        // + 20 + 24 = 84 bytes.
        ByteUtils.putString(msgBuf, sSID, 24);
        header.initHeader(1201);
        header.setLength(msgBuf.position());
        header.setCategory(dataType);
        // The given seqId goes into the header's source id field; the shorter overload passes 0.
        header.setSourceId(seqId); //流水号
        header.writeTo(msgBuf);
        msgBuf.position(header.getLength());
        msgBuf.flip();
    }

    public void writeRecordPacket(PooledMessage msg, int dataType, int nDataflag, int nRecordlags, int nQcount,
                                  int subMode, int nOption, String sSID) {
        this.writeRecordPacket(msg, dataType, nDataflag, nRecordlags, nQcount, subMode, nOption, sSID, 0);
    }

    /**
     * 写入长整型数据
     *
     * @param msg        接收/发送消息对象
     * @param clientName 客户端名称
     * @param cats       类别位图
     * @param data       附加数据
     */
    public void writeLongsPacket(PooledMessage msg, String clientName, CategorySet cats, byte[] data) {
        ByteBuffer msgBuf = msg.getBuffer();
        msgBuf.position(40);
        // A null client name is sent as "anonymity", so the 20-byte name field is always filled.
        if (clientName != null) {
            ByteUtils.putString(msgBuf, clientName, 20);
        }else {
            ByteUtils.putString(msgBuf, "anonymity", 20);
        }
        ByteUtils.putString(msgBuf, "4.0.3".replace(".", ""), 4);
        //long类型数据的数量
        msgBuf.putInt(cats.getWords().length);
        for (long word : cats.getWords()) {
            msgBuf.putLong(word);
        }
        if (data == null) {
            msgBuf.putInt(0);
        } else {
            msgBuf.putInt(data.length);
            msgBuf.put(data);
        }
        header.initHeader(100006);
        header.setLength(msgBuf.position());
        header.setCategory(0);
        header.writeTo(msgBuf);
        msgBuf.position(header.getLength());
        msgBuf.flip();
    }

    /**
     * 写入查询消息
     *
     * @param msg
     * @param result
     * @param text
     */
    public void writeQueryPacket(PooledMessage msg, int result, String text) {
        ByteBuffer msgBuf = msg.getBuffer();
        msgBuf.position(40);
        msgBuf.putInt(result);// int型参数1
        // When text is null the 24-byte field is left out, so the frame is 44 bytes instead of 68.
        if (text != null) {
            ByteUtils.putString(msgBuf, text, 24);
        }
        header.initHeader(100002);
        header.setLength(msgBuf.position());
        header.setCategory(0);
        header.writeTo(msgBuf);
        msgBuf.position(header.getLength());
        msgBuf.flip();
    }

    /**
     * 写入修改消息
     *
     * @param msg      接收/发送消息对象
     * @param result   整型参数
     * @param text     字符串参数，24 字节
     */
    public void writeUpdatePacket(PooledMessage msg, int result, String text) {
        ByteBuffer msgBuf = msg.getBuffer();
        msgBuf.position(40);
        msgBuf.putInt(result);
        if (text != null) {
            ByteUtils.putString(msgBuf, text, 24);
        }
        // Uses the same message type as writeLongsPacket; only the body layout differs.
        header.initHeader(100006);
        header.setLength(msgBuf.position());
        header.setCategory(0);
        header.writeTo(msgBuf);
        msgBuf.position(header.getLength());
        msgBuf.flip();
    }

    public void writeHeartbeat(PooledMessage msg) {
        ByteBuffer msgBuf = msg.getBuffer();
        msgBuf.position(40);
        // The body is just the message type value itself, giving a 44-byte frame.
        msgBuf.putInt(100003);
        header.initHeader(100003);
        header.setLength(msgBuf.position());
        header.setCategory(0);
        header.writeTo(msgBuf);
        msgBuf.position(header.getLength());
        msgBuf.flip();
    }

    public void writeLogout(PooledMessage msg, String key) {
        ByteBuffer msgBuf = msg.getBuffer();
        msgBuf.position(40);
        ByteUtils.putString(msgBuf, key, 24);
        header.initHeader(100005);
        header.setLength(msgBuf.position());
        header.setCategory(0);
        header.writeTo(msgBuf);
        msgBuf.position(header.getLength());
        msgBuf.flip();
    }

    public void writeBufferPacket(PooledMessage msg, int msgType, int bufLen, int dataType, int nFileIndex,
                                  int nRecordCount, byte[] pDataBuf) {
        // Only the first bufLen bytes of pDataBuf are sent; nFileIndex becomes the header sequence
        // and nRecordCount the source id.
        writeBufferedRecord(msg, ByteBuffer.wrap(pDataBuf, 0, bufLen), 0, msgType, dataType, nFileIndex, nRecordCount);
    }

    public void writeBufferedRecord(PooledMessage msg, ByteBuffer src, int srcOff, int msgType, int dataType, int seqNo,
                                    int sourceId) {
        byte[] compressed = null;
        // The body size is everything remaining in src; when compressed it becomes the compressed
        // size.
        int length = src.remaining();
        if (compressThreshold > 0 && length > compressThreshold) {
            byte[] uncompressed = null;
            // A direct buffer has no accessible array, so its bytes are copied and the position
            // put back to srcOff; a heap buffer's backing array is compressed from srcOff
            // directly, which needs srcOff to be the position within that array.
            if (src.isDirect()) {
                uncompressed = new byte[src.remaining()];
                src.get(uncompressed);
                src.position(srcOff);
            } else {
                uncompressed = src.array();
            }
            compressed = CompressionUtils.compress(uncompressed, srcOff, length);
            length = compressed.length;
        }
        ByteBuffer msgBuf = msg.getBuffer();
        header.initHeader(msgType);
        header.setCategory(dataType);
        header.setSequence(seqNo);
        // A source id of 0 leaves whatever value initHeader set.
        if (sourceId != 0) {
            header.setSourceId(sourceId);
        }
        if (compressed != null) {
            header.setCompressed(true);//压缩标志
        }
        header.setLength(length + 40);
        // The header carries the send time as milliseconds since the start of the day.
        header.setTimestamp(TimeUtils.millisOfDay(System.currentTimeMillis()));
        // Unlike the fixed-layout writers, this one writes the header first because the body
        // length is known up front; the body then goes at offset 40 and flip ends the frame after
        // it.
        header.writeTo(msgBuf);
        msgBuf.position(40);
        if (compressed != null) {
            msgBuf.put(compressed);
        } else {
            msgBuf.put(src);
        }
        msgBuf.flip();
    }

    public void writeTextMessage(PooledMessage msg, String text) {
        byte[] compressed = null;
        // Text is encoded with the platform default charset, so the byte count, not the character
        // count, decides compression.
        byte[] text2 = text.toString().getBytes();
        int length = text2.length;
        if (compressThreshold > 0 && text2.length > compressThreshold) {
            compressed = CompressionUtils.compress(text2, 0, length);
            length = compressed.length;
        }
        ByteBuffer msgBuf = msg.getBuffer();
        header.initHeader(100004);
        // Text messages always use category 1.
        header.setCategory(1);
        header.setTimestamp(TimeUtils.millisOfDay(System.currentTimeMillis()));
        if (compressed != null) {
            header.setCompressed(true);
        }
        header.setLength(40 + length);
        header.writeTo(msgBuf);
        msgBuf.position(40);
        if (compressed != null) {
            msgBuf.put(compressed);
        } else {
            msgBuf.put(text2);
        }
        msgBuf.flip();
    }

    public boolean inflateBody(PooledMessage msg) { //解压缩
        // Re-reads the header into the shared field first, so values left by any earlier write are
        // replaced by this frame's values.
        header = readHeader(msg);
        if (compressThreshold > 0 && header.isCompressed()) {
            ByteBuffer msgBuf = msg.getBuffer();
            msgBuf.position(40);
            // The body spans from offset 40 to the header's length.
            byte[] data = new byte[header.getLength() - 40];
            msgBuf.get(data);
            byte[] decompressed = CompressionUtils.decompress(data);
            // On a failed decompression this returns false with the buffer position advanced but
            // its bytes unchanged, leaving the frame to the caller.
            if (decompressed == null) {
                return false;
            }
            header.setLength(decompressed.length + 40);
            header.setCompressed(false);
            header.writeTo(msgBuf);
            msgBuf.position(40);
            // The limit is set to the new frame end before the put so a larger inflated body fits
            // within capacity, and flip then leaves the limit at that end.
            msgBuf.limit(decompressed.length + 40);
            msgBuf.put(decompressed);
            msgBuf.flip();
        }
        return true;
    }

    public boolean decryptBody(PooledMessage msg) { //解密
        header = readHeader(msg);
        if (header.isEncrypted()) {
            ByteBuffer msgBuf = msg.getBuffer();
            msgBuf.position(40);
            byte[] data = new byte[header.getLength() - 40];
            msgBuf.get(data);
            // The body is XORed with the key AuthManager holds for this frame's category, so both
            // ends must use the same per-category key.
            byte[] decrypted = ByteUtils.xorWithKey(data, AuthManager.getInstance().getKey(header.getCategory()));
            if (decrypted == null) {
                return false;
            }
            // The length is rewritten from the decrypted size and the flag cleared, so a second
            // call leaves the frame unchanged.
            header.setLength(decrypted.length + 40);
            header.setEncrypted(false);
            header.writeTo(msgBuf);
            msgBuf.position(40);
            msgBuf.limit(decrypted.length + 40);
            msgBuf.put(decrypted);
            msgBuf.flip();
        }
        return true;
    }

}
