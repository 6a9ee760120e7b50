// Stand-in for the IntelliJ platform class com.intellij.openapi.editor.impl.FoldingModelImpl.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.FoldRegion;
import com.intellij.openapi.editor.FoldingGroup;
import com.intellij.openapi.editor.FoldingModel;
import com.intellij.openapi.editor.ex.DocumentEx;
import com.intellij.openapi.editor.ex.FoldingListener;
import com.intellij.openapi.util.Disposer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The fold regions of one editor. Regions follow document edits like range markers. A change of
 * a region's expanded state is told to the listeners at once; runBatchFoldingOperation tells them
 * onFoldProcessingEnd afterwards.
 */
public class FoldingModelImpl implements FoldingModel {
    private final Editor myEditor;
    private final List<FoldRegion> myRegions = new CopyOnWriteArrayList<>();
    private final List<FoldingListener> myListeners = new CopyOnWriteArrayList<>();

    public FoldingModelImpl(@NotNull Editor editor) {
        myEditor = editor;
    }

    /**
     * The listener is removed when parentDisposable is disposed.
     */
    public void addListener(@NotNull FoldingListener listener, @NotNull Disposable parentDisposable) {
        myListeners.add(listener);
        Disposer.register(parentDisposable, () -> myListeners.remove(listener));
    }

    @NotNull
    public FoldRegion[] getAllFoldRegions() {
        return myRegions.toArray(new FoldRegion[0]);
    }

    /**
     * Adds an expanded region.
     */
    @NotNull
    public FoldRegion createFoldRegion(int startOffset, int endOffset, @NotNull String placeholderText,
                                    @Nullable FoldingGroup group, boolean neverExpands) {
        // Any offsets give a region, even overlapping ones, and no batch is needed; the platform
        // returns null for invalid or overlapping regions and wants them added in
        // runBatchFoldingOperation.
        FoldRegion region = new Region(startOffset, endOffset, placeholderText, group, neverExpands);
        myRegions.add(region);
        return region;
    }

    /**
     * A collapsed region is expanded first, so the listeners hear that its range shows again.
     */
    public void removeFoldRegion(@NotNull FoldRegion region) {
        region.setExpanded(true);
        myRegions.remove(region);
        region.dispose();
    }

    public void runBatchFoldingOperation(@NotNull Runnable operation) {
        // Every call, nested or not, sends onFoldProcessingEnd; the platform sends it only when
        // the outermost batch ends.
        operation.run();
        for (FoldingListener listener : myListeners) {
            listener.onFoldProcessingEnd();
        }
    }

    private class Region extends RangeMarkerImpl implements FoldRegion {
        private final String myPlaceholderText;
        private final FoldingGroup myGroup;
        private final boolean myNeverExpands;
        private boolean myExpanded = true;

        Region(int startOffset, int endOffset, @NotNull String placeholderText, @Nullable FoldingGroup group,
               boolean neverExpands) {
            super((DocumentEx) myEditor.getDocument(), startOffset, endOffset, true);
            myPlaceholderText = placeholderText;
            myGroup = group;
            myNeverExpands = neverExpands;
        }

        @NotNull
        @Override
        public Editor getEditor() {
            return myEditor;
        }

        @Override
        public boolean isExpanded() {
            return myExpanded;
        }

        @Override
        public void setExpanded(boolean expanded) {
            // A region that should never expand still expands here, unlike the platform, which
            // keeps it collapsed.
            if (myExpanded == expanded) {
                return;
            }
            myExpanded = expanded;
            for (FoldingListener listener : myListeners) {
                listener.onFoldRegionStateChange(this);
            }
        }

        @NotNull
        @Override
        public String getPlaceholderText() {
            return myPlaceholderText;
        }

        @Nullable
        @Override
        public FoldingGroup getGroup() {
            return myGroup;
        }

        @Override
        public boolean shouldNeverExpand() {
            return myNeverExpands;
        }
    }
}
