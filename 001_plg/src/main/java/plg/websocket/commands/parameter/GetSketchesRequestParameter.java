/*
 * JSON payload of a sketch-list request, carrying one filter value; toString serializes it and
 * keeps null fields.
 */
package plg.websocket.commands.parameter;

import com.google.gson.GsonBuilder;

import plg.websocket.Payload;

public class GetSketchesRequestParameter implements Payload {
    /**
     * "all" or "unlinked"; the response echoes it.
     */
    public String filter;

    @Override
    public String toString() {
        return new GsonBuilder().serializeNulls().create().toJson(this);
    }
}
