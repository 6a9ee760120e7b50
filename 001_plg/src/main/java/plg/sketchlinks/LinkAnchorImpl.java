package plg.sketchlinks;

import com.intellij.openapi.project.Project;

import javax.swing.ImageIcon;

import org.jetbrains.annotations.NotNull;

import plg.slApplicationState;
import plg.tools.slToolBox;
import plg.ui.preview.PreviewManager;

/**
 * The plain anchor holding id and type, without smart pointers. The anchor wrappers delegate to
 * it.
 */
public class LinkAnchorImpl implements LinkAnchor {
    @NotNull
    private final Project project;
    @NotNull
    private String anchorId;
    /**
     * Fixed at construction, so it stays known after the id is emptied by an invalidation.
     */
    @NotNull
    private final AnchorTypes anchorType;

    public LinkAnchorImpl(@NotNull String anchorId, @NotNull Project project) {
        this.anchorId = anchorId;
        this.project = project;
        // Ids that are not valid (e.g. "") fall back to a code anchor.
        AnchorTypes type = SketchlinkManager.TOOLS.checkAnchorType(anchorId);
        this.anchorType = type != null ? type : AnchorTypes.Code_Anchor;
    }

    @NotNull
    @Override
    public Project getProject() {
        return project;
    }

    @NotNull
    @Override
    public String getAnchorId() {
        return anchorId;
    }

    @Override
    public void setAnchorId(@NotNull String id) {
        this.anchorId = id;
    }

    /**
     * Until metadata arrives, the id serves as description.
     */
    @NotNull
    @Override
    public String getDescription() {
        return anchorId;
    }

    @NotNull
    @Override
    public AnchorTypes getAnchorType() {
        return anchorType;
    }

    @NotNull
    @Override
    public ImageIcon getImageIcon() {
        return new ImageIcon(slToolBox.iconToImage(slApplicationState.getInstance().getOverlayIcon()));
    }

    @Override
    public void navigateTo() {
        PreviewManager.openAnchorInLocalTab(anchorId, project);
    }
}
