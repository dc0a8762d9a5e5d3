/*
 * Relays requests between accepted clients and outbound sessions. Each accepted ChannelConnection
 * gets a positive id. Every request it sends starts a ConversationClient whose config carries the
 * request bytes in hex, stored under the negated id. Replies on that outbound session are
 * forwarded to the client with the matching positive id. Closing either side ends its partner.
 * MessageHeader is shared by both paths and is overwritten for each message read.
 */
package com.rennetra.lddsidc.thread.relay;

import com.rennetra.lddsidc.boot.TimeoutListener;
import com.rennetra.lddsidc.buffer.PooledMessage;
import com.rennetra.lddsidc.conversation.ConversationListener;
import com.rennetra.lddsidc.conversation.Session;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.protocol.LddsCodec;
import com.rennetra.lddsidc.protocol.MessageHeader;
import com.rennetra.lddsidc.route.AddressBook;
import com.rennetra.lddsidc.route.ChannelConnection;
import com.rennetra.lddsidc.route.ConversationClient;
import com.rennetra.lddsidc.stats.MessageStats;
import com.rennetra.lddsidc.thread.ListenerThread;
import com.rennetra.lddsidc.utils.ByteUtils;
import com.rennetra.lddsidc.utils.JsonArrayUtils;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransferThread extends ListenerThread implements ConversationListener {

    /**
     * Last id given to a client. It reaches at most 10000001 before wrapping, and fillReport shows
     * it as "total".
     */
    private int sessionId = 0;
    /**
     * Reused for every message; readFrom overwrites it, so its fields only hold for the message
     * just read.
     */
    private MessageHeader messageHeader = new MessageHeader();
    private AddressBook addressResolver = new AddressBook();
    protected MessageStats transferStats = new MessageStats("transfer");

    /**
     * Outbound sessions keyed by the negated client id.
     */
    private ConcurrentHashMap transferConnections = new ConcurrentHashMap();
    protected ConcurrentHashMap clientConnections = new ConcurrentHashMap();

    /**
     * Seconds are not implied; this value is copied unchanged into each outbound session's
     * heartbeatInt and may be overridden by the first listener's params.
     */
    private int heartbeatInterval = 30;

    @Override
    public void onConnectionOpen(Session session, URI handshake, String serverId) {
    }

    // Client sessions have positive IDs; the transfer session opened for a client uses the negated ID.
    @Override
    public void onConnectionClosed(Session session, URI serverUri, String serverId) {
        // For example, when client 5 closes, outbound session -5 is ended and removed, and the
        // reverse holds for -5.
        int id = session.getID();
        if (id > 0) {
            this.clientConnections.remove(id);
            Session transferClient = (Session) this.transferConnections.get(-id);
            if (transferClient != null) {
                transferClient.end();
                this.transferConnections.remove(-id);
            }
        } else {
            this.transferConnections.remove(id);
            Session client = (Session) this.clientConnections.get(-id);
            if (client != null) {
                client.end();
				this.clientConnections.remove(-id);
            }
        }
    }

    @Override
    public boolean handleMessage(Session session, PooledMessage message) {
        if (session.getID() > 0) {
            return this.transferRequest(session, message);
        } else {
            return this.relayResponse(session, message);
        }
    }

    private boolean transferRequest(Session requestSession, PooledMessage message) {
        int sessionID = requestSession.getID();
        ByteBuffer inBuffer = message.getByteBuffer();
        this.messageHeader.readFrom(inBuffer);
        // Type 100002 is answered directly with writeSessionInfo(0, "") and opens no outbound
        // session.
        if (this.messageHeader.getMsgType() == 100002) {
            message.release();
            PooledMessage response = this.messagePool.obtain();
            (new LddsCodec()).writeSessionInfo(response, 0, "");
            requestSession.send(response);
            return false;
        }

        this.transferStats.recordRecv(inBuffer.limit());

        // readFrom advanced the position, so rewinding to 0 copies the first length() bytes,
        // header included.
        byte[] b = new byte[this.messageHeader.length()];
        inBuffer.position(0);
        inBuffer.get(b);
        String queryMessage = ByteUtils.toHexString(b);
        JSONObject cfg = new JSONObject();
        JSONObject transferParams = new JSONObject();
        transferParams.put("category", this.messageHeader.getCategory());
        transferParams.put("messageType", 100000);
        transferParams.put("tranferMessage", queryMessage);
        // Flag bit with value 2 turns off addToken for the outbound session.
        if ((this.messageHeader.getFlags() & 2) != 0) {
            transferParams.put("addToken", false);
        }
        transferParams.put("heartbeatInt", this.heartbeatInterval);
        cfg.put("params", transferParams);
        cfg.put("conversation", "ldds");
        ConversationClient transferSession = new ConversationClient(this.selector, this.messagePool, this, this.addressResolver);
        if (transferSession.configure(cfg)) {
            // The id is set only after configure succeeds. On failure the request is logged and
            // dropped, and the client stays open.
            transferSession.setID(-sessionID);
            this.transferConnections.put(-sessionID, transferSession);
        } else {
            LogQ.error("can not transfer");
        }
        message.release();
        // Returns false on every path.
        return false;
    }

    private boolean relayResponse(Session requestSession, PooledMessage message) {
        int sessionID = requestSession.getID();
        Session clientSession = (Session) this.clientConnections.get(-sessionID);
        ByteBuffer inBuffer = message.getByteBuffer();
        this.messageHeader.readFrom(inBuffer);
        // The client has already gone: the reply is counted as unsent, dropped, and the outbound
        // session ended.
        if (clientSession == null) {
            this.transferStats.recordSend(inBuffer.limit(), false);
            message.release();
            this.transferConnections.remove(sessionID);
            requestSession.end();
            return true;
        }
        // The retain and release around send cancel out, so the caller's hold on the message
        // passes to send rather than being freed here.
        message.retain();
        clientSession.send(message);
        message.release();
        // Only types 100001 and 1201 are counted as sent and make this return true.
        if (this.messageHeader.getMsgType() == 100001
                || this.messageHeader.getMsgType() == 1201) {
            this.transferStats.recordSend(inBuffer.limit(), true);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean configure(JSONObject cfg) {
        if (!openSelector()) {
            return false;
        }
        if (!initMessagePool(cfg)) {
            return false;
        }
        if (!initListeners(cfg)) {
            return false;
        }
        // The heartbeat is read after initListeners and only from the first listener entry's
        // params.
        if (cfg.has("listener") && cfg.getJSONArray("listener").length() > 0
                && cfg.getJSONArray("listener").getJSONObject(0).has("params")) {
            JSONObject listenerParams = cfg.getJSONArray("listener").getJSONObject(0).getJSONObject("params");
            if (listenerParams.has("heartbeatInt")) {
                this.heartbeatInterval = listenerParams.getInt("heartbeatInt");
            }
        }
        // An "address" object is required; getJSONObject throws when it is missing.
        if (!this.addressResolver.configure(cfg.getJSONObject("address"))) {
            return false;
        }
        return true;
    }

    @Override
    public boolean accept(SocketChannel channel, JSONObject cfg) {
        ChannelConnection client = new ChannelConnection(this.selector, this.messagePool, this, channel);
        if (client.configure(cfg)) {
            // Ids start at 1. After id 10000001 is given out the counter wraps to 0, so the next
            // client gets 1 again.
            client.setID(++this.sessionId);
            this.clientConnections.put(this.sessionId, client);
            if (this.sessionId > 10000000)
                this.sessionId = 0;
            return true;
        }
        return false;
    }

    @Override
    public void onTimeout(long nowMS) {
        // ConcurrentHashMap iterators are weakly consistent, so sessions removed by
        // onConnectionClosed during these callbacks do not break the loop.
        Iterator itr = this.transferConnections.values().iterator();
        while (itr.hasNext()) {
            TimeoutListener client = (TimeoutListener) itr.next();
            client.onTimeout(nowMS);
        }
        itr = this.clientConnections.values().iterator();
        while (itr.hasNext()) {
            TimeoutListener client = (TimeoutListener) itr.next();
            client.onTimeout(nowMS);
        }
    }

    @Override
    public void reset() {
        // Only the counter, listeners, pool and stats are reset; both connection maps keep their
        // entries.
        this.sessionId = 0;
        this.listeners.reset();
        this.messagePool.reset();
        this.transferStats.reset();
    }

    @Override
    public boolean fillReport(JSONObject json) {
        // Appends to any existing "request" and "response" arrays in items, or creates them.
        // "request" reports outbound sessions and "response" reports clients, both with the same
        // total.
        JSONArray items = JsonArrayUtils.getOrCreateArray("item", json);
        JSONArray tranferArray = JsonArrayUtils.findArrayByKey(items, "request");
        if (tranferArray == null) {
            tranferArray = new JSONArray();
        }
        JSONObject transferReport = new JSONObject();
        transferReport.put("count", this.transferConnections.size());
        transferReport.put("total", this.sessionId);
        tranferArray.put(transferReport);
        JsonArrayUtils.putKeyValue(items, "request", tranferArray);

        JSONArray clientArray = JsonArrayUtils.findArrayByKey(items, "response");
        if (clientArray == null) {
            clientArray = new JSONArray();
        }
        transferReport = new JSONObject();
        transferReport.put("count", this.clientConnections.size());
        transferReport.put("total", this.sessionId);
        clientArray.put(transferReport);
        JsonArrayUtils.putKeyValue(items, "response", clientArray);

        this.listeners.fillReport(json);
        this.messagePool.fillReport(json);
        this.transferStats.fillReport(json);
        super.fillReport(json);
        return true;
    }

}
