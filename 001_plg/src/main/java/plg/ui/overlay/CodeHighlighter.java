package plg.ui.overlay;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.markup.EffectType;
import com.intellij.openapi.editor.markup.HighlighterLayer;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;

import java.awt.Font;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import plg.sketchlinks.LocalLinkAnchor;
import plg.slCurrentProjectSettings;
import plg.slProjectComp;
import plg.ui.SketchlinkColors;

/**
 * Marks the code targets of anchors in every open editor of their documents, e.g. while the mouse
 * is over an overlay icon or over a linked marker of a sketch. One instance per project, owned by
 * slProjectComp. Used on the event dispatch thread.
 */
public class CodeHighlighter {
    @NotNull
    private final Project project;
    /**
     * The highlighters currently shown, with the editor that holds each of them.
     */
    @NotNull
    private final Map<RangeHighlighter, Editor> myHighlighters = new HashMap<>();

    public CodeHighlighter(@NotNull Project project) {
        this.project = project;
    }

    @NotNull
    public static CodeHighlighter getInstance(@NotNull Project project) {
        return slProjectComp.getInstance(project).getCodeHighlighter();
    }

    /**
     * Adds a highlight over the target range of each anchor, in the linked-code colours of the
     * project settings. Anchors without a document are skipped.
     */
    public void markCode(@NotNull Set<LocalLinkAnchor> anchors) {
        slCurrentProjectSettings settings = slCurrentProjectSettings.getInstance(project);
        TextAttributes attributes = new TextAttributes(null, settings.getColor(SketchlinkColors.PREVIEW_CODE_LINKED_BACKGROUND),
                settings.getColor(SketchlinkColors.PREVIEW_CODE_LINKED_STROKE), EffectType.BOXED, Font.PLAIN);
        for (LocalLinkAnchor anchor : anchors) {
            Document document = anchor.getDocument();
            if (document == null) {
                continue;
            }
            TextRange range = anchor.getTargetRange();
            for (Editor editor : EditorFactory.getInstance().getEditors(document, project)) {
                RangeHighlighter highlighter = editor.getMarkupModel().addRangeHighlighter(range.getStartOffset(), range.getEndOffset(),
                        HighlighterLayer.SELECTION, attributes, HighlighterTargetArea.EXACT_RANGE);
                myHighlighters.put(highlighter, editor);
            }
        }
    }

    public void unmarkAllRanges() {
        for (Map.Entry<RangeHighlighter, Editor> entry : myHighlighters.entrySet()) {
            entry.getValue().getMarkupModel().removeHighlighter(entry.getKey());
        }
        myHighlighters.clear();
    }
}
