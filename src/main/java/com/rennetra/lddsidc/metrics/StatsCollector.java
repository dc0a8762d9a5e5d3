/*
 * Gathers health statistics once per tick into a JSON report. onTick builds a fresh object with
 * the host key and auth fields and passes it to Main.dispatch. buildStats then reads the item
 * array from that same object, totals the subscriber, publisher, rebuild, message pool and thread
 * entries, and writes the totals back into the array. A single lazily created instance is used.
 */
package com.rennetra.lddsidc.metrics;

import com.rennetra.lddsidc.auth.AuthManager;
import com.rennetra.lddsidc.boot.Main;
import com.rennetra.lddsidc.boot.TickListener;
import com.rennetra.lddsidc.utils.JsonUtils;
import com.rennetra.lddsidc.utils.TimeUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatsCollector implements TickListener {

    private static StatsCollector instance;
    private JSONObject json=null;
    private long messageSent = 0;
    private long messageSentSize = 0;
    private long messageReceived = 0;
    private long messageReceivedSize = 0;
    private long outBandwidth = 0;
    private long inBandwidth = 0;
    private int avgDelay = 0;
    private int maxDelay = 0;
    private int packageLost = 0;
    private long lastLostTime = 0;
    private int messageNotSent = 0;
    private long launchTime = 0;
    private boolean allThreadsOk = false;
    private AuthManager sysInfo = AuthManager.getInstance();
    private long systemTime;

    /**
     * Holds the date from TimeUtils.todayDate, and a different value on a later tick marks a day
     * change.
     */
    private int lastTradeDate;

    public static StatsCollector getInstance() {
        if (instance == null) instance = new StatsCollector();
        return instance;
    }

    private StatsCollector() {
        // The date is seeded first, so the initial onTick(0) sees no change. It then builds a
        // report with system_time 0 if a host key is available.
        lastTradeDate = TimeUtils.todayDate();
        onTick(0);
    }

    public JSONObject getJson(){
        return this.json;
    }

    private boolean buildStats(JSONObject item) {
        // These totals are recomputed from scratch on each build. packageLost, lastLostTime,
        // messageNotSent and allThreadsOk are not reset here, so they keep their last value when
        // their section is absent.
        messageReceived = 0;
        messageReceivedSize = 0;
        avgDelay = 0;
        inBandwidth = 0;
        maxDelay = 0;
        messageSent = 0;
        messageSentSize = 0;
        outBandwidth = 0;
        JSONArray items = JsonUtils.getArray("item", item);

        // Rebuild and subscription entries both add to the received totals, and rebuild and
        // publisher entries both add to the sent totals and out bandwidth. All three updates must
        // therefore run after the reset above.
        updateRebuilds(items);
        updateSubscriptions(items);
        updatePublishers(items);
        updateMessagePool(items);
        updateThreads(items);

        JsonUtils.putValue(items, "system_time", String.valueOf(systemTime));
        JsonUtils.putValue(items, "system_launch_time", String.valueOf(launchTime));
        JsonUtils.putValue(items, "message_sent", String.valueOf(messageSent));
        JsonUtils.putValue(items, "message_sent_size", String.valueOf(messageSentSize));
        JsonUtils.putValue(items, "message_received", String.valueOf(messageReceived));
        JsonUtils.putValue(items, "message_received_size", String.valueOf(messageReceivedSize));
        JsonUtils.putValue(items, "in_bandwidth", String.valueOf(inBandwidth));
        JsonUtils.putValue(items, "out_bandwidth", String.valueOf(outBandwidth));
        JsonUtils.putValue(items, "avgDelay", String.valueOf(avgDelay));
        JsonUtils.putValue(items, "maxDelay", String.valueOf(maxDelay));
        JsonUtils.putValue(items, "package_lost", String.valueOf(packageLost));
        JsonUtils.putValue(items, "last_lost_time", String.valueOf(lastLostTime));
        JsonUtils.putValue(items, "message_not_sent", String.valueOf(messageNotSent));
        JsonUtils.putValue(items, "version", "4.0.3");

        // system_status is "1" only when every thread entry reported a true status.
        if (allThreadsOk) {
            JsonUtils.putValue(items, "system_status", "1");
        } else {
            JsonUtils.putValue(items, "system_status", "0");
        }

        return true;
    }

    /**
     * Turns false at the first thread with a missing or false status, and an empty array sets it
     * true. A missing array leaves the previous value.
     */
    public void updateThreads(JSONArray items) {
        JSONArray array = JsonUtils.getArray(items, "thread");
        if (array == null) return;
        allThreadsOk = false;
        for (int i = 0; i < array.length(); i++) {
            JSONObject t = (JSONObject) array.get(i);
            if (!t.optBoolean("status", false)) return;
        }
        allThreadsOk = true;
    }

    public void updateMessagePool(JSONArray items) {
        JSONArray array = JsonUtils.getArray(items, "messagePool");
        if (array == null) return;
        messageNotSent = 0;
        for (int i = 0; i < array.length(); i++) {
            JSONObject pool = (JSONObject) array.get(i);
            messageNotSent += pool.optInt("used");
        }
    }

    public void updateSubscriptions(JSONArray items) {
        JSONArray array = JsonUtils.getArray(items, "sub");
        if (array == null) return;
        int lost = 0;
        for (int i = 0; i < array.length(); i++) {
            JSONObject sub = (JSONObject) array.get(i);
            messageReceived += sub.optInt("ttlMsgCnt", 0);
            messageReceivedSize += sub.optLong("ttlMsgSize", 0l);
            avgDelay += sub.optLong("avgDelay", 0);
            int delay = sub.optInt("maxDelay", 0);
            // The sign is dropped before taking the maximum, so -40 and 40 both count as 40.
            if (delay < 0) delay = -delay;
            if (maxDelay < delay) maxDelay = delay;
            inBandwidth += sub.optLong("bandwidth", 0l);
            lost += sub.optInt("lost", 0);
        }
        // Takes the plain mean of the per-subscription averages, with integer division truncating.
        // For example, averages of 10, 20 and 60 give 90 / 3 = 30. With no subscriptions the value
        // stays 0.
        if (array.length() > 0) avgDelay /= array.length();
        // lastLostTime is stamped only when the total lost count rises. A fall merely lowers
        // packageLost.
        if (packageLost < lost) lastLostTime = System.currentTimeMillis();
        packageLost = lost;
    }

    public void updatePublishers(JSONArray items) {
        JSONArray array = JsonUtils.getArray(items, "pub");
        if (array == null) return;

        for (int i = 0; i < array.length(); i++) {
            JSONObject pub = (JSONObject) array.get(i);
            messageSent += pub.optInt("ttlMsgCnt", 0);
            messageSentSize += pub.optLong("ttlMsgSize", 0l);
            outBandwidth += pub.optLong("bandwidth", 0l);
        }
    }

    public void updateRebuilds(JSONArray items) {
        JSONArray array = JsonUtils.getArray(items, "rebuild");
        if (array == null) return;
        for (int i = 0; i < array.length(); i++) {
            JSONObject rebuild = (JSONObject) array.get(i);
            messageReceived += rebuild.optInt("recvCount", 0);
            messageReceivedSize += rebuild.optLong("recvSize", 0l);
            messageSent += rebuild.optInt("sendCount", 0);
            messageSentSize += rebuild.optLong("sendSize", 0l);
            outBandwidth += rebuild.optLong("bandwidth", 0l);
        }
    }

    /**
     * Clears loss tracking and stops threads through Main, and it runs on a date change.
     */
    public void reset() {
        packageLost = 0;
        lastLostTime = 0;
        Main.stopThreads();
    }

    public void markLaunchTime() {
        launchTime = System.currentTimeMillis();
    }

    @Override
    public void onTick(long currentTime) {
        int tradeDate = TimeUtils.todayDate();
        // On a new date the tick only resets and returns without building a report, so building
        // resumes on the next tick.
        if (lastTradeDate != tradeDate) {
            lastTradeDate = tradeDate;
            reset();
            return;
        }

        this.systemTime = currentTime;

        // With no host key nothing is built, and json keeps the previous tick's object, or null if
        // none was ever built.
        if (sysInfo.getHostKey() != null) {

            json = new JSONObject();
            json.put("host", sysInfo.getHostKey());
            sysInfo.fillAuthItem(json);

            Main.dispatch(json);
            buildStats(json);

        }

    }


}
