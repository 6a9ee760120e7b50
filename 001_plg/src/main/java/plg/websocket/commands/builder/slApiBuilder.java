package plg.websocket.commands.builder;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * This interface is implemented by the child classes and allows
 * to query for the contained anchor IDs.
 */
public interface slApiBuilder {

    /**
     * Build methods return only the String implementation of the request.
     * So it is necessary to also provide the sketchLinks used in the request.
     *
     * @return the artifact ids used in the request
     */
    @NotNull
    Collection<String> getContainedAnchorIDs();

}
