package com.philips.tasy.agent.client.core.server;

import com.google.common.annotations.VisibleForTesting;
import com.philips.tasy.agent.client.core.SysPropertiesNames;
import com.philips.tasy.agent.commons.Version;

import java.io.InputStream;
import java.util.function.Function;

/**
 * The builder for creating Tasy {@link AgentCommand}s.
 *
 * @param <T> the return type
 */
public class AgentCommandBuilder<T> {

    /**
     * Static and shared by all builders; every BuilderAccessor reads whatever container is set at
     * the time of the call.
     */
    private static ApplicationContainer container;

    private String contextName;
    private String md5Value;
    private String moduleIdValue;
    private String moduleNameValue;
    private InputStream inputStreamValue;

    private Version versionValue;

    private final Function<BuilderAccessor, AgentCommand<T>> commandFactoryFunction;

    AgentCommandBuilder(Function<BuilderAccessor, AgentCommand<T>> commandFactoryFunction) {
        this.commandFactoryFunction = commandFactoryFunction;
    }

    /**
     * Sets the context to the builder
     *
     * @param context the context of the module
     * @return the builder
     */
    public AgentCommandBuilder<T> context(String context) {

        // Removes a single leading slash, so "/app" becomes "app". An empty context throws
        // StringIndexOutOfBoundsException.
        if (context.charAt(0) == SysPropertiesNames.CONTEXT_SEPARATOR) {
            this.contextName = context.substring(1);
        } else {
            this.contextName = context;
        }

        return this;

    }

    /**
     * Set the md5 to the builder
     *
     * @param md5 the md5 checksum of the artifact
     * @return The builder
     */
    public AgentCommandBuilder<T> md5(String md5) {
        this.md5Value = md5;
        return this;
    }

    /**
     * Set the module name to the builder
     *
     * @param moduleName name of the module
     * @return the builder
     */
    public AgentCommandBuilder<T> moduleName(String moduleName) {
        this.moduleNameValue = moduleName;
        return this;
    }

    /**
     * Set the module id to the builder
     *
     * @param moduleId module id
     * @return the builder
     */
    public AgentCommandBuilder<T> moduleId(String moduleId) {
        this.moduleIdValue = moduleId;
        return this;
    }

    /**
     * Sets the input stream of the artifact
     *
     * @param inputStream the input stream to the module
     * @return the builder
     */
    public AgentCommandBuilder<T> inputStream(InputStream inputStream) {
        this.inputStreamValue = inputStream;
        return this;
    }


    /**
     * Constructs the final {@link AgentCommand} object, using the set parameters
     *
     * @return the AgentCommand object
     */
    public AgentCommand<T> get() {
        // The factory reads the builder's current fields through the accessor, so anything set
        // after get() may still be seen by the command.
        return this.commandFactoryFunction.apply(new BuilderAccessor());
    }

    public AgentCommandBuilder<T> version(Version version) {
        this.versionValue = version;
        return this;
    }

    @VisibleForTesting
    static void setContainer(ApplicationContainer container) {
        AgentCommandBuilder.container = container;
    }

    public static boolean hasContainer() {
        return container != null;
    }

    @VisibleForTesting
    static ApplicationContainer getContainer() {
        return container;
    }

    /**
     * Accessor class for passing the parameters of the builder to the factory method.
     */
    protected class BuilderAccessor {

        public ApplicationContainer getContainer() {
            return AgentCommandBuilder.container;
        }

        public String getContext() {
            return AgentCommandBuilder.this.contextName;
        }

        public String getMd5() {
            return AgentCommandBuilder.this.md5Value;
        }

        public String getModuleId() {
            return AgentCommandBuilder.this.moduleIdValue;
        }

        public String getModuleName() {
            return AgentCommandBuilder.this.moduleNameValue;
        }

        public InputStream getInputStream() {
            return AgentCommandBuilder.this.inputStreamValue;
        }

        public Version getVersion() {
            return AgentCommandBuilder.this.versionValue;
        }

    }

}
