/*
 * Stand-in for the vendor class com.sse.idc.common.ApplicationContext (the vendor's application
 * framework, not available here). Only the members PipeConversation calls: a singleton holding the
 * admin client, the application properties and the launcher.
 */
package com.sse.idc.common;

import com.sse.idc.common.mmb.AdminClient;

import java.util.Properties;

public class ApplicationContext {
	private static final ApplicationContext INSTANCE = new ApplicationContext();

	private AdminClient adminClient;
	private Properties appProps;
	private IDCLauncher launcher;

	public static ApplicationContext getInstance() {
		return INSTANCE;
	}

	public void setAdminClient(AdminClient adminClient) {
		this.adminClient = adminClient;
	}

	public void setAppProps(Properties appProps) {
		this.appProps = appProps;
	}

	public void setLauncher(IDCLauncher launcher) {
		this.launcher = launcher;
	}
}
