/*
 * Stand-in for the vendor class com.sse.idc.common.mmb.AdminClient (the vendor's message-bus admin
 * client, not available here). PipeConversation only creates one and hands it to
 * ApplicationContext.
 */
package com.sse.idc.common.mmb;

public class AdminClient {
	public AdminClient() {
	}
}
