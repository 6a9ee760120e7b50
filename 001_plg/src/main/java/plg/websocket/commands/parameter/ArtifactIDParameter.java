package plg.websocket.commands.parameter;

import com.google.gson.GsonBuilder;

import org.jetbrains.annotations.Nullable;

import plg.sketchlinks.SketchlinkManager;
import plg.websocket.Payload;

/**
 * Carries a single artifact ID; the JSON key is "artifactID".
 */
public class ArtifactIDParameter implements Payload {
    @Nullable
    private String artifactID;

    @Nullable
    public String getArtifactID() {
        return artifactID;
    }

    public void setArtifactID(@Nullable String artifactID) {
        this.artifactID = artifactID;
    }

    /**
     * True when the ID has the "&lt;type&gt;-&lt;uuid&gt;" format.
     */
    public boolean isValid() {
        return SketchlinkManager.TOOLS.isValidID(artifactID);
    }

    @Override
    public String toString() {
        return new GsonBuilder().serializeNulls().create().toJson(this);
    }
}
