/*
 * Holds a list of App entries and splits it by module name: the entry named CLIENTVERSION is the
 * client, and every other entry counts as an installed module. The list starts unset and is
 * created on the first addApp call.
 */
package com.philips.tasy.agent.commons;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public final class Apps {
    @VisibleForTesting
    static final String CLIENT_APP = "CLIENTVERSION";

    private List<App> appList;

    public List<App> getAppList() {
        return appList == null ? Collections.emptyList() : appList;
    }

    public void setAppList(List<App> appList) {
        this.appList = appList;
    }

    public Optional<App> clientModule() {
        // If several entries carry the client name, findAny may return any one of them.
        return getAppList().stream().filter(app -> app.getModuleName().equals(CLIENT_APP)).findAny();
    }

    public Stream<App> installedModules() {
        return getAppList().stream().filter(app -> !app.getModuleName().equals(CLIENT_APP));
    }

    public void addApp(App app) {
        Preconditions.checkNotNull(app);
        if (appList == null) {
            appList = new ArrayList<>();
        }
        appList.add(app);
    }

}
