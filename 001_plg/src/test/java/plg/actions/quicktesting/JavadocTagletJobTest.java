/*
 * Checks the Register Javadoc Taglet action on a project whose class A has an @sketchlink tag in
 * its doc comment. register runs the action through a bare event that offers only the project,
 * then returns the project's Javadoc configuration. One test passes the resulting options to the
 * JDK documentation tool and checks the rendered HTML. The other checks that options already set
 * are kept and that running the action twice adds the taglet only once.
 */
package plg.actions.quicktesting;

import com.intellij.javadoc.JavadocConfiguration;
import com.intellij.javadoc.JavadocGenerationManager;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.project.Project;
import com.intellij.standin.CoreHost;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.DocumentationTool;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import plg.TestHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * "Register Javadoc Taglet" sets up the project's Javadoc options for SketchlinkTaglet.
 */
public class JavadocTagletJobTest {
    /**
     * Id put in A's doc comment and expected back in the generated HTML.
     */
    private static final String ID = "c-0f8fad5b-d9cb-469f-a165-70867728950e";

    private Project project;

    @Before
    public void open() throws Exception {
        project = TestHost.openProject("package p;\n\n/**\n * Doc.\n * @sketchlink " + ID + " 0123abcd\n */\npublic class A {\n}\n");
    }

    @After
    public void close() throws Exception {
        TestHost.closeProject(project);
    }

    private JavadocConfiguration register() {
        // The data context answers only the "project" key and gives null for everything else, so
        // the action can reach nothing but the project.
        ActionManager.getInstance().getAction("Sketchlink.RegisterJavaDocTaglet").actionPerformed(new AnActionEvent(null,
                dataId -> "project".equals(dataId) ? project : null, "MainMenu", new Presentation(), ActionManager.getInstance(), 0));
        // Read after the action has run, so it holds the options the action wrote.
        return JavadocGenerationManager.getInstance(project).getConfiguration();
    }

    @Test
    public void theJavadocToolRendersTheTagWithTheOptions() throws Exception {
        File out = Files.createTempDirectory("sketchlink-javadoc").toFile();
        // -d comes first and sends the output to a fresh temporary directory.
        List<String> options = new ArrayList<>(Arrays.asList("-d", out.getPath()));
        // OTHER_OPTIONS is one string; trimming it and splitting on whitespace turns, for example,
        // "-taglet X -tagletpath Y" into four separate arguments.
        options.addAll(Arrays.asList(register().OTHER_OPTIONS.trim().split("\\s+")));
        DocumentationTool javadoc = ToolProvider.getSystemDocumentationTool();
        // Null arguments leave diagnostics, locale and charset at the tool's defaults.
        StandardJavaFileManager files = javadoc.getStandardFileManager(null, null, null);
        File source = new File(CoreHost.getInstance().getJavaFiles(project).get(0).getPath());
        // call returns true only if javadoc succeeds; its console output goes to a StringWriter
        // that is thrown away.
        assertTrue(javadoc.getTask(new StringWriter(), files, null, null, options, files.getJavaFileObjects(source)).call());
        String html = new String(Files.readAllBytes(new File(out, "p/A.html").toPath()), StandardCharsets.UTF_8);
        // The taglet renders a bold "Sketchlink:" heading with the tag's id as its definition.
        assertTrue(html, html.contains("<b>Sketchlink:</b></dt><dd>" + ID + "</dd>"));
    }

    @Test
    public void otherOptionsStayAndTheTagletIsAddedOnce() {
        // A preset option that the action must keep in front of its own.
        JavadocGenerationManager.getInstance(project).getConfiguration().OTHER_OPTIONS = "-author";
        // First run; the second run inside the assertion must not add the taglet again, leaving
        // "-author -taglet <class> -tagletpath <jar>".
        register();
        assertEquals("-author -taglet " + SketchlinkTaglet.class.getName() + " -tagletpath "
                + PathManager.getJarPathForClass(SketchlinkTaglet.class), register().OTHER_OPTIONS);
    }
}
