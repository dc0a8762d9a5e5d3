/*
 * Read-only record of a timestamp with a count and a size; there are no setters, so values come
 * only from the three-argument constructor.
 */
package com.rennetra.lddsidc.component;

public class Stat {
    private long timestamp;
    private int count;
    private int size;
    public Stat(){

    }
    /**
     * Boxed arguments are unboxed on assignment, so a null one throws NullPointerException.
     */
    public Stat(Long _ts,Integer _count,Integer _size){
        timestamp = _ts;
        count = _count;
        size = _size;
    }

    public long getTimestamp(){
        return timestamp;
    }

    public int getCount() {
        return count;
    }

    public int getSize() {
        return size;
    }
}
