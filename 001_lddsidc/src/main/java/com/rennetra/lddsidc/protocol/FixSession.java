/*
 * Turns the session layer's FIX messages into internal packets and back. onMessage decodes an
 * incoming request into the shared fields map and branches on tag 35. It answers logon, status and
 * ack messages through an LddsCodec. It copies data messages into a packet that starts with a
 * 40-byte internal header, and it releases the request on every path. The send and forward methods
 * go the other way: they clear and refill the same inherited fields map, then pass it to encode.
 * So calling any of them discards what decode left there, and one instance must not serve two
 * messages at once.
 */
package com.rennetra.lddsidc.protocol;

import com.rennetra.lddsidc.buffer.PooledMessage;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.utils.BitMask;
import com.rennetra.lddsidc.utils.ByteUtils;
import com.rennetra.lddsidc.utils.CompressUtils;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.nio.ByteBuffer;

/**
 * FIX会话协议编解码器
 */

public class FixSession extends FixCodec implements PacketCodec{
    
    /**
     * The sender and target IDs start with these defaults, but onMessage overwrites them from tags
     * 49 and 56 of incoming logon and status messages.
     */
    public FixSession(String BeginString){
        super(BeginString);
        senderId = "VDE"; // 发送方ID
        target = "VSS"; // 接收方ID
        charset = "UTF-8"; // 协议编码格式
    }
    
    // 请求登录验证
    // 8-beginString
    // 9-bodyLength
    // 35-A
    // 34-seqnum
    // 52-timestamp
    // 98-encryptmethod
    // 108-hearbeat interval
    // 10-checksum
    public void sendLogon(PooledMessage message,long level){
        // The fields map is the inherited LinkedHashMap that decode also fills, so clearing it
        // here discards any decoded request. Its insertion order decides the order in which encode
        // writes the tags.
        fields.clear();
        // Message Encoding 消息编码
        fields.put(347, charset);
        if(level!=0){
            // Tag 10142 is written only for a nonzero level, so a zero level sends no permission
            // tag at all.
            fields.put(10142, BitMask.bitmaskToString(level, ","));
        }
        fields.put(98, "0"); // Encryption Type, None
        // Heartbeat
        fields.put(108, "0"); // Heartbeat Interval 心跳间隔
        // Every send method in this class passes sequence number 0 to encode.
        encode(message, "A", 0, fields, null);
    }
    
    // 8-beginString
    // 9-bodyLength
    // 35 - UA1201
    // 34-seqnum
    // some tags
    // 10-checksum
    public void sendStatus(PooledMessage message,int count,int org,int pxyid,int status,int attr){
        fields.clear();
        fields.put(10075, String.valueOf(count));
        fields.put(10142, String.valueOf(org));
        fields.put(10077, String.valueOf(pxyid));
        fields.put(10073, String.valueOf(status));
        fields.put(10074, String.valueOf(attr));
        encode(message, "UA1201", 0, fields, null);
    }
    
    // 8-beginString
    // 9-bodyLength
    // 35 - UA1202
    // 34-seqnum
    // 10-checksum
    public void sendAck(PooledMessage message){
        fields.clear();
        encode(message, "UA1202", 0, fields, null);
    }
    
    // 8-beginString
    // 9-bodyLength
    // 35-5
    // 34-seqnum
    // 52-timestamp
    // 58-reason
    // 10-checksum
    // 登出
    public void sendLogout(PooledMessage message,String reason){
        fields.clear();
        fields.put(58, reason);
        encode(message, "5", 0, fields, null);
    }
    
