/*
 * Inspects the VCS state of the file open in the editor. update relabels the menu entry with the
 * file's status, or with the first missing piece that prevents reading it. actionPerformed shows a
 * dialog of properties of the VCS that owns the file and prints its revision history to standard
 * output. It then puts the file's pending change into a changelist named "Sketchlink", creating
 * that list when absent, commits it through ChangeListManager and opens the commit dialog for the
 * same change. It stops early when the file, the editor, its project, the VCS or the pending
 * change is missing.
 */
package plg.actions.quicktesting;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.vcs.AbstractVcs;
import com.intellij.openapi.vcs.FilePathImpl;
import com.intellij.openapi.vcs.FileStatus;
import com.intellij.openapi.vcs.FileStatusManager;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangeListManager;
import com.intellij.openapi.vcs.changes.ChangeListManagerImpl;
import com.intellij.openapi.vcs.changes.CommitExecutor;
import com.intellij.openapi.vcs.changes.CommitResultHandler;
import com.intellij.openapi.vcs.changes.LocalChangeList;
import com.intellij.openapi.vcs.changes.ui.CommitChangeListDialog;
import com.intellij.openapi.vcs.history.VcsFileRevision;
import com.intellij.openapi.vcs.history.VcsHistorySession;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import org.jetbrains.annotations.NotNull;

public class slGitControl extends AnAction {

