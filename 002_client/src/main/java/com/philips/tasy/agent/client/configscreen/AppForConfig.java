/*
 * Pairs an application described by the remote repository with the locally installed one, if any,
 * so the configuration screen can show one row per module. The accessors for module, context and
 * version read the remote side when it is set and fall back to the local side otherwise.
 */
package com.philips.tasy.agent.client.configscreen;

import com.philips.tasy.agent.client.core.server.Application;
import com.philips.tasy.agent.commons.App;

public class AppForConfig {
	
	private App remoteApp;
	private Application localApp;
	
	public App getRemoteApp() {
		return remoteApp;
	}

	public AppForConfig setRemoteApp(App remoteApp) {
		this.remoteApp = remoteApp;
		return this;
	}

	public Application getLocalApp() {
		return localApp;
	}

	public AppForConfig setLocalApp(Application localApp) {
		this.localApp = localApp;
		return this;
	}

	public boolean isInstalled() {
		return localApp != null;
	}

	public boolean hasUpdate() {
		// True only when both sides exist and the remote version compares greater than the local
		// one.
		return remoteApp != null && isInstalled() && localApp.getVersion()
				.compareTo(remoteApp.getVersion()) < 0;
	}

	public String getModule() {
		// Requires at least one side to be set: when remoteApp is null, localApp must be non-null.
		return remoteApp == null ? localApp.getName() : remoteApp.getModuleName();
	}

	public String getContext() {
		return remoteApp == null ? localApp.getContext() : remoteApp.getContext();
	}

	public String getVersion() {
		return remoteApp == null ? localApp.getVersion().toStringValue() : remoteApp.getVersion()
				.toStringValue();
	}
}
