/*
 * Exercises the Git Control action on a project that holds one Java class. Each test gets a fresh
 * project and editor from open, and close disposes of them afterwards. runClosingMessages fires
 * the action on the event dispatch thread. Meanwhile the test thread records and disposes of each
 * option-pane dialog until the action returns, so tests can check the dialog texts in order. The
 * commit test builds a git repository around the project, changes the file, scripts the commit
 * dialog's answer and captures standard output to check what the action prints.
 */
package plg.actions.quicktesting;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.standin.GitVcs;
import com.intellij.standin.ui.HostDialogs;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import plg.TestHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * "Git Control" on the file of the editor: VCS details, history, and the commit of its change.
 */
public class GitControlJobTest {
    private Project project;
    /**
     * Base folder of the project, in which every git command of the tests runs.
     */
    private File folder;
    private Editor editor;

    @Before
    public void open() throws Exception {
        // The commit test later rewrites this class at src/p/A.java to produce a modified file.
        project = TestHost.openProject("package p;\n\npublic class A {\n}\n");
        folder = new File(project.getBasePath());
        editor = TestHost.createEditor(project);
    }

    @After
    public void close() throws Exception {
        TestHost.closeProject(project);
    }

    /**
     * Runs the action on the event dispatch thread, as the menu does, and closes each message
     * dialog it shows.
     *
     * @return the messages of the dialogs
     */
    @NotNull
    private List<String> runClosingMessages() throws Exception {
        // The event is built from the editor's content component before the action runs, so the
        // action sees the editor as its context.
        AnActionEvent event = TestHost.updateAction("Sketchlink.GitControl", editor.getContentComponent());
        AtomicBoolean done = new AtomicBoolean();
        // The action runs through invokeLater so that its modal dialogs block the event dispatch
        // thread and not this thread, which must keep polling to close them.
        SwingUtilities.invokeLater(() -> {
            try {
                ActionManager.getInstance().getAction("Sketchlink.GitControl").actionPerformed(event);
            } finally {
                // Set in finally so that an exception in the action still ends the wait below
                // instead of leaving it polling until it gives up.
                done.set(true);
            }
        });
        List<String> messages = new ArrayList<>();
        // Each poll takes only showing dialogs whose first content component is a JOptionPane.
        // Disposing of one lets its modal call return, so the action goes on to its next dialog.
        // The wait ends once actionPerformed has returned.
        TestHost.waitFor("the action to end", () -> {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && window instanceof JDialog
                        && ((JDialog) window).getContentPane().getComponent(0) instanceof JOptionPane) {
                    // String.valueOf turns a null or non-string message into text, so every dialog
                    // adds exactly one entry.
                    messages.add(String.valueOf(((JOptionPane) ((JDialog) window).getContentPane().getComponent(0)).getMessage()));
                    window.dispose();
                }
            }
            return done.get();
        });
        return messages;
    }

    @Test
    public void aChangedFileIsCommittedAndTheDialogsResultIsReported() throws Exception {
        File source = new File(folder, "src/p/A.java");
        // Init, identity, add and commit give a clean repository whose HEAD is the "first" commit.
        GitVcs.git(folder, "init");
        GitVcs.git(folder, "config", "user.name", "Test User");
        GitVcs.git(folder, "config", "user.email", "test@example.com");
        GitVcs.git(folder, "add", "-A");
        GitVcs.git(folder, "commit", "-m", "first");
        // trim drops the newline that rev-parse prints after the hash.
        String first = GitVcs.git(folder, "rev-parse", "HEAD").trim();
        // Adding a field makes the file differ from HEAD, which the update text then reports as
        // FileModified.
        Files.write(source.toPath(), "package p;\n\npublic class A {\n    int x;\n}\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("Git Control: FileModified",
                TestHost.updateAction("Sketchlink.GitControl", editor.getContentComponent()).getPresentation().getText());

        // The commit dialog is answered "Commit".
        HostDialogs.setScriptedAnswers(0);
        // Standard output is swapped to capture what the action prints. It is restored in finally
        // so that a failure does not leave it redirected for later tests.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        List<String> messages;
        try {
            messages = runClosingMessages();
        } finally {
            System.setOut(out);
        }
        // Two dialogs: the VCS details first, then the result of the commit.
        assertEquals(2, messages.size());
        assertTrue(messages.get(0), messages.get(0).startsWith("Name: Git\n") && messages.get(0).contains("FileStatus: Modified\n"));
        // The printed line carries the author and the hash of the first commit.
        assertTrue(printed.toString(), printed.toString().contains("List: null & Test User & " + first + " & "));
        // The last commit's subject and an empty porcelain status show that the change was
        // committed.
        assertEquals("Sketchlink comment", GitVcs.git(folder, "log", "-1", "--format=%s").trim());
        assertEquals("", GitVcs.git(folder, "status", "--porcelain"));
        // The action has committed the change before it opens the dialog, so git finds nothing left to commit.
        assertEquals("Commit failed!\n", messages.get(1));
    }

    @Test
    public void aFolderWithoutGitHasNoVcs() throws Exception {
        // This test never runs git init, so the folder has no repository and only one dialog
        // appears.
        List<String> messages = runClosingMessages();
        assertEquals(1, messages.size());
        assertEquals("No VCS found?", messages.get(0));
    }
}
