/*
 * Joins link anchor, typed metadata ownership and listener support, adding no members.
 */
package plg.sketchlinks;

public interface RemoteLinkAnchor<T extends SketchMetadata> extends LinkAnchor, MetadataOwner<T>, PropertyChangeSupported {
}
