/*
 * Hooks each configuration panel implements; by default a panel reads and writes nothing, reports
 * no change and releases nothing.
 */
package com.philips.tasy.agent.client.configscreen;

public interface ConfigScreenView {
	default void readFromConfig(ConfigScreenModel config) {
	}

	default void writeToConfig(ConfigScreenModel config)
			throws IncorrectConfigurationException {
	}

	default boolean isModified(ConfigScreenModel config) {
		return false; // not modified by default
	}

	default void dispose() {
	}
}
