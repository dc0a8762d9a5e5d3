/*
 * Callback that receives each accepted socket with its listener's configuration.
 */
package com.rennetra.lddsidc.net;

import java.nio.channels.SocketChannel;

import org.json.JSONObject;

public interface ConnectionHandler {
    /**
     * Returning false makes TcpListener close the channel; true hands ownership of the channel to
     * the handler.
     */
    boolean handle(SocketChannel _channel, JSONObject _config);
}
