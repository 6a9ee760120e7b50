// Part of the stand-in IDE (stubs/intellij), which hosts the plugin in place of IntelliJ IDEA.
package com.intellij.standin;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.local.CoreLocalFileSystem;
import com.intellij.openapi.vfs.local.CoreLocalVirtualFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The local file system with writable files (HOST.md A.2 row 2a). It keeps one VirtualFile per
 * path, so the document cached on a file stays the same however the file is found.
 */
final class HostFileSystem extends CoreLocalFileSystem {
    private final Map<File, HostFile> files = new ConcurrentHashMap<>();

    @Nullable
    @Override
    public VirtualFile findFileByIoFile(@NotNull File file) {
        File path = file.toPath().toAbsolutePath().normalize().toFile();
        return path.exists() ? files.computeIfAbsent(path, f -> new HostFile(this, f)) : null;
    }

    private static final class HostFile extends CoreLocalVirtualFile {
        @NotNull
        private final HostFileSystem fileSystem;
        @NotNull
        private final File file;

        HostFile(@NotNull HostFileSystem fileSystem, @NotNull File file) {
            super(fileSystem, file);
            this.fileSystem = fileSystem;
            this.file = file;
        }

        @Override
        public boolean isWritable() {
            return true;
        }

        @Nullable
        @Override
        public VirtualFile getParent() {
            File parent = file.getParentFile();
            return parent == null ? null : fileSystem.findFileByIoFile(parent);
        }

        /**
         * Read from disk on every call, so new files show up.
         */
        @Override
        public VirtualFile[] getChildren() {
            File[] children = file.listFiles();
            return children == null ? EMPTY_ARRAY
                    : Arrays.stream(children).map(fileSystem::findFileByIoFile).filter(Objects::nonNull).toArray(VirtualFile[]::new);
        }

        @NotNull
        @Override
        public OutputStream getOutputStream(Object requestor, long newModificationStamp, long newTimeStamp)
                throws java.io.IOException {
            return new FileOutputStream(file);
        }
    }
}
