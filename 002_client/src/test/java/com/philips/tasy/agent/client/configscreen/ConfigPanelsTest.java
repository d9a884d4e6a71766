/*
 * Checks each config screen panel by driving its Swing components directly. A saved
 * ConfigScreenModel is read into the panel, which must report no change; then a component is
 * edited, the panel must report a change, and it is written into a fresh model for comparison.
 * Components are reached through find, which walks the panel's component tree, so the tests rely
 * on the order and count of each panel's fields of a given type. Invalid input must be rejected
 * with IncorrectConfigurationException, and AppForConfig must offer an update only for a newer
 * repository version.
 */
package com.philips.tasy.agent.client.configscreen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.philips.tasy.agent.client.core.configuration.ProxyConfiguration;
import com.philips.tasy.agent.client.core.configuration.ProxyConfigurationType;
import com.philips.tasy.agent.client.core.server.Application;
import com.philips.tasy.agent.client.core.server.LogEntryConfig;
import com.philips.tasy.agent.commons.App;
import com.philips.tasy.agent.commons.Version;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * Each panel's read, write and isModified round trip through ConfigScreenModel.
 */
class ConfigPanelsTest {

    /**
     * Depth-first with each parent before its children, in getComponents order, so get(0) is the
     * first match in that walk, and root itself counts too.
     */
    private static <T extends Component> List<T> find(Component root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                found.addAll(find(child, type));
            }
        }
        return found;
    }

    @Test
    void modulesPanelRoundTrip() throws Exception {
        ConfigScreenModel saved = new ConfigScreenModel();
        saved.setRepositoryUrl("http://localhost:8080/");
        saved.setRepositoryContextPath("/agent-server/");
        ModulesPanel panel = new ModulesPanel(ConfigScreenModel::new);
        panel.readFromConfig(saved);

        assertEquals("http://localhost:8080/agent-server/",
                find(panel.$$$getRootComponent$$$(), PlaceholderTextField.class).get(0).getText());
        assertFalse(panel.isModified(saved));

        // The first check box in the walk is the one that writeToConfig reports through
        // isEnableAutoUpdate.
        find(panel.$$$getRootComponent$$$(), JCheckBox.class).get(0).setSelected(true);
        assertTrue(panel.isModified(saved));
        ConfigScreenModel written = new ConfigScreenModel();
        panel.writeToConfig(written);
        // Writing splits the joined URL back into its two saved parts.
        assertEquals("http://localhost:8080/", written.getRepositoryUrl());
        assertEquals("/agent-server/", written.getRepositoryContextPath());
        assertTrue(written.isEnableAutoUpdate());
    }

    @Test
    void modulesPanelOffersUpdateOnlyForANewerRepositoryVersion() {
        // The local app is built from a pipe-separated line ending in version 1.0.0.
        AppForConfig app = new AppForConfig().setLocalApp(Application.fromLine("hello|hello.war|md5|hello-1|hello|1.0.0"));
        // 1.1.0 in the repository is newer than the local 1.0.0, so an update is offered; the same
        // 1.0.0 gives none.
        assertTrue(app.setRemoteApp(App.installedModule("hello", new Version(1, 1, 0), "hello")).hasUpdate());
        assertFalse(app.setRemoteApp(App.installedModule("hello", new Version(1, 0, 0), "hello")).hasUpdate());
    }

    @Test
    void logConfigurePanelRoundTripAndInvalidLevel() throws Exception {
        ConfigScreenModel saved = new ConfigScreenModel();
        // Two loggers are saved; the text area below shows them as name=level lines.
        saved.setLogConfigurations(new HashSet<>(Arrays.asList(
                new LogEntryConfig().setName("ROOT").setLevel("INFO"),
                new LogEntryConfig().setName("com.philips").setLevel("DEBUG"))));
        LogConfigurePanel panel = new LogConfigurePanel();
        panel.readFromConfig(saved);
        assertFalse(panel.isModified(saved));

        JTextArea text = find(panel.$$$getRootComponent$$$(), JTextArea.class).get(0);
        // Replacing the whole text leaves only ROOT at WARN, so the written set has one entry and
        // the second logger is gone.
        text.setText("ROOT=WARN\n");
        assertTrue(panel.isModified(saved));
        ConfigScreenModel written = new ConfigScreenModel();
        panel.writeToConfig(written);
        assertEquals(new HashSet<>(Arrays.asList(new LogEntryConfig().setName("ROOT").setLevel("WARN"))),
                written.getLogConfigurations());

        // LOUD is not a log level, so writing fails.
        text.setText("ROOT=LOUD\n");
        assertThrows(IncorrectConfigurationException.class, () -> panel.writeToConfig(new ConfigScreenModel()));
    }

    @Test
    void proxyPanelRoundTripTypeChangeAndMissingField() throws Exception {
        ConfigScreenModel saved = new ConfigScreenModel();
        saved.setProxy(ProxyConfiguration.from(ProxyConfigurationType.CUSTOM_PROXY, "localhost", "3128", "joe", "secret"));
        ProxyPanel panel = new ProxyPanel();
        panel.readFromConfig(saved);
        assertFalse(panel.isModified(saved));
        ConfigScreenModel same = new ConfigScreenModel();
        // A write with nothing edited must give back an equal proxy and keep the custom type.
        panel.writeToConfig(same);
        assertEquals(saved.getProxy(), same.getProxy());
        assertEquals(ProxyConfigurationType.CUSTOM_PROXY, same.getProxy().type());

        // only the type changes: ProxyConfiguration.equals alone would not see it
        @SuppressWarnings("unchecked")
        JComboBox<ProxyConfigurationType> type = find(panel.$$$getRootComponent$$$(), JComboBox.class).get(0);
        // The system proxy type disables the fields but keeps their values, so only the type
        // differs from the saved proxy.
        type.setSelectedItem(ProxyConfigurationType.SYSTEM_PROXY);
        assertTrue(panel.isModified(saved));
        ConfigScreenModel written = new ConfigScreenModel();
        panel.writeToConfig(written);
        assertEquals(ProxyConfigurationType.SYSTEM_PROXY, written.getProxy().type());

        type.setSelectedItem(ProxyConfigurationType.CUSTOM_PROXY);
        // Back to custom with an empty password, which becomes null, so the four-value rule makes
        // the write throw.
        find(panel.$$$getRootComponent$$$(), JPasswordField.class).get(0).setText("");
        assertThrows(IncorrectConfigurationException.class, () -> panel.writeToConfig(new ConfigScreenModel()));
    }

    @Test
    void proxyPanelWithNoProxyInConfigIsNotModified() throws Exception {
        // A model with no proxy at all.
        ConfigScreenModel saved = new ConfigScreenModel();
        ProxyPanel panel = new ProxyPanel();
        panel.readFromConfig(saved);
        assertFalse(panel.isModified(saved));

        // The first JTextField in the walk is the host field, because setupUi adds it first;
        // JPasswordField is also a JTextField but comes later.
        find(panel.$$$getRootComponent$$$(), JTextField.class).get(0).setText("proxy.local");
        assertTrue(panel.isModified(saved));
    }
}
