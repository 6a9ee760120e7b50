/*
 * Four sketch values, each starting as "" so that a fresh object equals any other fresh one and no
 * getter returns null. Callers that change one value build a new object and copy the rest, as
 * AnnotationEditDialog does for title, authors and timestamp.
 */
package plg.sketchlinks;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Metadata of a sketch. The fields start as "", because the preview trims every value.
 */
public class SketchMetadataTypeS implements SketchMetadata {
    @NotNull
    private String annotation = "";
    @NotNull
    private String title = "";
    @NotNull
    private String authors = "";
    @NotNull
    private String timestamp = "";

    @NotNull
    public String getAnnotation() {
        return annotation;
    }

    /**
     * Callers must pass non-null text, because equals and the preview use the fields without a
     * null check.
     */
    public void setAnnotation(@NotNull String annotation) {
        this.annotation = annotation;
    }

    @NotNull
    public String getTitle() {
        return title;
    }

    public void setTitle(@NotNull String title) {
        this.title = title;
    }

    @NotNull
    public String getAuthors() {
        return authors;
    }

    public void setAuthors(@NotNull String authors) {
        this.authors = authors;
    }

    @NotNull
    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(@NotNull String timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SketchMetadataTypeS that = (SketchMetadataTypeS) o;
        // Calls String.equals directly and relies on the non-null fields; for example, two objects
        // that differ only in timestamp are unequal, so a changed timestamp counts as new
        // metadata.
        return annotation.equals(that.annotation) && title.equals(that.title)
                && authors.equals(that.authors) && timestamp.equals(that.timestamp);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares.
        return Objects.hash(annotation, title, authors, timestamp);
    }
}
