// Part of the stand-in IDE (stubs/intellij), which hosts the plugin in place of IntelliJ IDEA.
package com.intellij.standin;

import com.intellij.openapi.vcs.AbstractVcs;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.FilePathImpl;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.VcsType;
import com.intellij.openapi.vcs.history.VcsFileRevision;
import com.intellij.openapi.vcs.history.VcsHistoryProvider;
import com.intellij.openapi.vcs.history.VcsHistorySession;
import com.intellij.openapi.vcs.history.VcsRevisionNumber;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The host's only VCS: the git command line, run in the project folder.
 */
public final class GitVcs extends AbstractVcs {
    @NotNull
    private final File root;

    private GitVcs(@NotNull File root) {
        this.root = root;
    }

    /**
     * @return null if the folder is not inside a git work tree (or git is missing)
     */
    @Nullable
    public static GitVcs forFolder(@NotNull File folder) {
        try {
            git(folder, "rev-parse", "--is-inside-work-tree");
            return new GitVcs(folder);
        }
        catch (VcsException e) {
            return null;
        }
    }

    /**
     * Runs git in the folder and returns its standard output.
     *
     * @throws VcsException if git cannot run or exits with an error
     */
    @NotNull
    public static String git(@NotNull File folder, @NotNull String... args) throws VcsException {
        List<String> command = new ArrayList<>();
        command.add("git");
        command.addAll(Arrays.asList(args));
        try {
            Process process = new ProcessBuilder(command).directory(folder)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) {
                throw new VcsException(String.join(" ", command) + " failed with exit code " + process.exitValue());
            }
            return output;
        }
        catch (IOException | InterruptedException e) {
            throw new VcsException(e.getMessage());
        }
    }

    @NotNull
    @Override
    public String getName() {
        return "Git";
    }

    @NotNull
    @Override
    public VcsType getType() {
        return VcsType.distributed;
    }

    @Override
    public boolean fileExistsInVcs(@NotNull FilePath path) {
        try {
            // A path counts as in VCS only when git lists it as tracked. ls-files --error-unmatch
            // exits nonzero for an untracked path, and any other git failure, including a missing
            // git, also gives false.
            git(root, "ls-files", "--error-unmatch", "--", path.getPath());
            return true;
        }
        catch (VcsException e) {
            return false;
        }
    }

    /**
     * History from git log; git has no branch per revision, so the branch name is null.
     */
    @NotNull
    @Override
    public VcsHistoryProvider getVcsHistoryProvider() {
        return new VcsHistoryProvider() {
            @Override
            public boolean canShowHistoryFor(@NotNull VirtualFile file) {
                return fileExistsInVcs(new FilePathImpl(file));
            }

            @NotNull
            @Override
            public VcsHistorySession createSessionFor(@NotNull FilePath filePath) throws VcsException {
                List<VcsFileRevision> revisions = new ArrayList<>();
                for (String line : git(root, "log", "--format=%H%x09%an%x09%at", "--", filePath.getPath()).split("\n")) {
                    if (!line.isEmpty()) {
                        String[] fields = line.split("\t");
                        // Each log line holds the hash, author and commit time split by tabs. %at
                        // gives seconds since the epoch, and Date takes milliseconds, hence the
                        // factor of 1000.
                        revisions.add(new Revision(fields[0], fields[1], new Date(Long.parseLong(fields[2]) * 1000)));
                    }
                }
                return () -> revisions;
            }
        };
    }

    private static final class Revision implements VcsFileRevision {
        @NotNull
        private final String hash;
        @NotNull
        private final String author;
        @NotNull
        private final Date date;

        Revision(@NotNull String hash, @NotNull String author, @NotNull Date date) {
            this.hash = hash;
            this.author = author;
            this.date = date;
        }

        @Nullable
        @Override
        public String getBranchName() {
            return null;
        }

        @NotNull
        @Override
        public String getAuthor() {
            return author;
        }

        @NotNull
        @Override
        public VcsRevisionNumber getRevisionNumber() {
            return () -> hash;
        }

        @NotNull
        @Override
        public Date getRevisionDate() {
            return date;
        }
    }
}
