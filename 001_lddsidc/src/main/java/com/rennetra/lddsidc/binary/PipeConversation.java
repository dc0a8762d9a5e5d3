/*
 * Reads records from an IPipe and passes them on as LDDS messages. Each onTimeout call drains the
 * pipe, builds a message with LddsCodec for every record whose type is mapped to a category, and
 * hands it to listener.processIncoming. Each category keeps its own sequence counter. When nothing
 * has been read for heartbeatInterval, a heartbeat message is sent the same way. configure must
 * run first, because it creates the pipe and the type-to-category maps. begin opens the pipe and
 * restarts every counter at 0, and end closes the pipe. The selector callbacks do nothing.
 */
package com.rennetra.lddsidc.binary;

import com.sse.idc.common.ApplicationContext;
import com.sse.idc.common.IDCLauncher;
import com.sse.idc.common.mmb.AdminClient;
import com.rennetra.lddsidc.buffer.MessagePool;
import com.rennetra.lddsidc.buffer.PooledMessage;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.logger.LoggedException;
import com.rennetra.lddsidc.protocol.LddsCodec;
import com.rennetra.lddsidc.utils.TimeUtils;
import com.sseinfonet.ce.IPipe;
import com.sseinfonet.ce.PipeFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.SelectionKey;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONObject;

/**
 * This class mediates the communication with a pipe. It implements
 * {@link NetworkSession}.
 */
public class PipeConversation implements NetworkSession {

    /**
     * Both data and heartbeat messages are allocated from this pool.
     */
    protected MessagePool messageFactory; // 消息池

    protected SessionListener listener; // 会话监听器
    private LddsCodec messageBuilder = new LddsCodec(); // 消息创建类
    protected IPipe pipe;
    protected String errorText = ""; // 错误文本信息

    /**
     * pipe.read fills this array on every read. A positive header[0] means a record arrived and is
     * passed to writeMessage; header[2] is the message type.
     */
    protected int[] header = new int[10]; // 临时存储数据报头
    /**
     * This 256 KiB (262144-byte) buffer is reused for every pipe.read.
     */
    protected byte[] readBuffer = new byte[256 * 1024]; // 临时存储读取数据的缓冲区

    // 索引范围ID->当前流水号
    protected Map categoryCounts;

    // 索引数据类型->流水号范围ID
    protected Map msgTypeToCategory;

    // 数据源地址
    private URI uri;
    /**
     * The source id is copied unchanged into every data message, and 0 is the default.
     */
    private int sourceId = 0;

    /**
     * onTimeout keeps draining the pipe only while this is true. begin sets it after a successful
     * open, and end clears it after a successful close.
     */
    protected boolean isRead = false; // 是否正在读
    /**
     * -1 means not opened and 0 means opened; begin calls pipe.open only when this is not 0, so a
     * second begin after success does nothing.
     */
    protected int openResult = -1; // open操作结果
    /**
     * Like openResult, end calls pipe.close only when this is not 0.
     */
    protected int closeResult = -1; // close操作结果

    // 上一次读数据的时间。用于判断是否发送心跳消息
    private long lastReadTime = 0;

    // 定时心跳时间间隔
    private int heartbeatInterval = 0;

    public PipeConversation(MessagePool pool, SessionListener callback) {
        this.messageFactory = pool;
        this.listener = callback;
    }

    /**
     * Returns null for a message type with no category, and the caller then drops the record. For
     * example, if type 101 maps to category 5 whose counter is 7, the message carries sequence 7
     * and the counter becomes 8.
     */
    private PooledMessage readMessage(int[] header, byte[] body) {
        Integer msgType = header[2];
        if (!msgTypeToCategory.containsKey(msgType)) {
            return null;
        }

        // 拿到映射的流水号范围ID
        int category = (Integer) msgTypeToCategory.get(msgType);
        // 获取此ID对应的当前流水号
        int sequence = (Integer) categoryCounts.get(category);

        // Allocation happens only after the type is known to be mapped, so dropped records take
        // nothing from the pool.
        PooledMessage outMsg = messageFactory.allocate();
        messageBuilder.writeMessage(outMsg, (int) header[2], header[0],
                category, sequence, sourceId, body);
        // 流水号加一放回
        categoryCounts.put(category, sequence + 1);
        return outMsg;
    }

