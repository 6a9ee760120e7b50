package plg.actions.quicktesting;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.standin.CoreHost;
import com.intellij.standin.ui.HostToolWindowManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.After;
import org.junit.Test;

import plg.TestHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * "Linked Artifacts in File" goes to the elements the file's @sketchlink tags refer to.
 */
public class LinkedArtifactsInFileJobTest {
    private static final String TAG_1 = "     * @sketchlink c-0f8fad5b-d9cb-469f-a165-70867728950e 0123abcd\n";
    private static final String TAG_2 = "     * @sketchlink c-1b9d6bcd-bbfd-4b2d-9b5d-ab8dfbbd4bed 4567ef01\n";

    private Project project;
    private Editor editor;

    @After
    public void close() {
        EditorFactory.getInstance().releaseEditor(editor);
        CoreHost.getInstance().closeProject(project);
    }

    /**
     * Opens the file in an editor and runs the action from the editor's menu, as the menu does on
     * the event dispatch thread; it returns once the navigation it schedules has run.
     */
    @NotNull
    private PsiFile runActionOn(@NotNull String javaText) throws Exception {
        project = TestHost.openProject(javaText);
        PsiFile file = TestHost.getJavaFile(project);
        editor = EditorFactory.getInstance().createEditor(PsiDocumentManager.getInstance(project).getDocument(file), project);
        AnActionEvent event = new AnActionEvent(null, DataManager.getInstance().getDataContext(editor.getContentComponent()),
                "MainMenu", new Presentation(), ActionManager.getInstance(), 0);
        SwingUtilities.invokeAndWait(() -> ActionManager.getInstance().getAction("Sketchlink.LinkedArtifactsInFile").actionPerformed(event));
        SwingUtilities.invokeAndWait(() -> { });
        return file;
    }

    @Nullable
    private static JList<?> findList(@NotNull Container container) {
        for (Component component : container.getComponents()) {
            JList<?> list = component instanceof JList ? (JList<?>) component
                    : component instanceof Container ? findList((Container) component) : null;
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    @Test
    public void severalTargetsAreListedInTextOrderAndAClickGoesToOne() throws Exception {
        PsiFile file = runActionOn("package p;\n\n/**\n" + TAG_1 + " */\npublic class A {\n    /**\n" + TAG_2
                + "     */\n    void run() {\n    }\n}\n");
        PsiClass type = PsiTreeUtil.findChildOfType(file, PsiClass.class);
        PsiMethod method = PsiTreeUtil.findChildOfType(file, PsiMethod.class);
        JList<?> list = findList(((HostToolWindowManager) ToolWindowManager.getInstance(project)).getArea());
        assertEquals(2, list.getModel().getSize());
        assertArrayEquals(new Object[]{type, method}, new Object[]{list.getModel().getElementAt(0), list.getModel().getElementAt(1)});

        SwingUtilities.invokeAndWait(() -> {
            Point cell = list.indexToLocation(1);
            list.setSelectedIndex(1);
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, cell.x + 1, cell.y + 1, 1, false));
        });
        assertEquals(method.getTextOffset(), editor.getCaretModel().getOffset());
    }

    /**
     * Two tags on one method give one target.
     */
    @Test
    public void aSingleTargetOpensDirectly() throws Exception {
        PsiFile file = runActionOn("package p;\n\npublic class A {\n    /**\n" + TAG_1 + TAG_2 + "     */\n    void run() {\n    }\n}\n");
        assertNull(findList(((HostToolWindowManager) ToolWindowManager.getInstance(project)).getArea()));
        assertEquals(PsiTreeUtil.findChildOfType(file, PsiMethod.class).getTextOffset(), editor.getCaretModel().getOffset());
    }
}
