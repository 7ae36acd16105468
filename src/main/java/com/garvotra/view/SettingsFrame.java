/*
 * Builds a tabbed settings window in which each editable control is bound, through a SettingField,
 * to one key of Settings.getProperties(). FormPanel lays out the rows and registers every keyed
 * control in the shared fields list, which is the only thing loadSettings and saveSettings walk.
 * saveSettings validates every field before storing any, then calls the setter-backed settings,
 * saves, reloads and reads the fields back. The loaded* snapshots taken at load time decide
 * whether the memory, SOAP port and install directory setters run. The Anonymous Proxy tab and its
 * controls exist only when Settings.getEdition() is not 0.
 */
package com.garvotra.view;

import com.garvotra.Settings;
import com.garvotra.common.help.HelpButton;
import com.garvotra.util.AnonymousProxyUtils;
import com.garvotra.util.General;
import com.garvotra.util.Media;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Logger;

/**
 * The settings editor opened from Options > Settings. Each field edits one key of the settings
 * file. The fields are read from the settings each time the window is shown; "Save" writes them
 * back, applies the settings that have setters (install directory, memory, SOAP port, character
 * set, look and feel) and saves the file.
 */
public class SettingsFrame extends JFrame {

    /* Logger */
    public static Logger log = Logger.getLogger(SettingsFrame.class);

    /** Every editable field, with the settings key it edits. */
    private List fields = new ArrayList();

    /**
     * These controls are also kept as fields because loadSettings and saveSettings read them
     * directly; they are assigned while the panels are generated, so neither method may run before
     * the constructor has built the tabs.
     */
    private JTextField txtInstallDirectory = null;
    private JTextField txtMaximumMemoryAllocation = null;
    private JTextField txtSOAPPort = null;
    private JComboBox cmbDefaultCharacterSet = null;
    private JComboBox cmbLookAndFeel = null;
    private JCheckBox jcbViewTutorials = null;
    /**
     * Stays null when the Anonymous Proxy tab is not built; only that tab's button listeners use
     * it.
     */
    private JLabel lblRunningProxies = null;

    /** Values as last loaded, to see which setters have to run. */
    private String loadedInstallDirectory = null;
    /**
     * Compared with the current text in saveSettings, so a setter runs only for a value the user
     * changed.
     */
    private String loadedMaximumMemoryAllocation = null;
    private String loadedSOAPPort = null;

