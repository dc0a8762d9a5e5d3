/*
 * Process-wide singleton that remembers, per channel, the latest file announced, and keeps a
 * second map of files not yet removed. add ignores a repeat of the same begin time for a channel,
 * nextNewFile hands the pending files out round-robin, and the remove methods take them off.
 * onTimeout empties both maps when the calendar date changes.
 */
package com.rennetra.lddsidc.route.file;

import com.rennetra.lddsidc.boot.TimeoutListener;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class NewFileTracker implements TimeoutListener {
	private static NewFileTracker instance = new NewFileTracker();
	private int generation = 0;
	private int lastKey = 0;
	private int batchDivisor = 12;
	private int pendingCount = 0;
	private int perCount = 10;
	private int cursor = 0;
	private ConcurrentHashMap filesByChannel = new ConcurrentHashMap();
	private ConcurrentHashMap newFiles = new ConcurrentHashMap();

	public static NewFileTracker getInstance() {
		return instance;
	}

	public boolean add(FileInfo info) {
		FileInfo cached = (FileInfo) filesByChannel.get(info.getChannel());
		if (cached != null && cached.getBeginTime() == info.getBeginTime()) {
			return false;
		}
		filesByChannel.put(info.getChannel(), info);
		newFiles.put(info.getChannel(), info);
		// perCount grows with the file total and never shrinks: 250 channels give 250/12 + 1 = 21,
		// and from 1200 files it stays capped at 100.
		if (filesByChannel.size() / batchDivisor + 1 > perCount) {
			perCount = (filesByChannel.size() / batchDivisor + 1);
			if (perCount > 100) perCount = 100;
		}
		LogQ.info("FileList add:" + info.getChannel() + " totalFile:" + filesByChannel.size() + " perCount:" + perCount);
		return true;
	}

	@Override
	public void onTimeout(long now) {
		int date = TimeUtils.currentDateInt();
		// lastKey starts at 0, so the first tick also clears both maps.
		if (date != lastKey) {
			lastKey = date;
			filesByChannel.clear();
			newFiles.clear();
			LogQ.info("FileList clear: " + filesByChannel.size());
			return;
		}
	}

	// round-robin over the newly added files
	public FileInfo nextNewFile() {
		// The cursor counts entries already handed out: with three files, calls return the first,
		// second, third, then the first again; order follows the map's iteration, so changes
		// between calls can shift which file comes next.
		if (cursor >= newFiles.size()) {
			cursor = 0;
		}
		int index = 0;
		for (Iterator iterator = newFiles.values().iterator(); iterator.hasNext();) {
			FileInfo info = (FileInfo) iterator.next();
			if (index++ < cursor) continue;
			cursor = index;
			return info;
		}
		return null;
	}
	public void removeByHash(int fileInfoHash){
		// Keys are channel numbers, so this removes the file whose channel equals the argument.
		newFiles.remove(Integer.valueOf(fileInfoHash));
		LogQ.info("delNewFileInfo file nameHashcode:"+fileInfoHash);
	}
	/**
	 * Removes at most one file matching all three fields; ConcurrentHashMap allows removal while
	 * iterating.
	 */
	public void removeMatching(int category, int channel, int beginTime) {
		FileInfo tofound = null;
		for (Iterator iterator = newFiles.values().iterator(); iterator.hasNext();) {
			tofound = (FileInfo)iterator.next();
			if(tofound.getCategory()==category&&tofound.getChannel()==channel&&tofound.getBeginTime()==beginTime){
				newFiles.remove(Integer.valueOf(tofound.getChannel()));
				LogQ.info("delNewFileInfo file :"+tofound.getChannel()+" category:"+category+" channel:"+channel+" begin:"+beginTime);
				break;
			}
		}
	}
}
