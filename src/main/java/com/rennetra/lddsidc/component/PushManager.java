/*
 * Routes incoming frames between the connections configured under pub and subscribing client
 * connections, and can cache data frames so that missed sequences can be sent again. Connections
 * are registered under integer ids in connections. Each category, numbered from 1, maps to a
 * concurrent id-to-connection map in categorySubscribers. handleResult checks each frame into the
 * shared header field and then hands it to subscription handling, caching, resend handling or
 * fan-out to subscribers. When retransfer is on, data frames are stored in cachedPackets, with
 * their arrival order kept in messageCache, instead of being forwarded. Resend requests are then
 * answered from that cache under a per-connection byte budget per second.
 */
package com.rennetra.lddsidc.component;

import com.rennetra.lddsidc.boot.ConfigLoader;
import com.rennetra.lddsidc.boot.JsonConfigurable;
import com.rennetra.lddsidc.boot.TickListener;
import com.rennetra.lddsidc.auth.AuthManager;
import com.rennetra.lddsidc.bitset.CategorySet;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.logger.LoggedException;
import com.rennetra.lddsidc.metrics.AuthProvider;
import com.rennetra.lddsidc.protocol.FrameHeader;
import com.rennetra.lddsidc.protocol.LddsCodec;
import com.rennetra.lddsidc.sequence.MessagePool;
import com.rennetra.lddsidc.sequence.PooledMessage;
import com.rennetra.lddsidc.thread.routing.CategoryChecker;
import com.rennetra.lddsidc.timeout.CategoryConnection;
import com.rennetra.lddsidc.timeout.ConversationHost;
import com.rennetra.lddsidc.timeout.ConversationListener;
import com.rennetra.lddsidc.timeout.ParamsConnection;
import com.rennetra.lddsidc.utils.BufferReads;
import com.rennetra.lddsidc.utils.ByteUtils;
import com.rennetra.lddsidc.utils.CategoryMasks;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * PushManager 负责访客注册、分类订阅路由以及断线重传缓存等推送逻辑。
 * 它同时实现 {@link ConversationListener}，由上层的连接事件驱动，从而实现对推送流程的集中管理。
 */
public class PushManager implements JsonConfigurable, TickListener, ConversationListener, AuthProvider {
    /** 当前已注册的连接集合，键为连接 ID。 */
    private ConcurrentHashMap connections = new ConcurrentHashMap();
    /** 将连接 ID 与用户名关联起来，用于检测重复订阅或在日志中引用客户端标识。 */
    private HashMap connectionUsers = new HashMap();
    /** 传给连接对象的多路复用器。 */
    private Selector selector;
    /** 用于申请响应报文缓冲区的消息池。 */
    private MessagePool packetFactory;
    /** 为新连接分配的全局递增编号。 */
    private int connectionIdSeq = 0;
    /** 连接 ID 的上限，超过后从 CategoryConnection 所占用的基础 ID 重新开始分配。 */
    private static final Integer maxConnectionId = 10000000;
    /** 记录 CategoryConnection 的基础 ID，用于重置连接 ID 时恢复偏移。 */
    private int baseConnectionId;
    /** 预先复用的帧头对象，用于解析入站报文以避免重复申请内存。 */
    private FrameHeader header = new FrameHeader();
    /** 用于生成所有响应报文的构造器。 */
    LddsCodec replyBuilder = new LddsCodec();
    /** 对应配置项 DDSRealtime，影响订阅时的 token 校验与重复订阅检查。 */
    private boolean realtime = true;
    /** true 表示开启断线补点 */
    private boolean retransfer = false;
    /** 每种分类已缓存的最大序列号，用于补点日志输出。 */
    ConcurrentHashMap categoryMaxSeq = new ConcurrentHashMap();
    /** 控制断线补点缓存的最大保留时间（毫秒）。 */
    private int maxCacheTime = 300000;
    /** 补点缓存的队列容量，超过该值将主动淘汰最旧的消息。 */
    private int maxQueueSize = 10000;
    /** 按写入顺序记录所有待补发消息，供后续过期清理使用。 */
    LinkedList messageCache = new LinkedList();
    /** 键为 “分类号_序列号”，便于快速检索待补发的报文。 */
    ConcurrentHashMap cachedPackets = new ConcurrentHashMap();
    /** 每秒允许向单个访客发送的最大补点字节数，进行流量整形。 */
    private int maxMessageSize = 10000;
    /** 记录各访客当前限流周期的起始时间戳。 */
    ConcurrentHashMap lastFlowTime = new ConcurrentHashMap();
    /** 统计各访客在限流周期内已发送的补点字节数。 */
    ConcurrentHashMap flowBytes = new ConcurrentHashMap();
    /** castTable 中配置的分类到目标分类的映射。 */
    ConcurrentHashMap categoryMapping = new ConcurrentHashMap();

    /**
     *  分类订阅者映射表，数组中每个元素对应一个数据分类，
     *  每个可支持并发访问，键为唯一的连接 ID，值即为对应的连接对象
     */
    private ConcurrentHashMap[] categorySubscribers = new ConcurrentHashMap[64 * CategoryMasks.wordCount];

