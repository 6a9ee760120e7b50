/*
 * Tests code anchors in an editor of the test host. The tests create anchors at the caret or with
 * a click in pick mode, and check the folding pass's placeholders, the never-expand flag and the
 * guarded blocks. They also check that overlay icons follow tags and folds, and that deleting from
 * an icon's menu or action removes the tag, the icon and any link. Each test first opens a
 * project, through open or the demo, and sets project, editor and document, which the helpers
 * read. Dialog answers are scripted through HostDialogs before actions that ask, folds and icons
 * are brought up to date with foldingPass, and close() closes the project and stops any server
 * started.
 */
package plg.actions.quicktesting;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.command.CommandListener;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.FoldRegion;
import com.intellij.openapi.editor.event.DocumentAdapter;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.ex.DocumentEx;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDocCommentOwner;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiJavaFile;
import com.intellij.standin.CoreHost;
import com.intellij.standin.ui.HostDialogs;
import com.intellij.standin.ui.HostEditor;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.text.Highlighter;

import org.apache.commons.codec.digest.DigestUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.After;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import plg.TestHost;
import plg.overlay.OverlayComponent;
import plg.overlay.OverlayContainerImpl;
import plg.overlay.OverlayElement;
import plg.sketchlinks.LinkAnchor;
import plg.sketchlinks.LocalLinkAnchor;
import plg.sketchlinks.SketchlinkManager;
import plg.slApplicationState;
import plg.slCurrentProjectSettings;
import plg.ui.overlay.SketchlinkOverlayElementImpl;
import plg.websocket.slWebsocketManager;
import sketchserver.SketchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static plg.TestHost.find;
import static plg.TestHost.foldingPass;
import static plg.TestHost.isShowing;
import static plg.TestHost.mouse;
import static plg.TestHost.onEdt;
import static plg.TestHost.runAction;
import static plg.TestHost.showing;
import static plg.TestHost.waitFor;

/**
 * Code anchors in the editor: created at the caret or by a click in pick mode, folded and guarded
 * by the folding pass, shown as overlay icons, deleted from the icon's menu.
 */
public class CodeAnchorJobTest {
    /**
     * The anchor id used in TAG and in the link put on the server.
     */
    private static final String ID = "c-3f2504e0-4f89-41d3-9a0c-0305e82c3301";
    private static final String TAG = "@sketchlink " + ID + " " + DigestUtils.md5Hex("/p/A.java");
    /**
     * Matches a newly created tag: group 1 is "c-" plus 36 hex digits and dashes, group 2 is the
     * 32 hex digits of an MD5, then a space.
     */
    private static final Pattern NEW_TAG = Pattern.compile("@sketchlink (c-[0-9a-f-]{36}) ([0-9a-f]{32}) ");

    private Project project;
    private Editor editor;
    private Document document;
    /**
     * Stays null unless a test starts a server, which close() checks.
     */
    @Nullable
    private SketchServer server;

    private void open(@NotNull String javaText) throws Exception {
        project = TestHost.openProject(javaText);
        editor = TestHost.createEditor(project);
        document = editor.getDocument();
    }

    @After
    public void close() throws Exception {
        TestHost.closeProject(project);
        if (server != null) {
            server.stop();
        }
    }

    private void connect() throws Exception {
        slWebsocketManager.getInstance(project).connect();
        waitFor("the connection", () -> slWebsocketManager.getInstance(project).isConnected());
    }

    private void caretAt(@NotNull String text) {
        // One past the match puts the caret inside the element: for "class Shop" it lands on the
        // "l" of "class"; text that is not found gives offset 0.
        editor.getCaretModel().moveToOffset(document.getText().indexOf(text) + 1);
    }

    @NotNull
    private OverlayContainerImpl overlay() {
        // The first overlay container below the editor's content component.
        return find(editor.getContentComponent(), OverlayContainerImpl.class, any -> true);
    }

    /**
     * The icon shown at the tag starting at the offset.
     */
    @NotNull
    private OverlayComponent iconAt(int tagOffset) throws Exception {
        // Searched on the event dispatch thread; icons without a positional element are skipped,
        // and only an element starting exactly at tagOffset matches.
        OverlayComponent found = onEdt(() -> find(overlay(), OverlayComponent.class, component -> {
            OverlayElement element = component.getOverlayElement();
            return element.getPositionalElement() != null && element.getPositionalElement().getTextRange().getStartOffset() == tagOffset;
        }));
        assertNotNull("an icon at " + tagOffset, found);
        return found;
    }

