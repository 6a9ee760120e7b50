/*
 * Checks that Linked Artifacts in File navigates to the elements that carry @sketchlink tags.
 * runActionOn opens a project with the given source, runs the action from the editor and returns
 * the parsed file. usageList looks for a list in the tool window area. When tags sit on two
 * elements, the list shows both in text order and clicking the second moves the caret to it. When
 * all tags sit on one method, no list appears and the caret jumps straight there. Each test opens
 * its own project, and close disposes of it.
 */
package plg.actions.quicktesting;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.standin.ui.HostToolWindowManager;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.After;
import org.junit.Test;

import plg.TestHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static plg.TestHost.onEdt;

/**
 * "Linked Artifacts in File" goes to the elements the file's @sketchlink tags refer to.
 */
public class LinkedArtifactsInFileJobTest {
    /**
     * Doc comment lines indented for a member; the two tags differ in both id and md5.
     */
    private static final String TAG_1 = "     * @sketchlink c-0f8fad5b-d9cb-469f-a165-70867728950e 0123abcd\n";
    private static final String TAG_2 = "     * @sketchlink c-1b9d6bcd-bbfd-4b2d-9b5d-ab8dfbbd4bed 4567ef01\n";

    /**
     * Set by runActionOn, so close sees the project of whichever test ran.
     */
    private Project project;
    private Editor editor;

    @After
    public void close() throws Exception {
        TestHost.closeProject(project);
    }

    /**
     * Opens the file in an editor and runs the action from the editor's menu; it returns once the
     * navigation it schedules has run.
     */
    @NotNull
    private PsiFile runActionOn(@NotNull String javaText) throws Exception {
        project = TestHost.openProject(javaText);
        editor = TestHost.createEditor(project);
        TestHost.runAction("Sketchlink.LinkedArtifactsInFile", editor.getContentComponent());
        // An empty task on the event dispatch thread finishes only after the work queued before
        // it, including the action's scheduled navigation.
        onEdt(() -> { });
        return TestHost.getJavaFile(project);
    }

    @Nullable
    private JList<?> usageList() {
        // The predicate accepts any JList; the result is null when the action showed no list.
        return TestHost.find(((HostToolWindowManager) ToolWindowManager.getInstance(project)).getArea(), JList.class, any -> true);
    }

    @Test
    public void severalTargetsAreListedInTextOrderAndAClickGoesToOne() throws Exception {
        PsiFile file = runActionOn("package p;\n\n/**\n" + TAG_1 + " */\npublic class A {\n    /**\n" + TAG_2
                + "     */\n    void run() {\n    }\n}\n");
        // The first class and the first method are the two elements that carry the tags.
        PsiClass type = PsiTreeUtil.findChildOfType(file, PsiClass.class);
        PsiMethod method = PsiTreeUtil.findChildOfType(file, PsiMethod.class);
        JList<?> list = usageList();
        assertEquals(2, list.getModel().getSize());
        // The model holds the PSI elements themselves; the class comes first because its tag comes
        // earlier in the text.
        assertArrayEquals(new Object[]{type, method}, new Object[]{list.getModel().getElementAt(0), list.getModel().getElementAt(1)});

        // The index is selected before the click, and the click lands one pixel inside the cell so
        // that it hits the second row.
        onEdt(() -> {
            Point cell = list.indexToLocation(1);
            list.setSelectedIndex(1);
            TestHost.mouse(list, MouseEvent.MOUSE_CLICKED, cell.x + 1, cell.y + 1, MouseEvent.BUTTON1);
        });
        // Navigation puts the caret at the method's text offset.
        assertEquals(method.getTextOffset(), editor.getCaretModel().getOffset());
    }

    /**
     * Two tags on one method give one target.
     */
    @Test
    public void aSingleTargetOpensDirectly() throws Exception {
        // Both tags sit on the same method, so their two ids resolve to one element.
        PsiFile file = runActionOn("package p;\n\npublic class A {\n    /**\n" + TAG_1 + TAG_2 + "     */\n    void run() {\n    }\n}\n");
        assertNull(usageList());
        assertEquals(PsiTreeUtil.findChildOfType(file, PsiMethod.class).getTextOffset(), editor.getCaretModel().getOffset());
    }
}
