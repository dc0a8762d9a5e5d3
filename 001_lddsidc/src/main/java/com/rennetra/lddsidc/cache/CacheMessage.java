/*
 * Records when one cached data frame arrived and its category and sequence, so the cache can age
 * entries out and find each frame.
 */
package com.rennetra.lddsidc.cache;

public class CacheMessage {
	
	private long time;
	private int category;
	private int seq;

	public CacheMessage(){
		
	}
	
	public CacheMessage(Long time, Integer category,  Integer seq){
		this.time = time;
		this.category = category;
		this.seq = seq;
	}
	
	public long getTime(){
		return time;
	}
	
	public int getCategory(){
		return category;
	}
	
	public int getSeq(){
		return seq;
	}
}
