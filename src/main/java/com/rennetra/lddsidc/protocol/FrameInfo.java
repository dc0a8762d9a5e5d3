/*
 * Mutable holder for the sender id, category and sequence that UserProtocol.writeHeader copies
 * into an outgoing header; the reserved fields have no accessors and keep their defaults.
 */
package com.rennetra.lddsidc.protocol;

/**
 * 用于形成输出标头的帧信息
 */
public class FrameInfo {

    private String senderId = "";
    private long reservedLongA = 0L;
    private long reservedLongB = 0L;
    private int reservedInt = 0;
    private int category = 0;
    private int sequence = 0;

    public FrameInfo() {
    }

    public String getSenderId() {
        return senderId;
    }

    public int getCategory() {
        return category;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public void setCategory(int category){
        this.category = category;
    }

    public void setSequence(int sequence){
        this.sequence = sequence;
    }
}