    /**
     * 构造推送管理器，注入底层的 Selector 与消息池，并初始化分类订阅映射表。
     *
     * @param selector 用于事件监听的多路复用器。
     * @param packetFactory 消息缓冲池，提供响应帧所需的内存块。
     */
    public PushManager(Selector selector, MessagePool packetFactory) {
        this.selector = selector;
        this.packetFactory = packetFactory;
        // One map is created per category slot, 64 per mask word, so slot category-1 is non-null
        // for every category from 1 to categorySubscribers.length.
        for (int i = 0; i < this.categorySubscribers.length; i++) {
            this.categorySubscribers[i] = new ConcurrentHashMap();
        }
    }

    /**
     * 根据 JSON 配置初始化发布连接、分类映射以及缓存参数。
     *
     * @param config 当前行情实例的配置项。
     * @return true 表示配置合法并加载完成，false 表示存在配置错误。
     */
    @Override
    public boolean configure(JSONObject config) {
        // All pub entries are validated together by CategoryChecker before any connection is
        // built; a failure logs the checker's message and rejects the whole configuration.
        if (config.has("pub")) {
            JSONArray pubArray = config.getJSONArray("pub");
            CategoryChecker checker = new CategoryChecker();
            if (!checker.checkCategories(pubArray, "pub")) {
                LogQ.error(checker.getErrorMessage());
                return false;
            }
            // Ids are taken by pre-increment, so three pub entries get ids 1, 2 and 3; a failing
            // entry returns false and leaves the entries before it already registered.
            for (int i = 0; i < pubArray.length(); i++) {
                CategoryConnection category = new CategoryConnection(selector, packetFactory, this, null);
                if (!category.configure(pubArray.getJSONObject(i)))
                    return false;
                category.setCurrentIndex(++connectionIdSeq);
                connections.put(category.getCurrentIndex(), category);
            }
        }
        // baseConnectionId is the last id handed to a pub connection; addConnection counts upward
        // from here and wraps back to base+1, so it never reissues an id at or below it.
        baseConnectionId = connectionIdSeq;
        // Sub entries are searched only for a castTable; the first master params whose table loads
        // successfully ends both loops, and later entries are not read.
        if (config.has("sub")) {
            JSONObject subObject;
            JSONArray subArray = config.getJSONArray("sub");
            boolean success = false;
            for (int i = 0; i < subArray.length(); i++) {
                subObject = subArray.getJSONObject(i);
                JSONArray master = subObject.getJSONArray("master");
                success = false;
                JSONObject params;
                for (int j = 0; j < master.length(); j++) {
                    JSONObject conn = master.getJSONObject(j);
                    if (conn.has("params")) {
                        params = conn.getJSONObject("params");
                        success = loadCategoryMapping(params);
                        if (success) {
                            break;
                        }
                    }
                }
                if (success) {
                    break;
                }
            }
        }
        // Scalar options are read last and default independently; once configure runs, the queue
        // and message size defaults of 100000 replace the field initializers.
        realtime = config.optBoolean("DDSRealtime", true);
        retransfer = config.optBoolean("retransfer", false);
        maxCacheTime = config.optInt("maxTime", 300000);
        maxQueueSize = config.optInt("maxQueue", 100000);
        maxMessageSize = config.optInt("maxMessageSize", 100000);
        return true;
    }

    /**
     * Loads the castTable named in params and records each category to toCategory pair in
     * categoryMapping. Returns false when the key is absent, the table does not load, or any entry
     * throws; pairs read before such a throw stay in the map.
     */
    private boolean loadCategoryMapping(JSONObject params) {
        try {
            if (!params.has("castTable")) {
                return false;
            }
            JSONObject castTable = ConfigLoader.load(params.getString("castTable"));
            if (castTable == null) {
                LogQ.warn("castTable config error.");
                return false;
            }
            // An entry such as category 3 with toCategory 10 later makes subscribe also place
            // subscribers of 3 into category 10's map, so they receive category 10 frames too.
            JSONArray castTableArray = castTable.getJSONArray("ezeibinToFast");
            for (int i = 0; i < castTableArray.length(); i++) {
                JSONObject castTableConfig = castTableArray.getJSONObject(i);
                int category = castTableConfig.getInt("category");
                int toCategory = castTableConfig.getInt("toCategory");
                categoryMapping.put(category, toCategory);
            }
            return true;
        } catch (Exception e) {
            LogQ.error(new LoggedException("ezeibinFast config error.", e));
            return false;
        }
    }



