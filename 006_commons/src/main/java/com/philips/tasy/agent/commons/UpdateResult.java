/*
 * Describes the outcome of an update check: module replacements, each pairing a new and an old App
 * with a file name and an md5 value, plus an optional new client version. addModule creates the
 * module list lazily, and hasUpdates reports whether either part holds anything.
 */
package com.philips.tasy.agent.commons;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class UpdateResult {
    private List<Module> modules;
    /**
     * Null means there is no new client version; mayGetNewClientVersion wraps it in an Optional.
     */
    private Version newClientVersion;

    public List<Module> getModules() {
        // When no list is set, this returns a shared empty list instead, so new modules go through
        // addModule, which creates the stored list.
        return modules == null ? Collections.emptyList() : modules;
    }

    public void setModules(List<Module> modules) {
        this.modules = modules;
    }

    public void addModule(Module module) {
        if (modules == null) {
            modules = new ArrayList<>();
        }
        modules.add(module);
    }

    public Version getNewClientVersion() {
        return newClientVersion;
    }

    public void setNewClientVersion(Version newClientVersion) {
        this.newClientVersion = newClientVersion;
    }

    public Optional<Version> mayGetNewClientVersion() {
        return Optional.ofNullable(newClientVersion);
    }

    public boolean hasUpdates() {
        // For example, a result with no modules but a new client version still counts as an
        // update.
        return !getModules().isEmpty() || newClientVersion != null;
    }

    public static class Module {
        private App newApp;
        private App oldApp;
        private String warFile;
        private String md5;

        public App getNewApp() {
            return newApp;
        }

        public void setNewApp(App newApp) {
            this.newApp = newApp;
        }

        public App getOldApp() {
            return oldApp;
        }

        public void setOldApp(App oldApp) {
            this.oldApp = oldApp;
        }

        /**
         * The name of the module's file.
         */
        public String getWarFile() {
            return warFile;
        }

        public void setWarFile(String warFile) {
            this.warFile = warFile;
        }

        public String getMd5() {
            return md5;
        }

        public void setMd5(String md5) {
            this.md5 = md5;
        }
    }
}
