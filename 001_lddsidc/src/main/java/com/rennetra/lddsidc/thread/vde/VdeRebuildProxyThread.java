/*
 * Relay thread that admits one client connection at a time. The first connection goes to
 * TransferThread.accept. Any later connection is configured just long enough to receive an LDDS
 * close message with a refusal text, and is then ended.
 */
package com.rennetra.lddsidc.thread.vde;

import com.rennetra.lddsidc.buffer.PooledMessage;
import com.rennetra.lddsidc.protocol.LddsCodec;
import com.rennetra.lddsidc.route.ChannelConnection;
import com.rennetra.lddsidc.thread.relay.TransferThread;

import java.nio.channels.SocketChannel;

import org.json.JSONObject;

public class VdeRebuildProxyThread extends TransferThread {

  @Override
  public boolean accept(SocketChannel sc, JSONObject jsonObj) {
    if(clientConnections.isEmpty())
      return super.accept(sc, jsonObj);
    
    // refuse multi rebuild
    ChannelConnection conn = new ChannelConnection(selector, messagePool, this, sc);
    if(conn.configure(jsonObj)){
      LddsCodec lddsCodec = new LddsCodec();
      PooledMessage msg = messagePool.allocate();
      lddsCodec.writeClose(msg, "not allow multi rebuild ");
      conn.send(msg);
      conn.end();
    }
    return false;
  }

}