    /**
     * 将报文按帧头中的分类转发给该分类的所有订阅者，最后释放本方持有的引用。
     *
     * @param header 已解析的帧头对象。
     * @param packet 需要转发的消息数据。
     */
    public void sendCategoryMessages(FrameHeader header, PooledMessage packet) {
        ConcurrentHashMap subscribers;
        int category = header.getCategory();
        // Categories are 1-based: with 128 slots the valid values are 1 to 128, and anything else,
        // including 0, is dropped after releasing the caller's reference.
        if (category < 1 || category > categorySubscribers.length) {
            packet.release();
            return;
        }
        subscribers = categorySubscribers[category - 1];
        if (!subscribers.isEmpty()) {
            ConversationHost connection;
            Iterator iterator = subscribers.values().iterator();
            while (iterator.hasNext()) {
                connection = (ConversationHost) iterator.next();
                // Retaining before each send gives every subscriber its own reference; the single
                // release below drops only the reference the caller passed in, so with three
                // subscribers the count rises by three and falls by one here.
                packet.retain();
                connection.send(packet);
            }
        }
        packet.release();
    }

    /**
     * 登记连接，尚未分配编号的连接会获得新的递增编号。
     *
     * @param connection 需要注册的终端数据连接。
     */
    public void addConnection(ConversationHost connection) {
        // Id 0 means unassigned; a connection that already carries an id, such as a configured pub
        // connection, is stored under it unchanged.
        if (connection.getCurrentIndex() == 0) {
            // Past the limit the ids start again after the base, skipping any still in use.
            do {
                // With three pub connections and maxConnectionId 10000000, the increment after id
                // 10000000 yields 10000001, which wraps to 4; the loop then keeps incrementing
                // past any id still in connections.
                if (++connectionIdSeq > maxConnectionId) {
                    connectionIdSeq = baseConnectionId + 1;
                }
            } while (connections.containsKey(connectionIdSeq));
            connection.setCurrentIndex(connectionIdSeq);
        }
        // Adding a connection under an id that is already registered replaces the stored
        // connection.
        connections.put(connection.getCurrentIndex(), connection);
    }

    /**
     * 为已注册的连接订阅给定的数据分类（包括其映射分类）。
     *
     * @param connection 需要订阅的终端数据连接。
     * @param categories 连接所订阅数据分类的二进制表达。
     */
    public void subscribe(ConversationHost connection, CategorySet categories, String version) {
        // Only registered connections may subscribe, and an unknown id is ignored without a reply,
        // so addConnection must come first.
        if (!connections.containsKey(connection.getCurrentIndex())) {
            return;
        }
        ArrayList categoryList = categories.toList();
        Integer category;
        for (Iterator iterator = categoryList.iterator(); iterator.hasNext(); ) {
            category = (Integer) iterator.next();
            // Category numbers in the set are 1-based, so category 1 lands in slot 0; subscribing
            // again overwrites the same id key without adding entries.
            categorySubscribers[category - 1].put(connection.getCurrentIndex(), connection);
            LogQ.debug("category:" + category + " connectionID:" + connection.getCurrentIndex());
            // A mapped category adds a second subscription: subscribing to 3 with 3 mapped to 10
            // fills slots 2 and 9. Subscriptions accumulate, because categories missing from this
            // set are not removed.
            if (categoryMapping.containsKey(category)) {
                Integer mappingCategory = (Integer) categoryMapping.get(category);
                categorySubscribers[mappingCategory - 1].put(connection.getCurrentIndex(), connection);
                LogQ.debug("category:" + mappingCategory + " connectionID:" + connection.getCurrentIndex());
            }
        }
        // A ParamsConnection keeps the set and the version, so onBegin can subscribe it again from
        // its stored categories.
        if (connection instanceof ParamsConnection) {
            ((ParamsConnection) connection).setCategories(categories);
            ((ParamsConnection) connection).setVersion(version);
        }
    }

    /**
     * 将连接对象从预订数据分类中撤销，若参数值为 true 则从连接注册表里也一并删除。
     *
     * @param connection 将要移除的终端数据连接。
     * @param remove 若为 true 则同时从连接注册表里删除，否则不从注册表里删除。
     */
    public void removeConnection(ConversationHost connection, boolean remove) {
        // Removes the id from every slot, mapped ones included; empty maps are skipped only to
        // save the removal call.
        for (int i = 0; i < 64 * CategoryMasks.wordCount; i++) {
            if (!categorySubscribers[i].isEmpty()) {
                categorySubscribers[i].remove(connection.getCurrentIndex());
            }
        }
        // The registry and the user map are keyed by id, while the flow maps are keyed by the
        // connection object, so each is removed by its own key.
        if (remove) {
            connections.remove(connection.getCurrentIndex());
            connectionUsers.remove(connection.getCurrentIndex());
            lastFlowTime.remove(connection);
            flowBytes.remove(connection);
        }
    }

    /**
     * 将时钟事件转发给所有连接。
     *
     * @param now 当前毫秒时间戳。
     */
    @Override
    public void onTick(long now) {
        ConversationHost connection;
        Collection c = connections.values();
        Iterator iterator = c.iterator();
        // Every registered connection must implement TickListener, or this cast throws
        // ClassCastException.
        while (iterator.hasNext()) {
            connection = (ConversationHost) iterator.next();
            ((TickListener) connection).onTick(now);
        }
    }


