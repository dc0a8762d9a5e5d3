/*
 * Stand-in for the vendor interface com.sseinfonet.ce.IPipe (the vendor's pipe to its market-data
 * bus, not available here). Only the members PipeConversation calls. Return codes: 0 is success;
 * read puts the packet length in header[0] (0 = nothing read) and its message type in header[2].
 */
package com.sseinfonet.ce;

import com.sse.idc.common.ApplicationContext;

import java.util.Properties;

public interface IPipe {

	void setProperty(String key, String value);

	void init(ApplicationContext context, Properties props) throws Exception;

	int open();

	int close();

	int read(int[] header, byte[] buf);

	String getErrorText(int code);
}
