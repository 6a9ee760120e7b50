package plg.websocket.commands.parameter;

import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import plg.sketchlinks.LinkAnchor;
import plg.sketchlinks.SketchlinkManager;
import plg.websocket.Payload;

/**
 * The artifact to show and, outbound, the identifiers of the clients that should show it.
 */
public class ShowRequestParameter extends ArtifactIDParameter implements Payload {
    public List<String> clients = new ArrayList<>();

    /**
     * Derived from the ID's first letter; null for an invalid ID.
     */
    @Nullable
    public LinkAnchor.AnchorTypes getAnchorType() {
        return SketchlinkManager.TOOLS.checkAnchorType(getArtifactID());
    }

    @Override
    public String toString() {
        return new GsonBuilder().serializeNulls().create().toJson(this);
    }
}
