/*
 * Stand-in for the vendor class com.sse.idc.common.IDCLauncher (the vendor's application framework, not
 * available here). PipeConversation only creates one and hands it to ApplicationContext.
 */
package com.sse.idc.common;

public class IDCLauncher {
	public IDCLauncher() {
	}
}
