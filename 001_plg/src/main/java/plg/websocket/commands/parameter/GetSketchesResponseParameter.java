/*
 * Response payload holding sketch identifiers alongside a filter string, serialized by toString as
 * Gson JSON with nulls kept.
 */
package plg.websocket.commands.parameter;

import com.google.gson.GsonBuilder;

import plg.websocket.Payload;

public class GetSketchesResponseParameter implements Payload {
    public String[] sketches;
    public String filter;

    @Override
    public String toString() {
        return new GsonBuilder().serializeNulls().create().toJson(this);
    }
}
