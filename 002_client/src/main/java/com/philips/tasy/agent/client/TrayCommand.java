/*
 * Runs the agent from a system tray icon. `run` starts `execute` on a new thread and returns at
 * once. `execute` requires tray support, adds an icon whose popup menu starts, stops, restarts,
 * configures, shows version information and exits. Stop and Exit are enabled only when the admin
 * configuration allows exit. The `-openConfig` and `-autoStart` flags then open the configuration
 * screen and start the service. Start and stop share `runCommand` through synchronized methods, so
 * at most one `RunCommand` is held at a time.
 */
package com.philips.tasy.agent.client;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;
import com.philips.tasy.agent.client.core.About;
import com.philips.tasy.agent.client.core.commands.RunCommand;
import com.philips.tasy.agent.client.core.commands.StopCommand;
import com.philips.tasy.agent.client.core.configuration.AdminConfiguration;
import com.philips.tasy.agent.commons.SystemCLICommand;
import com.philips.tasy.agent.commons.Version;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Objects;
import java.util.Optional;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Parameters(commandDescription = "Execute the application on System Tray")
public class TrayCommand implements SystemCLICommand {
    private static final String NEW_LINE = "\n";

	private static final String SERVICE_NAME = "TasyAgentHubService";

    private static final String TASY_AGENT = "Tasy Agent";
    
    private static final Logger LOGGER = LoggerFactory.getLogger(TrayCommand.class);
    
    @Parameter(names = {"--config", "-c"}, 
	    		description = "Config file to be used")
	private String configFile;
	
	@Parameter(names = "-autoStart", description = "start service automatically in try mode")
	private boolean autoStart;
	 
	@Parameter(names = "-openConfig", description = "starts tray and opens config screen")
	private boolean openConfig;

	@Parameter(names = {"--console-log", "-L"}, 
    		description = "Keep logs on console. Do not redirect to file")
	private boolean logToConsole;

	/**
	 * Empty means nothing was started from this tray. It is read and replaced only inside the
	 * synchronized `runStart` and `runStop`.
	 */
	private Optional<RunCommand> runCommand = Optional.empty();

	@SuppressWarnings("squid:S1191")
	private Image createImage(String path, String description) {
		// A missing resource fails here with a message naming the path, instead of producing an
		// icon with no image.
		URL imageURL = Objects.requireNonNull(TrayCommand.class.getResource(path), "Resource not found: " + path);
		return (new ImageIcon(imageURL, description)).getImage();
	}

	@Override
	public void run() {
		// Unlike the config command, this does not join, so the caller continues while the tray is
		// set up.
		Thread t = new Thread(this::execute);
		t.setContextClassLoader(TrayCommand.class.getClassLoader());
		t.start();
	}

	@SuppressWarnings("squid:S1191")
	public void execute() {

		if (!SystemTray.isSupported()) {
			// Thrown on the worker thread, so it ends that thread and does not reach the caller of
			// `run`.
			throw new UnsupportedOperationException("System tray not supported!");
		}

		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
			LOGGER.warn("exception setting Look and Feel", e);
		}

		AdminConfiguration admin = AdminConfiguration.get();
		try {
			SystemTray systemTray = SystemTray.getSystemTray();
			// If adding the icon fails, the error is logged and the `openConfig` and `autoStart`
			// steps still run, with no tray icon shown.
			systemTray.add(createIcon(admin.shouldAllowExit()));
		} catch (AWTException e) {
			LOGGER.warn("Could not load systemTray icon", e);
		}
		
		if (openConfig) {
		    // `config` returns only when the config command's `run` returns, so an automatic start
		    // waits for it.
		    config();
		}
		