    @Nullable
    private FoldRegion foldAt(int offset) {
        // Only the start offset is compared; the first region starting there is returned, or null
        // when none does.
        for (FoldRegion region : ((HostEditor) editor).getFoldingModel().getAllFoldRegions()) {
            if (region.getStartOffset() == offset) {
                return region;
            }
        }
        return null;
    }

    private void show() throws Exception {
        onEdt(() -> {
            // A visible window makes the editor's components showing, which popup menus and
            // searches through showing windows need.
            JFrame frame = new JFrame();
            frame.add(editor.getComponent());
            frame.setSize(800, 600);
            frame.setVisible(true);
        });
    }

    /**
     * A paint of the editor, as its window does after a change.
     */
    private void paint() throws Exception {
        // Paints onto an off-screen 800x600 image; tests call this before counting overlay
        // elements after a deletion.
        onEdt(() -> editor.getContentComponent().paint(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB).getGraphics()));
    }

    /**
     * Runs the edit and checks that it is one command, with every document change inside it.
     */
    private void assertOneCommand(@NotNull ThrowingRunnable edit) throws Throwable {
        // One-element arrays, so the proxy handler and the anonymous listener can increment them.
        int[] started = new int[1];
        int[] changesOutside = new int[1];
        Disposable listening = Disposer.newDisposable();
        // The listener is a dynamic proxy: it counts calls to commandStarted, and every other void
        // call gets null.
        CommandProcessor.getInstance().addCommandListener((CommandListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{CommandListener.class}, (proxy, method, args) -> {
                    // Equality by identity, so the Disposer can find and remove this same
                    // listener.
                    if (method.getName().equals("equals")) {
                        return proxy == args[0];
                    }
                    started[0] += method.getName().equals("commandStarted") ? 1 : 0;
                    // hashCode must return an int; the identity hash keeps it consistent with
                    // equals.
                    return method.getName().equals("hashCode") ? System.identityHashCode(proxy) : null;
                }), listening);
        document.addDocumentListener(new DocumentAdapter() {
            @Override
            public void documentChanged(DocumentEvent e) {
                // A change counts as outside when no command is running at that moment.
                changesOutside[0] += CommandProcessor.getInstance().getCurrentCommand() == null ? 1 : 0;
            }
        }, listening);
        try {
            edit.run();
        } finally {
            // Both listeners go even when the edit throws, so they cannot count changes made by
            // later steps.
            Disposer.dispose(listening);
        }
        // Exactly one command started, and no document change happened outside it.
        assertEquals(1, started[0]);
        assertEquals(0, changesOutside[0]);
    }

    @Test
    public void createsAnchorsAtTheCaretOnAClassAMethodAndAFieldOfTheDemo() throws Throwable {
        project = TestHost.openDemoProject();
        document = CoreHost.getInstance().getDocument(CoreHost.getInstance().getSourceRoot(project).findFileByRelativePath("demo/Shop.java"));
        editor = onEdt(() -> EditorFactory.getInstance().createEditor(document, project));
        // Each pair gives the text the caret goes into and the element kind the action's text
        // names.
        String[][] cases = {{"class Shop", "Class"}, {"sell(", "Method"}, {"stock =", "Field"}};
        for (String[] element : cases) {
            caretAt(element[0]);
            // No: go on without connecting.
            HostDialogs.setScriptedAnswers(1);
            // runAction returns the text that the action's update gave it, which names the element
            // under the caret.
            assertOneCommand(() -> assertEquals("Create a new link anchor for " + element[1],
                    runAction("Sketchlink.CreateAnchor", editor.getContentComponent())));
            // Each new tag is folded and gets its icon before the next one is created.
            foldingPass(editor);
        }
        PsiClass shop = ((PsiJavaFile) PsiDocumentManager.getInstance(project).getPsiFile(document)).getClasses()[0];
        PsiDocCommentOwner[] owners = {shop, shop.findMethodsByName("sell", false)[0], shop.findFieldByName("stock", false)};
        for (PsiDocCommentOwner owner : owners) {
            // lookingAt requires the tag text to start with the new-tag pattern.
            Matcher tag = NEW_TAG.matcher(owner.getDocComment().findTagByName("sketchlink").getText());
            assertTrue(owner.getDocComment().getText(), tag.lookingAt());
            // The hash comes from the demo file's project path, not from "/p/A.java".
            assertEquals(DigestUtils.md5Hex("/demo/Shop.java"), tag.group(2));
            // The icon at the tag's start carries the anchor whose id is in the tag.
            assertEquals(tag.group(1), ((SketchlinkOverlayElementImpl) iconAt(owner.getDocComment().findTagByName("sketchlink")
                    .getTextRange().getStartOffset()).getOverlayElement()).getLocalAnchor().getAnchorId());
        }
        // The class's existing comment text is kept when the tag is added to it.
        assertTrue(owners[0].getDocComment().getText().contains("A tiny shop"));
    }

    @Test
    public void refusesWithABalloonWhileTheFileHasErrors() throws Exception {
        // "int x = ;" gives the file a syntax error.
        open("package p;\npublic class A {\n    void a() {\n    }\n    int x = ;\n}\n");
        String before = document.getText();
        caretAt("a()");
        // Answer 1, No, in case the action asks to connect; the error check must refuse before any
        // edit.
        HostDialogs.setScriptedAnswers(1);
        runAction("Sketchlink.CreateAnchor", editor.getContentComponent());
        assertEquals(before, document.getText());
        String message = slApplicationState.RESOURCE_BUNDLE.getString("can.t.insert.new.anchors.while.there.are.errors.in.the.file");
        // The refusal shows only as a balloon with the resource bundle's message.
        waitFor("the balloon", () -> isShowing(message));
    }

    @Test
    public void asksToConnectFirstCancelStopsAndYesConnects() throws Exception {
        open("package p;\npublic class A {\n    void a() {\n    }\n}\n");
        server = TestHost.startServer(project);
        String before = document.getText();
        caretAt("a()");
        // Answer 2, Cancel: the action stops with no edit and no connection.
        HostDialogs.setScriptedAnswers(2);
        runAction("Sketchlink.CreateAnchor", editor.getContentComponent());
        assertEquals(before, document.getText());
        assertFalse(slWebsocketManager.getInstance(project).isConnected());

        // Answer 0, Yes: the action connects and inserts a new tag.
        HostDialogs.setScriptedAnswers(0);
        runAction("Sketchlink.CreateAnchor", editor.getContentComponent());
        Matcher tag = NEW_TAG.matcher(document.getText());
        assertTrue(tag.find());
        foldingPass(editor);
        // The anchor reaches the server after the connection, so its metadata is polled for.
        waitFor("the new anchor on the server", () -> server.getStore().getMetaData(tag.group(1)) != null);
    }

    @Test
    public void aClickInPickModeCreatesTheAnchorAndItsServerUpdateWaitsForTheModeToEnd() throws Exception {
        open("package p;\npublic class A {\n    void a() {\n    }\n\n    void b() {\n    }\n}\n");
        server = TestHost.startServer(project);
        connect();
        // The first run of the action enters pick mode.
        runAction("Sketchlink.CreateAnchorDnD", editor.getContentComponent());
        int offset = document.getText().indexOf("b()");
        Point point = editor.visualPositionToXY(editor.offsetToVisualPosition(offset));
        // Two pixels right of the start of "b()" and half a line down, so the point lies inside
        // that line.
        point.translate(2, editor.getLineHeight() / 2);
        onEdt(() -> {
            // A move comes before the click, as with a real pointer.
            mouse(editor.getContentComponent(), MouseEvent.MOUSE_MOVED, point.x, point.y, MouseEvent.NOBUTTON);
            mouse(editor.getContentComponent(), MouseEvent.MOUSE_CLICKED, point.x, point.y, MouseEvent.BUTTON1);
        });
        foldingPass(editor);
        PsiClass a = ((PsiJavaFile) PsiDocumentManager.getInstance(project).getPsiFile(document)).getClasses()[0];
        Matcher tag = NEW_TAG.matcher(a.findMethodsByName("b", false)[0].getDocComment().getText());
        assertTrue(tag.find());
        // Only the clicked method b() gets a comment; a() stays without one.
        assertNull(a.findMethodsByName("a", false)[0].getDocComment());
        waitFor("the anchor", () -> SketchlinkManager.getInstance(project).getKnownAnchor(tag.group(1)) != null);
        // The server answers that it does not know the anchor; the plugin's create request waits.
        Thread.sleep(500);
        // After half a second the server still has no metadata for the anchor.
        assertNull(server.getStore().getMetaData(tag.group(1)));

        // Running the action again ends pick mode, and the waiting create request then reaches the
        // server.
        runAction("Sketchlink.CreateAnchorDnD", editor.getContentComponent());
        waitFor("the new anchor on the server", () -> server.getStore().getMetaData(tag.group(1)) != null);
    }

    @Test
    public void pickModeLetsGoOfAClosedProject() throws Exception {
        open("package p;\npublic class A {\n}\n");
        runAction("Sketchlink.CreateAnchorDnD", editor.getContentComponent());
        TestHost.closeProject(project);
        // Only a weak reference is kept, so this test holds nothing that keeps the project alive.
        WeakReference<Project> closed = new WeakReference<>(project);
        // @After closes this one.
        open("package p;\n");
        // Up to 20 collections 50 ms apart, about a second, stopping once the reference clears.
        for (int i = 0; i < 20 && closed.get() != null; i++) {
            System.gc();
            Thread.sleep(50);
        }
        // A cleared reference shows that pick mode kept no strong reference to the closed project.
        assertNull(closed.get());
    }

    @Test
    public void deleteFromTheIconMenuRemovesTheTagOrTheWholeCommentTheIconAndTheLiveLink() throws Throwable {
        // The only content of b's comment, so deleting it removes the whole comment; a's comment
        // also has text and keeps it.
        String onlyTag = "@sketchlink c-9b2c0d1e-5f6a-4b7c-8d9e-0f1a2b3c4d5e " + DigestUtils.md5Hex("/p/A.java");
        open("package p;\npublic class A {\n    /**\n     * Adds.\n     * " + TAG + "\n     */\n    void a() {\n    }\n\n"
                + "    /**\n     * " + onlyTag + "\n     */\n    int b;\n}\n");
        // The anchor has a live link to a sketch on the server.
        server = TestHost.startServer(project);
        String other = "s-7c9e6679-7425-40de-944b-e07fc1f90ae7";
        server.getStore().putSvg(other, "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"10\" height=\"10\"/>");
        server.getStore().putLink(ID, other, false);
        connect();
        SketchlinkManager manager = SketchlinkManager.getInstance(project);
        LocalLinkAnchor anchor = (LocalLinkAnchor) manager.getKnownAnchor(ID);
        // Waits until the sketch is known and the link between the anchor and the sketch has
        // arrived from the server.
        waitFor("the link", () -> manager.getKnownAnchor(other) != null && manager.isLinked(anchor, manager.getKnownAnchor(other), false));
        LinkAnchor sketch = manager.getKnownAnchor(other);
        show();

        OverlayComponent icon = iconAt(document.getText().indexOf(TAG));
        // A right click (button 3) on the icon opens its menu.
        onEdt(() -> mouse(icon, MouseEvent.MOUSE_CLICKED, 2, 2, MouseEvent.BUTTON3));
        JMenuItem delete = onEdt(() -> showing(JMenuItem.class, item -> item.isShowing() && "Delete Link Anchor".equals(item.getText())));
        assertNotNull(delete);
        // The delete must run as one command with every document change inside it.
        assertOneCommand(() -> onEdt(() -> delete.doClick()));
        // Commits the documents, so the PSI reflects the deletion.
        PsiDocumentManager.getInstance(project).commitAllDocuments();
        PsiClass a = ((PsiJavaFile) PsiDocumentManager.getInstance(project).getPsiFile(document)).getClasses()[0];
        assertTrue(a.findMethodsByName("a", false)[0].getDocComment().getText().contains("Adds."));
        assertFalse(document.getText().contains(TAG));
        // The sketch no longer lists the deleted anchor among its links.
        assertFalse(manager.getLinksNotDeprecated(sketch).contains(anchor));
        paint();
        // After a paint, the deleted icon's element is gone from the overlay.
        assertFalse(overlay().getOverlayElements().contains(icon.getOverlayElement()));

        // Runs the delete action with the remaining icon as its context instead of through the
        // menu.
        runAction("Sketchlink.DeleteCodeAnchor", iconAt(document.getText().indexOf(onlyTag)));
        PsiDocumentManager.getInstance(project).commitAllDocuments();
        // A comment that held only the tag is removed as a whole.
        assertNull(a.findFieldByName("b", false).getDocComment());
        paint();
        assertEquals(0, overlay().getOverlayElements().size());
    }

    @Test
    public void theFoldingPassFoldsTagsByStyleKeepsThemFoldedAndGuardsThemWhileProtected() throws Exception {
        // A one-line doc comment inside the method body, with a second anchor id.
        String inMethod = "/** @sketchlink c-9b2c0d1e-5f6a-4b7c-8d9e-0f1a2b3c4d5e " + DigestUtils.md5Hex("/p/A.java") + " */";
        open("package p;\npublic class A {\n    /**\n     * " + TAG + "\n     */\n    void a() {\n        " + inMethod + "\n        a();\n    }\n}\n");
        int tag = document.getText().indexOf(TAG);
        int comment = document.getText().indexOf(inMethod);
        slCurrentProjectSettings settings = slCurrentProjectSettings.getInstance(project);
        // Expected placeholders by folding style 0, 1 and 2, set one after another.
        String[] placeholders = {"  ", "  @sketchlink", "@sketchlink "};
        for (int style = 0; style < placeholders.length; style++) {
            settings.setFoldingStyle(style);
            foldingPass(editor);
            assertEquals(placeholders[style], foldAt(tag).getPlaceholderText());
            // The fold spans the whole tag, from its start to its last character.
            assertEquals(tag + TAG.length(), foldAt(tag).getEndOffset());
            assertFalse(foldAt(tag).isExpanded());
            // A comment inside a method folds whole, and is hidden whatever the style ...
            assertEquals(comment + inMethod.length(), foldAt(comment).getEndOffset());
            assertEquals("  ", foldAt(comment).getPlaceholderText());
        }
        // ... unless the folding style is chosen for it too.
        settings.setSketchAnchorsInMethodsUseFoldingStyle(true);
        foldingPass(editor);
        assertEquals("@sketchlink ", foldAt(comment).getPlaceholderText());
        // Without the always-folded option, the fold may still be expanded.
        assertFalse(foldAt(tag).shouldNeverExpand());
        settings.setSketchAnchorAlwaysFolded(true);
        foldingPass(editor);
        assertTrue(foldAt(tag).shouldNeverExpand());

        settings.setSketchAnchorsProtected(true);
        foldingPass(editor);
        // A later pass keeps one guarded block per tag.
        foldingPass(editor);
        // Two tags give two guarded blocks; the second pass adds none.
        assertEquals(2, ((DocumentEx) document).getGuardedBlocks().size());
        JTextArea text = (JTextArea) editor.getContentComponent();
        // Offset tag + 5 falls between "@sket" and "chlink"; while the tags are protected, the
        // guarded block rejects the insert.
        onEdt(() -> text.insert("x", tag + 5));
        assertFalse(document.getText().contains("@sketxchlink"));
        settings.setSketchAnchorsProtected(false);
        foldingPass(editor);
        // With protection off, the same insert goes through and changes the tag text.
        onEdt(() -> text.insert("x", tag + 5));
        assertTrue(document.getText().contains("@sketxchlink"));
    }

    @Test
    public void twoTagsWithOneIdBecomeARangeWithItsLeftIconAtTheUpperTagAndBothTagsFoldedAndADeleteLeavesNoStaleIcon() throws Exception {
        open("package p;\npublic class A {\n    /** a */\n    void a() {\n    }\n\n    /**\n     * " + TAG + "\n     */\n    void b() {\n    }\n}\n");
        show();
        foldingPass(editor);
        // The tag is copied to a(): the known anchor is the lower one.
        onEdt(() -> ((JTextArea) editor.getContentComponent()).replaceRange(
                "a\n     * " + TAG + "\n     ", document.getText().indexOf("a */"), document.getText().indexOf("a */") + 1));
        foldingPass(editor);
        // The copied tag in a()'s comment is now the upper one, and b()'s tag is the lower one.
        int upper = document.getText().indexOf(TAG);
        int lower = document.getText().lastIndexOf(TAG);
        // Both tags form one range anchor, whose own overlay element is the icon at the upper tag.
        LocalLinkAnchor range = ((SketchlinkOverlayElementImpl) iconAt(upper).getOverlayElement()).getLocalAnchor();
        assertEquals(range.getOverlayElement(), iconAt(upper).getOverlayElement());
        // The lower icon points to the same range anchor.
        assertEquals(range, ((SketchlinkOverlayElementImpl) iconAt(lower).getOverlayElement()).getLocalAnchor());
        assertEquals(2, overlay().getOverlayElements().size());
        assertEquals(upper + TAG.length(), foldAt(upper).getEndOffset());
        // Each tag has its own fold, ending at that tag's last character.
        assertEquals(lower + TAG.length(), foldAt(lower).getEndOffset());

        // Delete from the right icon takes the upper tag; the lower one is then a single anchor.
        runAction("Sketchlink.DeleteCodeAnchor", iconAt(lower));
        foldingPass(editor);
        paint();
        // After the delete, the paint leaves one icon, for the single anchor that remains.
        assertEquals(1, overlay().getOverlayElements().size());
        runAction("Sketchlink.DeleteCodeAnchor", iconAt(document.getText().indexOf(TAG)));
        // Deleting the remaining anchor leaves no copy of the tag in the file.
        assertFalse(document.getText().contains(TAG));
    }

    @Test
    public void anAnchorMovedByCutAndPasteShowsItsIconAtItsNewPlace() throws Exception {
        String comment = "/**\n     * " + TAG + "\n     */\n    ";
        open("package p;\npublic class A {\n    " + comment + "void a() {\n    }\n\n    void b() {\n    }\n}\n");
        show();
        foldingPass(editor);
        JTextArea text = (JTextArea) editor.getContentComponent();
        // The cut takes the whole comment with the indentation after it, so the paste leaves b()
        // indented as before.
        int cut = document.getText().indexOf(comment);
        onEdt(() -> text.replaceRange("", cut, cut + comment.length()));
        foldingPass(editor);
        paint();
        // Pasted before "void b()", so the comment now belongs to b().
        onEdt(() -> text.insert(comment, document.getText().indexOf("void b()")));
        foldingPass(editor);
        paint();
        OverlayComponent icon = iconAt(document.getText().indexOf(TAG));
        // The icon's element is still valid after the cut and the paste, and the icon shows at the
        // tag's new offset.
        assertTrue(icon.getOverlayElement().isValid());
        assertTrue(icon.isVisible());
    }

    @Test
    public void hoveringAnIconHighlightsTheAnchorsCodeAndAnIconInsideACollapsedFoldIsHidden() throws Exception {
        open("package p;\npublic class A {\n    /**\n     * " + TAG + "\n     */\n    void a() {\n        int x = 1;\n        /** "
                + "@sketchlink c-9b2c0d1e-5f6a-4b7c-8d9e-0f1a2b3c4d5e " + DigestUtils.md5Hex("/p/A.java") + " */\n        x++;\n    }\n}\n");
        foldingPass(editor);
        OverlayComponent icon = iconAt(document.getText().indexOf(TAG));
        Highlighter highlighter = ((JTextArea) editor.getContentComponent()).getHighlighter();
        // The method's name "a" is one character, so its highlight runs from name to name + 1.
        int name = document.getText().indexOf("a()");
        onEdt(() -> mouse(icon, MouseEvent.MOUSE_ENTERED, 2, 2, MouseEvent.NOBUTTON));
        assertTrue(highlights(highlighter, name, name + 1));
        // Leaving the icon removes the highlight of the method's name.
        onEdt(() -> mouse(icon, MouseEvent.MOUSE_EXITED, -2, -2, MouseEvent.NOBUTTON));
        assertFalse(highlights(highlighter, name, name + 1));

        OverlayComponent inFold = iconAt(document.getText().indexOf("@sketchlink c-9b2c"));
        FoldRegion fold = foldAt(document.getText().indexOf("/** @sketchlink c-9b2c"));
        assertFalse(fold.isExpanded());
        // An icon inside a collapsed fold is hidden until that fold is expanded.
        assertFalse(inFold.isVisible());
        onEdt(() -> fold.setExpanded(true));
        assertTrue(inFold.isVisible());
        // Expanding one fold leaves the other icon visible.
        assertTrue(icon.isVisible());
    }

    /**
     * True only for a highlight with exactly this start and end offset.
     */
    private static boolean highlights(@NotNull Highlighter highlighter, int start, int end) {
        for (Highlighter.Highlight highlight : highlighter.getHighlights()) {
            if (highlight.getStartOffset() == start && highlight.getEndOffset() == end) {
                return true;
            }
        }
        return false;
    }
}
