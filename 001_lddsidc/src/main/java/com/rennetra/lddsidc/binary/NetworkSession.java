package com.rennetra.lddsidc.binary;

import com.rennetra.lddsidc.boot.Configurable;
import com.rennetra.lddsidc.boot.SelectionListener;
import com.rennetra.lddsidc.boot.TimeoutListener;
import com.rennetra.lddsidc.buffer.PooledMessage;

import java.io.Closeable;

/**
 * 定义通道的行为.
 */
public interface NetworkSession extends Configurable, SelectionListener, TimeoutListener, Closeable {

	/**
	 * 按照配置开始认证等.
	 */
	boolean begin();

	/**
	 * 结束认证.
	 */
	boolean end();

	/***
	 * 处理接受的的对上电文.
	 */
	boolean handleIncoming(PooledMessage msg);

}