    @Override
    public void onTimeout(long now) {
        // Reads repeatedly until one read yields no record, so a single timeout can drain many
        // queued records.
        while (isRead) {
            int flag = 0;

            flag = pipe.read(header, readBuffer);

            if (header[0] > 0) {
                PooledMessage outMsg = readMessage(header, readBuffer);
                if (outMsg != null) {
                    listener.processIncoming(outMsg);
                }
                // Any record, even a dropped unmapped one, counts as activity and postpones the
                // heartbeat.
                lastReadTime = now;
            } else {
                // A nonzero flag on an empty read is logged; the loop still ends below.
                if (flag != 0) { // 接口返回错误
                    errorText = pipe.getErrorText(flag);
                    logReadResult(flag, errorText);
                }

                // For example, with an interval of 5000, lastReadTime 10000 and now 15001, a
                // heartbeat is sent and lastReadTime becomes 15001. An interval of 0 turns
                // heartbeats off.
                if (heartbeatInterval > 0
                        && now > (lastReadTime + heartbeatInterval)) {
                    // 需要发送心跳消息
                    PooledMessage outMsg = messageFactory.allocate();
                    messageBuilder.writeHeartbeat(outMsg);
                    listener.processIncoming(outMsg);
                    lastReadTime = now;
                }
                // The first read that yields no record ends this timeout's polling.
                break;
            }
        }
    }

    /**
     * Codes from 40000 to 59999 log as errors, 60000 to 69999 as warnings, and all other codes as
     * info.
     */
    private void logReadResult(int code, String text) {
        if (code == 0) {
            LogQ.info("pipe read info:" + text);
        } else if (code >= 40000 && code <= 49999) {
            LogQ.error("pipe read error:" + text);
        } else if (code >= 50000 && code <= 59999) {
            LogQ.error("pipe read error:" + text);
        } else if (code >= 60000 && code <= 69999) {
            LogQ.warn("pipe read warn:" + text);
        } else if (code >= 70000 && code <= 79999) {
            LogQ.info("pipe read info:" + text);
        } else {
            LogQ.info("pipe read info:" + text);
        }
    }

    /**
     * Returns false at the first bad setting, so the pipe and maps may be left half built; begin
     * must not run until this returns true.
     */
    @Override
    public boolean configure(JSONObject options) {
        JSONObject paramsJson = options.getJSONObject("params");

        messageBuilder.setCompressEnabled(paramsJson
                .optBoolean("compress", false));
        sourceId = paramsJson.optInt("sourceID", 0);
        // If "heartbeatInt" is absent, the interval is 0 and no heartbeats are sent.
        heartbeatInterval = TimeUtils.secondsToMillis(paramsJson.optInt("heartbeatInt", 0));

        // "class" is required: getString throws JSONException when it is missing.
        String className = paramsJson.getString("class");
        try {
            // Without "uri", the class name is used as the URI text. A parse failure only logs a
            // warning, leaves uri unchanged, and configuration continues.
            uri = new URI(options.optString("uri", className));
        } catch (URISyntaxException e) {
            LogQ.warnException(new LoggedException("uri error", e));
        }
        try {
            // Only these three failures are caught; any other exception from createPipe propagates
            // to the caller.
            pipe = PipeFactory.createPipe(className);
        } catch (InstantiationException e) {
            LogQ.errorException(new LoggedException("PipeConversation.init() error:", e));
            return false;
        } catch (IllegalAccessException e) {
            LogQ.errorException(new LoggedException("PipeConversation.init() error:", e));
            return false;
        } catch (UnsatisfiedLinkError e) {
            LogQ.errorException(new LoggedException("PipeConversation.init() error:", e));
            return false;
        }

        // 解析流水号范围设置项
        int categoryNumber = 0;
        // New maps are built, so configuring again discards all earlier category and type
        // mappings.
        categoryCounts = new HashMap();
        msgTypeToCategory = new HashMap();
        try {
            // The value is read as a string and parsed; a missing key or non-numeric text fails
            // configuration.
            categoryNumber = Integer.parseInt(paramsJson
                    .getString("category.number"));
        } catch (Exception e) {
            // 范围序号配置非数字
            LogQ.error("PipeConversation.init(): invalid number format or no value for category.number in properties");
            return false;
        }
        if (categoryNumber <= 0) {
            // 范围序号配置数值小于1
            LogQ.error("PipeConversation.init(): invalid input for category.number (<=0) in properties");
            return false;
        }
        int categoryId = 0;
        // Each index i from 0 to categoryNumber-1 needs the keys "category.id.i" and
        // "category.msgtype.i".
        for (int i = 0; i < categoryNumber; i++) {
            // 解析每一个范围ID
            try {
                categoryId = Integer.parseInt(paramsJson
                        .getString("category.id." + i));
            } catch (Exception e) {
                // ID配置非数字
                LogQ.error("PipeConversation.init(): invalid number format or no value for category.id."
                        + i + " in properties");
                return false;
            }
            if (categoryId <= 0) {
                // ID配置小于1
                LogQ.error("PipeConversation.init(): invalid input for category.id."
                        + i + " (<=0) in properties");
                return false;
            }

            // 初始化此ID自增序号->0
            categoryCounts.put(categoryId, 0);

            // This category's counter was just set to 0, before its type list is checked.
            String msgTypes = "";
            // 解析此ID对应的数据类型组
            try {
                msgTypes = paramsJson.getString("category.msgtype." + i);
            } catch (Exception e) {
                // 无此属性或者非String类型
                LogQ.error("PipeConversation.init(): no value for category.msgtype."
                        + i + " in properties");
                return false;
            }
            if (msgTypes == null || msgTypes.equals("")) {
                // 没有配置此属性
                LogQ.error("PipeConversation.init(): value of category.msgtype."
                        + i + " is empty in properties");
                return false;
            }
            String[] msgTypeSplit = new String[0];
            // 开始解析数据类型组
            msgTypeSplit = msgTypes.split("\\|");
            for (int index = 0; index < msgTypeSplit.length; index++) {
                // Each entry must be at least 3 characters long; its first two characters are
                // dropped and the rest is parsed. So "ab12|ab7" maps types 12 and 7. Non-numeric
                // digits throw NumberFormatException, which is not caught here. A type listed
                // under two categories keeps the later one.
                if (msgTypeSplit[index].length() < 3) {
                    // 数据类型长度不足
                    LogQ.error("PipeConversation.init(): illage msgtype:"
                            + msgTypeSplit[index]);
                    return false;
                }
                // init code mapping->存储数据类型到自增序号的ID映射
                Integer msgType = Integer.parseInt(msgTypeSplit[index]
                        .substring(2));
                msgTypeToCategory.put(msgType, categoryId);
            }
        }

        // 初始化管道参数配置表
        Properties properties = new Properties();
        // Every key in params, including the category settings, is passed to the pipe and copied
        // into the Properties given to init.
        Iterator iterator = paramsJson.keys();

        String key;
        String value;
        while (iterator.hasNext()) {
            key = (String) iterator.next();
            value = paramsJson.getString(key);
            pipe.setProperty(key, value);
            properties.setProperty(key, value);
        }

        // 管道的初始化操作
        ApplicationContext.getInstance()
                .setAdminClient(new AdminClient());
        ApplicationContext.getInstance().setAppProps(properties);
        ApplicationContext.getInstance().setLauncher(new IDCLauncher());
        try {
            // The shared ApplicationContext is filled with an admin client, properties and
            // launcher first, so pipe.init receives a context that already holds them.
            pipe.init(ApplicationContext.getInstance(), properties);
            return true;
        } catch (Exception e) {
            LogQ.errorException(new LoggedException("PipeConversation.init() error:", e));
            return false;
        }

    }