    /**
     * 数据包消息处理模板
     * @param request -- 客户请求包
     * @param response -- 响应答复包
     * @param codec 编解码器
     * @param level 默认级别，消息含10142时被替换
     * @param serial 传给应答的附加数据
     * @return 为false时请求包和应答包都已释放
     */
    public boolean onMessage(PooledMessage request,PooledMessage response,LddsCodec codec,long level,byte[] serial){
        // A null result means a tag was not numeric, the length in tag 95 did not fit the packet,
        // or the checksum did not match. Both packets are released, so the method returns false.
        if(decode(request)==null){
            request.release();
            response.release();
            LogQ.info("decode step message error or bad checksum");
            return false;
        }
        if(!fields.containsKey(8) || !fields.containsKey(9) || 
                !fields.containsKey(35) || fields==null){
            request.release();
            codec.writeText(response, "wrong data format or bad checksum");
            LogQ.info("wrong data format or bad checksum");
            // Here the request is released but the response still carries the error text, so the
            // method returns true and the caller can send it.
            return true;
        }
        String type = (String)fields.get(35);
        if(type.equals("5")){ // 关闭会话
            request.release();
            response.release();
            LogQ.info("receive close message:5");
            return false;
        }else if(type.equals("UA1202")){ // 继续发送
            request.release();
            codec.writeHeartbeat(response);
            return true;
        }else if(type.equals("A")){ // 登录验证
            request.release();
            long level0 = level;
            // A 10142 tag in the logon replaces the caller's default level, as parsed by
            // BitMask.parseBitmask.
            if(fields.containsKey(10142)){
                level0 = BitMask.parseBitmask((String)fields.get(10142), ",");
            }
            // The IDs are swapped on purpose: the peer's sender (49) becomes this side's target,
            // and the peer's target (56) becomes this side's sender. Later encode calls address
            // replies with them.
            if(fields.containsKey(49) && !target.equals(fields.get(49))){
                target = (String)fields.get(49);
            }
            if(fields.containsKey(56) && !senderId.equals(fields.get(56))){
                senderId = (String)fields.get(56);
            }
            codec.writeLogin(response, null, level0, serial);
            LogQ.info("reveived logon message:A");
            return true;
        }else if(type.equals("UA1201")){
            request.release();
            if(fields.containsKey(49) && !target.equals(fields.get(49))){
                target = (String)fields.get(49);
            }
            if(fields.containsKey(56) && !senderId.equals(fields.get(56))){
                senderId = (String)fields.get(56);
            }
            int count = 0;
            int org = 0;
            int pxyid = 0;
            int status = 0;
            int level1 = 0;
            // Every tag that is absent leaves its value at 0. A present but non-numeric value
            // throws NumberFormatException out of this method.
            if(fields.containsKey(10142)){
                org = Integer.parseInt((String)fields.get(10142));
            }
            if(fields.containsKey(10075)){
                count = Integer.parseInt((String)fields.get(10075));
            }
            if(fields.containsKey(10077)){
                pxyid = Integer.parseInt((String)fields.get(10077));
            }
            if(fields.containsKey(10073)){
                status = Integer.parseInt((String)fields.get(10073));
            }
            if(fields.containsKey(10074)){
                level1 = Integer.parseInt((String)fields.get(10074));
            }
            codec.writeDataPacket(response, org, count, pxyid, status, level1, serial);
            return true;
        }else if(fields.containsKey(10072) && fields.containsKey(95) && fields.containsKey(96)){
            ByteBuffer bb = response.getByteBuffer();
            ByteBuffer bbr = request.getByteBuffer();
            int dataLength = Integer.parseInt((String)fields.get(95));
            int dataOffset = Integer.parseInt((String)fields.get(96));
            // These checks keep the copy inside the request's limit and the response's room after
            // the header. For example, with limit 300 and offset 120, the data length may be at
            // most 180.
            if(dataLength<0 || dataOffset<0 || dataOffset>bbr.limit()
                    || dataLength>bbr.limit()-dataOffset
                    || dataLength>bb.capacity()-getHeaderLength()){
                request.release();
                response.release();
                LogQ.info("wrong data length or offset in message:" + type);
                return false;
            }
            // The response is rebuilt from offset 0: the internal header first, then the raw data,
            // and the flip sets the limit to the packet's end.
            bb.position(0);
            MessageHeader header = new MessageHeader();
            // Dropping the first two characters turns a type such as UA1234 into message type
            // 1234, the reverse of the UA prefix that forwardData adds.
            header.reset(Integer.parseInt(((String)fields.get(35)).substring(2)));
            if(fields.containsKey(10142)){
                header.setCategory(Integer.parseInt((String)fields.get(10142)));
            }
            header.setSequence(Integer.parseInt((String)fields.get(10072)));
            header.setTimestamp(TimeUtils.toDayMillis(System.currentTimeMillis()));
            if(fields.containsKey(50)){
                header.setSourceId(Integer.parseInt((String)fields.get(50)));
            }
            // The recorded length includes the header, so 100 bytes of data give a packet length
            // of 140.
            header.length(getHeaderLength()+dataLength);
            header.writeTo(bb);
            byte buff[] = new byte[dataLength];
            bbr.position(dataOffset);
            bbr.get(buff);
            bb.put(buff);
            bb.flip();
            request.release();
            return true;
        }else{
            request.release();
            response.release();
            LogQ.info("reveived unknown message:" + type);
            return false;
        }
    }
    
    /**
     * 如果客户在session层程序收到登出消息，自动应答关闭会话
     */
    public PooledMessage respondLogout(PooledMessage request,PooledMessage response,LddsCodec codec,MessageHeader header){
        // The 24 bytes right after the internal header are read as the logout reason and sent back
        // in tag 58.
        ByteBuffer bb = request.getByteBuffer();
        bb.position(getHeaderLength());
        String reason = ByteUtils.readString(bb, 24);
        request.release();
        sendLogout(response, reason);
        return response;
    }
    
    /**
     * 如果客户在session层程序收到状态消息，应答收到
     */
    public PooledMessage handleStatus(PooledMessage request,PooledMessage response,LddsCodec codec,MessageHeader header){
        // The body is read as five consecutive ints: count, pxyid, status, reason and padding. The
        // org value is taken from the header category instead of the body.
        ByteBuffer bb = request.getByteBuffer();
        bb.position(getHeaderLength());
        int count = bb.getInt();
        int org = header.getCategory();
        int pxyid = bb.getInt();
        int status = bb.getInt();
        int reason = bb.getInt();
        int padding = bb.getInt();
        String desc = null;
        // Only when padding is not 1 do 24 more bytes follow, which are read as description text.
        // Otherwise desc stays null and no tag 58 is sent.
        if(padding != 1){
            desc = ByteUtils.readString(bb, 24);
        }
        request.release();
        sendStatusWithText(response, count, org, pxyid, status, reason, padding, desc);
        return response;
    }
    
