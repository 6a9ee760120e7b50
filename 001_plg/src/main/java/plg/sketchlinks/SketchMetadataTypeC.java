/*
 * Holds five string values that describe a code anchor, filled one by one through setters after
 * the no-argument construction, so a fresh object has all five null. equals and hashCode cover the
 * same five fields, which lets two objects with equal values match in hash-based sets and maps.
 */
package plg.sketchlinks;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * Metadata of a code anchor. Equality compares the values, because changes are detected by
 * comparing freshly built objects.
 */
public class SketchMetadataTypeC implements SketchMetadata {
    @Nullable
    private String parentID;
    private String path;
    private String targetType;
    @Nullable
    private String targetName;
    private String projectName;

    @Nullable
    public String getParentID() {
        return parentID;
    }

    public void setParentID(@Nullable String parentID) {
        this.parentID = parentID;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTargetType() {
        return targetType;
    }

    public void setTargetType(String targetType) {
        this.targetType = targetType;
    }

    @Nullable
    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(@Nullable String targetName) {
        this.targetName = targetName;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes instead of using instanceof means a subclass instance never
        // equals this class, so equals stays symmetric.
        if (o == null || getClass() != o.getClass()) return false;

        SketchMetadataTypeC that = (SketchMetadataTypeC) o;
        // Objects.equals counts two nulls as equal, so two objects that both lack, for example, a
        // targetName still match.
        return Objects.equals(parentID, that.parentID) && Objects.equals(path, that.path)
                && Objects.equals(targetType, that.targetType) && Objects.equals(targetName, that.targetName)
                && Objects.equals(projectName, that.projectName);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal objects get equal hashes;
        // Objects.hash also accepts the nullable fields.
        return Objects.hash(parentID, path, targetType, targetName, projectName);
    }
}
