package plg.actions.quicktesting;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataKeys;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageDialogBuilder;
import com.intellij.openapi.ui.Messages;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiRecursiveElementVisitor;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtil;

import java.text.MessageFormat;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

import plg.sketchlinks.SketchlinkManager;
import plg.slApplicationState;
import plg.tools.slGuiTools;
import plg.websocket.commands.builder.LoggingRequestBuilder;
import plg.websocket.slWebsocketManager;

public class createNewCodeAnchorAction extends AnAction {

    /**
     * Only the menu title is changed here. Without an editor, project or PSI file the text stays
     * as it was.
     */
    @Override
    public void update(@NotNull AnActionEvent e) {
        // The requested object and project that we need for most methods
        final Editor editor = e.getData(DataKeys.EDITOR);
        final Project project = e.getProject();
        if (editor == null || project == null) {
            return;
        }

        // Determine the name of the element type for which an anchor would be created,
        // so that it can be shown in the title of this menu option

        // get the current caret offset, we need this to find the element which we wish to attach the sketchlink to
        final int caretoffset = editor.getCaretModel().getOffset();
        // retrieve the psifile object of the document in the editor
        PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
        if (psiFile == null)
            return;

        // find the most nested element that is currently at the caret offset
        PsiElement psiElement = PsiUtil.getElementAtOffset(psiFile, caretoffset);
        // The leaf at the caret is widened to the element an anchor would attach to, so the title
        // names that element rather than a token.
        psiElement = SketchlinkManager.TOOLS.getTopmostLinkableElement(psiElement);
        // strip the "Psi" prefix and "Impl" suffix from the class name
        String type = psiElement.getClass().getSimpleName();
        // Example: "PsiMethodImpl" gives from 3 and to 9, which yields "Method".
        int from = type.startsWith("Psi") ? 3 : 0;
        int to = type.endsWith("Impl") ? type.length() - 4 : type.length();
        // Example: "PsiPackageStatementImpl" has length 23. Dropping "Impl" gives 19, and taking 9
        // more for "Statement" gives 10, so substring(3, 10) is "Package".
        to = type.endsWith("PackageStatementImpl") ? to - 9 : to;
        type = type.substring(from, to);

        // update the text on the action according to the element a sketchlink would be attached to
        e.getPresentation().setText(MessageFormat.format(slApplicationState.RESOURCE_BUNDLE.getString("create.a.new.link.anchor.for.0"), type));
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {

        // An AtomicBoolean, because the anonymous visitor below can only capture a final local but
        // must still set the flag.
        final AtomicBoolean foundErrors = new AtomicBoolean(false);

        // The requested object and project that we need for most methods
        final Editor editor = e.getData(DataKeys.EDITOR);
        final Project project = e.getProject();
        if (project == null || editor == null) {
            return;
        }

        // Without a server connection, locally created link anchors would not be synchronized
        // with those on the server
        if (!slWebsocketManager.getInstance(project).isConnected()) {
            // not connected; suggest to do so before continuing (makes link anchor work-flow easier)
            MessageDialogBuilder.YesNoCancel yesNoCancel = MessageDialogBuilder.yesNoCancel(
                    slApplicationState.RESOURCE_BUNDLE.getString("connect"),
                    slApplicationState.RESOURCE_BUNDLE.getString("to.keep.locally.existing.sketchanchors.synchronized.with.those.on.the.server.it.is.recommended.to.connect.to.a.sketchlink.server.first.n.nconnect.now")
            );
            // if 'cancel' (2) is pressed, then drop this action; on 'yes' (0) connect first
            int result = yesNoCancel.show();
            // Cancel (2) drops the action. No (1) carries on without connecting.
            if (result == Messages.CANCEL) {
                return;
            }
            // Yes (0) runs the connect action first. The anchor is then created whether or not the
            // connection succeeded.
            if (result == Messages.YES) {
                AnAction a = ActionManager.getInstance().getAction("Sketchlink.ConnectToWebSocket");
                if (a != null)
                    a.actionPerformed(e);
            }
        }

        // get the current caret offset, we need this to find the element which we wish to attach the sketchlink to
        final int caretoffset = editor.getCaretModel().getOffset();
        // retrieve the psifile object of the document in the editor
        PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
        if (psiFile == null)
            return;

        // give up if the file has no document
        Document document = PsiDocumentManager.getInstance(project).getDocument(psiFile);
        if (document == null)
            return;

        // check the PSI file for syntax errors
        PsiRecursiveElementVisitor myVisitor = new PsiRecursiveElementVisitor() {
            @Override
            public void visitElement(@NotNull PsiElement element) {
                if (element instanceof PsiErrorElement) {
                    // The notification is shown only for the first error element, however many
                    // there are.
                    if ( ! foundErrors.get() ) {
                        slGuiTools.ShowNotificationAtBottom(slApplicationState.RESOURCE_BUNDLE.getString("can.t.insert.new.anchors.while.there.are.errors.in.the.file"), project);
                    }
                    foundErrors.set(true);
                    // The children of an error element are not visited, but the walk goes on
                    // through the rest of the file.
                    return;
                }
                super.visitElement(element);
            }
        };
        // The whole file is checked before anything is inserted. A single error stops the action.
        myVisitor.visitFile(psiFile);
        if (foundErrors.get()) {
            return;
        }

        // find the most nested element that is currently at the caret offset
        PsiElement psiElement = PsiUtil.getElementAtOffset(psiFile, caretoffset);
        // if the element at hand is white-space?
        if (psiElement instanceof PsiWhiteSpace) {
            // if the caret lies on or after the start of the line where the white space ends,
            // take the next leaf; otherwise take the previous leaf
            int whitespace_begins_offset = editor.getDocument().getLineStartOffset(editor.getDocument().getLineNumber(psiElement.getTextRange().getEndOffset()));
            PsiElement next = whitespace_begins_offset  <= caretoffset ?
                    PsiTreeUtil.nextLeaf(psiElement, true) :
                    PsiTreeUtil.prevLeaf(psiElement, true);
            // Without a neighbouring leaf, the whitespace element itself is used.
            if (next != null) {
                psiElement = next;
            }
        }

        // create the sketchlink and report it to the server log
        String newSketch = SketchlinkManager.getInstance(project).createSketchlink(psiElement);

        new LoggingRequestBuilder("created link anchor; " + newSketch).send(project);

    }
}
