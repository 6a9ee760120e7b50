// Part of the stand-in IDE (stubs/intellij), which hosts the plugin in place of IntelliJ IDEA.
package com.intellij.standin.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The tool windows of a project. Each is a titled panel with its contents as tabs; the visible
 * ones share the area panel, which the window docks at its right and which hides when none is
 * visible. All of it exists without a window too.
 */
public class HostToolWindowManager extends ToolWindowManager {
    private final JPanel myArea = new JPanel(new GridLayout(0, 1));
    private final Map<String, HostToolWindow> myToolWindows = new ConcurrentHashMap<>();

    public HostToolWindowManager(@NotNull Project project) {
        myArea.putClientProperty(HostDataManager.PROJECT_PROPERTY, project);
        myArea.setPreferredSize(new Dimension(420, 0));
        myArea.setVisible(false);
    }

    @NotNull
    public JPanel getArea() {
        return myArea;
    }

    @NotNull
    @Override
    public ToolWindow registerToolWindow(@NotNull String id, boolean canCloseContent, @NotNull ToolWindowAnchor anchor) {
        // A second registration of an id returns the existing tool window here, where IntelliJ
        // rejects a duplicate id. canCloseContent and the anchor are ignored, so every tool window
        // lands in the one right-hand area.
        return myToolWindows.computeIfAbsent(id, HostToolWindow::new);
    }

    @Override
    public void unregisterToolWindow(@NotNull String id) {
        HostToolWindow toolWindow = myToolWindows.remove(id);
        if (toolWindow != null) {
            myArea.remove(toolWindow.myPanel);
            relayout();
        }
    }

    private void relayout() {
        boolean anyVisible = false;
        for (Component component : myArea.getComponents()) {
            anyVisible |= component.isVisible();
        }
        myArea.setVisible(anyVisible);
        myArea.revalidate();
        myArea.repaint();
    }

    private class HostToolWindow implements ToolWindow, ContentManager {
        private final String myId;
        private final JPanel myPanel = new JPanel(new BorderLayout());
        private final JLabel myTitle;
        private final JTabbedPane myContents = new JTabbedPane();
        private boolean myAvailable = true;

        HostToolWindow(@NotNull String id) {
            myId = id;
            myTitle = new JLabel(id);
            myPanel.add(myTitle, BorderLayout.NORTH);
            myPanel.add(myContents, BorderLayout.CENTER);
            myPanel.setVisible(false);
            myArea.add(myPanel);
        }

        @Override
        public void setTitle(@Nullable String title) {
            myTitle.setText(title == null || title.isEmpty() ? myId : myId + ": " + title);
        }

        @Override
        public boolean isAvailable() {
            return myAvailable;
        }

        @Override
        public void setAvailable(boolean available, @Nullable Runnable runnable) {
            myAvailable = available;
            if (!available) {
                myPanel.setVisible(false);
                relayout();
            }
            run(runnable);
        }

        @Override
        public boolean isVisible() {
            return myPanel.isVisible();
        }

        /**
         * Active means visible here.
         */
        @Override
        public boolean isActive() {
            return isVisible();
        }

        @Override
        public void show(@Nullable Runnable runnable) {
            if (myAvailable) {
                myPanel.setVisible(true);
                relayout();
            }
            run(runnable);
        }

        @Override
        public void hide(@Nullable Runnable runnable) {
            myPanel.setVisible(false);
            relayout();
            run(runnable);
        }

        @NotNull
        @Override
        public ContentManager getContentManager() {
            return this;
        }

        @Override
        public void addContent(@NotNull Content content) {
            myContents.addTab(content.getDisplayName(), content.getComponent());
            myContents.setSelectedComponent(content.getComponent());
        }

        private void run(@Nullable Runnable runnable) {
            if (runnable != null) {
                runnable.run();
            }
        }
    }
}
