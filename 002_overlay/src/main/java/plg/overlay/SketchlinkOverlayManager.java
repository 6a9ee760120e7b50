package plg.overlay;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.event.EditorFactoryAdapter;
import com.intellij.openapi.editor.event.EditorFactoryEvent;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ui.UIUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows overlay elements on the editors of one project (a project service). It keeps one
 * OverlayContainerImpl per editor and remembers the elements of each file, so that editors opened
 * later show them too. Swing work runs on the event dispatch thread. Elements are recorded by
 * identity, because OverlayElementImpl's hash code changes with its state.
 */
public class SketchlinkOverlayManager {
    @NotNull
    private final Project project;
    /**
     * Used on the event dispatch thread only.
     */
    private final Map<Editor, OverlayContainerImpl> containers = new HashMap<Editor, OverlayContainerImpl>();
    /**
     * The elements per document of a file; guarded by itself.
     */
    private final Map<Document, Set<OverlayElement>> items = new IdentityHashMap<Document, Set<OverlayElement>>();

    public SketchlinkOverlayManager(@NotNull Project project) {
        this.project = project;
        final EditorFactory editorFactory = EditorFactory.getInstance();
        editorFactory.addEditorFactoryListener(new EditorFactoryAdapter() {
            @Override
            public void editorCreated(@NotNull final EditorFactoryEvent event) {
                UIUtil.invokeLaterIfNeeded(() -> addContainer(event.getEditor()));
            }

            @Override
            public void editorReleased(@NotNull final EditorFactoryEvent event) {
                UIUtil.invokeLaterIfNeeded(() -> {
                    final OverlayContainerImpl container = containers.remove(event.getEditor());
                    if (container != null) {
                        container.dispose();
                    }
                });
            }
        }, project);
        // Editors opened before the first use of this service.
        UIUtil.invokeLaterIfNeeded(() -> {
            for (Editor editor : editorFactory.getAllEditors()) {
                addContainer(editor);
            }
        });
    }

    public static SketchlinkOverlayManager getInstance(@NotNull Project project) {
        return ServiceManager.getService(project, SketchlinkOverlayManager.class);
    }

    /**
     * Shows the element on the editors of its file, now and when they open later, and makes it
     * valid again when its positional element is. Adding an element again shows it only once.
     */
    public void addItem(@NotNull final OverlayElement item) {
        final PsiElement element = item.getPositionalElement();
        final Document document = element == null ? null
                : PsiDocumentManager.getInstance(project).getDocument(element.getContainingFile());
        if (document == null) {
            return;
        }
        // An element marked invalid while its tag was gone (cut) is valid again once it is
        // rebound; a component still hiding it is replaced by a new one.
        final boolean revived = element.isValid() && !item.isValid();
        if (revived) {
            item.setValid(true);
        }
        synchronized (items) {
            Set<OverlayElement> fileItems = items.get(document);
            if (fileItems == null) {
                fileItems = Collections.newSetFromMap(new IdentityHashMap<OverlayElement, Boolean>());
                items.put(document, fileItems);
            }
            fileItems.add(item);
        }
        UIUtil.invokeLaterIfNeeded(() -> {
            for (OverlayContainerImpl container : containers.values()) {
                if (container.getEditor().getDocument() == document) {
                    if (revived) {
                        container.removeOverlayElement(item);
                    }
                    container.addOverlayElement(item);
                }
            }
        });
    }

    /**
     * Takes the element off the editors of the file and forgets it.
     */
    public void removeItem(@NotNull final OverlayElement item, @NotNull PsiFile file) {
        final Document document = PsiDocumentManager.getInstance(project).getDocument(file);
        synchronized (items) {
            final Set<OverlayElement> fileItems = items.get(document);
            if (fileItems != null) {
                fileItems.remove(item);
            }
        }
        UIUtil.invokeLaterIfNeeded(() -> {
            for (OverlayContainerImpl container : containers.values()) {
                if (container.getEditor().getDocument() == document) {
                    container.removeOverlayElement(item);
                }
            }
        });
    }

    /**
     * A container for an editor of this project, holding the elements already given for its file.
     */
    private void addContainer(@Nullable Editor editor) {
        if (editor == null || editor.getProject() != project || containers.containsKey(editor)) {
            return;
        }
        final OverlayContainerImpl container = new OverlayContainerImpl(editor);
        containers.put(editor, container);
        synchronized (items) {
            final Set<OverlayElement> fileItems = items.get(editor.getDocument());
            if (fileItems != null) {
                for (OverlayElement item : fileItems) {
                    container.addOverlayElement(item);
                }
            }
        }
    }
}
