/*
 * Reads and writes fields at fixed offsets in a pooled message's ByteBuffer without moving its
 * position. Each method saves the position, jumps to offsetHdr plus offset, does one relative read
 * or write, and restores the saved position. Callers can therefore peek at fields while a
 * sequential reader keeps its place. The position is shared state, so calls on the same message
 * from several threads would disturb each other.
 */
package com.rennetra.lddsidc.utils;

import java.nio.ByteBuffer;

import com.rennetra.lddsidc.buffer.PooledMessage;
import com.rennetra.lddsidc.protocol.MessageHeader;

public class PositionalReader {
    /**
     * offsetHdr is where the message starts in the buffer and offset is the field's place within
     * it. Example: 40 and 4 read the bytes at 44 and 45 in the buffer's byte order.
     */
    public static short readShort(PooledMessage message, int offsetHdr, int offset) {
        ByteBuffer buf = message.getByteBuffer();
        
        int pos = buf.position();
        buf.position(offsetHdr + offset);
        
        short ret = buf.getShort();
        
        buf.position(pos);
        
        return ret;
    }    

    public static int readInt(PooledMessage message, int offsetHdr, int offset) {
            ByteBuffer buf = message.getByteBuffer();
            
            int pos = buf.position();
            buf.position(offsetHdr + offset);
            
            int ret = buf.getInt();
            
            buf.position(pos);
            
            return ret;
    }    

    public static long readLong(PooledMessage message, int offsetHdr, int offset) {
            ByteBuffer buf = message.getByteBuffer();
            
            int pos = buf.position();
            buf.position(offsetHdr + offset);
            
            long ret = buf.getLong();
            
            buf.position(pos);
            
            return ret;            
    }    

    /**
     * Reads len bytes as trimmed UTF-8 text through ByteUtils.readString.
     */
    public static String readString(PooledMessage message, int offsetHdr, int len, int offset) {
            ByteBuffer buf = message.getByteBuffer();
            
            int pos = buf.position();
            buf.position(offsetHdr + offset);
            
            String ret = ByteUtils.readString(buf, len);
            
            buf.position(pos);
            
            return ret;
    }    
    
    public static boolean tryReadHeader(PooledMessage message, MessageHeader hdr) {
        ByteBuffer buf = message.getByteBuffer();
        // A buffer whose limit is below 40 is rejected without reading anything.
        if (buf.limit() < 40) {
            return false;
        }
        
        int pos = buf.position();
        // The position is restored only on success; when readFrom returns false, the position
        // stays where parsing stopped.
        if (hdr.readFrom(buf)) {
            buf.position(pos);
            return true;
        } else {
            return false;
        }
    }
    
    public static void writeHeader(PooledMessage message, MessageHeader hdr) {
        ByteBuffer buf = message.getByteBuffer();
        int pos = buf.position();
        // Writes at the current position rather than at an offset, then moves back so the position
        // again points at the header's first byte.
        hdr.writeTo(buf);
        buf.position(pos);
    }
}
