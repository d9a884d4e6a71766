package com.philips.tasy.agent.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.junit.jupiter.api.Test;

class VersionTest {

    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    void parsesWhatItWritesAndRefusesOtherText() {
        Version version = Version.fromString("1.12.3");
        assertEquals(new Version(1, 12, 3), version);
        assertEquals("1.12.3", version.toStringValue());
        assertEquals(version.hashCode(), new Version(1, 12, 3).hashCode());
        assertThrows(IllegalArgumentException.class, () -> Version.fromString("1.2"));
        assertThrows(NumberFormatException.class, () -> Version.fromString("1.x.3"));
    }

    @Test
    void ordersByMajorThenMinorThenPatch() {
        assertTrue(new Version(1, 10, 0).compareTo(new Version(1, 9, 9)) > 0);
        assertTrue(new Version(2, 0, 0).compareTo(new Version(1, 99, 99)) > 0);
        assertTrue(new Version(1, 2, 3).compareTo(new Version(1, 2, 4)) < 0);
        assertEquals(0, new Version(1, 2, 3).compareTo(Version.fromString("1.2.3")));
    }

    @Test
    void appsAndUpdateResultKeepTheirVersionsThroughJson() throws Exception {
        Apps apps = new Apps();
        apps.addApp(App.clientModule(new Version(1, 0, 0)));
        apps.addApp(App.installedModule("admin", new Version(2, 3, 4), "admin"));
        String json = mapper.writeValueAsString(apps);
        assertTrue(json.contains("\"2.3.4\""), json);
        Apps read = mapper.readValue(json, Apps.class);
        assertEquals(new Version(1, 0, 0), read.clientModule().get().getVersion());
        assertEquals(new Version(2, 3, 4), read.installedModules().findFirst().get().getVersion());

        UpdateResult result = new UpdateResult();
        UpdateResult.Module module = new UpdateResult.Module();
        module.setOldApp(App.installedModule("admin", new Version(2, 3, 4), "admin"));
        module.setNewApp(App.installedModule("admin", new Version(2, 4, 0), "admin"));
        module.setWarFile("admin.war");
        module.setMd5("abc");
        result.addModule(module);
        result.setNewClientVersion(new Version(1, 1, 0));
        UpdateResult back = mapper.readValue(mapper.writeValueAsString(result), UpdateResult.class);
        assertEquals(new Version(2, 4, 0), back.getModules().get(0).getNewApp().getVersion());
        assertEquals(new Version(2, 3, 4), back.getModules().get(0).getOldApp().getVersion());
        assertEquals(new Version(1, 1, 0), back.getNewClientVersion());
        assertTrue(back.hasUpdates());

        List<App> list = mapper.readValue("[{\"moduleName\":\"m\",\"version\":\"0.0.1\",\"context\":\"\"}]",
                new TypeReference<List<App>>() { });
        assertEquals(new Version(0, 0, 1), list.get(0).getVersion());
        assertEquals("<no-context>", list.get(0).getContext());
        assertNull(list.get(0).getModuleId());
    }
}
