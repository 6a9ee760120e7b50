/*
 * Error payload with a numeric code, a message and optional metadata; getArtifactID reads the ID
 * through the metadata and returns null when none is attached.
 */
package plg.websocket.commands.parameter;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

import plg.websocket.Payload;

public class ErrorParameter implements Payload {
    public int code;
    @NonNls
    public String message;
    public MetaData metaData;

    @Nullable
    public String getArtifactID() {
        if (metaData != null) {
            return metaData.artifactID;
        }
        return null;
    }

    public static class MetaData {
        public String artifactID;
    }
}
