/*
 * Models a link anchor whose target may lie outside the local project, delegating ID, type, icon
 * and project to a wrapped LinkAnchorImpl while holding metadata in its own field. The constructor
 * sends a metadata request on a pooled thread, and setMetadata stores what it is given and fires a
 * "sketchlink.sketchMetadata" change to registered listeners. When the metadata names the
 * currently open project, setMetadata also queues a search for the ID in local files. The first
 * navigateTo call queues the same kind of search and sets hasSearchedLocally, and every later call
 * shows an explanatory dialog instead.
 */
package plg.sketchlinks;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plg.tools.slSearch;
import plg.ui.preview.PreviewItem;
import plg.websocket.commands.builder.GetArtifactMetaDataRequestBuilder;

/**
 * An anchor whose target is not in the local project; its metadata is requested from the server.
 */
public class RemoteLinkAnchorC implements RemoteLinkAnchor<SketchMetadataTypeC> {
    @NotNull
    private final LinkAnchor myLinkAnchor;
    /**
     * Null until setMetadata is first called; getDescription and navigateTo fall back to
     * placeholder text while it is null.
     */
    private SketchMetadataTypeC myMetadata;

    @Nullable
    private PreviewItem myPreviewItem;
    /**
     * Set only by navigateTo, right after it queues its search rather than when the search
     * finishes; setMetadata never sets it, so each matching setMetadata call before the first
     * navigation queues another search.
     */
    private boolean hasSearchedLocally;
    @NotNull
    private PropertyChangeSupport propertyChangeSupport;

    public RemoteLinkAnchorC(@NotNull String anchorId, @NotNull final Project project) {
        this.hasSearchedLocally = false;
        this.propertyChangeSupport = new PropertyChangeSupport(this);
        this.myLinkAnchor = new LinkAnchorImpl(anchorId, project);

        // The request is sent from a pooled thread so construction does not wait on it, and it is
        // skipped if metadata was already set by the time the task runs.
        ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
            @Override
            public void run() {
                if (getMetadata() == null) {
                    new GetArtifactMetaDataRequestBuilder(RemoteLinkAnchorC.this).send(getProject(), null);
                }
            }
        });
    }

    @Override
    @NotNull
    public Project getProject() {
        return myLinkAnchor.getProject();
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

    @Nullable
    @Override
    public SketchMetadataTypeC getMetadata() {

        return myMetadata;
    }

    @Override
    public void setMetadata(@NotNull final SketchMetadataTypeC metadata) {

        // This runs before the equality check below, so passing identical metadata again still
        // queues a search while no navigation has happened yet.
        if (!hasSearchedLocally && getProject().getName().equals(metadata.getProjectName())) {
            // The target belongs to this project, so look for the ID in the local files.
            DumbService.getInstance(getProject()).smartInvokeLater(new Runnable() {
                @Override
                public void run() {
                    // smartInvokeLater defers this until the IDE leaves dumb mode, when indexes
                    // are usable; it differs from navigateTo's search only in the last argument.
                    new slSearch(getProject()).runSearchForIDs(new String[]{getAnchorId()}, true, false);
                }
            });
        }

        // Unchanged metadata produces no event; the first call passes because myMetadata is still
        // null and equals(null) is false by contract.
        if (metadata.equals(this.myMetadata)) return;

        final SketchMetadataTypeC old = this.myMetadata;
        this.myMetadata = metadata;

        propertyChangeSupport.firePropertyChange("sketchlink.sketchMetadata", old, this.myMetadata);
    }

    @Override
    @NotNull
    public String getDescription() {
        // Reading the field once means the null check and the string building below use the same
        // object.
        SketchMetadataTypeC meta = this.myMetadata;
        if (meta == null) {
            return "Non local source code: no information available";
        } else {
            // For example, type printing as Method, name "run" and project "Demo" give Remote:
            // Method "run" in Project "Demo"; a null or blank name drops the quoted part.
            return "Remote: " + meta.getTargetType() +
                    (meta.getTargetName() != null && !meta.getTargetName().trim().isEmpty() ? " \"" + meta.getTargetName() + "\"" : "") +
                    " in Project \"" + meta.getProjectName() + "\"";
        }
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
        String possibleReasonsStr = "";
        // The possible reasons are only added when the metadata says the target belongs to the
        // project that is open now.
        if (myMetadata != null && getProject().getName().equals(myMetadata.getProjectName())) {
            possibleReasonsStr = "\nPossible Reasons: \n" +
                    "\tThe Anchor describing the Target exists in the repository, but no yet locally. \n" +
                    "\t\tSuggested Solution: Create a pull request for the correct branch\n" +
                    "\tThe Anchor has been created by a different User, who didn't yet push the corresponding code.\n" +
                    "\t\tSuggested Solution: Ask your Colleagues to commit their code";
        }

        // The first call only queues a search and returns; the dialog appears from the second call
        // onward, whatever the search found.
        if (hasSearchedLocally) {
            JOptionPane.showMessageDialog(null, "The Target doesn't exist in the currently opened Project files or " +
                    "could not be found here."
                    + possibleReasonsStr
                    + "\nSketchlink currently doesn't support browsing to Repositories like Github.com , but might" +
                    " in the future."
                    + "\n\nThis ID is used inside a Project called: " + (myMetadata != null ? myMetadata.getProjectName() : "(no metainformation available") +
                    "\nin a file called: " + (myMetadata != null ? myMetadata.getPath() : "(no metainformation available") +
                    "\nand is a " + (myMetadata != null ? myMetadata.getTargetType() + (myMetadata.getTargetName() != null ? " named " + myMetadata.getTargetName() : "") : "(no metainformation available"));
        } else {
            DumbService.getInstance(getProject()).smartInvokeLater(new Runnable() {
                @Override
                public void run() {
                    new slSearch(getProject()).runSearchForIDs(new String[]{getAnchorId()}, true, true);
                }
            });
            hasSearchedLocally = true;
        }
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
        // The listener array is copied into a new ArrayList, so callers get a list they can change
        // without touching the registered listeners.
        return new ArrayList<>(Arrays.asList(propertyChangeSupport.getPropertyChangeListeners()));
    }
}
