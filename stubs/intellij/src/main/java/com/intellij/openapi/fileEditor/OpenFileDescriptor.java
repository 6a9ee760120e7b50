// Stand-in for the IntelliJ platform class com.intellij.openapi.fileEditor.OpenFileDescriptor.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;

import org.jetbrains.annotations.NotNull;

/**
 * A place in a file; navigating to it opens the file's editor there.
 */
public class OpenFileDescriptor implements Navigatable {
    private final Project myProject;
    private final VirtualFile myFile;
    private final int myOffset;

    public OpenFileDescriptor(@NotNull Project project, @NotNull VirtualFile file, int offset) {
        myProject = project;
        myFile = file;
        myOffset = offset;
    }

    @NotNull
    public VirtualFile getFile() {
        return myFile;
    }

    public int getOffset() {
        return myOffset;
    }

    /**
     * Only calls openTextEditor; the platform's navigate also throws when the file is invalid and
     * can open other editors or the project view.
     */
    @Override
    public void navigate(boolean requestFocus) {
        FileEditorManager.getInstance(myProject).openTextEditor(this, requestFocus);
    }

    @Override
    public boolean canNavigate() {
        return myFile.isValid();
    }

    @Override
    public boolean canNavigateToSource() {
        return canNavigate();
    }
}
