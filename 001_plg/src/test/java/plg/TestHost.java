package plg;

import com.google.gson.JsonObject;
import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.standin.CoreHost;
import com.intellij.standin.ui.HostDialogs;
import com.intellij.standin.ui.HostEditor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plg.ui.preview.svgwrapper.SVGPanelExt;
import sketchserver.SketchServer;

import static org.junit.Assert.assertTrue;

/**
 * Opens a throw-away project in the stand-in host, with the plugin loaded from its plugin.xml,
 * and drives it as a user does: actions, mouse events, windows and dialogs, on the event
 * dispatch thread.
 */
public class TestHost {

    /**
     * @param javaText the text of the project's only file, src/p/A.java
     */
    @NotNull
    public static Project openProject(@NotNull String javaText) throws IOException {
        CoreHost host = CoreHost.start(Files.createTempDirectory("sketchlink-config").toFile());
        File folder = Files.createTempDirectory("sketchlink-project").toFile();
        File source = new File(folder, "src/p/A.java");
        source.getParentFile().mkdirs();
        Files.write(source.toPath(), javaText.getBytes(StandardCharsets.UTF_8));
        return host.openProject(folder);
    }

    /**
     * Opens a copy of example/demo.
     */
    @NotNull
    public static Project openDemoProject() throws IOException {
        File root = new File(System.getProperty("user.dir")).getAbsoluteFile();
        while (!new File(root, "example/demo").isDirectory()) {
            root = root.getParentFile();
        }
        Path demo = new File(root, "example/demo").toPath();
        Path copy = Files.createTempDirectory("sketchlink-demo").resolve("demo");
        try (Stream<Path> paths = Files.walk(demo)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Files.copy(path, copy.resolve(demo.relativize(path).toString()));
            }
        }
        return CoreHost.start(Files.createTempDirectory("sketchlink-config").toFile()).openProject(copy.toFile());
    }

    @NotNull
    public static PsiFile getJavaFile(@NotNull Project project) {
        CoreHost host = CoreHost.getInstance();
        return host.getPsiFile(project, host.getJavaFiles(project).get(0));
    }

    /**
     * An editor of the project's first Java file.
     */
    @NotNull
    public static Editor createEditor(@NotNull Project project) throws Exception {
        CoreHost host = CoreHost.getInstance();
        return onEdt(() -> EditorFactory.getInstance().createEditor(host.getDocument(host.getJavaFiles(project).get(0)), project));
    }

    /**
     * The folding pass the editor runs after an edit.
     */
    public static void foldingPass(@NotNull Editor editor) throws Exception {
        onEdt(() -> {
            PsiDocumentManager.getInstance(editor.getProject()).commitAllDocuments();
            ((HostEditor) editor).runFoldingPass();
        });
    }

    /**
     * A sketch server on a free port of localhost, logging to a temporary file; the project's
     * server URL points to it.
     */
    @NotNull
    public static SketchServer startServer(@NotNull Project project) throws Exception {
        SketchServer server = new SketchServer("localhost", 0, Files.createTempFile("sketchserver", ".log"));
        slCurrentProjectSettings.getInstance(project).setServerURL("localhost:" + server.start());
        return server;
    }

    /**
     * Puts a 300x200 sketch with the markers in its marker group on the server, with its
     * metadata.
     */
    public static void putSketch(@NotNull SketchServer server, @NotNull String id, @NotNull String title, @NotNull String markers) {
        server.getStore().putSvg(id, "<svg xmlns=\"http://www.w3.org/2000/svg\" id=\"" + id + "\" width=\"300\" height=\"200\""
                + " viewBox=\"0 0 300 200\"><rect x=\"0\" y=\"0\" width=\"300\" height=\"200\" fill=\"#ddeeff\"/>"
                + "<g>" + markers + "</g></svg>");
        JsonObject metaData = new JsonObject();
        metaData.addProperty("title", title);
        metaData.addProperty("authors", "Ann");
        metaData.addProperty("annotation", "About " + title);
        metaData.addProperty("timestamp", "2024-05-01 10:00:00");
        server.getStore().putMetaData(id, metaData);
    }

    /**
     * Releases every editor, disposes every window, drops scripted dialog answers and closes the
     * project, which disconnects it.
     */
    public static void closeProject(@NotNull Project project) throws Exception {
        onEdt(() -> {
            for (Editor editor : EditorFactory.getInstance().getAllEditors()) {
                EditorFactory.getInstance().releaseEditor(editor);
            }
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
        HostDialogs.setScriptedAnswers();
        CoreHost.getInstance().closeProject(project);
    }

    public interface EdtTask {
        void run() throws Exception;
    }

    /**
     * Runs on the event dispatch thread; fails when it stays blocked for 10 s.
     */
    public static <T> T onEdt(@NotNull Callable<T> callable) throws Exception {
        FutureTask<T> task = new FutureTask<>(callable);
        SwingUtilities.invokeLater(task);
        try {
            return task.get(10, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw (Exception) e.getCause();
        }
    }

    public static void onEdt(@NotNull EdtTask task) throws Exception {
        onEdt(() -> {
            task.run();
            return null;
        });
    }

    /**
     * Polls the condition on the event dispatch thread, for at most 10 s, until it gives true or
     * a found object, and returns that; a condition that meets a null or a missing element does
     * not hold yet.
     */
    @NotNull
    public static <T> T waitFor(@NotNull String what, @NotNull Callable<T> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            T value = onEdt(() -> {
                try {
                    return condition.call();
                } catch (NullPointerException | IndexOutOfBoundsException e) {
                    return null;
                }
            });
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * The action's event in the data context of the component, after the action's update on the
     * event dispatch thread, as a menu shows it.
     */
    @NotNull
    public static AnActionEvent updateAction(@NotNull String id, @NotNull Component context) throws Exception {
        AnAction action = ActionManager.getInstance().getAction(id);
        AnActionEvent event = new AnActionEvent(null, DataManager.getInstance().getDataContext(context), ActionPlaces.EDITOR_POPUP,
                action.getTemplatePresentation().clone(), ActionManager.getInstance(), 0);
        onEdt(() -> action.update(event));
        return event;
    }

    /**
     * Updates the action and runs it on the event dispatch thread, as a click does; returns the
     * text the update gave it.
     */
    @NotNull
    public static String runAction(@NotNull String id, @NotNull Component context) throws Exception {
        AnActionEvent event = updateAction(id, context);
        assertTrue(id + " enabled", event.getPresentation().isEnabled());
        onEdt(() -> ActionManager.getInstance().getAction(id).actionPerformed(event));
        return event.getPresentation().getText();
    }

    /**
     * As runAction, but returns at once, while the action may still show a modal dialog.
     */
    @NotNull
    public static String startAction(@NotNull String id, @NotNull Component context) throws Exception {
        AnActionEvent event = updateAction(id, context);
        assertTrue(id + " enabled", event.getPresentation().isEnabled());
        SwingUtilities.invokeLater(() -> ActionManager.getInstance().getAction(id).actionPerformed(event));
        return event.getPresentation().getText();
    }

    /**
     * Dispatches a mouse event at the point of the component; left button events and drags have
     * the left button down.
     */
    public static void mouse(@NotNull Component component, int id, int x, int y, int button) {
        int modifiers = button == MouseEvent.BUTTON1 || id == MouseEvent.MOUSE_DRAGGED ? InputEvent.BUTTON1_DOWN_MASK : 0;
        component.dispatchEvent(new MouseEvent(component, id, System.currentTimeMillis(), modifiers, x, y, 1, false, button));
    }

    /**
     * The first component of the type, the root or one below it in depth-first order, that passes
     * the test.
     */
    @Nullable
    public static <T> T find(@NotNull Component root, @NotNull Class<T> type, @NotNull Predicate<T> test) {
        if (type.isInstance(root) && test.test(type.cast(root))) {
            return type.cast(root);
        }
        if (root instanceof Container) {
            for (Component component : ((Container) root).getComponents()) {
                T below = find(component, type, test);
                if (below != null) {
                    return below;
                }
            }
        }
        return null;
    }

    /**
     * The first component of the type in a showing window, the window itself included, that
     * passes the test.
     */
    @Nullable
    public static <T> T showing(@NotNull Class<T> type, @NotNull Predicate<T> test) {
        for (Window window : Window.getWindows()) {
            T found = window.isShowing() ? find(window, type, test) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Nullable
    public static JDialog showingDialog(@NotNull String title) {
        return showing(JDialog.class, dialog -> title.equals(dialog.getTitle()));
    }

    @Nullable
    public static AbstractButton button(@NotNull Container root, @NotNull String text) {
        return find(root, AbstractButton.class, button -> text.equals(button.getText()));
    }

    /**
     * Whether a showing window (a balloon, say) has a label with the text.
     */
    public static boolean isShowing(@NotNull String text) {
        return showing(JLabel.class, label -> String.valueOf(label.getText()).contains(text)) != null;
    }

    /**
     * The showing preview of the sketch below the root.
     */
    @Nullable
    public static SVGPanelExt previewOf(@NotNull Container root, @NotNull String sketchID) {
        return find(root, SVGPanelExt.class, panel -> panel.isShowing() && sketchID.equals(panel.getDiagramEx().getSketchID()));
    }

    @NotNull
    public static List<String> rows(@NotNull JList<?> list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getModel().getSize(); i++) {
            rows.add(String.valueOf(list.getModel().getElementAt(i)));
        }
        return rows;
    }
}