    @Override
    public void update(@NotNull AnActionEvent e) {
        // The checks run in order and the first failure sets the label, so a missing editor masks
        // a missing file or project.
        Editor editor = e.getData(DataKeys.EDITOR);
        if (editor == null) {
            e.getPresentation().setText("Git Control: Editor Object not available");
            return;
        }
        VirtualFile vf = e.getData(DataKeys.VIRTUAL_FILE);
        if (vf == null) {
            e.getPresentation().setText("Git Control:null or not loaded");
            return;
        }
        if (editor.getProject() == null) {
            e.getPresentation().setText("Git Control: Project not available");
            return;
        }

        // Get the VCS file status of the given file in the project
        FileStatus fs = FileStatusManager.getInstance(editor.getProject()).getStatus(vf);

        // The status text is appended straight after "File" with no separating space.
        e.getPresentation().setText("Git Control: File" + fs.getText());
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        // For now, just test what methods we can find


        VirtualFile currentFile = DataKeys.VIRTUAL_FILE.getData(e.getDataContext());
        Editor editor = e.getData( DataKeys.EDITOR );

        // With no editor the dialog gets a null parent component.
        if (currentFile == null || editor == null || editor.getProject() == null) {
            JOptionPane.showMessageDialog((editor!=null?editor.getComponent():null),
                    "Some problem with the file, editor or project");
            return;
        }


        // Null when no VCS is configured for this file in the project; the action then ends after
        // a message.
        AbstractVcs vcs = ProjectLevelVcsManager.getInstance(editor.getProject()).getVcsFor(currentFile);
        if (vcs == null) {
            JOptionPane.showMessageDialog(editor.getComponent(),
                    "No VCS found?");
            return;
        }

        String Output;

        // The checkout and history providers may be null; the entries derived from them are
        // guarded and print "null" instead.
        Output = "Name: " + vcs.getName() + "\n" +
                "Type: " + vcs.getType().name() + "\n" +
                "InVCS: " + vcs.fileExistsInVcs(new FilePathImpl(currentFile)) + "\n" +
                "VCS Class: " + vcs.getClass().getCanonicalName() + "\n" +
                "FileStatus: " + FileStatusManager.getInstance(editor.getProject()).getStatus(currentFile).getText() + "\n" +
                "CommitExecutors: " + vcs.getCommitExecutors().size() + "\n" +
                "ChangeList: " + ChangeListManager.getInstance(editor.getProject()).getStatus(currentFile).getText() + "\n" +
                "IsFile Changed: " + ChangeListManagerImpl.isFileChanged(editor.getProject(),currentFile) + "\n" +
                "CheckoutProvider: " + vcs.getCheckoutProvider() + "\n" +
                "Message: " + ((vcs.getCheckoutProvider()==null)?"null":vcs.getCheckoutProvider().getVcsName()) + "\n" +
                "GetStatusEnvironment: " + vcs.getStatusEnvironment() + "\n" +
                "VcsHistoryProvider: " + vcs.getVcsHistoryProvider() + "\n" +
                "History available: " + (vcs.getVcsHistoryProvider()==null?"null":vcs.getVcsHistoryProvider().canShowHistoryFor(currentFile));





        JOptionPane.showMessageDialog(editor.getComponent(),
                Output,
                "slGitControl.java",
                JOptionPane.INFORMATION_MESSAGE);

        // History is read only when a provider exists and accepts this file.
        if ( vcs.getVcsHistoryProvider() != null && vcs.getVcsHistoryProvider().canShowHistoryFor(currentFile)) {
            try {
                VcsHistorySession myHist = vcs.getVcsHistoryProvider().createSessionFor(new FilePathImpl(currentFile));

                if (myHist != null) {
                    List<VcsFileRevision> revList = myHist.getRevisionList();

                    for(VcsFileRevision revision : revList) {
                        // One line per revision: branch, author, revision number and date.
                        System.out.println("List: " + revision.getBranchName() + " & " + revision.getAuthor() + " & " + revision.getRevisionNumber().asString() + " & " + revision.getRevisionDate());
                    }
                }


            } catch (VcsException e1) {
                // A failure here is only printed, and the action goes on to the changelist part.
                e1.printStackTrace();
            }
        }

        // check the changelist / commit related details
        List<Change> myList = new ArrayList<Change>();
        // Null when the file has no pending change, in which case nothing is committed.
        Change mychange = ChangeListManager.getInstance(editor.getProject()).getChange(currentFile);

        // Either condition ends the action before any changelist is touched.
        if (mychange == null || vcs.getCommitExecutors() == null) {
            System.out.println("slGitControl: mychange is null or commitexecutors: " + vcs.getCommitExecutors());
            return;
        }

        myList.add(mychange);

        // report the outcome of the commit to the user
        CommitResultHandler myCommitResultHandler = new CommitResultHandler() {
            @Override
            public void onSuccess(@NotNull String commitMessage) {
                JOptionPane.showMessageDialog(editor.getComponent(),
                        "Commit was a success!\n" + commitMessage);
            }

            @Override
            public void onFailure() {
                JOptionPane.showMessageDialog(editor.getComponent(),
                        "Commit failed!\n");
            }
        };

        // obtain a reference to this commit changelist; it will be here if we created it already earlier, or we will
        // create the changelist first if not yet
        LocalChangeList lcl = ChangeListManager.getInstance(editor.getProject()).getChangeList("Sketchlink");
        // Looked up by name first so that repeated runs reuse the "Sketchlink" list once it
        // exists.
        if (lcl == null) {
            lcl = ChangeListManager.getInstance(editor.getProject()).addChangeList("Sketchlink", "Sketchlink comment");
        }
        // sanity check on the changelist itself
        System.out.println(lcl.getName() + " " + currentFile.isValid() + " " + mychange.getBeforeRevision() + "&" + mychange.getAfterRevision());
        // now commit the change through the change list manager
        ChangeListManager.getInstance(editor.getProject()).commitChanges(lcl, myList);
        // call the commit dialog
        assert vcs.getCommitExecutors() != null;
        // An empty executor list is handed to the dialog.
        List<CommitExecutor> preCommitChecks = new ArrayList<>();
        // The dialog is opened on the default changelist, not the "Sketchlink" list, with a fixed
        // message and the handler above.
        CommitChangeListDialog.commitChanges(editor.getProject(), myList, ChangeListManager.getInstance(editor.getProject()).getDefaultChangeList(), preCommitChecks, false, "Sketchlink comment here", myCommitResultHandler);
    }
}
