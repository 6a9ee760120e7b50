package plg;

import com.intellij.ide.browsers.BrowserFamily;
import com.intellij.ide.browsers.WebBrowser;
import com.intellij.ide.browsers.WebBrowserManager;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageDialogBuilder;
import com.intellij.openapi.ui.Messages;
import com.intellij.ui.ColorChooserService;
import com.intellij.ui.JBColor;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.ui.UIUtil;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;

import plg.tools.slToolBox;
import plg.ui.SketchlinkColors;

public class SLConfigForm {
    private boolean color_edited; //to find out whether colors are modified
    private JTabbedPane tabbedPane1;
    private JTextField serverURLtextfield; //Server URL
    private JTextField clientNameTextField;
    private JPanel rootComponent;
    private JButton buttonCheckURL;
    private JLabel labelGroupName;
    private JLabel labelServerURL;
    private JCheckBox connectOnStartupCheckBox;
    private JCheckBox currentlyConnectedCheckBox;
    private JComboBox<WebBrowser> comboBox_defaultBrowser;
    private JButton buttonTestBrowser;
    private JCheckBox allowLocalNavigationFromCheckBox;
    private JLabel color_preview03; // Preview color for linked diagram element stroke
    private JLabel color_preview01; // Preview color for highlighted diagram element stroke
    private JLabel color_preview02; // Preview color for highlighted diagram element fill color
    private JLabel color_preview04; // Preview color for linked diagram element fill
    private JLabel color_preview05;
    private JLabel color_preview06;
    private JLabel color_preview07;
    private JLabel color_preview08;
    private JLabel color_preview09;
    private JLabel color_preview10;
    private JLabel color_preview11;
    private JLabel color_preview12;
    private JCheckBox enableLoggingCheckbox;
    private JCheckBox keepSketchlinkDoctagsFromCheckBox;
    private JCheckBox protectSketchlinkDoctagsFromCheckBox;
    private JCheckBox SketchlinkTagShortFoldingName;
    private JComboBox foldingStyleComboBox;
    private JCheckBox showFindLinkAtTop;
    private JButton saveAsDefaultButton;
    private JButton loadDefaultButton;

