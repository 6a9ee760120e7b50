package plg.actions.quicktesting;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.event.EditorFactoryAdapter;
import com.intellij.openapi.editor.event.EditorFactoryEvent;
import com.intellij.openapi.editor.event.EditorFactoryListener;
import com.intellij.openapi.editor.markup.HighlighterLayer;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.IconLoader;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plg.sketchlinks.SketchlinkManager;
import plg.slCurrentProjectSettings;
import plg.ui.SketchlinkColors;
import plg.websocket.slWebsocketManager;

/**
 * Toggle action for a per-project pick mode. While the mode is on, moving the mouse over an editor
 * highlights the linkable element under the cursor, and a left click creates a sketchlink for it.
 */
public class CreateNewCodeAnchorDnDAction extends AnAction implements Disposable {

    private static final Icon myEnabledIcon = IconLoader.getIcon("/plg/ui/icons/createAnchor_enabled3.png");
    private static final Icon myDisAbledIcon = IconLoader.getIcon("/plg/ui/icons/createAnchor_disabled.png");

    private final EditorFactoryListener factoryListener;
    /**
     * Concurrent maps, because editor events and action updates may touch them from different call
     * paths. A project leaves the map when it is closed.
     */
    private Map<Editor, MyMouseListener> registeredListeners = new ConcurrentHashMap<>();
    private Map<Project, Boolean> active = new ConcurrentHashMap<>();

    public CreateNewCodeAnchorDnDAction() {
        //register editor creation listener
        this.factoryListener = new EditorFactoryAdapter() {
            @Override
            public void editorCreated(@NotNull EditorFactoryEvent event) {
                addMouseListener(event.getEditor());
            }

            @Override
            public void editorReleased(@NotNull EditorFactoryEvent event) {
                removeMouseListener(event.getEditor());
            }
        };
        // Passing this action as the parent disposable removes the factory listener when the
        // action is disposed.
        EditorFactory.getInstance().addEditorFactoryListener(factoryListener, this);
    }

    @Override
    public void update(AnActionEvent e) {
        Project project = e.getProject();
        if (project == null) {
            return;
        }
        // The first sight of a project only records it as inactive; the icon is left unchanged on
        // that pass.
        if (active.get(project) == null) {
            active.put(project, false);
            forgetOnClose(project);
            return;
        }

        if (active.get(project)) {
            e.getPresentation().setIcon(myEnabledIcon);
        } else {
            e.getPresentation().setIcon(myDisAbledIcon);
        }
    }

    private void addMouseListener(@NotNull Editor editor) {
        Project project = editor.getProject();
        if (project == null) {
            return;
        }
        // An editor from an unseen project registers the project as inactive and gets no listener.
        // This is the same first-sight rule as in update.
        if (active.get(project) == null) {
            active.put(project, false);
            forgetOnClose(project);
            return;
        }
        PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());

        // only for active projects with a file behind the editor
        if (!active.get(project) || (psiFile == null)) {
            return;
        }

