package com.philips.tasy.agent.client.configscreen;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.philips.tasy.agent.client.adminservices.RequireService;
import com.philips.tasy.agent.client.core.server.Application;
import com.philips.tasy.agent.client.core.server.Applications;
import com.philips.tasy.agent.commons.App;
import com.philips.tasy.agent.commons.http.SimpleRequest;
import com.philips.tasy.agent.commons.http.SimpleResponse;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModulesPanel implements ConfigScreenView {
    protected static final String HTTP_URL_SEPARATOR = "/";
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigScreen.class);
    private static final String ACTION_COLUMN_NAME = "Action";
    private static final String EXCEPTION_ON_UPDATE = "Exception on update";
    private final ModulesProviderModel appTableModel;
    private final Supplier<ConfigScreenModel> modelSupplier;
    private final PanelLocker lockController;
    private PlaceholderTextField repositoryUrlTb;
    private JCheckBox autoUpdateCB;
    private JTable applicationsTable;
    private JButton refreshAppsBtn;
    private JPanel root;

    public ModulesPanel(Supplier<ConfigScreenModel> modelSupplier) {
        $$$setupUI$$$();
        this.modelSupplier = modelSupplier;
        applicationsTable.setFillsViewportHeight(true);
        appTableModel = new ModulesProviderModel();
        applicationsTable.setModel(appTableModel);
        Function<AppForConfig, String> render = a -> a.isInstalled() ? (a.hasUpdate() ? "Update" : "Uninstall") : "Install";
        applicationsTable.getColumn(ACTION_COLUMN_NAME).setCellRenderer(new ModulesProviderModel.ButtonRenderer<>(render));
        applicationsTable.getColumn(ACTION_COLUMN_NAME).setCellEditor(new ModulesProviderModel.ButtonEditor<>(render, this::installApp));
        repositoryUrlTb.addActionListener(a -> refreshApps());
        refreshAppsBtn.addActionListener(a -> refreshApps());
        lockController = new PanelLocker(root);
        repositoryUrlTb.setPlaceholder("http://agent-repository.sample.com/agent-server/");
    }

    private Future<AppForConfig> installApp(AppForConfig a) {
        InstallAppWorkers installAppWorkers = new InstallAppWorkers(a);
        installAppWorkers.execute();
        return installAppWorkers;
    }

    private void refreshApps() {
        new RefreshAppWorker().execute();
    }

    @Override
    public void readFromConfig(ConfigScreenModel config) {
        Optional<String> repositoryContextPath = Optional.ofNullable(config.getRepositoryContextPath());
        Optional<URI> repositoryURI = Optional.ofNullable(config.getRepositoryUrl())
                .map(URI::create)
                .map(uri -> repositoryContextPath.map(uri::resolve).orElse(uri));
        repositoryURI.map(URI::toString).ifPresent(repositoryUrlTb::setText);
        autoUpdateCB.setSelected(config.isEnableAutoUpdate());
    }

    @Override
    public void writeToConfig(ConfigScreenModel config) throws IncorrectConfigurationException {
        config.setRepositoryContextPath(getRepositoryContextPath());
        config.setRepositoryUrl(getRepositoryUrl());
        config.setEnableAutoUpdate(autoUpdateCB.isSelected());
    }

    private URI getRepositoryUri() {
        if (!repositoryUrlTb.getText().endsWith(HTTP_URL_SEPARATOR)) {
            repositoryUrlTb.setText(repositoryUrlTb.getText() + HTTP_URL_SEPARATOR);
        }
        return URI.create(repositoryUrlTb.getText());
    }

    private String getRepositoryUrl() {
        return getRepositoryUri().resolve(HTTP_URL_SEPARATOR).toString();
    }

    private String getRepositoryContextPath() {
        return getRepositoryUri().getPath();
    }

    @Override
    public boolean isModified(ConfigScreenModel config) {
        boolean urlIsSame = Objects.equals(getRepositoryUrl(), config.getRepositoryUrl());
        boolean repositoryIsSame = Objects.equals(getRepositoryContextPath(), config.getRepositoryContextPath());
        boolean autoUpdateIsSame = autoUpdateCB.isSelected() == config.isEnableAutoUpdate();
        return !(urlIsSame && repositoryIsSame && autoUpdateIsSame);
    }

    private class RefreshAppWorker extends SwingWorker<List<AppForConfig>, Object> {
        private final PanelLocker.Lock lock;
        private final String repositoryText;

        RefreshAppWorker() {
            // the field is read here, on the event thread; doInBackground only parses the text
            this.repositoryText = repositoryUrlTb.getText();
            this.lock = lockController.getLock();
        }

        private String getRemoteApps(URL urlToRead) {
            try {
                SimpleResponse response = new SimpleRequest(urlToRead.toString()).method("GET").go();
                return response.contentAsString();
            } catch (Exception e) {
                LOGGER.error(String.format("Couldn't retrieve modules from %s", urlToRead.toString()), e);
            }
            return "[]";
        }

        private List<AppForConfig> getAppForConfigs(List<App> remoteAppList, List<Application> installedApps) {
            List<AppForConfig> appForConfigs = remoteAppList.stream()
                    .collect(Collectors.groupingBy(App::getModuleName, Collectors.maxBy(Comparator.comparing(App::getVersion))))
                    .values().stream().filter(Optional::isPresent).map(Optional::get).map(a -> new AppForConfig().setRemoteApp(a))
                    .map(a -> installedApps.stream()
                            .filter(app -> a.getRemoteApp().getModuleName().equals(app.getName())).findAny()
                            .map(a::setLocalApp)
                            .orElse(a))
                    .collect(Collectors.toList());
            appForConfigs.addAll(installedApps.stream().filter(a -> appForConfigs.stream()
                    .noneMatch(afc -> afc.getRemoteApp().getModuleName().equals(a.getName())))
                    .map(a -> new AppForConfig().setLocalApp(a)).collect(Collectors.toList()));
            return appForConfigs;
        }

        @Override
        protected List<AppForConfig> doInBackground() throws Exception {
            List<AppForConfig> data = Collections.emptyList();
            try {
                URI repositoryUri = URI.create(repositoryText.endsWith(HTTP_URL_SEPARATOR)
                        ? repositoryText : repositoryText + HTTP_URL_SEPARATOR);
                String apps = getRemoteApps(new URL(repositoryUri.toURL(), "resources/module/_apps"));
                ObjectMapper objectMapper = new ObjectMapper();
                CollectionType collectionType = objectMapper.getTypeFactory().constructCollectionType(List.class, App.class);
                List<App> remoteAppList = objectMapper.readValue(apps, collectionType);
                List<Application> installedApps = Applications.getApplications();
                data = getAppForConfigs(remoteAppList, installedApps);
            } catch (RuntimeException e) {
                LOGGER.warn("Exception on refresh apps", e);
            }
            return data;
        }

        @Override
        protected void done() {
            try {
                appTableModel.setAppList(get());
            } catch (Exception ignore) {
                LOGGER.warn("Ignored exception", ignore);
            } finally {
                lock.release();
            }
        }
    }

    private class InstallAppWorkers extends SwingWorker<AppForConfig, Object> {
        private final PanelLocker.Lock lock;
        private final AppForConfig appToInstall;

        InstallAppWorkers(AppForConfig appToInstall) {
            this.lock = lockController.getLock();
            this.appToInstall = appToInstall;
            root.setEnabled(false);
        }

        @Override
        protected AppForConfig doInBackground() throws Exception {
            try {
                RequireService requireService = new RequireService(modelSupplier.get().map());
                if (appToInstall.hasUpdate()) {
                    requireService.uninstallPackage(appToInstall.getLocalApp().getModuleId());
                    requireService.installPackage(appToInstall.getRemoteApp().getModuleId());
                } else if (!appToInstall.isInstalled()) {
                    requireService.installPackage(appToInstall.getRemoteApp().getModuleId());
                } else {
                    ConfigScreenModel config = new ConfigScreenModel();
                    writeToConfig(config);
                    new RequireService(config.map()).uninstallPackage(appToInstall.getLocalApp().getModuleId());
                }
            } catch (Exception e) {
                LOGGER.warn(EXCEPTION_ON_UPDATE, e);
            }
            // short pause before the module list is reloaded
            Thread.sleep(1000);
            SwingUtilities.invokeLater(ModulesPanel.this::refreshApps);
            return appToInstall;
        }

        @Override
        protected void done() {
            root.setEnabled(true);
            lock.release();
        }
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        root = new JPanel();
        root.setLayout(new BorderLayout(0, 0));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(4, 4, new Insets(8, 8, 8, 8), -1, -1));
        panel1.setEnabled(true);
        root.add(panel1, BorderLayout.CENTER);
        final JLabel label1 = new JLabel();
        label1.setText("Agent repository:");
        panel1.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer1 = new Spacer();
        panel1.add(spacer1, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        repositoryUrlTb = new PlaceholderTextField();
        panel1.add(repositoryUrlTb, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        autoUpdateCB = new JCheckBox();
        autoUpdateCB.setText("Auto Update");
        panel1.add(autoUpdateCB, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JLabel label2 = new JLabel();
        label2.setText("Modules:");
        panel1.add(label2, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JScrollPane scrollPane1 = new JScrollPane();
        panel1.add(scrollPane1, new GridConstraints(2, 1, 2, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        applicationsTable = new JTable();
        scrollPane1.setViewportView(applicationsTable);
        refreshAppsBtn = new JButton();
        refreshAppsBtn.setIcon(new ImageIcon(getClass().getResource("/com/philips/tasy/agent/client/configscreen/refresh.png")));
        refreshAppsBtn.setText("");
        panel1.add(refreshAppsBtn, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        label1.setLabelFor(repositoryUrlTb);
        label2.setLabelFor(scrollPane1);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return root;
    }
}
