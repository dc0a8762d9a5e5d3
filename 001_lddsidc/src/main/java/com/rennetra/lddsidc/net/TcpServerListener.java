/*
 * Listens for TCP clients on a configured port through a shared selector. configure binds a
 * non-blocking server channel and registers it with this object as the attachment, so the selector
 * loop calls onSelect. onSelect accepts one client, tunes its socket options and lets the filter
 * keep or close it. An accept counter feeds fillReport until reset zeroes it.
 */
package com.rennetra.lddsidc.net;

import com.rennetra.lddsidc.boot.Configurable;
import com.rennetra.lddsidc.boot.SelectionHandler;
import com.rennetra.lddsidc.boot.TimeoutListener;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.logger.LoggedException;
import com.rennetra.lddsidc.stats.StatsReport;
import com.rennetra.lddsidc.utils.JsonArrayUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.json.JSONArray;
import org.json.JSONObject;

public class TcpServerListener implements SelectionHandler, Configurable ,TimeoutListener, StatsReport{

	private ServerSocketChannel serverChannel;

	/**
	 * Holds only the most recently accepted client; each accept overwrites it.
	 */
	private SocketChannel socketChannel;

	private Selector selector;

	private ConnectionFilter filter;
	private String host = null;
	// 接收客户端的连接次数

	private int acceptCount = 0;

	private int port = 0;
	private JSONObject config = null;

	/**
	 * False until configure runs; there, a missing tcp_nodelay key yields true.
	 */
	private boolean tcpNoDelay = false;

	@Override
	public void onTimeout(long now) {
        
	}

	@Override
	public void reset() {
		acceptCount = 0;
	}

	@Override
	public boolean fillReport(JSONObject root) {
		// Appends this listener's host, port and count to the listener array inside root's item
		// array, creating both when absent, so several listeners can report into one root.
		JSONArray items = JsonArrayUtils.getOrCreateArray("item", root);
		JSONArray arrs = JsonArrayUtils.findArrayByKey(items, "listener");
		if (null == arrs) {
			arrs = new JSONArray();
		}
		JSONObject obj = new JSONObject();
		if (this.host != null) {
			obj.put("host", this.host);
		}
		obj.put("port", this.port);
		obj.put("acceptCount", this.acceptCount);
		arrs.put(obj);
		JsonArrayUtils.putKeyValue(items, "listener", arrs);
		return true;
	}

	public TcpServerListener(Selector selector, ConnectionFilter filter) {
		this.selector = selector;
		this.filter = filter;
	}
	/**
	 * port is required: getInt throws JSONException, which the IOException catch does not handle.
	 * host is optional; when it is given the channel binds to it, otherwise to all interfaces.
	 */
	@Override
	public boolean configure(JSONObject currentConfig) {
		//在该函数中监听端口并注册到selector中
		try {
			this.config = currentConfig;
			this.port = currentConfig.getInt("port");
			this.host = currentConfig.optString("host", null);
			this.tcpNoDelay = currentConfig.optBoolean("tcp_nodelay", true);
			serverChannel = ServerSocketChannel.open();
			// Lets the port be rebound while earlier connections on it are still closing.
			serverChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
			if(this.host != null) {
				serverChannel.bind(new  InetSocketAddress(currentConfig.getString("host"), port));
			}else {
				serverChannel.bind(new  InetSocketAddress(port));				
			}
			serverChannel.configureBlocking(false);
			serverChannel.register(selector, SelectionKey.OP_ACCEPT,this);
			return true;
		}catch(IOException e) {
			LogQ.errorException(new  LoggedException("ServerSocketChannel error,port:" + this.port, e));
			return false;
		}
	}

	@Override
	public void onSelect(SelectionKey key) {
		try{
			// Counted before accept, so failed accepts are included.
			acceptCount++;
			socketChannel = serverChannel.accept();
			socketChannel.configureBlocking(false);		    
			socketChannel.setOption(StandardSocketOptions.TCP_NODELAY,tcpNoDelay);
			// 1 MiB (1048576-byte) send buffer per client.
			socketChannel.setOption(StandardSocketOptions.SO_SNDBUF,1024*1024);
			// Channels the filter keeps are not registered here; apart from this field, the filter
			// gets the only handle to them.
			if(!filter.accept(socketChannel, this.config)) {
				socketChannel.close();
			}
		}catch(IOException e) {
			LogQ.errorException(new LoggedException("Accept Error", e));
		}
	}
	/**
	 * Nulls the channel only after a successful close, so repeated calls are harmless.
	 */
	public void close() {
        if(serverChannel != null) {
        	try {
				serverChannel.close();
	        	serverChannel = null;
			} catch (IOException e) {
				LogQ.errorException(new LoggedException("Close ServerSocketChannel Error", e));
			}
        }
	}
}
