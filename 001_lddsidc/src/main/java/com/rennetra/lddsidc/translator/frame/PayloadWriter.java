package com.rennetra.lddsidc.translator.frame;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicLong;

import lombok.SneakyThrows;

/**
 * Common message writer. Writes the LDDS header with sequence and checksum, but
 * doesn't set session related attributes such as sourceID.
 * 
 * Not thread-safe
 */
public class PayloadWriter {
    public static final Charset utf8 = Charset.forName("UTF-8");

    /**
     * Writes one M102 message per record: 24-byte header, version, code, constant, body, then a
     * 4-byte checksum of header and body. A count of 0 writes nothing.
     */
    public void writeM201Records(long timestamp, ByteBuffer in, ByteBuffer out,
            AtomicLong sequence){

        byte version,code;

        version = in.get();
        code = in.get();

        BufferUtils.skipBytes(in, 8);

        int constant = in.getInt();
        BufferUtils.skipBytes(in, 3);
        short size = in.getShort();

        if (size == 0)
            return;

        int recordPos,
        recordEndPos;

        for (int i = 0; i < size; i++) {
            try{
                recordPos = out.position();
                //reserve HEADER space
                BufferUtils.skipBytes(out, 24);

                //copy HEADER to OUT
                out.put(version);
                out.put(code);
                out.putInt(constant);

                //copy BODY to OUT
                copyRecord(in, out, version);
                recordEndPos = out.position();

                // write header with message LENGTH at record start
                out.position(recordPos);
                // Body length excludes the 24-byte header, e.g. 1 + 1 + 4 + 65 body bytes gives
                // 71.
                writeHeader(timestamp, out, "M102", sequence, recordEndPos - recordPos - 24);
                //reset output position
                out.position(recordEndPos);
                //calculate CHECKSUM from buffer position
                out.putInt(generateCheckSum(out, recordPos, recordEndPos));
            } catch(Exception e) {
                throw e;
            }
        }
    }

    public void writeHeader(long timestamp, ByteBuffer out, String type, AtomicLong sequence, int bodyLength) {
        putString(out, type, 4);
        out.putLong(timestamp);
        out.putLong(sequence.incrementAndGet());
        out.putInt(bodyLength);
    }

    /**
     * Puts a fixed-length UTF-8 string into out ByteBuffer
     * @param out target buffer
     * @param s string to be written to the buffer
     * @param length maximum length in bytes
     */
    public void putString(ByteBuffer out, String s, int length) {
        byte[] _s = s.getBytes(utf8);
        int bytesToCopy = _s.length;
        if (_s.length > length) {
            bytesToCopy = length;
        }

        out.put(_s, 0, bytesToCopy);

        // pad the rest with spaces
        for (int i = 0; i < length - _s.length; i++)
            out.put((byte) 32);
    }

    /**
     * Sum of unsigned bytes in [begin, end), reduced modulo 256, so the result is 0 to 255.
     */
    public int generateCheckSum(ByteBuffer input, int begin, int end) {
        int checkSum = 0;
        for (int i = begin; i < end; i++){
            checkSum += 0xFF & input.get(i);
        }

        // return last byte of checkSum
        return checkSum % 256;
    }

    /**
     * Copy message body, without header
     * @param in source buffer
     * @param out target buffer
     * @param code not used
     */
    @SneakyThrows
    public void copyRecord(ByteBuffer in, ByteBuffer out, int code){
        int recordBytes,
        originalLimit,
        originalPos;

        // The length includes its own 2 bytes, so recordBytes - 2 bytes follow; it must cover the
        // 61 fixed bytes plus the 4-byte field.
        recordBytes = in.getShort();
        //check that the record length covers the fixed fields and fits the input
        if (recordBytes < 61 + 4 + 2 || in.remaining() < recordBytes - 2) {
            throw new Exception("invalid record length: " + recordBytes
                    + ", available: " + in.remaining());
        }
        //check if the buffer is full
        if (out.remaining() < recordBytes) {
            throw new Exception("message buffer length not enough. need: " + (out.position() + recordBytes));
        }

        originalLimit = in.limit();
        originalPos = in.position();

        BufferUtils.skipBytes(in, 61);

        // the int at offset 61 is written first
        out.putInt(in.getInt());

        // reset input buffer position
        in.position(originalPos);

        // copy the first 61 bytes
        in.limit(originalPos + 61);
        out.put(in);

        // copy the rest, skipping the 4 bytes already written
        in.limit(in.position() + recordBytes - 61 - 2);
        BufferUtils.skipBytes(in, 4);
        out.put(in);

        // reset limit
        in.limit(originalLimit);
    }

    /**
     * Copies a fixed 14-byte body after an M101 header, then appends a checksum over header and
     * body; throws if fewer than 14 bytes remain.
     */
    public ByteBuffer writeM101Response(long index, ByteBuffer in, ByteBuffer out,
            AtomicLong sequence) {
        int recordPos = out.position();

        if (in.remaining() < 14) {
            throw new java.nio.BufferUnderflowException();
        }

        writeHeader(index, out, "M101", sequence, 14);
        int originalLimit = in.limit();

        in.limit(in.position() + 14);
        out.put(in);
        in.limit(originalLimit);

        out.putInt(generateCheckSum(out, recordPos, out.position()));

        return out;
    }
}
