/*
 * Reads an owner's metadata, which may be null, and replaces it with non-null metadata.
 */
package plg.sketchlinks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface MetadataOwner<T extends SketchMetadata> {

    @Nullable
    T getMetadata();
    void setMetadata(@NotNull T metadata);
}
