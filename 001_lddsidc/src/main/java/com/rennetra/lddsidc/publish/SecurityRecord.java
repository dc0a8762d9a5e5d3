/*
 * Carries one security's code, name, a time value and 33 BigDecimal amounts in plain mutable
 * fields, and orders records by code. SecurityFile writes the code, name and amounts in
 * declaration order, so each amount's range comes from the width and scale used there.
 */
package com.rennetra.lddsidc.publish;

import java.math.BigDecimal;

/**
 * 证券记录
 *
 */
public class SecurityRecord implements Comparable {
    
    /**
     * SecurityFile does not write this value into a record.
     */
    private long origTime;
    /**
     * Written into a 6-byte GBK field, so a longer code keeps only its first six bytes and null is
     * written as six spaces; compareByCode needs it non-null.
     */
    private String code;
    /**
     * Written into an 8-byte GBK field, which holds four Chinese characters; extra bytes are
     * dropped and null gives spaces.
     */
    private String name;
    /**
     * Every amount starts at zero, so an unset one is written as zero at its field's scale, e.g.
     * 0.000 right-aligned in 9 bytes; only an explicit null makes the field blank.
     */
    private BigDecimal amountC = BigDecimal.ZERO;
    private BigDecimal amountD = BigDecimal.ZERO;
    private BigDecimal amountE = BigDecimal.ZERO;
    /**
     * amountF and every other amount written 12 wide at scale 0 (O, Q, S, U, W, Y, BigA, BigC,
     * BigE, BigG, BigI) lose any fraction, e.g. 1234.9 is written as 1234; up to twelve characters
     * fit.
     */
    private BigDecimal amountF = BigDecimal.ZERO;
    /**
     * Written 17 wide at scale 3, the widest field, so up to 13 characters fit before the point.
     */
    private BigDecimal amountG = BigDecimal.ZERO;
    /**
     * Written 9 wide at scale 0; in the file's first record slot the same bytes carry the trade
     * count from setTradeCount.
     */
    private BigDecimal amountH = BigDecimal.ZERO;
    /**
     * The amounts written 9 wide at scale 3 (C, D, E, I, J, M, N, P, R, T, V, X, Z, BigB, BigD,
     * BigF, BigH) fit in full up to 99999.999.
     */
    private BigDecimal amountI = BigDecimal.ZERO;
    private BigDecimal amountJ = BigDecimal.ZERO;
    /**
     * amountK and amountL are written 7 wide at scale 2, so 1234.56 fits and 12.345 is written as
     * 12.34.
     */
    private BigDecimal amountK = BigDecimal.ZERO;
    private BigDecimal amountL = BigDecimal.ZERO;
    private BigDecimal amountM = BigDecimal.ZERO;
    private BigDecimal amountN = BigDecimal.ZERO;
    private BigDecimal amountO = BigDecimal.ZERO;
    private BigDecimal amountP = BigDecimal.ZERO;
    private BigDecimal amountQ = BigDecimal.ZERO;
    private BigDecimal amountR = BigDecimal.ZERO;
    private BigDecimal amountS = BigDecimal.ZERO;
    private BigDecimal amountT = BigDecimal.ZERO;
    private BigDecimal amountU = BigDecimal.ZERO;
    private BigDecimal amountV = BigDecimal.ZERO;
    private BigDecimal amountW = BigDecimal.ZERO;
    private BigDecimal amountX = BigDecimal.ZERO;
    private BigDecimal amountY = BigDecimal.ZERO;
    private BigDecimal amountZ = BigDecimal.ZERO;
    private BigDecimal amountBigA = BigDecimal.ZERO;
    private BigDecimal amountBigB = BigDecimal.ZERO;
    private BigDecimal amountBigC = BigDecimal.ZERO;
    private BigDecimal amountBigD = BigDecimal.ZERO;
    private BigDecimal amountBigE = BigDecimal.ZERO;
    private BigDecimal amountBigF = BigDecimal.ZERO;
    private BigDecimal amountBigG = BigDecimal.ZERO;
    private BigDecimal amountBigH = BigDecimal.ZERO;
    private BigDecimal amountBigI = BigDecimal.ZERO;
    
    public long getOrigTime() {
        return this.origTime;
    }
    
    public void setOrigTime(long value) {
        this.origTime = value;
    }
    
    public String getCode() {
        return this.code;
    }
    
    public void setCode(String code) {
        this.code = code;
    }
    
