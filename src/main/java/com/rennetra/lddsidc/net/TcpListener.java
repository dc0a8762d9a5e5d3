/*
 * Runs a non-blocking TCP server socket on a shared selector. configure must run first: it reads
 * port, optional host and tcp_nodelay, binds, and registers for accept with this listener as the
 * key attachment. Each ready accept then arrives in handle, which accepts the client, tunes it and
 * passes it with the same config to the ConnectionHandler. acceptCount feeds collectStatus's metrics
 * until reset clears it.
 */
package com.rennetra.lddsidc.net;

import com.rennetra.lddsidc.boot.JsonConfigurable;
import com.rennetra.lddsidc.boot.SelectionHandler;
import com.rennetra.lddsidc.boot.TickListener;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.logger.LoggedException;
import com.rennetra.lddsidc.metrics.AuthProvider;
import com.rennetra.lddsidc.utils.JsonUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.json.JSONArray;
import org.json.JSONObject;

public class TcpListener implements SelectionHandler, JsonConfigurable, TickListener, AuthProvider {
    private ServerSocketChannel serverChannel;
    /**
     * Holds only the most recently accepted channel; each accept overwrites it.
     */
    private SocketChannel clientChannel;
    private Selector selector;
    private ConnectionHandler handler;

    private String host = null;
    /**
     * acceptCount counts handle calls since the last reset, including ones whose accept then
     * fails.
     */
    private int acceptCount = 0, port = 0;
    private JSONObject config = null;
    private boolean tcpNoDelay = false;

    public TcpListener(Selector _selector, ConnectionHandler _handler) {
        selector = _selector;
        handler = _handler;
    }

    @Override
    public void onTick(long _loop) {

    }

    @Override
    public void reset() {
        acceptCount = 0;
    }

    @Override
    public boolean collectStatus(JSONObject _metrics) {
        // Several listeners share one "listener" array under "item", each appending its own entry.
        JSONArray items = JsonUtils.getArray("item",_metrics);
        JSONArray listeners = JsonUtils.findArray(items, "listener");
        // When no listener array is found, a fresh one is started.
        if (listeners == null)
            listeners = new JSONArray();
        JSONObject statInfo = new JSONObject();
        if (host != null)
            statInfo.put("host", host);
        statInfo.put("port", port);
        statInfo.put("acceptCount", acceptCount);
        listeners.put(statInfo);
        JsonUtils.putArray(items,"listener", listeners);
        return true;
    }

    @Override
    public boolean configure(JSONObject _config) {
        try {
            config = _config;
            // getInt throws an unchecked JSONException when port is absent, which the IOException
            // catch below does not intercept.
            port = _config.getInt("port");
            // A missing host yields null, so the bind falls back to the wildcard address.
            host = _config.optString("host", null);
            // TCP_NODELAY is on unless the config sets tcp_nodelay to false.
            tcpNoDelay = _config.optBoolean("tcp_nodelay", true);

            serverChannel = ServerSocketChannel.open();
            // SO_REUSEADDR allows rebinding the port while earlier connections are still in
            // TIME_WAIT.
            serverChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
            if (host != null)
                serverChannel.bind(new InetSocketAddress(_config.getString("host"), port));
            else
                serverChannel.bind(new InetSocketAddress(port));
            // The channel must be non-blocking before register, otherwise register throws
            // IllegalBlockingModeException.
            serverChannel.configureBlocking(false);
            // Attaching this listener lets the selector loop route accept-ready keys back to
            // handle.
            serverChannel.register(selector, SelectionKey.OP_ACCEPT, this);
            return true;
        } catch (IOException e) {
            LogQ.error(new LoggedException("ServerSocketChannel error,port:" + port, e));
            return false;
        }
    }

    @Override
    public void handle(SelectionKey _key) {
        try {
            // Incremented before accept, so the count includes attempts that throw.
            this.acceptCount++;
            clientChannel = null;
            clientChannel = serverChannel.accept();
            clientChannel.configureBlocking(false);
            clientChannel.setOption(StandardSocketOptions.TCP_NODELAY, tcpNoDelay);
            // Requests a 1,048,576-byte send buffer for each client.
            clientChannel.setOption(StandardSocketOptions.SO_SNDBUF, 1024 * 1024);
            if (handler.handle(clientChannel, config))
                return;
            // Reached only when the handler refuses the channel, so refused connections are closed
            // here.
            clientChannel.close();
        } catch (IOException e) {
            LogQ.error(new LoggedException("Accept Error", e));
            if (clientChannel != null) {
                try {
                    clientChannel.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public void close() {
        if (serverChannel != null) {
            try {
                serverChannel.close();
                // Clearing the field makes a second close a no-op; if close throws, the field
                // stays set.
                serverChannel = null;
            } catch (IOException e) {
                LogQ.error(new LoggedException("Close ServerSocketChannel Error", e));
            }
        }
    }
}
