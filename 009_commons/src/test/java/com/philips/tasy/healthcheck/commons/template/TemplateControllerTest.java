/*
 * Tests how TemplateController splits a template into one template per tool and joins such parts
 * back, refusing a tool that appears twice. It also runs a template through JSON, gzip and back.
 * Every template is built by one helper, so all share the same host list.
 */
package com.philips.tasy.healthcheck.commons.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class TemplateControllerTest {

    /**
     * Each template gets its own MonitorConfig whose last argument, "localhost:8443", later comes
     * back as the first host.
     */
    private static MonitorTemplate template(final MonitorTool... tools) {
        final MonitorTemplate template = new MonitorTemplate(
                new MonitorConfig(60, 0, 24, 60, 60, 60, 60, 60, false, false, false, "localhost:8443"));
        for (final MonitorTool tool : tools) {
            template.addTool(tool);
        }
        return template;
    }

    @Test
    void splitsByToolAndJoinsBack() {
        final MonitorTool jvm = new MonitorTool(EnMonitorTool.JVM.getId(), EnMonitorTool.JVM.getName());
        final MonitorTool linux = new MonitorTool(EnMonitorTool.LINUX.getId(), EnMonitorTool.LINUX.getName());
        final MonitorTemplate template = template(jvm, linux);

        // Parts come back in tool order, one tool each.
        final List<MonitorTemplate> parts = TemplateController.brokeTemplateByTool(template);
        assertEquals(2, parts.size());
        assertEquals(Arrays.asList(jvm), parts.get(0).getTools());
        assertEquals(Arrays.asList(linux), parts.get(1).getTools());
        // The parts share the original config object rather than copies.
        assertSame(template.getConfig(), parts.get(1).getConfig());

        final MonitorTemplate joined = TemplateController.joinToolsInTemplate(parts);
        assertEquals(Arrays.asList(jvm, linux), joined.getTools());
    }

    @Test
    void refusesTwoTemplatesWithTheSameTool() {
        // MonitorTool equality uses only id and name, so these two separate objects count as the
        // same tool.
        final List<MonitorTemplate> parts = Arrays.asList(template(new MonitorTool(2, "jvm")),
                template(new MonitorTool(2, "jvm")));
        assertThrows(InvalidParameterException.class, () -> TemplateController.joinToolsInTemplate(parts));
    }

    @Test
    void itemsWithSeveralValuesSurviveJsonAndGzip() throws Exception {
        final MonitorTool tool = new MonitorTool(2, "jvm");
        // Three values go under two keys: the third call adds to the existing java.version item
        // instead of creating an item, so two items remain.
        tool.addItem("java.version", "17", 1000L);
        tool.addItem("jmx[\"java.lang:type=Memory\",HeapMemoryUsage.used]", "10", 1000L);
        tool.addItem("java.version", "17.0.1", 2000L);
        assertEquals(2, tool.getItems().size());

        final String json = TemplateController.createJsonClient(template(tool));
        final String unzipped = TemplateController.uncompressWithGZip(
                new ByteArrayInputStream(TemplateController.compressWithGZip(json)));
        final MonitorTemplate read = TemplateController.createMonitorTemplate(unzipped);

        final MonitorTool readTool = read.getTools().get(0);
        // Equality checks only id and name, so the keys and values are compared one by one below.
        assertEquals(tool, readTool);
        assertEquals(tool.getKeys(), readTool.getKeys());
        final List<MonitorItem.Value> values = readTool.getItem("java.version").getValues();
        assertEquals(2, values.size());
        assertEquals("17.0.1", values.get(1).getValue());
        assertEquals(2000L, values.get(1).getClock());
        assertNull(readTool.getItem("missing"));
        // createJsonClient marks the written template as coming from the client, since the helper
        // never sets an origin.
        assertEquals("CLIENT", read.getOrigin().name());
        assertEquals("localhost:8443", read.getConfig().getHosts()[0]);
    }
}