		if (autoStart) {
		    // Runs a `StopCommand` with the same config file to end an instance that is already
		    // running, then pauses 500 ms before starting. Any failure is logged, and the start is
		    // still attempted.
		    forceOtherInstancesStop();
		    runStart();
		}

	}

	private void forceOtherInstancesStop() {
	    try {
	        StopCommand stopCommand = new StopCommand();
	        stopCommand.setConfigFile(configFile);
	        stopCommand.run();
	        Thread.sleep(500);
	    } catch (Exception e) {
	        LOGGER.warn("exception stopping other instances at startup", e);
	    }
	}

	@SuppressWarnings({"squid:S2095", "squid:S1191"})
	private TrayIcon createIcon(boolean allowExit) {
		Image icon = createImage("/com/philips/tasy/agent/client/configscreen/tasy16.png", TASY_AGENT);

		TrayIcon trayIcon = new TrayIcon(icon);

		PopupMenu popup = new PopupMenu();

        popup.add(creteMenuItem("Start", true, this::runStart));

        popup.add(creteMenuItem("Stop", allowExit, this::runStop));
        
        // When nothing is running, `runStop` does nothing and Restart simply starts.
        popup.add(creteMenuItem("Restart", true, () -> {
            runStop();
            runStart();
        }));
		
		String divider = "-";
		// AWT shows a menu item labelled "-" as a separator line.
		popup.add(new MenuItem(divider));

        popup.add(creteMenuItem("Configure", true, this::config));
        
        popup.add(new MenuItem(divider));

		popup.add(creteMenuItem("About", true, this::showAbout));
		
        popup.add(creteMenuItem("Exit", allowExit, this::quitTasyAgent));
		trayIcon.setPopupMenu(popup);

		trayIcon.setImageAutoSize(true);
		trayIcon.setToolTip(TASY_AGENT);
		return trayIcon;
	}

	private void showAbout() {
	    String mode = runningMode();
	    // A null version from `About` is shown as 0.0.0. `{0}` receives the version string and
	    // `{1}` the mode text from `runningMode`.
	    final String msg = MessageFormat.format(
                " Tasy Agent - version {0}" + NEW_LINE
                + " Running in {1}" + NEW_LINE 
                + " Developed by Example Software Group " + NEW_LINE
                + " Sample City - XX - Country ", 
                Optional.ofNullable(About.getVersion()).orElse(new Version(0, 0, 0)).toStringValue(),
                mode);
        // A null parent places the dialog on the default screen, not over a window.
        JOptionPane.showMessageDialog(null, msg, "About - "+TASY_AGENT, JOptionPane.INFORMATION_MESSAGE);
    }
	
	private String runningMode() {
	    try {
            // Asks the Windows service control tool for the service's status and reads all of its
            // output before deciding.
            final Process process = new ProcessBuilder("C:\\Windows\\System32\\sc.exe", "query", SERVICE_NAME).start();
            try (InputStream is = process.getInputStream()) {
                try (InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                    try (BufferedReader br = new BufferedReader(isr)) {
                        StringBuffer scOutput = new StringBuffer();
                        String line = br.readLine();
                        while (line != null) {
                            scOutput.append(line).append(NEW_LINE);
                            line = br.readLine();
                        }
                        
                        // "STATE" and "ESTADO" cover two output languages. Any state other than
                        // RUNNING is reported as inactive.
                        if (scOutput.toString().contains("STATE") || scOutput.toString().contains("ESTADO")) {
                            if (scOutput.toString().contains("RUNNING")) {
                                return "multi user mode, service active."; 
                            } else {
                                return "multi user mode, service inactive.";
                            }
                        } else {
                            // presumes single user mode
                            return "single user mode.";
                        }
                    }
                }
            }
        } catch (IOException e) {
            LOGGER.error("exception verifying user mode. ", e);
        }
	    
	    // Reached only when starting the process or reading its output throws `IOException`.
	    return "unknown mode. Check logs for more info.";
    }

    private void config() {
        try {
            // A lookup failure is logged and rethrown unchecked, so it propagates out of the menu
            // action or out of `execute`.
            SystemCLICommand config = SystemCLICommand.getCommand("config");
            config.setConsoleLog(logToConsole);
            config.setConfigFile(configFile);
            config.run();
        } catch (IllegalAccessException | InstantiationException e) {
            LOGGER.error("exception starting config", e);
            throw  new IllegalArgumentException(e);
        }
    }

    private synchronized void runStop() {
        // Clearing the field lets the next Start build a new `RunCommand` instead of reusing the
        // stopped one.
        if (runCommand.isPresent()) {
            runCommand.get().stopServiceManager();
            runCommand = Optional.empty();
        }
    }

    private synchronized void runStart() {
        if (!runCommand.isPresent()) {
	        // The field is set before `r.run()`. If `run` throws, `r` stays held and Start does
	        // nothing until Stop clears it.
	        RunCommand r = new RunCommand(configFile);
	        r.setConsoleLog(logToConsole);
	        runCommand = Optional.of(r);
            // `run` executes while this object's lock is held, so a concurrent Stop or Start waits
            // until it returns.
            r.run();
        }
    }

    private MenuItem creteMenuItem(String description, boolean enabled, Runnable handler) {
        MenuItem menuItem = new MenuItem(description);
        menuItem.setEnabled(enabled);
        // The action event is ignored, and the handler runs on the AWT event thread.
        menuItem.addActionListener(e -> handler.run());
        return menuItem;
    }

    @Override
    public void setConfigFile(String configFile) {
        this.configFile = configFile;
    }

    @Override
    public void setConsoleLog(boolean logToConsole) {
        this.logToConsole = logToConsole;
    }

    @SuppressWarnings("squid:S2141")
    @SuppressFBWarnings("DM_EXIT")
    private void quitTasyAgent() {
        // The service started from this tray is stopped before the JVM exits with status 0.
        runStop();
        System.exit(0);
    }

}
