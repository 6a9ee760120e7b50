// Part of the stand-in IDE (stubs/intellij), which hosts the plugin in place of IntelliJ IDEA.
package com.intellij.standin.ui;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.standin.CoreHost;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.jetbrains.annotations.NotNull;

/**
 * The stand-in IDE: one window on one project, with the project's Java files in editor tabs, a
 * main menu and toolbar from the host groups "MainMenu" and "MainToolBar", the tool windows at
 * the right and the status bar at the bottom.
 */
public class StandinIde extends JFrame {
    private final List<Runnable> myToolBarUpdates = new ArrayList<>();

    /**
     * Arguments: [projectFolder] (default example/demo) and --config dir (default
     * ~/.sketchlink-standin).
     */
    public static void main(String[] args) {
        File folder = new File("example/demo");
        File configDir = new File(System.getProperty("user.home"), ".sketchlink-standin");
        for (int i = 0; i < args.length; i++) {
            if ("--config".equals(args[i]) && i + 1 < args.length) {
                configDir = new File(args[++i]);
            } else {
                folder = new File(args[i]);
            }
        }
        Project project = CoreHost.start(configDir).openProject(folder);
        SwingUtilities.invokeLater(() -> new StandinIde(project).setVisible(true));
    }

    public StandinIde(@NotNull Project project) {
        super(project.getName() + " - Sketchlink stand-in IDE");
        getRootPane().putClientProperty(HostDataManager.PROJECT_PROPERTY, project);
        HostFileEditorManager editors = (HostFileEditorManager) FileEditorManager.getInstance(project);
        for (VirtualFile file : CoreHost.getInstance().getJavaFiles(project)) {
            editors.openFile(file);
        }
        if (editors.getTabs().getTabCount() > 0) {
            editors.getTabs().setSelectedIndex(0);
        }
        setJMenuBar(createMenuBar(project));
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        addToolBarButtons(toolBar, (ActionGroup) ActionManager.getInstance().getAction("MainToolBar"));
        new Timer(500, e -> myToolBarUpdates.forEach(Runnable::run)).start();
        add(toolBar, BorderLayout.NORTH);
        add(editors.getTabs(), BorderLayout.CENTER);
        add(((HostToolWindowManager) ToolWindowManager.getInstance(project)).getArea(), BorderLayout.EAST);
        add(WindowManager.getInstance().getStatusBar(project).getComponent(), BorderLayout.SOUTH);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                exit();
            }

            /**
             * As in the IDE, the selected editor has the focus at start. Its caret repaints it,
             * and an overlay icon moves far from its first place only after a few paints.
             */
            @Override
            public void windowOpened(WindowEvent e) {
                Editor editor = editors.getSelectedEditor();
                if (editor != null) {
                    editor.getContentComponent().requestFocusInWindow();
                }
            }
        });
        setSize(1100, 750);
        setLocationRelativeTo(null);
    }

    @NotNull
    private JMenuBar createMenuBar(@NotNull Project project) {
        JMenuBar menuBar = new JMenuBar();
        JMenu fileMenu = new JMenu("File");
        JMenuItem save = new JMenuItem("Save");
        save.setAccelerator(KeyStroke.getKeyStroke("ctrl S"));
        save.addActionListener(e -> CoreHost.getInstance().saveAllDocuments());
        fileMenu.add(save);
        for (Configurable configurable : CoreHost.getInstance().getConfigurables(project)) {
            JMenuItem settings = new JMenuItem(configurable.getDisplayName() + " Settings...");
            settings.addActionListener(e -> ShowSettingsUtil.getInstance().showSettingsDialog(project, configurable));
            fileMenu.add(settings);
        }
        JMenuItem exit = new JMenuItem("Exit");
        exit.addActionListener(e -> exit());
        fileMenu.addSeparator();
        fileMenu.add(exit);
        menuBar.add(fileMenu);
        // Each group in "MainMenu" gets a menu of its own.
        for (AnAction action : ((ActionGroup) ActionManager.getInstance().getAction("MainMenu")).getChildren(null)) {
            menuBar.add(createMenu((ActionGroup) action));
        }
        return menuBar;
    }

    /**
     * The menu is filled each time it opens.
     */
    @NotNull
    private JMenu createMenu(@NotNull ActionGroup group) {
        JMenu menu = new JMenu(group.getTemplatePresentation().getText());
        menu.addMenuListener(new MenuListener() {
            @Override
            public void menuSelected(MenuEvent e) {
                menu.removeAll();
                HostActionManager.fillMenu(menu, group, ActionPlaces.MAIN_MENU, getDataContext());
            }

            @Override
            public void menuDeselected(MenuEvent e) {
            }

            @Override
            public void menuCanceled(MenuEvent e) {
            }
        });
        return menu;
    }

    /**
     * One button per action; each keeps its presentation, which update refreshes every 500 ms and
     * after each click.
     */
    private void addToolBarButtons(@NotNull JToolBar toolBar, @NotNull ActionGroup group) {
        for (AnAction action : group.getChildren(null)) {
            Presentation presentation = action.getTemplatePresentation().clone();
            JButton button = new JButton();
            button.setFocusable(false);
            Runnable update = () -> {
                action.update(createEvent(presentation));
                button.setIcon(presentation.getIcon());
                // The text beside the icon: the plugin's icons are blank placeholder images.
                button.setText(presentation.getText());
                button.setToolTipText(presentation.getText());
                button.setEnabled(presentation.isEnabled());
                button.setVisible(presentation.isVisible());
            };
            button.addActionListener(e -> {
                action.actionPerformed(createEvent(presentation));
                update.run();
            });
            update.run();
            myToolBarUpdates.add(update);
            toolBar.add(button);
        }
    }

    @NotNull
    private AnActionEvent createEvent(@NotNull Presentation presentation) {
        return new AnActionEvent(null, getDataContext(), ActionPlaces.MAIN_TOOLBAR, presentation, ActionManager.getInstance(), 0);
    }

    /**
     * The data context of the focused component, else of the window.
     */
    @NotNull
    private DataContext getDataContext() {
        return DataManager.getInstance().getDataContext(getFocusOwner() != null ? getFocusOwner() : getRootPane());
    }

    /**
     * Releases the editors, saves the documents, shuts the host down and ends the program.
     */
    private void exit() {
        for (Editor editor : EditorFactory.getInstance().getAllEditors()) {
            EditorFactory.getInstance().releaseEditor(editor);
        }
        CoreHost.getInstance().saveAllDocuments();
        CoreHost.getInstance().shutdown();
        dispose();
        System.exit(0);
    }
}
