// Stand-in for the IntelliJ platform class com.intellij.openapi.vcs.changes.ChangeListManagerImpl.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.FilePathImpl;
import com.intellij.openapi.vcs.FileStatus;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.standin.GitVcs;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Status and commits through the git command line, run in the project folder. Change lists are
 * kept in memory; outside a git work tree every file is unchanged.
 */
public class ChangeListManagerImpl extends ChangeListManager {
    private static final Logger LOG = Logger.getInstance(ChangeListManagerImpl.class);
    private static final String DEFAULT_LIST = "Default";

    @NotNull
    private final File root;
    private final Map<String, LocalChangeList> changeLists = new LinkedHashMap<>();

    public ChangeListManagerImpl(@NotNull Project project) {
        root = new File(project.getBasePath());
        addChangeList(DEFAULT_LIST, null);
    }

    public static boolean isFileChanged(@NotNull Project project, @NotNull VirtualFile file) {
        return getInstance(project).getChange(file) != null;
    }

    /**
     * Runs git on every call, whereas the platform answers from change state it caches and
     * refreshes in the background.
     */
    @NotNull
    @Override
    public FileStatus getStatus(@NotNull VirtualFile file) {
        String status;
        try {
            // Two letters (index, work tree), e.g. " M", "A ", "??", "!!"; nothing if unchanged.
            status = GitVcs.git(root, "status", "--porcelain", "--ignored", "--", file.getPath());
        }
        catch (VcsException e) {
            return FileStatus.NOT_CHANGED;
        }
        if (status.length() < 2) {
            return FileStatus.NOT_CHANGED;
        }
        status = status.substring(0, 2);
        if (status.equals("??")) {
            return FileStatus.UNKNOWN;
        }
        if (status.equals("!!")) {
            return FileStatus.IGNORED;
        }
        if (status.contains("A")) {
            return FileStatus.ADDED;
        }
        return status.contains("D") ? FileStatus.DELETED : FileStatus.MODIFIED;
    }

    @Nullable
    @Override
    public Change getChange(@NotNull VirtualFile file) {
        FileStatus status = getStatus(file);
        if (status == FileStatus.NOT_CHANGED || status == FileStatus.UNKNOWN || status == FileStatus.IGNORED) {
            return null;
        }
        FilePath path = new FilePathImpl(file);
        return new Change(status == FileStatus.ADDED ? null : new Revision(path, "HEAD"),
                status == FileStatus.DELETED ? null : new Revision(path, "working tree"));
    }

    @Nullable
    @Override
    public LocalChangeList getChangeList(@NotNull String name) {
        return changeLists.get(name);
    }

    @NotNull
    @Override
    public LocalChangeList addChangeList(@NotNull String name, @Nullable String comment) {
        LocalChangeList list = new LocalChangeList(name, comment);
        changeLists.put(name, list);
        return list;
    }

    @NotNull
    @Override
    public LocalChangeList getDefaultChangeList() {
        return changeLists.get(DEFAULT_LIST);
    }

    @Override
    public void commitChanges(@NotNull LocalChangeList changeList, @NotNull List<Change> changes) {
        commit(changes, changeList.getComment());
    }

    /**
     * Stages the changed files and commits just them (git add, git commit).
     *
     * @return false if git failed, e.g. on an empty message or with nothing left to commit
     */
    public boolean commit(@NotNull Collection<Change> changes, @Nullable String message) {
        String[] paths = changes.stream()
                .map(change -> change.getAfterRevision() != null ? change.getAfterRevision() : change.getBeforeRevision())
                .map(revision -> revision.getFile().getPath())
                .toArray(String[]::new);
        try {
            GitVcs.git(root, Stream.concat(Stream.of("add", "-A", "--"), Stream.of(paths)).toArray(String[]::new));
            GitVcs.git(root, Stream.concat(Stream.of("commit", "-m", message == null ? "" : message, "--"),
                    Stream.of(paths)).toArray(String[]::new));
            return true;
        }
        catch (VcsException e) {
            LOG.warn("Commit failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * The committed (HEAD) or the working tree version of a file.
     */
    private static final class Revision implements ContentRevision {
        @NotNull
        private final FilePath file;
        @NotNull
        private final String version;

        /**
         * Holds no content; platform revisions also give getContent and getRevisionNumber, which
         * this stub lacks.
         */
        Revision(@NotNull FilePath file, @NotNull String version) {
            this.file = file;
            this.version = version;
        }

        @NotNull
        @Override
        public FilePath getFile() {
            return file;
        }

        @Override
        public String toString() {
            return file.getPath() + " (" + version + ")";
        }
    }
}
