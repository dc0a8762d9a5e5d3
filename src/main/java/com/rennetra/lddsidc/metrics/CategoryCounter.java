/*
 * Counts packets and their total size for one category, starting from the packet that created the
 * counter.
 */
package com.rennetra.lddsidc.metrics;

public class CategoryCounter{
	public int count;
	public long size;
	final BaseInfo owner;
	public CategoryCounter(final BaseInfo owner,long packetSize) {
		this.owner = owner;
		this.count = 0;
		this.size = 0;
		// A zero or negative first size leaves count at 0 yet still becomes size; add always
		// counts one, whatever the size.
		if (packetSize > 0){
			this.count = 1;
		}
		this.size = packetSize;
	}
	public void add(long packetSize){
		this.count++;
		this.size += packetSize;
	}
	
}
