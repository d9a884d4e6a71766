/*
 * Maps three CLI command names to their command classes once per class loader, so repeated calls
 * to register are harmless.
 */
package com.philips.tasy.agent.client;

import com.philips.tasy.agent.client.core.commands.RunCommand;
import com.philips.tasy.agent.client.core.commands.RunSingleCommand;
import com.philips.tasy.agent.client.core.commands.StopCommand;
import com.philips.tasy.agent.commons.SystemCLICommand;

public final class Register {
    private static final Object LOCK = new Object();
    private static boolean ran;

    private Register() {
    }

    public static void register() {
        synchronized (LOCK) {
            // The flag is read and set under LOCK, so a concurrent or later call finds it true and
            // skips registering again.
            if (!ran) {
                ran = true;
                SystemCLICommand.register("start", RunCommand.class);
                SystemCLICommand.register("stop", StopCommand.class);
                SystemCLICommand.register("single", RunSingleCommand.class);
            }
        }
    }
}
