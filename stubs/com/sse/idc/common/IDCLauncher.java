/*
 * Stand-in for the vendor class com.sse.idc.common.IDCLauncher (SSE IDC application framework, not
 * available here). PipeConversation only creates one and hands it to ApplicationContext.
 */
package com.sse.idc.common;

public class IDCLauncher {
	public IDCLauncher() {
	}
}