    /**
     * 重置推送管理器：开启补点时清空补点缓存，并重置所有连接。
     */
    @Override
    public void reset() {
        // Cache state is used only when retransfer is on; each cached message is released before
        // its entry is dropped, and the maximum sequences are cleared so the caching that follows
        // starts empty.
        if (retransfer) {
            lastFlowTime.clear();
            flowBytes.clear();
            messageCache.clear();
            Iterator iterator = cachedPackets.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                PooledMessage packet = (PooledMessage) entry.getValue();
                packet.release();
                iterator.remove();
            }

            categoryMaxSeq.clear();
        }

        // Every registered connection is cast to AuthProvider and reset, whether retransfer is on
        // or not.
        Collection c = connections.values();
        ConversationHost connection;
        Iterator iterator = c.iterator();
        while (iterator.hasNext()) {
            connection = (ConversationHost) iterator.next();
            ((AuthProvider) connection).reset();
        }
    }

    @Override
    public boolean collectStatus(JSONObject config) {
        // Every connection writes its status into the same config object, and the result is always
        // true.
        Collection c = connections.values();
        ConversationHost connection;
        Iterator iterator = c.iterator();
        while (iterator.hasNext()) {
            connection = (ConversationHost) iterator.next();
            ((AuthProvider) connection).collectStatus(config);
        }
        return true;
    }

    /**
     * 处理入站报文：订阅请求、补点缓存与补点请求，或按分类转发给订阅者。
     *
     * @param connection 指向当前报文的接收连接。
     * @param packet     收到的消息数据。
     * @return true 表示已处理，false 表示报文被丢弃或连接已关闭。
     */
    @Override
    public boolean handleResult(ConversationHost connection, PooledMessage packet) {
        // input中是否含有合法的帧头，报文是否够长
        if (!BufferReads.matchesHeader(packet, header)) {
            // On success, the fields read below come from the shared header field that was passed
            // to matchesHeader, so the handlers use it rather than parsing the frame again.
            packet.release();
            connection.close();
            return false;
        }

        // Subscription types 100002 (one mask word) and 100006 (several mask words) are handled
        // before the retransfer switch, so they work in both modes.
        if (header.getMsgType() == 100002) {
            return this.handleSubscribe(connection, header, packet);
        }
        if (header.getMsgType() == 100006) {
            return this.handleSubscribeCategories(connection, header, packet);
        }
        // In retransfer mode data frames are cached and not forwarded to subscribers; apart from
        // the subscription types, only type 1201 is answered, and any other type is released and
        // reported as not handled.
        if (this.retransfer) {
            // 开启补点时缓存数据报文并响应补点请求
            if (LddsCodec.isEncryptable(header.getMsgType())) {
                // cacheMessage takes over the caller's reference, either storing the message or
                // releasing it, so there is no release here.
                this.cacheMessage(header, packet);
                return true;
            }
            // The request is released after resendMissed, because resends send retained cached
            // messages and not the request itself.
            if (header.getMsgType() == 1201) {
                this.resendMissed(connection, header, packet);
                packet.release();
                return true;
            }
            packet.release();
            return false;
        }
        // Without retransfer, encryptable types fan out to subscribers, and sendCategoryMessages
        // releases the reference itself.
        if (LddsCodec.isEncryptable(header.getMsgType())) {
            // 发送给订阅了该分类的连接
            this.sendCategoryMessages(header, packet);
            return true;
        }
        packet.release();
        return false;
    }

    /**
     * 处理访客的订阅请求，完成身份校验并根据结果构建响应报文。
     *
     * @param connection 指向当前报文的接收连接。
     * @param header     仅仅含有帧基本信息的帧头对象，前缀字段已经读取出来。
     * @param packet     收到的订阅请求报文。
     * @return false 表示订阅失败且连接已关闭，否则返回 true。
     */
    private boolean handleSubscribe(ConversationHost connection, FrameHeader header, PooledMessage packet) {
        ByteBuffer buffer = packet.getBuffer();
        // Body fields are read from offset 40: a 20-byte user name, a 4-byte version, then one
        // 64-bit category mask.
        buffer.position(40);

        String userName = ByteUtils.readString(buffer, 20);
        String version = ByteUtils.readString(buffer, 4);
        long intColumns = buffer.getLong();
        AuthManager authManager = AuthManager.getInstance();
        // The user is recorded before token validation, so a rejected connection keeps its entry
        // until removeConnection runs with remove set to true.
        connectionUsers.put(connection.getCurrentIndex(), userName);
        //校验token
        if (realtime && authManager.isTokenCheckEnabled()) {
            // The token check may narrow the mask; 0 means rejected, and the reply with code 1
            // then closes the connection.
            intColumns = authManager.validateToken(buffer, intColumns, userName, null);
            if (intColumns == 0L) {
                return sendSubscribeReply(connection, packet, 1, "subscribe error");
            }
        }

        //不允许同一用户在同一分类多次订阅
        if (!authManager.isMultiConnection() || !this.realtime) {
            // With multi-connection disabled or realtime off, every other connection of the same
            // user that shares a requested category, checked over categories 1 to 64 only, gets a
            // logout frame and is closed before the new subscription is made.
            ArrayList existConnections = findSameUserConnections(connection.getCurrentIndex(), userName, intColumns);
            if (existConnections != null) {
                Iterator iterator = existConnections.iterator();
                while (iterator.hasNext()) {
                    Integer id = (Integer) iterator.next();
                    ConversationHost existConnection = (ConversationHost) connections.get(id);
                    if (existConnection != null) {
                        PooledMessage logoutPacket = this.packetFactory.acquire();
                        replyBuilder.writeLogout(logoutPacket, "not allow multi subscribe ");
                        existConnection.send(logoutPacket);
                        existConnection.close();
                        LogQ.warn(userName + " not allow multi subscribe");
                    }
                }
            }
        }
        // The checked mask becomes a one-word CategorySet, and subscribe registers it together
        // with its mapped categories.
        this.subscribe(connection, new CategorySet(new long[]{intColumns}), version);
        return sendSubscribeReply(connection, packet, 0, userName);
    }

    /**
     * 处理完整订阅请求， 若校验通过则记录分类信息，否则准备错误响应并关闭连接。
     *
     * @param connection 指向当前报文的接收连接。
     * @param header     仅仅含有帧基本信息的帧头对象，前缀字段已经读取出来。
     * @param packet     收到的订阅请求报文。
     * @return false 表示订阅失败且连接已关闭，否则返回 true。
     */
    private boolean handleSubscribeCategories(ConversationHost connection, FrameHeader header, PooledMessage packet) {
        ByteBuffer buffer = packet.getBuffer();
        buffer.position(40);

        String userName = ByteUtils.readString(buffer, 20);
        String version = ByteUtils.readString(buffer, 4);
        // The count of mask words must be between 0 and wordCount; any other value is rejected
        // with code 1 before a long is read, which keeps the array size bounded. A count of 0
        // gives an empty set that subscribes to nothing.
        int len = buffer.getInt();
        if (len < 0 || len > CategoryMasks.wordCount) {
            return sendCategoryReply(connection, packet, 1, "categoryLen error");
        }
        long[] intColumns = new long[len];
        for (int i = 0; i < intColumns.length; i++) {
            intColumns[i] = buffer.getLong();
        }
        CategorySet categories = new CategorySet(intColumns);

        AuthManager authManager = AuthManager.getInstance();
        connectionUsers.put(connection.getCurrentIndex(), userName);
        //校验token
        if (realtime && authManager.isTokenCheckEnabled()) {
            // Validation returns null on rejection, otherwise a set that may be narrower than the
            // one requested.
            categories = authManager.validateTokenCategories(buffer, categories, userName, null);
            if (categories == null) {
                return sendCategoryReply(connection, packet, 1, "subscribe error");
            }
        }

        //不允许同一用户在同一分类多次订阅
        if (!authManager.isMultiConnection() || !this.realtime) {
            // Applies the same duplicate-user rule as the one-word request, but the overlap test
            // covers every slot in categorySubscribers.
            ArrayList existConnections = findSameUserCategoryConnections(connection.getCurrentIndex(), userName, categories);
            if (existConnections != null) {
                Iterator iterator = existConnections.iterator();
                while (iterator.hasNext()) {
                    Integer id = (Integer) iterator.next();
                    ConversationHost existConnection = (ConversationHost) connections.get(id);
                    if (existConnection != null) {
                        PooledMessage logoutPacket = this.packetFactory.acquire();
                        replyBuilder.writeLogout(logoutPacket, "not allow multi subscribe ");
                        existConnection.send(logoutPacket);
                        existConnection.close();
                        LogQ.warn(userName + " not allow multi subscribe");
                    }
                }
            }
        }
        this.subscribe(connection, categories, version);
        return sendCategoryReply(connection, packet, 0, userName);
    }

    /**
     * 释放请求报文并发送订阅响应报文。
     *
     * @param connection 指向当前报文的接收连接。
     * @param packet     收到的请求报文，将被释放。
     * @param result     订阅结果码，0 表示成功，其他值表示错误类型。
     * @param text       响应附带的文本（成功时为用户名，失败时为错误说明）。
     * @return 若出现错误并关闭连接则返回 false，正常情况下返回 true。
     */
    private boolean sendSubscribeReply(ConversationHost connection, PooledMessage packet, int result, String text) {
        // The request is released first and the variable reused for a fresh pooled reply, so the
        // caller must not touch its message after this call.
        packet.release();

        packet = this.packetFactory.acquire();
        replyBuilder.writeQueryPacket(packet, result, text);
        connection.send(packet);


        // A non-zero result closes the connection after the reply is handed to send, and false
        // tells handleResult that the connection is closed.
        if (result != 0) {
            connection.close();
            return false;
        }

        return true;
    }

    /**
     * 释放请求报文并发送完整订阅响应报文。
     *
     * @param connection 指向当前报文的接收连接。
     * @param packet     收到的请求报文，将被释放。
     * @param result     订阅结果码，0 表示成功，其他值表示错误类型。
     * @param text       响应附带的文本（成功时为用户名，失败时为错误说明）。
     * @return 若出现错误并关闭连接则返回 false，正常情况下返回 true。
     */
    private boolean sendCategoryReply(ConversationHost connection, PooledMessage packet, int result, String text) {
        // Same steps as sendSubscribeReply, but the reply is written with writeUpdatePacket, which
        // answers 100006 requests.
        packet.release();

        packet = this.packetFactory.acquire();
        replyBuilder.writeUpdatePacket(packet, result, text);
        connection.send(packet);

        if (result != 0) {
            connection.close();
            return false;
        }

        return true;
    }

    /**
     * Returns the ids of other connections with the same user name that hold a requested category,
     * or null when there are none; both callers test for null.
     */
    private ArrayList findSameUserConnections(int currentId, String userName, long channels) {
        ArrayList connectionIds = null;
        Set users = connectionUsers.entrySet();
        Map.Entry entry;
        for (Iterator iterator = users.iterator(); iterator.hasNext(); ) {
            entry = (Map.Entry) iterator.next();
            // The current id is excluded, so a connection never logs itself out.
            if (((String) entry.getValue()).equals(userName) && ((Integer) entry.getKey()).intValue() != currentId && hasCategoryBit(((Integer) entry.getKey()).intValue(), channels)) {
                if (connectionIds == null) {
                    connectionIds = new ArrayList();
                }
                connectionIds.add(entry.getKey());
            }
        }
        return connectionIds;
    }

    private ArrayList findSameUserCategoryConnections(int currentId, String userName, CategorySet categories) {
        ArrayList connectionIds = null;
        Set users = connectionUsers.entrySet();
        Map.Entry entry;
        for (Iterator iterator = users.iterator(); iterator.hasNext(); ) {
            entry = (Map.Entry) iterator.next();
            if (((String) entry.getValue()).equals(userName) && ((Integer) entry.getKey()).intValue() != currentId && hasCategorySet(((Integer) entry.getKey()).intValue(), categories)) {
                if (connectionIds == null) {
                    connectionIds = new ArrayList();
                }
                connectionIds.add(entry.getKey());
            }
        }
        return connectionIds;
    }

    /**
     * Only slots 0 to 63, which are categories 1 to 64, are checked, matching the single 64-bit
     * mask of a 100002 request; the loop returns at the first shared category.
     */
    private boolean hasCategoryBit(int connectionId, long categoryBits) {
        for (int bit = 0; bit < 64; bit++) {
            if (categorySubscribers[bit].containsKey(connectionId) && CategoryMasks.includes(categoryBits, CategoryMasks.bitFor(bit + 1))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks every slot against the set and returns true at the first category that both the
     * connection and the set contain.
     */
    private boolean hasCategorySet(int connectionId, CategorySet categories) {
        for (int bit = 0; bit < 64 * CategoryMasks.wordCount; bit++) {
            if (categorySubscribers[bit].containsKey(connectionId) && categories.contains(bit + 1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 监听到连接建立事件，按连接已记录的分类重新订阅。
     *
     * @param connection 触发回调的业务连接对象。
     * @param url        远端或监听地址。
     * @param info       附加信息。
     */
    @Override
    public void onBegin(ConversationHost connection, URI url, String info) {
        // Categories come from the connection's stored set; a connection without one is left
        // unsubscribed, and the version is passed as null.
        CategorySet categories = null;
        if (connection instanceof ParamsConnection)
            categories = ((ParamsConnection) connection).getCategories();
        else if (connection instanceof CategoryConnection)
            categories = ((CategoryConnection) connection).getCategories();
        if (categories != null)
            subscribe(connection, categories, null);
    }

    /**
     * 监听到连接关闭事件，执行取消订阅及可选移除操作，确保系统状态与真实连接保持一致。
     *
     * @param connection 触发回调的业务连接对象。
     * @param url        远端或监听地址。
     * @param info       附加信息。
     */
    @Override
    public void onEnd(ConversationHost connection, URI url, String info) {
        // A ParamsConnection is dropped from every map when it ends. A CategoryConnection only
        // loses its subscriptions: it keeps its id in connections, so onBegin can subscribe it
        // again and it still receives ticks and resets.
        if (connection instanceof ParamsConnection) {
            removeConnection(connection, true);
        } else if (connection instanceof CategoryConnection) {
            removeConnection(connection, false);
        }
    }

    /**
     * Stores a data frame under the key "category_sequence" and appends a Stat built from now, the
     * category and the sequence to messageCache, so the queue holds keys in arrival order with
     * non-decreasing timestamps.
     */
    private void cacheMessage(FrameHeader header, PooledMessage packet) {
        int category = header.getCategory();
        int iSeq = header.getSequence();
        long now = System.currentTimeMillis();

        // category max seq
        if (categoryMaxSeq.containsKey(category) && ((Integer) categoryMaxSeq.get(category)).intValue() > iSeq) {
            // A sequence lower than the recorded maximum is only logged; the maximum never moves
            // backwards, and resendMissed caps resend ranges at it.
            LogQ.debug("category:" + category + ", reflow maxSeq:" + categoryMaxSeq.get(category) + " seq:" + iSeq);
        } else {
            categoryMaxSeq.put(category, iSeq);
        }

        // Queue Size
        if (messageCache.size() >= this.maxQueueSize) {
            // At capacity the oldest entry is evicted first; getCount and getSize are read back as
            // the category and the sequence the Stat was built with.
            Stat stat = (Stat) messageCache.get(0);
            LogQ.info("category:" + stat.getCount() + ", seq:" + stat.getSize() + " remove cachemessage");
            removeCachedMessage(stat);
            messageCache.remove(0);
        }

        // Clean Old
        Iterator iterator = this.messageCache.iterator();
        // Expiry scans from the head and stops at the first entry younger than maxCacheTime,
        // because later entries are younger still; with maxCacheTime 300000 and now 1000000,
        // entries stamped before 700000 are dropped.
        while (iterator.hasNext()) {
            Stat cm = (Stat) iterator.next();
            if (now - cm.getTimestamp() > this.maxCacheTime) {
                removeCachedMessage(cm);
                iterator.remove();
            } else {
                break;
            }
        }

        // A duplicate key keeps the message already cached and releases the new one, so
        // messageCache never gains a second Stat for that key.
        if (cachedPackets.containsKey(category + "_" + iSeq)) {
            packet.release();
        } else {
            this.cachedPackets.put(category + "_" + iSeq, packet);
            this.messageCache.add(new Stat(now, category, iSeq));
        }
    }

    private void removeCachedMessage(Stat stat) {
        // Expects the key to exist: every Stat is added together with its cachedPackets entry, and
        // the two are removed together.
        PooledMessage removePacket = (PooledMessage) cachedPackets.get(stat.getCount() + "_" + stat.getSize());
        removePacket.release();
        cachedPackets.remove(stat.getCount() + "_" + stat.getSize());
    }

    /**
     * Answers a resend request for one category and sequence range with cached frames and one
     * reply, whose code is 1 for all sent, 2 for partly sent, 3 for no permission or a bad range,
     * 4 for nothing cached and 5 for over the flow limit.
     */
    private void resendMissed(ConversationHost connection, FrameHeader header, PooledMessage packet) {
        String userName = "anonymity";
        if (connectionUsers.containsKey(connection.getCurrentIndex())) {
            userName = (String) connectionUsers.get(connection.getCurrentIndex());
        }

        int category = header.getCategory();
        // Four ints are read at offset 40: session id, source id, start sequence and end sequence,
        // which are echoed back in the reply.
        int iSessionId = BufferReads.readIntAt(packet, 0, 40);
        int iSourceId = BufferReads.readIntAt(packet, 4, 40);
        int iStartSeq = BufferReads.readIntAt(packet, 8, 40);
        int iEndSeq = BufferReads.readIntAt(packet, 12, 40);

        ConcurrentHashMap subscribers = null;
        if (category >= 1 && category <= categorySubscribers.length) {
            subscribers = categorySubscribers[category - 1];
        }

        // 按秒统计每个连接的补点字节数
        long now = System.currentTimeMillis();
        // Flow state is kept per connection object and starts with that connection's first resend
        // request.
        if (!lastFlowTime.containsKey(connection)) {
            lastFlowTime.put(connection, now);
        }
        if (!flowBytes.containsKey(connection)) {
            flowBytes.put(connection, 0L);
        }
        // The window lasts one second: a request arriving more than 1000 ms after the window
        // started resets the byte count to 0.
        if (now - (Long) lastFlowTime.get(connection) > 1000) {
            lastFlowTime.put(connection, now);
            flowBytes.put(connection, 0L);
        }
        // The budget is checked before permission, so a connection already over maxMessageSize
        // bytes gets code 5 whatever category it asks for.
        if ((Long) flowBytes.get(connection) > this.maxMessageSize) {
            sendRangeReply(connection, category, iSessionId, iSourceId, iStartSeq, iEndSeq, 5, "out of flow block");
            LogQ.info("id: " + connection.getCurrentIndex() + " userName: " + userName + " category: " + category + " startSeq: " + iStartSeq + " endSeq: " + iEndSeq + " out of flow block");
            return;
        }
        // The requester must be subscribed to the category; an out-of-range category leaves
        // subscribers null and gets code 3.
        if (subscribers == null || subscribers.isEmpty() || !subscribers.values().contains(connection)) {
            sendRangeReply(connection, category, iSessionId, iSourceId, iStartSeq, iEndSeq, 3, "no permission");
            LogQ.info("id: " + connection.getCurrentIndex() + " userName: " + userName + " category: " + category + " startSeq: " + iStartSeq + " endSeq: " + iEndSeq + " no permission");
            return;
        }

        if (iStartSeq >= 1 && iStartSeq <= iEndSeq) {
            int iCount = 0; // 发送数量
            int controlSeq = iStartSeq;
            // The range is capped at the highest sequence seen for the category: start 5, end 9
            // and maximum 7 give lastSeq 7. With no sequence seen, lastSeq is 0 and the loop does
            // not run.
            int lastSeq = categoryMaxSeq.containsKey(category) ? Math.min(iEndSeq, (Integer) categoryMaxSeq.get(category)) : 0;
            for (long i = iStartSeq; i <= lastSeq; i++) {
                if (cachedPackets.containsKey(category + "_" + i)) {
                    PooledMessage resendPacket = (PooledMessage) cachedPackets.get(category + "_" + i);
                    resendPacket.retain();
                    connection.send(resendPacket);
                    iCount++;
                    // The limit of every resent frame counts against the budget, and the replies
                    // in sendRangeReply count too.
                    flowBytes.put(connection, (Long) flowBytes.get(connection) + resendPacket.getBuffer().limit());
                    // controlSeq assumes the sent sequences had no gaps: after two resends
                    // starting at 5, it is 7.
                    controlSeq = iStartSeq + iCount;
                    // Crossing the budget in mid-range stops with code 5 starting at controlSeq;
                    // the frames already sent are not taken back.
                    if ((Long) flowBytes.get(connection) > this.maxMessageSize) {
                        // out of control
                        sendRangeReply(connection, category, iSessionId, iSourceId, controlSeq, iEndSeq, 5, "out of flow block");
                        LogQ.info("id: " + connection.getCurrentIndex() + " userName: " + userName + " category: " + category + " startSeq: " + iStartSeq + " controlSeq: " + controlSeq + " endSeq: " + iEndSeq + " out of flow block");
                        return;
                    }
                }
            }
            // 回送消息给本地终端客户程序
            if (iCount == 0) { // 不存在满足条件的记录消息包
                // The log adds the first cached sequence of this category and its timestamp, found
                // by scanning the queue from its oldest entry.
                sendRangeReply(connection, category, iSessionId, iSourceId, iStartSeq, iEndSeq, 4, "no messages");
                String cacheInfo = "";
                Iterator iterator = messageCache.iterator();
                while (iterator.hasNext()) {
                    Stat tempPacket = (Stat) iterator.next();
                    if (tempPacket.getCount() == category) {
                        cacheInfo = ", firstSeq: " + tempPacket.getSize() + ", minTime: " + tempPacket.getTimestamp();
                        break;
                    }
                }
                LogQ.info("id: " + connection.getCurrentIndex() + " userName: " + userName + " category: " + category + " startSeq: " + controlSeq + " endSeq: " + iEndSeq + " cache no messages, maxSeq: " + categoryMaxSeq.get(category) + cacheInfo);
                return;
            } else if (iCount == iEndSeq - iStartSeq + 1) {
                // Full success needs every sequence in the range to be cached, as with 5 to 9 and
                // five resends; the same range with maximum 7 sends 5, 6 and 7, so iCount is 3 and
                // the code is 2.
                sendRangeReply(connection, category, iSessionId, iSourceId, iStartSeq, iEndSeq, 1, "all messages send");
                LogQ.info("id: " + connection.getCurrentIndex() + " userName: " + userName + " category: " + category + " startSeq: " + iStartSeq + " endSeq: " + iEndSeq + " all messages send");
            } else {
                sendRangeReply(connection, category, iSessionId, iSourceId, iStartSeq, iEndSeq, 2, "send a part of messages");
                LogQ.info("id: " + connection.getCurrentIndex() + " userName: " + userName + " category: " + category + " startSeq: " + iStartSeq + " endSeq: " + iEndSeq + " send a part of messages, maxSeq: " + categoryMaxSeq.get(category));
            }
        } else {
            // A start below 1 or a start after the end is rejected with code 3, and no data is
            // sent.
            sendRangeReply(connection, category, iSessionId, iSourceId, iStartSeq, iEndSeq, 3, "sequence error");
            LogQ.info("id: " + connection.getCurrentIndex() + " userName: " + userName + " category: " + category + " startSeq: " + iStartSeq + " endSeq: " + iEndSeq + " sequence error");
        }
    }


    /**
     * Builds a record reply carrying the given range and code and adds its size to flowBytes, so
     * flowBytes must already hold an entry for the connection; resendMissed creates it before any
     * call here.
     */
    private void sendRangeReply(ConversationHost connection, int category, int sessionId, int sourceId, int startSeq, int endSeq, int iResult, String text) {
        PooledMessage reply = packetFactory.acquire();
        replyBuilder.writeRecordPacket(reply, category, sessionId, sourceId, startSeq, endSeq, iResult, text);

        flowBytes.put(connection, (Long) flowBytes.get(connection) + reply.getBuffer().limit());
        connection.send(reply);
    }
}
