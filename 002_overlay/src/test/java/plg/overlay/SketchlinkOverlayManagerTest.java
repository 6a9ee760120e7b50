/*
 * Checks that SketchlinkOverlayManager puts an element's component on every editor of the
 * element's file, including an editor opened after the element was added. It also checks that
 * removing the element takes it off both editors. Finally it checks that a released editor loses
 * its overlay layer. A Java file with one sketchlink doc tag is written to a temporary project,
 * and the tag is the element's positional element. The manager does its Swing work through
 * invokeLaterIfNeeded. Each check therefore runs through invokeAndWait, which runs after the work
 * the manager queued from the test thread.
 */
package plg.overlay;

import com.intellij.mock.MockProject;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.javadoc.PsiDocTag;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.standin.CoreHost;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * The overlay manager places an element's icon on the editors of its file.
 */
public class SketchlinkOverlayManagerTest {
    /**
     * Holds the demo project and the host's configuration folder, and is deleted after each test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private CoreHost host;
    private Project project;
    private PsiFile psiFile;
    private PsiDocTag tag;

    @Before
    public void openProject() throws Exception {
        File folder = temp.newFolder("demo");
        File source = new File(folder, "src/demo/Demo.java");
        source.getParentFile().mkdirs();
        // One doc comment with a sketchlink tag, the only PsiDocTag in the file.
        Files.write(source.toPath(), ("package demo;\n\npublic class Demo {\n"
                + "    /** @sketchlink c-5f0c3a52-9b1e-4d2a-8c11-0a7e6b1d2c3f 0cc175b9c0f1b6a831c399e269772661 */\n"
                + "    public void run() {\n    }\n}\n").getBytes(StandardCharsets.UTF_8));
        host = CoreHost.start(temp.newFolder("config"));
        project = host.openProject(folder);
        // 002_overlay has no plugin.xml on its class path: register the service as the plugin does.
        ((MockProject) project).registerService(SketchlinkOverlayManager.class, SketchlinkOverlayManager.class);
        // The project has one Java file, Demo.java.
        VirtualFile file = host.getJavaFiles(project).get(0);
        psiFile = host.getPsiFile(project, file);
        // The first PsiDocTag in the file, the sketchlink tag in run()'s doc comment.
        tag = PsiTreeUtil.findChildOfType(psiFile, PsiDocTag.class);
        assertEquals("sketchlink", tag.getName());
    }

    @After
    public void shutdown() throws Exception {
        // Releases every editor on the event dispatch thread, which lets the manager dispose the
        // editors' containers before the host stops.
        SwingUtilities.invokeAndWait(() -> {
            for (Editor editor : EditorFactory.getInstance().getAllEditors()) {
                EditorFactory.getInstance().releaseEditor(editor);
            }
        });
        host.shutdown();
    }

    @Test
    public void placesTheIconOnTheEditorsOfItsFileAndTakesItAway() throws Exception {
        Editor editor = createEditor();
        // A blank 16 by 16 icon; the test only looks at where the component is placed.
        OverlayElementImpl<PsiDocTag> element = new OverlayElementImpl<>(tag,
                new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB)));

        // The manager records the element for the file's document and queues adding it to the open
        // editor's container.
        SketchlinkOverlayManager.getInstance(project).addItem(element);
        assertNotNull(componentOf(editor, element));
        // The component's parent is the editor's OverlayContainerImpl layer, kept to check it
        // after release.
        Component layer = componentOf(editor, element).getParent();
        // An editor opened later shows the remembered element as well.
        Editor laterEditor = createEditor();
        // The new editor gets a container through the manager's editorCreated listener, and that
        // container is filled from the elements remembered for the document.
        assertNotNull(componentOf(laterEditor, element));

        // removeItem forgets the element for the document, so neither editor still shows it.
        SketchlinkOverlayManager.getInstance(project).removeItem(element, psiFile);
        assertNull(componentOf(editor, element));
        assertNull(componentOf(laterEditor, element));

        // A released editor keeps no overlay layer, and the layer no longer follows its size.
        SwingUtilities.invokeAndWait(() -> {
            // Releasing queues the container's disposal; the content component is resized after
            // that, to see whether the detached layer still follows.
            EditorFactory.getInstance().releaseEditor(editor);
            editor.getContentComponent().setSize(700, 900);
        });
        // the resize event
        SwingUtilities.invokeAndWait(() -> { });
        assertNull(layer.getParent());
        // 900 would mean the layer still took the content component's new height.
        assertNotEquals(900, layer.getHeight());
    }

    private Editor createEditor() throws Exception {
        // A one-element array carries the editor out of the lambda run on the event dispatch
        // thread.
        Editor[] editor = new Editor[1];
        SwingUtilities.invokeAndWait(() -> editor[0] = EditorFactory.getInstance()
                .createEditor(host.getDocument(psiFile.getVirtualFile()), project));
        return editor[0];
    }

    /**
     * The element's OverlayComponent on the editor's content component, once the event dispatch
     * thread has run what was queued before.
     */
    private static OverlayComponent componentOf(Editor editor, OverlayElement element) throws Exception {
        OverlayComponent[] found = new OverlayComponent[1];
        SwingUtilities.invokeAndWait(() -> {
            for (Component layer : editor.getContentComponent().getComponents()) {
                if (layer instanceof OverlayContainerImpl) {
                    for (Component child : ((OverlayContainerImpl) layer).getComponents()) {
                        // Matched by identity, the same way the manager records elements.
                        if (child instanceof OverlayComponent && ((OverlayComponent) child).getOverlayElement() == element) {
                            found[0] = (OverlayComponent) child;
                        }
                    }
                }
            }
        });
        return found[0];
    }
}