    public String getName() {
        return this.name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public BigDecimal getAmountC() {
        return amountC;
    }

    /**
     * Setters store the given reference; a null amount makes SecurityFile write that field as
     * spaces instead of a number.
     */
    public void setAmountC(BigDecimal amountC) {
        this.amountC = amountC;
    }

    public BigDecimal getAmountD() {
        return amountD;
    }

    public void setAmountD(BigDecimal amountD) {
        this.amountD = amountD;
    }

    public BigDecimal getAmountE() {
        return amountE;
    }

    public void setAmountE(BigDecimal amountE) {
        this.amountE = amountE;
    }

    public BigDecimal getAmountF() {
        return amountF;
    }

    public void setAmountF(BigDecimal amountF) {
        this.amountF = amountF;
    }

    public BigDecimal getAmountG() {
        return amountG;
    }

    public void setAmountG(BigDecimal amountG) {
        this.amountG = amountG;
    }

    public BigDecimal getAmountH() {
        return amountH;
    }

    public void setAmountH(BigDecimal amountH) {
        this.amountH = amountH;
    }

    public BigDecimal getAmountI() {
        return amountI;
    }

    public void setAmountI(BigDecimal amountI) {
        this.amountI = amountI;
    }

    public BigDecimal getAmountJ() {
        return amountJ;
    }

    public void setAmountJ(BigDecimal amountJ) {
        this.amountJ = amountJ;
    }

    public BigDecimal getAmountK() {
        return amountK;
    }

    public void setAmountK(BigDecimal amountK) {
        this.amountK = amountK;
    }

    public BigDecimal getAmountL() {
        return amountL;
    }

    public void setAmountL(BigDecimal amountL) {
        this.amountL = amountL;
    }

    public BigDecimal getAmountM() {
        return amountM;
    }

    public void setAmountM(BigDecimal amountM) {
        this.amountM = amountM;
    }

    public BigDecimal getAmountN() {
        return amountN;
    }

    public void setAmountN(BigDecimal amountN) {
        this.amountN = amountN;
    }

    public BigDecimal getAmountO() {
        return amountO;
    }

    public void setAmountO(BigDecimal amountO) {
        this.amountO = amountO;
    }

    public BigDecimal getAmountP() {
        return amountP;
    }

    public void setAmountP(BigDecimal amountP) {
        this.amountP = amountP;
    }

    public BigDecimal getAmountQ() {
        return amountQ;
    }

    public void setAmountQ(BigDecimal amountQ) {
        this.amountQ = amountQ;
    }

    public BigDecimal getAmountR() {
        return amountR;
    }

    public void setAmountR(BigDecimal amountR) {
        this.amountR = amountR;
    }

    public BigDecimal getAmountS() {
        return amountS;
    }

    public void setAmountS(BigDecimal amountS) {
        this.amountS = amountS;
    }

    public BigDecimal getAmountT() {
        return amountT;
    }

    public void setAmountT(BigDecimal amountT) {
        this.amountT = amountT;
    }

    public BigDecimal getAmountU() {
        return amountU;
    }

    public void setAmountU(BigDecimal amountU) {
        this.amountU = amountU;
    }

    public BigDecimal getAmountV() {
        return amountV;
    }

    public void setAmountV(BigDecimal amountV) {
        this.amountV = amountV;
    }

    public BigDecimal getAmountW() {
        return amountW;
    }

    public void setAmountW(BigDecimal amountW) {
        this.amountW = amountW;
    }

    public BigDecimal getAmountX() {
        return amountX;
    }

    public void setAmountX(BigDecimal amountX) {
        this.amountX = amountX;
    }

    public BigDecimal getAmountY() {
        return amountY;
    }

    public void setAmountY(BigDecimal amountY) {
        this.amountY = amountY;
    }

    public BigDecimal getAmountZ() {
        return amountZ;
    }

    public void setAmountZ(BigDecimal amountZ) {
        this.amountZ = amountZ;
    }

    public BigDecimal getAmountBigA() {
        return amountBigA;
    }

    public void setAmountBigA(BigDecimal amountBigA) {
        this.amountBigA = amountBigA;
    }

    public BigDecimal getAmountBigB() {
        return amountBigB;
    }

    public void setAmountBigB(BigDecimal amountBigB) {
        this.amountBigB = amountBigB;
    }

    public BigDecimal getAmountBigC() {
        return amountBigC;
    }

    public void setAmountBigC(BigDecimal amountBigC) {
        this.amountBigC = amountBigC;
    }

    public BigDecimal getAmountBigD() {
        return amountBigD;
    }

    public void setAmountBigD(BigDecimal amountBigD) {
        this.amountBigD = amountBigD;
    }

    public BigDecimal getAmountBigE() {
        return amountBigE;
    }

    public void setAmountBigE(BigDecimal amountBigE) {
        this.amountBigE = amountBigE;
    }

    public BigDecimal getAmountBigF() {
        return amountBigF;
    }

    public void setAmountBigF(BigDecimal amountBigF) {
        this.amountBigF = amountBigF;
    }

    public BigDecimal getAmountBigG() {
        return amountBigG;
    }

    public void setAmountBigG(BigDecimal amountBigG) {
        this.amountBigG = amountBigG;
    }

    public BigDecimal getAmountBigH() {
        return amountBigH;
    }

    public void setAmountBigH(BigDecimal amountBigH) {
        this.amountBigH = amountBigH;
    }

    public BigDecimal getAmountBigI() {
        return amountBigI;
    }

    public void setAmountBigI(BigDecimal amountBigI) {
        this.amountBigI = amountBigI;
    }

    /**
     * Orders by String.compareTo, which compares UTF-16 char values position by position, so
     * "000001" sorts before "600000" and "60" before "600000". A null code on either side throws
     * NullPointerException.
     */
    public int compareByCode(SecurityRecord o) {
        return this.code.compareTo(o.code);
    }

    /**
     * The raw Comparable argument is cast, so comparing with anything but a SecurityRecord throws
     * ClassCastException; sorting a list of records orders them by code.
     */
    public int compareTo(Object obj) {
        return this.compareByCode((SecurityRecord)obj);
    }
    
}
