/*
 * Tracks the files announced today, keyed by channel, in a single shared instance. addFile stores
 * each new file in both the full map and a pending map, and nextFile rotates through the pending
 * ones. The remove methods drop pending entries once they are handled, and onTick clears
 * everything when the date changes.
 */
package com.rennetra.lddsidc.routing.files;

import com.rennetra.lddsidc.auth.AuthManager;
import com.rennetra.lddsidc.boot.TickListener;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.utils.TimeUtils;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class NewFileManager implements TickListener {
	private static NewFileManager instance = new NewFileManager();
	private int syncCount = 0;
	private int currentDate = 0;
	private int filesPerSlot = 12;
	private int spare = 0;
	private int perCount = 10;
	private int rotateIndex = 0;

	private ConcurrentHashMap files = new ConcurrentHashMap();
	private ConcurrentHashMap newFiles = new ConcurrentHashMap();

	public static NewFileManager getInstance() {
		return instance;
	}

	/**
	 * Rejects a repeat of the same channel and begin time, while a new begin time on the same
	 * channel replaces the entry. perCount follows files.size() / filesPerSlot + 1, never falls
	 * below its previous value and is capped at 100: 240 files give 240 / 12 + 1 = 21.
	 */
	public boolean addFile(FileInfo info) {
		FileInfo tinfo = (FileInfo) files.get(info.getChannel());
		if (tinfo != null && tinfo.getBeginTime() == info.getBeginTime()) {
			return false;
		}
		files.put(info.getChannel(), info);
		newFiles.put(info.getChannel(), info);

		if ((files.size() / filesPerSlot + 1) > perCount) {
			perCount = files.size() / filesPerSlot + 1;
			if (perCount > 100) {
				perCount = 100;
			}
		}

		LogQ.info("FileList add:" + info.getChannel() + " totalFile:" + files.size() + " perCount:" + perCount);
		return true;
	}

	@Override
	public void onTick(long currentTime) {
		int today = TimeUtils.todayDate();
		if (today != currentDate) {
			// A currentDate of 0 means the first tick after start, so keys are cleared only on
			// a real date change.
			if (currentDate != 0) {
				AuthManager.getInstance().clearKeys();
			}
			currentDate = today;
			files.clear();
			newFiles.clear();
			LogQ.info("FileList clear: " + files.size());
			return;
		}
	}

	/**
	 * Round-robin over pending files: with three entries, successive calls return the first,
	 * second and third, then wrap to the first. Map iteration order is not fixed, so changes
	 * between calls can shift the rotation; an empty map yields null.
	 */
	public FileInfo nextFile() {
		if (rotateIndex >= newFiles.size()) {
			rotateIndex = 0;
		}
		int i = 0;
		for (Iterator iterator = newFiles.values().iterator(); iterator.hasNext();) {
			FileInfo info = (FileInfo) iterator.next();
			if (i++ < rotateIndex) {
				continue;
			}
			rotateIndex = i;
			return info;
		}
		return null;
	}

	public void removeFileByHash(int nameHash) {
		// Keys are channel numbers as stored by addFile.
		newFiles.remove(nameHash);
		LogQ.info("delNewFileInfo file nameHashcode:" + nameHash);
	}

	public void removeFile(int category, int channel, int begin) {
		for (Iterator iterator = newFiles.values().iterator(); iterator.hasNext();) {
			FileInfo info = (FileInfo) iterator.next();
			if (info.getCategory() == category && info.getChannel() == channel && info.getBeginTime() == begin) {
				// Stops at the first match, so removal during iteration ends the loop straight
				// away.
				newFiles.remove(info.getChannel());
				LogQ.info("delNewFileInfo file :" + info.getChannel() + " category:" + category + " channel:" + channel + " begin:" + begin);
				break;
			}
		}
	}
}
