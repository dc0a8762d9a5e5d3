/*
 * Value holding a file's category, channel and begin time; NewFileTracker keys by channel and
 * compares begin times.
 */
package com.rennetra.lddsidc.route.file;

public class FileInfo {

	private int category;
	private int channel;
	private int beginTime;

	public FileInfo(int category, int channel, int beginTime) {
		this.category = category;
		this.channel = channel;
		this.beginTime = beginTime;
	}

	public int getChannel() {
		return channel;
	}

	public int getCategory() {
		return category;
	}

	public int getBeginTime() {
		return beginTime;
	}
	
	
}
