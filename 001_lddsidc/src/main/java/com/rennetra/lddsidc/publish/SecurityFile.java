/*
 * Lays out security records of 352 bytes after a 1153-byte header. Each record is a space byte,
 * then the code and name left-aligned, then 33 decimal fields right-aligned at fixed widths and
 * scales. The first record slot also holds summary values from setDate, setStatus and
 * setTradeCount, at offsets that fall on the name, amountF and amountH fields of that layout.
 */
package com.rennetra.lddsidc.publish;

import java.io.IOException;

/**
 * 证券记录文件。
 *
 */
public class SecurityFile extends FixedRecordFile {
    
    public void setTradeCount(int count) throws IOException {
        // Offset 71 is where amountH's 9-byte field starts: 1 + 6 + 8 + 9 + 9 + 9 + 12 + 17 = 71.
        this.file.seek(this.getHeaderLength() + 71);
        this.writeText(String.valueOf(count), 9, false);
    }
    
    public void setStatus(int i) throws IOException {
        // Offset 42 is the start of the 12-byte amountF field, after 1 + 6 + 8 + 9 + 9 + 9 bytes.
        this.file.seek(this.getHeaderLength() + 42);
        this.writeText(String.valueOf(i), 12, false);
    }
    
    protected void writeSecurity(SecurityRecord security) throws IOException {
        // Every write fills its full width, so the widths sum to 1 + 6 + 8 + 337 = 352, the record
        // length. Changing one width means changing getRecordLength and the offsets in setStatus
        // and setTradeCount.
        this.file.writeByte(0x20);
        this.writeString(security.getCode(), 6);
        this.writeString(security.getName(), 8);
        this.writeDecimal(security.getAmountC(), 9, 3);
        this.writeDecimal(security.getAmountD(), 9, 3);
        this.writeDecimal(security.getAmountE(), 9, 3);
        this.writeDecimal(security.getAmountF(), 12, 0);
        this.writeDecimal(security.getAmountG(), 17, 3);
        this.writeDecimal(security.getAmountH(), 9, 0);
        this.writeDecimal(security.getAmountI(), 9, 3);
        this.writeDecimal(security.getAmountJ(), 9, 3);
        this.writeDecimal(security.getAmountK(), 7, 2);
        this.writeDecimal(security.getAmountL(), 7, 2);
        this.writeDecimal(security.getAmountM(), 9, 3);
        this.writeDecimal(security.getAmountN(), 9, 3);
        this.writeDecimal(security.getAmountO(), 12, 0);
        this.writeDecimal(security.getAmountP(), 9, 3);
        this.writeDecimal(security.getAmountQ(), 12, 0);
        this.writeDecimal(security.getAmountR(), 9, 3);
        this.writeDecimal(security.getAmountS(), 12, 0);
        this.writeDecimal(security.getAmountT(), 9, 3);
        this.writeDecimal(security.getAmountU(), 12, 0);
        this.writeDecimal(security.getAmountV(), 9, 3);
        this.writeDecimal(security.getAmountW(), 12, 0);
        this.writeDecimal(security.getAmountX(), 9, 3);
        this.writeDecimal(security.getAmountY(), 12, 0);
        this.writeDecimal(security.getAmountZ(), 9, 3);
        this.writeDecimal(security.getAmountBigA(), 12, 0);
        this.writeDecimal(security.getAmountBigB(), 9, 3);
        this.writeDecimal(security.getAmountBigC(), 12, 0);
        this.writeDecimal(security.getAmountBigD(), 9, 3);
        this.writeDecimal(security.getAmountBigE(), 12, 0);
        this.writeDecimal(security.getAmountBigF(), 9, 3);
        this.writeDecimal(security.getAmountBigG(), 12, 0);
        this.writeDecimal(security.getAmountBigH(), 9, 3);
        this.writeDecimal(security.getAmountBigI(), 12, 0);
    }
    
    protected int getHeaderLength() {
        return 1153;
    }

    protected int getRecordLength() {
        return 352;
    }

    protected void writeRecord(Object obj) throws IOException {
        // Throws ClassCastException for any list element that is not a SecurityRecord.
        this.writeSecurity((SecurityRecord)obj);
    }

}
