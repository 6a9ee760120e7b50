/*
 * Models a remote anchor that belongs to a RemoteLinkAnchorS parent: previews, preview location,
 * stale-data clearing and navigation are all forwarded to that parent. Only the ID, type and icon
 * come from the wrapped LinkAnchorImpl, and the metadata and property-change listeners are kept
 * here. Metadata is requested on a pooled thread at construction and again from preparePreview
 * whenever it is still missing. setMetadata stores new metadata and fires
 * "sketchlink.sketchMetadata", and getDescription shows the metadata's annotation once it is set.
 */
package plg.sketchlinks;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plg.ui.preview.PreviewItem;
import plg.websocket.commands.builder.GetArtifactMetaDataRequestBuilder;

public class RemoteLinkAnchorM implements RemoteLinkAnchor<SketchMetadataTypeM>, LinkAnchorParentOwner, PreviewableAnchor {

    @NotNull
    private final LinkAnchor myLinkAnchor;
    @NotNull
    private final RemoteLinkAnchorS myParentAnchor;
    /**
     * Held here directly, and getProject returns this field rather than asking the wrapped anchor.
     */
    @NotNull
    private final Project project;
    /**
     * Null until setMetadata is first called; while null, getDescription uses the wrapped anchor's
     * text.
     */
    private SketchMetadataTypeM myMetadata;

    @NotNull
    private PropertyChangeSupport propertyChangeSupport;

    public RemoteLinkAnchorM(@NotNull final String anchorId,
                             @NotNull RemoteLinkAnchorS parentanchor,
                             @NotNull Project project) {
        this.propertyChangeSupport = new PropertyChangeSupport(this);
        this.myLinkAnchor = new LinkAnchorImpl(anchorId, project);
        this.myParentAnchor = parentanchor;
        this.project = project;

        // The request runs off the calling thread and is skipped if metadata has already been set
        // when the task starts.
        ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
            @Override
            public void run() {
                if (getMetadata() == null) {
                    new GetArtifactMetaDataRequestBuilder(RemoteLinkAnchorM.this).send(getProject(), null);
                }
            }
        });
    }

    @Override
    @NotNull
    public Project getProject() {
        return this.project;
    }

    /**
     * Returns the same object as getParent, but typed as a RemoteLinkAnchor.
     */
    @NotNull
    public RemoteLinkAnchor getParentAnchor() {
        return this.myParentAnchor;
    }

    @Override
    @Nullable
    public URL getPreviewLocation() {
        return this.myParentAnchor.getPreviewLocation();
    }

    @Override
    public void setPreviewLocation(@NotNull URL rawURL) {
        this.myParentAnchor.setPreviewLocation(rawURL);
    }

    @Nullable
    @Override
    public SketchMetadataTypeM getMetadata() {
        return myMetadata;
    }

    @Override
    public void setMetadata(@NotNull final SketchMetadataTypeM metadata) {
        // Unlike the anchor that searches local files, this setter only stores the value and
        // notifies; equal metadata fires nothing.
        if (metadata.equals(this.myMetadata)) return;

        final SketchMetadataTypeM old = this.myMetadata;
        this.myMetadata = metadata;

        propertyChangeSupport.firePropertyChange("sketchlink.sketchMetadata", old, this.myMetadata);
    }

    @Override
    @NotNull
    public JPanel getPreview() {
        return myParentAnchor.getPreview();
    }

    @Override
    @NotNull
    public PreviewItem getPreviewItem() {
        return this.myParentAnchor.getPreviewItem();
    }

    @Override
    public boolean clearPreviewDataIfOld(boolean forceUnload) {
        return this.myParentAnchor.clearPreviewDataIfOld(forceUnload);
    }

    @Override
    public void preparePreview() {
        // The parent prepares the shared preview first; the metadata request that follows gives a
        // second chance when the constructor's request left the field null.
        this.myParentAnchor.preparePreview();

        ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
            @Override
            public void run() {
                if (getMetadata() == null) {
                    new GetArtifactMetaDataRequestBuilder(RemoteLinkAnchorM.this).send(getProject(), null);
                }
            }
        });
    }

    @Override
    @NotNull
    public String getAnchorId() {
        return myLinkAnchor.getAnchorId();
    }

    @Override
    public void setAnchorId(@NotNull final String id) {
        myLinkAnchor.setAnchorId(id);
    }

    @Override
    @NotNull
    public String getDescription() {
        // The annotation is only used once metadata exists; before that, the text comes from the
        // wrapped LinkAnchorImpl.
        return this.myMetadata != null ?
                myMetadata.getAnnotation()
                : myLinkAnchor.getDescription();

    }

    @Override
    @NotNull
    public LinkAnchor.AnchorTypes getAnchorType() {
        return myLinkAnchor.getAnchorType();
    }

    @Override
    @NotNull
    public ImageIcon getImageIcon() {
        return myLinkAnchor.getImageIcon();
    }

    @Override
    public void navigateTo() {
        // Navigation has no logic of its own here, so it behaves exactly like navigating to the
        // parent anchor.
        myParentAnchor.navigateTo();
    }

    @Override
    @NotNull
    public LinkAnchor getParent() {
        return this.myParentAnchor;
    }

    @Override
    public void addPropertyChangeListener(@NotNull final PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(@NotNull final PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    @NotNull
    @Override
    public List<PropertyChangeListener> getPropertyChangeListeners() {
        // The listener array is copied into a fresh ArrayList, so changing the returned list
        // leaves the registered listeners untouched.
        return new ArrayList<>(Arrays.asList(propertyChangeSupport.getPropertyChangeListeners()));
    }
}
