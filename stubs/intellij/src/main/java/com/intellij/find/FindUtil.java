// Stand-in for the IntelliJ platform class com.intellij.find.FindUtil.
package com.intellij.find;

import com.intellij.ide.util.PsiNavigationSupport;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.openapi.util.TextRange;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.ui.components.JBList;
import com.intellij.ui.content.ContentFactory;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JScrollPane;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows search results.
 */
public class FindUtil {
    /**
     * Lists the targets in a new tab of the "Find" tool window, as "File.java:line: line text". A click
     * on an entry navigates to its target.
     */
    public static void showInUsageView(@Nullable PsiElement sourceElement, @NotNull PsiElement[] targets,
                                       @NotNull String title, @NotNull Project project) {
        // The platform method opens the targets in the Usage View; this stub instead lists them in
        // a tab of a "Find" tool window that it registers itself, and it ignores sourceElement.
        JBList<PsiElement> list = new JBList<>(Arrays.asList(targets));
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean selected, boolean focused) {
                return super.getListCellRendererComponent(l, describe((PsiElement) value), index, selected, focused);
            }
        });
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                PsiElement target = list.getSelectedValue();
                Navigatable navigatable = target == null ? null : PsiNavigationSupport.getInstance().getDescriptor(target);
                if (navigatable != null) {
                    navigatable.navigate(true);
                }
            }
        });
        ToolWindow toolWindow = ToolWindowManager.getInstance(project).registerToolWindow("Find", true, ToolWindowAnchor.RIGHT);
        toolWindow.getContentManager().addContent(ContentFactory.SERVICE.getInstance().createContent(new JScrollPane(list), title, false));
        toolWindow.show(null);
    }

    /**
     * The file name, line number and line text at the element's text offset.
     */
    @NotNull
    private static String describe(@NotNull PsiElement element) {
        PsiFile file = element.getContainingFile();
        Document document = PsiDocumentManager.getInstance(element.getProject()).getDocument(file);
        int line = document.getLineNumber(element.getTextOffset());
        return file.getName() + ":" + (line + 1) + ": "
                + document.getText(new TextRange(document.getLineStartOffset(line), document.getLineEndOffset(line))).trim();
    }
}
