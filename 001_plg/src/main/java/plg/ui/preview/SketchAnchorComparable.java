/*
 * Sorts link anchors in descending string order of a key. The key is the timestamp from type-S
 * metadata when one is found, looking through a remote anchor to its parent. Otherwise it is
 * "0000" plus project name and path, from a local anchor or from type-C metadata, followed by the
 * anchor id. Anchors that are equal compare as 0 before any key is built.
 */
package plg.ui.preview;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plg.sketchlinks.LinkAnchor;
import plg.sketchlinks.LocalLinkAnchor;
import plg.sketchlinks.MetadataOwner;
import plg.sketchlinks.RemoteLinkAnchorM;
import plg.sketchlinks.SketchMetadata;
import plg.sketchlinks.SketchMetadataTypeC;
import plg.sketchlinks.SketchMetadataTypeS;

public class SketchAnchorComparable implements Comparator<LinkAnchor> {
    /**
     * Returns the SketchMetadata timestamp field
     * @return String as Timestamp
     */
    @Nullable
    private String getMetadataDate(@NotNull LinkAnchor anchorIn) {
        LinkAnchor anchor = anchorIn;
        if(anchor instanceof RemoteLinkAnchorM) {
            anchor = ((RemoteLinkAnchorM) anchor).getParentAnchor();
        }
        SketchMetadata metadata = null;
        if(anchor instanceof MetadataOwner) {
            metadata = ((MetadataOwner) anchor).getMetadata();
        }
        if(metadata == null) {
            return null;
        }

        if(metadata instanceof SketchMetadataTypeS) {
            return ((SketchMetadataTypeS) metadata).getTimestamp();
        }

        return null;
    }

    /**
     * Local anchors use their current metadata; other owners qualify only with type-C metadata.
     * Anything else yields an empty string, leaving the anchor id alone as the key.
     */
    @NotNull
    private String getPathMetadataDate(@NotNull LinkAnchor anchor) {
        SketchMetadata metadata = null;
        if(anchor instanceof LocalLinkAnchor) {
            return "0000" +
                    ((LocalLinkAnchor) anchor).getCurrentMetaData().getProjectName()
                    + "/"
                    + ((LocalLinkAnchor) anchor).getCurrentMetaData().getPath();
        }
        if(anchor instanceof MetadataOwner) {
            metadata = ((MetadataOwner) anchor).getMetadata();
        }
        if(metadata instanceof SketchMetadataTypeC) {
            return "0000" +
                    ((SketchMetadataTypeC) metadata).getProjectName()
                    + "/"
                    + ((SketchMetadataTypeC) metadata).getPath();
        }

        return "";
    }

    @Override
    public int compare(@NotNull LinkAnchor o1, @NotNull LinkAnchor o2) {
        if(o1.equals(o2)) { // Duplicate entry
            return 0;
        }

        String s1 = getMetadataDate(o1);
        String s2 = getMetadataDate(o2);

        // check empty dates - use path + Anchor ID
        if(s1 == null) {
            s1 = getPathMetadataDate(o1) + o1.getAnchorId();
        }
        if(s2 == null) {
            s2 = getPathMetadataDate(o2) + o2.getAnchorId();
        }

        // compare the dates
        return s2.compareTo(s1);
    }
}
