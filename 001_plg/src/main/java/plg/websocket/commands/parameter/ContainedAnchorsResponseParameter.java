/*
 * Response payload that adds the found anchors to the inherited request path; both fields appear
 * in its JSON.
 */
package plg.websocket.commands.parameter;

import com.google.gson.GsonBuilder;

import plg.websocket.Payload;

public class ContainedAnchorsResponseParameter extends ContainedAnchorsRequestParameter implements Payload {
    public String[] containedAnchors;

    @Override
    public String toString() {
        return new GsonBuilder().serializeNulls().create().toJson(this);
    }
}
