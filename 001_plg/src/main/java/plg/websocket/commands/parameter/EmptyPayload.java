/*
 * Payload with no fields, so toString always yields an empty JSON object.
 */
package plg.websocket.commands.parameter;

import com.google.gson.GsonBuilder;

import plg.websocket.Payload;

public class EmptyPayload implements Payload {
    @Override
    public String toString() {
        return new GsonBuilder().serializeNulls().create().toJson(this);
    }
}
