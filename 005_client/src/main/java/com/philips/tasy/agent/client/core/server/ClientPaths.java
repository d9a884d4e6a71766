package com.philips.tasy.agent.client.core.server;

import com.philips.tasy.agent.client.core.SysPropertiesNames;
import com.philips.tasy.agent.commons.HomeDirLocator;

import java.io.File;

/**
 * Folders the agent writes to. Each is resolved on every call and made when it is missing.
 */
public final class ClientPaths {

    private ClientPaths() {
    }

    /**
     * The logs folder in the agent home.
     */
    public static File logsFolder() {
        return mkdirs(new File(HomeDirLocator.getHomeDir().getFile(), "logs"));
    }

    /**
     * The update folder under the agent folder given by -Dagent.base, else under the agent home.
     */
    public static File updateFolder() {
        String base = System.getProperty(SysPropertiesNames.AGENT_BASE);
        // The -Dagent.base property wins whenever it is set, even when it names a folder that does
        // not exist yet.
        File parent = base == null ? HomeDirLocator.getHomeDir().getFile() : new File(base);
        return mkdirs(new File(parent, "update"));
    }

    private static File mkdirs(File folder) {
        // An existing folder passes because isDirectory is checked first, even though mkdirs
        // returns false for it. A plain file with the same name fails both checks and throws.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IllegalStateException("Could not create folder " + folder.getAbsolutePath());
        }
        return folder;
    }
}
