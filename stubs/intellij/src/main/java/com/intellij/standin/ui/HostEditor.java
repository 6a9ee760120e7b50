// Part of the stand-in IDE (stubs/intellij), which hosts the plugin in place of IntelliJ IDEA.
package com.intellij.standin.ui;

import com.intellij.lang.folding.FoldingBuilder;
import com.intellij.lang.folding.FoldingBuilderEx;
import com.intellij.lang.folding.FoldingDescriptor;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.FoldRegion;
import com.intellij.openapi.editor.FoldingGroup;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.ReadOnlyFragmentModificationException;
import com.intellij.openapi.editor.VisualPosition;
import com.intellij.openapi.editor.event.DocumentAdapter;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.ex.DocumentEx;
import com.intellij.openapi.editor.ex.FoldingListener;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.editor.impl.FoldingModelImpl;
import com.intellij.openapi.editor.impl.RangeMarkerImpl;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.standin.CoreHost;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.LayeredHighlighter;
import javax.swing.text.Position;
import javax.swing.text.View;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The host's editor: a monospaced JTextArea in a JScrollPane, bound both ways to the core Document.
 * Typing goes into the Document inside a command and write action (refused with a beep inside a
 * guarded block); every Document change goes back into the text area, and 300 ms after the last
 * one the document is committed and the folding pass runs. Collapsed fold regions are shaded
 * grey and Ctrl+Period expands or collapses the region at the caret.
 */
public class HostEditor implements Editor {
    private static final int COMMIT_DELAY_MS = 300;
    private static final LayeredHighlighter.LayerPainter FOLD_PAINTER = new Painter(new Color(0xE4E4E4), null);

    private final Document myDocument;
    private final Project myProject;
    private final JTextArea myText = new JTextArea();
    private final JScrollPane myScrollPane = new JScrollPane(myText);
    private final FoldingModelImpl myFoldingModel = new FoldingModelImpl(this);
    private final Disposable myDisposable = Disposer.newDisposable();
    private final Timer myCommitTimer = new Timer(COMMIT_DELAY_MS, e -> commitAndFold());
    private final List<Object> myFoldTags = new ArrayList<>();
    // Set while a Document change is copied into the text area, so the copy is not sent back.
    private boolean mySyncing;

    private final CaretModel myCaretModel = new CaretModel() {
        @Override
        public int getOffset() {
            return myText.getCaretPosition();
        }

        @NotNull
        @Override
        public VisualPosition getVisualPosition() {
            // Folding and soft wraps are not counted, so the visual position always equals the
            // logical one (line, tab-expanded column), unlike IntelliJ, where collapsed fold
            // regions above or before the offset shift the visual line and column.
            return offsetToVisualPosition(getOffset());
        }

        @Override
        public void moveToOffset(int offset) {
            myText.setCaretPosition(offset);
        }
    };

    private final MarkupModel myMarkupModel = new MarkupModel() {
        @NotNull
        @Override
        public RangeHighlighter addRangeHighlighter(int startOffset, int endOffset, int layer, @Nullable TextAttributes textAttributes,
                                                    @NotNull HighlighterTargetArea targetArea) {
            Color fill = textAttributes == null ? null : textAttributes.getBackgroundColor();
            Color border = textAttributes == null ? null : textAttributes.getEffectColor();
            // The layer and target area are ignored, so LINES_IN_RANGE paints only the given
            // offsets rather than whole lines as in IntelliJ. The effect colour is always drawn as
            // a box border, whatever the effect type. Attributes with neither a background nor an
            // effect colour, or null attributes, fill the range yellow; in IntelliJ such a
            // highlighter paints nothing.
            return new Highlight(startOffset, endOffset, new Painter(fill == null && border == null ? Color.YELLOW : fill, border));
        }

        @Override
        public void removeHighlighter(@NotNull RangeHighlighter highlighter) {
            highlighter.dispose();
        }
    };

