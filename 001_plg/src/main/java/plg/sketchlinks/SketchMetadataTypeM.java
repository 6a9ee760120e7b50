/*
 * Two-field value object whose equals and hashCode both cover parentID and annotation; either
 * field may be null, and two fresh objects are equal.
 */
package plg.sketchlinks;

import java.util.Objects;

/**
 * Metadata of a marker inside a sketch; parentID is the id of that sketch.
 */
public class SketchMetadataTypeM implements SketchMetadata {
    private String parentID;
    private String annotation;

    public String getParentID() {
        return parentID;
    }

    public void setParentID(String parentID) {
        this.parentID = parentID;
    }

    public String getAnnotation() {
        return annotation;
    }

    public void setAnnotation(String annotation) {
        this.annotation = annotation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class check means an instance of any subclass never equals this one.
        if (o == null || getClass() != o.getClass()) return false;

        SketchMetadataTypeM that = (SketchMetadataTypeM) o;
        // Null-safe: two objects whose annotations are both null and whose parents match are
        // equal.
        return Objects.equals(parentID, that.parentID) && Objects.equals(annotation, that.annotation);
    }

    @Override
    public int hashCode() {
        return Objects.hash(parentID, annotation);
    }
}