    @Override
    public void close() {
    }

    @Override
    public boolean begin() {
        // After a successful open this is 0, so later calls return true without reopening.
        if (openResult != 0) {
            openResult = pipe.open();
            if (openResult == 0) {
                // The heartbeat timer starts counting from the moment of opening.
                lastReadTime = System.currentTimeMillis();
                // 一切ok，开始读数据
                isRead = true;
                closeResult = -1;
                listener.onConnected(uri, null);
                // 将每一类流水号初始化为0
                Set set = categoryCounts.keySet();
                Iterator it = set.iterator();
                Integer type;
                while (it.hasNext()) {
                    type = (Integer) it.next();
                    categoryCounts.put(type, 0);
                }
            } else {
                // On failure openResult keeps the nonzero code, so the next begin tries to open
                // again.
                isRead = false;
                errorText = pipe.getErrorText(openResult);
                LogQ.error("pipe open error:" + errorText);
                return false;
            }

        }

        return true;
    }

    @Override
    public boolean end() {
        // After a successful close this is 0, so later calls return true without closing again.
        if (closeResult != 0) {
            closeResult = pipe.close();
            if (closeResult == 0) {
                isRead = false;
                // openResult is cleared so the next begin reopens the pipe.
                openResult = -1;
                listener.onDisconnected(this.uri, null);
            } else {
                // If the close fails, reading stays on and onTimeout continues to poll the pipe.
                isRead = true;
                errorText = pipe.getErrorText(closeResult);
                LogQ.error("pipe close error:" + errorText);
                return false;
            }

        }

        return true;
    }

    @Override
    public boolean handleIncoming(PooledMessage msg) {
        /* these methods belong to protocol responding, ignore here */
        msg.release();
        return false;
    }

    @Override
    public void onConnect(SelectionKey key) {
    }

    @Override
    public void onRead(SelectionKey key) {
    }

    @Override
    public void onWrite(SelectionKey key) {
    }

    @Override
    public void onDisconnect(SelectionKey key) {
    }

    @Override
    public String toString() {
        // Gives "uri:" followed by the URI, or just "uri:" when none was parsed.
        StringBuffer s = new StringBuffer(50);
        s.append("uri:");
        if (uri != null) {
            s.append(uri);
        }
        return s.toString();
    }

}
