package plg.websocket.commands.parameter;

import com.google.gson.GsonBuilder;

import java.util.List;

import org.jetbrains.annotations.Nullable;

import plg.websocket.Payload;

/**
 * Reply to "getLinkedArtifacts": the artifacts linked to the one named by artifactID.
 */
public class LinkedArtifactsResponseParameter extends ArtifactIDParameter implements Payload {
    public List<ArtifactLink> linkedArtifacts;

    @Override
    public String toString() {
        return new GsonBuilder().serializeNulls().create().toJson(this);
    }

    /**
     * One linked artifact. A marker ("m-") carries the ID of its sketch as parentID.
     */
    public static class ArtifactLink extends ArtifactIDParameter {
        @Nullable
        public String parentID;
        public boolean deprecated;
    }
}