        MyMouseListener mouseListener = new MyMouseListener(editor, project, psiFile);
        registeredListeners.put(editor, mouseListener);
        // register in the listeners
        editor.getContentComponent().addMouseListener(mouseListener);
        editor.getContentComponent().addMouseMotionListener(mouseListener);
    }

    /**
     * Drops the project from the map when the project is closed and disposed.
     */
    private void forgetOnClose(@NotNull final Project project) {
        Disposer.register(project, new Disposable() {
            @Override
            public void dispose() {
                active.remove(project);
            }
        });
    }

    private void removeMouseListener(@NotNull Editor editor) {
        MyMouseListener mouseListener = registeredListeners.get(editor);
        if (mouseListener == null) {
            return;
        }

        // Clears any highlight before detaching, so no marker stays in the editor after the mode
        // is turned off.
        mouseListener.unMark();

        editor.getContentComponent().removeMouseMotionListener(mouseListener);
        editor.getContentComponent().removeMouseListener(mouseListener);
        registeredListeners.remove(editor);
    }

    /**
     * Enables and disables Drag and Drop function of all editors
     * for current project. Add or removes mouse listeners to editors
     *
     * @param project current project
     */
    private void checkAllCurrentEditors(@NotNull Project project, boolean enable) {
        // iterate over all editors
        Editor[] allEditors = EditorFactory.getInstance().getAllEditors();
        for (Editor editor : allEditors) {
            // Only editors of the given project are touched; editors of other open projects keep
            // their own state.
            if (project.equals(editor.getProject())) {
                if (enable) {
                    addMouseListener(editor);
                } else {
                    removeMouseListener(editor);

                }
            }
        }
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
        Project project = e.getProject();
        if (project == null) {
            return;
        }
        // switch configuration
        boolean enable;
        // A project missing from the map counts as inactive, so the first click enables the mode.
        if (active.get(project) != null && active.get(project)) {
            enable = false;
            e.getPresentation().setIcon(myDisAbledIcon);
        } else {
            enable = true;
            e.getPresentation().setIcon(myEnabledIcon);
        }
        // set project active - toggle configuration
        if (active.put(project, enable) == null) {
            forgetOnClose(project);
        }
        // register for all current editors
        checkAllCurrentEditors(project, enable);

        // server updates on creation are off while this mode is active
        slWebsocketManager.getInstance(project).setUpdateServerOnCreate(!enable);
    }

    @Override
    public void dispose() {
        // unregister everything
        for (Project project : active.keySet()) {
            // Turns the mode off for every known project, so every listener is detached before the
            // maps are cleared.
            checkAllCurrentEditors(project, false);
        }
        active.clear();
        registeredListeners.clear();
    }

    private class MyMouseListener implements MouseMotionListener, MouseListener {
        private final Editor editor;
        private final PsiFile file;
        private final Project project;
        // local variables
        private PsiElement currentLinkElement;
        private RangeHighlighter currentRangeHightlighter;

        public MyMouseListener(@NotNull Editor editor, @NotNull Project project,  @NotNull PsiFile file) {
            this.editor = editor;
            this.project = project;
            this.file = file;
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            // check if left mouse click
            if (e.getButton() != MouseEvent.BUTTON1) {
                return;
            }
            // check if we have chosen an element
            if (currentLinkElement == null) {
                return;
            }
            // if yes then add it to the project for processing
            SketchlinkManager.getInstance(project).createSketchlink(currentLinkElement);

            // remove marked area
            unMark();

        }

        private void unMark() {
            // remove highlighting if exists
            if (currentRangeHightlighter != null) {
                //set zero element marked
                editor.getMarkupModel().removeHighlighter(currentRangeHightlighter);
                // The highlighter and the element are set together in mark, so they are cleared
                // together here.
                currentRangeHightlighter = null;
                currentLinkElement = null;
            }

        }

        private void mark(@Nullable PsiElement element) {

            if (element == null) {
                unMark();
                return;
            }

            Color color = slCurrentProjectSettings.getInstance(project).getColor(SketchlinkColors.OVERLAY_TARGET);
            TextAttributes attributes = new TextAttributes(null, color, null, null, Font.BOLD);
            currentRangeHightlighter = editor.getMarkupModel().addRangeHighlighter(element.getTextRange().getStartOffset(),
                    element.getTextRange().getEndOffset(),
                    HighlighterLayer.SELECTION,
                    attributes,
                    HighlighterTargetArea.EXACT_RANGE
            );
            currentLinkElement = element;

        }

        @Override
        public void mouseEntered(MouseEvent e) {
        }

        @Override
        public void mouseExited(MouseEvent e) {
        }

        @Override
        public void mousePressed(MouseEvent e) {
        }

        @Override
        public void mouseReleased(MouseEvent e) {
        }

        @Override
        public void mouseDragged(MouseEvent e) {
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            Point point = e.getPoint();
            // compute the current logical position and check if we are on an element or not
            LogicalPosition logicalPosition = editor.xyToLogicalPosition(point);
            int offset = editor.logicalPositionToOffset(logicalPosition);
            PsiElement psiElement = PsiUtil.getElementAtOffset(file, offset);

            //Filter out whitespace elements -- do not process those
            if (psiElement instanceof PsiWhiteSpace) {
                // The whitespace decides which neighbour stands for it. Example: whitespace spans
                // offsets 10 to 15, with a line break at 10 and the next line starting at 11. A
                // cursor at 13 takes the next leaf, and a cursor at 10 takes the previous leaf.
                int linestartoffset = editor.getDocument().getLineStartOffset(editor.getDocument().getLineNumber(psiElement.getTextRange().getEndOffset()));
                // offset is either after end of element or before begin of element
                PsiElement psiWhiteSpaceSibling;
                if (linestartoffset <= offset) {
                    // we are after element == end of element - take next leaf
                    psiWhiteSpaceSibling = PsiTreeUtil.nextLeaf(psiElement, true);
                } else {
                    // fetch previous leaf
                    psiWhiteSpaceSibling = PsiTreeUtil.prevLeaf(psiElement, true);

                }
                // If no neighbouring leaf exists, the whitespace element itself is kept.
                if (psiWhiteSpaceSibling != null) {
                    psiElement = psiWhiteSpaceSibling;
                }
            }

            // now we continue with fetching the topmost element
            PsiElement topmost = SketchlinkManager.TOOLS.getTopmostLinkableElement(psiElement);
            // Staying on the already marked element does nothing, which avoids re-adding the
            // highlighter on every mouse move.
            if (topmost.equals(currentLinkElement)) {
                // element is already the current one - stop processing
                return;
            }

            // now we have another element or None - in both cases we remove the old element
            unMark();

            // Elements that already carry a sketchlink are left unmarked, so they cannot be
            // clicked into a second link.
            if (SketchlinkManager.TOOLS.hasSketchlink(topmost)) {
                // has already a sketchlink - then do not continue
                return;
            }

            // else mark new element
            mark(topmost);
        }
    }

}
