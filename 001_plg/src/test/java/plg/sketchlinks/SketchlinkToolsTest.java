/*
 * Checks the tag helpers of SketchlinkManager.TOOLS against one parsed class that all tests share.
 * openProject runs once and builds the methods code, sketchWithMd5 and broken, each with one
 * @sketchlink tag. tagOf finds a method by name and returns its tag. The tests cover reading the
 * id, reading the md5, and whether the id allows an md5.
 */
package plg.sketchlinks;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.javadoc.PsiDocTag;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import plg.TestHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules for the id and the md5 of a "@sketchlink &lt;id&gt; &lt;md5&gt;" tag, on parsed Java
 * code.
 */
public class SketchlinkToolsTest {
    /**
     * "c-" id used on the code method and "s-" id on the sketchWithMd5 method; both tags carry the
     * same md5.
     */
    private static final String CODE_ID = "c-0f8fad5b-d9cb-469f-a165-70867728950e";
    private static final String SKETCH_ID = "s-7c9e6679-7425-40de-944b-e07fc1f90ae7";

    private static Project project;

    @BeforeClass
    public static void openProject() throws Exception {
        project = TestHost.openProject("package p;\n\npublic class A {\n"
                + "    /**\n     * @sketchlink " + CODE_ID + " 0123abcd\n     */\n    void code() {}\n\n"
                + "    /**\n     * @sketchlink " + SKETCH_ID + " 0123abcd\n     */\n    void sketchWithMd5() {}\n\n"
                + "    /**\n     * @sketchlink c-1234 md5\n     */\n    void broken() {}\n}\n");
    }

    @AfterClass
    public static void closeProject() throws Exception {
        TestHost.closeProject(project);
    }

    @NotNull
    private static PsiDocTag tagOf(@NotNull String methodName) {
        for (PsiMethod method : PsiTreeUtil.findChildrenOfType(TestHost.getJavaFile(project), PsiMethod.class)) {
            if (method.getName().equals(methodName)) {
                // Each method in the source has a doc comment with exactly one sketchlink tag, so
                // neither the comment nor the tag is null here.
                return method.getDocComment().findTagByName("sketchlink");
            }
        }
        // An unknown name fails the test with the name as its message.
        throw new AssertionError(methodName);
    }

    @Test
    public void theIdIsTheTokenAfterTheTagOnlyIfItHasTheIdFormat() {
        assertEquals(CODE_ID, SketchlinkManager.TOOLS.getSketchlinkTagID(tagOf("code")));
        // "c-1234" lacks the id format, so no id is returned.
        assertNull(SketchlinkManager.TOOLS.getSketchlinkTagID(tagOf("broken")));
    }

    @Test
    public void theMd5IsTheSecondTokenOnlyIfItIsHex() {
        assertEquals("0123abcd", SketchlinkManager.TOOLS.getSketchlinkTagMD5(tagOf("code")));
        // "md5" contains the non-hex letter m, so no md5 is returned.
        assertNull(SketchlinkManager.TOOLS.getSketchlinkTagMD5(tagOf("broken")));
    }

    @Test
    public void onlyCodeAnchorsMayCarryAnMd5() {
        assertTrue(SketchlinkManager.TOOLS.isValidID(tagOf("code")));
        // The same md5 makes the tag invalid behind an "s-" id and valid behind a "c-" id.
        assertFalse(SketchlinkManager.TOOLS.isValidID(tagOf("sketchWithMd5")));
    }
}
