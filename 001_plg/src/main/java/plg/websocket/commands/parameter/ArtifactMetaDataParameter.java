/*
 * Packs an artifact ID, inherited from the parent parameter, with sketch metadata in a websocket
 * payload. setMetaData flattens any of the three metadata types into one inner holder that has the
 * fields of all of them. getConvertedMetaData then uses the artifact ID's first letter to decide
 * which type to rebuild from that holder.
 */
package plg.websocket.commands.parameter;

import com.google.gson.GsonBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plg.sketchlinks.SketchMetadata;
import plg.sketchlinks.SketchMetadataTypeC;
import plg.sketchlinks.SketchMetadataTypeM;
import plg.sketchlinks.SketchMetadataTypeS;
import plg.websocket.Payload;

public class ArtifactMetaDataParameter extends ArtifactIDParameter implements Payload {
    /**
     * Null until setMetaData is called; isAvailable and getConvertedMetaData both test it.
     */
    private SketchMetadataWrap metaData;

    public boolean isAvailable() {
        return metaData != null;
    }

    public SketchMetadataWrap getMetaData() {
        return metaData;
    }

    /**
     * A fresh holder replaces any earlier one, so fields from a previous type never carry over.
     * The holder is created before the type test, so after null or another subtype isAvailable
     * returns true while every field stays null.
     */
    public void setMetaData(SketchMetadata metaData) {
        this.metaData = new SketchMetadataWrap();
        if (metaData instanceof SketchMetadataTypeM) {
            this.metaData.set((SketchMetadataTypeM) metaData);
        } else if (metaData instanceof SketchMetadataTypeS)
            this.metaData.set((SketchMetadataTypeS) metaData);
        else if (metaData instanceof SketchMetadataTypeC)
            this.metaData.set((SketchMetadataTypeC) metaData);
    }

    /**
     * Answers only from the inherited validity check; the stored metadata plays no part.
     */
    public boolean isKnownMetaType() {
        return super.isValid();
    }

    @Nullable
    public SketchMetadata getConvertedMetaData() {
        if (metaData == null) return null;
        // The check is case-sensitive and tries "c", "s", then "m"; an ID starting with any other
        // character falls through to null.
        if (getArtifactID().startsWith("c")) {
            return metaData.getAsTypeC();
        } else if (getArtifactID().startsWith("s")) {
            return metaData.getAsTypeS();
        } else if (getArtifactID().startsWith("m")) {
            return metaData.getAsTypeM();
        }
        return null;
    }

    @Override
    public String toString() {
        // A new Gson is built on each call; serializeNulls writes unset fields as null keys rather
        // than dropping them.
        return new GsonBuilder().serializeNulls().create().toJson(this);
    }

    /**
     * Each set overload fills only its own type's fields and leaves the rest null. An inner class,
     * so Gson writes it as a nested object.
     */
    private class SketchMetadataWrap {
        private String timestamp;
        private String authors;
        private String annotation;
        private String title;
        @Nullable
        private String parentID;
        private String path;
        private String targetType;
        @Nullable
        private String targetName;
        private String projectName;

        @NotNull
        SketchMetadataTypeC getAsTypeC() {
            SketchMetadataTypeC result = new SketchMetadataTypeC();
            // Missing values become empty strings, so these setters never receive null.
            result.setParentID(parentID != null ? parentID : "");
            result.setPath(path != null ? path : "");
            result.setTargetName(targetName != null ? targetName : "");
            result.setTargetType(targetType != null ? targetType : "");
            result.setProjectName(projectName != null ? projectName : "");
            return result;
        }

        @NotNull
        SketchMetadataTypeM getAsTypeM() {
            SketchMetadataTypeM result = new SketchMetadataTypeM();
            // Example: a holder filled from a TypeS has no parentID, so converting it as TypeM
            // gives an empty parentID but keeps the TypeS annotation.
            result.setParentID(parentID != null ? parentID : "");
            result.setAnnotation(annotation != null ? annotation : "");
            return result;
        }

        @NotNull
        SketchMetadataTypeS getAsTypeS() {
            SketchMetadataTypeS result = new SketchMetadataTypeS();
            result.setAnnotation(annotation != null ? annotation : "");
            result.setTitle(title != null ? title : "");
            result.setAuthors(authors != null ? authors : "");
            result.setTimestamp(timestamp != null ? timestamp : "");
            return result;
        }

        void set(@NotNull SketchMetadataTypeM data) {
            parentID = data.getParentID();
            annotation = data.getAnnotation();
        }

        void set(@NotNull SketchMetadataTypeC data) {
            parentID = data.getParentID();
            path = data.getPath();
            targetName = data.getTargetName();
            projectName = data.getProjectName();
            targetType = data.getTargetType();
        }

        void set(@NotNull SketchMetadataTypeS data) {
            timestamp = data.getTimestamp();
            authors = data.getAuthors();
            title = data.getTitle();
            annotation = data.getAnnotation();
        }

    }
}
