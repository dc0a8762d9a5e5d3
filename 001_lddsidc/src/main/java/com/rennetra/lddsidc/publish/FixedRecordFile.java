/*
 * Writes fixed-width text records into a random-access file laid out as a header, a first record
 * slot, the data records and a final byte that writeRecords sets to 0x1A. Subclasses supply the
 * header and record lengths and write one record's fields in writeRecord. The methods here seek
 * the shared handle before each write, so every field write lands at the current pointer. Call
 * open before anything else and close last.
 */
package com.rennetra.lddsidc.publish;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.util.List;

/**
 * 记录文件基类。
 *
 */
public abstract class FixedRecordFile {
    
    private static final Charset charset = Charset.forName("GBK");
    
    protected RandomAccessFile file;
    
    public void open(File file) throws FileNotFoundException {
        this.file = new RandomAccessFile(file, "rw");
    }
    
    public void close() {
        try {
            // A writer whose open failed has no file to close.
            if (this.file != null) this.file.close();
        } catch (IOException ignored) {
        }
        this.file = null;
    }
    
    public void clear() throws IOException {
        // Keeps the header, one record slot and a spare last byte; for SecurityFile that is 1153 +
        // 352 + 1 = 1506 bytes, and writeRecords then starts at byte 1505.
        this.setCount(1);
        this.file.setLength(this.getHeaderLength() + this.getRecordLength() + 1);
    }
    
    // 记录数以小端序存放在第4字节起的4个字节中
    public void setCount(int value) throws IOException {
        this.file.seek(4);
        
        int count = 0;
        for (int i = 0;i < 4;i++) {
            int temp = this.file.readByte();
            if (temp < 0) {
                temp = temp+256;
            }
            temp = temp<<(8*i);
            count = count | temp;
        }
        
        count = value;
        // E.g. 300 (0x12C) is stored as 0x2C, 0x01, 0x00, 0x00.
        this.file.seek(4);
        this.file.writeByte(count & 0xff);
        this.file.writeByte((count>>8) & 0xff);
        this.file.writeByte((count>>16) & 0xff);
        this.file.writeByte((count>>24) & 0xff);
    }
    
    public void writeRecords(List records) throws IOException {
        // Overwrites the final byte (the previous 0x1A or clear's spare byte), so records append
        // with no gap; the count at offset 4 is left to setCount.
        this.file.seek(this.file.length() - 1);
        
        for (Object record : records) {
            this.writeRecord(record);
        }
        
        this.file.writeByte(0x1A);
    }
    
    public void writeRecordAt(int index, Object record) throws IOException {
        // Slot index 0 begins one record past the header, so for SecurityFile index 2 is at 1153 +
        // 352 + 704 = 2209.
        this.file.seek(this.getHeaderLength() + this.getRecordLength() + index * this.getRecordLength());
        this.writeRecord(record);
    }
    
    public void setDate(int value) throws IOException {
        this.file.seek(this.getHeaderLength() + 7);
        this.writeString(String.valueOf(value), 8);
    }
    
    public int getDate() throws IOException {
        this.file.seek(this.getHeaderLength() + 7);
        byte[] buffer = new byte[8];
        this.file.read(buffer);
        // Parses the eight bytes written by setDate, so only an eight-digit value reads back; a
        // shorter one is stored with trailing spaces, which parseInt rejects.
        return Integer.parseInt(new String(buffer, "GB2312"));
    }
    
    protected abstract int getHeaderLength();
    
    protected abstract int getRecordLength();
    
    protected abstract void writeRecord(Object obj) throws IOException;
    
    protected void writeString(String value, int size) throws IOException {
        this.writeText(value, size, true);
    }
    
    /**
     * Writes exactly size bytes, which keeps each record at its fixed length. Longer text keeps
     * its first size bytes; shorter text gets spaces after it when padding is true and before it
     * when false, so "12" in 5 bytes becomes "12   " or "   12".
     */
    protected void writeText(String value, int size, boolean padding) throws IOException {
        if (value == null) {
            value = "";
        }
        
        byte[] bytes = value.getBytes(charset);
        
        if (bytes.length >= size) {
            this.file.write(bytes, 0, size);
        } else {
            if (!padding) {
                for (int i = 0;i < size - bytes.length;i++) {
                    this.file.writeByte(0x20);
                }
            }
            this.file.write(bytes);
            if (padding) {
                for (int i = 0;i < size - bytes.length;i++) {
                    this.file.writeByte(0x20);
                }
            }
        }
    }
    
    protected void writeDecimal(BigDecimal value, int size, int scale) throws IOException {
        if (value == null) {
            this.writeString("", size);
        } else {
            // DOWN truncates toward zero: 12.3456 at scale 3 becomes 12.345, written in 9 bytes as
            // three spaces then 12.345.
            value = value.setScale(scale, RoundingMode.DOWN);
            this.writeText(value.toString(), size, false);
        }
    }
    
    protected void writeInteger(Integer value, int size) throws IOException {
        if (value == null) {
            this.writeString("", size);
        } else {
            this.writeText(String.valueOf(value), size, false);
        }
    }
    
}
