/*
 * Opens the agent's configuration window as a CLI command. `run` starts `execute` on a new thread
 * and waits for that method to return. `execute` does the following in order: it applies the
 * system look and feel, reads the configuration file, and sets up logging when no console is
 * attached. It then makes sure an application container exists, builds the screen, centres it and
 * shows it. An `IOException` from reading the configuration is logged, and in that case no window
 * appears.
 */
package com.philips.tasy.agent.client;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;
import com.philips.tasy.agent.client.configscreen.ConfigScreen;
import com.philips.tasy.agent.client.core.LogConfigurator;
import com.philips.tasy.agent.client.core.server.AgentCommandBuilder;
import com.philips.tasy.agent.client.core.server.ConfigurationProvider;
import com.philips.tasy.agent.client.core.server.OfflineApplicationContainer;
import com.philips.tasy.agent.client.core.server.TasyAgentConfiguration;
import com.philips.tasy.agent.commons.SystemCLICommand;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.IOException;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Parameters(commandDescription = "Opens TasyAgent configuration screen")
public class ConfigScreenCommand implements SystemCLICommand {
	
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigScreenCommand.class);
	
	/**
	 * Filled by JCommander from `--config`/`-c`, by the one-argument constructor or by
	 * `setConfigFile`. It is passed unchanged to `readConfigFile` and stays null when none is
	 * given.
	 */
	@SuppressWarnings({"unused", "squid:S1068"})
	@Parameter(names = {"--config", "-c"}, 
			description = "Config file to be used")
	private String configFile;
	
	/**
	 * Read only when the JVM has no console, as the argument to `LogConfigurator.run`.
	 */
	@SuppressWarnings({"unused", "squid:S1068"})
	@Parameter(names = {"--console-log", "-L"}, 
	    		description = "Keep logs on console. Do not redirect to file")
	private boolean logToConsole;
	
	@SuppressWarnings("unused")
	public ConfigScreenCommand() {
		
	}

	public ConfigScreenCommand(String configFile) {
		this.configFile = configFile;
	}

	@Override
	public void run() {
		// The worker thread's context class loader is this class's loader, so lookups through the
		// context loader resolve against the classes that loaded this command.
		Thread t = new Thread(this::execute);
		t.setContextClassLoader(ConfigScreenCommand.class.getClassLoader());
		t.start();
		try {
			// Blocks the caller until `execute` returns. An interrupt is logged, and `run` then
			// returns without waiting further.
			t.join();
		} catch (InterruptedException e) {
			LOGGER.warn("run command interrupted", e);
		}
	}

	@SuppressWarnings("restriction")
	private void execute() {
		try {
			try {
				// A look-and-feel failure is only a warning, and the screen still opens with the
				// default look.
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
				LOGGER.warn("exception setting Look and Feel", e);
			}
			TasyAgentConfiguration tasyAgentConfiguration = ConfigurationProvider.readConfigFile(configFile);
			if (System.console() == null) {
				LogConfigurator.run(logToConsole);
			}
			if (!AgentCommandBuilder.hasContainer()) {
				// set an offline container when none is present
				new OfflineApplicationContainer();
			}
			
			final ConfigScreen configScreen = new ConfigScreen(tasyAgentConfiguration);
			// `pack` must run before the size is read; otherwise width and height are zero and the
			// window's corner would sit at the screen centre.
			configScreen.pack();
			// Get the size of the screen
			Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
	
			// Determine the new location of the window
			int w = configScreen.getSize().width;
			int h = configScreen.getSize().height;
			// Integer centring: on a 1920x1080 screen a 400x300 window gets x = 960 - 200 = 760
			// and y = 540 - 150 = 390. A window larger than the screen gets negative coordinates.
			int x = (dim.width/2)-(w/2);
			int y = (dim.height/2)-(h/2);
	
			// Move the window
			configScreen.setLocation(x, y);
	
			configScreen.setVisible(true);
		} catch (IOException e) {
			LOGGER.error("Exception on setup screen", e);
		}
    }

	@Override
	public void setConfigFile(String configFile) {
		this.configFile = configFile;
	}

	@Override
	public void setConsoleLog(boolean logToConsole) {
		this.logToConsole = logToConsole;
	}
	
}
