/*
 * Lays out sjshq.dbf as a 1153-byte header followed by 352-byte stock records. Each record is one
 * space byte and then 35 fixed-width columns in the order shown, and these widths add up to 352
 * exactly. A width change must keep that sum, or every later record shifts. The two setters write
 * into the first record slot, reusing the byte ranges of columns that a stock record holds there.
 */
package com.rennetra.lddsidc.cache;

import java.io.IOException;

public class StockDbfFile extends DbfFile {
    
    public void setTradeTime(int tradeTime) throws IOException {
        // Bytes 71 to 79 of the first slot, the turnover column's position, right-aligned.
        file.seek(getHeaderSize() + 71);
        writeTextAligned(String.valueOf(tradeTime), 9, false);
    }
    
    public void setPublishFlag(int publishFlag) throws IOException{
        // Bytes 42 to 53 of the first slot, the open-price column's position, right-aligned in 12.
        file.seek(getHeaderSize() + 42);
        writeTextAligned(String.valueOf(publishFlag), 12, false);
    }

    protected void writeStock(StockRecord record) throws IOException {
        // Leading space byte, the dBASE not-deleted marker.
        file.writeByte(32);
        this.writeText(record.getCode(), 6);
        this.writeText(record.getName(), 8);
        this.writeDecimal(record.getPreClosePrice(), 9, 3);
        this.writeDecimal(record.getAmountB(), 9, 3);
        this.writeDecimal(record.getLastPrice(), 9, 3);
        // Scale 0 truncates the fraction, so an open price of 12.34 is written as 12.
        this.writeDecimal(record.getOpenPrice(), 12, 0);
        // The 17-byte column fits long values, e.g. 12345.0000 becomes 12345.000 after eight
        // spaces.
        this.writeDecimal(record.getHighPrice(), 17, 3);
        this.writeDecimal(record.getTurnover(), 9, 0);
        this.writeDecimal(record.getAmountG(), 9, 3);
        this.writeDecimal(record.getAmountH(), 9, 3);
        this.writeDecimal(record.getAmountX5(), 7, 2);
        this.writeDecimal(record.getAmountX6(), 7, 2);
        this.writeDecimal(record.getChangeAmount(), 9, 3);
        this.writeDecimal(record.getAmountX2(), 9, 3);
        this.writeDecimal(record.getAmountXG(), 12, 0);
        this.writeDecimal(record.getAskPrice5(), 9, 3);
        this.writeDecimal(record.getAskVolume5(), 12, 0);
        this.writeDecimal(record.getAskPrice4(), 9, 3);
        this.writeDecimal(record.getAskVolume4(), 12, 0);
        this.writeDecimal(record.getAskPrice3(), 9, 3);
        this.writeDecimal(record.getAskVolume3(), 12, 0);
        this.writeDecimal(record.getAskPrice2(), 9, 3);
        this.writeDecimal(record.getAskVolume2(), 12, 0);
        this.writeDecimal(record.getAskPrice1(), 9, 3);
        this.writeDecimal(record.getAskVolume1(), 12, 0);
        this.writeDecimal(record.getBidPrice1(), 9, 3);
        this.writeDecimal(record.getBidVolume1(), 12, 0);
        this.writeDecimal(record.getBidPrice2(), 9, 3);
        this.writeDecimal(record.getBidVolume2(), 12, 0);
        this.writeDecimal(record.getBidPrice3(), 9, 3);
        this.writeDecimal(record.getBidVolume3(), 12, 0);
        this.writeDecimal(record.getBidPrice4(), 9, 3);
        this.writeDecimal(record.getBidVolume4(), 12, 0);
        this.writeDecimal(record.getBidPrice5(), 9, 3);
        this.writeDecimal(record.getBidVolume5(), 12, 0);
    }

    @Override
    protected int getHeaderSize() {
        return 1153;
    }

    @Override
    protected int getRecordSize() {
        return 352;
    }

    @Override
    protected void writeRecord(Object record) throws IOException {
        this.writeStock((StockRecord) record);
    }

}
