/*
 * Frames monitoring items as Zabbix agent-data packets and finds packet boundaries in the incoming
 * byte stream. Each packet is the 5-byte magic, an 8-byte little-endian length and a JSON body.
 * getPacketLength reads the size from an incoming buffer without moving its position. toAgentJson
 * builds the body from a request object, and writeAgentData puts the frame around it.
 */
package com.rennetra.lddsidc.protocol;

import com.rennetra.lddsidc.buffer.PooledMessage;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Zabbix agent active协议
 */

public class ZbxdAgentCodec implements PacketCodec{
    
    /**
     * The magic is the text ZBXD followed by a byte of value 1, encoded with the platform's
     * default charset.
     */
    private static final byte[] magic = "ZBXD\1".getBytes();
    
    /**
     * The 13 bytes are the 5-byte magic plus the 8-byte length field, so a bare frame has no body.
     */
    @Override
    public int getMinLength(PooledMessage message){
        // 最小包长为13
        return 13;
    }

    @Override
    public int getPacketLength(PooledMessage request) throws IOException{
        ByteBuffer bb = request.getByteBuffer();
        int p = bb.position();
        // Reading starts at absolute offset 0 because this protocol has no internal header, and
        // the caller's position is restored before returning.
        bb.position(0);
        byte b;
        for(int i=0;i<magic.length;i++){
            b = bb.get();
            if(magic[i]!=b){
                throw new IOException("read zbxd head error");
            }
        }
        // 长度字段为Little Endian，这里只取低两个字节
        int a = bb.get() & 0xff; // LSB
        // Only the two low bytes are combined, little-endian. For example, bytes 0x34 0x12 give
        // 0x1234 = 4660, so the whole packet is 4673 bytes.
        int b1 = bb.get() & 0xff;
        int c = b1 * 256;
        int length = a + c;
        if(length<0 || length>=65536){
            throw new IOException("read zbxd head length error :"+length);
        }
        bb.position(p);
        return length+13; // 包长
    }

    /**
     * No internal header is used, so packets begin at offset 0.
     */
    @Override
    public int getHeaderLength(){
        return 0;
    }
    
    /**
     * The request must have a host string and an item array. Every item must carry both key and
     * value, or the whole request is rejected with null, and an empty array is rejected too. One
     * seconds-based clock is shared by all items and the outer object.
     */
    public String toAgentJson(JSONObject request){
        // 取秒级时间戳
        long ms = System.currentTimeMillis() / 1000;
        // 初始化JSON包的格式
        // request, data[host,key,value,clock], clock
        String endpoint = request.optString("host", null);
        JSONArray array = request.optJSONArray("item");
        if(endpoint==null || array==null){
            return null;
        }
        JSONArray data = new JSONArray();
        for(int i=0;i<array.length();i++){
            JSONObject obj = array.optJSONObject(i);
            String key = obj==null ? null : obj.optString("key", null);
            String value = obj==null ? null : obj.optString("value", null);
            if(key==null || value==null){
                return null;
            }
            JSONObject item = new JSONObject();
            item.put("host", endpoint);
            item.put("key", key);
            item.put("value", value);
            item.put("clock", ms);
            data.put(item);
        }
        if(data.length()==0){
            return null;
        }
        JSONObject json = new JSONObject();
        json.put("request", "agent data");
        json.put("clock", ms);
        json.put("data", data);
        return json.toString();
    }
    
    /**
     * agent封包
     */
    public boolean writeAgentData(PooledMessage response,JSONObject request){
        // A null body means the request failed validation in toAgentJson, so nothing is written.
        String msg = toAgentJson(request);
        if(msg == null){
            return false;
        }
        ByteBuffer bb = response.getByteBuffer();
        byte[] bin = msg.getBytes();
        // 四个字节Little Endian
        int b0 = bin.length;
        // 超出64KB，返回false服从bin.length < 0x10000建议
        if(b0>=0x10000){
            return false;
        }
        // 放入协议头 ZBXD\1
        bb.put(magic);
        // 没超过64KB，写四字节
        b0 &= 0xff;
        int b1 = (bin.length >> 8) & 0xff;
        int b2 = (bin.length >> 16) & 0xff;
        int b3 = (bin.length >> 24) & 0xff;
        // The length bytes go lowest first. For example, a 300-byte body gives 0x2C, 0x01, 0, 0,
        // followed by four zero bytes.
        bb.put((byte)b0);
        bb.put((byte)b1);
        bb.put((byte)b2);
        bb.put((byte)b3);
        // 长度字段高四字节补0
        bb.putInt(0);
        // 再放所有数据
        bb.put(bin);
        // Writing starts at the response's current position, and the flip leaves the frame ready
        // to read from position 0.
        bb.flip();
        return true;
    }
    
}