    @SuppressWarnings("serial")
    public SLConfigForm(@NotNull Project project) {
        color_edited = false; //No color changes made so far
        $$$setupUI$$$();

        buttonTestBrowser.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (comboBox_defaultBrowser.getSelectedItem() instanceof WebBrowser) {
                    slToolBox.OpenBrowserTab("http://www.research-group.example", (WebBrowser) comboBox_defaultBrowser.getSelectedItem());
                }
            }
        });
        buttonCheckURL.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(@NotNull ActionEvent e) {
                AnAction action = ActionManager.getInstance().getAction("Sketchlink.ConnectToWebSocket");
                if (action == null) {
                    JOptionPane.showMessageDialog(rootComponent, "Error: Could not find connect Action");
                    return;
                }
                ActionManager.getInstance().tryToExecute(
                        action,
                        new MouseEvent(
                                rootComponent, e.getID(), e.getWhen(), e.getModifiers(), 0, 0, 1, false),
                        rootComponent, null, true);
            }
        });

        // create MouseListener for color preview fields
        MouseAdapter colorPickOnClick = showColorPickOnClick();
        //set MouseListener to all previews
        color_preview01.setBorder(BorderFactory.createLineBorder(JBColor.BLACK));
        color_preview01.addMouseListener(colorPickOnClick);
        color_preview02.setBorder(BorderFactory.createLineBorder(JBColor.BLACK));
        color_preview02.addMouseListener(colorPickOnClick);
        color_preview03.setBorder(BorderFactory.createLineBorder(JBColor.BLACK));
        color_preview03.addMouseListener(colorPickOnClick);
        color_preview04.setBorder(BorderFactory.createLineBorder(JBColor.BLACK));
        color_preview04.addMouseListener(colorPickOnClick);
        color_preview05.setBorder(BorderFactory.createLineBorder(JBColor.BLACK));
        color_preview05.addMouseListener(colorPickOnClick);
        color_preview06.setBorder(BorderFactory.createLineBorder(JBColor.BLACK));
        color_preview06.addMouseListener(colorPickOnClick);
        color_preview07.setBorder(BorderFactory.createLineBorder(JBColor.BLACK));
        color_preview07.addMouseListener(colorPickOnClick);
        color_preview08.setBorder(BorderFactory.createLineBorder(JBColor.BLACK));
        color_preview08.addMouseListener(colorPickOnClick);
        color_preview09.setBorder(BorderFactory.createLineBorder(JBColor.BLACK));
        color_preview09.addMouseListener(colorPickOnClick);
        color_preview10.setBorder(BorderFactory.createLineBorder(JBColor.BLACK));
        color_preview10.addMouseListener(colorPickOnClick);
        color_preview11.setBorder(BorderFactory.createLineBorder(JBColor.BLACK));
        color_preview11.addMouseListener(colorPickOnClick);
        color_preview12.setBorder(BorderFactory.createLineBorder(JBColor.BLACK));
        color_preview12.addMouseListener(colorPickOnClick);

        saveAsDefaultButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                slProjectComp projectService = slProjectComp.getInstance(project);
                projectService.saveAsDefaultSettings();
            }
        });

        loadDefaultButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                slProjectComp projectService = slProjectComp.getInstance(project);
                projectService.loadDefaultSettings();
            }
        });

    }

    /**
     * Show an error dialog with an option to correct the server url
     *
     * @param message Error detail text to display in the message
     */
    public static void showInvalidServerMessage(@NotNull String message, @NotNull Project project) {
        slProjectComp.getInstance(project).setConnectedToServer(false);
        UIUtil.invokeLaterIfNeeded(new Runnable() {
            @Override
            public void run() {
                MessageDialogBuilder.YesNo builder = MessageDialogBuilder.yesNo(slApplicationState.RESOURCE_BUNDLE.getString("invalid.server.url"), MessageFormat.format(slApplicationState.RESOURCE_BUNDLE.getString("the.url.to.the.server.is.invalid.do.you.want.to.change.it.now.n.nerror.01"), message));
                int result = builder.show();
                if (result == Messages.YES) {
                    ShowSettingsUtil.getInstance().showSettingsDialog(
                            project,
                            slProjectComp.getInstance(project));
                }
            }
        });
    }

    //Returns a "ColorPreviewMouseListener" for the color preview fields
    private MouseAdapter showColorPickOnClick() {
        return new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                Color color = ColorChooserService.getInstance().showDialog(rootComponent, slApplicationState.RESOURCE_BUNDLE.getString("choose.color"), e.getComponent().getBackground(), true, new ArrayList<>(1), true);
                if (color != null) {
                    e.getComponent().setBackground(color);
                    color_edited = true;
                }
            }
        };
    }

    public JComponent getRootComponent() {
        return rootComponent;
    }

    /**
     * Set data from the project settings into the settings dialog
     *
     * @param data already persisted settings
     */
    public void setData(@NotNull slCurrentProjectSettings data) {
        color_edited = false;// data is new -> no proposed color changes
        serverURLtextfield.setText(data.getServerURL());
        clientNameTextField.setText(data.getClientName());
        color_preview01.setBackground(data.getColor(SketchlinkColors.PREVIEW_HIGHLIGHTED_STROKE));
        color_preview02.setBackground(data.getColor(SketchlinkColors.PREVIEW_HIGHLIGHTED_FILL));
        color_preview03.setBackground(data.getColor(SketchlinkColors.PREVIEW_LINKED_STROKE));
        color_preview04.setBackground(data.getColor(SketchlinkColors.PREVIEW_LINKED_FILL));
        color_preview05.setBackground(data.getColor(SketchlinkColors.PREVIEW_NORMAL_STROKE));
        color_preview06.setBackground(data.getColor(SketchlinkColors.PREVIEW_NORMAL_FILL));
        color_preview07.setBackground(data.getColor(SketchlinkColors.OVERLAY_TARGET));
        color_preview08.setBackground(data.getColor(SketchlinkColors.OVERLAY_TARGET_STROKE));
        color_preview09.setBackground(data.getColor((SketchlinkColors.PREVIEW_CODE_LINKED_BACKGROUND)));
        color_preview10.setBackground(data.getColor(SketchlinkColors.PREVIEW_CODE_LINKED_STROKE));
        color_preview11.setBackground(data.getColor(SketchlinkColors.PREVIEW_CODE_AVAILABLE_BACKGROUND));
        color_preview12.setBackground(data.getColor(SketchlinkColors.PREVIEW_CODE_AVAILABLE_STROKE));
        enableLoggingCheckbox.setSelected(data.isServerLoggingEnabled());
        keepSketchlinkDoctagsFromCheckBox.setSelected(data.isSketchAnchorAlwaysFolded());
        protectSketchlinkDoctagsFromCheckBox.setSelected(data.isSketchAnchorsProtected());
        SketchlinkTagShortFoldingName.setSelected(data.isSketchAnchorsInMethodsUseFoldingStyle());
        connectOnStartupCheckBox.setSelected(data.isConnectOnStartup());
        currentlyConnectedCheckBox.setSelected(data.isConnected());
        allowLocalNavigationFromCheckBox.setSelected(data.isAllowRemoteNavigation());

        // Set an item for the ComboBox by the DefaultBrowserID-Setting of the project-settings
        WebBrowser locallySetBrowser = null;
        String tempBrowserID = data.getBrowserID();

        comboBox_defaultBrowser.removeAllItems();
        if (tempBrowserID != null) {
            locallySetBrowser = WebBrowserManager.getInstance().findBrowserById(tempBrowserID);
            if (locallySetBrowser != null) {
                comboBox_defaultBrowser.addItem(locallySetBrowser);
            }
        }

        //Add all existing browsers to ComboBox
        for (WebBrowser browser : WebBrowserManager.getInstance().getActiveBrowsers()) {
            if (browser == locallySetBrowser) continue;
            if (browser.getFamily().equals(BrowserFamily.EXPLORER)) {
                continue;
            }
            comboBox_defaultBrowser.addItem(browser);
        }


        setConnected(data.isConnected());

        foldingStyleComboBox.setSelectedIndex(data.getFoldingStyle());
        showFindLinkAtTop.setSelected(data.isShowFindForNavigationAtTop());
    }

    /**
     * Read new data from the dialog and write it to the project settings
     *
     * @param data new data
     */
    public void getData(@NotNull slCurrentProjectSettings data) {
        data.setServerURL(withoutScheme(serverURLtextfield.getText()));
        data.setClientName(clientNameTextField.getText());
        data.setColor(SketchlinkColors.PREVIEW_HIGHLIGHTED_STROKE, color_preview01.getBackground());
        data.setColor(SketchlinkColors.PREVIEW_HIGHLIGHTED_FILL, color_preview02.getBackground());
        data.setColor(SketchlinkColors.PREVIEW_LINKED_STROKE, color_preview03.getBackground());
        data.setColor(SketchlinkColors.PREVIEW_LINKED_FILL, color_preview04.getBackground());
        data.setColor(SketchlinkColors.PREVIEW_NORMAL_STROKE, color_preview05.getBackground());
        data.setColor(SketchlinkColors.PREVIEW_NORMAL_FILL, color_preview06.getBackground());
        data.setColor(SketchlinkColors.OVERLAY_TARGET, color_preview07.getBackground());
        data.setColor(SketchlinkColors.OVERLAY_TARGET_STROKE, color_preview08.getBackground());
        data.setColor(SketchlinkColors.PREVIEW_CODE_LINKED_BACKGROUND, color_preview09.getBackground());
        data.setColor(SketchlinkColors.PREVIEW_CODE_LINKED_STROKE, color_preview10.getBackground());
        data.setColor(SketchlinkColors.PREVIEW_CODE_AVAILABLE_BACKGROUND, color_preview11.getBackground());
        data.setColor(SketchlinkColors.PREVIEW_CODE_AVAILABLE_STROKE, color_preview12.getBackground());
        data.setServerLoggingEnabled(enableLoggingCheckbox.isSelected());
        data.setSketchAnchorAlwaysFolded(keepSketchlinkDoctagsFromCheckBox.isSelected());
        data.setSketchAnchorsProtected(protectSketchlinkDoctagsFromCheckBox.isSelected());
        data.setSketchAnchorsInMethodsUseFoldingStyle(SketchlinkTagShortFoldingName.isSelected());
        data.setShowFindForNavigationAtTop(showFindLinkAtTop.isSelected());
        data.setConnectOnStartup(connectOnStartupCheckBox.isSelected());
        data.setAllowRemoteNavigation(allowLocalNavigationFromCheckBox.isSelected());

        // Now refresh the BrowserID with the value of the comboBox selected item and save it to the settings:

        data.setBrowserID(
                ((WebBrowser) comboBox_defaultBrowser.getSelectedItem()).getId().toString()
        );

        data.setFoldingStyle(foldingStyleComboBox.getSelectedIndex());
        //unmark color change
        color_edited = false;
    }

    public boolean isModified(@NotNull slCurrentProjectSettings data) {
        if (!withoutScheme(serverURLtextfield.getText()).equals(data.getServerURL())) {
            return true;
        }
        if (clientNameTextField.getText() != null ? !clientNameTextField.getText().equals(data.getClientName()) : data.getClientName() != null) {
            return true;
        }
        if (foldingStyleComboBox.getSelectedIndex()!= data.getFoldingStyle()) {
            return true;
        }
        if (comboBox_defaultBrowser.getSelectedItem()!= data.getBrowser()){
            return true;
        }
        if (connectOnStartupCheckBox.isSelected() != data.isConnectOnStartup()) {
            return true;
        }
        if (allowLocalNavigationFromCheckBox.isSelected() != data.isAllowRemoteNavigation()) {
            return true;
        }
        // Color Preview Values
        if (color_edited) {// if the "edited" flag is set, a color has been changed
            return true;
        }
        if (enableLoggingCheckbox.isSelected() != data.isServerLoggingEnabled()) {
            return true;
        }
        if (protectSketchlinkDoctagsFromCheckBox.isSelected() != data.isSketchAnchorsProtected()) {
            return true;
        }
        if (keepSketchlinkDoctagsFromCheckBox.isSelected() != data.isSketchAnchorAlwaysFolded()) {
            return true;
        }
        if (SketchlinkTagShortFoldingName.isSelected() != data.isSketchAnchorsInMethodsUseFoldingStyle()) {
            return true;
        }
        if (data.isShowFindForNavigationAtTop() != showFindLinkAtTop.isSelected()) {
            return true;
        }
        return false;
    }

    // the server URL is stored without its scheme prefix
    @NotNull
    private static String withoutScheme(@NotNull String url) {
        int index = url.indexOf("://");
        return index >= 0 ? url.substring(index + 3) : url;
    }

    public void setConnected(boolean connectedToServer) {
        serverURLtextfield.setEditable(!connectedToServer);
        serverURLtextfield.setEnabled(!connectedToServer);
        currentlyConnectedCheckBox.setSelected(connectedToServer);
        clientNameTextField.setEditable(!connectedToServer);
        clientNameTextField.setEnabled(!connectedToServer);
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        rootComponent = new JPanel();
        rootComponent.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        tabbedPane1 = new JTabbedPane();
        rootComponent.add(tabbedPane1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(200, 200), null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridBagLayout());
        tabbedPane1.addTab(ResourceBundle.getBundle("plg/SLPlugin").getString("config.tabtitle.server.settings"), null, panel1, null);
        labelServerURL = new JLabel();
        $$$loadLabelText$$$(labelServerURL, ResourceBundle.getBundle("plg/SLPlugin").getString("config.label.server.url"));
        GridBagConstraints gbc;
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.anchor = GridBagConstraints.EAST;
        panel1.add(labelServerURL, gbc);
        final JPanel panel2 = new JPanel();
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel1.add(panel2, gbc);
        labelGroupName = new JLabel();
        $$$loadLabelText$$$(labelGroupName, ResourceBundle.getBundle("plg/SLPlugin").getString("config.label.group.name"));
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.anchor = GridBagConstraints.EAST;
        panel1.add(labelGroupName, gbc);
        serverURLtextfield = new JTextField();
        gbc = new GridBagConstraints();
        gbc.gridx = 2;
        gbc.gridy = 0;
        gbc.gridwidth = 3;
        gbc.weightx = 1.0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel1.add(serverURLtextfield, gbc);
        clientNameTextField = new JTextField();
        gbc = new GridBagConstraints();
        gbc.gridx = 2;
        gbc.gridy = 2;
        gbc.gridwidth = 3;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel1.add(clientNameTextField, gbc);
        connectOnStartupCheckBox = new JCheckBox();
        $$$loadButtonText$$$(connectOnStartupCheckBox, ResourceBundle.getBundle("plg/SLPlugin").getString("config.checkbox.connect.on.startup"));
        gbc = new GridBagConstraints();
        gbc.gridx = 2;
        gbc.gridy = 1;
        gbc.weightx = 0.5;
        gbc.anchor = GridBagConstraints.WEST;
        panel1.add(connectOnStartupCheckBox, gbc);
        currentlyConnectedCheckBox = new JCheckBox();
        currentlyConnectedCheckBox.setEnabled(false);
        $$$loadButtonText$$$(currentlyConnectedCheckBox, ResourceBundle.getBundle("plg/SLPlugin").getString("config.checkbox.currently.connected"));
        gbc = new GridBagConstraints();
        gbc.gridx = 4;
        gbc.gridy = 1;
        gbc.weightx = 0.5;
        gbc.anchor = GridBagConstraints.WEST;
        panel1.add(currentlyConnectedCheckBox, gbc);
        allowLocalNavigationFromCheckBox = new JCheckBox();
        $$$loadButtonText$$$(allowLocalNavigationFromCheckBox, ResourceBundle.getBundle("plg/SLPlugin").getString("config.checkbox.allow.teachermode"));
        allowLocalNavigationFromCheckBox.setSelected(true);
        gbc = new GridBagConstraints();
        gbc.gridx = 2;
        gbc.gridy = 3;
        gbc.gridwidth = 3;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel1.add(allowLocalNavigationFromCheckBox, gbc);
        buttonCheckURL = new JButton();
        $$$loadButtonText$$$(buttonCheckURL, ResourceBundle.getBundle("plg/SLPlugin").getString("config.button.toggle.connection"));
        gbc = new GridBagConstraints();
        gbc.gridx = 5;
        gbc.gridy = 2;
        gbc.weightx = 0.5;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel1.add(buttonCheckURL, gbc);
        final JPanel panel3 = new JPanel();
        gbc = new GridBagConstraints();
        gbc.gridx = 6;
        gbc.gridy = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel1.add(panel3, gbc);
        final JPanel panel4 = new JPanel();
        panel4.setLayout(new GridBagLayout());
        tabbedPane1.addTab(ResourceBundle.getBundle("plg/SLPlugin").getString("config.tabtitle.view"), null, panel4, null);
        final JPanel panel5 = new JPanel();
        panel5.setLayout(new GridBagLayout());
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 3.0;
        gbc.fill = GridBagConstraints.BOTH;
        panel4.add(panel5, gbc);
        final JLabel label1 = new JLabel();
        $$$loadLabelText$$$(label1, ResourceBundle.getBundle("plg/SLPlugin").getString("config.label.open.links.in"));
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.anchor = GridBagConstraints.EAST;
        panel5.add(label1, gbc);
        final JPanel panel6 = new JPanel();
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel5.add(panel6, gbc);
        comboBox_defaultBrowser = new JComboBox();
        comboBox_defaultBrowser.setToolTipText(ResourceBundle.getBundle("plg/SLPlugin").getString("config.combobox.defaultbrowser.tooltip"));
        final DefaultComboBoxModel defaultComboBoxModel1 = new DefaultComboBoxModel();
        comboBox_defaultBrowser.setModel(defaultComboBoxModel1);
        gbc = new GridBagConstraints();
        gbc.gridx = 2;
        gbc.gridy = 3;
        gbc.weightx = 2.0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel5.add(comboBox_defaultBrowser, gbc);
        buttonTestBrowser = new JButton();
        $$$loadButtonText$$$(buttonTestBrowser, ResourceBundle.getBundle("plg/SLPlugin").getString("config.button.test.browser"));
        gbc = new GridBagConstraints();
        gbc.gridx = 3;
        gbc.gridy = 3;
        gbc.weightx = 0.5;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel5.add(buttonTestBrowser, gbc);
        final JPanel panel7 = new JPanel();
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.fill = GridBagConstraints.VERTICAL;
        panel5.add(panel7, gbc);
        final JPanel panel8 = new JPanel();
        panel8.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        tabbedPane1.addTab(ResourceBundle.getBundle("plg/SLPlugin").getString("config.tabtitle.overlay"), null, panel8, null);
        final JPanel panel9 = new JPanel();
        panel9.setLayout(new GridBagLayout());
        panel8.add(panel9, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final JPanel panel10 = new JPanel();
        gbc = new GridBagConstraints();
        gbc.gridx = 5;
        gbc.gridy = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel9.add(panel10, gbc);
        final JPanel panel11 = new JPanel();
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.gridwidth = 5;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.VERTICAL;
        panel9.add(panel11, gbc);
        final JPanel panel12 = new JPanel();
        gbc = new GridBagConstraints();
        gbc.gridx = 6;
        gbc.gridy = 4;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.VERTICAL;
        panel9.add(panel12, gbc);
        final JLabel label2 = new JLabel();
        $$$loadLabelText$$$(label2, ResourceBundle.getBundle("plg/SLPlugin").getString("color.preview.highlighted.stroke"));
        gbc = new GridBagConstraints();
        gbc.gridx = 4;
        gbc.gridy = 1;
        gbc.weightx = 0.3;
        gbc.weighty = 2.0;
        gbc.anchor = GridBagConstraints.EAST;
        panel9.add(label2, gbc);
        final JLabel label3 = new JLabel();
        $$$loadLabelText$$$(label3, ResourceBundle.getBundle("plg/SLPlugin").getString("color.preview.highlighted.fill"));
        gbc = new GridBagConstraints();
        gbc.gridx = 3;
        gbc.gridy = 3;
        gbc.gridwidth = 2;
        gbc.weighty = 2.0;
        gbc.anchor = GridBagConstraints.EAST;
        panel9.add(label3, gbc);
        final JLabel label4 = new JLabel();
        $$$loadLabelText$$$(label4, ResourceBundle.getBundle("plg/SLPlugin").getString("color.preview.linked.stroke"));
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 5;
        gbc.gridwidth = 5;
        gbc.weighty = 2.0;
        gbc.anchor = GridBagConstraints.EAST;
        panel9.add(label4, gbc);
        final JLabel label5 = new JLabel();
        $$$loadLabelText$$$(label5, ResourceBundle.getBundle("plg/SLPlugin").getString("color.preview.linked.fill"));
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 7;
        gbc.gridwidth = 5;
        gbc.weighty = 2.0;
        gbc.anchor = GridBagConstraints.EAST;
        panel9.add(label5, gbc);
        final JLabel label6 = new JLabel();
        $$$loadLabelText$$$(label6, ResourceBundle.getBundle("plg/SLPlugin").getString("color.preview.additional.stroke"));
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 9;
        gbc.gridwidth = 5;
        gbc.weighty = 2.0;
        gbc.anchor = GridBagConstraints.EAST;
        panel9.add(label6, gbc);
        final JLabel label7 = new JLabel();
        $$$loadLabelText$$$(label7, ResourceBundle.getBundle("plg/SLPlugin").getString("color.preview.additional.fill"));
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 11;
        gbc.gridwidth = 5;
        gbc.weighty = 2.0;
        gbc.anchor = GridBagConstraints.EAST;
        panel9.add(label7, gbc);
        final JLabel label8 = new JLabel();
        $$$loadLabelText$$$(label8, ResourceBundle.getBundle("plg/SLPlugin").getString("color.overlay.target.background"));
        gbc = new GridBagConstraints();
        gbc.gridx = 8;
        gbc.gridy = 1;
        gbc.weightx = 0.3;
        gbc.anchor = GridBagConstraints.EAST;
        panel9.add(label8, gbc);
        final JPanel panel13 = new JPanel();
        gbc = new GridBagConstraints();
        gbc.gridx = 9;
        gbc.gridy = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel9.add(panel13, gbc);
        final JPanel panel14 = new JPanel();
        gbc = new GridBagConstraints();
        gbc.gridx = 6;
        gbc.gridy = 6;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.VERTICAL;
        panel9.add(panel14, gbc);
        final JPanel panel15 = new JPanel();
        gbc = new GridBagConstraints();
        gbc.gridx = 6;
        gbc.gridy = 8;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.VERTICAL;
        panel9.add(panel15, gbc);
        final JPanel panel16 = new JPanel();
        gbc = new GridBagConstraints();
        gbc.gridx = 6;
        gbc.gridy = 10;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.VERTICAL;
        panel9.add(panel16, gbc);
        final JLabel label9 = new JLabel();
        $$$loadLabelText$$$(label9, ResourceBundle.getBundle("plg/SLPlugin").getString("color.overlay.target.stroke"));
        gbc = new GridBagConstraints();
        gbc.gridx = 8;
        gbc.gridy = 3;
        gbc.anchor = GridBagConstraints.EAST;
        panel9.add(label9, gbc);
        final JLabel label10 = new JLabel();
        $$$loadLabelText$$$(label10, ResourceBundle.getBundle("plg/SLPlugin").getString("color.preview.code.linked.background"));
        gbc = new GridBagConstraints();
        gbc.gridx = 8;
        gbc.gridy = 5;
        gbc.anchor = GridBagConstraints.EAST;
        panel9.add(label10, gbc);
        final JLabel label11 = new JLabel();
        $$$loadLabelText$$$(label11, ResourceBundle.getBundle("plg/SLPlugin").getString("color.preview.code.linked.stroke"));
        gbc = new GridBagConstraints();
        gbc.gridx = 8;
        gbc.gridy = 7;
        gbc.anchor = GridBagConstraints.EAST;
        panel9.add(label11, gbc);
        final JLabel label12 = new JLabel();
        $$$loadLabelText$$$(label12, ResourceBundle.getBundle("plg/SLPlugin").getString("color.preview.code.available.background"));
        gbc = new GridBagConstraints();
        gbc.gridx = 8;
        gbc.gridy = 9;
        gbc.anchor = GridBagConstraints.EAST;
        panel9.add(label12, gbc);
        final JLabel label13 = new JLabel();
        $$$loadLabelText$$$(label13, ResourceBundle.getBundle("plg/SLPlugin").getString("color.preview.code.available.stroke"));
        gbc = new GridBagConstraints();
        gbc.gridx = 8;
        gbc.gridy = 11;
        gbc.anchor = GridBagConstraints.EAST;
        panel9.add(label13, gbc);
        final JPanel panel17 = new JPanel();
        gbc = new GridBagConstraints();
        gbc.gridx = 11;
        gbc.gridy = 1;
        gbc.weightx = 0.1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel9.add(panel17, gbc);
        final JPanel panel18 = new JPanel();
        gbc = new GridBagConstraints();
        gbc.gridx = 6;
        gbc.gridy = 0;
        gbc.weightx = 0.1;
        gbc.fill = GridBagConstraints.VERTICAL;
        panel9.add(panel18, gbc);
        final JPanel panel19 = new JPanel();
        gbc = new GridBagConstraints();
        gbc.gridx = 6;
        gbc.gridy = 12;
        gbc.fill = GridBagConstraints.VERTICAL;
        panel9.add(panel19, gbc);
        final JPanel panel20 = new JPanel();
        gbc = new GridBagConstraints();
        gbc.gridx = 7;
        gbc.gridy = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel9.add(panel20, gbc);
        color_preview03 = new JLabel();
        color_preview03.setText("");
        color_preview03.setOpaque(true);
        gbc = new GridBagConstraints();
        gbc.gridx = 6;
        gbc.gridy = 5;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(2, 2, 2, 2);
        panel9.add(color_preview03, gbc);
        color_preview01 = new JLabel();
        color_preview01.setText("");
        color_preview01.setOpaque(true);
        gbc = new GridBagConstraints();
        gbc.gridx = 6;
        gbc.gridy = 1;
        gbc.weightx = 0.2;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(2, 2, 2, 2);
        panel9.add(color_preview01, gbc);
        color_preview02 = new JLabel();
        color_preview02.setText("");
        color_preview02.setOpaque(true);
        gbc = new GridBagConstraints();
        gbc.gridx = 6;
        gbc.gridy = 3;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(2, 2, 2, 2);
        panel9.add(color_preview02, gbc);
        color_preview04 = new JLabel();
        color_preview04.setText("");
        color_preview04.setOpaque(true);
        gbc = new GridBagConstraints();
        gbc.gridx = 6;
        gbc.gridy = 7;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(2, 2, 2, 2);
        panel9.add(color_preview04, gbc);
        color_preview05 = new JLabel();
        color_preview05.setText("");
        color_preview05.setOpaque(true);
        gbc = new GridBagConstraints();
        gbc.gridx = 6;
        gbc.gridy = 9;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(2, 2, 2, 2);
        panel9.add(color_preview05, gbc);
        color_preview06 = new JLabel();
        color_preview06.setText("");
        color_preview06.setOpaque(true);
        gbc = new GridBagConstraints();
        gbc.gridx = 6;
        gbc.gridy = 11;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(2, 2, 2, 2);
        panel9.add(color_preview06, gbc);
        color_preview07 = new JLabel();
        color_preview07.setText("");
        color_preview07.setOpaque(true);
        gbc = new GridBagConstraints();
        gbc.gridx = 10;
        gbc.gridy = 1;
        gbc.weightx = 0.2;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(2, 2, 2, 2);
        panel9.add(color_preview07, gbc);
        color_preview08 = new JLabel();
        color_preview08.setText("");
        color_preview08.setOpaque(true);
        gbc = new GridBagConstraints();
        gbc.gridx = 10;
        gbc.gridy = 3;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(2, 2, 2, 2);
        panel9.add(color_preview08, gbc);
        color_preview09 = new JLabel();
        color_preview09.setText("");
        color_preview09.setOpaque(true);
        gbc = new GridBagConstraints();
        gbc.gridx = 10;
        gbc.gridy = 5;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(2, 2, 2, 2);
        panel9.add(color_preview09, gbc);
        color_preview10 = new JLabel();
        color_preview10.setText("");
        color_preview10.setOpaque(true);
        gbc = new GridBagConstraints();
        gbc.gridx = 10;
        gbc.gridy = 7;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(2, 2, 2, 2);
        panel9.add(color_preview10, gbc);
        color_preview11 = new JLabel();
        color_preview11.setText("");
        color_preview11.setOpaque(true);
        gbc = new GridBagConstraints();
        gbc.gridx = 10;
        gbc.gridy = 9;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(2, 2, 2, 2);
        panel9.add(color_preview11, gbc);
        color_preview12 = new JLabel();
        color_preview12.setText("");
        color_preview12.setOpaque(true);
        gbc = new GridBagConstraints();
        gbc.gridx = 10;
        gbc.gridy = 11;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(2, 2, 2, 2);
        panel9.add(color_preview12, gbc);
        final JPanel panel21 = new JPanel();
        panel21.setLayout(new GridLayoutManager(7, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
        tabbedPane1.addTab(ResourceBundle.getBundle("plg/SLPlugin").getString("config.tabtitle.expert"), null, panel21, null);
        enableLoggingCheckbox = new JCheckBox();
        $$$loadButtonText$$$(enableLoggingCheckbox, ResourceBundle.getBundle("plg/SLPlugin").getString("config.checkbox.enable.logging"));
        enableLoggingCheckbox.setToolTipText(ResourceBundle.getBundle("plg/SLPlugin").getString("config.label.enable.logging"));
        panel21.add(enableLoggingCheckbox, new GridConstraints(0, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        keepSketchlinkDoctagsFromCheckBox = new JCheckBox();
        $$$loadButtonText$$$(keepSketchlinkDoctagsFromCheckBox, ResourceBundle.getBundle("plg/SLPlugin").getString("config.checkbox.keepsketchlinks.folded"));
        keepSketchlinkDoctagsFromCheckBox.setToolTipText(ResourceBundle.getBundle("plg/SLPlugin").getString("config.label.keep.sketchlinks.folded"));
        keepSketchlinkDoctagsFromCheckBox.setSelected(true);
        panel21.add(keepSketchlinkDoctagsFromCheckBox, new GridConstraints(1, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        protectSketchlinkDoctagsFromCheckBox = new JCheckBox();
        $$$loadButtonText$$$(protectSketchlinkDoctagsFromCheckBox, ResourceBundle.getBundle("plg/SLPlugin").getString("config.checkbox.protect.sketchlinks"));
        protectSketchlinkDoctagsFromCheckBox.setToolTipText(ResourceBundle.getBundle("plg/SLPlugin").getString("config.label.protect.sketchlinks"));
        protectSketchlinkDoctagsFromCheckBox.setSelected(true);
        panel21.add(protectSketchlinkDoctagsFromCheckBox, new GridConstraints(2, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer1 = new Spacer();
        panel21.add(spacer1, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        SketchlinkTagShortFoldingName = new JCheckBox();
        SketchlinkTagShortFoldingName.setEnabled(true);
        SketchlinkTagShortFoldingName.setLabel("Use folding style for comments inside methods");
        $$$loadButtonText$$$(SketchlinkTagShortFoldingName, ResourceBundle.getBundle("plg/SLPlugin").getString("config.checkbox.use.short.sketchlink.folding.text"));
        SketchlinkTagShortFoldingName.setToolTipText(ResourceBundle.getBundle("plg/SLPlugin").getString("config.label.use.short.sketchlink.folding.text"));
        SketchlinkTagShortFoldingName.setSelected(false);
        panel21.add(SketchlinkTagShortFoldingName, new GridConstraints(3, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JLabel label14 = new JLabel();
        label14.setText("Sketchlink tags folding style:");
        label14.setRequestFocusEnabled(false);
        panel21.add(label14, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        foldingStyleComboBox = new JComboBox();
        final DefaultComboBoxModel defaultComboBoxModel2 = new DefaultComboBoxModel();
        defaultComboBoxModel2.addElement("Hidden beneath the icon");
        defaultComboBoxModel2.addElement("[icon]@sketchlink");
        defaultComboBoxModel2.addElement("@sketchlink [icon]");
        foldingStyleComboBox.setModel(defaultComboBoxModel2);
        panel21.add(foldingStyleComboBox, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        showFindLinkAtTop = new JCheckBox();
        $$$loadButtonText$$$(showFindLinkAtTop, ResourceBundle.getBundle("plg/SLPlugin").getString("config.expert.checkbox.show_find_on_navigation_at_start_of_list"));
        panel21.add(showFindLinkAtTop, new GridConstraints(4, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer2 = new Spacer();
        panel21.add(spacer2, new GridConstraints(5, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        final JPanel panel22 = new JPanel();
        panel22.setLayout(new GridBagLayout());
        rootComponent.add(panel22, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, new Dimension(365, 36), null, 0, false));
        final JLabel label15 = new JLabel();
        $$$loadLabelText$$$(label15, ResourceBundle.getBundle("plg/SLPlugin").getString("config.label.headline"));
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        panel22.add(label15, gbc);
        saveAsDefaultButton = new JButton();
        saveAsDefaultButton.setVisible(true);
        saveAsDefaultButton.setText("Save as default");
        gbc = new GridBagConstraints();
        gbc.gridx = 2;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel22.add(saveAsDefaultButton, gbc);
        loadDefaultButton = new JButton();
        loadDefaultButton.setVisible(true);
        loadDefaultButton.setText("Load default");
        gbc = new GridBagConstraints();
        gbc.gridx = 3;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel22.add(loadDefaultButton, gbc);
        final JPanel panel23 = new JPanel();
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.weightx = 0.5;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        panel22.add(panel23, gbc);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return rootComponent;
    }

    /**
     * @noinspection ALL
     */
    private void $$$loadLabelText$$$(JLabel component, String text) {
        StringBuffer result = new StringBuffer();
        boolean haveMnemonic = false;
        char mnemonic = '\0';
        int mnemonicIndex = -1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '&') {
                i++;
                if (i == text.length()) break;
                if (!haveMnemonic && text.charAt(i) != '&') {
                    haveMnemonic = true;
                    mnemonic = text.charAt(i);
                    mnemonicIndex = result.length();
                }
            }
            result.append(text.charAt(i));
        }
        component.setText(result.toString());
        if (haveMnemonic) {
            component.setDisplayedMnemonic(mnemonic);
            component.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }

    /**
     * @noinspection ALL
     */
    private void $$$loadButtonText$$$(AbstractButton component, String text) {
        StringBuffer result = new StringBuffer();
        boolean haveMnemonic = false;
        char mnemonic = '\0';
        int mnemonicIndex = -1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '&') {
                i++;
                if (i == text.length()) break;
                if (!haveMnemonic && text.charAt(i) != '&') {
                    haveMnemonic = true;
                    mnemonic = text.charAt(i);
                    mnemonicIndex = result.length();
                }
            }
            result.append(text.charAt(i));
        }
        component.setText(result.toString());
        if (haveMnemonic) {
            component.setMnemonic(mnemonic);
            component.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }
}