    HostEditor(@NotNull Document document, @Nullable Project project) {
        myDocument = document;
        myProject = project;
        myText.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        myText.setTabSize(4);
        // Room after the longest line, as the IDE's editor leaves, for an icon at a line's end.
        myText.setMargin(new Insets(0, 0, 0, 4 * myText.getFontMetrics(myText.getFont()).charWidth('m')));
        myText.setText(document.getText());
        myText.setCaretPosition(0);
        ((AbstractDocument) myText.getDocument()).setDocumentFilter(new TypingFilter());
        document.addDocumentListener(new DocumentAdapter() {
            @Override
            public void documentChanged(DocumentEvent e) {
                mySyncing = true;
                try {
                    ((AbstractDocument) myText.getDocument()).replace(e.getOffset(), e.getOldLength(), e.getNewFragment().toString(), null);
                } catch (BadLocationException ex) {
                    throw new IllegalStateException(ex);
                } finally {
                    mySyncing = false;
                }
                myCommitTimer.restart();
            }
        }, myDisposable);
        myCommitTimer.setRepeats(false);
        myFoldingModel.addListener(new FoldingListener() {
            @Override
            public void onFoldRegionStateChange(@NotNull FoldRegion region) {
                updateFoldHighlights();
            }

            @Override
            public void onFoldProcessingEnd() {
                updateFoldHighlights();
            }
        }, myDisposable);
        myText.getInputMap().put(KeyStroke.getKeyStroke("ctrl PERIOD"), "toggleFold");
        myText.getActionMap().put("toggleFold", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                toggleFoldAtCaret();
            }
        });
        myText.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                showPopupMenu(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                showPopupMenu(e);
            }
        });
    }

    /**
     * Runs every folding builder of the host over the editor's PSI file in a read action and
     * replaces the fold regions with the result, inside one batch operation. A region keeps the
     * expanded state of a former region with the same range; a new one is collapsed when its
     * builder says so by default. Regions that never expand stay collapsed.
     */
    public void runFoldingPass() {
        PsiFile psiFile = myProject == null ? null : PsiDocumentManager.getInstance(myProject).getPsiFile(myDocument);
        if (psiFile == null) {
            return;
        }
        List<FoldingDescriptor> descriptors = new ArrayList<>();
        List<String> placeholders = new ArrayList<>();
        List<Boolean> collapsed = new ArrayList<>();
        ApplicationManager.getApplication().runReadAction(() -> {
            for (FoldingBuilder builder : CoreHost.getInstance().getFoldingBuilders()) {
                FoldingDescriptor[] built = builder instanceof FoldingBuilderEx
                        ? ((FoldingBuilderEx) builder).buildFoldRegions(psiFile, myDocument, false)
                        : builder.buildFoldRegions(psiFile.getNode(), myDocument);
                for (FoldingDescriptor descriptor : built) {
                    String placeholder = builder instanceof FoldingBuilderEx
                            ? ((FoldingBuilderEx) builder).getPlaceholderText(descriptor.getElement(), descriptor.getRange())
                            : builder.getPlaceholderText(descriptor.getElement());
                    descriptors.add(descriptor);
                    placeholders.add(placeholder == null ? "..." : placeholder);
                    collapsed.add(builder.isCollapsedByDefault(descriptor.getElement()));
                }
            }
        });
        myFoldingModel.runBatchFoldingOperation(() -> {
            Map<TextRange, Boolean> formerStates = new HashMap<>();
            for (FoldRegion region : myFoldingModel.getAllFoldRegions()) {
                formerStates.put(new TextRange(region.getStartOffset(), region.getEndOffset()), region.isExpanded());
                myFoldingModel.removeFoldRegion(region);
            }
            for (int i = 0; i < descriptors.size(); i++) {
                FoldingDescriptor descriptor = descriptors.get(i);
                TextRange range = descriptor.getRange();
                FoldRegion region = myFoldingModel.createFoldRegion(range.getStartOffset(), range.getEndOffset(), placeholders.get(i),
                        descriptor.getGroup(), descriptor.isNonExpandable());
                region.setExpanded(!region.shouldNeverExpand() && formerStates.getOrDefault(range, !collapsed.get(i)));
            }
        });
    }

    /**
     * Expands or collapses the innermost fold region at the caret, together with the regions of
     * its group.
     */
    private void toggleFoldAtCaret() {
        int offset = myCaretModel.getOffset();
        FoldRegion target = null;
        for (FoldRegion region : myFoldingModel.getAllFoldRegions()) {
            if (region.getStartOffset() <= offset && offset <= region.getEndOffset()
                    && (target == null || region.getStartOffset() >= target.getStartOffset())) {
                target = region;
            }
        }
        if (target == null) {
            return;
        }
        boolean expand = !target.isExpanded();
        FoldRegion clicked = target;
        FoldingGroup group = target.getGroup();
        myFoldingModel.runBatchFoldingOperation(() -> {
            for (FoldRegion region : myFoldingModel.getAllFoldRegions()) {
                if ((region == clicked || group != null && region.getGroup() == group) && !(expand && region.shouldNeverExpand())) {
                    region.setExpanded(expand);
                }
            }
        });
    }

    private void updateFoldHighlights() {
        Highlighter highlighter = myText.getHighlighter();
        for (Object tag : myFoldTags) {
            highlighter.removeHighlight(tag);
        }
        myFoldTags.clear();
        for (FoldRegion region : myFoldingModel.getAllFoldRegions()) {
            if (!region.isExpanded() && region.isValid()) {
                try {
                    // A collapsed region only gets a grey background here; its text stays in the
                    // text area, whereas IntelliJ hides the text and shows the region's
                    // placeholder in its place.
                    myFoldTags.add(highlighter.addHighlight(region.getStartOffset(), region.getEndOffset(), FOLD_PAINTER));
                } catch (BadLocationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private void commitAndFold() {
        if (myProject != null) {
            PsiDocumentManager.getInstance(myProject).commitDocument(myDocument);
            runFoldingPass();
        }
    }

    /**
     * A right click moves the caret there and shows the host's "EditorPopupMenu" group.
     */
    private void showPopupMenu(@NotNull MouseEvent e) {
        if (!e.isPopupTrigger()) {
            return;
        }
        myText.setCaretPosition(myText.viewToModel2D(e.getPoint()));
        ActionGroup group = (ActionGroup) ActionManager.getInstance().getAction("EditorPopupMenu");
        ActionManager.getInstance().createActionPopupMenu(ActionPlaces.EDITOR_POPUP, group).getComponent().show(myText, e.getX(), e.getY());
    }

    /**
     * Called by the factory: stops listening to the Document and leaves the parent component.
     */
    void release() {
        myCommitTimer.stop();
        Disposer.dispose(myDisposable);
        for (FoldRegion region : myFoldingModel.getAllFoldRegions()) {
            region.dispose();
        }
        Container parent = myScrollPane.getParent();
        if (parent != null) {
            parent.remove(myScrollPane);
        }
    }

    @NotNull
    @Override
    public Document getDocument() {
        return myDocument;
    }

    @Nullable
    @Override
    public Project getProject() {
        return myProject;
    }

    @NotNull
    @Override
    public CaretModel getCaretModel() {
        return myCaretModel;
    }

    @NotNull
    @Override
    public JComponent getContentComponent() {
        return myText;
    }

    @NotNull
    @Override
    public JComponent getComponent() {
        return myScrollPane;
    }

    @NotNull
    @Override
    public MarkupModel getMarkupModel() {
        return myMarkupModel;
    }

    @NotNull
    @Override
    public FoldingModelImpl getFoldingModel() {
        return myFoldingModel;
    }

    @Override
    public int getLineHeight() {
        return myText.getFontMetrics(myText.getFont()).getHeight();
    }

    private int getCharWidth() {
        return myText.getFontMetrics(myText.getFont()).charWidth('m');
    }

    @NotNull
    @Override
    public LogicalPosition xyToLogicalPosition(@NotNull Point p) {
        Insets insets = myText.getInsets();
        return new LogicalPosition(Math.max(0, (p.y - insets.top) / getLineHeight()),
                Math.max(0, Math.round((float) (p.x - insets.left) / getCharWidth())));
    }

    @Override
    public int logicalPositionToOffset(@NotNull LogicalPosition pos) {
        if (myDocument.getLineCount() == 0) {
            return 0;
        }
        int line = Math.min(pos.line, myDocument.getLineCount() - 1);
        int offset = myDocument.getLineStartOffset(line);
        int end = myDocument.getLineEndOffset(line);
        int column = 0;
        while (offset < end) {
            column = nextColumn(column, myDocument.getCharsSequence().charAt(offset));
            if (column > pos.column) {
                break;
            }
            offset++;
        }
        return offset;
    }

    @NotNull
    @Override
    public VisualPosition offsetToVisualPosition(int offset) {
        int line = myDocument.getLineNumber(offset);
        int column = 0;
        for (int i = myDocument.getLineStartOffset(line); i < offset; i++) {
            column = nextColumn(column, myDocument.getCharsSequence().charAt(i));
        }
        return new VisualPosition(line, column);
    }

    @NotNull
    @Override
    public Point visualPositionToXY(@NotNull VisualPosition visible) {
        Insets insets = myText.getInsets();
        return new Point(insets.left + visible.column * getCharWidth(), insets.top + visible.line * getLineHeight());
    }

    /**
     * The column after a character at the given column: a tab goes to the next tab stop.
     */
    private int nextColumn(int column, char c) {
        return c == '\t' ? (column / myText.getTabSize() + 1) * myText.getTabSize() : column + 1;
    }

    /**
     * Sends every change typed into the text area to the Document instead; the Document listener
     * copies it back.
     */
    private class TypingFilter extends DocumentFilter {
        @Override
        public void insertString(FilterBypass fb, int offset, String text, AttributeSet attributes) throws BadLocationException {
            replace(fb, offset, 0, text, attributes);
        }

        @Override
        public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
            replace(fb, offset, length, "", null);
        }

        @Override
        public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attributes) throws BadLocationException {
            if (mySyncing) {
                fb.replace(offset, length, text, attributes);
                return;
            }
            String newText = text == null ? "" : text.replace("\r\n", "\n").replace('\r', '\n');
            CommandProcessor.getInstance().executeCommand(myProject, () -> ApplicationManager.getApplication().runWriteAction(() -> {
                DocumentImpl document = (DocumentImpl) myDocument;
                document.startGuardedBlockChecking();
                try {
                    document.replaceString(offset, offset + length, newText);
                } catch (ReadOnlyFragmentModificationException e) {
                    Toolkit.getDefaultToolkit().beep();
                } finally {
                    document.stopGuardedBlockChecking();
                }
            }), "Typing", null);
        }
    }

    /**
     * A highlighter of the markup model: a range marker that paints its range in the text area
     * until it is disposed.
     */
    private class Highlight extends RangeMarkerImpl implements RangeHighlighter {
        private final Object myTag;

        Highlight(int startOffset, int endOffset, @NotNull Highlighter.HighlightPainter painter) {
            super((DocumentEx) myDocument, startOffset, endOffset, true);
            try {
                myTag = myText.getHighlighter().addHighlight(startOffset, endOffset, painter);
            } catch (BadLocationException e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public void dispose() {
            myText.getHighlighter().removeHighlight(myTag);
            super.dispose();
        }
    }

    /**
     * Fills the range with one colour and draws a border around it with another; either may be
     * null.
     */
    private static class Painter extends LayeredHighlighter.LayerPainter {
        private final Color myFill;
        private final Color myBorder;

        Painter(@Nullable Color fill, @Nullable Color border) {
            myFill = fill;
            myBorder = border;
        }

        @Override
        public void paint(Graphics g, int p0, int p1, Shape bounds, JTextComponent c) {
        }

        @Override
        public Shape paintLayer(Graphics g, int p0, int p1, Shape bounds, JTextComponent c, View view) {
            Rectangle r;
            try {
                r = view.modelToView(p0, Position.Bias.Forward, p1, Position.Bias.Backward, bounds).getBounds();
            } catch (BadLocationException e) {
                return null;
            }
            if (myFill != null) {
                g.setColor(myFill);
                g.fillRect(r.x, r.y, r.width, r.height);
            }
            if (myBorder != null) {
                g.setColor(myBorder);
                g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
            }
            return r;
        }
    }
}
