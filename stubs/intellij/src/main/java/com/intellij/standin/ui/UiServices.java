// Part of the stand-in IDE (stubs/intellij), which hosts the plugin in place of IntelliJ IDEA.
package com.intellij.standin.ui;

import com.intellij.core.CoreApplicationEnvironment;
import com.intellij.ide.DataManager;
import com.intellij.ide.util.PsiNavigationSupport;
import com.intellij.mock.MockProject;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.IconLoader;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.ui.ColorChooserService;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Registers the host's UI services: the implementations of the UI stand-ins.
 */
public class UiServices {
    public static void registerApplicationServices(@NotNull CoreApplicationEnvironment env) {
        // Until activated, IconLoader gives every icon as an empty 1x1 one.
        IconLoader.activate();
        env.registerApplicationService(EditorFactory.class, new HostEditorFactory());
        env.registerApplicationService(ActionManager.class, new HostActionManager());
        env.registerApplicationService(DataManager.class, new HostDataManager());
        env.registerApplicationService(JBPopupFactory.class, new HostPopupFactory());
        env.registerApplicationService(ShowSettingsUtil.class, new HostDialogs.Settings());
        env.registerApplicationService(ColorChooserService.class, new HostDialogs.ColorChooser());
        // The isLockable argument is ignored here; in IntelliJ it decides whether the tab can be
        // pinned.
        env.registerApplicationService(ContentFactory.class, (component, displayName, isLockable) -> new Content() {
            @NotNull
            @Override
            public JComponent getComponent() {
                return component;
            }

            @NotNull
            @Override
            public String getDisplayName() {
                return displayName;
            }
        });
        // Each project gets a status bar, with or without a window.
        Map<Project, StatusBar> statusBars = new ConcurrentHashMap<>();
        env.registerApplicationService(WindowManager.class, new WindowManager() {
            @Nullable
            @Override
            public StatusBar getStatusBar(@Nullable Project project) {
                // Unlike IntelliJ, which returns null when the project has no frame, this stub
                // builds one bar per non-null project on first request and keeps it, a bar that is
                // only a label with the project name.
                return project == null ? null : statusBars.computeIfAbsent(project, p -> {
                    JLabel label = new JLabel(p.getName());
                    label.setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));
                    return () -> label;
                });
            }
        });
        // PSI elements navigate through an OpenFileDescriptor at their text offset.
        env.registerApplicationService(PsiNavigationSupport.class, new PsiNavigationSupport() {
            @Nullable
            @Override
            public Navigatable getDescriptor(@NotNull PsiElement element) {
                PsiFile file = element.getContainingFile();
                VirtualFile virtualFile = file == null ? null : file.getVirtualFile();
                return virtualFile == null ? null : new OpenFileDescriptor(element.getProject(), virtualFile, element.getTextOffset());
            }

            @NotNull
            @Override
            public Navigatable createNavigatable(@NotNull Project project, @NotNull VirtualFile file, int offset) {
                return new OpenFileDescriptor(project, file, offset);
            }

            @Override
            public boolean canNavigate(@NotNull PsiElement element) {
                return getDescriptor(element) != null;
            }

            // Empty body: IntelliJ selects the directory in the project view, but here the call
            // does nothing.
            @Override
            public void navigateToDirectory(@NotNull PsiDirectory directory, boolean requestFocus) {
            }
        });
    }

    public static void registerProjectServices(@NotNull MockProject project) {
        project.registerService(FileEditorManager.class, new HostFileEditorManager(project));
        project.registerService(ToolWindowManager.class, new HostToolWindowManager(project));
    }
}