    /**
     * The same tags as sendStatus, plus the reason in 10076 and the optional description in 58.
     */
    public void sendStatusWithText(PooledMessage message,int count,int org,int pxyid,int status,int attr,int reason,String desc){
        fields.clear();
        fields.put(10075, String.valueOf(count));
        fields.put(10142, String.valueOf(org));
        fields.put(10077, String.valueOf(pxyid));
        fields.put(10073, String.valueOf(status));
        fields.put(10074, String.valueOf(attr));
        fields.put(10076, String.valueOf(reason));
        if(desc!=null){
            fields.put(58, desc);
        }
        encode(message, "UA1201", 0, fields, null);
    }
    
    // 以无包头方式发送
    public PooledMessage forwardData(PooledMessage request,PooledMessage response,LddsCodec codec,MessageHeader header){
        ByteBuffer bb = request.getByteBuffer();
        // The payload is everything after the internal header, so a header length of 140 copies
        // 100 bytes. It is copied out before the request is released.
        int len = header.length() - getHeaderLength();
        byte[] buff = new byte[len];
        bb.position(getHeaderLength()); // 有包头进来
        bb.get(buff);
        fields.clear();
        fields.put(10142, String.valueOf(header.getCategory()));
        fields.put(10072, String.valueOf(header.getSequence()));
        if(header.getSourceId()!=0){
            fields.put(50, String.valueOf(header.getSourceId()));
        }
        request.release();
        if(!header.isCompressed()){
            encode(response, "UA"+header.getMsgType(), 0, fields, buff);
        }else{ // 需要解压缩 buff
            byte[] data = CompressUtils.convert(buff);
            // When CompressUtils.convert returns null, the bytes are forwarded as they arrived.
            if(data==null){data = buff;}
            encode(response, "UA"+header.getMsgType(), 0, fields, data);
        }
        return response;
    }
    
    /**
     * 如需要先解压缩，再把包头后的固定字段写成标签，其余数据作为业务数据发送
     * @param request
     * @param response
     * @param codec
     * @param header
     * @return 
     */
    public PooledMessage forwardDataWithHeader(PooledMessage request,PooledMessage response,LddsCodec codec,MessageHeader header){
        ByteBuffer bb = request.getByteBuffer();
        // Decompression happens in place. The compressed bytes are copied out first, and the limit
        // is widened to capacity so the longer data can be written. The header is then rewritten
        // with the new length and the compressed flag cleared, and the flip leaves the limit at 40
        // plus the data length.
        if(header.isCompressed()){ // 包头带压缩标志时先解压缩，并重写包头
            bb.position(getHeaderLength());
            int len = header.length() - bb.position();
            byte[] bin = new byte[len];
            bb.get(bin);
            byte[] data = CompressUtils.convert(bin);
            if(data==null){data = bin;}
            bb.limit(bb.capacity());
            bb.position(0);
            header.readFrom(bb);
            header.length(getHeaderLength()+data.length);
            header.setCompressed(false); // 解压缩后，要立即复位
            header.writeTo(bb);
            bb.position(getHeaderLength());
            bb.put(data);
            bb.flip();
        }
        bb.position(getHeaderLength()); // 跳过包头
        fields.clear();
        fields.put(10142, String.valueOf(header.getCategory()));
        fields.put(10072, String.valueOf(header.getSequence()));
        if(header.getSourceId()!=0){
            fields.put(50, String.valueOf(header.getSourceId()));
        }
        // A fixed layout follows the header: two ints, two 64-byte strings and four ints, each
        // mapped to its tag, then 4 bytes that are skipped. That is 156 bytes, so reading ends at
        // position 196.
        fields.put(10178, String.valueOf(bb.getInt()));
        fields.put(1472, String.valueOf(bb.getInt()));
        fields.put(16001, ByteUtils.readString(bb, 64));
        fields.put(1474, ByteUtils.readString(bb, 64));
        fields.put(61, String.valueOf(bb.getInt()));
        fields.put(16003, String.valueOf(bb.getInt())); 
        fields.put(16005, String.valueOf(bb.getInt()));
        fields.put(10097, String.valueOf(bb.getInt())); 
        bb.getInt(); // 跳过4字节
        // Whatever lies between there and the header's length becomes the tag 95/96 payload. For
        // example, a length of 246 leaves 50 bytes.
        int len = header.length() - bb.position();
        byte[] buff = new byte[len];
        bb.get(buff);
        request.release();
        encode(response, "UA"+header.getMsgType(), 0, fields, buff);
        return response;
    }
    
}
