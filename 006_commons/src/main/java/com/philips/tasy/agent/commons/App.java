/*
 * Holds one module's identity: its name, version and context, fixed at creation, plus a module id
 * that stays null until setModuleId is called. Instances come only from the two static factories.
 * Jackson also uses installedModule when it reads the moduleName, version and context properties.
 */
package com.philips.tasy.agent.commons;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public final class App {

    public static App clientModule(Version version) {
        return new App(Apps.CLIENT_APP, version, "");
    }

    @JsonCreator
    public static App installedModule(@JsonProperty("moduleName") String moduleName,
                                      @JsonProperty("version") Version version,
                                      @JsonProperty("context") String context) {
        return new App(moduleName, version, context);
    }

    private final String moduleName;
    private final Version version;
    private final String context;
    private String moduleId;

    private App(String moduleName, Version version, String context) {
        this.moduleName = moduleName;
        this.version = version;
        this.context = context;
    }

    public String getModuleName() {
        return moduleName;
    }

    public Version getVersion() {
        return version;
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getContext() {
        // Null and empty contexts both read as "<no-context>", so a client module built with ""
        // reports this placeholder rather than an empty string.
        return context == null || context.isEmpty() ? "<no-context>" : context;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }
}
