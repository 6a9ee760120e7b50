package plg.sketchlinks;

import com.intellij.openapi.project.Project;

import javax.swing.ImageIcon;

import org.jetbrains.annotations.NotNull;

/**
 * Common view of every anchor, local or remote: an id, its type, an icon and a way to navigate to
 * it. The interface declares no equals; implementors provide their own.
 */
public interface LinkAnchor {

    /**
     * The type follows the first letter of the id: "m" marker, "s" sketch, "c" code.
     */
    enum AnchorTypes {
        SVG_Rectangle_Anchor,
        SVG_Anchor,
        Code_Anchor
    }

    @NotNull
    Project getProject();

    @NotNull
    String getAnchorId();

    /**
     * An empty id marks an invalidated anchor.
     */
    void setAnchorId(@NotNull String id);

    @NotNull
    String getDescription();

    @NotNull
    AnchorTypes getAnchorType();

    @NotNull
    ImageIcon getImageIcon();

    void navigateTo();
}
