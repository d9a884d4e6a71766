/*
 * Converts MonitorTemplate objects to JSON and back, splits a template into one template per tool
 * and joins such one-tool templates again, and gzips or gunzips the JSON text. Each public method
 * is static and throws InvalidParameterException on null input before doing any work. Joining the
 * pieces made by brokeTemplateByTool gives a template with the tools in their original order,
 * unless two of those tools are equal, which makes the join throw.
 */
package com.philips.tasy.healthcheck.commons.template;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class TemplateController {

    private static final String NEED_INFORM_A_MONITOR_TEMPLATE_OBJECT = "Need inform a MonitorTemplate object.";
    private static final String NEED_INFORM_VALID_JSON_FROM_MONITOR_TEMPLATE_CLASS = "Need inform valid json from MonitorTemplate class.";
    private static final String NEED_INFORM_A_LIST_OF_MONITOR_TEMPLATE_OBJECT = "Need inform a list of MonitorTemplate object.";
    private static final String THE_MONITOR_TEMPLATE_OBJECT_IN_THE_LIST_NEED_TO_HAVE_ONLY_ONE_TOOL = "The MonitorTemplate object in the list, need to have only one tool.";
    private static final String THERE_ARE_DIFFERENTS_TEMPLATES_WITH_THE_SAME_TOOL = "There are differents templates with the same tool.";
    private static final Logger LOG = Logger.getLogger(TemplateController.class.getName());

    private TemplateController() {
    }

    public static String createJsonServer(final MonitorTemplate monitorTemplate) {
        if (monitorTemplate == null) {
            throw new InvalidParameterException(NEED_INFORM_A_MONITOR_TEMPLATE_OBJECT);
        }
        LOG.fine("Create json server, Obj -> Json.");
        // disableHtmlEscaping writes characters such as <, > and & as they are, instead of as
        // Unicode escapes.
        final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        // This sets the origin on the caller's own object, so the template stays marked SERVER
        // after the call; createJsonClient does the same with CLIENT.
        monitorTemplate.setOriginServer();
        return gson.toJson(monitorTemplate);
    }

    public static String createJsonClient(final MonitorTemplate monitorTemplate) {
        if (monitorTemplate == null) {
            throw new InvalidParameterException(NEED_INFORM_A_MONITOR_TEMPLATE_OBJECT);
        }
        LOG.fine("Create json client, Obj -> Json.");
        final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        monitorTemplate.setOriginClient();
        return gson.toJson(monitorTemplate);
    }

    public static MonitorTemplate createMonitorTemplate(final String json) {
        // Whitespace-only text is also rejected here, unlike compressWithGZip, which refuses only
        // the empty string.
        if ((json == null) || json.trim().isEmpty()) {
            throw new InvalidParameterException(NEED_INFORM_VALID_JSON_FROM_MONITOR_TEMPLATE_CLASS);
        }
        LOG.fine("Create json obj, Json -> Obj.");
        // Plain Gson throws JsonSyntaxException on malformed text, and keys missing from the JSON
        // leave their fields null.
        return new Gson().fromJson(json, MonitorTemplate.class);
    }

    public static List<MonitorTemplate> brokeTemplateByTool(final MonitorTemplate monitorTemplate) {
        if (monitorTemplate == null) {
            throw new InvalidParameterException(NEED_INFORM_A_MONITOR_TEMPLATE_OBJECT);
        }
        final List<MonitorTool> tools = monitorTemplate.getTools();
        // With zero or one tool, the same instance comes back in an immutable one-element list, so
        // nothing is copied and the list can't be added to.
        if (tools.size() < 2) {
            return Collections.singletonList(monitorTemplate);
        }
        final ArrayList<MonitorTemplate> templates = new ArrayList<>();
        for (final MonitorTool tool : tools) {
            // Each piece shares the original's config and client objects and starts with origin
            // SERVER; tools A, B and C yield three templates holding A, B and C in that order.
            final MonitorTemplate templateByTool = new MonitorTemplate(monitorTemplate.getConfig(),
                    monitorTemplate.getClient());
            templateByTool.addTool(tool);
            templates.add(templateByTool);
        }
        return templates;
    }

    public static MonitorTemplate joinToolsInTemplate(final List<MonitorTemplate> templates) {
        if ((templates == null) || templates.isEmpty()) {
            throw new InvalidParameterException(NEED_INFORM_A_LIST_OF_MONITOR_TEMPLATE_OBJECT);
        }
        // The first template that has a tool becomes the result and is itself extended, so that
        // list element is changed; if every template lacks tools, the method returns null.
        MonitorTemplate monitorTemplate = null;
        for (final MonitorTemplate templateByTool : templates) {
            // Empty templates are skipped, so [T1{A}, T2{}, T3{B}] yields T1 holding A and B.
            if (templateByTool.getTools().isEmpty()) {
                continue;
            }
            if (templateByTool.getTools().size() > 1) {
                throw new InvalidParameterException(THE_MONITOR_TEMPLATE_OBJECT_IN_THE_LIST_NEED_TO_HAVE_ONLY_ONE_TOOL);
            }
            if (monitorTemplate == null) {
                monitorTemplate = templateByTool;
                continue;
            }
            addToolInTemplate(monitorTemplate, templateByTool);
        }
        return monitorTemplate;
    }

    public static byte[] compressWithGZip(final String json) throws IOException {
        if ((json == null) || json.isEmpty()) {
            throw new InvalidParameterException("Need to inform a valid json string.");
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final GZIPOutputStream gzipOutputStream = new GZIPOutputStream(out);
        // The text is encoded as UTF-8, the same charset that uncompressWithGZip decodes with.
        gzipOutputStream.write(json.getBytes(StandardCharsets.UTF_8.name()));
        // Closing writes the gzip trailer; reading the bytes before closing would give an
        // incomplete stream.
        gzipOutputStream.close();
        return out.toByteArray();
    }

    public static String uncompressWithGZip(final InputStream json) throws IOException {
        if (json == null) {
            throw new InvalidParameterException("Need to inform a valid json compact with gzip stream.");
        }
        final StringBuilder builder = new StringBuilder();
        // GZIPInputStream reads the header at once and throws an IOException when the stream isn't
        // gzip data.
        final BufferedReader in = new BufferedReader(
                new InputStreamReader(new GZIPInputStream(json), StandardCharsets.UTF_8.name()));
        String line;
        // readLine strips line breaks, and the lines are appended with nothing between them, so
        // multi-line text comes back joined; the compact JSON that Gson writes here contains no
        // line breaks.
        while ((line = in.readLine()) != null) {
            builder.append(line);
        }
        return builder.toString();
    }

    private static void addToolInTemplate(final MonitorTemplate monitorTemplate,
            final MonitorTemplate templateByTool) {
        final MonitorTool monitorTool = templateByTool.getTools().get(0);
        // contains relies on MonitorTool's equality, so two templates carrying equal tools make
        // the join fail.
        if (monitorTemplate.getTools().contains(monitorTool)) {
            throw new InvalidParameterException(THERE_ARE_DIFFERENTS_TEMPLATES_WITH_THE_SAME_TOOL);
        }
        monitorTemplate.addTool(monitorTool);
    }
}
