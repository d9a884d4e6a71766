/*
 * Registers the "tray" and "config" command names and an update-service loader on the global event
 * bus, at most once per loaded class. The `ran` flag is checked and set under `LOCK`, so
 * concurrent callers cannot register twice.
 */
package com.philips.tasy.agent.client;

import com.philips.tasy.agent.client.adminservices.UpdateServiceLoader;
import com.philips.tasy.agent.client.core.events.GlobalEventBus;
import com.philips.tasy.agent.commons.SystemCLICommand;

public final class RegisterExtra {

	private static boolean ran = false;
	private static final Object LOCK = new Object();
	
	private RegisterExtra() {
		
	}
	
	public static void register() {
		synchronized (LOCK) {
			if (!ran) {
				ran = true;
				SystemCLICommand.register("tray", TrayCommand.class);
				SystemCLICommand.register("config", ConfigScreenCommand.class);
				GlobalEventBus.INSTANCE.register(new UpdateServiceLoader());
			}
		}
	}
}
