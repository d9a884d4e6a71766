/*
 * Holds one config, an optional client and a list of tools as the object that TemplateController
 * turns into JSON and back, tagging each write with its origin.
 */
package com.philips.tasy.healthcheck.commons.template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MonitorTemplate {

    /**
     * This field is not final because TemplateController sets it before each write; a template
     * read from JSON without an origin key keeps it null, because Gson fills fields without
     * running these constructors.
     */
    private EnTemplateOrigin origin;
    private List<MonitorTool> tools;
    private final MonitorConfig config;
    private final MonitorClient client;
    private final String version = "1.2";

    /**
     * Leaves the client null, and Gson omits a null field from the JSON by default.
     */
    public MonitorTemplate(final MonitorConfig config) {
        this(config, null);
    }

    public MonitorTemplate(final MonitorConfig config, final MonitorClient client) {
        this.config = config;
        this.client = client;
        this.tools = new ArrayList<>();
        this.origin = EnTemplateOrigin.SERVER;
    }

    void setOriginServer() {
        this.origin = EnTemplateOrigin.SERVER;
    }

    void setOriginClient() {
        this.origin = EnTemplateOrigin.CLIENT;
    }

    public EnTemplateOrigin getOrigin() {
        return this.origin;
    }

    public String getVersion() {
        return version;
    }

    public void addTool(final MonitorTool monitorTool) {
        // getTools makes the list when Gson left it null.
        getTools();
        this.tools.add(monitorTool);
    }

    public MonitorConfig getConfig() {
        return this.config;
    }

    /**
     * Returns a read-only view over the live list, so later addTool calls show through it, but
     * callers can't add or remove entries.
     */
    public List<MonitorTool> getTools() {
        if (this.tools == null) {
            this.tools = new ArrayList<>();
        }
        return Collections.unmodifiableList(this.tools);
    }

    public MonitorClient getClient() {
        return this.client;
    }

    @Override
    public String toString() {
        return "MonitorTemplate [origin=" + origin + ", version=" + version + ", config=" + config + ", client="
                + client + ", total tools=" + getTools().size() + "]";
    }
}
