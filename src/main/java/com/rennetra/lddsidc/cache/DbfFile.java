/*
 * Base for fixed-layout dBASE-style files edited in place through a RandomAccessFile. Subclasses
 * supply header size, record size and how one record is written. This class keeps the record count
 * at byte 4, appends records before the trailing 26 byte, overwrites a record by index and writes
 * space-padded GBK text and numbers. open must precede every other call and close must follow; the
 * handle lives in a field, so one instance serves one file at a time.
 */
package com.rennetra.lddsidc.cache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.util.List;

public abstract class DbfFile {

    /**
     * GBK takes two bytes per Chinese character, so widths count bytes, not characters.
     */
    private static final Charset charset = Charset.forName("GBK");
    protected RandomAccessFile file;

    public void open(File file) throws FileNotFoundException {
        this.file = new RandomAccessFile(file, "rw");
    }

    public void close() {
        try {
            // A writer whose open failed has no file to close.
            if (this.file != null) this.file.close();
        } catch (IOException ex) {
        }
        this.file = null;
    }

    /**
     * Sets the length to header, one record slot and one end byte, with count 1; setDate and the
     * subclass fields write into that slot. With header 1153 and record 352 the length is 1506.
     */
    public void initialize() throws IOException {
        this.setRecordCount(1);
        this.file.setLength(this.getHeaderSize() + this.getRecordSize() + 1);
    }

    public void setRecordCount(int recordCount) throws IOException {
        // The count is stored as 4 little-endian bytes at offset 4, e.g. 257 becomes 1, 1, 0, 0.
        file.seek(4);
        int oldCount = 0;
        for (int i = 0; i < 4; i++) {
            oldCount |= (file.readByte() & 255) << 8 * i;
        }
        int count = recordCount;
        file.seek(4);
        file.writeByte(count & 255);
        file.writeByte((count >> 8) & 255);
        file.writeByte((count >> 16) & 255);
        file.writeByte((count >> 24) & 255);
    }

    public void writeRecords(List records) throws IOException {
        // Starts on the last byte, overwriting the old 26 end marker, and appends a new one after
        // the records.
        file.seek(file.length() - 1);
        for (Object record : records) {
            this.writeRecord(record);
        }
        file.writeByte(26);
    }

    public void writeRecordAt(int index, Object record) throws IOException{
        // Index 0 is the slot right after the reserved first slot, where writeRecords put the
        // first record.
        file.seek(getHeaderSize() + getRecordSize() + index * getRecordSize());
        this.writeRecord(record);
    }
    
    public void setDate(int date) throws IOException {
        // The date takes 8 bytes starting 7 bytes into the first record slot.
        file.seek(getHeaderSize() + 7);
        writeText(String.valueOf(date), 8);
    }
    
    public int readDate() throws IOException {
        file.seek(getHeaderSize() + 7);
        byte buffer[] = new byte[8];
        file.read(buffer);
        // A non-numeric field throws NumberFormatException, not IOException.
        String dateString = new String(buffer, "GB2312");

        return Integer.parseInt(dateString);
    }

    protected abstract int getHeaderSize();

    protected abstract int getRecordSize();

    protected abstract void writeRecord(Object record) throws IOException;

    protected void writeText(String text, int width) throws IOException {
        writeTextAligned(text, width, true);
    }

    /**
     * Text longer than width is cut to width bytes; shorter text is padded with spaces after it
     * when leftAlign is true, before it otherwise. Null writes width spaces.
     */
    protected void writeTextAligned(String text, int width, boolean leftAlign) throws IOException {
        if (text == null) {
            text = "";
        }
        byte bytes[] = text.getBytes(DbfFile.charset);
        if (bytes.length >= width) {
            file.write(bytes, 0, width);
        } else {
            if (!leftAlign) {
                for (int i = 0; i < width - bytes.length; i++) {
                    file.writeByte(32);
                }
            }
            file.write(bytes);
            if (leftAlign) {
                for (int i = 0; i < width - bytes.length; i++) {
                    file.writeByte(32);
                }
            }
        }
    }

    protected void writeDecimal(BigDecimal decimal, int width, int precision) throws IOException {
        if (decimal == null) {
            this.writeText("", width);
        } else {
            // Truncates toward zero and right-aligns: 12.3459 at precision 3 in width 9 gives
            // three spaces then 12.345.
            this.writeTextAligned(decimal.setScale(precision, RoundingMode.DOWN).toString(), width, false);
        }
    }

    protected void writeInteger(Integer value, int width) throws IOException {
        if (value == null) {
            this.writeText("", width);
        } else {
            this.writeTextAligned(String.valueOf(value), width, false);
        }
    }

}
