/*
 * Holds one interval's percentages for disk, memory and CPU: the disk and CPU maxima only rise
 * until init zeroes them, while memory and average CPU take whatever was set last.
 */
package com.rennetra.lddsidc.metrics.hardware;

public class ResourceUsage implements Cloneable {

	private int dfMaxUsed = 0;
	private int memUsed = 0;
	private int cpuMaxUsed = 0;
	private int cpuAvgUsed = 0;
	private int count = 0;
	
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return this;
		}
	}
	
	public void init() {
		dfMaxUsed = 0;
		memUsed = 0;
		cpuAvgUsed = 0;
		cpuMaxUsed = 0;
		count = 0;
	}
	
	public int getDiskMaxUsage() {
		return dfMaxUsed;
	}

	public void setDfMaxUsed(int dfMaxUsed) {
		if (this.dfMaxUsed < dfMaxUsed) this.dfMaxUsed = dfMaxUsed;
	}

	/**
	 * @return the memUsed
	 */
	public int getMemoryUsage() {
		return memUsed;
	}

	/**
	 * @param memUsed the memUsed to set
	 */
	public void setMemUsed(int memUsed) {
		this.memUsed = memUsed;
	}
		
	public int getCpuMaxUsage() {
		return cpuMaxUsed;
	}

	public int getCpuAverageUsage() {
		return cpuAvgUsed;
	}

	public void setCpuAvgUsed(int cpuAvgUsed) {
		this.cpuAvgUsed = cpuAvgUsed;
	}

	public void recordCpuMaxUsed(int systemCpuLoad) {
		// Negative loads, such as an unavailable bean reading, are stored as zero, so the maximum
		// never goes below zero.
		if (systemCpuLoad < 0) {systemCpuLoad = 0;}
		if ( this.cpuMaxUsed < systemCpuLoad ) this.cpuMaxUsed = systemCpuLoad;
	}

	@Override
	public String toString() {
		return "[dfMaxUsed=" + dfMaxUsed + ", memUsed=" + memUsed
				+ ", cpuMaxUsed=" + cpuMaxUsed + ", cpuAvgUsed="
				+ cpuAvgUsed + "]";
	}

}