    public SettingsFrame() {
        super("Settings");
        setIconImage(Media.iconApplicationLogo.getImage());
        getContentPane().setLayout(new BorderLayout());

        JTabbedPane tpMain = new JTabbedPane();
        // Each form is wrapped in a scroll pane, so a tab taller than the 640x560 window can still
        // be reached.
        tpMain.addTab("General", Media.iconGeneralSettings, new JScrollPane(generateGeneralPanel()));
        tpMain.addTab("Servers", Media.iconServerRelatedSettings, new JScrollPane(generateServersPanel()));
        tpMain.addTab("External Proxy", Media.iconExternalProxySettings, new JScrollPane(generateExternalProxyPanel()));
        // Anonymization is not part of the Basic edition.
        if (Settings.getEdition() != 0) {
            tpMain.addTab("Anonymous Proxy", Media.iconAnonymousProxySettings, new JScrollPane(generateAnonymousProxyPanel()));
        }
        getContentPane().add(tpMain, BorderLayout.CENTER);

        JButton btnSave = new JButton("Save");
        btnSave.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The window hides only when saving succeeded; after an invalid value it stays
                // open with the user's input intact.
                if (saveSettings()) {
                    setVisible(false);
                }
            }
        });
        JButton btnCancel = new JButton("Cancel");
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Nothing is stored here; the unsaved edits are overwritten by loadSettings the
                // next time the window is shown.
                setVisible(false);
            }
        });
        JPanel pnlButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pnlButtons.add(btnSave);
        pnlButtons.add(btnCancel);
        getContentPane().add(pnlButtons, BorderLayout.SOUTH);

        // Esc closes the window without saving.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
        // The action key must match the one put into the input map above, or Esc does nothing.
        getRootPane().getActionMap().put("close", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });

        // The fields show the current settings whenever the window is opened.
        addComponentListener(new ComponentAdapter() {
            public void componentShown(ComponentEvent e) {
                loadSettings();
            }
        });

        setSize(new Dimension(640, 560));
        setLocationRelativeTo(null);
        // Runs after every panel has registered its fields; componentShown loads them again on
        // first display, which is harmless because loading only copies values into the controls.
        loadSettings();
    }

    // ===================================== Panels ===================================================================

    private JPanel generateGeneralPanel() {
        // The string is handed to the HelpButton placed at the top of the tab.
        FormPanel form = new FormPanel("settings_general");

        txtInstallDirectory = form.addText("Installation directory:", "InstallDirectory");
        // The true flag makes the field numeric, so saveSettings rejects anything but a whole
        // number or a blank.
        txtMaximumMemoryAllocation = form.addText("Maximum memory allocation (MB):", "MaximumMemoryAllocation", true);
        form.addText("Maximum concurrent scraping sessions:", "MaxConcurrentScrapingSessions", true);

        // Editable, so a character set that is not in the list can be typed in.
        cmbDefaultCharacterSet = new JComboBox(General.getDefaultCharacterSets());
        cmbDefaultCharacterSet.setEditable(true);
        form.addField("Default character set:", "DefaultCharacterSet", cmbDefaultCharacterSet, false);

        // Held only locally; the font is read and written solely through its SettingField.
        JComboBox cmbFont = new JComboBox(Settings.getAllAvailableFontNames());
        form.addField("Font:", "DefaultFont", cmbFont, false);

        cmbLookAndFeel = new JComboBox(new String[] { Settings.LOOK_AND_FEEL_NATIVE, Settings.LOOK_AND_FEEL_SILVER });
        form.addField("Look and feel (after a restart):", "LookAndFeel", cmbLookAndFeel, false);

        form.addText("Data extractor timeout (seconds):", "DataExtractorTimeout", true);
        form.addText("Connection timeout (seconds):", "ConnectionTimeout", true);
        form.addText("Auto-completion delay (milliseconds):", "AutoCompleteDelay", true);
        form.addText("Maximum scraping session log file size (MB):", "MaxScrapingSessionLogFileSize", true);
        form.addText("Nickname:", "Nickname");

        form.addCheckBox("Check for updates on startup", "CheckForUpdatesOnStartup", true);
        form.addCheckBox("Allow upgrading to unstable versions", "DownloadUnstableUpdates", false);
        form.addCheckBox("Tidy HTML", "TidyHTML", false);
        form.addCheckBox("Write scraping session log files", "OutputLogFiles", false);
        form.addCheckBox("Save large fields (last request and response) in the database", "SaveLargeFields", false);
        form.addCheckBox("Imported scripts overwrite scripts of the same name", "ForceOverwriteScripts", false);
        form.addCheckBox("Display the breakpoint window outside of the workbench", "DisplayBreakpointWindowOutsideOfWorkbench", false);
        form.addCheckBox("Allow multiple simultaneous instances", "AllowMultipleSimultaneousInstances", false);
        form.addCheckBox("Allow navigation actions (experimental)", "AllowNavigationActions", false);
        form.addCheckBox("Allow unstable Windows features", "AllowUnstableWindowsFeatures", false);
        // Stored like every other check box, and saveSettings also calls the matching tutorials
        // method for it.
        jcbViewTutorials = form.addCheckBox("Show the tutorials when the workbench starts", "Messages.DoesUserWantToViewTutorials", false);

        return form.finish();
    }

    private JPanel generateServersPanel() {
        FormPanel form = new FormPanel("settings_servers");

        form.addHeader("Proxy server");
        form.addText("Proxy server port:", "ProxyPort", true);
        form.addCheckBox("Filter out HTTP transactions for images, style sheets and the like", "FilterHTTPTransactions", false);
        form.addCheckBox("Don't record binary files", "DontLogBinaryFiles", false);

        form.addHeader("Scraping server");
        form.addText("Server port:", "ServerPort", true);
        // Kept so saveSettings can call Settings.setSOAPPort when the port changes.
        txtSOAPPort = form.addText("SOAP port:", "SOAPPort", true);
        form.addText("Web server shutdown port:", "WebServerShutdownPort", true);
        form.addText("IP addresses allowed to connect (comma-separated):", "IPAddressesToAllow");

        form.addHeader("Mail server (for sending mail from scripts)");
        form.addText("Host:", "MailServerHost");
        form.addText("Port:", "MailServerPort", true);
        form.addText("Username:", "MailServerUsername");
        // JPasswordField is a JTextComponent, so SettingField loads and stores it exactly like a
        // text field.
        form.addPassword("Password:", "MailServerPassword");
        form.addCheckBox("Use TLS", "MailServerUsesTLS", false);

        return form.finish();
    }

    private JPanel generateExternalProxyPanel() {
        FormPanel form = new FormPanel("settings_external_proxy");

        form.addHeader("Proxy used for new scraping sessions and proxy sessions");
        form.addText("Host:", "ExternalProxyHost");
        form.addText("Port:", "ExternalProxyPort", true);
        form.addText("Username:", "ExternalProxyUsername");
        form.addPassword("Password:", "ExternalProxyPassword");

        form.addHeader("NTLM authentication");
        form.addText("Host:", "ExternalNTProxyHost");
        form.addText("Domain:", "ExternalNTProxyDomain");
        form.addText("Username:", "ExternalNTProxyUsername");
        form.addPassword("Password:", "ExternalNTProxyPassword");

        form.addCheckBox("Use these settings for all scraping sessions", "UseGlobalExternalProxyForAllScrapingSessions", false);

        return form.finish();
    }

    private JPanel generateAnonymousProxyPanel() {
        FormPanel form = new FormPanel("settings_anonymous_proxy");

        form.addPassword("Password:", "AnonymousProxyPassword");
        form.addText("Allowed IP addresses:", "AnonymousProxyAllowedIPs");
        form.addText("Maximum running proxies:", "AnonymousProxyMaxRunning", true);
        form.addText("Anonymization URL prefix:", "AnonymizationURLPrepend");

        lblRunningProxies = new JLabel("?");
        JButton btnRefresh = new JButton("Get number", Media.iconRefreshSmall);
        btnRefresh.setToolTipText("Ask how many anonymous proxies are running now");
        btnRefresh.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The label shows "..." while the request is made; the label itself is passed to
                // AnonymousProxyUtils.
                lblRunningProxies.setText("...");
                AnonymousProxyUtils.getNumberOfRunnigProxies(lblRunningProxies);
            }
        });
        JButton btnTerminate = new JButton("Terminate running proxies", Media.iconDelete);
        btnTerminate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Termination happens only after the user answers Yes.
                if (JOptionPane.showConfirmDialog(SettingsFrame.this, "Terminate all running anonymous proxies?", "Terminate Proxies", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    AnonymousProxyUtils.terminateRunningProxies(lblRunningProxies);
                }
            }
        });
        JPanel pnlProxies = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        pnlProxies.add(lblRunningProxies);
        pnlProxies.add(btnRefresh);
        pnlProxies.add(btnTerminate);
        // A null key keeps this row out of the fields list, so it is neither loaded nor saved.
        form.addField("Running proxies:", null, pnlProxies, true);

        return form.finish();
    }

    // ===================================== Load and save ============================================================

    /**
     * Fills every field from the settings.
     */
    private void loadSettings() {
        for (Iterator iter = fields.iterator(); iter.hasNext();) {
            ((SettingField) iter.next()).load();
        }
        // Snapshots are taken after the fields are filled, so they hold the values as stored in
        // the settings.
        loadedInstallDirectory = txtInstallDirectory.getText();
        loadedMaximumMemoryAllocation = txtMaximumMemoryAllocation.getText();
        loadedSOAPPort = txtSOAPPort.getText();
    }

    /**
     * Writes the fields to the settings and saves them.
     *
     * @return false if a field holds a value that is not allowed (nothing is saved then).
     */
    private boolean saveSettings() {
        // The first pass only validates, in the order the fields were added; e.g. "12a" in "Proxy
        // server port:" fails General.isInt, the dialog names that label and the method returns
        // before any key is written.
        for (Iterator iter = fields.iterator(); iter.hasNext();) {
            SettingField field = (SettingField) iter.next();
            if (!field.isValid()) {
                JOptionPane.showMessageDialog(this, "Please enter a whole number for \"" + field.label + "\"", "Invalid Value", JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }

        for (Iterator iter = fields.iterator(); iter.hasNext();) {
            SettingField field = (SettingField) iter.next();
            // A blank installation directory keeps the stored one.
            if (field.component != txtInstallDirectory || field.getValue().length() > 0) {
                // Every other field is written, blank or not; store itself decides whether a blank
                // is kept out of the file.
                field.store();
            }
        }

        // Settings that are applied through their own setters as well.
        Settings.setDefaultCharacterSet((String) cmbDefaultCharacterSet.getSelectedItem());
        // The same value was already stored through its field; the setter applies it as well.
        Settings.setLookAndFeel((String) cmbLookAndFeel.getSelectedItem());
        if (jcbViewTutorials.isSelected()) {
            Settings.userWantsToViewTutorials();
        } else {
            Settings.userDoesNotWantToViewTutorials();
        }
        // Runs only when the text differs from the loaded snapshot and is an integer: loaded
        // "512", typed "1024" calls setMaximumMemoryAllocation(1024); a blank or unchanged field
        // skips it.
        if (!txtMaximumMemoryAllocation.getText().equals(loadedMaximumMemoryAllocation) && General.isInt(txtMaximumMemoryAllocation.getText())) {
            Settings.setMaximumMemoryAllocation(Integer.parseInt(txtMaximumMemoryAllocation.getText()));
        }
        if (!txtSOAPPort.getText().equals(loadedSOAPPort) && General.isInt(txtSOAPPort.getText())) {
            Settings.setSOAPPort(Integer.parseInt(txtSOAPPort.getText()));
        }

        // The file is written before the install directory step, so that step starts from the
        // saved values.
        Settings.save();

        // Saves again and regenerates the start scripts for the new directory.
        if (!txtInstallDirectory.getText().equals(loadedInstallDirectory) && txtInstallDirectory.getText().trim().length() > 0) {
            // The untrimmed text is compared with the snapshot, but the trimmed text is what is
            // passed on.
            Settings.setInstallDirectory(txtInstallDirectory.getText().trim());
        }

        // Clears the cached values, so the new ones take effect.
        Settings.reload();

        // Re-reading the fields also refreshes the snapshots, so the next save compares with the
        // values just saved.
        loadSettings();
        return true;
    }

    // ===================================== Form helpers =============================================================

    /**
     * One form field bound to one settings key.
     */
    private class SettingField {
        /**
         * Shown in the invalid-value dialog.
         */
        String label;
        String key;
        Component component;
        boolean numeric;
        /**
         * Used only for check boxes; addField always passes false, and combo boxes and text fields
         * ignore it.
         */
        boolean defaultValue;

        SettingField(String label, String key, Component component, boolean numeric, boolean defaultValue) {
            this.label = label;
            this.key = key;
            this.component = component;
            this.numeric = numeric;
            this.defaultValue = defaultValue;
        }

        void load() {
            // Null when the key is absent from the settings file.
            String value = Settings.getProperties().getProperty(key);
            if (component instanceof JCheckBox) {
                ((JCheckBox) component).setSelected(value == null || value.length() == 0 ? defaultValue : "true".equals(value));
            } else if (component instanceof JComboBox) {
                // A missing key leaves the combo box's current selection unchanged.
                if (value != null) {
                    ((JComboBox) component).setSelectedItem(value);
                    // A stored value the list lacks (e.g. the logical font "Dialog") is added, so
                    // that saving keeps it instead of the first item.
                    if (!value.equals(((JComboBox) component).getSelectedItem())) {
                        ((JComboBox) component).addItem(value);
                        ((JComboBox) component).setSelectedItem(value);
                    }
                }
            } else if (component instanceof JTextComponent) {
                ((JTextComponent) component).setText(General.nullToEmptyString(value));
            }
        }

        /**
         * Check boxes give "true" or "false", combo boxes the selected item's text or "" when
         * nothing is selected, and text components their trimmed text.
         */
        String getValue() {
            if (component instanceof JCheckBox) {
                return String.valueOf(((JCheckBox) component).isSelected());
            } else if (component instanceof JComboBox) {
                Object selected = ((JComboBox) component).getSelectedItem();
                return selected == null ? "" : selected.toString();
            }
            // Any registered component that is neither a check box nor a combo box is a text or
            // password field, so this cast holds for every entry in fields.
            return ((JTextComponent) component).getText().trim();
        }

        boolean isValid() {
            // Non-numeric fields always pass; numeric ones pass when blank, so "" is accepted
            // while "8o80" is not.
            return !numeric || getValue().length() == 0 || General.isInt(getValue());
        }

        void store() {
            // A key already in the file is overwritten even with "", so clearing a field that was
            // "localhost" stores an empty value rather than keeping the old one.
            String value = getValue();
            // A key that is not in the file and is left blank stays out of it.
            if (value.length() == 0 && Settings.getProperties().getProperty(key) == null) {
                return;
            }
            Settings.getProperties().setProperty(key, value);
        }
    }

    /**
     * A panel of labelled rows with a help button at the top.
     */
    private class FormPanel {
        /**
         * One two-column GridBagLayout per tab: labels in column 0, controls in column 1,
         * full-width rows across both.
         */
        JPanel panel = new JPanel(new GridBagLayout());
        /**
         * The grid row the next component goes into; every add method increments it after placing
         * its row.
         */
        int row = 0;

        FormPanel(String helpContext) {
            panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            // The help button takes row 0, in column 1 and anchored to the right edge, above the
            // first field.
            GridBagConstraints c = constraints(1, 1);
            c.anchor = GridBagConstraints.EAST;
            panel.add(new HelpButton(helpContext), c);
            row++;
        }

        /**
         * Reads the current row, so it must be called before row is incremented for that row.
         */
        GridBagConstraints constraints(int x, int width) {
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = x;
            c.gridy = row;
            c.gridwidth = width;
            c.anchor = GridBagConstraints.WEST;
            c.insets = new Insets(3, 3, 3, 3);
            return c;
        }

        void addHeader(String text) {
            JLabel lblHeader = new JLabel(text);
            lblHeader.setFont(lblHeader.getFont().deriveFont(java.awt.Font.BOLD));
            GridBagConstraints c = constraints(0, 2);
            // A larger top inset than the usual 3 pixels separates each section from the rows
            // above it.
            c.insets = new Insets(10, 3, 3, 3);
            panel.add(lblHeader, c);
            row++;
        }

        void addField(String label, String key, Component component, boolean numeric) {
            // The label goes in column 0 and the control in column 1, where it stretches
            // horizontally to take any spare width.
            panel.add(new JLabel(label), constraints(0, 1));
            GridBagConstraints c = constraints(1, 1);
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1.0;
            panel.add(component, c);
            row++;
            // Only rows with a key are registered in the outer frame's fields list.
            if (key != null) {
                fields.add(new SettingField(label, key, component, numeric, false));
            }
        }

        JTextField addText(String label, String key) {
            return addText(label, key, false);
        }

        JTextField addText(String label, String key, boolean numeric) {
            JTextField txtField = new JTextField(20);
            // Gives the text field the basic editing popup from ViewUtil.
            ViewUtil.addBasicEditingPopupToComponent(txtField);
            addField(label, key, txtField, numeric);
            return txtField;
        }

        void addPassword(String label, String key) {
            addField(label, key, new JPasswordField(20), false);
        }

        JCheckBox addCheckBox(String label, String key, boolean defaultValue) {
            JCheckBox jcbField = new JCheckBox(label);
            // A check box carries its own label and spans both columns, so no separate JLabel is
            // added.
            panel.add(jcbField, constraints(0, 2));
            row++;
            // Check boxes are never numeric, so their label is never shown in the invalid-value
            // dialog.
            fields.add(new SettingField(label, key, jcbField, false, defaultValue));
            return jcbField;
        }

        /**
         * Pushes the rows to the top of the panel.
         */
        JPanel finish() {
            // An empty label with weighty 1.0 takes all the spare height, keeping the rows packed
            // at the top instead of spread down the panel.
            GridBagConstraints c = constraints(0, 2);
            c.weighty = 1.0;
            panel.add(new JLabel(), c);
            return panel;
        }
    }
}
