/*
 * Accepts one rebuild client at a time. A connection that arrives while the inherited
 * listenerConversations is empty goes to TransferThread's normal handling; any other is answered
 * with a logout message and closed.
 */
package com.rennetra.lddsidc.thread.vde;

import com.rennetra.lddsidc.protocol.LddsCodec;
import com.rennetra.lddsidc.sequence.PooledMessage;
import com.rennetra.lddsidc.routing.SocketSession;
import com.rennetra.lddsidc.thread.routing.TransferThread;

import java.nio.channels.SocketChannel;

import org.json.JSONObject;

/**
 * VDE重建代理端，单客户端接入，当有多个重建请求时，后续的重建请求抛弃
 *
 */
public class VdeRebuildProxyThread  extends TransferThread
{

    @Override
    public boolean handle(SocketChannel socket, JSONObject config)
    {
        if (listenerConversations.isEmpty()) {
            return super.handle(socket, config); 
        }else{ // 发送登出请求，提示不允许多个重建请求
            // The rejected socket is wrapped in a session only to send the logout text. If
            // configure fails nothing is sent, and false is returned either way.
            SocketSession session = new SocketSession(selector, messagePool,this, socket);
            if (session.configure(config)) {
                LddsCodec codec = new LddsCodec();
                PooledMessage msg = messagePool.acquire();
                codec.writeLogout(msg, "not allow multi rebuild ");
                session.send(msg);
                session.close();
            }
            return false;
        }
    }
}
