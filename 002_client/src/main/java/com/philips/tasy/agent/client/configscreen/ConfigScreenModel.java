/*
 * Mutable holder for the settings the configuration screen edits: repository URL and context path,
 * the auto-update flag, log levels and proxy. load copies them from a server configuration, and
 * map builds a new server configuration from them, passing the model's own set and proxy
 * references to its setters.
 */
package com.philips.tasy.agent.client.configscreen;

import com.philips.tasy.agent.client.core.configuration.ProxyConfiguration;
import com.philips.tasy.agent.client.core.server.LogEntryConfig;
import com.philips.tasy.agent.client.core.server.TasyAgentConfiguration;

import java.util.Set;

/**
 * Model for config Screen
 * 
 */
@SuppressWarnings("PMD.DataClass")
final class ConfigScreenModel {
	
	private String repositoryUrl;
	private boolean enableAutoUpdate;
	private String repositoryContextPath;
	private Set<LogEntryConfig> logConfigurations;
	private ProxyConfiguration proxy;
	
	/**
	 * Leaves every field null and auto-update false; the screen fills such a model through the
	 * panels' writeToConfig, so any field no panel writes stays null.
	 */
	ConfigScreenModel() {
		
	}
	
	/**
	 * Load a model from a server configuration
	 * @param config server configuration
	 */
	ConfigScreenModel(TasyAgentConfiguration config) {
		load(config);
	}
	
	/**
	 * Load a model from a server configuration
	 * @param config server configuration
	 */
	public void load(TasyAgentConfiguration config) {
		// Overwrites all five fields, so calling load on an existing model discards any values
		// panels wrote into it.
		this.repositoryUrl = config.getRepositoryUrl();
		this.repositoryContextPath = config.getRepositoryContextPath();
		this.enableAutoUpdate = config.isAutoUpdate();
		this.logConfigurations = config.getLogConfiguration();
		this.proxy = config.getProxy();
	}

	/**
	 * Create a server configuration from the model
	 * @return new Server Configuration
	 */		
	public TasyAgentConfiguration map() {
		// Builds a fresh configuration on each call, setting exactly the five fields the model
		// holds.
		TasyAgentConfiguration tasyAgentConfiguration = new TasyAgentConfiguration();
		tasyAgentConfiguration.setAutoUpdate(enableAutoUpdate);
		tasyAgentConfiguration.setRepositoryUrl(repositoryUrl);
		tasyAgentConfiguration.setRepositoryContextPath(repositoryContextPath);
		tasyAgentConfiguration.setLogConfiguration(logConfigurations);
		tasyAgentConfiguration.setProxy(proxy);
		return tasyAgentConfiguration;
	}
	
	public String getRepositoryUrl() {
		return repositoryUrl;
	}

	public void setRepositoryUrl(String repositoryUrl) {
		this.repositoryUrl = repositoryUrl;
	}

	public boolean isEnableAutoUpdate() {
		return enableAutoUpdate;
	}

	public void setEnableAutoUpdate(boolean enableAutoUpdate) {
		this.enableAutoUpdate = enableAutoUpdate;
	}

	public String getRepositoryContextPath() {
		return repositoryContextPath;
	}

	public void setRepositoryContextPath(String repositoryContextPath) {
		this.repositoryContextPath = repositoryContextPath;
	}

	public Set<LogEntryConfig> getLogConfigurations() {
		return logConfigurations;
	}

	public void setLogConfigurations(Set<LogEntryConfig> logConfigurations) {
		this.logConfigurations = logConfigurations;
	}

	public ProxyConfiguration getProxy() {
		return proxy;
	}

	public void setProxy(ProxyConfiguration proxy) {
		this.proxy = proxy;
	}
}
